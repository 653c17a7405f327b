/*
 * Lists every book of the current user with its all-time income and expense, under a header with
 * the sum over all books and their balance. onCreate sets up the list and starts two independent
 * loads: loadTotals fills the header, while loadBooks queries each book's totals in turn and hands
 * the finished list to BooksTotalAdapter at once. Both go through queryTotals, which asks the
 * statistics service for all-time totals and turns an empty result into zeros. The adapter reads
 * the current user's book on every bind to mark that row.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.List;

/**
 * All books of the user with the income and expense of all time: the sum over every book at the
 * top, then each book with its own totals.
 */
public class AllBooksTypeActivity extends BaseActivity {

    /**
     * Holds the rows; it is filled only once loadBooks has the totals of every book.
     */
    private BooksTotalAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_books_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("");
        RecyclerView list = (RecyclerView) findViewById(R.id.all_books_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BooksTotalAdapter();
        list.setAdapter(adapter);
        // The header and the list load separately, so either can appear first or fail alone.
        loadTotals();
        loadBooks();
    }

    /**
     * Period 3 is all time; a null books id sums every book.
     */
    private Observable<double[]> queryTotals(User user, String booksId) {
        // The resulting array holds income at index 0 and expense at index 1, as loadTotals and
        // the adapter read it.
        return ServiceFactory.getInstance().getStatisticsService()
                .getInOutStatistics(getApplicationContext(), null, 3, user, booksId, null)
                .map(new Func1<double[], double[]>() {
                    @Override
                    public double[] call(double[] totals) {
                        // No charges at all gives null.
                        return totals == null ? new double[2] : totals;
                    }
                });
    }

    /**
     * Fills the header; the balance is income minus expense, e.g. 500 income and 320 expense show
     * 180, and it can be negative.
     */
    private void loadTotals() {
        addSubscription(queryTotals(JZApp.getCurrentUser(), null)
                .compose(JZApp.<double[]>workerThreadChange())
                .subscribe(new Action1<double[]>() {
                    @Override
                    public void call(double[] totals) {
                        ((TextView) findViewById(R.id.all_total_in)).setText(AppUtils.formatMoney(totals[0], false, false));
                        ((TextView) findViewById(R.id.all_total_out)).setText(AppUtils.formatMoney(totals[1], false, false));
                        ((TextView) findViewById(R.id.all_total_balance)).setText(AppUtils.formatMoney(totals[0] - totals[1], false, false));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("load all books totals failed!", throwable);
                    }
                }));
    }

    private void loadBooks() {
        final User user = JZApp.getCurrentUser();
        // Splits the book list into single books; concatMap starts each book's totals query only
        // after the previous one ends, so rows keep the service's order, and toList waits for all
        // of them. An error in any query goes to the error action and no rows are shown.
        addSubscription(ServiceFactory.getInstance().getBooksTypeService().getBooksTypes(this, user)
                .flatMap(new Func1<List<BooksType>, Observable<BooksType>>() {
                    @Override
                    public Observable<BooksType> call(List<BooksType> booksTypes) {
                        return Observable.from(booksTypes);
                    }
                })
                .concatMap(new Func1<BooksType, Observable<BookTotal>>() {
                    @Override
                    public Observable<BookTotal> call(final BooksType booksType) {
                        return queryTotals(user, booksType.getBooksId()).map(new Func1<double[], BookTotal>() {
                            @Override
                            public BookTotal call(double[] totals) {
                                return new BookTotal(booksType, totals);
                            }
                        });
                    }
                })
                .toList()
                .compose(JZApp.<List<BookTotal>>workerThreadChange())
                .subscribe(new Action1<List<BookTotal>>() {
                    @Override
                    public void call(List<BookTotal> bookTotals) {
                        adapter.setItems(bookTotals);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("load books failed!", throwable);
                    }
                }));
    }

    /**
     * Pairs a book with its totals array from queryTotals, income first.
     */
    private static class BookTotal {
        final BooksType booksType;
        final double[] totals;

        BookTotal(BooksType booksType, double[] totals) {
            this.booksType = booksType;
            this.totals = totals;
        }
    }

    private static class BookTotalHolder extends RecyclerView.ViewHolder {
        final JZImageView iconView;
        final TextView nameView;
        /**
         * Label shown only on the row of the user's current book.
         */
        final View labelView;
        final TextView inView;
        final TextView outView;

        BookTotalHolder(View itemView) {
            super(itemView);
            iconView = (JZImageView) itemView.findViewById(R.id.book_icon);
            nameView = (TextView) itemView.findViewById(R.id.book_name);
            labelView = itemView.findViewById(R.id.book_current);
            inView = (TextView) itemView.findViewById(R.id.book_in);
            outView = (TextView) itemView.findViewById(R.id.book_out);
        }
    }

    private class BooksTotalAdapter extends RecyclerView.Adapter<BookTotalHolder> {
        private final List<BookTotal> items = new ArrayList<>();

        /**
         * Replaces all rows with the new list, so a repeated load does not add duplicates.
         */
        void setItems(List<BookTotal> bookTotals) {
            items.clear();
            items.addAll(bookTotals);
            notifyDataSetChanged();
        }

        @Override
        public BookTotalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BookTotalHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_all_books_item, parent, false));
        }

        @Override
        public void onBindViewHolder(BookTotalHolder holder, int position) {
            BookTotal item = items.get(position);
            BooksType booksType = item.booksType;
            holder.nameView.setText(booksType.getName());
            // A book without a colour is drawn black, as in the drawer.
            holder.iconView.setImageColor(TextUtils.isEmpty(booksType.getColor()) ? 0xff000000
                    : AppUtils.parseColor(booksType.getColor()));
            // Compares book ids with the current user's book at bind time, so the label follows
            // whichever book is current when the row is drawn.
            boolean isCurrent = booksType.getBooksId().equals(JZApp.getCurrentUser().getBooksType().getBooksId());
            holder.labelView.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            holder.inView.setText("收入 " + AppUtils.formatMoney(item.totals[0], false, false));
            holder.outView.setText("支出 " + AppUtils.formatMoney(item.totals[1], false, false));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

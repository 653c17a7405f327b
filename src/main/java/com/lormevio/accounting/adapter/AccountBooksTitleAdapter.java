/*
 * Shows the user's books as a row of selectable titles, followed by one extra "add" entry that
 * calls a listener. setBooks picks the current user's book by name and appends an empty BooksType
 * as the add entry. The last position is the only add entry. A tap on another title makes that
 * book the current user's book, redraws everything and saves the user extra.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.event.BookColorChangeEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AccountBooksTitleAdapter extends RecyclerView.Adapter {

    private List<BooksType> books = new ArrayList<>();
    private Context context;
    private OnAddBookListener listener;
    private Logger logger = new Logger("AccountBooksTitleAdapter");

    /**
     * Stays -1 until a book whose name matches the current one is found or a title is tapped.
     */
    private int selectedPos = -1;  //当前选中的账本

    public AccountBooksTitleAdapter(Context context){
        this.context = context;
    }

    /**
     * The given list is kept and the empty add entry is appended to it, so the caller's list grows
     * by one. A current user is required. If several names match, the last match wins, and each
     * match sets the user's book without saving.
     */
    public void setBooks(List<BooksType> books) {
        this.books = books;
        BooksType bookType = JZApp.getCurrentUser().getBooksType();
        if (bookType != null){
            for (int i = 0; i < this.books.size(); i++) {
                if (bookType.getName().equals(this.books.get(i).getName())){
                    selectPosition(i, false);
                }
            }
        }
        BooksType booksType = new BooksType();
        this.books.add(booksType);
    }

    @Override
    public int getItemViewType(int position) {
        // With three books plus the add entry, the size is 4, so position 3 gets type 1 and
        // positions 0–2 get type 0.
        return position == books.size()-1 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTitleHolder((BooksTitleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTitleHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public BooksTitleViewHolder createTitleHolder(ViewGroup parent, int viewType) {
        BooksTitleViewHolder holder = null;
        // Only types 0 and 1 are produced by getItemViewType; both layouts need a tv_books_title
        // view, since one holder type serves both.
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(context).inflate(R.layout.item_account_book_title, parent, false);
                holder = new BooksTitleViewHolder(view);
                break;
            }
            case 1: {
                View view = LayoutInflater.from(context).inflate(R.layout.item_account_book_add, parent, false);
                holder = new BooksTitleViewHolder(view);
                break;
            }
        }
        return holder;
    }

    /**
     * Sets the current user's book before saving, so the save writes the new choice; save false
     * only changes memory and the display.
     */
    public void selectPosition(int position,boolean save){
        selectedPos = position;
        notifyDataSetChanged();
        JZApp.getCurrentUser().setBooksType(books.get(position));
        if (save){
            saveSelectedBooks();
        }
    }

    public void bindTitleHolder(BooksTitleViewHolder holder, final int position) {
        if (holder.getItemViewType() == 0) {
            holder.titleView.setText(books.get(position).getName());
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is fixed when the row is bound. Tapping the title that is
                    // already selected does nothing.
                    if (position != selectedPos) {
                        selectPosition(position,true);
                    }
                }
            });

            int selectedColor = ContextCompat.getColor(context, R.color.c_primary);
            int unselectedColor = ContextCompat.getColor(context, R.color.c_text_primary);
            if (position == selectedPos){
                holder.titleView.setTextColor(selectedColor);
            }else {
                holder.titleView.setTextColor(unselectedColor);
            }
        }else{
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setListener must be called before the add entry can be tapped.
                    listener.onAddClick();
                }
            });
        }
    }

    public void setListener(OnAddBookListener listener) {
        this.listener = listener;
    }

    /**
     * Same save path as the book list adapter: the user extra is written off the calling thread, a
     * failure is only logged, and event code 2 is posted without waiting for the result.
     */
    private void saveSelectedBooks() {
        ServiceFactory.getInstance().getUserExtraService()
            .saveUserExtra(context, JZApp.getCurrentUser().getUserExtra())
            .compose(JZApp.workerThreadChange())
            .subscribe(new rx.Subscriber() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    logger.log("saveCurrentBooksType failed !", e);
                }

                @Override
                public void onNext(Object result) {
                    onSaved((Integer) result);
                }

                private void onSaved(Integer result) {
                    logger.log("saveCurrentBooksType ok");
                }
            });
        JZApp.getEBus().post(new BookColorChangeEvent(2));
    }

    public class BooksTitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public BooksTitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_books_title);
        }

    }

    public interface OnAddBookListener{
        void onAddClick();
    }
}

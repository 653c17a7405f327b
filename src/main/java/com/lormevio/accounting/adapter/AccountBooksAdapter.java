/*
 * Backs a reorderable list of account books in three modes, normal, sorting and editing, where a
 * tap in normal mode makes a book the current user's active book and a long press opens sorting.
 * Sorting shows edit and delete buttons on each row; drag moves set a flag, and returning to
 * normal mode writes a 1-based order for every book through the books-type service. Deletion goes
 * through two dialogs, calls the service off the calling thread, then removes the row locally and
 * moves the selection to the book whose id is the user id plus "_0". Selection changes are saved
 * through the user-extra service. Several steps post BookColorChangeEvent codes on the app event
 * bus so other screens can refresh.
 */
package com.lormevio.accounting.adapter;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.BookColorChangeEvent;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class AccountBooksAdapter extends ReorderableAdapter<BooksType,AccountBooksAdapter.AccountBookViewHolder> {
    /**
     * Source-only marker for int parameters that carry one of the STATE_ constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BooksOrderMode {
    }

    public static final int STATE_NORMAL = 0;
    public static final int STATE_SORTING = 1;
    public static final int STATE_EDITING = 2;

    private Logger logger = new Logger("AccountBooksAdapter");
    private int mode = STATE_NORMAL;
    private int shadowColor = 0x26000000;
    /**
     * Row where the current book was last bound; selection changes refresh this row so its label
     * is cleared.
     */
    private int currentBooksPos = 0;
    /**
     * Set by any accepted drag move; it only decides whether the sort analytics event is sent, not
     * whether the order is saved.
     */
    private boolean orderChanged;


    @Override
    public void onBindViewHolder(AccountBookViewHolder holder, int position) {
        bindItemHolder(holder,position);
    }

    @Override
    public AccountBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    @Override
    public boolean onItemMove(int fromPosition,int toPosition){
        // 不能移动到列表末尾之外
        if (toPosition >= items.size()){
            return false;
        }

        orderChanged = true;
        super.onItemMove(fromPosition,toPosition);
        return true;
    }

    /**
     * Left empty; the constructor switches swipe off.
     */
    @Override
    public void onItemDismiss(int position){
    }

    public AccountBooksAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        getTouchCallback().setSwipeEnable(false);
    }

    @Override
    public void setItems(List<BooksType> items,boolean notify) {
        super.setItems(items,notify);
        // The current-book check runs only for silent updates; with notify true the list is
        // replaced without it.
        if (!notify) {
            ensureCurrentBooksExists();
        }
    }

    /**
     * Needs a current user with a book. If no item has the current book id, it passes the user id
     * plus "_0" to selectBooksById. The selection changes only if some item's books id equals that
     * value.
     */
    private void ensureCurrentBooksExists() {
        User currentUser = JZApp.getCurrentUser();
        String currentBookId = currentUser.getBooksType().getBooksId();
        BooksType booksType = null;
        for (BooksType item : getItems()) {
            if (item.getBooksId().equals(currentBookId)) {
                booksType = item;
                break;
            }
        }
        if (booksType == null) {
            selectBooksById(JZApp.getCurrentUser().getUserId() + "_0");
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * A repeated call with the same mode does nothing; a change goes through updateMode with -1,
     * which refreshes every row.
     */
    public void setMode(@BooksOrderMode int mode) {
        if (this.mode != mode) {
            updateMode(mode,-1);
        }
    }

    public void updateMode(@BooksOrderMode int mode,int pos) {
        this.mode = mode;
        // Leaving a mode for normal writes the order of all books before the flag is cleared, so
        // the next sorting session starts clean.
        if (mode == STATE_NORMAL){
            saveSortOrder();
            orderChanged = false;
        }
        // Example with 5 items and pos 2: rows 0–1 and then rows 3–4 (count 5-2-1=2) are
        // refreshed, leaving row 2 alone; pos 0 gives an empty first range.
        if (pos >= 0 && pos < items.size()){
            // 选中哪个条目以后，它前面和后面的都会发生变化。
            notifyItemRangeChanged(0, pos);
            notifyItemRangeChanged(pos + 1, items.size() - pos - 1);
        }else {
            notifyItemRangeChanged(0,getItemCount());
        }
        JZApp.getEBus().post(new BookColorChangeEvent(4));

    }

    /**
     * Sends only id, user and position for each book, numbered from 1 in list order: books A, B, C
     * get orders 1, 2, 3. All books are written each time, whether or not any moved.
     */
    private void saveSortOrder() {
        if (orderChanged){
            Analytics.onEvent(getContext(), "account_book_sort", "账本排序");
        }
        List<BooksType> changedItems = new ArrayList<>(items.size());
        int index = 1;
        for (BooksType item : items) {
            BooksType order = new BooksType(item.getBooksId());
            order.setUser(JZApp.getCurrentUser());
            order.setOrder(index);
            changedItems.add(order);
            index++;
        }
        saveOrder(changedItems);
    }

    /**
     * Matches on books id, not object identity; returns -1 when no row has that id.
     */
    public int findPosition(BooksType type) {
        for (int len = 0; len < items.size(); len++) {
            if (items.get(len).getBooksId().equals(type.getBooksId())) {
                return len;
            }
        }
        return -1;
    }

    /**
     * Swaps in the new object at the same index so the row keeps its place; a book whose id is not
     * in the list is ignored.
     */
    public void replaceItem(BooksType item) {
        int index = findPosition(item);
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            items.add(index,item);
            notifyItemChanged(index);
        }
    }

    public void addItem(BooksType item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void selectBooksAt(int pos) {
        if (pos >= 0 && pos < items.size()) {
            BooksType booksType = items.get(pos);
            User currentUser = JZApp.getCurrentUser();
            // Tapping the book that is already current does nothing: no event, no refresh, no
            // save.
            if (!currentUser.getBooksType().getBooksId().equals(booksType.getBooksId())) {
                // Only these five names send a per-book event; any other name skips straight to
                // the selection change.
                switch (booksType.getName()){
                    case "日常账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_richang_onused", "日常账本");
                        break;
                    case "装修账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_zuhangxiu_onused", "装修账本");
                        break;
                    case "旅行账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_lvxing_onused", "旅行账本");
                        break;
                    case "结婚账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_jiehun_onused", "结婚账本");
                        break;
                    case "生意账本":
                        Analytics.onEvent(JZApp.getAppContext(), "book_shengyi_onused", "生意账本");
                        break;
                }
                currentUser.setBooksType(booksType);
                // Both the old current row and the new one must be redrawn so the label moves from
                // one to the other.
                notifyItemChanged(currentBooksPos);
                notifyItemChanged(pos);
                saveCurrentBooksType();
            }
        } else {
            logger.d("setCurrentBoosTypePos with invalidate pos! ->" + pos);
        }
    }


    /**
     * Returns true when the id is already current, without refreshing or saving, and false when no
     * item has that id. Unlike selectBooksAt, a match is stored through the user extra's current
     * books type.
     */
    public boolean selectBooksById(String booksId) {
        User currentUser = JZApp.getCurrentUser();
        if (!currentUser.getBooksType().getBooksId().equals(booksId)) {
            int size = items.size();
            int index = 0;
            while (index < size) {
                BooksType item = items.get(index);
                if (item.getBooksId().equals(booksId)) {
                    Analytics.onEvent(JZApp.getAppContext(), "change_account_book", "切换账本");
                    currentUser.getUserExtra().setCurBooksType(item);
                    notifyItemChanged(currentBooksPos);
                    notifyItemChanged(index);
                    saveCurrentBooksType();
                    return true;
                }
                index++;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Removes only the first row whose books id matches and reports whether one was found.
     */
    public boolean removeItem(BooksType bookType) {
        boolean find = false;
        int index = 0;
        int count = items.size();
        while (index < count) {
            BooksType e = items.get(index);
            if (e.getBooksId().equals(bookType.getBooksId())){
                find = true;
                break;
            }
            index++;
        }

        if (find) {
            items.remove(index);
            notifyItemRemoved(index);
            return true;
        }
        return false;
    }


    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode; positions past the end get Long.MAX_VALUE.
        return position >= items.size() ? Long.MAX_VALUE : items.get(position).hashCode();
    }

    public AccountBookViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.list_account_book_item, parent, false);
        final AccountBookViewHolder holder = new AccountBookViewHolder(this,item);
        holder.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners read the holder's position at click time rather than at creation, so
                // they stay correct after rows move; a negative or stale position is dropped.
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= items.size()) return;
                JZApp.getEBus().post(new BookColorChangeEvent(items.get(pos),7));
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos < 0 || pos >= items.size()) return;
                // The book whose id is the user id plus "_0" cannot be deleted; the same check is
                // repeated in deleteBooks.
                if (TextUtils.equals(items.get(pos).getBooksId(),JZApp.getCurrentUser().getUserId() + "_0")){
                    Toast.makeText(getContext(), "日常账本不可删除", Toast.LENGTH_SHORT).show();
                }else {
                    confirmDelete(items.get(pos));
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps only select in normal mode; selectBooksAt checks the position range itself.
                if (mode == STATE_NORMAL) {
                    selectBooksAt(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getAdapterPosition();
                // Returning false during sorting leaves the long press unconsumed. In editing mode
                // the press is consumed without changing mode.
                if (pos < 0 || pos >= items.size() || getMode() == STATE_SORTING) {
                    return false;
                }
                if (mode == STATE_NORMAL) {
                    setMode(STATE_SORTING);
                    Analytics.onEvent(JZApp.getAppContext(), "edit_account_book", "编辑账本");
                    JZApp.getEBus().post(new BookColorChangeEvent(4));
                }
                return true;
            }
        });
        return holder;
    }

    public void bindItemHolder(AccountBookViewHolder holder,int position) {
        BooksType item = items.get(position);
        // Edit and delete buttons appear only in sorting mode; editing mode hides them like normal
        // mode.
        if (mode == STATE_SORTING) {
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.editView.setVisibility(View.VISIBLE);
        } else {
            holder.editView.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.GONE);
        }
        boolean isCurrentBooks = item.getBooksId().equals(JZApp.getCurrentUser().getBooksType().getBooksId());
        // The current-book position is recorded as a side effect of binding, so it holds the last
        // bound row that matched.
        if (isCurrentBooks) {
            currentBooksPos = position;
        }
        holder.nameView.setText(item.getName());
        holder.labelView.setVisibility(isCurrentBooks ? View.VISIBLE : View.GONE);

        int imageColor;
        try {
            // A book with no color gets opaque black; a color that fails to parse, with any
            // exception, falls back to the app's primary color resource.
            if (TextUtils.isEmpty(item.getColor())){
                imageColor = 0xff000000;
            }else {
                imageColor = AppUtils.parseColor(item.getColor());
            }
        } catch (Exception e) {
            logger.d("unknow color->" + item.getColor());
            imageColor = ContextCompat.getColor(getContext(), R.color.c_primary);
        }
        holder.iconView.setImageColor(imageColor);
    }

    private void confirmDelete(final BooksType type) {
        // 删除前先确认。。。
        new AlertDialog.Builder(getContext())
                .setTitle("确认要删除账本？")
                .setMessage("删除的账本将不可恢复")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseDeleteMode(type);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The positive button keeps the fund-account flows (deleteFlows false); the negative button
     * deletes them too (true).
     */
    private void chooseDeleteMode(final BooksType booksType) {
        new AlertDialog.Builder(getContext())
                .setMessage("删除该账本后，是否将涉及相关资金账户的流水一并删除？")
                .setPositiveButton("保留资金流水", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBooks(booksType,false);
                    }
                })
                .setNegativeButton("全部删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBooks(booksType,true);
                    }
                })
                .show();
    }

    private void deleteBooks(final BooksType bookType,final boolean deleteFlows) {
        final User user = JZApp.getCurrentUser();
        if (bookType.getBooksId().equals(user.getUserId() + "_0")) {
            Toast.makeText(getContext(), "日常账本不可删除", Toast.LENGTH_SHORT).show();
            return;
        }
        final List<BooksType> del = new ArrayList<>(1);
        del.add(bookType);
        // The list holds just this one book, and the same list drives the local removal after the
        // service answers.
        ServiceFactory.getInstance().getBooksTypeService().removeBooksTypes(getContext(), user, del, deleteFlows)
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                        logger.d("deleteBooks failed ->", e);
                    }

                    @Override
                    public void onNext(Object result) {
                        // The service result is expected to be an Integer count.
                        onDeleted((Integer) result);
                    }

                    private void onDeleted(Integer result) {
                        // A zero result means nothing was deleted; the toast asks the user to keep
                        // at least one book and the list is left as it is.
                        if (result == 0) {
                            Toast.makeText(getContext(), "必须至少保留一个账本！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        for (BooksType book : del) {
                            if (removeItem(book)) {
                                // After a removal the selection always moves to the user's "_0"
                                // book, even if the deleted book was not current; if that book is
                                // not in the list, the first row is selected.
                                if (!selectBooksById(user.getUserId() + "_0")) {
                                    selectBooksAt(0);
                                }
                            }
                        }
                        Toast.makeText(getContext(), "删除成功！", Toast.LENGTH_SHORT).show();
                        JZApp.doDelaySync();
                        if (deleteFlows) {
                            // When flows were deleted too, a UserMarker for the current user is
                            // posted.
                            JZApp.getEBus().post(new UserMarker(JZApp.getCurrentUser()));
                        }
                        // Going back to normal mode also saves the order of the books that remain.
                        setMode(STATE_NORMAL);
                        JZApp.getEBus().post(new BookColorChangeEvent(4));
                    }
                });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class AccountBookViewHolder extends ReorderableViewHolder {
        TextView nameView;

        JZImageView iconView;

        ImageView labelView;

        ImageView editView;

        ImageView deleteView;

        private AccountBooksAdapter adapter2;

        public AccountBookViewHolder(AccountBooksAdapter adapter, View itemView) {
            super(adapter, itemView);
            adapter2 = adapter;
            nameView = (TextView) itemView.findViewById(R.id.account_name);
            labelView = (ImageView) itemView.findViewById(R.id.account_label);
            iconView = (JZImageView) itemView.findViewById(R.id.account_book_icon);
            deleteView = (ImageView) itemView.findViewById(R.id.account_delete);
            editView = (ImageView) itemView.findViewById(R.id.account_edit);
        }

        /**
         * Starting a drag on a row puts the adapter into sorting mode, so the edit and delete
         * buttons appear, and enlarges the row to 1.1 times its size.
         */
        @Override
        public void onItemSelected() {
            Analytics.onEvent(JZApp.getAppContext(), "book_type_sort", "账本-排序");
            if (getMode() != STATE_SORTING) {
                setMode(STATE_SORTING);
            }
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemClear() {
            // The scale is reset before the parent's clear handling runs.
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            super.onItemClear();
        }
    }

    /**
     * Saves the whole user extra, which holds the current books type. Event code 2 is posted at
     * once, without waiting for the save to finish; a failure is only logged.
     */
    private void saveCurrentBooksType() {
        ServiceFactory.getInstance().getUserExtraService().saveUserExtra(getContext(), JZApp.getCurrentUser().getUserExtra())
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

    /**
     * Writes the order list built by saveSortOrder; a success logs how many rows changed and a
     * failure is only logged.
     */
    private void saveOrder(List<BooksType> types) {
        ServiceFactory.getInstance().getBooksTypeService().updateBooksTypeOrder(JZApp.getAppContext(), types)
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("saveOrder failed!",e);
                    }

                    @Override
                    public void onNext(Object result) {
                        onSaved((Integer) result);
                    }

                    private void onSaved(Integer result) {
                        logger.log("saveOrder ok, change count %d",result);
                    }
                });
    }
}

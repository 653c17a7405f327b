/*
 * Shows the members as a reorderable list followed by an "add member" row, in a default mode and a
 * select mode where delete buttons and drag handles appear. Picking up a row switches to select
 * mode. Drags move items through ReorderableAdapter and mark the order as changed, and switching
 * back to default mode writes the current order to the member service. A delete also goes through
 * the member service, and the row leaves items only once the service reports a count above zero.
 * Both service calls use JZApp's worker-thread transformer, and changes are announced as
 * MemberEntry events on the event bus.
 */
package com.lormevio.accounting.adapter;

import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.event.MemberEntry;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class MemberManageAdapter extends ReorderableAdapter<Member, MemberManageAdapter.MemberViewHolder> {

    public static final int SORT_MODE_DEFAULT = 0;
    public static final int SORT_MODE_SELECT = 1;

    @SortMode
    private int sortMode = 0;
    private Logger logger = new Logger();
    /**
     * Set by any accepted move and cleared after the order is saved; it only decides whether the
     * sort is logged to analytics.
     */
    private boolean orderChanged = false;

    public MemberManageAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        // Rows can be dragged but not swiped away, which is why onItemDismiss does nothing.
        getTouchCallback().setSwipeEnable(false);
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        bindMember(holder, position);
    }

    @SortMode
    public int getSortMode() {
        return sortMode;
    }

    public void changeSortMode(@SortMode int sortMode, int pos) {
        if (this.sortMode != sortMode) {//通知变化范围
            // Calls with the mode already in effect do nothing at all.
            this.sortMode = sortMode;
            if (sortMode == SORT_MODE_DEFAULT) {
                // The order is saved every time default mode is entered, whether or not anything
                // moved.
                saveOrder();
                orderChanged = false;
            }
            if (pos >= 0 && pos < items.size()) {
                // The row at pos is left out. The first range covers 0 to pos-1 and the second
                // covers pos+1 through the add-member row; with 5 members and pos 2, rows 0-1 and
                // 3-5 are refreshed.
                notifyItemRangeChanged(0, pos);
                notifyItemRangeChanged(pos + 1, items.size() - pos);
                // MemberEntry(3) is posted only in this branch, not when the whole list is
                // refreshed.
                JZApp.getEBus().post(new MemberEntry(3));
            } else {
                notifyItemRangeChanged(0, getItemCount());
            }
        }
    }

    private void saveOrder() {
        if (orderChanged) {
            Analytics.logEvent(getContext(), "member_sort", "成员排序");
        }
        List<Member> members = new ArrayList<>(items.size());
        // Orders are 1-based and follow the current list, so a member dragged to the top gets
        // order 1. Each entry is a new Member holding only the id, the current user and the order.
        int order = 1;
        for (Member member : items) {
            Member temp = new Member(member.getMemberId());
            temp.setUser(JZApp.getCurrentUser());
            temp.setOrder(order);
            members.add(temp);
            order++;
        }
        persistOrder(members);
    }

    private void persistOrder(List<Member> members) {
        ServiceFactory.getInstance().getMemberService()
                .updateMemberOrder(JZApp.getAppContext(), members)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure is only logged, and the list keeps showing the new order.
                        logger.debug("saveOrder failed!", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        onSaveResult((Integer) o);
                    }

                    public void onSaveResult(Integer count) {
                        logger.debug("saveOrder ok, change count %d", count);
                    }
                });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {//添加成员按钮不能移动
        // A target at or past items.size() is the add-member row, which must stay last, so the
        // move is refused.
        if (toPosition >= items.size()) return false;
        super.onItemMove(fromPosition, toPosition);
        orderChanged = true;
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public int getItemViewType(int position) {
        // 最后一项为添加成员按钮
        if (position == items.size()) return 1;
        return 0;
    }

    public MemberViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_member_manage_item, parent, false);
        final MemberViewHolder holder = new MemberViewHolder(this, view);
        // The add-member row is set up once here, because bindMember never touches it.
        if (viewType == 1) {
            holder.nameView.setText("添加新成员");
            holder.deleteView.setVisibility(View.GONE);
            holder.moveAnchor.setVisibility(View.GONE);
            holder.colorView.setImageResource(R.drawable.nic_budget_add);
            holder.colorView.resetImageColor();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//添加成员
                    Analytics.logEvent(getContext().getApplicationContext(), "add_member", "添加成员");
                    getContext().startActivity(AddMemberActivity.createIntent(getContext(), null));
                }
            });
        } else {
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//删除成员
                    int pos = holder.getAdapterPosition();
                    // Drops NO_POSITION (-1) and the add-member row before an item is read.
                    if (pos >= 0 && pos < items.size()) {
                        Analytics.logEvent(getContext().getApplicationContext(), "delete_member", "删除成员");
                        Member member = items.get(pos);
                        deleteMember(member);
                    }
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//修改成员
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < items.size()) {
                        Analytics.logEvent(getContext().getApplicationContext(), "modify_member", "编辑成员");
                        Member member = items.get(pos);
                        getContext().startActivity(AddMemberActivity.createIntent(getContext(), member));
                    }
                }
            });
            holder.moveAnchor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean touch = false;
                    // Only the down event is consumed. Starting the drag hands the rest of the
                    // movement to the ItemTouchHelper.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        getItemTouchHelper().startDrag(holder);
                        touch = true;
                    }
                    return touch;
                }
            });
        }
        return holder;
    }

    public void bindMember(MemberViewHolder memberViewHolder, int position) {
        // Positions at or past items.size() are the add-member row, which was already set up in
        // buildViewHolder.
        if (position < items.size()) {
            Member member = items.get(position);
            memberViewHolder.nameView.setText(member.getName());
            // The user's own member has the id userId + "_0", e.g. "u1_0" for user "u1". It gets
            // the default label and never shows a delete button.
            boolean isSelf = member.getMemberId().equals(member.getUser().getUserId() + "_0");
            memberViewHolder.defaultView.setVisibility(isSelf ? View.VISIBLE : View.GONE);
            memberViewHolder.deleteView.setVisibility(isSelf || sortMode != SORT_MODE_SELECT ? View.GONE : View.VISIBLE);
            memberViewHolder.moveAnchor.setVisibility(sortMode == SORT_MODE_SELECT ? View.VISIBLE : View.GONE);
            // In default mode the label gets 20dp of right padding; in select mode it gets none,
            // and the drag handle is shown instead.
            int defaultPadding = sortMode == SORT_MODE_SELECT ? 0 : AppUtils.dip2px(getContext(), 20);
            memberViewHolder.defaultView.setPadding(0, 0, defaultPadding, 0);
            // The color image gets 15dp of left padding whenever the delete button is hidden, and
            // none when the button is shown.
            int imgPadding = isSelf || sortMode != SORT_MODE_SELECT ? AppUtils.dip2px(getContext(), 15) : 0;
            memberViewHolder.colorView.setImageColor(AppUtils.parseColor(member.getColor()));
            memberViewHolder.colorView.setPadding(imgPadding, 0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        // Always one row more than there are members, for the add-member button.
        return items.size() + 1;
    }

    //删除成员
    private void deleteMember(final Member member) {
        ServiceFactory.getInstance().getMemberService()
                .removeMember(getContext(), member)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("deleteMember ->" + member.getName() + "failed!", e);
                        // The service's error message is shown as a toast, and the row stays in
                        // the list.
                        Toast.makeText(getContext().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Object o) {
                        onDeleteResult((Integer) o);
                    }

                    public void onDeleteResult(Integer count) {
                        if (count > 0) { //删除成功
                            // Removes by equality with the captured member, not by position.
                            items.remove(member);
                            notifyDataSetChanged();
                            // MemberEntry(member, 2) tells listeners that this member was removed.
                            JZApp.getEBus().post(new MemberEntry(member, 2));
                        }
                    }
                });
    }

    static class MemberViewHolder extends ReorderableViewHolder {
        private MemberManageAdapter owner;
        JZImageView colorView;
        TextView nameView;
        View deleteView;
        TextView defaultView;
        View moveAnchor;

        public MemberViewHolder(MemberManageAdapter adapter, View v) {
            super(adapter, v);
            owner = adapter;
            colorView = (JZImageView) v.findViewById(R.id.member_color);
            nameView = (TextView) v.findViewById(R.id.member_name);
            deleteView = v.findViewById(R.id.member_delete);
            defaultView = (TextView) v.findViewById(R.id.member_default);
            moveAnchor = v.findViewById(R.id.member_move_anchor);
        }

        @Override
        public void onItemSelected() {
            // Enters select mode only when not already in it, passing this row's position so that
            // changeSortMode skips refreshing it.
            if (owner.getSortMode() != SORT_MODE_SELECT) {
                owner.changeSortMode(SORT_MODE_SELECT, getAdapterPosition());
                Analytics.logEvent(JZApp.getAppContext(), "member_sort", "成员-排序");
            }
        }

        @Override
        public void onItemClear() {
            super.onItemClear();
        }
    }

    /**
     * A source-only IntDef limits sortMode arguments to the two constants during lint checks;
     * nothing of it is kept at runtime.
     */
    @IntDef({SORT_MODE_DEFAULT, SORT_MODE_SELECT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortMode {
    }
}

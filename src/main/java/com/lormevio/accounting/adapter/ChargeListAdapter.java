/*
 * Shows a list of charges grouped into a month, day and item tree, flattened into rows through the
 * tree's visible index view. setData builds the tree from ChargeGroups, collapses every month but
 * the first, then copies over collapse states saved from the previous tree under month keys and
 * "month.day" keys. replaceDays swaps out one month's days, or inserts a new month node in order.
 * The selection and swipe position fields decide which item row plays which ChargeAnimator
 * animation on its next bind, and each animation's end callback clears those fields. Deleting a
 * charge prunes the tree at once, then deletes it through the service on a worker thread and posts
 * events on the app bus.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeEditEvent;
import com.lormevio.accounting.data.ChargeGroupConverter;
import com.lormevio.accounting.data.ChargeGroups;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.ChargeSelection;
import com.lormevio.accounting.event.TextHolder;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.tree.NodeFlatIndex;
import com.lormevio.accounting.tree.TreeNode;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import rx.Subscriber;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ChargeListAdapter extends BaseAdapter {

    private Context context;
    private Logger logger = new Logger();
    /**
     * Tree being displayed; null until setData runs, and replaced with an empty root by
     * deleteCharge when the last charge is removed.
     */
    private ChargeGroupConverter.ChargeGroupRoot root;
    /**
     * Visible-row view of root's index; it must be fetched again whenever root is replaced, or
     * rows would still come from the old tree; getCount returns 0 while it is null.
     */
    private NodeFlatIndex.FlatView flatIndex;

    private Transformation imageTransform;

    public ChargeListAdapter(Context context) {

        this.context = context;

        // Three density-independent pixels converted to pixels, e.g. density 2.0 gives 6 px.
        float radius = 3 * context.getResources().getDisplayMetrics().density;

        // Built once and shared by every Picasso request made in bindItem.
        imageTransform = new ImageTransforms.CircleTransform(radius);
    }

    /**
     * View type values must stay within 0..getViewTypeCount()-1, because the list recycles row
     * views by this index.
     */
    public static final int TYPE_MONTH = 0;
    public static final int TYPE_DAY = 1;
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_LOADING = 3;

    /**
     * Rebuilds the whole tree; passing null leaves an empty root, so the list shows no rows.
     */
    public void setData(ChargeGroups data) {

        ChargeGroupConverter.ChargeGroupRoot root = new ChargeGroupConverter.ChargeGroupRoot();

        root.setData(data);

        if (data != null) {

            final List<ChargeGroups.MonthGroup> months = data.getMonthGroups();

            final int sz = months.size();

            for (int i = 0; i < sz; i++) {

                ChargeGroupConverter.MonthNode monthNode = ChargeGroupConverter.convertMonth(months.get(i));

                // Default layout before restoring state: with three months, the first stays
                // expanded and the other two start collapsed.
                if (i != 0) {
                    monthNode.setCollapsed(true);
                }

                root.addChild(monthNode);
            }
        }

        // Must run before this.root is reassigned, because it reads the previous tree; on the
        // first call it returns null and the restore step does nothing.
        HashMap<String, Boolean> expandState = snapshotExpandState();

        restoreExpandState(root, expandState);

        this.root = root;

        // Hiding the root keeps the root node itself from becoming a row, so month nodes are the
        // top rows.
        root.getIndex().setHideRoot(true);

        flatIndex = root.getIndex().getView();

        // Old positions pointed into the old tree, so selection and swipe targets are reset; this
        // also notifies the list.
        clearSelection();
    }

    /**
     * Returns false when no month node matches, when the month has no children, or when its only
     * content is the EmptyDayNode placeholder.
     */
    public boolean hasCharges(String month) {

        boolean exists = false;

        if (root != null) {

            final int count = root.getChildCount();

            for (int i = 0; i < count; i++) {

                ChargeGroupConverter.MonthNode monthNode = (ChargeGroupConverter.MonthNode) root.getChild(i);

                final String m = monthNode.getData().month;

                // Month strings are matched exactly, so the caller must use the same format as the
                // month nodes.
                if (m.equals(month)) {
                    exists = monthNode.getChildCount() > 0 && !(monthNode.getChild(0) instanceof ChargeGroupConverter.EmptyDayNode);
                    break;
                }
            }
        }

        return exists;
    }

    /**
     * Existing months are expected in descending string order: with months M3, M1 and a new M2,
     * i=0 compares greater and i=1 compares less, so M2 is inserted at index 1. When root has no
     * months, the loop body never runs and nothing is inserted.
     */
    public void replaceDays(String month, List<ChargeGroups.DayGroup> days) {

        if (root != null && days != null) {

            // 如果能找到month-group替换day部分；
            // 如果没有找到，说明这个月出现了新数据，那么需要插入month-group节点。

            final int count = root.getChildCount();

            for (int i = 0; i < count; i++) {

                ChargeGroupConverter.MonthNode monthNode = (ChargeGroupConverter.MonthNode) root.getChild(i);

                ChargeGroups.MonthGroup curMonth = monthNode.getData();

                final int compare = curMonth.month.compareTo(month);

                if (compare == 0) {

                    // Relies on detach removing the node from its parent, so child 0 is always the
                    // next remaining day.
                    while (monthNode.getChildCount() > 0) {
                        monthNode.getChild(0).detach();
                    }

                    for (ChargeGroups.DayGroup day : days) {
                        ChargeGroupConverter.DayNode dayNode = ChargeGroupConverter.convertDay(day);
                        monthNode.addChild(dayNode);
                    }

                    notifyDataSetChanged();
                    break;

                } else if (compare < 0 || i == (count - 1)) {

                    // The new month's days are stored in its MonthGroup data and also added as
                    // DayNode children, as in the replace branch above.
                    ChargeGroups.MonthGroup m = new ChargeGroups.MonthGroup(month);
                    m.setDays(days);

                    // Built from the MonthGroup filled above, so the day nodes come from
                    // convertMonth rather than from addChild calls.
                    ChargeGroupConverter.MonthNode newMonthNode = ChargeGroupConverter.convertMonth(m);

                    // Inserting at i places the new month just before the first month that sorts
                    // below it.
                    int index = i;

                    // When even the last child sorts above it, the new month is appended after
                    // every existing month.
                    if (compare > 0) {
                        index = count;
                    }

                    // The new month gets no restored collapse state; it keeps whatever
                    // convertMonth set.
                    root.insertChild(index, newMonthNode);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Visible row position of the selected item, or -1 when nothing is selected.
     */
    private int selectedPosition = -1;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /*
        @return 如果选择和之前有变化、返回true;
     */
    public boolean selectPosition(int position) {
        // When the selection changes, the old row becomes the close-animation target and the new
        // row the open target; if the position is unchanged it returns false and does not notify.
        boolean changed = false;
        if (selectedPosition != position) {
            changed = true;
            swipeClosePosition = selectedPosition;
            swipeOpenPosition = position;
            selectedPosition = position;
            notifyDataSetChanged();
        }
        return changed;
    }

    /**
     * With expand true, a first pass over the full index, collapsed nodes included, finds the
     * charge and expands all its ancestors, or returns -1. A second pass then finds its visible
     * row. With expand false, a charge under a collapsed node gives -1.
     */
    public int findPosition(UserCharge charge, boolean expand) {

        boolean found = false;

        // The month key must be produced by the same MONTH_FORMAT that the month nodes were built
        // with, or no month matches.
        final String month = ChargeGroupConverter.MONTH_FORMAT.format(charge.getDate());

        if (expand) {

            NodeFlatIndex index = root.getIndex();

            final int flatCount = index.size();

            for (int i = 0; i < flatCount; i++) {
                final TreeNode treeNode = index.getNode(i);
                if (treeNode instanceof ChargeGroupConverter.MonthNode) {
                    ChargeGroupConverter.MonthNode monthNode = (ChargeGroupConverter.MonthNode) treeNode;
                    if (!monthNode.getData().month.equals(month)) {
                        // Skips this month's subtree; the flat count includes the month row
                        // itself. For a month at i=0 with flat count 5, i becomes 4, and the loop
                        // increment lands on the next month at 5.
                        i += monthNode.getFlatCount() - 1;
                    }

                } else if (treeNode instanceof ChargeGroupConverter.ItemNode) {
                    final ChargeGroupConverter.ItemNode node = (ChargeGroupConverter.ItemNode) treeNode;
                    final String id = node.getData().getChargeId();
                    if (id.equals(charge.getChargeId())) {
                        TreeNode t = treeNode.getParent();
                        while (t != null) {
                            // Climbs to the top, so the root is also marked expanded, not only the
                            // day and month.
                            t.setCollapsed(false);
                            t = t.getParent();
                        }
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                return -1;
            }
        }

        // Reset for the visible pass, which runs whether or not the first pass did.
        found = false;

        int index = -1;
        NodeFlatIndex.FlatView flatView = flatIndex;
        final int flatCount = flatView.size();

        for (int i = 0; i < flatCount; i++) {
            final TreeNode treeNode = flatView.getVisibleNode(i);
            if (treeNode instanceof ChargeGroupConverter.MonthNode) {
                ChargeGroupConverter.MonthNode monthNode = (ChargeGroupConverter.MonthNode) treeNode;
                if (!monthNode.getData().month.equals(month)) {
                    // Same skip as the first pass, but over visible rows only; a collapsed month
                    // counts just its own row.
                    i += monthNode.getVisibleCount() - 1;
                }

            } else if (treeNode instanceof ChargeGroupConverter.ItemNode) {
                final ChargeGroupConverter.ItemNode node = (ChargeGroupConverter.ItemNode) treeNode;
                final String id = node.getData().getChargeId();
                if (id.equals(charge.getChargeId())) {
                    found = true;
                    index = i;
                    break;
                }
            }
        }

        if (!found) {
            // Reached when the charge exists but sits under a collapsed node, or, with expand
            // false, when it is not in the tree at all.
            logger.d("charge id=%s in flatIndex but not in visibleFlatIndex!", charge.getChargeId());
            return -1;
        }

        return index;
    }

    /**
     * Records collapsed flags: a month "X" is keyed "X", and its day 5 is keyed "X.5". Placeholder
     * days are skipped.
     */
    private HashMap<String, Boolean> snapshotExpandState() {

        if (root == null) {
            return null;
        }

        HashMap<String, Boolean> expandState = new HashMap<>();

        final int count = root.getChildCount();

        for (int i = 0; i < count; i++) {
            ChargeGroupConverter.MonthNode monthNode = (ChargeGroupConverter.MonthNode) root.getChild(i);
            String month = monthNode.getData().month;
            expandState.put(month, monthNode.isCollapsed());

            final int dayCount = monthNode.getChildCount();

            for (int j = 0; j < dayCount; j++) {
                ChargeGroupConverter.DayNode dayNode = (ChargeGroupConverter.DayNode) monthNode.getChild(j);

                if (dayNode instanceof ChargeGroupConverter.EmptyDayNode) {
                    continue;
                }

                String daySign = month + "." + dayNode.getData().day;
                expandState.put(daySign, dayNode.isCollapsed());
            }
        }

        return expandState;
    }

    /**
     * Applies only the keys that exist, so months and days new in this data keep their defaults
     * from setData.
     */
    private void restoreExpandState(ChargeGroupConverter.ChargeGroupRoot root, HashMap<String, Boolean> expandState) {

        if (root == null || expandState == null || expandState.size() == 0) {
            return;
        }

        final int count = root.getChildCount();

        for (int i = 0; i < count; i++) {

            ChargeGroupConverter.MonthNode monthNode = (ChargeGroupConverter.MonthNode) root.getChild(i);
            String monthSign = monthNode.getData().month;

            if (expandState.containsKey(monthSign)) {
                // The value is unboxed directly; snapshotExpandState only ever stores non-null
                // Booleans.
                boolean collapsed = expandState.get(monthSign);
                monthNode.setCollapsed(collapsed);

                // A restored expanded month holding only the placeholder asks for its data through
                // a TextHolder event, just as toggleNode does when such a month is opened.
                if (!monthNode.isCollapsed()) {

                    if (monthNode.getChildCount() == 1) {
                        if (monthNode.getChild(0) instanceof ChargeGroupConverter.EmptyDayNode) {
                            JZApp.getEBus().post(new TextHolder(monthNode.getData().month));
                        }
                    }

                }
            }

            final int dayCount = monthNode.getChildCount();

            for (int j = 0; j < dayCount; j++) {

                ChargeGroupConverter.DayNode dayNode = (ChargeGroupConverter.DayNode) monthNode.getChild(j);

                if (dayNode instanceof ChargeGroupConverter.EmptyDayNode) {
                    continue;
                }

                String daySign = monthSign + "." + dayNode.getData().day;

                if (expandState.containsKey(daySign)) {
                    dayNode.setCollapsed(expandState.get(daySign));
                }
            }
        }
    }

    /**
     * Climbs from the item's day while each ancestor has exactly one child, then detaches the
     * highest such node. Example: item is the only child of its day, the day is the only child of
     * its month, and the month has siblings, so the month is detached. If every level up to the
     * root has one child, the tree is replaced with an empty root.
     */
    private void deleteCharge(View itemView, final int position, final ChargeGroupConverter.ItemNode item) {

        TreeNode parent = item.getParent();

        if (parent.getChildCount() == 1) {

            TreeNode ansetor = parent;

            // 向上找到只有这一个子节点的最高祖先；到达根节点时整棵树都要清空
            while (true) {

                final TreeNode p = ansetor.getParent();

                if (p == null) {
                    ansetor = null;
                    break;
                }

                if (p.getChildCount() != 1) {
                    break;
                }

                ansetor = p;
            }

            if (ansetor == null) {
                this.root = new ChargeGroupConverter.ChargeGroupRoot();
                this.root.getIndex().setHideRoot(true);
                // flatIndex is refetched because the root was replaced; the old view would still
                // describe the pruned tree.
                flatIndex = this.root.getIndex().getView();
            } else {
                ansetor.detach();
            }
        } else {
            item.detach();
        }

        // Runs after the tree has already been pruned; clearSelection at the end of the slide
        // resets swipe state and notifies the list.
        ChargeAnimator.slideOutRight(itemView, new Runnable() {
            @Override
            public void run() {
                clearSelection();
            }
        });

        // The service delete is postponed by 400 ms. Each emitted result posts a ChargeSelection
        // event, and completion triggers JZApp.doDelaySync.
        String cid = item.getData().getChargeId();
        ServiceFactory.getInstance().getUserChargeService().deleteChargeById(context, cid)
                .delay(400, TimeUnit.MILLISECONDS)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onCompleted() {
                        JZApp.doDelaySync();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        JZApp.getEBus().post(new ChargeSelection(null, 2));
                    }
                });
    }

    /**
     * Clears selection and both open/close targets together, then redraws.
     */
    private void clearSelection() {
        swipeOpenPosition = swipeClosePosition = selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * At most one of these is set, since each setter clears the other; playSwipeAnimation consumes
     * them.
     */
    private int swipeLeftPosition = -1;
    private int swipeRightPosition = -1;

    /**
     * Set by selectPosition, read by playSwipeAnimation, and cleared by resetSwipeOpen when the
     * animation ends.
     */
    private int swipeOpenPosition = -1;
    private int swipeClosePosition = -1;

    public void setSwipeLeftPosition(int position) {
        swipeLeftPosition = position;
        swipeRightPosition = -1;
        notifyDataSetChanged();
    }

    public void setSwipeRightPosition(int position) {
        swipeRightPosition = position;
        swipeLeftPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Row count is the size of the visible view, not of the full index.
        return flatIndex == null ? 0 : flatIndex.size();
    }

    @Override
    public Object getItem(int position) {
        return flatIndex.getVisibleNode(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which matches hasStableIds returning false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // EmptyDayNode is tested before DayNode because it is a DayNode subtype, as the DayNode
        // casts in snapshotExpandState show; reversing the order would give placeholders the day
        // layout.
        TreeNode node = flatIndex.getVisibleNode(position);

        if (node instanceof ChargeGroupConverter.ItemNode) {
            return TYPE_ITEM;
        } else if (node instanceof ChargeGroupConverter.EmptyDayNode) {
            return TYPE_LOADING;
        } else if (node instanceof ChargeGroupConverter.DayNode) {
            return TYPE_DAY;
        } else if (node instanceof ChargeGroupConverter.MonthNode) {
            return TYPE_MONTH;
        }

        // Any other node type is a hard error instead of a blank row.
        throw new RuntimeException("我们中混进了奸细么！-> position=" + position + "; data=" + node.getData());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final int type = getItemViewType(position);

        // Inflates only when no recycled view is offered; recycled views already match the type.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            switch (type) {
                case TYPE_MONTH:
                    convertView = inflater.inflate(R.layout.list_main_node_month, parent, false);
                    break;
                case TYPE_DAY:
                    convertView = inflater.inflate(R.layout.list_main_node_day, parent, false);
                    break;
                case TYPE_LOADING:
                    convertView = inflater.inflate(R.layout.list_main_node_loading, parent, false);
                    break;
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.list_main_node_item, parent, false);
                    break;
            }
        }

        // The divider is hidden on the last row; placeholder rows skip the lookup entirely.
        if (type != TYPE_LOADING) {
            View divider = ViewHolderUtil.findView(convertView, R.id.divider_bottom);
            final int sz = flatIndex.size();
            if (position == sz - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        switch (type) {
            case TYPE_MONTH:
                bindMonth(convertView, position);
                break;

            case TYPE_DAY:
                bindDay(convertView, position);
                break;

            case TYPE_LOADING:
                bindLoading(convertView, position);
                break;

            case TYPE_ITEM:
                bindItem(convertView, position);
                break;
        }

        return convertView;
    }

    private void toggleNode(int position, TreeNode node) {

        // The collapse flag is flipped in place; the visible view reflects it after the notify
        // below.
        boolean collapsed = !node.isCollapsed();
        node.setCollapsed(collapsed);

        // 占位符点击的时候、加载数据
        if (!collapsed && node instanceof ChargeGroupConverter.MonthNode) {
            // Opening a month that holds only the placeholder posts a TextHolder carrying the
            // month string.
            if (node.getChildCount() == 1) {
                if (node.getChild(0) instanceof ChargeGroupConverter.EmptyDayNode) {
                    JZApp.getEBus().post(new TextHolder(((ChargeGroupConverter.MonthNode) node).getData().month));
                }
            }
        }

        // selectPosition(-1) notifies only when a selection existed, so this makes sure exactly
        // one notify happens either way.
        if (!selectPosition(-1)) {
            notifyDataSetChanged();
        }
    }

    private void bindMonth(View convertView, final int position) {

        TextView tv = (TextView) ViewHolderUtil.findView(convertView, R.id.month_date);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The node is looked up when the click happens, using the position captured at
                // bind time.
                toggleNode(position, flatIndex.getVisibleNode(position));
            }
        });

        ChargeGroupConverter.MonthNode monthNode = (ChargeGroupConverter.MonthNode) flatIndex.getVisibleNode(position);

        tv.setText(monthNode.getData().month);
    }

    private void bindDay(View convertView, final int position) {

        TextView tv = (TextView) ViewHolderUtil.findView(convertView, R.id.day_date);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleNode(position, flatIndex.getVisibleNode(position));
            }
        });

        ChargeGroupConverter.DayNode dayNode = (ChargeGroupConverter.DayNode) flatIndex.getVisibleNode(position);

        // Day numbers are zero-padded to two digits, e.g. 5 becomes "05".
        tv.setText(String.format(Locale.getDefault(), "%02d", dayNode.getData().day));
    }

    private void bindLoading(View convertView, final int position) {

    }

    private void bindItem(final View convertView, final int position) {

        // A recycled view may still carry animation state from its last row, so it is reset before
        // anything else is bound.
        ChargeAnimator.resetViews(convertView);

        TextView subjectAndMoney = (TextView) ViewHolderUtil.findView(convertView, R.id.type_and_money);
        TextView memo = (TextView) ViewHolderUtil.findView(convertView, R.id.charge_memo);
        ImageView chargeImage = (ImageView) ViewHolderUtil.findView(convertView, R.id.charge_image);

        JZImageView typeIcon = (JZImageView) ViewHolderUtil.findView(convertView, R.id.type_image);

        ImageView chargeEdit = (ImageView) ViewHolderUtil.findView(convertView, R.id.charge_edit);
        ImageView chargeDel = (ImageView) ViewHolderUtil.findView(convertView, R.id.charge_delete);

        final ChargeGroupConverter.ItemNode itemNode = (ChargeGroupConverter.ItemNode) flatIndex.getVisibleNode(position);

        // The whole row view, which deleteCharge slides out.
        final View delSibling = convertView;

        chargeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.onEvent(JZApp.getAppContext(), "main_record_edit", "首页图标编辑");

                JZApp.getEBus().post(new ChargeEditEvent(itemNode.getData()));
            }
        });

        chargeDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A faded or shifted button means an animation is still running, so the tap is
                // ignored.
                float alpha = ViewCompat.getAlpha(v);

                // 动画进行中不响应删除
                if (alpha < 1.0f || v.getTranslationX() != 0.0f) {
                    logger.d("delete item on Animation");
                    return;
                }

                Analytics.onEvent(JZApp.getAppContext(), "main_record_delete", "首页图标删除");

                deleteCharge(delSibling, position, itemNode);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the selected row deselects it; tapping another row moves the selection.
                selectPosition(selectedPosition == position ? -1 : position);
            }
        });

        chargeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(ChargeImageActivity.createIntentFromItem(context, itemNode.getData()));
            }
        });

        ChargeItemData data = itemNode.getData();

        typeIcon.setImageName(data.getTypeIcon());

        double money;
        // Type 0 shows the amount as positive and any other type as negative, e.g. money 12.5 with
        // type 1 is formatted from -12.5.
        if (data.getType() == 0) {
            money = data.getMoney();
        } else {
            money = -data.getMoney();
        }

        subjectAndMoney.setText(data.getTypeName() + AppUtils.formatMoney(money, true, false));

        if (TextUtils.isEmpty(data.getMemo())) {
            memo.setText("");
            memo.setVisibility(View.GONE);
        } else {
            memo.setVisibility(View.VISIBLE);
            memo.setText(data.getMemo());
        }

        if (TextUtils.isEmpty(data.getImageUrl())) {
            // Cancels any pending load, so a recycled view does not later receive the image of an
            // earlier row.
            Picasso.with(context).cancelRequest(chargeImage);
            chargeImage.setImageResource(0);
            chargeImage.setVisibility(View.GONE);
        } else {
            chargeImage.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(ImageUtils.resolveImage(context, data.getImageUrl()))
                    .transform(imageTransform)
                    .fit()
                    .noFade()
                    .into(chargeImage);
        }

        // Called last, so the animation runs on a fully bound row.
        playSwipeAnimation(convertView, position);
    }

    /**
     * Only one branch runs per bind, checked in order: open, close, left swipe, right swipe. Each
     * branch's end callback clears its pair of positions so that a later rebind does not replay
     * it.
     */
    private void playSwipeAnimation(View convertView, int position) {

        if (swipeOpenPosition == position) {
            ChargeAnimator.collapseChargeItems(convertView, new Runnable() {
                @Override
                public void run() {
                    resetSwipeOpen();
                }
            });
        } else if (swipeClosePosition == position) {
            ChargeAnimator.expandChargeItems(convertView, new Runnable() {
                @Override
                public void run() {
                    resetSwipeOpen();
                }
            });
        } else if (swipeLeftPosition == position) {
            ChargeAnimator.playEntranceAnimation(convertView, new Runnable() {
                @Override
                public void run() {
                    resetSwipeDelete();
                }
            });
        } else if (swipeRightPosition == position) {
            ChargeAnimator.playSlideUpAnimation(convertView, new Runnable() {
                @Override
                public void run() {
                    resetSwipeDelete();
                }
            });
        }
    }

    /**
     * Clears only the open/close pair; the left/right pair is untouched.
     */
    private void resetSwipeOpen() {
        swipeOpenPosition = swipeClosePosition = -1;
    }

    /**
     * Clears only the left/right pair set by the swipe setters.
     */
    private void resetSwipeDelete() {
        swipeLeftPosition = swipeRightPosition = -1;
    }
}

package com.lormevio.accounting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.AddUserBillActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.UserBillListActivity;
import com.lormevio.accounting.ui.JZImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CategoriesTest extends AppTestSupport {

    /** "自定义" → list → add "宠物" with an icon and colour; it comes back picked, and the saved record shows it. */
    @Test
    public void customCategoryIsAddedPickedAndShownOnRecord() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.take_account).performClick();
        Intent startedRecord = shadowOf(main).peekNextStartedActivity();
        AddRecordActivity add = next(main);
        int colour = addCategory(add, "宠物");
        View cell = cell(grid(add), "宠物");
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN),
                ((JZImageView) cell.findViewById(R.id.category_img)).getColorFilter());
        assertEquals("宠物", ((TextView) add.findViewById(R.id.type_name)).getText().toString());
        assertEquals("bt_chongwu", DBHelper.getInstance(add).getUserBillDao().queryForEq("cname", "宠物").get(0).getIcon());

        key(add, "6");
        key(add, "确定");
        finishInto(main, add, startedRecord);
        waitShows(main.findViewById(R.id.account_list), "宠物");
    }

    /** A second "宠物" is refused with the app's message and its screen stays open. */
    @Test
    public void categoryWithExistingNameIsRefused() throws Exception {
        AddRecordActivity add = openAddRecord();
        addCategory(add, "宠物");
        UserBillListActivity list = openCategoryList(add);
        AddUserBillActivity again = fillCategory(list, "宠物");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "已存在同名类别".equals(lastToast());
            }
        });
        assertFalse(again.isFinishing());
    }

    /** Editing a category from the list renames it in the list and in the grid. */
    @Test
    public void editedCategoryIsRenamed() throws Exception {
        AddRecordActivity add = openAddRecord();
        UserBillListActivity list = openCategoryList(add);
        cell((ViewGroup) list.findViewById(R.id.user_bill_list), "零食").performClick();
        AddUserBillActivity edit = next(list);
        assertEquals("零食", ((EditText) edit.findViewById(R.id.user_bill_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.user_bill_name)).setText("小吃");
        edit.findViewById(R.id.user_bill_save).performClick();
        waitFor(finished(edit));
        cell((ViewGroup) list.findViewById(R.id.user_bill_list), "小吃");
        cell(grid(add), "小吃");
        assertNull(findText(grid(add), "零食"));
    }

    /** A long press and a drag move "交通" before "餐饮"; the order is saved and kept after reopening. */
    @Test
    public void movedCategoryKeepsItsPlace() throws Exception {
        AddRecordActivity add = openAddRecord();
        RecyclerView grid = grid(add);
        drag(grid, cell(grid, "交通"), cell(grid, "餐饮"));
        assertEquals("交通", cellName(grid, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        add.finish();

        AddRecordActivity again = openAddRecord();
        cell(grid(again), "交通");
        assertEquals("交通", cellName(grid(again), 0));
        assertEquals("餐饮", cellName(grid(again), 1));
    }

    /** In manage mode a category's delete mark removes it from the grid, also after reopening. */
    @Test
    public void deletedCategoryLeavesGrid() throws Exception {
        AddRecordActivity add = openAddRecord();
        add.findViewById(R.id.account_edit_finish).performClick();
        idle();
        layout(grid(add));
        cell(grid(add), "购物").findViewById(R.id.category_delete).performClick();
        idle();
        assertNull(findText(grid(add), "购物"));
        add.findViewById(R.id.account_edit_finish).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DBHelper.getInstance(RuntimeEnvironment.getApplication())
                        .getUserBillDao().queryBuilder().where().eq("cname", "购物").and().eq("operatortype", 2)
                        .countOf() == 1;
            }
        });
        add.finish();

        AddRecordActivity again = openAddRecord();
        cell(grid(again), "餐饮");
        assertNull(findText(grid(again), "购物"));
    }

    // ---- steps ----

    private MainActivity openMain() throws Exception {
        user();
        return open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private AddRecordActivity openAddRecord() throws Exception {
        user();
        AddRecordActivity add = open(new Intent(RuntimeEnvironment.getApplication(), AddRecordActivity.class));
        cell(grid(add), "餐饮");
        return add;
    }

    private static RecyclerView grid(Activity add) {
        return add.findViewById(R.id.charge_types);
    }

    /** The grid's last cell "自定义" opens the category list. */
    private UserBillListActivity openCategoryList(AddRecordActivity add) throws Exception {
        cell(grid(add), "自定义").performClick();
        lastStarted = shadowOf(add).peekNextStartedActivity();
        return next(add);
    }

    private Intent lastStarted;

    /** "添加类别" in the list: a name, the pool's 宠物 icon, the 4th colour, saved. */
    private AddUserBillActivity fillCategory(UserBillListActivity list, String name) throws Exception {
        list.findViewById(R.id.add_user_bill).performClick();
        lastStarted = shadowOf(list).peekNextStartedActivity();
        AddUserBillActivity bill = next(list);
        ((EditText) bill.findViewById(R.id.user_bill_name)).setText(name);
        cell((ViewGroup) bill.findViewById(R.id.user_bill_pool), "宠物").performClick();
        GridView colours = bill.findViewById(R.id.user_bill_color_grid);
        colours.performItemClick(colours.getChildAt(3), 3, 3);
        bill.findViewById(R.id.user_bill_save).performClick();
        return bill;
    }

    /** Adds a category through the list and brings it back to the add-record screen; returns its colour. */
    private int addCategory(AddRecordActivity add, String name) throws Exception {
        UserBillListActivity list = openCategoryList(add);
        Intent startedList = lastStarted;
        AddUserBillActivity bill = fillCategory(list, name);
        finishInto(list, bill, lastStarted);
        finishInto(add, list, startedList);
        return (Integer) ((GridView) bill.findViewById(R.id.user_bill_color_grid)).getAdapter().getItem(3);
    }

    private static void key(Activity add, String key) {
        findText(add.findViewById(R.id.numKeyboard), key).performClick();
        idle();
    }

    // ---- helpers ----

    private static String cellName(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.category_name)).getText().toString();
    }

    /** The cell of a list or grid that shows the text, scrolled into view as a user would. */
    private View cell(final ViewGroup list, final String name) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (list instanceof RecyclerView) {
                    for (int i = 0; i < ((RecyclerView) list).getAdapter().getItemCount() && findText(list, name) == null; i++) {
                        ((RecyclerView) list).scrollToPosition(i);
                        layout(list);
                    }
                }
                return findText(list, name) != null;
            }
        });
        View view = findText(list, name);
        while (!(view.getParent() instanceof RecyclerView || view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Drags a cell over another as a finger would: press and hold, move past its edge, lift. */
    private static void drag(RecyclerView list, View from, View to) {
        long down = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        float toX = to.getLeft() < from.getLeft() ? to.getLeft() : to.getLeft() > from.getLeft() ? to.getRight() : x;
        float toY = to.getTop() < from.getTop() ? to.getTop() : to.getTop() > from.getTop() ? to.getBottom() : y;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(list);
        for (int i = 1; i <= 10; i++) {
            // No looper run while the finger is down: at the list's edge the helper keeps scrolling.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
            layout(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
        layout(list);
    }

    private static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Waits for the child screen to finish and hands its result back as Android would. */
    private void finishInto(Activity parent, Activity child, Intent started) {
        waitFor(finished(child));
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private void waitShows(final View view, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(view, text);
            }
        });
    }
}

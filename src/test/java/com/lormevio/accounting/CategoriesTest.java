package com.lormevio.accounting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
        MainActivity main = openMainScreen();
        main.findViewById(R.id.take_account).performClick();
        Intent startedRecord = shadowOf(main).peekNextStartedActivity();
        AddRecordActivity add = next(main);
        int colour = addCategory(add, "宠物");
        View cell = row(grid(add), "宠物");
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
        waitToast("已存在同名类别");
        assertFalse(again.isFinishing());
    }

    /** Editing a category from the list renames it in the list and in the grid. */
    @Test
    public void editedCategoryIsRenamed() throws Exception {
        AddRecordActivity add = openAddRecord();
        UserBillListActivity list = openCategoryList(add);
        row((ViewGroup) list.findViewById(R.id.user_bill_list), "零食").performClick();
        AddUserBillActivity edit = next(list);
        assertEquals("零食", ((EditText) edit.findViewById(R.id.user_bill_name)).getText().toString());
        type(edit, R.id.user_bill_name, "小吃");
        edit.findViewById(R.id.user_bill_save).performClick();
        waitFor(finished(edit));
        row((ViewGroup) list.findViewById(R.id.user_bill_list), "小吃");
        row(grid(add), "小吃");
        assertNull(findText(grid(add), "零食"));
    }

    /** A long press and a drag move "交通" before "餐饮"; the order is saved and kept after reopening. */
    @Test
    public void movedCategoryKeepsItsPlace() throws Exception {
        AddRecordActivity add = openAddRecord();
        RecyclerView grid = grid(add);
        drag(grid, row(grid, "交通"), row(grid, "餐饮"));
        assertEquals("交通", rowText(grid, 0, R.id.category_name));
        // The picked category (the first, 餐饮) stays picked where it moved to.
        add.findViewById(R.id.account_edit_finish).performClick();
        assertEquals("餐饮", ((TextView) add.findViewById(R.id.type_name)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        add.finish();

        AddRecordActivity again = openAddRecord();
        row(grid(again), "交通");
        assertEquals("交通", rowText(grid(again), 0, R.id.category_name));
        assertEquals("餐饮", rowText(grid(again), 1, R.id.category_name));
    }

    /** In manage mode a category's delete mark removes it from the grid, also after reopening; the picked one after it stays picked. */
    @Test
    public void deletedCategoryLeavesGrid() throws Exception {
        AddRecordActivity add = openAddRecord();
        row(grid(add), "零食").performClick();
        add.findViewById(R.id.account_edit_finish).performClick();
        idle();
        relayout(grid(add));
        row(grid(add), "购物").findViewById(R.id.category_delete).performClick();
        idle();
        assertNull(findText(grid(add), "购物"));
        add.findViewById(R.id.account_edit_finish).performClick();
        assertEquals("零食", ((TextView) add.findViewById(R.id.type_name)).getText().toString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DBHelper.getInstance(app)
                        .getUserBillDao().queryBuilder().where().eq("cname", "购物").and().eq("operatortype", 2)
                        .countOf() == 1;
            }
        });
        add.finish();

        AddRecordActivity again = openAddRecord();
        row(grid(again), "餐饮");
        assertNull(findText(grid(again), "购物"));
    }

    // ---- steps ----

    private static RecyclerView grid(Activity add) {
        return add.findViewById(R.id.charge_types);
    }

    /** The grid's last cell "自定义" opens the category list. */
    private UserBillListActivity openCategoryList(AddRecordActivity add) throws Exception {
        row(grid(add), "自定义").performClick();
        lastStarted = shadowOf(add).peekNextStartedActivity();
        return next(add);
    }

    private Intent lastStarted;

    /** "添加类别" in the list: a name, the pool's 宠物 icon, the 4th colour, saved. */
    private AddUserBillActivity fillCategory(UserBillListActivity list, String name) throws Exception {
        list.findViewById(R.id.add_user_bill).performClick();
        lastStarted = shadowOf(list).peekNextStartedActivity();
        AddUserBillActivity bill = next(list);
        type(bill, R.id.user_bill_name, name);
        row((ViewGroup) bill.findViewById(R.id.user_bill_pool), "宠物").performClick();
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
}

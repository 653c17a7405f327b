package com.lormevio.accounting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;

import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.ui.JZImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BooksTest extends AppTestSupport {

    /** From the drawer: a travel book "旅行2" is added with a colour, listed, and brings the travel categories. */
    @Test
    public void addTravelBookShowsInDrawerWithColourAndCategories() throws Exception {
        MainActivity main = openDrawer();
        int colour = addBook(main, "旅行2", R.id.book_type_lvxing, 3);
        View row = bookRow(main, "旅行2");
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN),
                ((JZImageView) row.findViewById(R.id.account_book_icon)).getColorFilter());

        row.performClick();
        idle();
        assertEquals("旅行2", user().getBooksType().getName());
        AddRecordActivity add = open(new Intent(app, AddRecordActivity.class));
        waitShows(add, "住宿");
        assertTrue(shows(add.findViewById(R.id.charge_types), "门票"));
    }

    /** A record saved while "旅行2" is current shows on the records tab only while that book is current. */
    @Test
    public void recordShowsOnlyWhileItsBookIsCurrent() throws Exception {
        MainActivity main = openDrawer();
        addBook(main, "旅行2", R.id.book_type_lvxing, 0);
        bookRow(main, "旅行2").performClick();
        idle();
        addRecord(main, "住宿");
        final View records = main.findViewById(R.id.account_list);
        waitShows(records, "住宿");

        openDrawer(main);
        bookRow(main, "日常账本").performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shows(records, "住宿");
            }
        });
        openDrawer(main);
        bookRow(main, "旅行2").performClick();
        waitShows(records, "住宿");
    }

    /** A book named like an existing one is refused with the app's message and the screen stays. */
    @Test
    public void bookWithExistingNameIsRefused() throws Exception {
        MainActivity main = openDrawer();
        AddBookTypeActivity add = startAddBook(main, R.id.book_type_richang);
        type(add, R.id.book_name, "生意账本");
        add.findViewById(R.id.add_modify_book).performClick();
        waitToast("已存在同名的账本");
        assertFalse(add.isFinishing());
    }

    /** A name typed past 10 characters is cut to 10 with the app's notice. */
    @Test
    public void bookNameIsCutAtTenCharacters() throws Exception {
        AddBookTypeActivity add = startAddBook(openDrawer(), R.id.book_type_richang);
        EditText name = add.findViewById(R.id.book_name);
        name.setText("一二三四五六七八九十壹贰");
        assertEquals("一二三四五六七八九十", name.getText().toString());
        assertEquals(add.getString(R.string.length_limit_10), lastToast());
    }

    /** In edit mode a book's pencil opens it; the new name and colour replace the old in the drawer. */
    @Test
    public void editBookChangesNameAndColour() throws Exception {
        MainActivity main = openDrawer();
        main.findViewById(R.id.books_edit).performClick();
        idle();
        relayout(booksList(main));
        bookRow(main, "装修账本").findViewById(R.id.account_edit).performClick();
        idle();
        Intent started = shadowOf(main).peekNextStartedActivity();
        AddBookTypeActivity edit = next(main);
        assertEquals("装修账本", ((EditText) edit.findViewById(R.id.book_name)).getText().toString());
        type(edit, R.id.book_name, "新房");
        int colour = pickColour(edit, 5);
        edit.findViewById(R.id.add_modify_book).performClick();
        finishInto(main, edit, started);
        View row = bookRow(main, "新房");
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN),
                ((JZImageView) row.findViewById(R.id.account_book_icon)).getColorFilter());
        assertNull(findText(booksList(main), "装修账本"));
    }

    /** A book dragged to the top in edit mode stays there after "完成" and a restart of the screen. */
    @Test
    public void reorderedBooksSurviveRestart() throws Exception {
        MainActivity main = openDrawer();
        main.findViewById(R.id.books_edit).performClick();
        idle();
        RecyclerView list = booksList(main);
        relayout(list);
        drag(list, bookRow(main, "旅行账本"), bookRow(main, "日常账本"));
        assertEquals("旅行账本", rowText(list, 0, R.id.account_name));
        main.findViewById(R.id.account_edit_finish).performClick();
        idle();
        main.finish();

        MainActivity again = openDrawer();
        bookRow(again, "日常账本");
        assertEquals("旅行账本", rowText(booksList(again), 0, R.id.account_name));
        assertEquals("日常账本", rowText(booksList(again), 1, R.id.account_name));
    }

    /** A book deleted with "全部删除" leaves the drawer and takes its records; the current book falls back. */
    @Test
    public void deletedBookLeavesDrawerWithItsRecords() throws Exception {
        MainActivity main = openDrawer();
        bookRow(main, "生意账本").performClick();
        idle();
        addRecord(main, "进货");
        assertEquals(1, records().size());

        openDrawer(main);
        main.findViewById(R.id.books_edit).performClick();
        idle();
        relayout(booksList(main));
        bookRow(main, "生意账本").findViewById(R.id.account_delete).performClick();
        idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitToast("删除成功！");
        assertNull(findText(booksList(main), "生意账本"));
        assertEquals("日常账本", user().getBooksType().getName());
        assertEquals(0, records().size());
    }

    /** "总账本" lists every book with its own totals, and the sum of all books at the top. */
    @Test
    public void allBooksScreenShowsEachBookWithTotals() throws Exception {
        MainActivity main = openDrawer();
        bookRow(main, "旅行账本").performClick();
        idle();
        addRecord(main, "门票");
        openDrawer(main);
        main.findViewById(R.id.all_books_type).performClick();
        Activity all = next(main);
        RecyclerView list = all.findViewById(R.id.all_books_list);
        View travel = row(list, "旅行账本");
        assertTrue(shows(travel, "支出 8.00"));
        assertTrue(shows(row(list, "日常账本"), "支出 0.00"));
        assertEquals("8.00", ((TextView) all.findViewById(R.id.all_total_out)).getText().toString());
    }

    /** The book strip of the add-record screen switches the book and adds one, which becomes current. */
    @Test
    public void addRecordBookStripSwitchesAndAdds() throws Exception {
        MainActivity main = openDrawer();
        main.findViewById(R.id.take_account).performClick();
        AddRecordActivity add = next(main);
        add.findViewById(R.id.books_type_container).performClick();
        idle();
        RecyclerView strip = popupList();
        row(strip, "旅行账本");
        findText(strip, "旅行账本").performClick();
        waitShows(add.findViewById(R.id.charge_types), "住宿");
        assertEquals("旅行账本", ((TextView) add.findViewById(R.id.books_type)).getText().toString());

        add.findViewById(R.id.books_type_container).performClick();
        idle();
        row(popupList(), "+ 添加账本");
        findText(popupList(), "+ 添加账本").performClick();
        idle();
        findInDialogs(R.id.book_type_jiehun).performClick();
        idle();
        AddBookTypeActivity book = next(add);
        type(book, R.id.book_name, "婚礼2");
        book.findViewById(R.id.add_modify_book).performClick();
        waitFor(finished(book));
        waitShows(add.findViewById(R.id.charge_types), "婚宴");
        assertEquals("婚礼2", ((TextView) add.findViewById(R.id.books_type)).getText().toString());
        assertEquals("婚礼2", user().getBooksType().getName());
    }

    // ---- helpers ----

    private static RecyclerView popupList() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rv_account_books_list);
    }

    /** The charges that are not deleted. */
    private List<UserCharge> records() throws Exception {
        return DBHelper.getInstance(app)
                .getUserChargeDao().queryBuilder().where().ne("operatortype", 2).query();
    }

    /** From the records tab: an expense of 8 in the named category of the current book. */
    private void addRecord(MainActivity main, String category) throws Exception {
        main.findViewById(R.id.take_account).performClick();
        Intent started = shadowOf(main).peekNextStartedActivity();
        AddRecordActivity add = next(main);
        waitShows(add, category);
        row((ViewGroup) add.findViewById(R.id.charge_types), category).performClick();
        key(add, "8");
        key(add, "确定");
        finishInto(main, add, started);
    }

    private MainActivity openDrawer() throws Exception {
        MainActivity main = openMainScreen();
        openDrawer(main);
        return main;
    }

    private static void openDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        idle();
    }

    /** The drawer's books list (the records tab has a view of the same id). */
    private static RecyclerView booksList(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        return drawer.getChildAt(1).findViewById(R.id.account_books);
    }

    /** The drawer row of the named book. */
    private View bookRow(MainActivity main, String name) {
        return row(booksList(main), name);
    }

    /** Adds a book of the parent type picked in the dialog; returns the colour picked. */
    private int addBook(MainActivity main, String name, int parentTypeId, int colourIndex) throws Exception {
        AddBookTypeActivity add = startAddBook(main, parentTypeId);
        type(add, R.id.book_name, name);
        int colour = pickColour(add, colourIndex);
        add.findViewById(R.id.add_modify_book).performClick();
        finishInto(main, add, lastStarted);
        return colour;
    }

    private Intent lastStarted;

    /** "添加账本" in the drawer, then the parent type in its dialog. */
    private AddBookTypeActivity startAddBook(MainActivity main, int parentTypeId) throws Exception {
        main.findViewById(R.id.books_add).performClick();
        idle();
        findInDialogs(parentTypeId).performClick();
        idle();
        lastStarted = shadowOf(main).peekNextStartedActivity();
        return next(main);
    }

    private static int pickColour(Activity screen, int index) {
        GridView colours = screen.findViewById(R.id.book_color_grid);
        colours.performItemClick(colours.getChildAt(index), index, index);
        return (Integer) colours.getAdapter().getItem(index);
    }

    private static View findInDialogs(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private void waitShows(Activity activity, String text) {
        waitShows(activity.getWindow().getDecorView(), text);
    }
}

package com.lormevio.accounting;

import android.app.Activity;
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

import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.ui.JZImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        AddRecordActivity add = open(new Intent(RuntimeEnvironment.getApplication(), AddRecordActivity.class));
        waitShows(add, "住宿");
        assertTrue(shows(add.findViewById(R.id.charge_types), "门票"));
    }

    // ---- helpers ----

    private MainActivity openDrawer() throws Exception {
        user();
        MainActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        idle();
        return main;
    }

    /** The drawer's books list (the records tab has a view of the same id). */
    private static RecyclerView booksList(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        return drawer.getChildAt(1).findViewById(R.id.account_books);
    }

    private View bookRow(MainActivity main, final String name) {
        final RecyclerView list = booksList(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findText(list, name) != null;
            }
        });
        View view = findText(list, name);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Adds a book of the parent type picked in the dialog; returns the colour picked. */
    private int addBook(MainActivity main, String name, int parentTypeId, int colourIndex) throws Exception {
        main.findViewById(R.id.books_add).performClick();
        idle();
        View dialogType = findInDialogs(parentTypeId);
        dialogType.performClick();
        idle();
        Intent started = shadowOf(main).peekNextStartedActivity();
        AddBookTypeActivity add = next(main);
        ((EditText) add.findViewById(R.id.book_name)).setText(name);
        GridView colours = add.findViewById(R.id.book_color_grid);
        colours.performItemClick(colours.getChildAt(colourIndex), colourIndex, colourIndex);
        int colour = (Integer) colours.getAdapter().getItem(colourIndex);
        add.findViewById(R.id.add_modify_book).performClick();
        finishInto(main, add, started);
        return colour;
    }

    private View findInDialogs(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    /** Waits for the child screen to finish and hands its result back as Android would. */
    private void finishInto(Activity parent, final Activity child, Intent started) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return child.isFinishing();
            }
        });
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private void waitShows(final Activity activity, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(activity.getWindow().getDecorView(), text);
            }
        });
    }
}

/*
 * Tests check what the app's custom views draw by replaying each view's draw into Recorder.
 * Recorder is a Canvas that keeps each arc, text, line and rounded rect together with its paint
 * colour, and draws nothing. Tests build data with bills, charge and budget, open the screen, and
 * run the main looper with idleFor, so asynchronous loading and posted work finish before
 * recording. Touches are synthetic MotionEvents. finger places one event at the centre of a
 * gesture-pad point, and touch drags along a vertical line through a view's middle. The legacy
 * graphics mode gives the recording Canvas subclass the view's draw calls.
 */
package com.lormevio.accounting;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.AddRemindActivity;
import com.lormevio.accounting.jz.BudgetActivity;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.ui.LockPwdView;
import com.lormevio.accounting.ui.WheelView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own views draw what their screens ask: keyboard amounts, pie and progress shares, the wheel's pick, the gesture's path. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ViewsTest extends AppTestSupport {

    /** The add screen's keyboard: presses make the amount and the equation shown above it, by the keyboard's rules. */
    @Test
    public void keyboardTurnsPressesIntoAmountAndEquation() throws Exception {
        AddRecordActivity add = open(new Intent(app, AddRecordActivity.class));
        // The leading 0 is dropped and the third decimal 5 is refused, which leaves 12.55.
        assertEquals("12.55", press(add, "0", "1", "2", ".", "5", "5", "5"));
        // The "-" replaces the "+" pressed just before it. The open operand "0." counts as 0, so
        // the amount stays 12.55.
        assertEquals("12.55", press(add, "+", "-", "0", "."));
        assertEquals("12.55-0.", equation(add));
        // A second point in the same operand is ignored.
        assertEquals("12.55", press(add, "."));
        // The two deletes remove "." and "0" and leave "12.55-". Then 12.55 - 7.5 = 5.05, and the
        // repeated "+" adds only one operator.
        assertEquals("5.05", press(add, "删除", "删除", "7", ".", "5", "+", "+"));
        assertEquals("12.55-7.5+", equation(add));
        // 12.55 - 7.5 + 20 - 26 = -0.95.
        assertEquals("-0.95", press(add, "2", "0", "-", "2", "6"));
        assertEquals("12.55-7.5+20-26", equation(add));
        // The equation has 15 characters, so 16 deletes empty it, and the extra delete on an empty
        // amount changes nothing.
        for (int i = 0; i < 16; i++) {
            press(add, "删除");
        }
        // Pressing no keys just reads the amount back.
        assertEquals("", press(add));
        assertEquals("", equation(add));
    }

    /** Reports: with 30 and 10 spent in two categories, the pie's arcs and the rows' rings take 3/4 and 1/4. */
    @Test
    public void reportPieAndRingsDrawTheShares() throws Exception {
        List<UserBill> bills = bills(1);
        charge(bills.get(0), 30, new Date());
        charge(bills.get(1), 10, new Date());
        MainActivity main = open(new Intent(app, MainActivity.class));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        final ListView rows = main.findViewById(R.id.form_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                // Counts only data rows, excluding header and footer views. The looper is run on
                // every poll so the load can complete.
                return rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2;
            }
        });
        // Gives posted work one more second to run before the pie is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Recorder pie = Recorder.of(main.findViewById(R.id.form_pie_view));
        assertEquals(2, pie.arcs.size());
        // Shares are 30/40 and 10/40. The first arc starts at -90° (the top) and sweeps 270°. The
        // second starts at -90 + 270 = 180° and sweeps 90°.
        assertEquals(-90f, pie.arcs.get(0)[0], 0.01f);
        assertEquals(270f, pie.arcs.get(0)[1], 0.01f);
        assertEquals(180f, pie.arcs.get(1)[0], 0.01f);
        assertEquals(90f, pie.arcs.get(1)[1], 0.01f);
        assertEquals(android.graphics.Color.parseColor(bills.get(0).getColor()), pie.arcColors.get(0).intValue());
        assertEquals(android.graphics.Color.parseColor(bills.get(1).getColor()), pie.arcColors.get(1).intValue());

        // A fixed 3000 px height lays out both rows as children. They start right after the header
        // views.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, rows.getWidth(), 3000);
        List<String> percents = new ArrayList<>();
        for (int i = rows.getHeaderViewsCount(); i < rows.getHeaderViewsCount() + 2; i++) {
            Recorder ring = Recorder.of(rows.getChildAt(i).findViewById(R.id.type_percent));
            // Builds "text@sweep@colour" from each ring's first text and first arc, for example
            // "75%@270.0@" plus the colour's hex.
            percents.add(ring.texts.get(0) + "@" + ring.arcs.get(0)[1] + "@" + Integer.toHexString(ring.arcColors.get(0)));
        }
        assertEquals("[75%@270.0@" + hex(bills.get(0)) + ", 25%@90.0@" + hex(bills.get(1)) + "]", percents.toString());
    }

    /** Budgets: the total ring draws a quarter spent as 25%, the category bar overspent fills whole in the overspend colour. */
    @Test
    public void budgetRingAndBarDrawSpentShare() throws Exception {
        UserBill bill = bills(1).get(0);
        budget("all", 200);
        // A total budget of 200 and a category budget of 40, with 50 charged to that category.
        budget(bill.getBillId(), 40);
        charge(bill, 50, new Date());
        final BudgetActivity list = open(new Intent(app, BudgetActivity.class));
        final android.support.v7.widget.RecyclerView budgets = list.findViewById(R.id.budget_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                return budgets.getChildCount() == 2;
            }
        });
        // The two rows can come in either order, so the ring, a BudgetProgressView, is told from
        // the bar by its type.
        Recorder ring = null, bar = null;
        for (int i = 0; i < 2; i++) {
            View progress = budgets.getChildAt(i).findViewById(R.id.budget_ratio);
            if (progress instanceof BudgetProgressView) {
                ring = Recorder.of(progress);
            } else {
                bar = Recorder.of(progress);
            }
        }
        // 50 of 200 is 25%, and 0.25 × 360° gives the 90° sweep.
        assertEquals("25%", ring.texts.get(0));
        assertEquals(90f, ring.arcs.get(0)[1], 0.01f);
        // The bar draws a track and then a fill. With 50 spent against 40, the fill is as wide as
        // the track.
        assertEquals(2, bar.rects.size());
        assertEquals(bar.rects.get(0).width(), bar.rects.get(1).width(), 0.01f);
        assertEquals(0xffff5252, bar.rectColors.get(1).intValue());
    }

    /** A reminder's cycle: dragging the wheel two rows up picks 每个周末, and the screen shows it; a tap on the row below picks the next. */
    @Test
    public void wheelReportsItsPick() throws Exception {
        AddRemindActivity add = open(AddRemindActivity.createIntent(app, null));
        add.findViewById(R.id.remind_cycle_group).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelView wheel = dialog.findViewById(R.id.wv_cycle);
        // The wheel is taken as five rows high. Dragging up by two rows from the middle moves the
        // choice two items on.
        int row = wheel.getHeight() / 5;
        float middle = wheel.getHeight() / 2f;
        touch(wheel, middle, middle - row, middle - 2 * row);
        Recorder drawn = Recorder.of(wheel);
        // Only the chosen row's text is drawn fully opaque, so picked holds just that one.
        assertEquals("[每个周末]", drawn.picked.toString());
        dialog.findViewById(R.id.cycle_ok).performClick();
        assertTrue(shows(add.getWindow().getDecorView(), "每个周末"));

        // Reopening the cycle picker brings back the same dialog and wheel, so the earlier
        // references still apply.
        add.findViewById(R.id.remind_cycle_group).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // A single y gives a down and an up at one spot: a tap one row below the middle, which
        // picks the next item.
        touch(wheel, middle + row);
        dialog.findViewById(R.id.cycle_ok).performClick();
        assertTrue(shows(add.getWindow().getDecorView(), "每周"));
    }

    /** The gesture pad: a finger from 1 over 3 to 9 links 2 and 6 on the way and draws that path; a refused repeat shows red, then clears. */
    @Test
    public void gesturePadReportsThePathDrawn() throws Exception {
        user();
        LockPwdActivity lock = open(LockPwdActivity.newSetIntent(app));
        LockPwdView pad = lock.findViewById(R.id.lock_pwd);
        finger(pad, MotionEvent.ACTION_DOWN, 1);
        finger(pad, MotionEvent.ACTION_MOVE, 3);
        finger(pad, MotionEvent.ACTION_MOVE, 9);
        // Moving straight from 1 to 3 and from 3 to 9 also passes over 2 and 6, which joins them
        // into the path.
        assertEquals(5, Recorder.of(pad).lineColors.size());
        finger(pad, MotionEvent.ACTION_UP, 9);
        // When the first pattern is lifted, the pad clears.
        assertEquals(0, Recorder.of(pad).lineColors.size());

        for (int point : new int[]{1, 2, 3}) {
            finger(pad, point == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, point);
        }
        finger(pad, MotionEvent.ACTION_UP, 3);
        // The repeat 1-2-3 differs from the first pattern, so its two links stay on screen in the
        // refusal colour until the looper runs on.
        assertEquals(java.util.Arrays.asList(0xffff5252, 0xffff5252), Recorder.of(pad).lineColors);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(0, Recorder.of(pad).lineColors.size());

        finger(pad, MotionEvent.ACTION_DOWN, 1);
        finger(pad, MotionEvent.ACTION_MOVE, 3);
        finger(pad, MotionEvent.ACTION_UP, 9);
        // The full path, point by point, after which the screen must finish and the user's lock
        // state becomes 1.
        for (int point : new int[]{1, 2, 3, 6, 9}) {
            finger(pad, point == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, point);
        }
        finger(pad, MotionEvent.ACTION_UP, 9);
        waitFor(finished(lock));
        assertEquals(1, user().getUserExtra().getLockPwdState());
    }

    /** A finger on the gesture pad at point 1 to 9, row by row. */
    static void finger(LockPwdView pad, int action, int point) {
        // Cells are square and sized by the shorter side, and the 3×3 grid is centred. On a
        // 300×450 pad, cell = 100, so point 6 (p = 5) lands at x = 100 × 2.5 = 250 and y = 75 +
        // 100 × 1.5 = 225.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        int p = point - 1;
        float x = (pad.getWidth() - cell * 3) / 2 + cell * (p % 3 + 0.5f);
        float y = (pad.getHeight() - cell * 3) / 2 + cell * (p / 3 + 0.5f);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        // Lets the pad react to each event before the next one.
        idle();
    }

    /**
     * Sends ys.length + 1 events, 16 ms apart: a down at ys[0], moves through the rest, and an up
     * repeated at the last y. touch(v, a, b, c) sends down a, move b, move c, up c.
     */
    private static void touch(View view, float... ys) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, x, ys[Math.min(i, ys.length - 1)], 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private static String press(AddRecordActivity add, String... keys) {
        View keyboard = add.findViewById(R.id.numKeyboard);
        for (String key : keys) {
            // Finds each key by its label inside the keyboard view and clicks it.
            findText(keyboard, key).performClick();
        }
        return ((TextView) add.findViewById(R.id.account_money)).getText().toString();
    }

    private static String equation(AddRecordActivity add) {
        return ((TextView) add.findViewById(R.id.money_equation)).getText().toString();
    }

    private static String hex(UserBill bill) {
        // Formats the colour the same way as the ring string built in
        // reportPieAndRingsDrawTheShares, so the two can be compared.
        return Integer.toHexString(android.graphics.Color.parseColor(bill.getColor()));
    }

    private void budget(String billType, double money) {
        User user = user();
        Budget budget = new Budget(UUID.randomUUID().toString());
        budget.setUser(user);
        budget.setBooksType(user.getBooksType());
        budget.setBudgetMoney(money);
        // "all" makes the total budget, and a bill id makes a budget for that category.
        budget.setBillType(billType);
        budget.setType(1);
        // The budget starts on the 1st of the current month. The call blocks until the service
        // emits.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        ServiceFactory.getInstance().getBudgetService().addFixedDateBudget(app, budget, start.getTime(), false).toBlocking().single();
    }

    /** A canvas that keeps what a view draws on it: arcs (start, sweep), texts (and those drawn opaque), lines and round rects, with their colours. */
    static class Recorder extends Canvas {
        final List<float[]> arcs = new ArrayList<>();
        final List<Integer> arcColors = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<String> picked = new ArrayList<>();
        final List<RectF> rects = new ArrayList<>();
        final List<Integer> rectColors = new ArrayList<>();
        final List<Integer> lineColors = new ArrayList<>();

        static Recorder of(View view) {
            Recorder recorder = new Recorder();
            // Runs the view's whole draw pass against the recorder. None of the overrides call
            // super, so nothing is drawn.
            view.draw(recorder);
            return recorder;
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            // Keeps the start and sweep angles in degrees.
            arcs.add(new float[]{startAngle, sweepAngle});
            arcColors.add(paint.getColor());
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // Only text drawn with full alpha counts as picked.
            if (paint.getAlpha() == 255) {
                picked.add(text);
            }
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lineColors.add(paint.getColor());
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            // The rect is copied, in case the view reuses its RectF between calls.
            rects.add(new RectF(rect));
            rectColors.add(paint.getColor());
        }
    }
}

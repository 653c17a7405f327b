package com.lormevio.accounting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MemberManageActivity;
import com.lormevio.accounting.manager.ServiceFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MembersTest extends AppTestSupport {

    /** "小明" added from the picker is picked for a record, and the record's detail names him. */
    @Test
    public void addedMemberIsPickedAndNamedInDetail() throws Exception {
        MainActivity main = openMain();
        recordWithNewMember(main, "小明");
        assertEquals("小明", detailMember(main));
    }

    /** A second "小明" is refused with the app's message and the screen stays. */
    @Test
    public void memberWithExistingNameIsRefused() throws Exception {
        AddRecordActivity add = openAddRecord();
        AddMemberActivity first = addMember(add, "小明");
        waitFor(finished(first));
        AddMemberActivity second = addMember(add, "小明");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "添加成员失败：不能添加同名成员".equals(lastToast());
            }
        });
        assertFalse(second.isFinishing());
    }

    /** A name typed past 5 characters is cut to 5 with the app's notice. */
    @Test
    public void memberNameIsCutAtFiveCharacters() throws Exception {
        EditText name = openAddMember(openAddRecord()).findViewById(R.id.member_name);
        name.setText("小明小明小明");
        assertEquals("小明小明小", name.getText().toString());
        assertEquals("只能输入5个字哦", lastToast());
    }

    /** Renaming "小明" in the member list renames him in the detail of his record. */
    @Test
    public void renamedMemberChangesRecordDetail() throws Exception {
        MainActivity main = openMain();
        recordWithNewMember(main, "小明");
        MemberManageActivity manage = openManage(openAddRecord());
        row(list(manage), "小明").performClick();
        AddMemberActivity edit = next(manage);
        assertEquals("小明", ((EditText) edit.findViewById(R.id.member_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.member_name)).setText("小红");
        edit.findViewById(R.id.member_ok).performClick();
        waitFor(finished(edit));
        row(list(manage), "小红");
        assertEquals("小红", detailMember(main));
    }

    /** Members dragged into a new order in edit mode keep it when the list is opened again. */
    @Test
    public void reorderedMembersSurviveReopening() throws Exception {
        AddRecordActivity add = openAddRecord();
        MemberManageActivity manage = openManage(add);
        manage.findViewById(R.id.member_edit).performClick();
        idle();
        RecyclerView list = list(manage);
        drag(list, row(list, "爸爸"), row(list, "爱人"));
        assertEquals("爸爸", rowName(list, 1));
        manage.findViewById(R.id.member_edit).performClick();
        idle();
        manage.finish();

        MemberManageActivity again = openManage(add);
        row(list(again), "妈妈");
        assertEquals("我", rowName(list(again), 0));
        assertEquals("爸爸", rowName(list(again), 1));
        assertEquals("爱人", rowName(list(again), 2));
    }

    /** "小明" removed in edit mode leaves the picker; "我" has no remove mark and the store refuses to remove it. */
    @Test
    public void removedMemberLeavesPickerButDefaultStays() throws Exception {
        AddRecordActivity add = openAddRecord();
        waitFor(finished(addMember(add, "小明")));
        final MemberManageActivity manage = openManage(add);
        manage.findViewById(R.id.member_edit).performClick();
        idle();
        layout(list(manage));
        assertEquals(View.GONE, row(list(manage), "我").findViewById(R.id.member_delete).getVisibility());
        row(list(manage), "小明").findViewById(R.id.member_delete).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findText(list(manage), "小明") == null;
            }
        });
        com.lormevio.accounting.db.Member me = ServiceFactory.getInstance().getMemberService()
                .getMemberById(add, user().getUserId() + "_0").toBlocking().first();
        assertEquals(0, (int) ServiceFactory.getInstance().getMemberService().removeMember(add, me).toBlocking().first());
        manage.finish();

        AddRecordActivity again = openAddRecord();
        again.findViewById(R.id.account_member).performClick();
        idle();
        row(pickerList(), "我");
        assertNull(findText(pickerList(), "小明"));
    }

    // ---- steps ----

    private MainActivity openMain() throws Exception {
        user();
        return open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private AddRecordActivity openAddRecord() throws Exception {
        user();
        return open(new Intent(RuntimeEnvironment.getApplication(), AddRecordActivity.class));
    }

    /** From the records tab: a new member added in the picker, then picked for an expense of 5. */
    private void recordWithNewMember(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.take_account).performClick();
        Intent started = shadowOf(main).peekNextStartedActivity();
        AddRecordActivity add = next(main);
        waitFor(finished(addMember(add, name)));
        add.findViewById(R.id.account_member).performClick();
        idle();
        row(pickerList(), name).performClick();
        idle();
        assertEquals(name, ((TextView) add.findViewById(R.id.account_member)).getText().toString());
        findText(add.findViewById(R.id.numKeyboard), "5").performClick();
        findText(add.findViewById(R.id.numKeyboard), "确定").performClick();
        finishInto(main, add, started);
    }

    /** The member picker's "添加新成员": a name and the 3rd colour, confirmed. */
    private AddMemberActivity addMember(AddRecordActivity add, String name) throws Exception {
        AddMemberActivity member = openAddMember(add);
        ((EditText) member.findViewById(R.id.member_name)).setText(name);
        GridView colours = member.findViewById(R.id.member_color_list);
        colours.performItemClick(colours.getChildAt(2), 2, 2);
        member.findViewById(R.id.member_ok).performClick();
        return member;
    }

    private AddMemberActivity openAddMember(AddRecordActivity add) throws Exception {
        add.findViewById(R.id.account_member).performClick();
        idle();
        row(pickerList(), "添加新成员").performClick();
        return next(add);
    }

    /** The picker's "管理" opens the member list. */
    private MemberManageActivity openManage(AddRecordActivity add) throws Exception {
        add.findViewById(R.id.account_member).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.member_manage).performClick();
        MemberManageActivity manage = next(add);
        row(list(manage), "我");
        return manage;
    }

    /** The calendar's record of today opens its detail; returns the member it names. */
    private String detailMember(MainActivity main) throws Exception {
        main.findViewById(R.id.main_rili_container).performClick();
        Activity day = next(main);
        row((RecyclerView) day.findViewById(R.id.day_charge_list), "餐饮").performClick();
        final ChargeDetailActivity detail = next(day);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) detail.findViewById(R.id.member_val)).length() > 0;
            }
        });
        return ((TextView) detail.findViewById(R.id.member_val)).getText().toString();
    }

    // ---- helpers ----

    private static RecyclerView pickerList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.member_list);
    }

    private static RecyclerView list(Activity manage) {
        return manage.findViewById(R.id.member_list);
    }

    private static String rowName(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.member_name)).getText().toString();
    }

    /** The list's row that shows the text, scrolled into view as a user would. */
    private View row(final RecyclerView list, final String name) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getItemCount() && findText(list, name) == null; i++) {
                    list.scrollToPosition(i);
                    layout(list);
                }
                return findText(list, name) != null;
            }
        });
        View view = findText(list, name);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Drags a row over another as a finger would: press and hold, move past its edge, lift. */
    private static void drag(RecyclerView list, View from, View to) {
        long down = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        float toY = to.getTop() < from.getTop() ? to.getTop() : to.getBottom();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(list);
        for (int i = 1; i <= 10; i++) {
            // No looper run while the finger is down: at the list's edge the helper keeps scrolling.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + (toY - y) * i / 10, 0));
            layout(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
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
}

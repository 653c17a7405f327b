package com.lormevio.accounting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MembersTest extends AppTestSupport {

    /** "小明" added from the picker is picked for a record, and the record's detail names him. */
    @Test
    public void addedMemberIsPickedAndNamedInDetail() throws Exception {
        MainActivity main = openMainScreen();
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
        waitToast("添加成员失败：不能添加同名成员");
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
        MainActivity main = openMainScreen();
        recordWithNewMember(main, "小明");
        MemberManageActivity manage = openManage(openAddRecord());
        row(list(manage), "小明").performClick();
        AddMemberActivity edit = next(manage);
        assertEquals("小明", ((EditText) edit.findViewById(R.id.member_name)).getText().toString());
        type(edit, R.id.member_name, "小红");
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
        assertEquals("爸爸", rowText(list, 1, R.id.member_name));
        manage.findViewById(R.id.member_edit).performClick();
        idle();
        manage.finish();

        MemberManageActivity again = openManage(add);
        row(list(again), "妈妈");
        assertEquals("我", rowText(list(again), 0, R.id.member_name));
        assertEquals("爸爸", rowText(list(again), 1, R.id.member_name));
        assertEquals("爱人", rowText(list(again), 2, R.id.member_name));
    }

    /** "小明" removed in edit mode leaves the picker; "我" has no remove mark and the store refuses to remove it. Added again,
     * the one "小明" row comes back and is picked for a record that names him. */
    @Test
    public void removedMemberLeavesPickerButDefaultStays() throws Exception {
        AddRecordActivity add = openAddRecord();
        waitFor(finished(addMember(add, "小明")));
        final MemberManageActivity manage = openManage(add);
        manage.findViewById(R.id.member_edit).performClick();
        idle();
        relayout(list(manage));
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
        again.finish();

        MainActivity main = openMainScreen();
        recordWithNewMember(main, "小明");
        assertEquals("小明", detailMember(main));
        int named = 0;
        for (com.lormevio.accounting.db.Member member : ServiceFactory.getInstance().getMemberService()
                .getMembersByUser(add, user()).toBlocking().first()) {
            named += "小明".equals(member.getName()) ? 1 : 0;
        }
        assertEquals(1, named);
    }

    // ---- steps ----

    /** From the records tab: a new member added in the picker, which picks him, for an expense of 5. */
    private void recordWithNewMember(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.take_account).performClick();
        Intent started = shadowOf(main).peekNextStartedActivity();
        AddRecordActivity add = next(main);
        waitFor(finished(addMember(add, name)));
        idle();
        assertEquals(name, ((TextView) add.findViewById(R.id.account_member)).getText().toString());
        findText(add.findViewById(R.id.numKeyboard), "5").performClick();
        findText(add.findViewById(R.id.numKeyboard), "确定").performClick();
        finishInto(main, add, started);
    }

    /** The member picker's "添加新成员": a name and the 3rd colour, confirmed. */
    private AddMemberActivity addMember(AddRecordActivity add, String name) throws Exception {
        AddMemberActivity member = openAddMember(add);
        type(member, R.id.member_name, name);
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
}

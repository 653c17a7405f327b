package com.lormevio.accounting;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterPhoneActivity;
import com.lormevio.accounting.jz.RegisterSuccessActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account on the server stand-in: register, log in and out, passwords, profile. */
public class AccountTest extends AppTestSupport {

    private static final String PHONE = "13800138000";

    /** A new phone registers with the printed code and shows as logged in on the me tab. */
    @Test
    public void registersWithPrintedCode() throws Exception {
        startServer();
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        user();
        RegisterSuccessActivity success = register(PHONE, "abc123");
        success.findViewById(R.id.fl_close).performClick();
        MainActivity main = next(success);
        main.findViewById(R.id.me_layout).performClick();
        idle();
        assertEquals(PHONE, ((TextView) main.findViewById(R.id.mine_user)).getText().toString());
        assertTrue(JZApp.getCurrentUser().isUserRegistered());
    }

    private RegisterSuccessActivity register(final String phone, String pwd) throws Exception {
        final RegisterPhoneActivity reg = open(new Intent(RuntimeEnvironment.getApplication(), RegisterPhoneActivity.class));
        type(reg, R.id.reg_phone, phone);
        reg.findViewById(R.id.resend_btn).performClick();
        waitFor(() -> AppServer.lastCode(phone) != null);
        type(reg, R.id.register_yzm, AppServer.lastCode(phone));
        type(reg, R.id.register_pwd, pwd);
        reg.findViewById(R.id.reg_submit).performClick();
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        return next(reg);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}

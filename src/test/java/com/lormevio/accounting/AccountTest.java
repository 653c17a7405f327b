package com.lormevio.accounting;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.ChangePwdActivity;
import com.lormevio.accounting.jz.EditNickNameActivtiy;
import com.lormevio.accounting.jz.ForgotPwdActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterPhoneActivity;
import com.lormevio.accounting.jz.RegisterSuccessActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.jz.SetupPwdSuccessActivity;
import com.lormevio.accounting.jz.UserCenterActivity;
import com.lormevio.accounting.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account on the server stand-in: register, log in and out, passwords, profile. */
public class AccountTest extends AppTestSupport {

    private static final String PHONE = "13800138000";

    private OkHttpClient client;

    /** A new phone registers with the printed code and shows as logged in on the me tab; registering it again is refused. */
    @Test
    public void registersWithPrintedCode() throws Exception {
        startServer();
        open(new Intent(app, MainActivity.class));
        user();
        RegisterSuccessActivity success = next(register(PHONE, "abc123"));
        success.findViewById(R.id.fl_close).performClick();
        MainActivity main = next(success);
        main.findViewById(R.id.me_layout).performClick();
        idle();
        assertEquals(PHONE, ((TextView) main.findViewById(R.id.mine_user)).getText().toString());
        assertTrue(JZApp.getCurrentUser().isUserRegistered());
        // A restart finds the registered user again.
        String id = JZApp.getCurrentUser().getUserId();
        JZApp.setCurrentUser(null);
        assertEquals(id, user().getUserId());

        RegisterPhoneActivity again = open(new Intent(app, RegisterPhoneActivity.class));
        type(again, R.id.reg_phone, PHONE);
        List<String> sent = recordFormFields();
        again.findViewById(R.id.resend_btn).performClick();
        waitFor(again::isFinishing);
        assertEquals("该手机号已注册，请直接登录", lastToast());
        // The request is signed, and the signing key itself isn't sent.
        assertTrue(sent.contains("/user/sendRegisterCode signMsg"));
        assertFalse(sent.contains("/user/sendRegisterCode key"));
    }

    /** Unregistered, the main screen asks to log in two calendar days after it first noted the time; its register button opens register. */
    @Test
    public void hintsUnregisteredUserToLogInAfterTwoDays() throws Exception {
        open(new Intent(app, MainActivity.class));
        waitFor(() -> !AppUtils.getString(app, "SP_KEY_LOGIN_HINT_TIME").isEmpty());
        // Two days on: the check reads today from Calendar, which keeps the real clock here, so the noted time goes back.
        long noted = Long.parseLong(AppUtils.getString(app, "SP_KEY_LOGIN_HINT_TIME"));
        AppUtils.putString(app, "SP_KEY_LOGIN_HINT_TIME", String.valueOf(noted - TimeUnit.DAYS.toMillis(2)));
        MainActivity main = open(new Intent(app, MainActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请您登录后再使用吧"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_reg).performClick();
        assertTrue(next(main) instanceof RegisterPhoneActivity);
    }

    /** Logged out, a wrong password is refused and WeChat log-in warns of the last account then fails; the password logs in and brings back the record. */
    @Test
    public void logsOutAndBackInWithPassword() throws Exception {
        startServer();
        MainActivity main = open(new Intent(app, MainActivity.class));
        addRecord("登录前的一笔");
        next(register(PHONE, "abc123"));
        String userId = JZApp.getCurrentUser().getUserId();
        logout(main);
        assertFalse(userId.equals(user().getUserId()));

        LoginActivity login = open(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.login_weixin).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(warning.getWindow().getDecorView(), "您已用手机号138****8000登录过，确定用新账户登录？"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("您还未安装微信客户端", lastToast());
        logIn(login, PHONE, "abc124");
        waitToast("密码错误");
        logIn(login, PHONE, "abc123");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity again = next(login);
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        waitFor(() -> shows(again.getWindow().getDecorView(), "登录前的一笔"));
    }

    /** Forgot: a wrong code is refused, the right one resets, the eye shows it; changed on the profile, which logs out; each time the old password stops working. */
    @Test
    public void resetsAndChangesPassword() throws Exception {
        startServer();
        MainActivity main = open(new Intent(app, MainActivity.class));
        next(register(PHONE, "abc123"));
        UserCenterActivity center = meTab(main, R.id.mine_user);
        center.findViewById(R.id.change_pwd).performClick();
        final ChangePwdActivity change = next(center);
        type(change, R.id.old_pwd, "abc123");
        type(change, R.id.new_pwd, "abc456");
        type(change, R.id.ensure_new_pwd, "abc456");
        change.findViewById(R.id.make_sure_change).performClick();
        waitFor(() -> shadowOf(change).peekNextStartedActivity() != null && !user().isUserRegistered());
        final LoginActivity login = next(change);
        assertEquals(PHONE, ((TextView) login.findViewById(R.id.reg_phone)).getText().toString());
        logIn(login, PHONE, "abc123");
        waitToast("密码错误");

        login.findViewById(R.id.forgot).performClick();
        final ForgotPwdActivity forgot = next(login);
        List<String> sent = recordFormFields();
        forgot.findViewById(R.id.resend_btn).performClick();
        waitFor(() -> !forgot.findViewById(R.id.resend_btn).isClickable());
        assertTrue(sent.contains("/user/sendResetCode signMsg"));
        assertFalse(sent.contains("/user/sendResetCode key"));
        String code = AppServer.lastCode(PHONE);
        type(forgot, R.id.forgot_yzm, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        type(forgot, R.id.forgot_pwd, "abc789");
        // The eye shows the new password as plain text.
        forgot.findViewById(R.id.ly_ShowPWd).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((TextView) forgot.findViewById(R.id.forgot_pwd)).getInputType());
        forgot.findViewById(R.id.forgot_submit).performClick();
        waitToast("验证码错误");
        type(forgot, R.id.forgot_yzm, code);
        forgot.findViewById(R.id.forgot_submit).performClick();
        waitFor(() -> shadowOf(forgot).peekNextStartedActivity() != null);
        assertEquals(SetupPwdSuccessActivity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        logIn(login, PHONE, "abc456");
        waitToast("密码错误");
        logIn(login, PHONE, "abc789");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(user().isUserRegistered());
    }

    /** A nickname and a camera avatar set on the profile come back after logging out and in anew. */
    @Test
    public void profileKeepsNicknameAndAvatar() throws Exception {
        File server = startServer();
        MainActivity main = open(new Intent(app, MainActivity.class));
        next(register(PHONE, "abc123"));
        final UserCenterActivity center = meTab(main, R.id.mine_user);
        center.findViewById(R.id.nick_name).performClick();
        final EditNickNameActivtiy nick = next(center);
        type(nick, R.id.edit_nick_name, "小明");
        nick.findViewById(R.id.save).performClick();
        waitFor(nick::isFinishing);
        shadowOf(center).receiveResult(shadowOf(center).peekNextStartedActivityForResult().intent,
                shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        shadowOf(center).getNextStartedActivityForResult();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        center.findViewById(R.id.user_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_picture).performClick();
        answer(center, MediaStore.ACTION_IMAGE_CAPTURE);
        answer(center, "com.android.camera.action.CROP");
        waitFor(() -> new File(server, "public/avatar").exists());
        logout(main);
        logIn(open(new Intent(app, LoginActivity.class)), PHONE, "abc123");
        waitFor(() -> user().isUserRegistered());
        assertEquals("小明", user().getNickName());
        File[] avatars = new File(server, "public/avatar").listFiles();
        assertEquals("/public/avatar/" + avatars[0].getName(), user().getIcon());
        assertEquals("小明", ((TextView) meTab(open(new Intent(app, MainActivity.class)), R.id.mine_user).findViewById(R.id.nick_name)).getText().toString());
    }

    /** Plays the camera or cropper that the activity started for a result: writes a photo where it asked and answers OK. */
    private void answer(Activity activity, String action) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && action.equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getAction()));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        File file = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2e7d32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** A record made through the charge service, as the add-record screen saves it. */
    private void addRecord(String memo) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setMemo(memo);
        charge(charge, bills(1).get(0), 12.5, new Date());
    }

    /** From now on until the test ends, each form field that a request sends is listed as "path name". */
    @SuppressWarnings("deprecation")
    private List<String> recordFormFields() {
        final List<String> sent = new CopyOnWriteArrayList<>();
        client = JZApp.getOkHttpClient();
        JZApp.setOkHttpclient(client.newBuilder().addInterceptor(chain -> {
            if (chain.request().body() instanceof FormBody) {
                FormBody form = (FormBody) chain.request().body();
                for (int i = 0; i < form.size(); i++) {
                    sent.add(chain.request().url().encodedPath() + " " + form.name(i));
                }
            }
            return chain.proceed(chain.request());
        }).build());
        return sent;
    }

    @After
    @SuppressWarnings("deprecation")
    public void restoreClient() {
        if (client != null) {
            JZApp.setOkHttpclient(client);
        }
    }

    /** Me tab, settings, log out, confirmed. */
    private void logout(MainActivity main) throws Exception {
        SetupMoreActivity setup = meTab(main, R.id.mine_setup);
        setup.findViewById(R.id.login_out).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !user().isUserRegistered());
    }
}

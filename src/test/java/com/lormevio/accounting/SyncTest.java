package com.lormevio.accounting;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.RegisterPhoneActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.jz.SyncLoadingActivity;
import com.lormevio.accounting.jz.SyncSetupActivity;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.sync.AccountSyncAdapter;
import com.lormevio.accounting.sync.AuthenticatorService;
import com.lormevio.accounting.util.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;
import rx.Observable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sync through the server stand-in between installs of the app. Robolectric hosts one app, so an install is left by
 * putting its database and preferences aside and clearing the app's process-wide state; the server keeps its data.
 */
public class SyncTest extends AppTestSupport {

    private static final String PHONE = "13900000014";
    private static final String PWD = "abc123";

    private final ServiceFactory services = ServiceFactory.getInstance();
    private Context context;
    private ActivityController<MainActivity> main;
    private File serverDir;

    /** The app of this test. */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** A record, a category, a budget, a book and a member added on one install appear on another after its log-in. */
    @Test
    public void additionsOnFirstInstallAppearOnSecond() throws Exception {
        User a = registeredInstall();
        UserBill bill = new UserBill(UUID.randomUUID().toString());
        bill.setUser(a);
        bill.setBooksType(a.getBooksType());
        bill.setName("网费");
        bill.setIcon("ccoin");
        bill.setColor("#ff8800");
        bill.setType(1);
        get(services.getUserBillService().addCustomUserBill(context, bill, false));
        UserCharge charge = charge(a, bill, 42);
        Budget budget = new Budget(UUID.randomUUID().toString());
        budget.setUser(a);
        budget.setBooksType(a.getBooksType());
        budget.setBudgetMoney(500);
        budget.setBillType("all");
        budget.setType(1);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        get(services.getBudgetService().addFixedDateBudget(context, budget, start.getTime(), false));
        BooksType trip = new BooksType(UUID.randomUUID().toString());
        trip.setUser(a);
        trip.setParentType(2);
        trip.setName("出差");
        trip.setColor("#00aaff");
        get(services.getBooksTypeService().saveBooksType(context, trip));
        Member member = new Member(UUID.randomUUID().toString());
        member.setUser(a);
        member.setState(1);
        member.setName("老王");
        member.setColor("#ff0000");
        get(services.getMemberService().addMember(context, member));
        syncAfterEdit();

        leave();
        logIn();
        DBHelper db = DBHelper.getInstance(context);
        assertEquals(42, db.getUserChargeDao().queryForId(charge.getChargeId()).getMoney(), 0.001);
        assertEquals("网费", db.getUserBillDao().queryForId(bill.getBillId()).getName());
        assertEquals(500, db.getBudgetDao().queryForId(budget.getBudgetId()).getBudgetMoney(), 0.001);
        assertEquals("出差", db.getBooksTypeDao().queryForId(trip.getBooksId()).getName());
        assertEquals("老王", db.getMemberDao().queryForId(member.getMemberId()).getName());
    }

    /**
     * A delete on one install and an edit on the other follow at the next periodic sync (the sync adapter); of two
     * edits of one record before either synced, the later one stays on both.
     */
    @Test
    public void editsAndDeletesFollowAndTheNewerOfTwoEditsStays() throws Exception {
        User a = loggedInInstall();
        UserBill bill = expense(a);
        UserCharge edited = charge(a, bill, 10);
        UserCharge deleted = charge(a, bill, 5);
        syncAfterEdit();
        edited.setMoney(30.0);
        get(services.getUserChargeService().addOrModifyCharge(context, edited, true));
        get(services.getUserChargeService().deleteCharge(context, deleted));
        Install first = leave();

        logIn();
        UserCharge onSecond = DBHelper.getInstance(context).getUserChargeDao().queryForId(edited.getChargeId());
        onSecond.setMoney(20.0);
        get(services.getUserChargeService().addOrModifyCharge(context, onSecond, true));
        periodicSync();
        Install second = leave();

        enter(first);
        periodicSync();
        assertEquals(20, charge(edited.getChargeId()).getMoney(), 0.001);
        leave();
        enter(second);
        periodicSync();
        assertEquals(20, charge(edited.getChargeId()).getMoney(), 0.001);
        assertEquals(2, charge(deleted.getChargeId()).getOperationType());
    }

    /** "Re-pull all data" on the settings screen replaces the local records with the server's. */
    @Test
    public void rePullReplacesLocalRecordsWithServers() throws Exception {
        User a = registeredInstall();
        UserBill bill = expense(a);
        UserCharge synced = charge(a, bill, 10);
        syncAfterEdit();
        synced.setMoney(99.0);
        get(services.getUserChargeService().addOrModifyCharge(context, synced, true));
        UserCharge local = charge(a, bill, 7);

        SetupMoreActivity setup = open(new Intent(context, SetupMoreActivity.class));
        setup.findViewById(R.id.data_re_pull).performClick();
        confirm();
        waitFor(() -> "数据更新成功".equals(lastToast()));
        assertEquals(10, charge(synced.getChargeId()).getMoney(), 0.001);
        assertNull(charge(local.getChargeId()));
    }

    /** "Clean all data" on one install leaves it, and the other once logged in again, with a fresh default book. */
    @Test
    public void cleanAllDataLeavesBothInstallsWithFreshDefaultBook() throws Exception {
        User a = loggedInInstall();
        charge(a, expense(a), 10);
        syncAfterEdit();
        Install first = leave();
        logIn();
        Install second = leave();

        enter(first);
        SetupMoreActivity setup = open(new Intent(context, SetupMoreActivity.class));
        setup.findViewById(R.id.data_clean).performClick();
        confirm();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "数据已全部清空"));
        User cleaned = JZApp.getCurrentUser();
        assertFalse(a.getUserId().equals(cleaned.getUserId()));
        assertFreshDefaultBook();
        leave();

        enter(second);
        periodicSync();
        waitFor(() -> "账户信息已过期，请重新登录".equals(lastToast()) && !JZApp.getCurrentUser().isUserRegistered());
        logIn((LoginActivity) next(main.get()));
        assertEquals(cleaned.getUserId(), JZApp.getCurrentUser().getUserId());
        assertFreshDefaultBook();
    }

    private void assertFreshDefaultBook() throws Exception {
        User user = JZApp.getCurrentUser();
        assertEquals("日常账本", user.getUserExtra().getCurBooksType().getName());
        assertEquals(0, DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where()
                .eq("cuserid", user.getUserId()).countOf());
    }

    /** Records made as a guest before logging in go into the account when the merge screen is confirmed, once. */
    @Test
    public void guestRecordsAreMergedIntoAccountOnce() throws Exception {
        MergeNoLoginUserDataActivity merge = guestRecordThenLogIn();
        merge.findViewById(R.id.merge_ok).performClick();
        waitFor(merge::isFinishing);
        assertEquals("数据合并成功", lastToast());
        assertEquals(1, countByMemo("打车"));
        syncAsksNoMerge();
        assertEquals(1, countByMemo("打车"));
    }

    /** Declined, the guest's records stay out of the account and are not offered again. */
    @Test
    public void declinedGuestRecordsAreNotOfferedAgain() throws Exception {
        MergeNoLoginUserDataActivity merge = guestRecordThenLogIn();
        merge.findViewById(R.id.merge_cancel).performClick();
        waitFor(merge::isFinishing);
        syncAsksNoMerge();
        assertEquals(0, countByMemo("打车"));
    }

    /** A second install: a record made as a guest, then the log-in, whose sync asks to merge it. */
    private MergeNoLoginUserDataActivity guestRecordThenLogIn() throws Exception {
        registeredInstall();
        leave();
        openMain();
        User guest = user();
        UserCharge record = new UserCharge(UUID.randomUUID().toString());
        record.setMemo("打车");
        charge(guest, expense(guest), 8, record);
        logIn();
        return next(main.get());
    }

    private void syncAsksNoMerge() throws Exception {
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            continue; // the merge screen asked for again before it opened: one screen (singleTop)
        }
        periodicSync();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    private long countByMemo(String memo) throws Exception {
        return DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where()
                .eq("cuserid", JZApp.getCurrentUser().getUserId()).and().eq("cmemo", memo).countOf();
    }

    /** With "sync over mobile data" switched off in the sync settings, an edit syncs only once on Wi-Fi. */
    @Test
    public void syncOverMobileDataOffWaitsForWifi() throws Exception {
        User a = registeredInstall();
        SyncSetupActivity setup = open(new Intent(context, SyncSetupActivity.class));
        setup.findViewById(R.id.sync_all_net_switch).performClick();
        UserCharge charge = charge(a, expense(a), 3);
        syncAfterEdit();
        assertFalse(serverRows(a).contains(charge.getChargeId()));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
        syncAfterEdit();
        assertTrue(serverRows(a).contains(charge.getChargeId()));
    }

    private String serverRows(User user) throws Exception {
        File rows = new File(serverDir, "rows/" + user.getUserId() + ".json");
        return rows.exists() ? new String(Files.readAllBytes(rows.toPath()), "UTF-8") : "";
    }

    /** A record's photo goes up with the sync, and the other install loads it from the server. */
    @Test
    public void recordPhotoReachesSecondInstall() throws Exception {
        User a = registeredInstall();
        byte[] photo = {1, 2, 3, 4};
        Files.write(new File(ImageUtils.getImageDir(context), "p.jpg").toPath(), photo);
        Files.write(new File(ImageUtils.getImageDir(context), "p_thumb.jpg").toPath(), new byte[]{5, 6});
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setImgUrl("p.jpg");
        charge.setImgThumbUrl("p_thumb.jpg");
        charge(a, expense(a), 12, charge);
        syncAfterEdit();
        assertTrue(DBHelper.getInstance(context).getChargeImageDao().queryForAll().isEmpty());

        leave();
        logIn();
        String url = ImageUtils.toUri(context, charge(charge.getChargeId()).getImgUrl()).toString();
        assertArrayEquals(photo, JZApp.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute()
                .body().bytes());
    }

    // ---- installs, log-in and syncs as the app runs them ----

    /** What an install keeps: its database and preferences. */
    private static final class Install {
        byte[] db;
        Map<String, ?> prefs;
    }

    /** The first install, on a fresh server: the app opened and its guest user registered by phone. */
    private User registeredInstall() throws Exception {
        serverDir = startServer();
        openMain();
        final RegisterPhoneActivity reg = open(new Intent(context, RegisterPhoneActivity.class));
        ((EditText) reg.findViewById(R.id.reg_phone)).setText(PHONE);
        reg.findViewById(R.id.resend_btn).performClick();
        waitFor(() -> !reg.findViewById(R.id.resend_btn).isClickable());
        ((EditText) reg.findViewById(R.id.register_yzm)).setText(server.AppServer.lastCode(PHONE));
        ((EditText) reg.findViewById(R.id.register_pwd)).setText(PWD);
        reg.findViewById(R.id.reg_submit).performClick();
        // Registered, and the sync that the registration asks for has run.
        waitFor(() -> JZApp.getCurrentUser().isUserRegistered());
        waitFor(() -> !serverRows(JZApp.getCurrentUser()).isEmpty());
        return JZApp.getCurrentUser();
    }

    /** An install logged in to the account another registered (one that registered keeps no user id to reopen with). */
    private User loggedInInstall() throws Exception {
        registeredInstall();
        leave();
        logIn();
        return JZApp.getCurrentUser();
    }

    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        user();
        idle();
    }

    /** Logs in on the log-in screen; the open main screen (singleTask) gets its intent and shows the first download. */
    private void logIn() throws Exception {
        if (main == null) {
            openMain();
        }
        logIn((LoginActivity) open(new Intent(context, LoginActivity.class)));
    }

    private void logIn(final LoginActivity login) throws Exception {
        ((EditText) login.findViewById(R.id.reg_phone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(PWD);
        login.findViewById(R.id.login_submit).performClick();
        // The answer comes on a worker thread; the sync it asks for runs once the loading screen shows.
        long end = System.nanoTime() + 10_000_000_000L;
        for (; shadowOf(login).peekNextStartedActivity() == null; Thread.sleep(10)) {
            assertTrue("no answer to the log-in", System.nanoTime() < end);
            idle();
        }
        main.newIntent(shadowOf(login).getNextStartedActivity());
        final SyncLoadingActivity loading = next(main.get());
        waitFor(loading::isFinishing);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An edit asks for a sync 5 s later (JZApp.doDelaySync), which the started SyncService runs. */
    private void syncAfterEdit() throws Exception {
        JZApp.doDelaySync();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        runServices();
    }

    /** The system's periodic sync of the user's account: the sync adapter asks SyncService for a sync. */
    private void periodicSync() throws Exception {
        Account account = AuthenticatorService.buildAccount(context, JZApp.getCurrentUser());
        String authority = context.getString(R.string.provider_authority);
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
        new AccountSyncAdapter(context, true).onPerformSync(account, new Bundle(), null, null, new SyncResult());
        runServices();
    }

    private static <T> T get(Observable<T> observable) {
        return observable.toBlocking().single();
    }

    private UserCharge charge(User user, UserBill bill, double money) {
        return charge(user, bill, money, new UserCharge(UUID.randomUUID().toString()));
    }

    private UserCharge charge(User user, UserBill bill, double money, UserCharge charge) {
        charge.setUser(user);
        charge.setBooksType(user.getBooksType());
        charge.setUserBill(bill);
        charge.setMoney(money);
        charge.setDate(new Date());
        charge.setClientAddDate(new Date());
        get(services.getUserChargeService().addOrModifyCharge(context, charge, true));
        return charge;
    }

    private UserBill expense(User user) {
        return get(services.getUserBillService().getUserBills(context, user, 1, user.getBooksType())).get(0);
    }

    private UserCharge charge(String id) throws Exception {
        return DBHelper.getInstance(context).getUserChargeDao().queryForId(id);
    }

    /** Leaves the install: its screens closed, database and preferences put aside, photos and the app's state cleared. */
    private Install leave() throws Exception {
        main.pause().stop().destroy();
        main = null;
        while (shadowOf((android.app.Application) context).getNextStartedActivity() != null) {
            continue;
        }
        Install install = new Install();
        // The helper's own file: work the last test left on a worker thread may have opened it in that test's folder.
        DBHelper helper = DBHelper.getInstance(context);
        File db = new File(helper.getReadableDatabase().getPath());
        helper.close();
        install.db = Files.readAllBytes(db.toPath());
        db.delete();
        SharedPreferences prefs = context.getSharedPreferences("jz_prefs", Context.MODE_PRIVATE);
        install.prefs = new HashMap<>(prefs.getAll());
        prefs.edit().clear().commit();
        for (File file : ImageUtils.getImageDir(context).listFiles()) {
            file.delete();
        }
        JZApp.setCurrentUser(null);
        setStatic(JZApp.class, "eventBus", new com.lormevio.accounting.util.EventBus());
        setStatic(DBHelper.class, "mHelper", null);
        setStatic(Class.forName("com.lormevio.accounting.util.TimeUtils"), "startedActivities", 0);
        ((List<?>) getStatic(Class.forName("com.lormevio.accounting.jz.BaseActivity"), "activityStack")).clear();
        return install;
    }

    /** Opens the app again on an install left before. */
    private void enter(Install install) throws Exception {
        File db = context.getDatabasePath("jz.db");
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), install.db);
        SharedPreferences.Editor editor = context.getSharedPreferences("jz_prefs", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, ?> entry : install.prefs.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                editor.putString(entry.getKey(), (String) entry.getValue());
            }
        }
        editor.commit();
        openMain();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}

/*
 * Runs the app's data-sync work on an IntentService worker thread. The static request methods
 * queue intents, and onHandleIntent resolves the target user and then dispatches on the action:
 * periodic or forced sync, logout, a full re-pull, a server-and-local wipe, or a merge of
 * not-logged-in data. A sync gathers the user's records changed since the last sync version into a
 * JSON file, zips it, posts it to the sync endpoint and saves the response as a zip. It then
 * unzips the JSON inside and merges it into the local tables, recording the server version on
 * success. Results and failures leave the service as events posted on JZApp's event bus, while
 * files pass between steps through the cache directory.
 */
package com.lormevio.accounting.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.CleanDataResultEvent;
import com.lormevio.accounting.event.IndexedName;
import com.lormevio.accounting.event.UserFlagged;
import com.lormevio.accounting.event.UserItem;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.data.SyncBackupData;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.manager.UserRepository;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ZipUtils;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.tinker.service.CheckTinkerPatchService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import com.youyu.yystat.StatReporter;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * IntentService handles queued intents one at a time on its worker thread. Each request helper
 * below only builds an intent and calls startService, so callers never wait for the work itself.
 */
public class SyncService extends IntentService {


    /**
     * Actions are matched with equals in handleUser. An intent whose action has no branch there
     * still ensures a current user and loads the target user, but does no sync work.
     */
    private static final String ACTION_CHECK_FOR_SYNC = "CHECK_FOR_SYNC";
    private static final String ACTION_CHECK_USER = "CHECK_USER";

    private static final String ACTION_FORCE_SYNC = "FORCE_SYNC";
    private static final String ACTION_DO_LOGOUT = "DO_LOGOUT";
    private static final String ACTION_REPULL_ALL_DATA = "REPULL_ALL_DATA";
    private static final String ACTION_CLEAN_ALL_DATA = "CLEAN_ALL_DATA";
    private static final String ACTION_MERGE_NO_LOGIN_USER_DATA = "MERGE_NO_LOGIN_USER_DATA";

    /**
     * Target user id. When it is absent or empty, loadUser falls back to JZApp's current user.
     */
    private static final String EXTRA_USER_ID = "PARAM_USER_ID";
    /**
     * Read with a default of true in onHandleIntent. It travels as fullSync into
     * downloadSyncPackage and is sent as the itype header, "1" for true and "0" for false.
     */
    private static final String EXTRA_USER_SYNC = "PARAM_USER_SYNC";


    /**
     * Used both to name outgoing sync files and to pick the JSON entry out of the server archive
     * in unzipSyncFile.
     */
    private static final String JSON_SUFFIX = ".json";

    /**
     * Static so getCurrentUserId works without a service instance. syncUser sets it to the
     * registered user being synced, and onHandleIntent sets it back to null after its subscribe
     * call returns.
     */
    private static String currentUserId = null;

    private Logger logger = new Logger();

    /**
     * IntentService needs a name for its worker thread, and the simple class name is passed.
     */
    public SyncService() {
        super(SyncService.class.getSimpleName());
    }

    /**
     * handleUser has no branch for CHECK_USER. The work this intent causes is therefore
     * ensureCurrentUser, the patch-check service start, loading the current user and the reminder
     * refresh in onCompleted.
     */
    public static void requestUserCheck(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CHECK_USER);
        context.startService(intent);
    }

    /**
     * No user id extra is set, so the logout acts on the current user returned by loadUser.
     */
    public static void requestLogout(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_DO_LOGOUT);
        context.startService(intent);
    }

    /**
     * The re-pull uploads an empty payload with version 0 and replaces the local data with what
     * the server returns; see rePullAllData.
     */
    public static void requestRepullAllData(Context context, String desUserId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_REPULL_ALL_DATA);
        intent.putExtra(EXTRA_USER_ID, desUserId);
        context.startService(intent);
    }

    /**
     * Wipes the user's data on the server and locally, then switches to a user found by a fresh
     * request id; see cleanAllData.
     */
    public static void requestCleanAllData(Context context, String desUserId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CLEAN_ALL_DATA);
        intent.putExtra(EXTRA_USER_ID, desUserId);
        context.startService(intent);
    }

    /**
     * force picks FORCE_SYNC, which skips the isSyncAllOverNet check and the auto-record step
     * before syncing. Otherwise CHECK_FOR_SYNC is queued. userSync becomes the full-sync flag sent
     * to the server.
     */
    public static void requestSync(Context context, boolean force, String desUserId, boolean userSync) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(force ? ACTION_FORCE_SYNC : ACTION_CHECK_FOR_SYNC);
        intent.putExtra(EXTRA_USER_ID, desUserId);
        intent.putExtra(EXTRA_USER_SYNC, userSync);
        context.startService(intent);
    }

    /**
     * No EXTRA_USER_SYNC is added, so the follow-up sync after a successful merge uses the default
     * of true.
     */
    public static void requestMergeNoLoginUserData(Context context, String desUserId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_NO_LOGIN_USER_DATA);
        intent.putExtra(EXTRA_USER_ID, desUserId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent leaves the service with nothing to do, so it returns before any user
        // lookup.
        if (intent == null) {
            return;
        }

        // Runs before loadUser so that, when no user id extra is given, JZApp has a current user
        // for loadUser to return.
        ensureCurrentUser();

        // Started for every non-null intent, whatever the action.
        startService(new Intent(this.getApplicationContext(), CheckTinkerPatchService.class));


        // Defaults to true when the extra is missing, as it is for intents from
        // requestMergeNoLoginUserData.
        final boolean userSync = intent.getBooleanExtra(EXTRA_USER_SYNC, true);


        String desUserId = intent.getStringExtra(EXTRA_USER_ID);
        // The subscriber is raw, so each emission arrives as Object and is cast to User before
        // dispatching.
        loadUser(desUserId).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                User user = (User) o;
                handleUser(user);
            }

            public void handleUser(User user) {
                // The periodic path. Image sync and the upload run only when isSyncAllOverNet
                // allows it. Auto-charge records and recurring budgets are generated locally
                // either way, so they stay current even without network sync.
                if (ACTION_CHECK_FOR_SYNC.equals(intent.getAction())) {
                    boolean syncNet = isSyncAllOverNet();
                    if (syncNet) {
                        ImageSyncService.startSync(getApplicationContext());
                    }

                    new AutoChargeGenerator().generateAutoRecords(getApplicationContext(), user);
                    BudgetMerger.syncRecurringBudgets(getApplicationContext(), user);
                    if (syncNet) {
                        syncUser(user, userSync);
                    }
                } else if (ACTION_FORCE_SYNC.equals(intent.getAction())) {
                    ImageSyncService.startSync(getApplicationContext());

                    BudgetMerger.syncRecurringBudgets(getApplicationContext(), user);

                    syncUser(user, userSync);
                } else if (ACTION_DO_LOGOUT.equals(intent.getAction())) {
                    logoutUser(user);
                } else if (ACTION_REPULL_ALL_DATA.equals(intent.getAction())) {
                    rePullAllData(user);
                } else if (ACTION_CLEAN_ALL_DATA.equals(intent.getAction())) {
                    cleanAllData(user);
                } else if (ACTION_MERGE_NO_LOGIN_USER_DATA.equals(intent.getAction())) {
                    // A sync follows only when mergeNoLoginUserData reports true, so nothing is
                    // uploaded if the merge did nothing or failed.
                    UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                    if (helper.mergeNoLoginUserData(user)) {
                        syncUser(user, userSync);
                    }
                }
            }

            @Override
            public void onCompleted() {
                // Runs only when loadUser completes without error. onError just logs, so a failed
                // load leaves reminders unrefreshed.
                AccountRemindService.refresh(SyncService.this.getApplicationContext());
            }

            @Override
            public void onError(Throwable e) {
                logger.error("syncService onHandleIntent error!", e);
            }
        });

        // Reset once the subscribe call returns, so getCurrentUserId reports null between intents.
        currentUserId = null;
    }

    /**
     * An empty or null id resolves synchronously to JZApp's current user through Observable.just.
     * Any other id goes through the user repository lookup.
     */
    private Observable<User> loadUser(String desUserId) {
        if (TextUtils.isEmpty(desUserId)) {
            return Observable.just(JZApp.getCurrentUser());
        }

        UserRepository userStatService = ServiceFactory.getInstance().getUserStatService();
        return userStatService.findUserById(this.getApplicationContext(), desUserId);
    }


    /**
     * Returns the stored preference or Wi-Fi. The first call finds no value and stores "true".
     * Boolean.valueOf is true only for "true" in any case, so a stored "false" with no Wi-Fi gives
     * false, and CHECK_FOR_SYNC then skips image sync and the upload.
     */
    private boolean isSyncAllOverNet() {
        String syncAllNet = AppUtils.getSp(SyncService.this, "SP_KEY_SYNC_ALL_NET");
        if (TextUtils.isEmpty(syncAllNet)) {
            syncAllNet = "true";
            AppUtils.setSp(SyncService.this, "SP_KEY_SYNC_ALL_NET", "true");
        }

        return Boolean.valueOf(syncAllNet) || AppUtils.isWifiConnected(SyncService.this);
    }


    /**
     * For a registered user, loads the replacement user, trying loadUser and falling back to
     * loadLocalUser when it emits null. It registers a sync account for that user and makes it
     * current. The remaining steps run for registered and unregistered users alike.
     */
    private void logoutUser(User user) {
        if (user.isUserRegistered()) {
            final UserRepository userStatService = ServiceFactory.getInstance().getUserStatService();
            userStatService.loadUser(this).flatMap(new Func1<User, Observable<User>>() {

                @Override
                public Observable<User> call(User user) {
                    return fallbackUser(user);
                }

                // A null from loadUser is replaced by the locally stored user, so handleLoggedOut
                // sees null only when both lookups yield nothing.
                public Observable<User> fallbackUser(User user) {
                    if (user == null) {
                        return userStatService.loadLocalUser(getApplicationContext());
                    } else {
                        return Observable.just(user);
                    }
                }
            }).subscribe(new Subscriber<User>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    logger.error("退出登录失败！", e);
                }

                @Override
                public void onNext(User user) {
                    handleLoggedOut(user);
                }

                // The exception thrown here from onNext is routed by RxJava's subscribe wrapper to
                // onError above, which logs it.
                public void handleLoggedOut(User user) {
                    if (user == null) {
                        throw new RuntimeException("无法创建新用户！");
                    }
                    // The account is added before the user becomes current, so the user the app
                    // switches to already has a periodic-sync account.
                    addSyncAccount(getApplicationContext(), user);
                    JZApp.setCurrentUser(user);
                }
            });
        }

        // These preferences are cleared whether or not the user was registered. getOrCreateUser
        // reads the userId key, so later lookups no longer find the old id there.
        AppUtils.setSp(getApplicationContext(), "userId", (String) null);
        AppUtils.setSp(getApplicationContext(), "appId", (String) null);
        AppUtils.setSp(getApplicationContext(), "accessToken", (String) null);

        // Both events carry whatever JZApp reports as the current user at this point, not
        // necessarily the user passed in.
        JZApp.getEBus().post(new UserMarker(JZApp.getCurrentUser()));
        JZApp.getEBus().post(new UserState(JZApp.getCurrentUser()));


        // Syncs the user passed in, not the newly loaded one. For an unregistered user, syncUser
        // only posts the not-logged-in UserItem.
        syncUser(user, true);

        AccountRemindService.refresh(this.getApplicationContext());

        SignatureService.startSignIn(this);
    }

    /**
     * Only acts when JZApp has no current user. The created user is set as current and announced
     * with a UserState event. A failure or a null result is rethrown as a RuntimeException from
     * the subscriber.
     */
    private void ensureCurrentUser() {
        User user = JZApp.getCurrentUserNoGenerate();
        if (user == null) {
            getOrCreateUser(this).subscribe(new Subscriber<User>() {

                @Override
                public void onNext(User user) {
                    handleCreatedUser(user);
                }

                @Override
                public void onError(Throwable e) {
                    throw new RuntimeException("无法创建用户！", e);
                }

                @Override
                public void onCompleted() {
                }

                public void handleCreatedUser(User user) {
                    if (user == null) {
                        throw new RuntimeException("无法创建用户！");
                    }
                    JZApp.setCurrentUser(user);
                    JZApp.getEBus().post(new UserState(user));
                }
            });
        }
    }

    /**
     * Resolves a user in three steps: the id stored under the userId preference, then the
     * repository's loadUser, then loadLocalUser. Only a user reached through the last step gets a
     * sync account added here. cache() makes every subscriber share one run and replays its
     * result.
     */
    public static Observable<User> getOrCreateUser(final Context context) {
        String userId = AppUtils.getSp(context, "userId");
        final UserRepository userStatService = ServiceFactory.getInstance().getUserStatService();
        final Context appContext = context.getApplicationContext();
        return userStatService.findUserById(appContext, userId).flatMap(new Func1<User, Observable<User>>() {

            @Override
            public Observable<User> call(User user1) {
                return resolveUser(user1);
            }

            public Observable<User> resolveUser(User user) {
                if (user != null) {
                    return Observable.just(user);
                } else {
                    return userStatService.loadUser(appContext);
                }
            }
        }).flatMap(new Func1<User, Observable<User>>() {

            @Override
            public Observable<User> call(User user1) {
                return resolveLocalUser(user1);
            }

            public Observable<User> resolveLocalUser(User user) {
                if (user != null) {
                    return Observable.just(user);
                } else {
                    return userStatService.loadLocalUser(appContext).map(new Func1<User, User>() {

                        @Override
                        public User call(User user) {
                            return saveAndReturn(user);
                        }

                        public User saveAndReturn(User user) {
                            addSyncAccount(appContext, user);
                            return user;
                        }

                    });
                }
            }

        }).cache();
    }

    /**
     * Builds the account for the user through AuthenticatorService and reads the content authority
     * from resources.
     */
    public static void addSyncAccount(Context context, User user) {
        String authority = context.getResources().getString(R.string.provider_authority);
        Account account = AuthenticatorService.buildAccount(context, user);
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists, so the sync settings
        // below are applied only on first registration. 60 * 60 seconds gives an hourly periodic
        // sync.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, 60 * 60);

            // Marks the account syncable for this authority and turns on automatic sync; both are
            // needed for the periodic sync to run.
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
        }
    }

    /**
     * Unregistered users get a UserItem with code 0 and no upload. Registered users go through a
     * one-time sync-table reset after an app version change, then the upload-and-merge chain. The
     * outcome is reported through UserMarker, UserItem and UserState events.
     */
    private void syncUser(final User user, final boolean userSync) {
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new UserItem(user, 0, "未登录用户无法使用同步！"));
        } else {
            // Exposed through getCurrentUserId until onHandleIntent clears it.
            currentUserId = user.getUserId();

            JZApp.getEBus().post(new UserFlagged(user));

            // Compares the running VERSION_NAME with the one stored after the last check. On a
            // mismatch, every row of the sync-record table is deleted.
            if (!BaseBuildInfo.VERSION_NAME.equals(AppUtils.getSp(getApplicationContext(), "SP_LAST_VERSION"))) {
                try {
                    DBHelper.getInstance(getApplicationContext()).getSyncDao().deleteBuilder().delete();
                } catch (SQLException e) {
                    logger.error("after upgrade, clear Sync record failed!", e);
                } finally {
                    // Stored in finally, so a failed delete is logged but not retried on the next
                    // sync for the same version.
                    AppUtils.setSp(getApplicationContext(), "SP_LAST_VERSION", BaseBuildInfo.VERSION_NAME);
                }
            }

            // The last recorded sync version becomes the base for both the change query and the
            // iversion header.
            ServiceFactory.getInstance().getSyncService().getLastVersion(getApplicationContext(), user.getUserId())
                    .flatMap(new Func1<Long, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(Long aLong) {
                            return startSyncWith(aLong);
                        }

                        public Observable<Boolean> startSyncWith(Long syncVersion) {
                            logger.info("SyncService start sync \nsyncVersion->%d\nuser->%s\nversionCode->%d\nversionName->%s\nbuildType->%s\nflavor->%s\ndomain->%s",
                                    syncVersion, user.toString(), BaseBuildInfo.VERSION_CODE, BaseBuildInfo.VERSION_NAME,
                                    BaseBuildInfo.BUILD_TYPE, BaseBuildInfo.FLAVOR, ApiUrls.getDomain());

                            return uploadSyncData(user, syncVersion, userSync);
                        }
                    }).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onNext(Boolean aBoolean) {
                    handleSyncResult(aBoolean);
                }

                // Runs before the success check, so auto-charge records are generated after every
                // sync result, true or false.
                public void handleSyncResult(Boolean result) {

                    registerSyncAccount(user);

                    // true, meaning every merge step succeeded, posts UserMarker. false posts a
                    // UserItem with code 0 and an empty message.
                    if (result) {
                        JZApp.getEBus().post(new UserMarker(user));
                    } else {
                        JZApp.getEBus().post(new UserItem(user, 0, ""));
                    }

                    // A UserState refresh is posted only when the synced user is still JZApp's
                    // current user, so syncing another user leaves the current user's views alone.
                    if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                        JZApp.getEBus().post(new UserState(JZApp.getCurrentUser()));
                    }
                }

                // checkMergeNoLoginUser runs on both completion and error, so a failed sync still
                // checks for not-logged-in data to merge.
                @Override
                public void onCompleted() {
                    UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                    helper.checkMergeNoLoginUser(user);
                }

                @Override
                public void onError(Throwable e) {
                    UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                    helper.checkMergeNoLoginUser(user);

                    logger.error("sync failed with unCatch exception", e);
                    StatReporter.report(getApplicationContext(), "sync_failed", e.getMessage());
                    // SyncServerException carries the server's code into the UserItem. Any other
                    // failure is posted with code 0 and its message. The failure is also reported
                    // to StatReporter.
                    if (e instanceof SyncServerException) {
                        JZApp.getEBus().post(new UserItem(user, ((SyncServerException) e).errorCode, e.getMessage()));
                    } else {
                        JZApp.getEBus().post(new UserItem(user, 0, e.getMessage()));
                    }
                }
            });
        }
    }

    /**
     * Generates auto-charge records for the user.
     */
    private void registerSyncAccount(User user) {
        new AutoChargeGenerator().generateAutoRecords(getApplicationContext(), user);
    }

    /**
     * Each step passes a File along: JSON of local changes, then a sync record stamped with
     * timestamp, then a zip, then the server response zip, then the extracted JSON, then the
     * merge. Intermediate files are deleted as the chain moves on. A RuntimeException thrown in
     * any map ends the chain through onError.
     */
    private Observable<Boolean> uploadSyncData(final User user, final long syncVersion, final boolean fullSync) {
        // Serves three roles: the sync record added before upload, the timestamp header and sign,
        // and the localVersion handed to the merge.
        final long timestamp = System.currentTimeMillis();


        return generateSyncFile(user, syncVersion).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                return checkSyncFile(file);
            }

            public File checkSyncFile(File file) {
                if (file == null || !file.isFile()) {
                    logger.error("generateSyncFile result is empty file");
                    throw new RuntimeException("generateSyncFile failed!");
                }

                // Records the pending upload with type 1. A return of 0 is only logged, and the
                // upload continues.
                if (ServiceFactory.getInstance().getSyncService().addSyncRecord(getApplicationContext(), user, timestamp, 1) == 0){
                    logger.error("添加同步记录失败！");
                }

                return file;
            }

        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                return zipSyncFile(file);
            }

            public File zipSyncFile(File src) {
                // The archive sits beside the JSON file. Every ".json" in the absolute path is
                // replaced by ".zip".
                File des = new File(src.getAbsolutePath().replace(".json", ".zip"));
                try {
                    ZipUtils.zip(des, "同步文件", src);
                    // In DEBUG builds the plain JSON file is kept in the cache directory.
                    if (!AppConfig.DEBUG) {
                        src.delete();
                    }
                    return des;
                } catch (IOException e) {
                    logger.error("zip sync file failed!");
                    throw new RuntimeException("zip sync file failed!");
                }
            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                return downloadPackage(file);
            }

            public File downloadPackage(File file) {
                File serverFile = downloadSyncPackage(user, timestamp, syncVersion, file, fullSync);
                // The uploaded zip is deleted once the server response has been saved to its own
                // file.
                file.delete();
                return serverFile;
            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                return unzipPackage(file);
            }

            // The server zip is deleted after extraction. A null from unzipSyncFile is passed on,
            // and mergeServerData turns it into an error.
            public File unzipPackage(File file) {
                File json = unzipSyncFile(file);
                file.delete();
                return json;
            }

        }).flatMap(new Func1<File, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(File file) {
                return mergeFile(file);
            }

            // dropLocalData is false here, so server data is merged on top of the local tables.
            public Observable<Boolean> mergeFile(File serverFile) {
                return mergeServerData(serverFile, user, timestamp, false);
            }
        });
    }

    /**
     * Queries bills, charges, budgets, books types and members changed since syncVersion and
     * combines them into one SyncBackupData. zipWith pairs emissions in order, so if any query
     * emits nothing, no file is produced and the chain completes without a result.
     */
    private Observable<File> generateSyncFile(final User user, final long syncVersion) {
        ServiceFactory serviceFactory = ServiceFactory.getInstance();
        final Context context = getApplicationContext();

        return serviceFactory.getUserBillService().getSyncUserBill(context, user, syncVersion).map(new Func1<List<UserBill>, SyncBackupData>() {
            @Override
            public SyncBackupData call(List<UserBill> userBills) {
                return wrapBills(userBills);
            }

            public SyncBackupData wrapBills(List<UserBill> bills) {
                SyncBackupData data = new SyncBackupData();
                data.setUserBills(bills);
                return data;
            }
        }).zipWith(serviceFactory.getUserChargeService().getChargesSince(context, user, syncVersion), new Func2<SyncBackupData, List<UserCharge>, SyncBackupData>() {
            @Override
            public SyncBackupData call(SyncBackupData syncBackupData, List<UserCharge> userCharges) {
                syncBackupData.setUserCharges(userCharges);
                return syncBackupData;
            }
        }).zipWith(serviceFactory.getBudgetService().getSyncBudgets(context, user, syncVersion), new Func2<SyncBackupData, List<Budget>, SyncBackupData>() {
            @Override
            public SyncBackupData call(SyncBackupData syncBackupData, List<Budget> budgets) {
                syncBackupData.setBudgets(budgets);
                return syncBackupData;
            }
        }).zipWith(serviceFactory.getBooksTypeService().getSyncBooksTypes(context, user, syncVersion), new Func2<SyncBackupData, List<BooksType>, SyncBackupData>() {
            @Override
            public SyncBackupData call(SyncBackupData syncBackupData, List<BooksType> booksTypes) {
                syncBackupData.setBooksTypes(booksTypes);
                return syncBackupData;
            }
        }).zipWith(serviceFactory.getMemberService().getSyncMembers(context, user, syncVersion), new Func2<SyncBackupData, List<Member>, SyncBackupData>() {
            @Override
            public SyncBackupData call(SyncBackupData syncBackupData, List<Member> members) {
                syncBackupData.setMembers(members);
                return syncBackupData;
            }
        }).map(new Func1<SyncBackupData, SyncBackupData>() {
            @Override
            public SyncBackupData call(SyncBackupData syncBackupData) {
                return updateForeignIds(syncBackupData);
            }

            // Runs only after all five lists are attached, so it works on the complete payload.
            public SyncBackupData updateForeignIds(SyncBackupData syncBackupData) {
                syncBackupData.updateAllForeignIds();
                return syncBackupData;
            }
        }).map(new Func1<SyncBackupData, File>() {
            @Override
            public File call(SyncBackupData syncBackupData) {
                return toFile(syncBackupData);
            }

            public File toFile(SyncBackupData syncBackupData) {
                FileWriter writer = null;
                try {

                    // Names have second precision, and FileWriter opens with append false. Two
                    // files made within the same second therefore share a name and overwrite each
                    // other.
                    String fileName = "sync_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + JSON_SUFFIX;

                    logger.debug("sync json ->%s", syncBackupData);

                    File file = new File(getCacheDir(), fileName);
                    writer = new FileWriter(file, false);
                    // This date pattern matches the one used to read the server's reply in
                    // mergeServerData and the one in rePullAllData.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
                    gson.toJson(syncBackupData, writer);
                    writer.flush();
                    return file;
                } catch (IOException e) {
                    throw new RuntimeException("生成json文件失败！", e);
                } finally {
                    // The writer is closed even when writing fails. The IOException is rethrown as
                    // a RuntimeException so the chain ends in onError.
                    AppUtils.closeQuietly(writer);
                }
            }
        });
    }

    /**
     * Parses the server JSON and checks its code. Optionally drops the user's local data, then
     * merges each table. Emits true only when every merge returned true.
     */
    private Observable<Boolean> mergeServerData(final File jsonFile, final User user, final long localVersion, final boolean dropLocalData) {
        return Observable.create(new Observable.OnSubscribe<SyncBackupData>() {
            @Override
            public void call(Subscriber<? super SyncBackupData> subscriber) {
                FileReader reader = null;
                try {
                    // A missing JSON file, such as when unzipSyncFile found none, becomes an error
                    // instead of an empty result.
                    if (jsonFile == null) {
                        subscriber.onError(new RuntimeException("null json file"));
                    } else {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
                        reader = new FileReader(jsonFile);
                        SyncBackupData backupData;
                        // Parse failures are caught separately so the error can carry server text
                        // in DEBUG builds.
                        try {
                            backupData = gson.fromJson(reader, SyncBackupData.class);
                        } catch (JsonSyntaxException e) {
                            // Reads whatever Gson left unread in the reader, 1024 chars at a time.
                            // An IOException during this read is ignored, and what was read so far
                            // is kept.
                            char[] buffer = new char[1024];
                            StringBuilder builder = new StringBuilder();
                            try {
                                while (true) {
                                    int len = reader.read(buffer);
                                    if (len == -1) {
                                        break;
                                    }
                                    builder.append(buffer, 0, len);
                                }
                            } catch (IOException e1) {
                            }
                            subscriber.onError(new IllegalStateException("数据无法解析" + (AppConfig.DEBUG ? "->\n" + builder : "")));
                            return;
                        }

                        // Code 1 is success. Any other code, including a null backupData failing
                        // on getCode, ends in onError.
                        if (backupData.getCode() == 1) {
                            subscriber.onNext(backupData);
                            subscriber.onCompleted();
                        } else {
                            logger.error("mergeData failed! server code = %d, desc = %s", backupData.getCode(), backupData.getDesc());
                            // For code -2000, checkAndReuploadAllData may queue a forced full sync
                            // before this error is reported.
                            if (backupData.getCode() == -2000) {
                                checkAndReuploadAllData(user);
                            }
                            subscriber.onError(new SyncServerException(backupData.getCode(), backupData.getDesc()));
                        }
                    }
                } catch (FileNotFoundException e) {
                    logger.error("mergeData failed! No json file ?", e);
                    subscriber.onError(e);
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    AppUtils.closeQuietly(reader);
                }
            }

        }).map(new Func1<SyncBackupData, SyncBackupData>() {

            @Override
            public SyncBackupData call(SyncBackupData syncBackupData) {
                return clearIfRequested(syncBackupData);
            }

            // Local data is dropped only after the server reply has parsed with code 1, so a
            // failed request leaves local records in place. Reminders are kept because skipRemind
            // is true.
            public SyncBackupData clearIfRequested(SyncBackupData syncBackupData) {
                if (dropLocalData) {
                    dropUserData(user, true);
                }
                return syncBackupData;
            }
        }).map(new Func1<SyncBackupData, Boolean>() {
            @Override
            public Boolean call(SyncBackupData syncBackupData) {
                return mergeBackup(syncBackupData);
            }

            // The server's user record is merged first, then the five tables. Each table merge
            // gets the local version and the version the server reports.
            public Boolean mergeBackup(SyncBackupData data) {
                ServiceFactory instance = ServiceFactory.getInstance();
                List<User> users = new ArrayList<>(1);
                users.add(data.getUser());
                instance.getUserStatService().mergeUsers(getApplicationContext(), users);

                long serverVersion = data.getSyncVersion();

                // &= on booleans does not short-circuit, so every table merge runs. For example,
                // if bills succeed and books types fail, budgets, members and charges are still
                // merged and success ends as false.
                Boolean success = instance.getUserBillService().mergeUserBillList(getApplicationContext(), data.getUserBills(), localVersion, serverVersion);
                success &= instance.getBooksTypeService().mergeBooksTypes(getApplicationContext(), data.getBooksTypes(), localVersion, serverVersion);
                success &= instance.getBudgetService().mergeBudgets(getApplicationContext(), data.getBudgets(), localVersion, serverVersion);
                success &= instance.getMemberService().mergeMembers(getApplicationContext(), data.getMembers(), localVersion, serverVersion);
                success &= instance.getUserChargeService().mergeUserCharges(getApplicationContext(), data.getUserCharges(), localVersion, serverVersion);

                // Only a fully successful merge records serverVersion as a type 0 sync record,
                // which makes it the base version for the next sync.
                if (success) {
                    instance.getSyncService().addSyncRecord(getApplicationContext(), user, serverVersion, 0);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Deletes the user's bills, books types, auto configs, budgets, members and charges, and
     * returns the total row count. A SQLException returns 0 even if earlier deletes already ran.
     */
    private int dropUserData(User user, boolean skipRemind) {
        int count = 0;
        try {
            ServiceFactory instance = ServiceFactory.getInstance();
            count += instance.getUserBillService().deleteUserBills(getApplicationContext(), user);
            count += instance.getBooksTypeService().deleteAllBooksTypes(getApplicationContext(), user);
            count += instance.getAutoConfigService().deleteAllAutoConfigs(getApplicationContext(), user);
            count += instance.getBudgetService().deleteBudgetsByUser(getApplicationContext(), user);
            count += instance.getMemberService().deleteMembersByUser(getApplicationContext(), user);
            count += instance.getUserChargeService().deleteUserCharges(getApplicationContext(), user);

            // skipRemind true, used by the re-pull, keeps reminders. cleanAllData passes false, so
            // reminders are deleted as well.
            if (!skipRemind) {
                count += instance.getRemindService().deleteRemindsByUser(this.getApplicationContext(), user);
            }
        } catch (SQLException e) {
            logger.error("drop dropUserPrimaryData failed!", e);
            return 0;
        }
        logger.debug("drop dropUserData count->" + count);
        return count;
    }

    /**
     * Extracts the server zip into cacheDir/unZipDir and returns the first regular file ending in
     * the JSON suffix, or null if there is none.
     */
    private File unzipSyncFile(File zip) {
        File unZipDir = new File(getCacheDir(), "unZipDir");
        // Files left over in the directory from an earlier run are deleted first, so a stale JSON
        // cannot be picked up.
        if (!unZipDir.isDirectory()) {
            unZipDir.mkdirs();
        } else {
            File[] files = unZipDir.listFiles();
            for (File f : files) {
                f.delete();
            }
        }

        File jsonFile;

        try {
            ZipUtils.unzip(zip, unZipDir);
            File[] files = unZipDir.listFiles();
            jsonFile = null;
            // Entries checked before the JSON file are deleted. Entries listed after it stay until
            // the next call clears the directory.
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(JSON_SUFFIX)) {
                    jsonFile = f;
                    break;
                }
                f.delete();
            }
            if (jsonFile == null) {
                logger.error("Could't find *%s file from server zip file. No json file ?", JSON_SUFFIX);
            }
            return jsonFile;
        } catch (Throwable e) {
            logger.error("unZip server file failed!");
            BufferedReader reader;
            try {
                reader = new BufferedReader(new FileReader(zip));
                String firstLine = reader.readLine();
                logger.error("server file first line msg ->%s", firstLine);
                AppUtils.closeQuietly(reader);
            } catch (Exception ignored) {
            }
            throw new RuntimeException(e);
        }

    }

    /**
     * Uploads the request zip as multipart form data with signed headers. It streams the response
     * body to cacheDir/server.zip, overwriting any earlier one, and returns that file. The body is
     * saved whatever the HTTP status; a body that is not an archive fails later in unzipSyncFile.
     */
    private File downloadSyncPackage(User user, long timestamp, long syncVersion, File reqFile, boolean fullSync) {
        long startTime = System.currentTimeMillis();
        String imei = AppUtils.getImei(this.getApplicationContext());
        // An empty IMEI becomes "" so it joins the sign string and header without a null.
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
        String md5Code = ZipUtils.getFileMd5(reqFile);
        String source = AppUtils.getChannel(this);
        // The sign input is a plain concatenation. With user id "u1", empty IMEI, timestamp 1000,
        // source "c" and version 5, the input is "u11000c5accountbook".
        String sign = AppUtils.encrypt(user.getUserId() + imei + timestamp + source + syncVersion + "accountbook", false);

        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("get_appVersion_failed", e);
        }

        MultipartBody body = new MultipartBody.Builder()
                .addFormDataPart("file", reqFile.getName(), RequestBody.create(MediaType.parse("application/zip"), reqFile))
                .build();
        // cuserId, timestamp, source and iversion carry the same values that went into sign.
        Request request = new Request.Builder().url(ApiUrls.SYNC_UPLOAD)
                .addHeader("cuserId", user.getUserId())
                .addHeader("cimei", imei)
                .addHeader("appType", "1")
                .addHeader("timestamp", String.valueOf(timestamp))
                .addHeader("source", source)
                .addHeader("iversion", String.valueOf(syncVersion))
                .addHeader("md5Code", md5Code == null ? "" : md5Code)
                .addHeader("itype", fullSync ? "1" : "0")
                .addHeader("appVersion", appVersion)
                .addHeader("sign", sign)
                .post(body)
                .build();

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // The call runs synchronously on the calling thread, which inside the Rx chain is the
            // thread that subscribed.
            Response execute = JZApp.getOkHttpClient().newCall(request).execute();
            inputStream = execute.body().byteStream();
            File resFile = new File(getCacheDir(), "server.zip");
            outputStream = new FileOutputStream(resFile, false);
            byte[] buffer = new byte[1024];
            int len;
            while (true) {
                len = inputStream.read(buffer, 0, buffer.length);
                if (len == -1) {
                    break;
                }
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();

            return resFile;
        } catch (IOException e) {
            logger.error("sync execute call failed", e);
            throw new RuntimeException(e);
        } finally {
            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(outputStream);
            logger.debug("server execute cost time %dms", (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Queues a forced full sync only when the user has a sync version above 0 and countUnsynced
     * reports unsynced rows.
     */
    private void checkAndReuploadAllData(final User user) {
        final SyncService2 syncService = ServiceFactory.getInstance().getSyncService();
        syncService.getLastVersion(getApplicationContext(), user.getUserId())
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long aLong) {
                        return hasVersion(aLong);
                    }

                    public Boolean hasVersion(Long syncVersion) {
                        // A last version of 0 filters the value out, so nothing else runs.
                        return syncVersion > 0;
                    }
                })
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long aLong) {
                        return countFor(aLong);
                    }

                    public Observable<Integer> countFor(Long aLong) {
                        return syncService.countUnsynced(getApplicationContext(), user);
                    }
                })
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        handleCount(integer);
                    }

                    public void handleCount(Integer count) {
                        // A count of 0 stops here. Any positive count queues FORCE_SYNC with
                        // userSync true for this user.
                        if (count > 0) {
                            logger.error("强制重新同步所有数据！");
                            requestSync(getApplicationContext(), true, user.getUserId(), true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("checkAndTryReUploadAllData failed！", e);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Unregistered users get an IndexedName with code 0. Registered users upload an empty
     * SyncBackupData with version 0 and full-sync set. The server reply replaces the local data,
     * and the result is posted as an IndexedName event.
     */
    private void rePullAllData(final User user) {
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new IndexedName(0, "未登录用户无法重新拉取数据！"));
        } else {
            final long timestamp = System.currentTimeMillis();
            Observable.create(new Observable.OnSubscribe<File>() {
                @Override
                public void call(Subscriber<? super File> subscriber) {
                    File file;
                    // Left empty, so the request carries no local changes.
                    SyncBackupData backupData = new SyncBackupData();

                    FileWriter writer = null;
                    try {
                        String fileName = "sync_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + JSON_SUFFIX;

                        file = new File(getCacheDir(), fileName);
                        writer = new FileWriter(file, false);
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
                        gson.toJson(backupData, writer);
                        writer.flush();
                        subscriber.onNext(file);
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        subscriber.onError(e);
                    } finally {
                        AppUtils.closeQuietly(writer);
                    }
                }
            }).map(new Func1<File, File>() {
                @Override
                public File call(File file) {
                    return checkSyncFile(file);
                }

                public File checkSyncFile(File file) {
                    if (file == null || !file.isFile()) {
                        logger.error("generateSyncFile result is empty file");
                        throw new RuntimeException("generateSyncFile failed!");
                    }

                    if (ServiceFactory.getInstance().getSyncService().addSyncRecord(getApplicationContext(), user, timestamp, 1) == 0){
                        logger.error("添加同步记录失败！");
                    }

                    return file;
                }
            }).map(new Func1<File, File>() {
                @Override
                public File call(File file) {
                    return zipSyncFile(file);
                }

                public File zipSyncFile(File src) {
                    File des = new File(src.getAbsolutePath().replace(".json", ".zip"));
                    try {
                        ZipUtils.zip(des, "同步文件", src);
                        if (!AppConfig.DEBUG) {
                            src.delete();
                        }
                        return des;
                    } catch (IOException e) {
                        logger.error("zip sync file failed!");
                        throw new RuntimeException("zip sync file failed!");
                    }
                }
            }).map(new Func1<File, File>() {
                @Override
                public File call(File file) {
                    return downloadPackage(file);
                }

                public File downloadPackage(File file) {
                    // Version 0 and fullSync true ask for the complete data set. This step does
                    // not delete the request zip afterward.
                    return downloadSyncPackage(user, timestamp, 0, file, true);
                }
            }).map(new Func1<File, File>() {
                @Override
                public File call(File file) {
                    return unzipPackage(file);
                }

                public File unzipPackage(File file) {
                    File json = unzipSyncFile(file);
                    file.delete();
                    return json;
                }

            }).flatMap(new Func1<File, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(File file) {
                    return mergeFile(file);
                }

                public Observable<Boolean> mergeFile(File serverFile) {
                    // dropLocalData is true, so local data is removed once the reply has parsed
                    // with code 1.
                    return mergeServerData(serverFile, user, timestamp, true);
                }
            })
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onNext(Boolean aBoolean) {
                            handleRepull(aBoolean);
                        }

                        public void handleRepull(boolean result) {
                            if (result) {
                                logger.debug("rePullAllData success");
                                JZApp.getEBus().post(new UserMarker(user));
                            } else {
                                logger.debug("rePullAllData failed");
                            }

                            // Code 1 reports success and 0 failure. On failure, onError posts the
                            // server code instead when the cause is a SyncServerException.
                            IndexedName indexedName = new IndexedName(result ? 1 : 0, "");
                            JZApp.getEBus().post(indexedName);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error("rePullAllData failed", e);

                            if (e instanceof SyncServerException) {
                                JZApp.getEBus().post(new IndexedName(((SyncServerException) e).errorCode, e.getMessage()));
                            } else {
                                JZApp.getEBus().post(new IndexedName(0, e.getMessage()));
                            }
                        }
                    });
        }
    }

    /**
     * Wipes the user's data on the server, or skips that step for unregistered users. It then
     * deletes local data including reminders, finds a user for a fresh request id and adds default
     * data to it. The app switches to that user and syncs it if registered.
     */
    private void cleanAllData(final User user) {
        // A fresh random id is sent as cuserId and later used with findUserByKey to fetch the
        // resulting user.
        final String requestId = UUID.randomUUID().toString();
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // Unregistered users skip the server call and go straight to the local wipe.
                    if (!user.isUserRegistered()) {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                        return;
                    }

                    Request request = new Request.Builder().url(ApiUrls.CLEAN_ALL_DATA)
                            .post(new FormBody.Builder()
                                    .add("oldUserId", user.getUserId())
                                    .add("cuserId", requestId).build()).build();
                    Response response = JZApp.getOkHttpClient().newCall(request).execute();
                    // A non-2xx status fails with the status code and body text. A 2xx reply with
                    // a code other than 1 fails with a SyncServerException.
                    if (response.isSuccessful()) {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        int code = jsonObject.optInt("code");
                        String desc = jsonObject.optString("desc");
                        if (code == 1) { //请求服务器清空数据成功
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new SyncServerException(code, desc));
                        }
                    } else {
                        subscriber.onError(new RuntimeException("request cleanAllData failed! ->"
                                + "code：" + response.code() + "; body："
                                + response.body().string()));
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                return clearLocal(aBoolean);
            }

            // The result is true whatever the delete count. A SQLException inside dropUserData
            // yields 0, and the chain goes on.
            public Boolean clearLocal(Boolean result) {
                //清空本地数据
                int count = dropUserData(user, false);
                logger.debug("cleanAllData delete count -> " + count);
                return true;
            }
        }).flatMap(new Func1<Boolean, Observable<User>>() {
            @Override
            public Observable<User> call(Boolean aBoolean) {
                return reloadUser(aBoolean);
            }

            public Observable<User> reloadUser(Boolean result) {
                return ServiceFactory.getInstance().getUserStatService().findUserByKey(getApplicationContext(), user, requestId);
            }
        }).map(new Func1<User, User>() {

            @Override
            public User call(User user) {
                return addDefaults(user);
            }

            public User addDefaults(User reloaded) {
                try {
                    // Checked exceptions from adding defaults are rethrown unchecked so they end
                    // the chain in onError.
                    GenerateDefaultUserData.addDefaultData(getApplicationContext(), reloaded);
                    return reloaded;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).subscribe(new Subscriber<User>() {
            @Override
            public void onNext(User user) {
                finishClean(user);
            }

            public void finishClean(User reloaded) {

                // Stores the user's id under the userId preference so getOrCreateUser finds it
                // later.
                AppUtils.setSp(getApplicationContext(), "userId", reloaded.getUserId());

                JZApp.setCurrentUser(reloaded);

                JZApp.getEBus().post(new UserMarker(reloaded));
                UserState userState = new UserState(reloaded);
                // This UserState is posted with hidden set to true, unlike the one posted by
                // syncUser.
                userState.setHidden(true);
                JZApp.getEBus().post(userState);

                // Only registered users are synced after the wipe.
                if (reloaded.isUserRegistered()) {
                    syncUser(reloaded, true);
                }
            }

            @Override
            public void onCompleted() {
                // Posted after the chain completes. CleanDataResultEvent uses code 1 for success,
                // a server code for SyncServerException, and 0 for other failures.
                JZApp.getEBus().post(new CleanDataResultEvent(1, null));
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof SyncServerException) {
                    JZApp.getEBus().post(new CleanDataResultEvent(((SyncServerException) e).errorCode, e.getMessage()));
                    logger.error("cleanAllData failed!->code=" + ((SyncServerException) e).errorCode, e);
                } else {
                    JZApp.getEBus().post(new CleanDataResultEvent(0, e.getMessage()));
                    logger.error("cleanAllData failed!", e);
                }
            }
        });
    }


    /**
     * Returns the id of the registered user syncUser last started, or null after onHandleIntent
     * has reset it.
     */
    public static String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * A checked exception that carries the server's code. Subscribers check for this type with
     * instanceof to pass the code into UserItem, IndexedName and CleanDataResultEvent events
     * instead of 0.
     */
    static class SyncServerException extends Exception {
        int errorCode;

        SyncServerException(int code, String desc) {
            super(desc);
            errorCode = code;
        }
    }
}

/*
 * Serves as the application object under Tinker's ApplicationLike and holds static state the rest
 * of the app shares: app context, main-thread Handler, worker Scheduler, event bus, OkHttp client,
 * current user and a pending Uri. onBaseContextAttached installs MultiDex, creates the UI Handler
 * and installs Tinker. onCreate then sets the context and builds the worker pool before the SDK,
 * HTTP and StrictMode setup and the domain check that use them. Several SDK inits run as
 * fire-and-forget Observables on the worker scheduler, and the domain check waits 30 seconds on
 * the UI Handler.
 */
package com.lormevio.accounting.jz;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.tinker.util.TinkerHelper;
import com.lormevio.accounting.tinker.util.TinkerLogImpl;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppInitializer;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventBus;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.NamedThreadFactory;
import com.lormevio.accounting.util.RemotePixelUtil;
import com.meiqia.core.d.m;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.Picasso;

import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.entry.ApplicationLike;
import com.youyu.yystat.StatReporter;
import com.youyu.yysharelib.ShareSdk;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JZApp extends ApplicationLike {

    /**
     * Set in onCreate; static getters called before that return null.
     */
    private static Context mContext;

    private static RefWatcher refWatcher;

    /**
     * volatile so that other threads see the client once initOkHttp publishes it.
     */
    private static volatile OkHttpClient sOkHttpClient;

    /**
     * volatile for the double-checked lazy load in getCurrentUser.
     */
    private static volatile User sCurrentUser;

    private static EventBus eventBus;

    /**
     * 60 MiB, which is 62,914,560 bytes, for the HTTP response cache.
     */
    private static final int HTTP_RESPONSE_DISK_CACHE_MAX_SIZE = 60 * 1024 * 1024;

    private static Uri mPendingUri;

    private static Handler sUIHandler;

    private static Scheduler workerScheduler;

    private Logger mLogger = new Logger();

    static {
        // Built when the class loads, so getEBus is non-null even before onCreate.
        eventBus = new EventBus();
    }

    public static Uri getPendingUri() {
        return mPendingUri;
    }

    public static void setPendingUri(Uri uri) {
        mPendingUri = uri;
    }

    public static RefWatcher getRefWatcher(Context context) {
        return refWatcher;
    }

    /**
     * Null until initOkHttp runs in onCreate.
     */
    public static OkHttpClient getOkHttpClient() {
        return sOkHttpClient;
    }

    @Deprecated
    public static void setOkHttpclient(OkHttpClient client) {
        sOkHttpClient = client;
    }

    /**
     * 返回当前用户如果没有的话也不生成
     */
    public static User getCurrentUserNoGenerate() {
        return sCurrentUser;
    }

    /**
     * 当前用户为空时通过 SyncService 获取或生成用户
     */
    public static User getCurrentUser() {
        // The double-checked lock lets only one caller start getOrCreateUser at a time. The user
        // is stored through setCurrentUser. The value returned below is set only if the Observable
        // emits before subscribe returns; otherwise it can still be null.
        if (sCurrentUser == null) {
            synchronized (JZApp.class) {
                if (sCurrentUser == null) {
                    com.lormevio.accounting.sync.SyncService.getOrCreateUser(mContext)
                            .subscribe(new rx.functions.Action1<User>() {
                                @Override
                                public void call(User user) {
                                    setCurrentUser(user);
                                }
                            });
                }
            }
        }
        return sCurrentUser;
    }

    public static void setCurrentUser(User user) {
        // Reports the user id to StatReporter before the user is published, and null when the user
        // is cleared.
        StatReporter.setUserId(getAppContext(), user == null ? null : user.getUserId(), null);
        sCurrentUser = user;
    }

    public static EventBus getEBus() {
        return eventBus;
    }

    public static Handler getDefaultUIHandler() {
        return sUIHandler;
    }

    public static Context getAppContext() {
        return mContext;
    }

    private static Runnable mDelaySyncRun;

    /**
     * Debounces sync requests for registered users. Each call cancels the pending runnable and
     * posts it again 5000 ms later, so calls at 0 s, 2 s and 4 s give one sync at 9 s. The
     * runnable is made once under the class lock and reads sCurrentUser when it runs, not when it
     * is posted.
     */
    public static void doDelaySync() {
        if (JZApp.getCurrentUser().isUserRegistered()) {
            if (mDelaySyncRun == null) {
                synchronized (JZApp.class) {
                    if (mDelaySyncRun == null) {
                        mDelaySyncRun = new Runnable() {
                            @Override
                            public void run() {
                                User user = sCurrentUser;
                                if (user != null) {
                                    SyncService.requestSync(getAppContext(), false, user.getUserId(), false);
                                }
                            }
                        };
                    }
                }
            }
            sUIHandler.removeCallbacks(mDelaySyncRun);
            sUIHandler.postDelayed(mDelaySyncRun, 5000);
        }
    }

    public static Scheduler workerScheduler() {
        return workerScheduler;
    }

    public static <T> Observable.Transformer<T, T> workerThreadChange() {
        // Work runs on the worker pool and results are delivered on the Android main thread;
        // unsubscribing also happens on the worker pool.
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> tObservable) {
                return tObservable.subscribeOn(JZApp.workerScheduler())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .unsubscribeOn(JZApp.workerScheduler());
            }
        };
    }

    public JZApp(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex must be installed before any class from a secondary dex loads. The Handler is
        // created here so it exists before onCreate, where initDomainConfig posts to it.
        MultiDex.install(base);
        sUIHandler = new Handler(Looper.getMainLooper());
        //tinker配置初始化
        TinkerHelper.init(this);
        //tinker重启之前准备工作
        TinkerHelper.prepare();
        //tinker开启debug模式
        TinkerHelper.setDebugEnabled(true);
        //重写tinker日志
        TinkerInstaller.setLogIml(new TinkerLogImpl());
        //tinker具体安装操作
        TinkerHelper.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        refWatcher = LeakCanary.install(getApplication());
        mContext = getApplication();
        // Two core threads, and at most processors + 1 threads (5 on a 4-core device), with a 20
        // ms keep-alive for extra threads. Because the LinkedBlockingQueue is unbounded, tasks
        // wait in the queue once both core threads are busy, and the pool does not grow past them.
        int num_cores = Runtime.getRuntime().availableProcessors() + 1;
        workerScheduler = rx.schedulers.Schedulers.from(new ThreadPoolExecutor(2, num_cores, 20,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(Process.THREAD_PRIORITY_BACKGROUND)));
        // initUmeng and initMq need workerScheduler and mContext, both set above; initOkHttp needs
        // mContext for its cache directory.
        initUmeng();
        initOkHttp();
        if (AppConfig.DEBUG) {
            // Debug builds only: all thread checks except disk reads, and all VM checks.
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectAll().permitDiskReads()
                        .build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectAll()
                        .build());
            }
        }
        AppInitializer.init(getApplication());
        initSkin();
        initDomainConfig();
        initMq();
        ShareSdk.init(BaseBuildInfo.CHANNEL, com.lormevio.accounting.tinker.app.AppConfig.wechatAppId, AppConfig.wechatAppSecret,
                AppConfig.qqAppId, AppConfig.qqAppKey);
    }

    private void initMq() {
        // MQConfig.init runs off the main thread; its callbacks only log, and any exception during
        // setup is caught and logged so start-up goes on. The Observable never emits, so a bare
        // subscribe() only starts the work.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    MQConfig.init(getAppContext(), "YOUR_MEIQIA_APP_KEY", new m() {
                        @Override
                        public void onSuccess(String s) {
                            mLogger.info("meiqia init success");
                        }

                        @Override
                        public void onFailure(int i, String s) {
                            mLogger.info("meiqia init failure");
                        }

                    });

                    MQConfig.isShowClientAvatar = true;
                    com.meiqia.core.a_2.a(AppConfig.DEBUG);
                } catch (Exception e) {
                    mLogger.info("meiqia init failure", e);
                }

            }
        }).subscribeOn(workerScheduler())
                .subscribe();

    }

    private void initUmeng() {
        // Same fire-and-forget pattern: channel and key come from AppUtils.getInfo and pass with
        // the context to com.b.b.c_2.a, and a failure is only logged.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    AppUtils.AppInfo info = AppUtils.getInfo(getAppContext());
                    com.b.b.c_2.a(new com.b.b.c_2.b_2(getAppContext(), info.getChannel(), info.getKey()));
                } catch (Exception e) {
                    mLogger.error("initUmeng failed!", e);
                }
            }
        }).subscribeOn(workerScheduler())
                .subscribe();

    }

    /**
     * 30,000 ms, used for the read and write timeouts; the connect timeout keeps the builder's
     * default.
     */
    private static final int TIME_OUT = 30 * 1000;

    private void initOkHttp() {
        // Builds the shared client once; a second call only logs a stack trace and keeps the first
        // client.
        if (sOkHttpClient != null) {
            Log.e("initOkHttp twice ???", "", new RuntimeException(""));
        } else {
            File httpCacheDirectory = null;
            File dir = getAppContext().getCacheDir();
            // The cache directory falls back from internal to external storage, and when both are
            // null the client gets no disk cache.
            if (dir == null) dir = getAppContext().getExternalCacheDir();
            if (dir != null) httpCacheDirectory = new File(dir, "httpCache");
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                    .addNetworkInterceptor(new okhttp3.Interceptor() {
                        @Override
                        public Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
                            // As a network interceptor, it adds these four build headers only to
                            // requests that reach the network; responses served from the cache
                            // bypass it.
                            return chain.proceed(chain.request().newBuilder()
                                    .addHeader("appVersion", BaseBuildInfo.APP_VERSION)
                                    .addHeader("tinker_id", BaseBuildInfo.TINKER_ID)
                                    .addHeader("patch_id", AppConfig.PATCH_ID)
                                    .addHeader("flavor", BaseBuildInfo.FLAVOR)
                                    .build());
                        }
                    })
                    .cache(httpCacheDirectory == null ? null : new okhttp3.Cache(httpCacheDirectory, HTTP_RESPONSE_DISK_CACHE_MAX_SIZE));
            //构建普通http请求配置
            OkHttpClient httpClient = builder.build();
            //构建为https配置
            sOkHttpClient = setSslFactory(builder).build();
            // Picasso gets httpClient, which was built before setSslFactory changed the builder.
            // Image downloads therefore keep the default certificate checks, while sOkHttpClient
            // accepts only chains rooted in the bundled certificate when setSslFactory succeeds.
            com.jakewharton.picasso.OkHttp3Downloader downloader = new com.jakewharton.picasso.OkHttp3Downloader(httpClient);
            Picasso.Builder picassoBuilder = new Picasso.Builder(getApplication())
                    .downloader(downloader);
            Picasso picasso = picassoBuilder.build();
            Picasso.setSingletonInstance(picasso);
        }
    }

    private void initSkin() {

    }

    //开启https配置
    private OkHttpClient.Builder setSslFactory(OkHttpClient.Builder builder) {
        // Loads the X.509 certificate from the raw resource andjz into an empty in-memory
        // KeyStore, then builds a TLS context whose trust manager takes it as the only root. Any
        // exception is logged and the builder is returned unchanged, so default certificate checks
        // then apply.
        try {
            Application context = getApplication();
            InputStream cerfile = context.getResources().openRawResource(R.raw.andjz);
            Certificate ca;
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                ca = certificateFactory.generateCertificate(cerfile);
            } finally {
                // The stream is closed even when parsing throws.
                cerfile.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty keystore; setCertificateEntry throws on a keystore
            // that was never loaded.
            keyStore.load(null);
            keyStore.setCertificateEntry("ca", ca);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp needs the X509TrustManager alongside the socket factory, so the first trust
            // manager is cast and passed with it.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
        } catch (Exception e) {
            Log.e("JZApp", e.toString());
        }
        return builder;
    }

    /**
     * Reads the whole response body into a String and rebuilds the response around a new body made
     * from it, because the original body can be read only once.
     */
    public class LogInterceptor implements okhttp3.Interceptor {
        public String tag = "LogInterceptor";

        @Override
        public Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
            chain.request();

            long t1 = System.currentTimeMillis();
            Response response = chain.proceed(chain.request());
            long t2 = System.currentTimeMillis();
            long duration = t2 - t1;
            okhttp3.MediaType mediaType = response.body().contentType();
            String content = response.body().string();
            return response.newBuilder()
                    .body(ResponseBody.create(mediaType, content))
                    .build();
        }
    }

    private static final long DC_DELAYED_TIME = 30 * 1000;

    /**
     * After DC_DELAYED_TIME, 30,000 ms, the main thread runs RemotePixelUtil.checkDomains for the
     * start path. On success the returned URL becomes the API domain through ApiUrls.updateDomain;
     * on failure only an error is logged.
     */
    private void initDomainConfig() {
        sUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RemotePixelUtil.checkDomains("/trade/start.go", new RemotePixelUtil.DomainCallback() {
                    @Override
                    public void onSuccess(String url) {
                        mLogger.info("udpate domain:" + url);
                        ApiUrls.updateDomain(url);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        mLogger.error("updateError:" + errorMsg);
                    }
                });
            }
        }, DC_DELAYED_TIME);
    }

}

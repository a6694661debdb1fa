package com.briroro.recorder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.briroro.recorder.base.report.auto.FBReportWorker;
import com.briroro.recorder.base.report.auto.PastaReportWorker;
import com.briroro.recorder.components.receivers.FenixReceiver;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序入口.
 */
public class FenixRecorderApplication extends Application {
    private static final String TAG = "FenixRecorderApplication";

    /**
     * Holds the Application itself. It is null until onCreate runs, including during
     * attachBaseContext, so getAppContext callers such as LanguageHelper must not run earlier.
     */
    private static Context appContext;

    private FenixReceiver receiver = new FenixReceiver();

    /**
     * Captured when this class is first loaded, which is before attachBaseContext and onCreate.
     */
    public static final long launchTimeMillis = System.currentTimeMillis();

    @Deprecated
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        try {
            // MMKV is set up before anything else, ahead of the AppSettings language lookup below.
            // If the native library cannot be loaded, the UnsatisfiedLinkError is only logged and
            // startup continues.
            String rootDir = MMKV.initialize(base);
            Logger.info(TAG, "onCreate: initialize root dir " + rootDir);
        } catch (UnsatisfiedLinkError e) {
            Logger.warn(TAG, "attachBaseContext: ", e);
        }
        // The saved language is applied at attach time, so the base context's resources already
        // use it before onCreate.
        super.attachBaseContext(LocaleContextWrapper.wrap(base, AppSettings.getInstance(base).getLanguage(null)));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that helpers called later in onCreate, such as applySavedLanguage through
        // LanguageHelper, can use getAppContext.
        appContext = this;

        // 初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        CrashReport.setIsDevelopmentDevice(getApplicationContext(), false);
        // 初始化BaseLibrary
        initBaseLibrary();
        // 创建新账号
        AccountLiveManager.createSyncAccount(this);
        // 线程管理工具初始化
        ThreadUtils.init();
        StoragePaths.init(this);
        // 分析报告
        AnalyticsReporter.init(this);
        // 埋点统计用户活跃
        EventTracker.getInstance(this).reportAlive();
        // 场景引导信息轮询
        SceneGuideManager.startPolling(getApplicationContext());

        // 每日统计任务
        DailyStatsReporter.scheduleDailyReport();

        // 半日定时任务
        scheduleHalfDayAlarm();

        // 周期性任务
        scheduleReportWorkers();

        // 首次启动标识符缓存
        AppSettings.getInstance(this).setFirstRunPending(false);
        AppSettings.getInstance(this).setLastVersionCode(-1);

        // 处理启动
        handleLaunch(AppSettings.getInstance(this).isFirstLaunch());

        if (AppSettings.getInstance(this).isUpdateCheckEnabled()) {
            new ContextHandler().handleContext(this);
        }

        // This only clears the flag; nothing else is done for a pending migration here.
        if (AppSettings.getInstance(this).isMigrationPending()) {
            AppSettings.getInstance(this).setMigrationPending(false);
        }

        // 初始化日志模块
        initLogging();
        // 应用保存的语言
        applySavedLanguage();

        // 初始化事件跟踪
        initEventTracking();

        // 初始化错误收集器
        initErrorCollector();

        // 检测应用支持的最大分辨率能力
        VideoCodecHelper.detectMaxResolution();

        // 初始化请求拦截器
        initRequestInterceptors();

        // 当android版本大于等于24时，注册监听网络环境连接
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerConnectivityReceiver();
        }

        // Returns at once in release mode; otherwise the report is posted to the main thread.
        reportFlavorIfNeeded(this);

        // 获取所在国家信息
        CountryUtil.getCountryCode(this);

        // 初始化主题
        ThemeManager.getInstance().init(this);
        ThemePrefs.getInstance(this).setThemeReady(true);
        ThemePrefs.getInstance(this).setThemeCustomized(true);
        ThemePrefs.getInstance(this).markNotiStyleUpdated();

    }


    /**
     * 周期性任务
     */
    private void scheduleReportWorkers() {
        // Both workers repeat every 3 * 60 * 60 * 1000 = 10,800,000 ms (3 hours) and have no
        // network requirement, so they also run offline.
        final Constraints dailyConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();

        final PeriodicWorkRequest dailyWorkRequest = new PeriodicWorkRequest.Builder(PastaReportWorker.class, 3 * 60 * 60 * 1000
                , TimeUnit.MILLISECONDS).setConstraints(dailyConstraints).build();

        final Constraints fDailyConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
        final PeriodicWorkRequest fDailyWorkRequest = new PeriodicWorkRequest.Builder(FBReportWorker.class, 3 * 60 * 60 * 1000
                , TimeUnit.MILLISECONDS).setConstraints(fDailyConstraints).build();

        // The no-argument getInstance throws if WorkManager was never initialized. In that case it
        // is initialized here with WorkManager's Configuration (fully qualified because
        // android.content.res.Configuration is imported).
        WorkManager workManager = null;
        try {
            workManager = WorkManager.getInstance();
        } catch (Exception e) {
        }
        if (workManager == null) {
            try {
                WorkManager.initialize(this, new androidx.work.Configuration.Builder().build());
            } catch (Exception e) {
                // If initialization fails, the enqueue below throws as well and is reported a
                // second time.
                AnalyticsReporter.reportCrash(new IllegalStateException(e));
            }
        }

        try {
            // REPLACE cancels and re-enqueues on every app start, so the 3-hour period restarts
            // from each launch.
            WorkManager.getInstance().enqueueUniquePeriodicWork("pastaReportRequest", ExistingPeriodicWorkPolicy.REPLACE, dailyWorkRequest);
            WorkManager.getInstance().enqueueUniquePeriodicWork("fReportWorkRequest", ExistingPeriodicWorkPolicy.REPLACE, fDailyWorkRequest);
        } catch (Exception e) {
            AnalyticsReporter.reportCrash(new IllegalStateException(e));
        }
    }

    /**
     * 初始化BaseLibrary
     */
    private void initBaseLibrary() {
        AppInfoUtils.CloudConfigBuilder cloudConfigBuilder = new AppInfoUtils.CloudConfigBuilder();
        cloudConfigBuilder.context = getApplicationContext();
        cloudConfigBuilder.debug = false;
        cloudConfigBuilder.env = "prod";
        cloudConfigBuilder.baseUrl = "https://baselibrarytest.s.service-host.example";
        cloudConfigBuilder.apiUrl = "https://r.api.service-host.example";
        cloudConfigBuilder.crashEnabled = false;
        cloudConfigBuilder.analyticsEnabled = false;
        AppInfoUtils.init(cloudConfigBuilder);

        // 初始化管道
        PipeManager.getInstance(this).initialize();
    }

    /**
     * 初始化错误收集器
     */
    private void initErrorCollector() {
        ErrorCollector.ErrorCollectorBuilder errorCollectorBuilder = new ErrorCollector.ErrorCollectorBuilder();
        errorCollectorBuilder.context = getApplicationContext();
        errorCollectorBuilder.enabled = true;
        // Exceptions and errors both go to reportCrash, and the message string of logError is
        // dropped. Info bundles are logged as an "other" event.
        ErrorCollector.init(errorCollectorBuilder, new ProcessLogger() {
            @Override
            public void logException(Throwable t) {
                AnalyticsReporter.reportCrash(t);
            }

            @Override
            public void logError(String s, Throwable throwable) {
                AnalyticsReporter.reportCrash(throwable);
            }

            @Override
            public void logInfo(Bundle bundle) {
                AnalyticsReporter.logEvent("other", bundle);
            }
        });
    }

    /**
     * 初始化事件跟踪
     */
    private void initEventTracking() {
        LiveGoalInfoSource.getInstance().addListener(new EmptyLiveGoalListener());
    }

    /**
     * 处理启动逻辑
     *
     * @param isFirstLaunch 是否首次启动
     */
    private void handleLaunch(boolean isFirstLaunch) {
        // 确保偏好设置就绪
        ensurePreferencesReady();

        // Install time bookkeeping and recordLaunch run only on first launch.
        // reportInstallInfoIfNew runs on every launch and guards itself.
        if (isFirstLaunch) {
            // 检查安装时间
            if (checkInstallTime()) {
                // 更新安装状态
                updateInstallState();
            }

            // 记录启动
            AppSettings.getInstance(this).recordLaunch();
            AppSettings.getInstance(this).setInstallReportPending(false);
        }

        // 上报安装信息
        reportInstallInfoIfNew();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved language is re-applied so the locale set through setLanguage survives the new
        // configuration.
        applySavedLanguage();
        Logger.info(TAG, "onConfigurationChanged:");
        PortraitModeGate.setOrientation(newConfig.orientation);
        LandscapeModeGate.setOrientation(newConfig.orientation);
        RecordManager.getInstance(this).onConfigurationChanged(newConfig);
        GifFloatWindowManager.onConfigurationChanged(newConfig);
        LiveFloatWindowManager.onConfigurationChanged(newConfig);
        PlatformManager.onOrientationChanged(newConfig);
        ScreenshotFloatManager.onConfigurationChanged(newConfig);
        // 画笔管理器方向变更处理
        BrushManager.onConfigurationChanged(newConfig);
        // 赞助悬浮窗管理器方向变更处理
        DonationMessageManager.onConfigurationChanged(newConfig);
        // 进度窗口管理器方向变更处理
        LiveGoalWindowController.onConfigurationChanged(newConfig);
        // 全局通知管理器方向变更处理
        GlobalNotifier.onConfigurationChanged(newConfig);
        // 赞助排行榜窗口管理器方向变更处理
        DonationRankWindowController.onConfigurationChanged(newConfig);
    }

    /**
     * 应用已保存的语言设置
     */
    private void applySavedLanguage() {
        String language = AppSettings.getInstance(this).getLanguage(null);
        if (language != null) {
            LanguageHelper.setLanguage(language);
        }
    }

    /**
     * 半日定时任务
     */
    private void scheduleHalfDayAlarm() {
        Intent intent = new Intent(getApplicationContext(), FenixReceiver.class);
        intent.setAction("action_half_day_task_trigger");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // 1000 * 60 * 60 * 12 = 43,200,000 ms, which still fits in an int before widening to long.
        long interval = 1000 * 60 * 60 * 12; // 间隔12小时执行一次
        try {
            // Cancelling first means each launch restarts the 12-hour countdown. The first trigger
            // is one interval from now, and failures are ignored so startup continues.
            alarmManager.cancel(pendingIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * 上报安装信息
     */
    private void reportInstallInfoIfNew() {
        // Users who are not new never send install info.
        if (!AppSettings.getInstance(this).isNewUser(getApplicationContext())) {
            if (BuildFlags.debugEnabled) {
                Logger.warn(TAG, "not new user, do not report install info");
            }
            return;
        }

        int retryCount = AppSettings.getInstance(this).getInstallRetryCount();
        // At most three attempts are made (counts 0, 1 and 2). The count rises before the report,
        // so an attempt that never finishes still uses one up. Without network, nothing is counted
        // and the next launch tries again.
        if (retryCount < 3) {
            // 网络可用时才进行上报
            if (NetworkUtils.isNetworkAvailable(this)) {
                // 增加重试计数
                AppSettings.getInstance(this).setInstallRetryCount(retryCount + 1);
                reportInstallInfo(getApplicationContext());
            }
        }
    }

    /**
     * 检查安装时间
     *
     */
    private boolean checkInstallTime() {
        // Returns false when system settings cannot be written, which skips updateInstallState.
        if (!SettingsStore.canWriteSettings(this)) {
            Logger.info(TAG, "Settings.System is not writable.");
            return false;
        }

        AppSettings.getInstance(this);
        long installTime = SettingsStore.getLong(this, "k_it", 0L);
        // A stored value of 0 means no install time has been saved yet.
        if (installTime == 0L) {
            // 第一次启动
            installTime = PackageUtils.getFirstInstallTime(this);
            AppSettings.getInstance(this);
            SettingsStore.putLong(this, "k_it", installTime);
        }

        Logger.info(TAG, "installTime : " + installTime);
        return true;
    }

    /**
     * 更新安装状态
     *
     */
    private void updateInstallState() {
        long savedInstallTime = SettingsStore.getLong(this, "k_it", 0L);
        int isStartupFlag = SettingsStore.getInt(this, "k_s", -1);
        Logger.info(TAG, "Saved installTime/isStartup : " + savedInstallTime + "/" + isStartupFlag);

        long firstInstallTime = PackageUtils.getFirstInstallTime(this);

        // In every branch that completes, "k_s" ends as 0, which the logs call hasStartup true. -1
        // means it was never written.
        if (firstInstallTime != savedInstallTime) {
            Logger.info(TAG, "update installTime & hasStartup info.");
            try {
                SettingsStore.putLong(this, "k_it", firstInstallTime);
                SettingsStore.putInt(this, "k_s", 0);
            } catch (Exception e) {
            }
        } else if (isStartupFlag == 0) {
            Logger.info(TAG, "hasStartup is true, report save path.");
        } else {
            Logger.info(TAG, "hasStartup is false, record hasStartup as true.");
            AppSettings.getInstance(this);
            SettingsStore.putInt(this, "k_s", 0);
        }
    }

    /**
     * 确保偏好设置就绪
     */
    private void ensurePreferencesReady() {
        if (!AppSettings.getInstance(this).isPreferencesReady()) {
            AppSettings.getInstance(this).initPreferences();
        }
    }

    /**
     * 上报安装信息
     * @param context 上下文对象
     */
    private void reportInstallInfo(Context context) {
        String referrer = AppSettings.getInstance(this).getReferrer();
        long curTime = System.currentTimeMillis();
        long firstInstallTime = PackageUtils.getFirstInstallTime(context);
        int delayTime = 0;
        // When there is no referrer and the install is under 67 s old (60,000 + 7,000 ms), the
        // report waits 67,000 ms. For example, an install 20 s ago reports about 87 s after
        // install.
        if (TextUtils.isEmpty(referrer) && curTime - firstInstallTime < DateUtils.MINUTE_IN_MILLIS + 7000) {
            delayTime = 60000 + 7000;
        }

        if (BuildFlags.debugEnabled) {
            Logger.info(TAG, "reportInstallInfo delay time: " + delayTime);
        }
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                int retryCount = AppSettings.getInstance(context).getInstallRetryCount();
                // A count of 4 marks a finished report, so later delayed runs stop here. Counts 1
                // to 3 still proceed.
                if(retryCount > 3) {
                    // 超过重试次数，表示当前用户安装信息已经被上报，不用继续进行上报
                    return;
                }
                // 获取APP签名与Gaid
                String sign = SignatureUtil.getSignatureChecksum(context);
                if (sign == null) {
                    sign = "";
                }
                String gaid = AdvertisingIdUtils.getAdvertisingId(context);
                if (gaid == null) {
                    gaid = "";
                }

                String deepLink = AppSettings.getInstance(context).getDeepLink();

                String referrer = AppSettings.getInstance(context).getReferrer();
                String installer = PackageUtils.getInstallerPackage(context, context.getPackageName());
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("install_time", firstInstallTime);
                    properties.put("sign", sign);
                    properties.put("lc", AppInfoUtils.getLocaleCode(context));
                    properties.put("referrer", referrer == null ? "" : referrer);
                    properties.put("deep_link", deepLink);
                    properties.put("deep_link_time", AppSettings.getInstance(context).getDeepLinkTime());
                    properties.put("deep_link_retry", retryCount);
                    // 获取Android Id
                    String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    properties.put("aid", aid);
                    properties.put("gaid", gaid);
                    properties.put("installer", installer != null ? installer : "");
                    // 上报安装信息
                    EventTracker.getInstance(context).reportEvent("install_info", properties);
                } catch (JSONException e) {
                    if (BuildFlags.debugEnabled) {
                        Logger.debug(TAG, e.getMessage());
                    }
                }
                // Set even after a JSONException, so a failed build of the event is not retried.
                AppSettings.getInstance(context).setInstallRetryCount(4);
                AppSettings.getInstance(context).setReferrer("");
            }
        }, delayTime);
    }

    /**
     * 初始化日志模块
     */
    private void initLogging() {
        LogBridge.setCallback(new LogCallback() {
            @Override
            public void onLog(String logLevel, String identity, String event) {
                Bundle bundle = new Bundle();
                bundle.putString("event", identity);
                bundle.putString("message", event);
                AnalyticsReporter.logEvent("other", bundle);
            }

            @Override
            public void onError(String identity, Exception exception) {
                AnalyticsReporter.reportCrash(exception);
            }
        });
        LogController.setEnabled(false);
    }

    private void initRequestInterceptors() {
        ReferrerDispatcher dispatcher = ReferrerDispatcher.getInstance();
        CompositeReferrerHandler linkHandlers = new CompositeReferrerHandler();
        linkHandlers.addHandler(new ActivityRouteMapper(this));
        linkHandlers.addHandler(new WebLinkHandler());
        linkHandlers.addHandler(new MailLinkHandler());
        linkHandlers.addHandler(new OtherSchemeLinkHandler());

        // Handlers are added in this order: route mapper first, then web, mail and other-scheme links.
        ChainRunner chainRunner = new ChainRunner(linkHandlers);
        dispatcher.addHandler(chainRunner);
    }

    /**
     * 注册网络变化监听
     */
    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // On O and newer, user-present joins it, and the package add/remove actions get a filter
        // of their own with the "package" data scheme (a filter with a scheme matches no intent
        // without data, such as the other two).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            filter.addAction(Intent.ACTION_USER_PRESENT);
            try {
                ApplicationInfo applicationInfo = getApplicationInfo();
                if (applicationInfo != null) {
                    Logger.warn(TAG, "both SDK and app target version are 26, dynamic register!");
                    IntentFilter packageFilter = new IntentFilter();
                    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    packageFilter.addDataScheme("package");
                    registerReceiver(receiver, packageFilter);
                }
            } catch (Exception e) {
                Logger.error("re", e.getMessage(), e);
            }
        }

        registerReceiver(receiver, filter);
    }

    /**
     * 上报flavor版本
     */
    private void reportFlavorIfNeeded(Context context) {
        if (DebugFlags.RELEASE_MODE) {
            return;
        }

        ThreadUtils.runOnMain(() -> reportFlavorVersion(context));
    }

    private static void reportFlavorVersion(Context context) {
        // Reported at most once, because the lock is marked only after the event is logged.
        if (StoreChannel.instance.getLock(context).isReported()) {
            return;
        }
        boolean available = StoreChannel.isStoreChannel(context);
        String operator = CountryUtil.getNetworkMcc(context.getApplicationContext());
        String language = "";
        Locale locale = LanguageHelper.getSystemLocale();
        if (locale != null) {
            language = locale.toString();
        }

        Bundle bundle = new Bundle();
        // 事件名
        bundle.putString("event", "flavor_version");
        // 设备运营商
        bundle.putString("operator", operator);
        // 语言
        bundle.putString("language", language);
        // 版本
        bundle.putInt("value", available ? 1 : 0);
        // 埋点统计
        AnalyticsReporter.logEvent("other", bundle);
        StoreChannel.instance.getLock(context).markReported();
    }
}

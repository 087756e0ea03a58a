/*
 * Starts the app's shared services and ties the XMPP connection to whether the app is on screen.
 * onCreate first checks whether it runs in the main process. Only there does it start log
 * collection, preferences, the database and data helpers, the chat context, the activity lifecycle
 * callbacks and MiPush registration. Every process installs a screen listener. The lifecycle
 * callbacks count started activities to detect moves to the foreground or background, and both
 * they and the screen listener connect or disconnect XMPP through XMPPService. None of them
 * connects XMPP when LoginActivity is the top or first-started activity.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.sns.SnsActivity;
import com.synetix.joywok.tools.logcollector.LogCollector;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.listener.ScreenListener;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.yochat.JWChatTool;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;
import java.util.Set;

public class MyApp extends MultiDexApplication {

    public boolean isRefreshSns = false;

    public SnsActivity snsActivity;
    /**
     * Built together with the application object, so it is bound to the looper of the thread that
     * constructed the application.
     */
    public Handler handler = new Handler();

    /**
     * One instance is kept so that the object registered in initApp is the same one unregistered
     * in onTerminate.
     */
    private MyActivityLifecycleCallbacks mActivityLifeCallback = new MyActivityLifecycleCallbacks();

    @Override
    public void onCreate() {
        super.onCreate();

        // Full initialization runs only in the main process; other processes of the same package
        // only log.
        if(isAppMainProcess()) {
            doMainProcessLaunch();
        } else {
            doChildProcessLaunch();
        }

        //监听锁屏
        ScreenListener lit=new ScreenListener(this);
        // Registered outside the process check, so every process of the app sets up its own screen
        // listener.
        lit.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onUserPresent() {
                // Fires after the device is unlocked. XMPP reconnects only when the app is in the
                // foreground and the top activity is not LoginActivity.
                Lg.i("onUserPresent/onUserPresent");
                //屏幕打开
                if (DeviceUtil.isRunningForeground(MyApp.this)) {
                    String activityName=DeviceUtil.getTopActivity(MyApp.this);
                    Lg.i("Activity--->" + activityName);
                    if(!activityName.equals(LoginActivity.class.getName())) {
                        XMPPService.startServiceAndConnectXMPP(MyApp.this);
                        Lg.i("屏幕打开，链接XMPP" +activityName);
                    }
                }
            }

            @Override
            public void onScreenOn() {
                Lg.i("onScreenOn/onScreenOn");
            }

            @Override
            public void onScreenOff() {
                Lg.i("onScreenOff/onScreenOff");
                //屏幕关闭
                if (ScreenListener.isScreenOn && DeviceUtil.isRunningForeground(MyApp.this)){
                    String activityName=DeviceUtil.getTopActivity(MyApp.this);
                    Lg.i("Activity--->"+LoginActivity.class.getName()+"#####"+activityName);
                    if(!activityName.equals(LoginActivity.class.getName())) {
                        //不是登录页面才能断开xmpp
                        XMPPService.startServiceForDisconnectXMPP(MyApp.this);
                        Lg.i("锁屏，断开XMPP"+activityName);
                    }
                }
            }
        });
    }

    private void doMainProcessLaunch() {
        Lg.i("MyApp onMainProcessLaunch...");
        LogCollector.init(getApplicationContext());
        initApp();
        initXiaoMiPush();
    }

    private void doChildProcessLaunch() {
        Lg.i("MyApp onChildProcessLaunch...");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only the main process registered the callbacks in initApp, so only it unregisters them.
        if(isAppMainProcess()) {
            unregisterActivityLifecycleCallbacks(mActivityLifeCallback);
        }
        Lg.i("MyApp onTerminate...");
    }

    private void initApp() {
        registerActivityLifecycleCallbacks(mActivityLifeCallback);
        Preferences.init(this);
        JWDBHelper.initDBHelper(this);
        JWDataHelper.initDatahelper(this);
        JWChatTool.setContext(this);
    }

    private void initXiaoMiPush() {
        Lg.i("MyApp init MiPush...");
        // The custom logger is installed before registerPush, so the SDK's registration logs
        // already go through Lg.
        initMiPushLog();

        String pushId = getString(R.string.mi_push_app_id);
        String pushKey = getString(R.string.mi_push_app_key);

        MiPushClient.registerPush(this, pushId, pushKey);
    }

    /**
     * Returns true only if the running-process list holds an entry with this process's pid whose
     * name equals the package name. A secondary process has a different name, such as
     * package:remote, so it gets false. A pid that is missing from the list also gives false.
     */
    private boolean isAppMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;

    }

    private void initMiPushLog() {
        // Forwards each MiPush SDK log call to Lg.d with a prefix; a Throwable is appended only as
        // its string form.
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                Lg.d("mi push log/setTag/" + tag);
            }

            @Override
            public void log(String content, Throwable t) {
                Lg.d("MiPush log/log1/" + content + "/" + t);
            }

            @Override
            public void log(String content) {
                Lg.d("MiPush log/log2/" + content);

            }
        };
        Logger.setLogger(this, newLogger);
    }

    class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Number of activities that are started but not yet stopped. Android starts the next
         * activity before it stops the previous one, so going from A to B runs 1, 2, 1 and never
         * reaches 0; only leaving the app brings it to 0.
         */
        private int mStartedCount = 0;

        public boolean isAppVisible() {
            return mStartedCount > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

            ++mStartedCount;

            // The step from 0 to 1 means the app came to the foreground. XMPP connects, unless
            // that first activity is LoginActivity, in which case XMPP is disconnected instead.
            if (mStartedCount == 1) {
                if(DeviceUtil.isRunningForeground(MyApp.this)) {
                    if(activity instanceof LoginActivity) {
                        XMPPService.startServiceForDisconnectXMPP(MyApp.this);
                    } else {
                        //go to foreground
                        XMPPService.startServiceAndConnectXMPP(MyApp.this);
                    }

                    Lg.i("ActivityLifecycleCallbacks/onActivityStarted/come to foreground...");
                }
            }
            Lg.d("ActivityLifecycleCallbacks/onActivityStarted/" + activity.getClass().getName() + "/" + mStartedCount);
        }

        @Override
        public void onActivityStopped(Activity activity) {

            --mStartedCount;

            // The step to 0 means no activity is visible. The disconnect also requires DeviceUtil
            // to report that the app is not running in the foreground.
            if (mStartedCount == 0) {
                if(!DeviceUtil.isRunningForeground(MyApp.this)) {
                    //go to background
                    XMPPService.startServiceForDisconnectXMPP(MyApp.this);
                    Lg.i("ActivityLifecycleCallbacks/onActivityStopped/go to background...");
                }
            }
            Lg.d("ActivityLifecycleCallbacks/onActivityStopped/" + activity.getClass().getName() + "/" + mStartedCount);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Each resume overwrites the front activity held by JWDataHelper, so it always holds
            // the most recently resumed activity.
            JWDataHelper.shareDataHelper().setFrontActivity(activity);
            Lg.d("ActivityLifecycleCallbacks/onActivityResumed/" + activity.getClass().getName() + "/" + mStartedCount);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Lg.d("ActivityLifecycleCallbacks/onActivityPaused/" + activity.getClass().getName() + "/" + mStartedCount);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Requests a garbage collection after each activity is destroyed; the runtime is free
            // to ignore the request.
            System.gc();
        }
    }

    /**
     * True while at least one activity is started. It is always false in a non-main process, where
     * the callbacks are never registered.
     */
    public boolean isAppVisible() {
        return mActivityLifeCallback.isAppVisible();
    }

    /**
     * Returns the versionName of the context's package, or an empty string when the lookup throws
     * NameNotFoundException.
     */
    public static String getAppVerson(Context context) {
        String result = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Marks the application enabled without killing it, reads its meta-data bundle, logs each key
     * and value, and puts a test entry into that bundle object.
     */
    private void testModifyAppMetedata() {
        Bundle appMeta = null;
        try {
            PackageManager pm = getPackageManager();
            pm.setApplicationEnabledSetting(getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            ApplicationInfo ainfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appMeta = ainfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Lg.d("MyApp/onCreate/appMeta/" + appMeta);
        Set<String> keys = appMeta.keySet();
        for (String s :
                keys) {
            Lg.d("MyApp/onCreate/appMeta/k:v/" + s + "/" + appMeta.get(s));

        }
        appMeta.putString("my_test_key", "my_test_value");
    }


}

/*
 * Collects crash logs stored as files and uploads them to the server one file at a time. init must
 * run first: it keeps the context and installs the crash handler once, and upload does nothing
 * without that context. upload checks connectivity and the Wi-Fi-only option, then hands each file
 * in the crash log directory to uploadLogFile, which reads it, adds device and user details, and
 * posts it through JWDataHelper. A file is deleted only when the server reports status code 0, so
 * failed uploads stay on disk for the next upload call.
 */
package com.synetix.joywok.tools.logcollector;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.logcollector.capture.CrashHandler;
import com.synetix.joywok.tools.logcollector.capture.LogFileStorage;
import com.synetix.joywok.tools.logcollector.utils.LogCollectorUtility;
import com.synetix.joywok.util.Lg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

public class LogCollector {
    private static Context mContext;
    /**
     * Once true, later init calls return early and the crash handler is not installed again; a
     * null context leaves it false.
     */
    private static boolean isInit = false;
    private static final String TAG = LogCollector.class.getName();

    public static void init(Context c) {
        if (c == null || isInit) {
            return;
        }

        mContext = c;

        CrashHandler crashHandler = CrashHandler.getInstance(c);
        crashHandler.init();
        isInit = true;
    }

    public static void upload(boolean wifiOnly) {
        Lg.i("LogCollector/upload/" + wifiOnly);
        if (mContext == null) {
            Log.d(TAG, "please check if init() or not");
            return;
        }

        // With no connection at all, nothing is sent and the files stay for a later call.
        if (!LogCollectorUtility.isNetworkConnected(mContext)) {
            return;
        }

        boolean isWifiMode = LogCollectorUtility.isWifiConnected(mContext);
        if (wifiOnly && !isWifiMode) {
            // 当仅在WIFI连接下才能上传的时候，不允许在其他传输模式下上传LOG日志
            return;
        }

        // 处理内部存储中的日志文件
        File crashLogDir = LogFileStorage.getInstance(mContext).getCrashLogDir();
        if (crashLogDir == null) {
            return;
        }

        // 逐个逐个的解析通过网络发送出去
        File[] files = crashLogDir.listFiles();
        // Each file gets its own request, and the isFile check skips subdirectories.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.exists() && file.isFile()) {
                uploadLogFile(file);
            }
        }
    }

    private static void uploadLogFile(final File file) {
        // An empty or unreadable file gives an empty string and is skipped without being deleted.
        String logStr = readToString(file);

        if (TextUtils.isEmpty(logStr)) {
            return;
        }

        Runtime runtime = Runtime.getRuntime();
        // For example, a maxMemory of 268435456 bytes gives 256, sent as "256M".
        String memory = ((int) runtime.maxMemory() / 1024 / 1024) + "M";
        String lang = Locale.getDefault().getLanguage();
        String url = "/api2/log/upload?";

        JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
        if (dataHelper == null) {
            return;
        }

        JMUser user = dataHelper.getUser();

        // Hashtable rejects null values with a NullPointerException, which is why the package and
        // user entries fall back to placeholder strings.
        Hashtable<String, String> params = new Hashtable<String, String>();
        // 当前app的包名
        params.put("packageId", mContext == null ? "null" : mContext.getPackageName());
        // 用户信息
        params.put("user", user == null ? "user is null" : user.name);
        // 系统语言
        params.put("lang", lang);
        // 内存大小
        params.put("memory", memory);
        // 这是关键的Log日志
        params.put("crashlog", logStr);
        params.put("os", "Android");
        // 版本信息
        params.put("version", LogCollectorUtility.getVerName(mContext));

        // The call returns before the response arrives; the callbacks run later and capture the
        // final file, so the right one is deleted.
        dataHelper.putJWData(url, params, null, null, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                Lg.i("LogCollector/upload/onSuccessJson/...");
                // The parsed status is expected under the "JMStatus" key; a missing status or any
                // nonzero code keeps the file.
                JMStatus status = (JMStatus) data.get("JMStatus");
                if (status != null && status.code == 0) {
                    // 上传成功，删除文件
                    file.delete();
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                // A failure only logs, so the file is kept and retried on the next upload.
                Lg.i("LogCollector/upload/onFail/...");
            }
        });
    }

    /**
     * Reads the whole file in one call, decoded in the platform charset; on an I/O error while
     * reading it returns an empty string.
     */
    public static String readToString(File file) {
        // The length is narrowed to int for the buffer size, and a zero-length file yields an
        // empty string.
        Long filelength = file.length();
        byte[] filecontent = new byte[filelength.intValue()];
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(filecontent);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return new String(filecontent);
    }
}

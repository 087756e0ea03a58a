/*
 * Lazily created singleton that owns the crash log directory under the app's internal files dir
 * and writes each log string to its own file there. getCrashLogDir creates the directory on
 * demand, so callers and saveLogFile2Internal can use it without setting it up first.
 */
package com.synetix.joywok.tools.logcollector.capture;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * File提供给外部用户获取指定目录的接口，比如Log存储的目录
 *
 * 用表示CRASH日志的文件类。包括一些获取文件路径以及保存LogString到文件操作。
 *
 */
public class LogFileStorage {
	private static LogFileStorage sInstance;

	private Context mContext;

	private static final String CHARSET = "UTF-8";
	public static final String LOG_SUFFIX = ".log";

	private LogFileStorage(Context ctx) {
		// The application context is kept so the singleton does not hold on to the caller's
		// activity or service.
		mContext = ctx.getApplicationContext();
	}

	/**
	 * 获取LogStorage操作文件工具对象
	 */
	synchronized public static LogFileStorage getInstance(Context ctx) {
		// A null context returns null without creating the instance, so callers must check.
		if (ctx == null) {
			return null;
		}
		if (sInstance == null) {
			sInstance = new LogFileStorage(ctx);
		}
		return sInstance;
	}

	/**
	 * 保存Log日志到内部存储的日志文件夹。
	 * 
	 * @return true:保存成功；false:保存失败。
	 */
	public boolean saveLogFile2Internal(String logString) {
		try {
			// The name is the current time in ms, for example 1234567890123.log; because the
			// stream appends, two saves in the same millisecond land in one file.
			String fileName = System.currentTimeMillis() + LOG_SUFFIX;
			File logFile = new File(getCrashLogDir(), fileName);
			FileOutputStream fos = new FileOutputStream(logFile, true);
			try {
				fos.write(logString.getBytes(CHARSET));
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * crash log所在的文件目录。
	 */
	public File getCrashLogDir() {
		File dir = new File(mContext.getFilesDir(), "crashLog");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

}

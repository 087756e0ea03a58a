/*
 * Formatting helpers for millisecond timestamps that use the pattern constants below and the
 * device's default time zone.
 */
package com.synetix.joywok.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtil {

	// 时间格式如下
	public static final String Format_01 = "yyyy-MM-dd HH:mm:ss";
	public static final String Format_02 = "yyyy-MM-dd";
	public static final String Format_05 = "HH:mm:ss";
	public static final String Format_06 = "HH:mm";
	public static final String Format_03 = "MM-dd HH:mm:ss";
	
	/**
	 * 毫秒转时间格式
	 */
	public static String fromatMillisecond(String format, long millSec) {
		// The pattern is parsed on each call, and an invalid pattern throws
		// IllegalArgumentException.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		long curTime = millSec;
		return formatter.format(curTime);
	}
	
	/**
	 * 是否是上午
	 */
	public static boolean isAm(long millSec) {
		Calendar currentCalendar = Calendar.getInstance();
    	currentCalendar.setTimeInMillis(millSec);
    	// Hours 0 through 11 count as AM, so midnight is AM and noon is not.
    	return currentCalendar.get(Calendar.AM_PM) == Calendar.AM;
	}
}

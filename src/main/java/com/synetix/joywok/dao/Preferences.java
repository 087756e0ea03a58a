/*
 * Wraps one private SharedPreferences file with static typed getters and setters. init must run
 * once, with the app object, before any other call, because every method reads the static sp
 * field.
 */
package com.synetix.joywok.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.synetix.joywok.MyApp;

/**
 * The app's saved settings and the saved account, in one SharedPreferences file.
 */
public class Preferences {
    private static final String FILE_NAME = "joywok_preferences";
    /**
     * Set only by init; any call before it throws NullPointerException on this null field.
     */
    private static SharedPreferences sp;

    public static class KEY {
        public static final String USER_NAME = "user_name";
        public static final String NAME = "name";
        public static final String PASSWORD = "password";
        public static final String USER_ID = "user_id";
        public static final String AVATAR = "avatar";
        public static final String IS_FIRST = "is_first";
        public static final String NOTIFY = "notify";
        public static final String VIBRATE = "vibrate";
        public static final String TOKEN = "token";
        public static final String LAST_LOGIN_SUCCESS = "last_login_success";
    }

    public interface BatchSave {
        void doSave(SharedPreferences.Editor editor);
    }

    public static void init(MyApp app) {
        sp = app.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public static int getInteger(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public static void saveString(String key, String value) {
        // commit writes to disk before returning, so the value is stored once the call ends, at
        // the cost of disk work on the calling thread.
        sp.edit().putString(key, value).commit();
    }

    public static void saveBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    public static void saveInteger(String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    /**
     * Lets a caller put several keys through one editor, so they are written together by a single
     * commit instead of one per key.
     */
    public static void saveBatchDatas(BatchSave batch) {
        SharedPreferences.Editor editor = sp.edit();
        batch.doSave(editor);
        editor.commit();
    }

    public static String loadPassword() {
        // With no saved password an empty string comes back, not null.
        return sp.getString(KEY.PASSWORD, "");
    }
}

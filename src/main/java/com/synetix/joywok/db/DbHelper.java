/*
 * Manages the Joywok.db SQLite database through an ORMLite open helper, keeping one shared
 * instance in a static field and two lazily fetched DAOs for chat contacts and chat messages. When
 * the database is first created it builds both tables and seeds a system contact. Callers get the
 * helper from init or getInstance, then use the DAO getters. They finish with release or close,
 * which drop the shared instance and cached DAOs so the next getInstance builds a fresh helper.
 */
package com.synetix.joywok.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class DbHelper extends OrmLiteSqliteOpenHelper {
    private final static String DATABASE_NAME = "Joywok.db";
    private final static int DATABASE_VERSION = 2;

    /**
     * Null until init runs, and set back to null by close.
     */
    private static DbHelper sDbHelper = null;
    /**
     * Filled on first request by the getters below and cleared by close.
     */
    private Dao<YoChatContact, Integer> yoChatContactDao = null;
    private Dao<YoChatMessage, Integer> yoChatMessageDao = null;

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The check and assignment sit in one synchronized block, so two concurrent init calls cannot
     * both construct a helper.
     */
    public synchronized static void init(Context context) {
        if (sDbHelper == null || !sDbHelper.isOpen()) {
            sDbHelper = new DbHelper(context);
        }
    }

    public static void release() {
        if (sDbHelper != null && sDbHelper.isOpen()) {
            sDbHelper.close();
        }
    }

    /**
     * 如果数据库关闭的话，是不支持重启的，需要重新初始化
     */
    public static DbHelper getInstance(Context context){
        // Only null is checked; a helper shut through close is already null here and is rebuilt.
        if(sDbHelper == null){
            DbHelper.init(context);
        }
        return sDbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // Tables come first because the system contact insert below needs the contact table.
            TableUtils.createTable(connectionSource, YoChatContact.class);
            TableUtils.createTable(connectionSource, YoChatMessage.class);
            createSysContactOnCreate();
        } catch (SQLException e) {
            Lg.e("DbHelper/Can't create database/" + e.getMessage());
            // Rethrown unchecked so a failed table creation propagates out to whoever opened the
            // database.
            throw new RuntimeException(e);
        }
    }

    /**
     * Nothing runs on a version change, so tables created under an older version are left as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    @Override
    public void close() {
        if (isOpen()) {
            super.close();
        }
        // Without these resets, getInstance and the DAO getters would hand back objects tied to
        // the closed connection.
        sDbHelper = null;
        yoChatContactDao = null;
        yoChatMessageDao = null;
    }

    /**
     * Messages are emptied first; each delete has its own try, so one failure does not stop the
     * other. The unconditional contact delete also removes the seeded system contact.
     */
    public void cleanAllData() {
        try {
            getYoChatMessageDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            getYoChatContactDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite looks the DAO up once, and later calls return the cached one.
     */
    public Dao<YoChatContact, Integer> getYoChatContactDao() throws SQLException {
        if (yoChatContactDao == null) {
            yoChatContactDao = getDao(YoChatContact.class);
        }
        return yoChatContactDao;
    }

    public Dao<YoChatMessage, Integer> getYoChatMessageDao() throws SQLException {
        if (yoChatMessageDao == null) {
            yoChatMessageDao = getDao(YoChatMessage.class);
        }
        return yoChatMessageDao;
    }

    /**
     * Errors are only printed, so onCreate still completes when this row cannot be inserted.
     */
    private void createSysContactOnCreate(){
        try {
            Dao<YoChatContact, Integer>  dao = getYoChatContactDao();
            YoChatContact con = new YoChatContact();
            // messageFromJID and messageBody have NOT NULL columns: the system contact starts with
            // no message, from itself.
            con.bareJID = Config.IM_SYSTEM;
            con.messageFromJID = Config.IM_SYSTEM;
            con.messageBody = "";
            dao.create(con);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs every contact, then every message, as its id plus Gson JSON. A query failure skips all
     * remaining output.
     */
    public void checkData(){
        Gson gson = new Gson();
        YoChatContact contact;
        List<YoChatContact> list;
        try {
            Dao<YoChatContact, Integer> dao = getYoChatContactDao();
            list = dao.queryForAll();
            for (Iterator<YoChatContact> iterator = list.iterator(); iterator.hasNext(); ) {
                contact = iterator.next();
                Lg.d("YoChatContact/" + contact.id + "/" + gson.toJson(contact));
            }

            Dao<YoChatMessage, Integer> messageDao = getYoChatMessageDao();
            List<YoChatMessage> list2 = messageDao.queryForAll();
            YoChatMessage msg;
            for (Iterator<YoChatMessage> iterator = list2.iterator(); iterator.hasNext(); ) {
                msg = iterator.next();
                Lg.d("YoChatMessage/" + msg.id + "/" + gson.toJson(msg));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Integer codes for kinds of push message, plus a check for which kinds notify when they arrive.
 */
package com.synetix.joywok.push;

/**
 * 推送注册 key对应表
 */

class MsgKey {
    public static final int SYS = 1;
    public static final int APP_AS = 2;
    public static final int FILE = 3;
    public static final int FILE_COMMENT = 4;
    public static final int GROUP = 6;
    public static final int TASK = 7;
    public static final int MAIL_RECEIVE = 15;
    public static final int CHAT = 16;
    public static final int CHAT_VIDEO_TWO = 17;
    public static final int CHAT_AUDIO_TWO = 18;
    public static final int CHAT_AUDIO_MUT = 19;
    public static final int MAIL_COMMENT = 20;
    public static final int MAIL_SHARE = 21;
    public static final int NET_WORK_INVITE = 110;


    private static int[] NOTIFY_ON_ARRIVED_KEYS = new int[]{
            APP_AS, FILE, FILE_COMMENT, GROUP, TASK, MAIL_RECEIVE, CHAT, MAIL_COMMENT, MAIL_SHARE, NET_WORK_INVITE};

    /**
     * A linear scan of NOTIFY_ON_ARRIVED_KEYS. For example, notifyOnArrived(16) is true for CHAT,
     * while SYS (1), the call codes 17 to 19 and any unknown key return false.
     */
    public static boolean notifyOnArrived(int key) {
        boolean result = false;
        for (int nKey : NOTIFY_ON_ARRIVED_KEYS) {
            if (nKey == key) {
                result = true;
                break;
            }
        }
        return result;
    }

}

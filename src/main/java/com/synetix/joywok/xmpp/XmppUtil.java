package com.synetix.joywok.xmpp;

/**
 * xmpp 工具类。
 */

public class XmppUtil {
    /**
     * 通过uid拼接用户的jid
     */
    public static String getJIDFromUid(String uid) {
        // A JID is uid@domain, e.g. "42" becomes "42@im-host.example".
        String jid = uid + "@" + "im-host.example";
        return jid;
    }
}

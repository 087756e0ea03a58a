package com.synetix.joywok.xmpp;

import com.synetix.joywok.cfg.Config;

/**
 * xmpp 工具类。
 */

public class XmppUtil {
    /**
     * 通过uid拼接用户的jid
     */
    public static String getJIDFromUid(String uid) {
        // A JID is uid@domain, e.g. "42" becomes "42@" + Config.IM_DOMAIN.
        String jid = uid + "@" + Config.IM_DOMAIN;
        return jid;
    }
}

/*
 * Local Binder through which bound clients reach XMPPService. Only disconnectXMPP goes through the
 * stored service instance. Every other method works on the static XMPPService.getConnection() and
 * takes the roster and multi-user-chat manager that Smack keeps per connection. The methods are
 * protected, so XmppBindHelper reaches them because it is in the same package.
 */
package com.synetix.joywok.xmpp;

import android.os.Binder;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

/**
 * Activity与Service间的通信Binder
 */
public class XmppBinder extends Binder {

    /**
     * Only disconnectXMPP uses this field; the other methods reach the connection statically.
     */
    private XMPPService mXmppService = null;

    public XmppBinder(XMPPService xmppService) {
        mXmppService = xmppService;
    }

    protected  void disconnectXMPP() {
        mXmppService.disconnectXMPP();
    }

    protected  XMPPConnection getXmppConnection() {
        return XMPPService.getConnection();
    }

    protected  Roster getRoster() {
        return Roster.getInstanceFor(XMPPService.getConnection());
    }

    protected  MultiUserChat getMultiUserChat(String roomId) {
        return MultiUserChatManager.getInstanceFor(XMPPService.getConnection()).getMultiUserChat(roomId);
    }

    protected void sendPacket(Message message) throws SmackException.NotConnectedException {
        XMPPService.getConnection().sendPacket(message);
    }

    protected void sendStanza(Message message) throws SmackException.NotConnectedException {
        XMPPService.getConnection().sendStanza(message);
    }

}

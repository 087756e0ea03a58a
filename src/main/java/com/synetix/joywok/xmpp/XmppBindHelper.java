/*
 * Binds a caller's Context to XMPPService and forwards XMPP calls through the XmppBinder the
 * service hands back. bind() only starts an asynchronous bind. The ServiceConnection later stores
 * the binder and notifies the listener. Until that happens, each forwarding method except
 * getXmppConnection logs an error and returns false or null. unbind() releases the binding that
 * bind() made.
 */
package com.synetix.joywok.xmpp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.synetix.joywok.util.Lg;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 用于activity与xmpp service的服务绑定、解绑和通讯
 */
public class XmppBindHelper {

    /*服务绑定连接监听器*/
    public interface ServiceConnectListener{
        void onConnected();
        void onDisconnected();
    }

    /**
     * Used to bind and unbind, and to put the caller's class name into the error logs.
     */
    private Context mContext = null;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every forwarding
     * method checks it first.
     */
    private XmppBinder mXmppBinder = null;

    private ServiceConnectListener mConnListener = null;

    /**
     * Android calls onServiceDisconnected only when the bound service is lost, not when unbind()
     * is called. The cast to XmppBinder throws ClassCastException if the service returns any other
     * IBinder.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mXmppBinder = (XmppBinder) service;

            if (mConnListener != null) {
                mConnListener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mXmppBinder = null;

            if (mConnListener != null) {
                mConnListener.onDisconnected();
            }
        }
    };

    public XmppBindHelper(Context context, ServiceConnectListener connectListener) {
        mContext = context;
        mConnListener = connectListener;
    }

    /**
     * Replaces the listener, so only connect and disconnect events that happen later reach the new
     * one.
     */
    public void setConnectListener(ServiceConnectListener connectListener) {
        mConnListener = connectListener;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later through
     * mServiceConnection, not when this call returns.
     */
    public void bind() {
        Intent intent = new Intent(mContext, XMPPService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Android throws IllegalArgumentException if this connection is not currently bound, so this
     * works only after a matching bind().
     */
    public void unbind() {
        mContext.unbindService(mServiceConnection);
    }


    /*
    通过binder向XmppService调用方法
     */
    public boolean disconnectXMPP() {
        if(mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return false;
        } else {
            mXmppBinder.disconnectXMPP();
        }
        // True only means the call was forwarded, not that the disconnect has finished.
        return true;
    }
    public  Roster getRoster() {
        Lg.d("XmppBindHelper/getRoster/...");
        if(mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return null;
        } else {
            return mXmppBinder.getRoster();
        }
    }
    public  MultiUserChat getMultiUserChat(String roomId) {
        if(mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return null;
        } else {
            return mXmppBinder.getMultiUserChat(roomId);
        }
    }
    /**
     * NotConnectedException from the connection propagates to the caller. True only means the
     * message was handed to the connection, not that it was delivered.
     */
    public boolean sendPacket(Message message) throws SmackException.NotConnectedException {
        if(mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return false;
        } else {
            mXmppBinder.sendPacket(message);
        }
        return true;
    }
    public boolean sendStanza(Message message) throws SmackException.NotConnectedException {
        if(mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return false;
        } else {
            mXmppBinder.sendStanza(message);
        }
        return true;
    }
    /**
     * An unbound helper still falls back to the static XMPPService.getConnection(), which is also
     * what the binder returns. The result is therefore the same either way, and the error log is
     * the only difference.
     */
    public  XMPPConnection getXmppConnection() {
        if(mXmppBinder == null) {
            Lg.e(mContext.getClass().getSimpleName() + " has not bind to xmpp service !!!");
            return XMPPService.getConnection();
        } else {
            return mXmppBinder.getXmppConnection();
        }
    }
}

/*
 * Runs an Android service that owns one static XMPP connection and handles the messages that
 * arrive on it. Smack is configured once in onCreate. After that, each start intent's mode extra,
 * or a bind with no live connection, decides whether to connect or disconnect. connectXMPP checks
 * the stored credentials and then runs syncConnXmpp on a worker thread. syncConnXmpp replaces any
 * earlier connection and attaches receiveListener and connListener. receiveListener unwraps
 * carbons, classifies the sender by JID, passes extensions to handlers, stores message bodies and
 * may call notifyMessage. While the app is in the foreground, connListener schedules a keepalive
 * on the shared Timer.
 */
package com.synetix.joywok.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMNotice;
import com.synetix.joywok.data.JMNotification;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.JsonExtension;
import com.synetix.joywok.yochat.MUCActivity;
import com.synetix.joywok.yochat.NoticeActivity;
import com.synetix.joywok.yochat.PubsubActivity;
import com.synetix.joywok.yochat.StatusExtension;

import java.io.Reader;
import java.io.Writer;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PlainStreamElement;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.parsing.UnparsablePacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

/**
 * Keeps the XMPP connection and handles incoming messages.
 */
public class XMPPService extends Service
{
    /**
     * Used by updata to refresh the application account list.
     */
    JWDataHelper helper = JWDataHelper.shareDataHelper();
	/**
	 * Class for clients to access.
	 */
	public class XMPPServiceBinder extends Binder
	{
		/**
		 * Returns the enclosing service instance itself.
		 */
		public XMPPService getService()
		{
			return XMPPService.this;
		}
	}

	/**
	 * Sends Smack's raw traffic log to Lg; prepareXMPP creates it through a debugger factory only
	 * when Config.PRINT_SMACK_DEBUG_LOG is set.
	 */
	class MySmackDebugger extends AndroidDebugger
	{
		public MySmackDebugger( XMPPConnection connection,
								Writer writer,
								Reader reader )
		{
			super( connection, writer, reader );
		}

        @Override
		protected void log( String logMessage )
		{
			Lg.d("MySmackDebugger/" + logMessage);
		}
	}



	/**
	 * Key of the int extra that holds one of the START_MODE_* values; onStartCommand reads it.
	 */
	private final static String INTENT_EXTRA_START_MODE = "service_start_mode";

	/** start the service and connect xmpp */
	private final static int START_MODE_CONNECT_XMPP = 1;
	/** start the service without connecting xmpp */
	private final static int START_MODE_NOT_CONNECT_XMPP = 2;
	/** 服务不再被需要，停止连接 */
	private final static int START_MODE_DISCONNECT_XMPP = 3;

	/**
	 * Static, so getConnection gives every caller the same connection without binding;
	 * disconnectXMPP sets it back to null.
	 */
	private static AbstractXMPPConnection mXMPPConnection = null;

	public static AbstractXMPPConnection getConnection()
	{
		return mXMPPConnection;
	}

	/**
	 * Created in onCreate and cancelled in onDestroy; connListener schedules heartbeat tasks on
	 * it.
	 */
	private Timer mTimer = null;


    //XMPP首次连接前，配置连接基础环境信息
	@Override
	public void onCreate()
	{
		super.onCreate();
		mTimer = new Timer();
		// Extension providers and the reconnection default must be registered before syncConnXmpp
		// builds any connection, so this runs once, before any start or bind.
		prepareXMPP();
		Lg.i("XMPPService/onCreate...");
	}


	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		Lg.i("XMPPService/onStartCommand..." + flags + "/" + startId);

		// A missing extra gives -1 and is logged; any other value not listed matches no case and
		// does nothing.
		int startMode = intent.getIntExtra(INTENT_EXTRA_START_MODE, -1);
		switch (startMode) {
			case START_MODE_CONNECT_XMPP:
				connectXMPP();
				break;
			case START_MODE_NOT_CONNECT_XMPP:
				break;
			case START_MODE_DISCONNECT_XMPP:
				disconnectXMPP();
				break;
			case -1:
				Lg.e("do not give a valid extra parameter !!!");
				break;
		}

		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so the same start mode is applied again.
		return Service.START_REDELIVER_INTENT;
	}


	@Override
	public IBinder onBind( Intent intent )
	{
		Lg.i("XMPPService/onBind..." + mXMPPConnection);
		// Connects only when there is no live connection; connectXMPP logs in on another thread,
		// so the binder is returned before login finishes.
		if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
			connectXMPP();
		}
		return new XmppBinder(this);
	}


	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true makes later binds go through onRebind instead of onBind.
		return true;
	}


	@Override
	public void onRebind( Intent intent )
	{
		Lg.i("XMPPService/onRebind..." + mXMPPConnection);
		if (mXMPPConnection == null || !mXMPPConnection.isConnected()) {
			connectXMPP();
		}
		super.onRebind(intent);
	}


	@Override
	public void onDestroy()
	{
		// Closes the connection first, then cancels the timer so no heartbeat task is left queued.
		disconnectXMPP();
		mTimer.cancel();
		mTimer.purge();
		mTimer = null;
		super.onDestroy();
		Lg.i("XMPPService/onDestroy...");
	}


	/** 启动 XMPPService 并连接 XMPP */
	public static void startServiceAndConnectXMPP( Context context )
	{
		// Each of the three static starters sends a start intent carrying its mode; startService
		// creates the service if needed and delivers the intent to onStartCommand.
		Intent intent = new Intent(context, XMPPService.class);
		intent.putExtra(INTENT_EXTRA_START_MODE, START_MODE_CONNECT_XMPP);
		context.startService(intent);
	}


	/** 启动 XMPPService 但不连接 XMPP */
	public static void startServiceNotConnectXMPP( Context context )
	{
		Intent intent = new Intent(context, XMPPService.class);
		intent.putExtra(INTENT_EXTRA_START_MODE, START_MODE_NOT_CONNECT_XMPP);
		context.startService(intent);
	}


	/** 服务不再被需要，停止连接 */
	public static void startServiceForDisconnectXMPP( Context context )
	{
		Intent intent = new Intent(context, XMPPService.class);
		intent.putExtra(INTENT_EXTRA_START_MODE, START_MODE_DISCONNECT_XMPP);
		context.startService(intent);
	}
	/**
	 * 收到应用类通知时刷新应用账号列表
	 */
	private void updata(String json){

        // Only a notice whose app_type is "jw_n_application" triggers the refetch; every other
        // notice is parsed and then ignored.
        JMNotice notice = GsonHelper.gsonInstance().fromJson(json, JMNotice.class);
        if (notice.notice != null && "jw_n_application".equals(notice.notice.app_type)) {
            Lg.i("XMPP123--------->Application");
            String url = "/api2/appaccount/list?type=1";
            helper.getMD5JWData(url, null);
        }
	}
	/**
	 * Returns the contact's ContactDisableNoti flag, or 0 when there is no contact row or no
	 * value, so notifications stay on by default; a value of 1 makes notifyMessage return early.
	 */
	private int getDisableNoti(String jid)
	{
		JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
		ContentValues contact = dbHelper.getContact(jid);
		Integer noti = 0;
		if (contact != null)
		{
			noti = contact.getAsInteger("ContactDisableNoti");
		}
		if (noti == null)
		{
			noti = 0;
		}
		return noti.intValue();
	}


	/**
	 * Registered as a sync listener for message stanzas in syncConnXmpp, so each incoming message
	 * passes through these steps in order.
	 */
	private StanzaListener receiveListener = newStanza -> {

        Message message = (Message) newStanza;
        Lg.i("XMPP123" + message.toString());
            String to = message.getTo();
            // Messages addressed to a "/Web" resource are dropped; for example, "u@domain/Web"
            // returns here.
            if (!to.contains("/Web")) {
                String body = message.getBody();
                Lg.d("Body" + body);
            } else {
                return;
            }

            // For a carbon copy, the forwarded inner message replaces the wrapper, and the
            // wrapper's delay extension is copied onto it so the original timestamp is kept; cc
            // stays non-null to mark the message as a carbon further down.
            CarbonExtension cc = CarbonExtension.from(message);
            if (cc != null) {
                ExtensionElement ext = message.getExtension("urn:xmpp:delay");
                message = (Message) cc.getForwarded().getForwardedPacket();
                if (ext != null) {
                    message.addExtension(ext);
                }
            }

            org.jivesoftware.smack.packet.Message.Type mst = message.getType();
            // Only chat and groupchat messages are processed; normal, headline and error types end
            // here.
            if (mst != org.jivesoftware.smack.packet.Message.Type.chat
                    && mst != org.jivesoftware.smack.packet.Message.Type.groupchat) {
                return;
            }

            String fromJID = message.getFrom();
            String type = JWChatTool.getDomainFromJID(fromJID);

            // receiveType later selects the notification target: 0 one-on-one, 1 group, 2 system.
            // It stays -1 for an unknown domain, which makes notifyMessage return. chatType goes
            // to addMessage, and is 4 for system messages.
            int receiveType = -1;
            int chatType = 0;

            JMNotification notification = null;

            // Group chat
            if (type.equalsIgnoreCase(Config.IM_CONFERENCE)) {
                receiveType = 1;
                String senderID = JWChatTool.getResourceFromJID(fromJID);
                // Group messages with a subject, such as room subject changes, are not stored.
                if (message.getSubject() != null) {
                    return;
                }

                // Drops the room's echo of the user's own group message, where the sender resource
                // equals the user id; carbons are still kept.
                if (JWDataHelper.shareDataHelper().getUser().id.equalsIgnoreCase(senderID)
                        && cc == null) {
                    return;
                }
            } else if (fromJID.equalsIgnoreCase(Config.IM_SYSTEM)) { //System
                receiveType = 2;
                chatType = 4;
            } else if (type.equalsIgnoreCase(Config.IM_DOMAIN)) { //One on One chat
                receiveType = 0;
            }

            // The cast below depends on the provider registered in prepareXMPP parsing this
            // namespace into a JsonExtension.
            ExtensionElement extension = message.getExtension("urn:xmpp:json:0");

            JsonExtension jsonExtension = null;
            jsonExtension = (JsonExtension) extension;
            if (jsonExtension != null) {
                String json = jsonExtension.getJson();
                updata(json);
            }

            // If the handler reports the message as fully handled, processing stops; otherwise the
            // handler may change receiveType, chatType and the notification used below.
            if (extension != null) {
                JsonExtensionHandler jsonHandler = new JsonExtensionHandler(this, receiveType, chatType);
                boolean bHandled = jsonHandler.handlerExtension(message, jsonExtension);
                if (bHandled == true) {
                    return;
                }
                receiveType = jsonHandler.getActivityType();
                chatType = jsonHandler.getMessageType();
                notification = jsonHandler.getJMNotification();
            }

            // The status extension is handled without ending processing, so the same message can
            // still be stored.
            ExtensionElement sExtension = message.getExtension("http://joywok.synetix.com/status");
            if (sExtension != null) {
                StatusExtensionHandler statusHandler = new StatusExtensionHandler(this);
                statusHandler.handlerExtension(message, (StatusExtension) sExtension, fromJID);
            }

            // Checked after extension handling, so extension-only messages update state but are
            // never stored.
            if (message.getBody() == null)
                return;

            JWDBHelper dbHelper = JWDBHelper.shareDBHelper();

            // Carbons are stored with flag 1 and never notify; other messages are stored with 0
            // and notify only when the NOTIFY preference (default true) allows.
            if (cc != null) {
                dbHelper.addMessage(1, chatType, message, mXMPPConnection);
            } else {
                dbHelper.addMessage(0, chatType, message, mXMPPConnection);

                if (Preferences.getBoolean(Preferences.KEY.NOTIFY, true)) {
                    // For a non-carbon, message is still the same object as newStanza, so the
                    // original stanza is passed.
                    notifyMessage((Message) newStanza, receiveType, notification);
                }
            }

    };


	/**
	 * Returns early for a muted contact. Otherwise it takes a wake lock and, if the preference
	 * allows, vibrates. When the app is not visible, it then builds a target intent and avatar
	 * from aType and the contact data.
	 */
	private void notifyMessage(final Message packet, int aType,
			JMNotification notification) {
		final String fromJID = packet.getFrom();
		final String bareJID = JWChatTool.getBareJID(fromJID);
		// Boxed here and unboxed again in the comparison with 1 below.
		final Integer disableNoti = new Integer(getDisableNoti(bareJID));
		packet.getBody();

		if (disableNoti == 1)
			return;

			DeviceUtil.acquireWakeLock(this, 10);
			if (Preferences.getBoolean(Preferences.KEY.VIBRATE, true))
				DeviceUtil.vibrate(this, 300);

			// When the app is visible, only the wake lock and vibration take effect.
			boolean bActivityVisible = ((MyApp) getApplication())
					.isAppVisible();

			if (bActivityVisible == false) {
				ContentValues contact = JWDBHelper.shareDBHelper()
						.getContact(bareJID);

				String authorID = JWChatTool.getUserFromJID(fromJID);
				JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
				String avatar = contact == null ? null : contact
						.getAsString("ContactAvatar");
				String personName = contact == null ? "" : contact
						.getAsString("ContactName");
				Intent intent;

				// Target by type: 0 opens ChatActivity; 1 opens MUCActivity, with the sender's
				// avatar and a "from" prefix; 2 uses NoticeActivity.systemNofity and gives up if
				// that returns null; 3 and 4 open PubsubActivity, named after the subscription or
				// app. Any other value returns.
				switch (aType) {
				case 0: {
					intent = new Intent(getApplicationContext(),
							ChatActivity.class);
				}
					break;

				case 1: {
					intent = new Intent(getApplicationContext(),
							MUCActivity.class);
					String senderID = JWChatTool
							.getResourceFromJID(fromJID);
					JMUser sender = JWChatTool
							.getChatUserFromJidUser(senderID);
					personName = getResources().getString(
							R.string.chat_from)
							+ " " + personName;
					if (sender != null) {
						// In a group chat, the avatar is taken from the user in the JID resource,
						// not from the room contact.
						avatar = sender.avatar.avatar_l;
					}
				}
					break;
				case 2: {
					intent = NoticeActivity.systemNofity(
							getApplicationContext(), notification);
					if (intent == null) {
						return;
					}
				}
					break;
				case 3: {
					intent = new Intent(getApplicationContext(),
							PubsubActivity.class);
					JMSubscription pub = JWChatTool
							.getPubFromID(authorID);
					if (pub != null) {
						personName = pub.name;
						// The logo path gets "/api2" in front; for example, "/a.png" becomes
						// "/api2/a.png".
						avatar = "/api2" + pub.logo;
					}
					break;
				}
				case 4: {
					intent = new Intent(getApplicationContext(),
							PubsubActivity.class);
					JMSubscription app = JWChatTool
							.getAppFromID(authorID);
					if (app != null) {
						personName = app.name;
						avatar = "/api2" + app.logo;
					}
					break;
				}
				default:
					return;
				}

				// Fetches the bitmap for any non-empty avatar path through getImageBitmap.
				if (avatar != null && !avatar.equals("")) {
					JWDataHelper.shareDataHelper()
							.getImageBitmap(0, avatar);
				}

				intent.putExtra("ChatContact", contact);
				// An empty name is replaced by the chat_new_contact string.
				if (personName.equalsIgnoreCase("")) {
					personName = getResources().getString(
							R.string.chat_new_contact);
				}

				// With no cached user, the target becomes LoginActivity, and the extras put on the
				// earlier intent are dropped.
				if (dataHelper.getUser() == null) {
					intent = new Intent(getApplicationContext(),
							LoginActivity.class);
				}

				// A notification returned by the JSON handler replaces the avatar with its
				// author's and adds its domain_id as DomainID.
				if (notification != null) {
					String noticeName = notification.content;
					String noticeContent = notification.desc;

					avatar = notification.author.avatar.avatar_l;
					JWDataHelper.shareDataHelper().getImageBitmap(0,
							avatar);

					intent.putExtra("DomainID",
							notification.domain_id);
				}

			}

	}


	/** 发送系统通知 */
	private void sendNotification( int id, Intent intent, Bitmap iconBitmap,
			String title, String content, String info ) {
        // id is both the PendingIntent request code and the notification id, so a later call with
        // the same id replaces the shown notification; FLAG_ONE_SHOT lets the intent fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                id, intent, PendingIntent.FLAG_ONE_SHOT);
        // Issue the notification here.

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(iconBitmap)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setTicker(title + ":" + content).setContentInfo(info).setPriority(Notification.PRIORITY_HIGH);

        Notification sysNofity = mBuilder.build();
        // Plain assignment replaces whatever flags and defaults the builder set, leaving only
        // auto-cancel and default sound.
        sysNofity.flags = Notification.FLAG_AUTO_CANCEL;
        sysNofity.defaults = Notification.DEFAULT_SOUND;
        mNotificationManager.notify(id, sysNofity);
	}
	//XMPP首次连接前，配置连接基础环境信息
	private void prepareXMPP() {

		AndroidSmackInitializer smackInitializer = new AndroidSmackInitializer();
		smackInitializer.initialize();
		// Registers parsers for the element names and namespaces that receiveListener later looks
		// up with getExtension.
		ProviderManager.addExtensionProvider("json", "urn:xmpp:json:0",
				new JsonExtension.Provider());
		ProviderManager.addExtensionProvider("x","http://joywok.synetix.com/status", new StatusExtensionProvider());

        // Connections created after this get automatic reconnection by default; syncConnXmpp turns
        // it off on the old connection before replacing it.
        ReconnectionManager.setEnabledPerDefault(true);

		if (Config.PRINT_SMACK_DEBUG_LOG) {
			SmackConfiguration.setDebuggerFactory(new SmackDebuggerFactory() {
				@Override
				public SmackDebugger create(XMPPConnection xmppConnection,
						Writer writer, Reader reader)
						throws IllegalArgumentException {
					Lg.i("XMPPService/create debugger/");
					return new MySmackDebugger(xmppConnection, writer, reader);
				}
			});
		}
	}


	/** 连接xmpp */
	private void connectXMPP() {
		Lg.i("XMPPService connecting ..................");

		// A connection needs a non-empty stored password, a cached user and a non-empty token; the
		// token, not the password, is used as the XMPP password.
		String passwd = Preferences.getString(
				Preferences.KEY.PASSWORD, null);
		if (passwd == null || passwd.length() == 0) {
			Lg.w("has not login, can't connect to xmpp...");
			return;
		}

		final JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
		final JMUser cachedUser = dataHelper.getUser();

        final String token = Preferences.getString(Preferences.KEY.TOKEN, null);

		if (cachedUser == null || token == null || token.length() == 0) {
			Lg.e("the token is invalid, can't connect to xmpp...");
			return;
		}

		// For example, user id "42" gives "42@" followed by Config.IM_DOMAIN.
		final String bareJID = cachedUser.id + "@" + Config.IM_DOMAIN;
		// Connecting and logging in do network I/O, so they run here on a new thread rather than
		// on the caller's thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				syncConnXmpp(bareJID, token);
			}
		};
		thread.start();
	}


	/** 此方法需要在非Main线程执行 */
	private synchronized void syncConnXmpp( String bareJID, String token ) {
		// synchronized makes concurrent connect threads wait their turn; a later thread returns
		// here once an earlier one is connected.
		if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
			return;
		}

		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration
				.builder();

		// TLS is required, compression is off and the resource is "Android"; the port comes from
		// the config string through Integer.parseInt.
		XMPPTCPConnectionConfiguration conConfig = builder
				.setSecurityMode(
						ConnectionConfiguration.SecurityMode.required)
				.setCompressionEnabled(false)
				.setHost(Config.IM_SERVER)
				.setPort(Integer.parseInt(Config.IM_SERVER_PORT))
				.setServiceName(Config.IM_DOMAIN)
				.setUsernameAndPassword(JWChatTool.getUserFromJID(bareJID), token).setResource("Android")
				.setDebuggerEnabled(Config.PRINT_SMACK_DEBUG_LOG).build();

		// Removes the listeners and reconnection from the old connection before disconnecting, so
		// its close events don't reach connListener and it is not reconnected.
		if (mXMPPConnection != null) {
			mXMPPConnection.removeSyncStanzaListener(receiveListener);
			mXMPPConnection.removeConnectionListener(connListener);
			ReconnectionManager.getInstanceFor(mXMPPConnection).disableAutomaticReconnection();
			mXMPPConnection.disconnect();
		}

		mXMPPConnection = new XMPPTCPConnection(conConfig);

		StanzaFilter filter = StanzaTypeFilter.MESSAGE;

		// Sync stanza listeners are called one at a time on Smack's processing thread, so messages
		// are handled in order.
		mXMPPConnection.addSyncStanzaListener(receiveListener, filter);
		mXMPPConnection.addConnectionListener(connListener);
		mXMPPConnection.setParsingExceptionCallback(new ParsingExceptionCallback() {
			@Override
			public void handleUnparsablePacket(UnparsablePacket stanzaData) throws Exception {
				// After the superclass handling, logs the parse error and the raw stanza text.
				super.handleUnparsablePacket(stanzaData);

				Lg.e("XMPPService/ExceptionCallback/e/" + stanzaData.getParsingException().getMessage());
				Lg.e("XMPPService/ExceptionCallback/content/" + stanzaData.getContent());
			}
		});

		try {
			// The connected callback fires during connect(), before login; that callback may start
			// the heartbeat or drop the connection.
			mXMPPConnection.connect();
			mXMPPConnection.login();
		}
        catch (Exception e) {
			e.printStackTrace();
			// Close a connected-but-unauthenticated connection, but keep the object: callers
			// expect NotConnectedException, not null; the next syncConnXmpp replaces it.
			// (connListener.connected may already have nulled it when not in foreground.)
			if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
				mXMPPConnection.disconnect();
			}
		}
	}


	/**
	 * Shared by each connection syncConnXmpp creates; holds at most one current heartbeat task.
	 */
	private ConnectionListener connListener = new ConnectionListener()
	{
		private HeartBeatTask mHeartBeatTask = null;


		@Override
		public void connected( XMPPConnection connection )
		{
			Lg.i("connListener/connected/...");

			// Outside the foreground the new connection is dropped and set to null at once, so no
			// heartbeat runs in the background.
			if (DeviceUtil.isRunningForeground(XMPPService.this)) {
				Lg.i("startHeartHeatTask...");
				startHeartHeatTask();
				new Thread()
				{
					public void run()
					{
						try {
							// Waits one second so login can finish before the room is joined.
							this.sleep(1000);// wait connect
						}
                        catch (Exception e) {
							e.printStackTrace();
						}
						joinRoom();
					};
				}.start();
			}
            else {
				disconnectXMPP();
			}
		}


		private void joinRoom()
		{
			// Rejoins the database's active chat only when it is a group chat JID, with the user
			// id as nickname; a failed join is only logged.
			String RoomJID = JWDBHelper.shareDBHelper().getActiveChat();
			if (RoomJID != null && JWChatTool.isGroupChatJID(RoomJID)) {

				MultiUserChat mMuc = MultiUserChatManager.getInstanceFor(
						mXMPPConnection).getMultiUserChat(RoomJID);
				try {
					mMuc.join(JWDataHelper.shareDataHelper().getUser().id);
				}
                catch (Exception e) {
					e.printStackTrace();
				}
				Lg.i("joinRoom...");
			}
		}


		@Override
		public void authenticated( XMPPConnection connection, boolean resumed )
		{
			Lg.i("connListener/authenticated/..." + resumed);
		}


		@Override
		public void connectionClosed()
		{
			Lg.i("connListener/connectionClosed/...");

			// Both close events stop the heartbeat so no keepalive is sent on a closed connection.
			stopHeartBeatTask();
		}


		@Override
		public void connectionClosedOnError( Exception e )
		{
			Lg.i("connListener/connectionClosedOnError/..." + e.getMessage());
			final StackTraceElement[] stackElements = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			for(StackTraceElement ste : stackElements)
				sb.append(ste.toString()).append("\n");
			Lg.e("connListener/connectionClosedOnError/..." + sb.toString());
			stopHeartBeatTask();
		}


		@Override
		public void reconnectingIn( int seconds )
		{
			Lg.i("connListener/reconnectingIn/..." + seconds);
		}


		@Override
		public void reconnectionFailed( Exception e )
		{
			Lg.i("connListener/reconnectionFailed/..." + e.getMessage());
			final StackTraceElement[] stackElements = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			for(StackTraceElement ste : stackElements)
				sb.append(ste.toString()).append("\n");
			Lg.e("connListener/reconnectionFailed/..." + sb.toString());
		}


		@Override
		public void reconnectionSuccessful()
		{
			Lg.i("connListener/reconnectionSuccessful/...");
			// A successful automatic reconnect rejoins the active group room.
			joinRoom();
		}


		private void startHeartHeatTask()
		{
			// Cancels any previous task so only one heartbeat is ever scheduled; purge removes the
			// cancelled task from the timer's queue.
			if (mHeartBeatTask != null) {
				mHeartBeatTask.cancel();
				mTimer.purge();
			}

			mHeartBeatTask = new HeartBeatTask();
			// First run 90000 ms after scheduling, then every 90000 ms.
			mTimer.schedule(mHeartBeatTask, 90000, 90000);
		}


		private void stopHeartBeatTask()
		{
			if (mHeartBeatTask != null) {
				mHeartBeatTask.cancel();
				mHeartBeatTask = null;
				mTimer.purge();
			}
		}

	};


	/** 断开xmpp连接 */
	protected synchronized void disconnectXMPP()
	{
		// Setting the field to null makes getConnection return null and lets onBind and onRebind
		// reconnect later.
		if (mXMPPConnection != null) {
			if (mXMPPConnection.isConnected()) {
				mXMPPConnection.disconnect();
			}
			mXMPPConnection = null;
		}
	}





	/**
	 * Sends a single newline as a whitespace keepalive on the current static connection.
	 */
	class HeartBeatTask extends TimerTask
	{
		/* 要发送的心跳包 */
		private PlainStreamElement emptyElement = new PlainStreamElement()
		{
			@Override
			public CharSequence toXML()
			{
				return "\n";
			}
		};

		public void run()
		{
			// Reads the static field once, so a concurrent disconnectXMPP setting it to null can't
			// affect the check and send below.
			AbstractXMPPConnection conn = mXMPPConnection;
			if (conn != null && conn.isConnected()) {
				try {
					Lg.i("XMPPService/heart beat run...");
					conn.send(emptyElement);
				}
                catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		}

	}





}

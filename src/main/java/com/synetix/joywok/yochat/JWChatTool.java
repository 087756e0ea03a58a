/*
 * Static helpers for the chat layer: they split and build JID strings, format message times, hand
 * out view ids and post short-lived notifications, and keep process-wide lookup tables of users,
 * subscription accounts and groups. The tables are filled lazily: a getter first reads the
 * JWDataHelper cache for an API path, then asks JWDataHelper for fresh data, and the listener
 * fills the table and sends BROADCAST_UPDATE_USER through LocalBroadcastManager. A lookup may
 * therefore return null at first and succeed after that broadcast. setContext must run before
 * anything that broadcasts, formats today's times or posts a notification, since those read
 * mContext.
 */
package com.synetix.joywok.yochat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;

public class JWChatTool {
	/**
	 * Action of the local broadcast sent after a contact or subscription table is refreshed from
	 * the server.
	 */
	public static String BROADCAST_UPDATE_USER = "com.synetix.joywok.yochat.UPDATE_USER";
	/**
	 * Set only by setContext; used for broadcasts, string resources and the notification service.
	 */
	static Context mContext;
	/**
	 * Users keyed by id exactly as the server sends it, case kept; null until a cached or fetched
	 * all-users list arrives.
	 */
	public static Hashtable<String, JMUser> mGlobalContact;
	/**
	 * Keyed by lower-cased subscription id; created and filled through getAppFromID.
	 */
	public static Hashtable<String, JMSubscription> mAppList;
	public static Hashtable<String, JMSubscription> mPubSubList;
	/**
	 * Null means not yet loaded; getGroupFromCache loads only while it is null.
	 */
	public static List<JMGroup> mGroups;

	public static Context getApplicationContext() {
		return mContext;
	}

	/**
	 * Example: uid "abc" gives "abc@" followed by Config.IM_DOMAIN; uid is not checked for '@' or
	 * '/'.
	 */
	public static String getJIDFromUID(String uid) {
		String ret = uid + "@" + Config.IM_DOMAIN;
		return ret;
	}

	/**
	 * Compares only the domain part, ignoring case, so "room@conf/nick" matches when "conf" equals
	 * Config.IM_CONFERENCE.
	 */
	public static boolean isGroupChatJID(String jid) {
		return getDomainFromJID(jid).equalsIgnoreCase(
				Config.IM_CONFERENCE);
	}

	public static boolean isSystemNotification(String jid) {
		return jid.equalsIgnoreCase(Config.IM_SYSTEM);
	}

	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Drops domain and resource and looks up by the local part; a JID without '@' gives an empty
	 * uid.
	 */
	public static JMUser getChatUser(String jid) {
		String uid = getUserFromJID(jid);
		JMUser user = getChatUserFromJidUser(uid);
		return user;
	}

	/**
	 * The title of a room without a name: at most its first three owners, joined with "、".
	 * Owners the app cannot look up are left out. For example, five owners A to E give "A、B、C".
	 */
	public static String ownersTitle(List<Affiliate> owners) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < owners.size() && i < 3; i++) {
			JMUser u = getChatUser(owners.get(i).getJid());
			if (null == u) continue;
			if (sb.length() > 0) sb.append("、");
			sb.append(u.name);
		}
		return sb.toString();
	}

	/**
	 * Calls each loader once with a fixed id so each table is read from cache and, where a loader
	 * does so on first use, a server request is started; the return values are ignored.
	 */
	public static void loadContactData() {
		getPubFromID("12345");
		getAppFromID("12345");
		getChatUserFromJidUser("12345");
		getGroupFromCache();
	}

	public static Hashtable<String, JMSubscription> getPubList() {
		return mPubSubList;
	}

	public static Hashtable<String, JMSubscription> getAppList() {
		return mAppList;
	}

	/**
	 * Creating an empty table here makes getPubAppFromID treat it as unloaded and fill it.
	 */
	public static JMSubscription getAppFromID(String id) {
		if (mAppList == null) {
			mAppList = new Hashtable<String, JMSubscription>();
		}
		return getPubAppFromID(id, "/api2/appaccount/list?", mAppList);
	}

	public static JMSubscription getPubFromID(String id) {
		if (mPubSubList == null) {
			mPubSubList = new Hashtable<String, JMSubscription>();
		}
		return getPubAppFromID(id, "/api2/pubaccount/list?", mPubSubList);
	}

	public static void getGroupFromCache() {
		// mGroups is set non-null at once, before any reply arrives, so a second call neither
		// reloads the cache nor starts duplicate requests.
		if (mGroups == null) {
			mGroups = new ArrayList<JMGroup>();
			final String groupsURL = "/api2/groups?groupcat=all";

			final String openGroupsURL = "/api2/groups?type=public&groupcat=all";
			JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
			Hashtable<String, Object> cacheData = dataHelper
					.getJWDataCache(groupsURL);
			Hashtable<String, Object> openGroupsCacheData = dataHelper
					.getJWDataCache(openGroupsURL);
			// Cached and fetched lists are both appended to the same mGroups, which starts empty.
			if (cacheData != null) {
				List<JMGroup> groups = (List<JMGroup>) cacheData
						.get("JMGroups");
				if (groups != null) {
					mGroups.addAll(groups);
				}
			} else { // no data，fetch data from server
				// The reply arrives later and appends, so a caller reading mGroups right after
				// this method may not see these groups yet.
				HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
					@Override
					public void onSuccessJson(
							Hashtable<String, Object> aRetDatas) {
						super.onSuccessJson(aRetDatas);
						List<JMGroup> groups = (List<JMGroup>) aRetDatas
								.get("JMGroups");
						if (groups != null) {
							mGroups.addAll(groups);
						}
					}

					@Override
					public void onFail() {
						super.onFail();
					}
				};
				dataHelper.getJWData(groupsURL, listener);
			}
			if (openGroupsCacheData != null) {
				List<JMGroup> groups = (List<JMGroup>) openGroupsCacheData
						.get("JMGroups");
				if (groups != null) {
					// Groups from the public list read from cache get type 1 before they are
					// added.
					for (JMGroup group : groups) {
						group.type = 1;
						mGroups.add(group);
					}
				}
			} else { // no data，fetch data from server
				HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
					@Override
					public void onSuccessJson(
							Hashtable<String, Object> aRetDatas) {
						super.onSuccessJson(aRetDatas);
						List<JMGroup> openGroups = (List<JMGroup>) aRetDatas
								.get("JMGroups");
						if (openGroups != null) {
							mGroups.addAll(openGroups);
						}
					}

					@Override
					public void onFail() {
						super.onFail();
					}
				};
				dataHelper.getJWData(openGroupsURL, listener);
			}
		}
	}

	/**
	 * Shared loader for app and public accounts. When list is empty it fills it from the cache for
	 * url, then looks up id. A server request is sent when id is missing or the list was just
	 * filled from cache, so the first call on an empty table always refreshes. id is used as
	 * given, so it must be lower-case to match the keys. Returns the current entry, possibly null,
	 * without waiting for the request.
	 */
	private static JMSubscription getPubAppFromID(final String id,
			final String url,
			final Hashtable<String, JMSubscription> list) {
		JMSubscription ret = null;
		JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
		Lg.d("JWChatTool/getPubAppFromID/" + id);
		boolean bLoadSource = false;
		if (list.size() == 0) {
			bLoadSource = true;
			Hashtable<String, Object> cacheData = dataHelper
					.getJWDataCache(url);
			if (cacheData != null) {
				ArrayList<JMSubscription> retDatas = (ArrayList<JMSubscription>) cacheData
						.get("JMSubscriptions");
				if (retDatas != null) {
					// Keys are lower-cased ids; entries without an id are skipped.
					list.clear();
					for (JMSubscription subscription : retDatas) {
						if (subscription.id != null) {
							list.put(subscription.id.toLowerCase(), subscription);
						}
					}
				}
			}
		}
		ret = list.get(id);
		if (ret == null || bLoadSource == true) {
			Lg.d("JWChatTool/getPubAppFromID/request/" + id);
			HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
				@Override
				public void onSuccessJson(Hashtable<String, Object> aRetDatas) {
					ArrayList<JMSubscription> retDatas = (ArrayList<JMSubscription>) aRetDatas
							.get("JMSubscriptions");
					// An absent or empty reply leaves the existing table untouched.
					if (retDatas != null && retDatas.size() > 0) {
						list.clear();
						for (JMSubscription subscription : retDatas) {
							if (subscription.id != null) {
								list.put(subscription.id.toLowerCase(),
										subscription);
							}
						}
						JMSubscription ret = list.get(id);
						boolean bNotify = true;
						// If the refreshed list still lacks id, matching contact rows go through
						// JWDBHelper.deleteContactUidLike, and the broadcast is sent only when
						// that call returns true.
						if (ret == null) {
							bNotify = JWDBHelper.shareDBHelper()
									.deleteContactUidLike(id);
						}
						if (bNotify) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_UPDATE_USER);
							LocalBroadcastManager.getInstance(mContext)
									.sendBroadcast(intent);
						}
					}
				}

				@Override
				public void onFail() {
					Log.w("", "load pub_sub list failed!");
				}
			};
			dataHelper.getJWData(url, listener);
		}
		return ret;
	}

	/**
	 * Returns the signed-in user when uid matches its id ignoring case. Otherwise, while
	 * mGlobalContact is null, it builds the table from a cached all-users list if one exists and
	 * always requests the full list; once the table exists, a miss sends a request for that single
	 * user. Both replies fill mGlobalContact and broadcast BROADCAST_UPDATE_USER, so a null return
	 * means the user is not known yet.
	 */
	public static JMUser getChatUserFromJidUser(String uid) {
		JMUser user = null;
		boolean testMe = false;
		// Any exception while reading the current user, such as no user yet, is caught and treated
		// as not a match.
		try {
			user = JWDataHelper.shareDataHelper().getUser();
			if (user.id.equalsIgnoreCase(uid)) {
				testMe = true;
			} else {
				testMe = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (testMe) {
			return user;
		}
		user = null;
		boolean bLoadSource = false;
		if (mGlobalContact == null) {
			final String globalContactURL = "/api2/users/allobjlist?";
			JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
			bLoadSource = true;
			Hashtable<String, Object> cacheData = dataHelper
					.getJWDataCache(globalContactURL);

			if (cacheData != null) {
				// The table is created here only when the cache has data; with no cache
				// mGlobalContact stays null until the reply, so another call meanwhile repeats
				// this branch and sends another list request.
				mGlobalContact = new Hashtable<String, JMUser>();
				ArrayList<JMUser> users = (ArrayList<JMUser>) cacheData
						.get("JMUsers");
				for (JMUser tmpUser : users) {
					// Users without an id are logged and skipped.
					if (tmpUser.id == null) {
						Lg.d(tmpUser.name + "#" + tmpUser.id);
						continue;
					}
					mGlobalContact.put(tmpUser.id, tmpUser);
				}
				user = mGlobalContact.get(uid);
			}

			HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
				@Override
				public void onSuccessJson(Hashtable<String, Object> aRetDatas) {
					// The reply replaces the whole table rather than merging into it.
					mGlobalContact = new Hashtable<String, JMUser>();
					ArrayList<JMUser> users = (ArrayList<JMUser>) aRetDatas
							.get("JMUsers");
					if (users != null) {
						for (JMUser tmpUser : users) {
							if (tmpUser.id != null) {
								mGlobalContact.put(tmpUser.id, tmpUser);
							}
						}
						Intent intent = new Intent();
						intent.setAction(JWChatTool.BROADCAST_UPDATE_USER);
						LocalBroadcastManager.getInstance(mContext)
								.sendBroadcast(intent);
					}
				}
			};

			dataHelper.getJWData(globalContactURL, listener);

		} else {
			user = mGlobalContact.get(uid);
		}
		// bLoadSource keeps the single-user request from firing while the full list is already
		// being fetched in this call.
		if (user == null && bLoadSource == false) {
			final String url = "/api2/users/userbase?id=" + uid;
			JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
			HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
				@Override
				public void onSuccessJson(Hashtable<String, Object> aRetDatas) {
					JMUser user = (JMUser) aRetDatas.get("JMUserDetail");
					if (user != null) {
						// Adds to the existing table under the returned user's id, not the uid
						// asked for.
						mGlobalContact.put(user.id, user);
						Intent intent = new Intent();
						intent.setAction(JWChatTool.BROADCAST_UPDATE_USER);
						LocalBroadcastManager.getInstance(mContext)
								.sendBroadcast(intent);
					}
				}
			};

			dataHelper.getJWData(url, listener);
		}
		return user;
	}

	/**
	 * get bare jid from full jid, as all@service.com/home will be all@service.com
	 * @param jid
	 * @return
	 */
	public static String getBareJID(String jid) {
		int p = jid.indexOf('/');
		return (p >= 0) ? jid.substring(0, p) : jid;
	}

	/**
	 * get resource from jid, all@service.com/home will be home
	 * @param jid
	 * @return
	 */
	public static String getResourceFromJID(String jid) {
		int p = jid.indexOf('/');
		return (p < 0) ? "" : jid.substring(p + 1);
	}

	/**
	 * Example: "bob@host/res" gives "bob"; a string without '@' gives "".
	 */
	public static String getUserFromJID(String jid) {
		int p = jid.indexOf('@');
		return (p < 0) ? "" : jid.substring(0, p);
	}

	/**
	 * Takes the text after '@' up to the first '/'. Examples: "bob@host/res" gives "host",
	 * "host/res" gives "host", "bob@host" gives "host".
	 */
	public static String getDomainFromJID(String jid) {
		int s = jid.indexOf('@');
		int e = jid.indexOf('/');
		s = s < 0 ? 0 : s + 1;
		String ret = (e < 0) ? jid.substring(s) : jid.substring(s, e);
		return ret;
	}

	/**
	 * Only &, < and > are escaped; quotes are left as they are. replaceEach works in a single
	 * pass, so "&lt;" is not escaped a second time.
	 */
	public static String escapeXML(final String input) {
		String[] search = new String[] { "&", "<", ">" };
		String[] replacement = new String[] { "&amp;", "&lt;", "&gt;" };

		String ret = StringUtils.replaceEach(input, search, replacement);
		return ret;
	}

	/**
	 * Times from today get a time-of-day word from the string resources in front of " HH:mm";
	 * other days keep the full "yyyy-MM-dd HH:mm". The day test compares the first ten characters
	 * of both strings, in the device time zone.
	 */
	public static String formatDateTime(long lt) {
		StringBuffer sb = new StringBuffer("");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		String td = formatter.format(new Date());
		String d = formatter.format(new Date(lt));
		if (td.substring(0, 10).equalsIgnoreCase(d.substring(0, 10))) {
			// d.substring(10, 16) keeps the leading space, so the hour sits at characters 1 to 3.
			// Example: 14:05 gives time " 14:05", hour "14", h 14, and the result is the afternoon
			// word followed by " 14:05".
			String time = d.substring(10, 16);
			String hour = time.substring(1, 3);
			int h = Integer.parseInt(hour);
			// Bands: hours 0 to 5, 6 to 11, 12 to 17, then 18 to 23 as night.
			if (h < 6) {
				time = mContext.getResources().getString(
						R.string.joywok_time_early_morning)
						+ time;
			} else if (h < 12) {
				time = mContext.getResources().getString(
						R.string.joywok_time_morning)
						+ time;
			} else if (h < 18) {
				time = mContext.getResources().getString(
						R.string.joywok_time_afternoon)
						+ time;
			} else {
				time = mContext.getResources().getString(
						R.string.joywok_time_night)
						+ time;
			}
			d = time;
		}
		return d;
	}

	/**
	 * Same as formatDateTime except that other days show only "yyyy-MM-dd", with no time.
	 */
	public static String formatDateTimeShort(long lt) {
		StringBuffer sb = new StringBuffer("");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		String td = formatter.format(new Date());
		String d = formatter.format(new Date(lt));
		if (td.substring(0, 10).equalsIgnoreCase(d.substring(0, 10))) {
			String time = d.substring(10, 16);
			String hour = time.substring(1, 3);
			int h = Integer.parseInt(hour);
			if (h < 6) {
				time = mContext.getResources().getString(
						R.string.joywok_time_early_morning)
						+ time;
			} else if (h < 12) {
				time = mContext.getResources().getString(
						R.string.joywok_time_morning)
						+ time;
			} else if (h < 18) {
				time = mContext.getResources().getString(
						R.string.joywok_time_afternoon)
						+ time;
			} else {
				time = mContext.getResources().getString(
						R.string.joywok_time_night)
						+ time;
			}
			d = time;
		} else {
			d = d.substring(0, 10);
		}
		return d;
	}

	/**
	 * Starts at 1, and the rollover below also goes to 1, so 0 is never handed out.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	// Return a value suitable for use with View.setId().
	public static int generateViewId() {
		// Lock-free: reads the counter, computes the next value and retries if another thread
		// changed it in between. Example: when the counter holds 0x00FFFFFF, that value is
		// returned and the counter is reset to 1.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range
			// under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Single background thread used here only to cancel notifications after a delay.
	 */
	private final static ScheduledExecutorService worker = Executors
			.newSingleThreadScheduledExecutor();

	/**
	 * Posts a notification with the fixed id -1024 that cancels itself on tap and plays the
	 * default sound, then removes it one second later. Because the id is fixed, each new call
	 * replaces the notification shown before.
	 */
	public static void notifyMessage(int appicon, String message) {
		final NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext)
				.setSmallIcon(appicon)
				.setContentText(message);

		// Sets an ID for the notification, so it can be updated
		int notifyID = -1024;
		Notification notification = mBuilder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Assigning flags and defaults directly overwrites whatever values the builder had set.
		notification.defaults = Notification.DEFAULT_SOUND;
		mNotificationManager.notify(notifyID, notification);

		final Runnable task = new Runnable() {
			@Override
			public void run() {
				// Must use the same id as the notify call above, or the notification stays up.
				mNotificationManager.cancel(-1024);
			}
		};
		worker.schedule(task, 1, TimeUnit.SECONDS);
	}
}

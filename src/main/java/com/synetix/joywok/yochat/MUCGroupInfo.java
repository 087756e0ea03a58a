/*
 * Builds and caches a group chat's name and its composite avatar: a 200-pixel square tiled with
 * the pictures of up to nine members. setGroupInfo shows cached values at once. When the avatar
 * list or the cached image is missing, it starts a background instance that joins the room, names
 * the group, and draws each member into its cell. Downloads can finish in any order. drawEnd
 * counts the cells, and once all are drawn it writes the name, the member list, the JPEG and the
 * database row. The static mTaskList holds the jids with work in progress, so each room is built
 * at most once at a time.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpGet;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XMPPService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.FormField;

public class MUCGroupInfo {
	Context mContext;
	ContentValues mContact;
	String[] mMemberList;
	/**
	 * Number of cells to draw, which is the member count capped at 9.
	 */
	int mMemberCount;
	/**
	 * Cells drawn so far; drawEnd compares it with mMemberCount to detect completion.
	 */
	int mAvatarCount;
	final int avatarSize = 200;
	Bitmap mBitmap;
	Canvas mCanvas;
	/**
	 * Cache key for the finished composite, made by joining up to nine member local parts with no
	 * separator.
	 */
	String mURL;
	String mGroupName;
	/**
	 * Jids whose icon build is in progress, shared by all instances; every access after creation
	 * is synchronized on the list itself.
	 */
	static ArrayList<String> mTaskList;
	
	private MUCGroupInfo(final Context context, final XMPPConnection connection, final ContentValues contact) {
		mContext = context;
		mContact = contact;
		final String jid = contact.getAsString("BareJID");
		Thread task = new Thread() {
			public void run() {
				try {
					MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
					MultiUserChat chat = multiUserChatManager.getMultiUserChat(jid);
					JWDataHelper helper = JWDataHelper.shareDataHelper();
					String uid = helper.getUser().id;
					// Joins the room with the current user's id as nickname before reading owners
					// and the configuration form.
					chat.join(uid);
					String urlPart = "";
					Collection<Affiliate> affList = chat.getOwners();
					Iterator<Affiliate> iAffList = affList.iterator();
					String avatarList = "";
					int ownerCount = 0;
					while (iAffList.hasNext()) {
						Affiliate aff = iAffList.next();
						String jid = aff.getJid();
						int pos = jid.indexOf("@");
						String createor_uid = jid.substring(0, pos);
						// Only the first nine owners feed the key, matching the nine cells, but
						// every owner goes into avatarList.
						if (ownerCount++ < 9)
							urlPart = urlPart + createor_uid;
						if (avatarList.equalsIgnoreCase(""))
							avatarList = jid;
						else
							avatarList = avatarList + " " + jid;
					}
					// The owners, space-joined above, become the member list. For owners "a@x" and
					// "b@x" this gives the key "ab" and two cells.
					mMemberList = avatarList.split(" ");
					mMemberCount = (mMemberList.length <= 9 ? mMemberList.length : 9);
					mAvatarCount = 0;
					mURL = urlPart;
					mBitmap = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
					mCanvas = new Canvas(mBitmap);
					getGroupName(chat, mMemberList);
					createGroupIcon(mMemberList);
				} catch (Exception e) {
					// Any failure drops the jid from the task list so a later call can start a new
					// attempt.
					synchronized (mTaskList) {
						int pos = mTaskList.indexOf(jid);
						if (pos >= 0)
							mTaskList.remove(pos);
					}
					e.printStackTrace();
				}
			}
		};
		task.start();
	}
	
	/**
	 * Used when the member list is already known but its composite is not in the cache; url is the
	 * key that setGroupInfo derived.
	 */
	private MUCGroupInfo(final Context context, final XMPPConnection connection, final String[] memberList, String url, final ContentValues contact) {
		mContext = context;
		mMemberCount = (memberList.length <= 9 ? memberList.length : 9);
		mAvatarCount = 0;
		mURL = url;
		mContact = contact;
		final String jid = contact.getAsString("BareJID");
		mMemberList = memberList;
		Thread task = new Thread() {
			public void run() {
				try {
					mBitmap = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
					mCanvas = new Canvas(mBitmap);
					MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
					MultiUserChat chat = multiUserChatManager.getMultiUserChat(jid);
					JWDataHelper helper = JWDataHelper.shareDataHelper();
					String uid = helper.getUser().id;
					chat.join(uid);
					getGroupName(chat, memberList);
					createGroupIcon(memberList);
				} catch (Exception e) {
					synchronized (mTaskList) {
						int pos = mTaskList.indexOf(jid);
						if (pos >= 0)
							mTaskList.remove(pos);
					}
					e.printStackTrace();
				}
			}
		};
		task.start();
	}
	
	/**
	 * Fills the views right away with the stored name and the default picture, then either shows
	 * the cached composite or starts a build. Its key derivation must match the one in the
	 * owner-fetching constructor, or the saved image is never found.
	 */
	static public void setGroupInfo(Context context, ContentValues contact, ImageView iv, TextView tv) {
		String groupAvatar = contact.getAsString("ContactAvatar");
		String groupName = contact.getAsString("ContactName");
		String jid = contact.getAsString("BareJID");
		JWDataHelper helper = JWDataHelper.shareDataHelper();
		if (tv != null)
			tv.setText(groupName);
		if (iv != null)
			iv.setImageResource(R.drawable.group_default_avatar);
		XMPPConnection connection = XMPPService.getConnection();
		// An empty avatar list means the members are unknown, so the owner-fetching constructor is
		// used.
		if (groupAvatar.equalsIgnoreCase("")) {
			if (!setTask(jid)) {
				new MUCGroupInfo(context, connection, contact);
			}
		} else {
			String[] avatarList = groupAvatar.split(" ");
			String urlPart = "";
			int i = 0;
			while (i < avatarList.length && i != 9) {
				String avatar = avatarList[i];
				int pos = avatar.indexOf("@");
				String createor_uid = avatar.substring(0, pos);
				urlPart = urlPart + createor_uid;
				i++;
			}
			byte[] file_data = helper.getCacheItem(urlPart);
			if (file_data == null){
				if (!setTask(jid)) {
					new MUCGroupInfo(context, connection, avatarList, urlPart, contact);
				}
			} else {
				if (iv != null) {
					Bitmap bm = BitmapFactory.decodeByteArray(file_data, 0, file_data.length);
					iv.setImageBitmap(bm);
				}
			}
		}
	}
	
	/**
	 * Returns true when a build for jid is already running. A false result also registers jid, so
	 * the caller must start the build.
	 */
	static private boolean setTask(String jid) {
		boolean exist = false;
		if (mTaskList == null) 
			mTaskList = new ArrayList<String>();
		synchronized (mTaskList) {
			if (mTaskList.indexOf(jid) == -1) {
				mTaskList.add(jid);
				exist = false;
			} else { // Already start
				exist = true;
			}
		}
		return exist;
	}
	
	static public void createGroupInfo(Context context, ContentValues contact, XMPPConnection rConnection) {
		String jid = contact.getAsString("BareJID");
		if (!setTask(jid)) {
			new MUCGroupInfo(context, rConnection, contact);
		}
	}
	
	/**
	 * Uses the room's configured name. If that is empty, it joins the names of up to the first
	 * three known members with "、", so "Ann" and "Bo" give "Ann、Bo". The result is then stored in
	 * the roster entry for the room, which is created if absent.
	 */
	private void getGroupName(MultiUserChat chat, String[] memberList) throws Exception {
		FormField option = chat.getConfigurationForm().getField("muc#roomconfig_roomname");
		List<String> list = option.getValues();
		String groupName = "";
		if (list.size() > 0)
			groupName = list.get(0);
		if (groupName.equalsIgnoreCase("")) {
			int i = 0;
			while (i < memberList.length && i != 3) {
				String jid = memberList[i];
				JMUser user = JWChatTool.getChatUser(jid);
				if (user != null) {
					if (groupName.equalsIgnoreCase(""))
						groupName = user.name;
					else
						groupName = groupName + "、" + user.name;
				}
				i++;
			}
		}
		String jid = mContact.getAsString("BareJID");
		Roster roster = Roster.getInstanceFor(XMPPService.getConnection());
		RosterEntry entry = roster.getEntry(jid);
		if (entry != null) {
			entry.setName(groupName);
		} else {
			roster.createEntry(jid, groupName, (String[])null);
		}
		mGroupName = groupName;
	}
	
	/**
	 * Picks one cell size and a set of top-left corners per member count, then draws one avatar
	 * per cell. The local avatarSize shadows the field. For 3 members, the cells are 100 wide: one
	 * is centred at (50,0) and two sit below at y=100. For 5 members, the 66-pixel cells are
	 * spaced by 89 on the top row.
	 */
	private void createGroupIcon(final String[] memberList) {
		ArrayList<Point> pointList = new ArrayList<Point>();
		int avatarSize = 200;
		switch (mMemberCount) {
			case 1: {
				avatarSize = 200;
				pointList.add(new Point(0, 0));
				}
				break;
			case 2: {
				avatarSize = 100;
				pointList.add(new Point(0, 50));
				pointList.add(new Point(100, 50));
				}
				break;
			case 3: {
				avatarSize = 100;
				pointList.add(new Point(50, 0));
				pointList.add(new Point(0, 100));
				pointList.add(new Point(100, 100));
				}
				break;
			case 4: {
				avatarSize = 100;
				pointList.add(new Point(0, 0));
				pointList.add(new Point(100, 0));
				pointList.add(new Point(0, 100));
				pointList.add(new Point(100, 100));
				}
				break;
			case 5: {
				avatarSize = 66;
				pointList.add(new Point(22, 22));
				pointList.add(new Point(111, 22));
				pointList.add(new Point(0, 111));
				pointList.add(new Point(66, 111));
				pointList.add(new Point(133, 111));
				}
				break;
			case 6: {
				avatarSize = 66;
				pointList.add(new Point(0, 22));
				pointList.add(new Point(66, 22));
				pointList.add(new Point(133, 22));
				pointList.add(new Point(0, 111));
				pointList.add(new Point(66, 111));
				pointList.add(new Point(133, 111));
				}
				break;
			case 7: {
				avatarSize = 66;
				pointList.add(new Point(66, 0));
				pointList.add(new Point(0, 66));
				pointList.add(new Point(66, 66));
				pointList.add(new Point(133, 66));
				pointList.add(new Point(0, 133));
				pointList.add(new Point(66, 133));
				pointList.add(new Point(133, 133));
				}
				break;
			case 8: {
				avatarSize = 66;
				pointList.add(new Point(22, 0));
				pointList.add(new Point(111, 0));
				pointList.add(new Point(0, 66));
				pointList.add(new Point(66, 66));
				pointList.add(new Point(133, 66));
				pointList.add(new Point(0, 133));
				pointList.add(new Point(66, 133));
				pointList.add(new Point(133, 133));
				}
				break;
			case 9: {
				avatarSize = 66;
				pointList.add(new Point(0, 0));
				pointList.add(new Point(66, 0));
				pointList.add(new Point(133, 0));
				pointList.add(new Point(0, 66));
				pointList.add(new Point(66, 66));
				pointList.add(new Point(133, 66));
				pointList.add(new Point(0, 133));
				pointList.add(new Point(66, 133));
				pointList.add(new Point(133, 133));
				}
				break;
		}
		int i = 0;
		final JWDataHelper helper = JWDataHelper.shareDataHelper();
		final int size = avatarSize;
		// Cells may be drawn now, from the cache or the default image, or later from a download
		// callback, so the order of completion is not fixed.
		for (i = 0; i < mMemberCount; i ++) {
			final Point p = pointList.get(i);
			String jid = memberList[i];
			JMUser user = JWChatTool.getChatUser(jid);
			if (user == null) {
				// A member without user data still fills its cell with the default avatar, so the
				// count can still reach mMemberCount.
				Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar);
				drawAvatar(bm, p, size);
			} else {
				final String url = user.avatar.avatar_l;
				byte[] file_data = helper.getCacheItem(url);
				if (file_data == null) {
					String full_url = helper.getFullUrl(url);
					// Each member avatar is fetched on a miss and cached under its own URL, apart
					// from the composite key.
					HttpUtil httpTask = new HttpGet(full_url, 1, true, url);
					HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
						@Override
						public void onSuccessFile(byte[] file_data) {
							helper.addCacheItem(url, file_data);
							Bitmap bm = BitmapFactory.decodeByteArray(file_data, 0, file_data.length);
							drawAvatar(bm, p, size);
						}
						@Override
						public void onFail() {
							// A failed download leaves its cell blank and frees the jid.
							releaseTask();
						}
					};
					httpTask.setListener(listener);
					helper.addAsyncTask(httpTask);
				} else {
					Bitmap bm = BitmapFactory.decodeByteArray(file_data, 0, file_data.length);
					drawAvatar(bm, p, size);
				}
			}
		}
	}
	
	/**
	 * Scales avatar into the size-by-size square at p. Holding the canvas lock also serializes the
	 * drawEnd counter across download callbacks.
	 */
	private void drawAvatar(Bitmap avatar, Point p, int size) {
		if (avatar != null) {
			synchronized (mCanvas) {
				mCanvas.drawBitmap(avatar, null, new Rect(p.x, p.y, p.x + size, p.y + size), null);
				drawEnd();
			}
		} else {
			releaseTask();
		}
	}

	private void releaseTask() {
		String jid = mContact.getAsString("BareJID");
		synchronized (mTaskList) {
			int pos = mTaskList.indexOf(jid);
			if (pos >= 0)
				mTaskList.remove(pos);
		}
	}
	
	private void drawEnd() {
		mAvatarCount++;
		Lg.d(String.format("DrawEnd avatar number:%d, member count:%d.", mAvatarCount, mMemberCount));
		// The cell count decides completion. A null avatar or a failed download never reaches
		// drawEnd, so the count stays short; the jid is released instead so a later call can retry.
		if (mAvatarCount == mMemberCount) {
			String jid = mContact.getAsString("BareJID");
			synchronized (mTaskList) {
				int pos = mTaskList.indexOf(jid);
				if (pos >= 0) {
					mTaskList.remove(pos);
					mContact.put("ContactName", mGroupName);
					String avatarList = "";
					// Stores every member, not only the nine drawn, so setGroupInfo can rebuild
					// the same key next time.
					for (int i = 0; i < mMemberList.length; i ++) {
						if (avatarList.equalsIgnoreCase(""))
							avatarList = mMemberList[i];
						else
							avatarList = avatarList + " " + mMemberList[i];
					}
					mContact.put("ContactAvatar", avatarList);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Compressed as JPEG at quality 50, then cached under mURL, which is the key
					// setGroupInfo looks up.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
					byte[] file_data = out.toByteArray();
					JWDataHelper helper = JWDataHelper.shareDataHelper();
					helper.addCacheItem(mURL, file_data);
					JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
					dbHelper.updateContactInfo(mContact, true);
				}
			}
		}
	}
}

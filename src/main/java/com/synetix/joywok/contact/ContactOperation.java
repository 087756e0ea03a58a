/*
 * Builds the long-press action menu for a contact and carries out the chosen action: phone call,
 * voice call, chat, email, video call or follow toggle. doLongClickUser assembles the labels, led
 * by a call entry only when the user has contact data, and maps the tapped index onto a fixed
 * six-action numbering. The call entry leads to doCallPhone, which offers the user's mobile and
 * extension numbers. The follow entry leads to followWithInterest, which sends the follow or
 * unfollow request and shows a toast on success.
 */
package com.synetix.joywok.contact;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMContact;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.VideoChatActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ContactOperation {

	/**
	 * 长按后
	 * 
	 * @param context
	 * @return 是否处理长按事件 由于是通讯录有未处理的情况
	 */
	public static final boolean doLongClickUser(final Context context,
			final JMUser user) {
		// Returns true so the press counts as handled, without showing any menu.
		if (user.id.equals(JWDataHelper.shareDataHelper().getUser().id))
			return true; //自己不能和自己聊天
		
		int menuRes[] = new int[] {R.string.contact_free_chat,
				R.string.contact_chat_c, R.string.contact_mail_m,
				R.string.contact_video };
		String menuString[];
		boolean hasCallPhone = false;
		int i = 0;
		int j = 0;
		// A call entry is prepended only when the user has contact entries, making 6 labels
		// instead of 5 (4 fixed ones plus the follow label).
		if (user.contact != null && user.contact.length > 0) {
			hasCallPhone = true;
			menuString = new String[menuRes.length + 2];
			menuString[j++] = context.getResources().getString(
					R.string.contact_call);

		} else
			menuString = new String[menuRes.length + 1];
		for (i = 0; i < menuRes.length; i++) {
			menuString[j++] = context.getResources().getString(menuRes[i]);
		}

		// The last label reads unfollow when the user is already followed and follow otherwise,
		// including when relation is null.
		if (user.relation != null && user.relation.following == 1)
			menuString[j++] = context.getResources().getString(
					R.string.contact_unfollow);
		else
			menuString[j++] = context.getResources().getString(
					R.string.contact_follow);

		final boolean hasPhone = hasCallPhone;

		AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
		builder.setTitle(user.name);
		builder.setItems(menuString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// without a phone entry the menu is shifted by one
				which = which + (hasPhone ? 0 : 1);
				Intent data = null;
				// Cases use the full six-entry numbering; without a phone entry, tapping the first
				// label (index 0) becomes case 1, the voice call.
				switch (which) {
				case 0:
					ContactOperation.doCallPhone(context, user);
					break;
				case 1:
					VideoChatActivity.startVoice(context,
							JWChatTool.getJIDFromUID(user.id));
					break;
				case 2:
					ChatActivity.chatWithUser(context, user);
					break;
				case 3:
					// Opens a mail app addressed to the user's email with empty subject and body.
					data = new Intent(Intent.ACTION_SENDTO);
					data.setData(Uri.parse("mailto:" + user.email));
					data.putExtra(Intent.EXTRA_SUBJECT, "");
					data.putExtra(Intent.EXTRA_TEXT, "");
					context.startActivity(data);
					break;
				case 4:
					Intent videoIntent = new Intent(context,
							VideoChatActivity.class);
					// The video activity gets the user's chat JID as room name and a flag marking
					// an outgoing call.
					videoIntent.putExtra("org.appspot.apprtc.ROOMNAME",
							JWChatTool.getJIDFromUID(user.id));
					videoIntent.putExtra("org.appspot.apprtc.CALLIN", false);
					context.startActivity(videoIntent);
					break;
				case 5:
					boolean toFollow = true;
					// The local relation flag is flipped before the request is sent, so the next
					// menu shows the new state even before the server replies.
					if (user.relation != null) {
						if (user.relation.following == 1) {
							toFollow = false;
							user.relation.following = 0;
						} else {
							user.relation.following = 1;
						}
						ContactOperation.followWithInterest(context, toFollow,
								user.id);
					}
					break;
				}
			}
		});
		builder.show();
		// The long press is reported as handled whether or not an item is then chosen.
		return true;
	}

	/**
	 * "-1" marks a missing number; for mobile and for extension, the last contact entry with that
	 * title and a non-empty value wins.
	 */
	private static void doCallPhone(final Context context, final JMUser user) {
		final List<String> list = new ArrayList<String>();
		String phoneNumber1 = "-1";
		String phoneNumber2 = "-1";
		boolean iscall = true;

		JMContact contact[] = user.contact;
		if (contact != null) {
			for (int i = 0; i < contact.length; i++) {
				if ("mobile".equals(contact[i].tit) && contact[i].val != null
						&& !contact[i].val.isEmpty()) {
					phoneNumber1 = contact[i].val;
				}
				if ("ext".equals(contact[i].tit) && contact[i].val != null
						&& !contact[i].val.isEmpty()) {
					phoneNumber2 = contact[i].val;
				}
			}
		}

		// Both present gives two rows, index 0 mobile and index 1 extension; only one present
		// gives a single row, so case 1 cannot occur.
		if (!phoneNumber1.equals("-1") && !phoneNumber2.equals("-1")) {
			list.add(phoneNumber1);
			list.add(phoneNumber2);
		} else if (!phoneNumber1.equals("-1") && phoneNumber2.equals("-1")) {
			list.add(phoneNumber1);
		} else if (phoneNumber1.equals("-1") && !phoneNumber2.equals("-1")) {
			list.add(phoneNumber2);
		} else if (phoneNumber1.equals("-1") && phoneNumber2.equals("-1")) {
			list.add(context.getResources().getString(R.string.no_phone));
			iscall = false;
		}
		boolean noValidNum;
		// noValidNum is true only when the single row is the no-phone label, which case 0 checks
		// before dialing.
		if (!iscall) {
			noValidNum = true;
		} else {
			noValidNum = false;
		}

		AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
		builder.setTitle(R.string.call_phone);
		String[] phones = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			phones[i] = list.get(i);
		}
		final boolean z = noValidNum;

		builder.setItems(phones, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (z == false) {
						// ACTION_CALL places the call directly rather than opening the dialer.
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + phones[0]));
						context.startActivity(intent);
					}
					break;
				case 1:
					Intent intent2 = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + phones[1]));
					context.startActivity(intent2);
					break;
				default:
					break;
				}
			}
		});
		builder.show();
	}

	/**
	 * Chooses the follow or unfollow endpoint and sends the user id as the uid parameter.
	 */
	private static void followWithInterest(final Context context,
			final boolean follow, final String userID) {
		String url = null;
		if (follow) {
			url = "/api2/users/follow?";
		} else {
			url = "/api2/users/unfollow?";
		}
		JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("uid", userID);

		Log.i("FOLLOW", "uid:>>" + userID);

		dataHelper.putJWData(url, params, null, null,
				new HttpUtil.HttpUtilListener() {

					@Override
					public void onSuccessJson(Hashtable<String, Object> data) {
						super.onSuccessJson(data);
						// Skips the toast when the context is an activity that is finishing.
						if (context instanceof Activity
								&& ((Activity) context).isFinishing())
							return;

						String statusString;
						if (follow) {
							statusString = context.getResources().getString(
									R.string.follow_ok);
						} else {
							statusString = context.getResources().getString(
									R.string.unfollow_ok);
						}
						Toast.makeText(context, statusString, Toast.LENGTH_SHORT).show();

						Log.i("FOLLOW", data.toString());
					}

					@Override
					public void onFail() {
						// Failure only runs the default handler; no message is shown.
						super.onFail();
					}
				});
	}

}

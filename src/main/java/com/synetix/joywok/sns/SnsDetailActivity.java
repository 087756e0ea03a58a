/*
 * Shows one activity-stream post with its comment list, plus a menu to forward, favorite, like or
 * delete it. onCreate takes the post id from an "app_id" extra or from a passed JMActiveStream.
 * When online it loads the post through initData under a waiting dialog; otherwise it registers a
 * connectivity receiver that retries once a network appears. showDetail, also run on every
 * onResume, renders a loaded post or fetches it by SNS_ITEM_ID. showSnsItem builds the header and
 * comment fragment once and only refreshes them on later calls, while mChange keeps the header's
 * comment total in step with the fragment.
 */
package com.synetix.joywok.sns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.ActionMenu;
import com.synetix.joywok.AudioPlayer;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;

public class SnsDetailActivity extends BaseActionBarActivity {
	/**
	 * Extra keys: SNS_ITEM_ID is a post id used when no post object is passed, SNS_ITEM a
	 * serialized JMActiveStream, and SNS_COMMENT a flag that opens the screen with the keyboard
	 * shown.
	 */
	public static final String SNS_ITEM_ID = "SnsItemID";
	public static final String SNS_ITEM = "SnsItem";
	public static final String SNS_COMMENT = "Comment";

	JWDataHelper helper = JWDataHelper.shareDataHelper();

	private Intent inputIntent;
	private String app_id;
	/**
	 * The post shown; null means nothing has loaded yet, which both showDetail and the receiver
	 * test.
	 */
	private JMActiveStream item;
	private SNSItemView mItemView;
	CommentFragment mCommentList;
	/**
	 * Called by the comment fragment with a new total; writes it into the header's item and
	 * redraws only the comment counter.
	 */
	CommentFragment.CommentInfoChange mChange = new CommentFragment.CommentInfoChange() {
		
		@Override
		public void commentNumberChange(int number) {
			mItemView.mItem.comments_num = number;
			mItemView.setCommentInfo();
		}
	};

	/**
	 * Created only when the first load could not start; onDestroy unregisters it only if it
	 * exists.
	 */
	private MyBroadcastReceiver mBroadcastReceiver;

	private boolean isFocusable;

	private ViewGroup group;
	private View msg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sns_detail_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		group = (ViewGroup) findViewById(R.id.group);
		msg = (View) findViewById(R.id.default_msg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(R.string.sns_detail);
		inputIntent = this.getIntent();

		item = (JMActiveStream) inputIntent.getSerializableExtra(SNS_ITEM);

		app_id = inputIntent.getStringExtra("app_id");
		// An explicit app_id extra wins over the id of a passed item.
		if (item != null && app_id == null) {
			app_id = item.id;
		}

		if (app_id != null && NetHelper.checkNetwork(this, true)) {
			JWDialog.showDialog(SnsDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
			initData();
		} else {
			mBroadcastReceiver = new MyBroadcastReceiver();
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.registerReceiver(mBroadcastReceiver, intentFilter);
		}
		isFocusable = inputIntent.getBooleanExtra(SNS_COMMENT, false);
		if (isFocusable) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Renders an existing item; otherwise reads SNS_ITEM_ID and fetches the post without the
	 * cache. Because onResume calls this, a fetch is issued only while item is still null.
	 */
	private void showDetail() {
		String id = null;

		if (item != null) {
			showSnsItem(item);
			id = item.id;
		} else {
			id = inputIntent.getStringExtra(SNS_ITEM_ID);
		}

		if (id != null && item == null) {
			JWDataHelper helper = JWDataHelper.shareDataHelper();
			HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
				@Override
				public void onSuccessJson(Hashtable<String, Object> dataDict) {
					String errorCode = (String) dataDict.get("error_code");
					// A code equal to 20204, ignoring case, leaves the screen unchanged; any other
					// reply is read as a post.
					if (errorCode != null && errorCode.equalsIgnoreCase("20204")) {
					} else {
						item = (JMActiveStream) dataDict.get("JMActiveStream");
						if (item != null) {
							showSnsItem(item);
						}
					}
				}

				@Override
				public void onFail() {
					Log.w("", "load as item failed!");
				}
			};
			helper.getJWDataWithoutCache("/api2/as/show?id=" + id, listener);
		}
	}

	private void initData() {
		String url = "/api2/as/show?id=" + app_id;
		helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> dataDict) {
				super.onSuccessJson(dataDict);
				JWDialog.dismissDialog(null);
				String errorCode = (String) dataDict.get("error_code");

				// Here the code is compared including surrounding quote characters. That branch,
				// or a missing post or id, shows the empty-data state.
				if (errorCode != null && errorCode.equals("\"20204\"")) {
					UIHelper.showDataIsNull(SnsDetailActivity.this);
				} else {
					item = (JMActiveStream) dataDict.get("JMActiveStream");
					if (item == null || item.id == null) {
						UIHelper.showDataIsNull(SnsDetailActivity.this);
					} else {
						// showDetail now finds item set and renders it without a second request.
						showDetail();
					}
				}
			}

			@Override
			public void onFail() {
				super.onFail();
				UIHelper.showDataIsNull(SnsDetailActivity.this);
				JWDialog.dismissDialog(null);
			}
		});

	}

	@Override
	protected void onResume() {
		showDetail();
		super.onResume();
	}

	/**
	 * The first call creates the header and comment fragment, giving the fragment this post's
	 * comment URL. Later calls only rebind the header and counters, so the comment URL keeps the
	 * first post's id. Exceptions are printed and swallowed.
	 */
	private void showSnsItem(JMActiveStream item) {
		try {
			if (mItemView == null) {
				mItemView = new SNSItemView(this, true);
				mCommentList = new CommentFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.layoutFragment, mCommentList, "mCommentList");
				ft.commitAllowingStateLoss();
				// The commit is asynchronous, so these setters run before the fragment is
				// attached.
				mCommentList.isFocusable = isFocusable;
				mCommentList.setHeader(mItemView);
				mCommentList.setAppURL("/api2/comments/show?id=" + item.id, 5,item.id);
			}
			mItemView.setSnsItem(item, 5);
			mCommentList.setCommentInfo(item.forward_num, item.comments_num, item.favorite_num);
			mCommentList.setCommentInfoChange(mChange);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean onOptionsItemSelected(MenuItem myItem) {
		boolean bRet = true;

		switch (myItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.sns_detail_forward:
			if (mItemView != null) {
				mItemView.forward();
			}
			break;

		case R.id.sns_detail_more:
			if (mItemView != null) {
				View v = findViewById(R.id.sns_detail_more);

				ActionMenu am = new ActionMenu(this);
				am.setListener(actionListener);

				// Only the post's author gets a third, delete entry. In both branches the first
				// two entries switch to their cancel forms when favorite_flag is not 0 or
				// like_flag is 1.
				if (helper.getUser().id.equalsIgnoreCase(mItemView.mItem.user.id)) {
					int[] actionMoreTitle = { R.string.sns_favorites, R.string.sns_like_msg, R.string.chat_delete_item };
					int[] actionMoreIcon = { R.drawable.sns_favorites_box, R.drawable.like_gray_big,
							R.drawable.sns_delete };

					if (mItemView.mItem.favorite_flag == 0) {

						actionMoreIcon[0] = R.drawable.sns_favorites_box;
					} else {

						actionMoreTitle[0] = R.string.sns_cancel_favorites_msg;
						actionMoreIcon[0] = R.drawable.sns_favorited_box;
					}

					if (mItemView.mItem.like_flag == 1) {
						actionMoreTitle[1] = R.string.sns_cancel_like_msg;
						actionMoreIcon[1] = R.drawable.like_blue_big;
					}

					am.showSnsDetailMenu(v, actionMoreTitle, actionMoreIcon);
				} else {
					int[] actionMoreTitle = { R.string.sns_favorites, R.string.sns_like_msg };
					int[] actionMoreIcon = { R.drawable.sns_favorites_box, R.drawable.like_gray_big };

					if (mItemView.mItem.favorite_flag == 0) {
						actionMoreIcon[0] = R.drawable.sns_favorites_box;
					} else {
						actionMoreTitle[0] = R.string.sns_cancel_favorites_msg;
						actionMoreIcon[0] = R.drawable.sns_favorited_box;
					}

					if (mItemView.mItem.like_flag == 1) {
						actionMoreTitle[1] = R.string.sns_cancel_like_msg;
						actionMoreIcon[1] = R.drawable.like_blue_big;
					}

					am.showSnsDetailMenu(v, actionMoreTitle, actionMoreIcon);
				}
			}
			break;
		default:
			bRet = super.onOptionsItemSelected(myItem);
			break;
		}

		return bRet;
	}

	/**
	 * Each title and its cancel variant share one handler.
	 */
	ActionMenu.ActionListener actionListener = new ActionMenu.ActionListener() {
		@Override
		public void onClick(int resId) {
			switch (resId) {
			case R.string.sns_favorites:
			case R.string.sns_cancel_favorites_msg:

				mItemView.favorite();
				break;

			case R.string.sns_like_msg:
			case R.string.sns_cancel_like_msg:
				mItemView.likeAction();
				break;
			case R.string.chat_delete_item:
				delete();
				break;

			}
		}
	};

	@Override
	public void finish() {
		// Applies the fade transition on every close, including home and delete.
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.sns_detail_menu, menu);
		return true;
	}

	/**
	 * After confirmation it sends the destroy request, then at once shows the deleted toast,
	 * returns RESULT_OK and finishes without waiting for the reply. Only a failure adds a further
	 * toast.
	 */
	public void delete() {

		AlertDialogPro.Builder dlg = new AlertDialogPro.Builder(SnsDetailActivity.this).setTitle(R.string.sns_delete)
				.setMessage(R.string.sns_delete_affirm)
				.setPositiveButton(getResources().getString(R.string.chat_delete_item), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = "/api2/as/destroy?id=" + item.id;
						helper.putJWData(url, null, null, null, new HttpUtil.HttpUtilListener() {
							@Override
							public void onSuccessJson(Hashtable<String, Object> dataDict) {

							}

							@Override
							public void onFail() {
								Toast.makeText(SnsDetailActivity.this, R.string.delete_error, Toast.LENGTH_SHORT).show();
							}
						});
						Toast toast = Toast.makeText(SnsDetailActivity.this, R.string.deleted, 0);
						toast.show();
						setResult(Activity.RESULT_OK, null);
						finish();
					}

				});
		dlg.setNegativeButton(getResources().getString(R.string.cancel), null).show();
	}

	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Retries only while an id exists and no post has loaded, so network changes after a
			// successful load do nothing.
			if (NetHelper.hasNetwork(context)) { // 这里需要判断是否是有效的网络
				if (app_id != null && NetHelper.checkNetwork(SnsDetailActivity.this, true) && item == null) {
					initData();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}

		AudioPlayer.shareAudioPlayer().stopAudio();
	}
}

/*
 * Shows a feed filtered to one space or one topic, with a header card describing it. onCreate
 * reads a JMSpace or a topic string from the launching intent. initData asks the server for
 * fresher details, init wires the views, and setData fills them from whatever is already known.
 * When a server reply arrives, the field it carries is replaced and setData runs again, so setData
 * must tolerate repeated calls. The space branch is checked first everywhere, so if both extras
 * are present the topic is ignored.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.UserListActivity;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMTopic;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.net.URLEncoder;
import java.util.Hashtable;

public class SnsClassificationActivity extends BaseActionBarActivity {
	/**
	 * Intent extra keys: SPACE carries a serializable JMSpace, TOPIC a plain topic string.
	 */
	public static final String SPACE = "JMSpace";
	public static final String TOPIC = "JMTopic";
	private SnsFragment mSnsList;
	private View mSendSns;
	private View mParticipant;
	private JMSpace mSpace;
	private String mStrTopic;
	/**
	 * Server details for mStrTopic; they stay null until the topic request succeeds.
	 */
	private JMTopic mTopic;
	private TextView mTextOne;
	private TextView mTextTwo;
	private TextView mTextNumber;
	private ImageView mImageViewHead;
	private TextView mToobalTitle;
	private View mRootLayout;
	private View mHeadView;
	/**
	 * Display title computed in setData and read by the post and participant clicks, which
	 * therefore use whatever setData last stored.
	 */
	private String mTitle;

	private JWDataHelper helper = JWDataHelper.shareDataHelper();

	private SnsFragment.OnFragmentRefresh callBackRefresh = new SnsFragment.OnFragmentRefresh() {

		@Override
		public void refresh() {

		}

		@Override
		public void refresh(JMStatus status) {

		}

	};


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_classification);
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

		// The header is inflated standalone and handed to the fragment, so init looks up its
		// children on mHeadView rather than through findViewById.
		mSnsList = (SnsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
		mHeadView = View.inflate(this, R.layout.item_sns_classification_head, null);
		mSnsList.addHeaderView(mHeadView);
		mSnsList.setFragmentRefresh(callBackRefresh);
		mSnsList.isShowEmptyView = false;
		mSpace = (JMSpace) getIntent().getSerializableExtra(SPACE);
		mStrTopic = (String) getIntent().getStringExtra(TOPIC);
		initData();

		// init must precede setData, because setData writes into views that init assigns.
		init();
		setData();
	}

	public void initData() {
		if (mSpace != null) { // 获取服务器上最新的信息
			String space = "";
			try {
				// If encoding throws, the query value stays empty and the request still goes out.
				space = URLEncoder.encode(mSpace.space, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = "/api2/as/space?space=" + space;
			helper.getJWData(this,url, new HttpUtil.HttpUtilListener() {

				@Override
				public void onSuccessJson(Hashtable<String, Object> dataDict) {
					super.onSuccessJson(dataDict);
					JMSpace mJMSpace = (JMSpace) dataDict.get("JMSpace");
					// A reply with a zero participant count is ignored and the intent's JMSpace is
					// kept.
					if(mJMSpace!=null && mJMSpace.participants_num != 0){
						mSpace = mJMSpace;
						setData();
					}
				}

				@Override
				public void onFail() {
					super.onFail();
				}
			});
		} else if (mStrTopic != null) { // 获取服务器上最新的信息
			String topic = "";
			try {
				topic = URLEncoder.encode(mStrTopic, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = "/api2/topic/info?s=" + topic;
			helper.getJWData(this,url, new HttpUtil.HttpUtilListener() {

				@Override
				public void onSuccessJson(Hashtable<String, Object> dataDict) {
					super.onSuccessJson(dataDict);
					JMTopic topic = (JMTopic) dataDict.get("JMTopic");
					if (topic != null) {
						mTopic = topic;
						setData();
					}
				}

				@Override
				public void onFail() {
					super.onFail();
				}
			});
		}
	}

	public void init() {
		mToobalTitle = (TextView) findViewById(R.id.textViewTitle);
		mRootLayout = findViewById(R.id.root_layout);
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTextOne = (TextView) mHeadView.findViewById(R.id.text_one);
		mTextTwo = (TextView) mHeadView.findViewById(R.id.text_two);
		mTextNumber = (TextView) mHeadView.findViewById(R.id.text_number);
		mImageViewHead = (ImageView) mHeadView.findViewById(R.id.imageview);
		mSendSns = mHeadView.findViewById(R.id.layout_send_sns);
		mParticipant = mHeadView.findViewById(R.id.layout_participant);

		mSendSns.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Post type for the compose screen: 13 for a space, 14 for a topic, 0 if neither
				// extra was given.
				int type = 0;
				if (mSpace != null) {
					type = 13;
				} else if (mStrTopic != null) {
					type = 14;
				}

				Intent intent = new Intent(SnsClassificationActivity.this, SnsPostActivity.class);
				intent.putExtra("OpenType", type);
				intent.putExtra("SpaceTopicStr", mTitle);
				startActivity(intent);
			}
		});

		mParticipant.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A space's participants are fetched by a URL built from the title; a topic's
				// members already loaded in mTopic are passed directly, so the click does nothing
				// until the topic request has succeeded.
				if (mSpace != null) {
					String appURL = "";
					String key = "";
					try {
						key = URLEncoder.encode(mTitle, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					appURL = "/api2/as/participants?type=space&key=" + key;
					Intent mAppsInt = new Intent(SnsClassificationActivity.this, UserListActivity.class);
					mAppsInt.putExtra("MListUrl", appURL);
					mAppsInt.putExtra("UserListTitle", mTitle);
					startActivity(mAppsInt);
				} else if (mStrTopic != null && mTopic != null) {
					Intent mAppsInt = new Intent(SnsClassificationActivity.this, UserListActivity.class);
					mAppsInt.putExtra("JMUserList", mTopic.members);
					mAppsInt.putExtra("UserListTitle", mTitle);
					startActivity(mAppsInt);
				}
			}
		});

	}

	/**
	 * Redraws title, feed source, colours and counters from the current state, calling setAppURL
	 * again on each run; it runs once from onCreate and again after each successful server
	 * refresh.
	 */
	public void setData() {
		if (mSpace != null) {
			mTitle = mSpace.space;
			String space = "";
			try {
				space = URLEncoder.encode(mTitle, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSnsList.setAppURL("/api2/as/timeline?space=" + space, 5);
			mRootLayout.setBackgroundColor(0xff0dc795);
			mHeadView.setBackgroundColor(0xff0dc795);
			mImageViewHead.setImageResource(R.drawable.sns_classification_icon);

			String one = getResources().getString(R.string.app_sns_classification_participate);
			// Each resource string is a format pattern filled with a count.
			one = String.format(one, mSpace.participants_num);
			mTextOne.setText(one);
			String two = getResources().getString(R.string.app_sns_classification_messages);
			two = String.format(two, mSpace.as_num);
			mTextTwo.setText(two);
			String three = getResources().getString(R.string.app_sns_classification_sns_number);
			three = String.format(three, mSpace.as_num);
			mTextNumber.setText(three);

		} else if (mTopic != null || mStrTopic != null) {
			// For example, topic "news" is shown as "#news#".
			mTitle = "#" + mStrTopic + "#";
			String topic = "";
			try {
				topic = URLEncoder.encode(mStrTopic, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSnsList.setAppURL("/api2/as/timeline?topic=" + topic, 5);
			mRootLayout.setBackgroundColor(0xff4286f5);
			mHeadView.setBackgroundColor(0xff4286f5);
			mImageViewHead.setImageResource(R.drawable.sns_topic_icon);
			if (mTopic != null) {
				String one = getResources().getString(R.string.app_sns_topic_creator);
				one = String.format(one, mTopic.creator.name);
				mTextOne.setText(one);

				String two = getResources().getString(R.string.app_sns_classification_participate);
				two = String.format(two, mTopic.members_num);
				// The label is formatted in two passes: members_num fills the first pattern, then
				// the messages pattern is appended and its placeholder is filled with num. This
				// works only while the first result keeps no leftover format specifiers.
				two += "  " + getResources().getString(R.string.app_sns_classification_messages);
				two = String.format(two, mTopic.num);
				mTextTwo.setText(two);

				String three = getResources().getString(R.string.app_sns_topic_number);
				three = String.format(three, mTopic.num);
				mTextNumber.setText(three);
			}
		}
		// With neither a space nor a topic, mTitle is still null here.
		mToobalTitle.setText(mTitle);
	}
}

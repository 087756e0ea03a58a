/*
 * Runs the login screen: it restores the saved username, password and avatar from Preferences,
 * logs in automatically behind a cover layout when both credentials are stored, and otherwise
 * fades the cover out and waits for the user. On the first launch it also shows a four-page guide
 * whose last page leads to login or registration. Login goes through JWDataHelper.loginAction with
 * a listener that either opens MainActivity or shows an error toast. Delayed UI steps pass through
 * one Handler built in an instance initializer, and onDestroy clears its pending messages.
 */
package com.synetix.joywok;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.ResizeLayout;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XMPPService;
import com.xiaomi.mipush.sdk.MiPushClient;

public class LoginActivity extends BaseActionBarActivity {
	/**
	 * True while the automatic login runs with the cover shown; once it is set false, onLoginFail
	 * no longer hides the cover.
	 */
	boolean mCoverMode = true;
	boolean mSavePassword = true;
	String mAvatarURL;
	String mUsername;
	String name;

	EditText mEditTextUsername;
	EditText mEditTextPassword;
	ImageView mImageViewAvatar, mImageViewIcon;
	RelativeLayout mLayoutCover;
	JWDataHelper helper;
	/**
	 * False while the stored user's avatar applies; the watcher sets it true whenever the typed
	 * username differs from the stored one.
	 */
	boolean useDefaultAvatar = true;

	Handler handler;
	Context mContext;
	private static final int START_MAIN_ACTIVITY = 2;
	int type;
	public boolean signUpFirst;

	private ImageView mImageViewAvatar_small;
	private TextView white;
	private TextView newUser, login, switchAccounts, userName, forgotPassword,registration;
	private EditText editText;
	private ResizeLayout rootView;

	/**
	 * FORGOT_PASSWORD is a request code read in onActivityResult, and NOT_SHOW_SPLASH is a value
	 * of the "type" extra, so they do not clash with the handler codes.
	 */
	public static final int FORGOT_PASSWORD = 1;
	public static final int NOT_SHOW_SPLASH = 2;

	/**
	 * Handler message codes; handleMessage switches on them, so they must differ from each other
	 * and from START_MAIN_ACTIVITY.
	 */
	private static final int SHOW_BUTTON_ANI = 1;
	private static final int HIDE_WELCOME_PAGE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		rootView = (ResizeLayout) findViewById(R.id.root_view);
		white = (TextView) findViewById(R.id.white);
		mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		mImageViewAvatar_small = (ImageView) findViewById(R.id.imageViewAvatar_small);
		newUser = (TextView) findViewById(R.id.new_user);
		login = (TextView) findViewById(R.id.tv_login);
		switchAccounts = (TextView) findViewById(R.id.switch_accounts);
		userName = (TextView) findViewById(R.id.user_name);
		forgotPassword = (TextView) findViewById(R.id.forgot_password);
		registration = (TextView) findViewById(R.id.new_user_registration);

		if (!Config.OPEN_REGISTER) {
			registration.setVisibility(View.GONE);
			findViewById(R.id.point).setVisibility(View.GONE);
		}

		editText = (EditText) findViewById(R.id.edit_text);
		editText.requestFocus();
		login.setOnClickListener(loginListener);

		switchAccounts.setOnClickListener(switchAccountsListener);

		forgotPassword.setOnClickListener(forgotListener);
		registration.setOnClickListener(registrationListener);

		// Switch between the large and the small avatar layout when the soft keyboard hides or shows
		OnResizeListener listener = new OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A height gain of more than 230 px is taken as the keyboard closing and shows the
				// large avatar. For example, oldh 1000 to h 1300 is a gain of 300. Any smaller
				// gain or any shrink shows the compact layout with the small avatar.
				if (h > oldh && h - oldh > 230) {
					userName.setVisibility(View.VISIBLE);

					white.setVisibility(View.INVISIBLE);
					newUser.setVisibility(View.INVISIBLE);

					mImageViewAvatar_small.setVisibility(View.GONE);
					mImageViewAvatar.setVisibility(View.VISIBLE);
					mEditTextUsername.setTextColor(0xFFFFFFFF);
				} else {
					userName.setVisibility(View.INVISIBLE);

					white.setVisibility(View.VISIBLE);
					newUser.setVisibility(View.VISIBLE);

					mImageViewAvatar_small.setVisibility(View.VISIBLE);
					mImageViewAvatar.setVisibility(View.GONE);
					mEditTextUsername.setTextColor(0xFF494949);
				}
			}
		};
		rootView.setOnResizeListener(listener);

		// Type 2 (NOT_SHOW_SPLASH) is sent by switchAccount and skips the welcome cover.
		type = getIntent().getIntExtra("type", 0);
		helper = JWDataHelper.shareDataHelper();
		mLayoutCover = (RelativeLayout) findViewById(R.id.layoutCover);
		mEditTextUsername = (EditText) findViewById(R.id.et_name);
		mEditTextUsername.addTextChangedListener(watcher);
		mEditTextPassword = (EditText) findViewById(R.id.et_password);
		mEditTextPassword.addTextChangedListener(watcher);

		guideViewpager = (ViewPager) findViewById(R.id.viewpager_guide);
		pointGroup = (LinearLayout) findViewById(R.id.point_group);

		mImageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);

		mUsername = Preferences.getString(Preferences.KEY.USER_NAME, "");
		name = Preferences.getString(Preferences.KEY.NAME, "");

		// A stored username with no stored password, outside the first run, is a returning user:
		// the username is locked, the name is shown, the password field gets focus, and switch
		// accounts is offered.
		if (!mUsername.equals("") && Preferences.loadPassword().equals("") && !Preferences.getBoolean(Preferences.KEY.IS_FIRST, true)) {
			mEditTextPassword.requestFocus();
			switchAccounts.setVisibility(View.VISIBLE);
			newUser.setText(name);
			newUser.setTextColor(0xFFFFFFFF);
			userName.setText(name);
			mEditTextUsername.setTextColor(0xFFFFFFFF);
			mEditTextUsername.setEnabled(false);
		}

		// Setting this text fires the watcher, which reads mUsername, so mUsername must already be
		// assigned.
		mEditTextUsername.setText(mUsername);
		mEditTextPassword.setText(Preferences.loadPassword());
		mAvatarURL = Preferences.getString(Preferences.KEY.AVATAR, "");
		// The avatar loads only if a username is also stored; both views get the same image id,
		// with default_avatar as the placeholder.
		if (mUsername.length() > 0 && mAvatarURL.length() > 0) {
			useDefaultAvatar = false;
			JWDataHelper dataCenter = JWDataHelper.shareDataHelper();
			String imageId = mAvatarURL;
			dataCenter.setImageToView(2, imageId, mImageViewAvatar, R.drawable.default_avatar, dataCenter.getLayoutSize(mImageViewAvatar));
			dataCenter.setImageToView(2, imageId, mImageViewAvatar_small, R.drawable.default_avatar, dataCenter.getLayoutSize(mImageViewAvatar_small));
		}
		mContext = this;

		// showCover defaults to true, so a plain launch with both fields filled logs in at once,
		// with the cover up and mCoverMode still true.
		boolean showCover = getIntent().getBooleanExtra("showCover", true);
		if (showCover && mEditTextUsername.getText().length() > 0 && mEditTextPassword.getText().length() > 0) {
			// Called before login; onLoginSuccess later reads Lg.printTime(1) to decide how long
			// to wait.
			Lg.printTime(0);
			login(mEditTextUsername.getText().toString(), mEditTextPassword.getText().toString());
		} else {
			// Without auto-login, HIDE_WELCOME_PAGE fades the cover after 3000 ms, or for
			// NOT_SHOW_SPLASH the cover is hidden at once.
			mCoverMode = false;
			if (type != NOT_SHOW_SPLASH) {
				Animation alphaAnimation = new AlphaAnimation(0.1f, 1);
				alphaAnimation.setDuration(3000);
				alphaAnimation.setFillAfter(true);
				// The handler already exists here because the instance initializer runs before
				// onCreate.
				handler.sendEmptyMessageDelayed(HIDE_WELCOME_PAGE, 3000);
			} else {
				mLayoutCover.setVisibility(View.GONE);
			}
		}

		// IS_FIRST defaults to true and is saved false at the end of this block, so the guide
		// shows only on the first run.
		if (Preferences.getBoolean(Preferences.KEY.IS_FIRST, true)) {
			pointGroup.setVisibility(View.VISIBLE);
			guideViewpager.setVisibility(View.VISIBLE);

			guideViewpager.setAdapter(new PagerAdapter() {

				@Override
				public boolean isViewFromObject(View arg0, Object arg1) {
					return arg0 == arg1;
				}

				@Override
				public int getCount() {
					// Must match the four dots added below and the four cases in instantiateItem.
					return 4;
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					View view = View.inflate(mContext, R.layout.guide, null);
					ImageView image = (ImageView) view.findViewById(R.id.image);
					TextView title = (TextView) view.findViewById(R.id.tv_title);
					TextView content = (TextView) view.findViewById(R.id.tv_content);
					switch (position) {
					case 0:
						view.setBackgroundColor(0xFFEB4D4F);
						image.setImageResource(R.drawable.guide1);
						title.setText(R.string.guide1_title);
						content.setText(R.string.guide1_content);
						break;
					case 1:
						view.setBackgroundColor(0xFF4993D1);
						image.setImageResource(R.drawable.guide2);
						title.setText(R.string.guide2_title);
						content.setText(R.string.guide2_content);
						break;
					case 2:
						view.setBackgroundColor(0xFF32D4CA);
						image.setImageResource(R.drawable.guide3);
						title.setText(R.string.guide3_title);
						content.setText(R.string.guide3_content);
						break;
					case 3:
						// The last page's buttons are kept in fields for onPageSelected and
						// SHOW_BUTTON_ANI; they stay null until this page is built.
						button = (TextView) view.findViewById(R.id.tv_button);
						signUpButton = (TextView) view.findViewById(R.id.tv_sign_up);
						view.setBackgroundColor(0xFFEEC551);
						image.setImageResource(R.drawable.guide4);
						title.setText(R.string.guide4_title);
						content.setText(R.string.guide4_content);

						if (!Config.OPEN_REGISTER) {
							signUpButton.setVisibility(View.GONE);
						}

						break;
					}
					container.addView(view);
					return view;
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView((View) object);
				}
			});

			// One dot per page; only dot 0 starts enabled, matching lastPointIndex's initial 0,
			// and each later dot gets a 20 px left margin.
			for (int i = 0; i < 4; i++) {
				ImageView point = new ImageView(this);
				point.setBackgroundResource(R.drawable.point_bg);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				if (i != 0) params.leftMargin = 20;
				point.setLayoutParams(params);
				if (i == 0) {
					point.setEnabled(true);
				} else {
					point.setEnabled(false);
				}
				pointGroup.addView(point);
			}

			guideViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {

					// Moving from page 1 to page 2 enables dot 2, disables dot 1, and then records
					// 2.
					pointGroup.getChildAt(position).setEnabled(true);
					pointGroup.getChildAt(lastPointIndex).setEnabled(false);
					lastPointIndex = position;
					// Reaching the last page schedules the buttons' fade-in one second later;
					// leaving it hides them, so coming back repeats the fade-in.
					if (position == 3 && button != null) {
						handler.sendEmptyMessageDelayed(SHOW_BUTTON_ANI, 1000);
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								switchAccount(0);
							}
						});
						signUpButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								final Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
								pointGroup.setVisibility(View.GONE);
								ani.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// Registration opens only when the fade-out ends, after
										// the dots and the guide are hidden.
										signUpFirst = true;
										guideViewpager.setVisibility(View.GONE);
										Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
										startActivity(intent);
										overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
										RegisterActivity.loginActivity = LoginActivity.this;
									}
								});
								guideViewpager.startAnimation(ani);
							}
						});
					} else if (button != null) {
						button.setVisibility(View.GONE);
						signUpButton.setVisibility(View.GONE);
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					Log.i("XXX", arg0 + "##" + arg1 + "#" + arg2);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			Preferences.saveBoolean(Preferences.KEY.IS_FIRST, false);
		}
		mEditTextUsername.requestFocus();
	}

	ViewPager guideViewpager;
	LinearLayout pointGroup;
	int lastPointIndex;
	TextView button, signUpButton;

	@Override
	protected void onDestroy() {
		// Drops all pending messages so none of them touches views or starts MainActivity after
		// this activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && guideViewpager.getVisibility() == View.VISIBLE) {
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case FORGOT_PASSWORD:
			switch (resultCode) {
			// The result code carries a drawable id as the user's choice: icon_sns opens the
			// default mode, icon_email sets isEmailForgotPassword, and any other code does
			// nothing.
			case R.drawable.icon_sns:
				ForgotPasswordActivity.loginActivity = this;
				Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

				break;

			case R.drawable.icon_email:
				ForgotPasswordActivity.loginActivity = this;
				Intent intent2 = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				intent2.putExtra("isEmailForgotPassword", true);
				startActivity(intent2);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * No-op base callback handed to ResizeLayout through setOnResizeListener; onCreate overrides
	 * OnResize.
	 */
	public static class OnResizeListener {
		public void OnResize(int w, int h, int oldw, int oldh) {
		}
	}

	/**
	 * Hides the keyboard, wipes the stored password, username and name, and sets MailIsSetting to
	 * -1. It then relaunches this screen as the root of a cleared task with type 2, so no cover
	 * appears; what passes through as an extra.
	 */
	public void switchAccount(int what) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		( (InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(mEditTextPassword.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		PreferenceManager.getDefaultSharedPreferences(this);
		Intent loginIntent = new Intent(LoginActivity.this, LoginActivity.class);
		ComponentName cn = loginIntent.getComponent();
		Intent startloginIntent = Intent.makeRestartActivityTask(cn);
		startloginIntent.putExtra("type", 2);
		startloginIntent.putExtra("what", what);
		// The values are cleared before startActivity, so the new instance finds empty fields.
		Preferences.saveBatchDatas(new Preferences.BatchSave() {
			@Override
			public void doSave(SharedPreferences.Editor editor) {
				editor.putString(Preferences.KEY.PASSWORD,"");
				editor.putString(Preferences.KEY.USER_NAME,"");
				editor.putString(Preferences.KEY.NAME,"");
				editor.putInt("MailIsSetting", -1);
			}
		});
		startActivity(startloginIntent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	View.OnClickListener forgotListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ForgotPasswordActivity.loginActivity = LoginActivity.this;
			Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
			intent.putExtra("isEmailForgotPassword", true);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	View.OnClickListener registrationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			RegisterActivity.loginActivity = LoginActivity.this;
		}
	};

	View.OnClickListener switchAccountsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switchAccount(0);
		}
	};

	View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both fields need at least six characters, or the tap is ignored silently; without a
			// network only a toast is shown.
			if (mEditTextUsername.getText().length() < 6 || mEditTextPassword.getText().length() < 6) { return; }
			if (!NetHelper.hasNetwork(LoginActivity.this)) {
				Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				// Both login callbacks dismiss this dialog.
				JWDialog.showDialog(LoginActivity.this, 0, getResources().getString(R.string.login_loading));
				login(mEditTextUsername.getText().toString(), mEditTextPassword.getText().toString());

			}
		}
	};

	public void login(String username, String password) {
		JWDataHelper.LoginListener loginListener = new JWDataHelper.LoginListener() {

			@Override
			public void onLoginSuccess() {
				JWDialog.dismissDialog(null);
				XMPPService.startServiceNotConnectXMPP(LoginActivity.this);

				String userId = Preferences.getString(Preferences.KEY.USER_ID, null);

				MiPushClient.setUserAccount(LoginActivity.this, userId, null);

				// Keep the splash visible for at least two seconds
				long time = Lg.printTime(1);
				// Waits out the rest of two seconds: a time of 800 posts START_MAIN_ACTIVITY after
				// 1200 ms, while 2500 opens MainActivity at once.
				if (time < 2000) {
					long l = 2000 - time;
					handler.sendEmptyMessageDelayed(START_MAIN_ACTIVITY, l);
				} else {
					startMainActivity();
				}
			}

			@Override
			public void onLoginFail(int errcode, String info) {
				JWDialog.dismissDialog(null);
				// Codes 20301, 20109 and 20110 each get their own message string; any other code
				// gets login_fail.
				if (errcode == 20301)
					Toast.makeText(mContext, R.string.app_login_password_error, Toast.LENGTH_LONG).show();
				else if (errcode == 20109)
					Toast.makeText(mContext, R.string.app_login_username_error, Toast.LENGTH_LONG).show();
				else if (errcode == 20110)
					Toast.makeText(mContext, R.string.app_session_20110, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(mContext, R.string.login_fail, Toast.LENGTH_LONG).show();
				// Hides the cover without animation so the fields become usable after a failed
				// auto-login.
				if (mCoverMode == true) {
					mCoverMode = false;
					mLayoutCover.setVisibility(TextView.GONE);
				}
			}
		};

		JWDataHelper helper = JWDataHelper.shareDataHelper();

		// Sends the app's version name from getVerson along with the credentials.
		helper.loginAction(username, password, loginListener, getVerson());
	}

	/**
	 * Makes MainActivity the root of a fresh task and finishes this screen.
	 */
	private void startMainActivity() {
		Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
		ComponentName cn = mainIntent.getComponent();
		Intent intent = Intent.makeRestartActivityTask(cn);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns versionName, or an empty string when the package lookup throws
	 * NameNotFoundException.
	 */
	private String getVerson() {
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		String version = "";
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires for both fields: login looks active once the username is non-empty and the
			// password has at least six characters.
			if (mEditTextUsername.getText().length() > 0 && mEditTextPassword.getText().length() > 5) {
				login.setTextColor(0xFF7D0000);
				login.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
			} else {
				login.setTextColor(0xFF999999);
				login.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
			}

			// The comparison ignores case, so a stored "Alice" and a typed "alice" count as the
			// same user.
			if (mUsername.equalsIgnoreCase(mEditTextUsername.getText().toString()) && useDefaultAvatar == true) {
				useDefaultAvatar = false;
			}
			if (mUsername.equalsIgnoreCase(mEditTextUsername.getText().toString()) == false && useDefaultAvatar == false) {
				useDefaultAvatar = true;
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 10 dp at density 1.75 gives 17.5 + 0.5 = 18.
		return (int) (dpValue * scale + 0.5f);
	}

	{
		// Uses the looper of the thread that constructs the activity.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HIDE_WELCOME_PAGE:
					// Fades the cover out over 500 ms; fillAfter keeps it transparent, though it
					// stays VISIBLE.
					Animation alphaAnimation = new AlphaAnimation(1, 0);
					alphaAnimation.setDuration(500);
					alphaAnimation.setFillAfter(true);
					mLayoutCover.startAnimation(alphaAnimation);
					break;
				case START_MAIN_ACTIVITY:
					startMainActivity();
					break;
				case SHOW_BUTTON_ANI:
					// With registration closed only the login button fades in; otherwise both
					// buttons share one animation.
					if (!Config.OPEN_REGISTER) {
						button.setVisibility(View.VISIBLE);
						Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
						button.startAnimation(ani);
					}else {
						button.setVisibility(View.VISIBLE);
						signUpButton.setVisibility(View.VISIBLE);
						Animation ani = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
						button.startAnimation(ani);
						signUpButton.startAnimation(ani);
					}

					break;
				}
			}
		};
	}
}

/*
 * Bottom chat input bar with three modes, held in mStatus: typing text, an open emoji or
 * attachment panel, or hold-to-record audio. Touch and click listeners move between these modes.
 * They toggle view visibility, the window's soft-input mode and the height of the shared panel
 * frame, whose size follows the last measured keyboard height. Finished content goes out through
 * the EditorListener callbacks: text, emoji edits, recorded audio, and the results of the picker,
 * camera, map and file activities. A delayed Handler on resume delivers any file or link placed in
 * the public fields before the fragment came back.
 */
package com.synetix.joywok.yochat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.file.SelectFileActivity;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ChatEditorFragment extends Fragment implements OnClickListener {

	/**
	 * Callback sink for everything the bar produces; every method is an empty default, so a
	 * subclass overrides only what it needs. The fragment calls it through mListener, which must
	 * be set before the relevant events fire.
	 */
	public static class EditorListener {
		void sendMessage(String message) {
		}

		void messageTypeChanged(boolean isAudio) {
		}

		void sendImage(String imageURL) {
		}

		void sendLocation(String mapURL, JMGeography shareLocation) {
		}

		void sendAudio(String audioPath, int duration) {
		}

		void startVideo() {
		};

		void startVoice() {
		};

		void sendCloudFile(JMAttachment file) {
		};

		void sendLinkMessage(JMLink link) {

		};

		/**
		 * Read once, in onCreateView, and only if a listener was already set; the empty default
		 * leaves the text box empty.
		 */
		String getDraft() {
			return "";
		}
	}

	/**
	 * The three values mStatus moves between; StatusFrame means the emoji or attachment panel is
	 * open in place of the keyboard.
	 */
	private static final int StatusText = 1;
	private static final int StatusFrame = 2;
	private static final int StatusAudio = 3;

	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult;
	 * SEND_CLOUD_FILES is public so other code can use the same value.
	 */
	private final int SELECT_PHOTO = 1;
	private final int PHOTO_GRAPH = 2;
	private final int SHARE_LOCATION = 3;
	public static final int SEND_CLOUD_FILES = 33;

	private int mStatus = StatusText;

	private Button mButtonAudio;
	public Button mButtonSend;
	public Button buttonVideo, buttonVoice;
	private FrameLayout mFunctionFrame;
	private View mAddFrame, mEmotionFrame;
	public ImageView mImageViewAdd;
	private ImageView mImageViewChatType, mImageViewEmotion;
	private ImageView mImageViewAudioIcon;
	private LinearLayout mLayoutAudioIcon;
	public EditText mEditTextContent;
	private ImageView mImageViewBackground;
	private TextView mTextViewAudioTip;

	private View mRootView;

	/**
	 * The default is replaced in onCreateView by 270 dp in pixels, and later by the real keyboard
	 * height measured in the layout listener.
	 */
	private int mKeyboardHeight = 270;
	/**
	 * Largest visible-frame bottom seen so far; it starts at zero and only grows, so it serves as
	 * the keyboard-hidden baseline.
	 */
	private int mScreenHeight = 0;
	boolean mKeyboardShown = false;

	InputMethodManager mKeyboard; // 输入法管理接口

	public EditorListener mListener;

	public void setListener(EditorListener listener) {
		mListener = listener;
	}

	private MediaRecorder mMediaRecorder;
	private String mAudioFile;
	private Timer mRecordTimer;
	private TimerTask mRecordTimerTask;
	private long mRecordStart;

	private static final int INTERVAL = 100;

	/**
	 * A recorder is created only when none exists. Because stopRecord always nulls it, in practice
	 * each press builds a fresh MIC to MPEG-4/AAC recorder. It writes to one fixed file in the
	 * temp dir, so each recording replaces the last one. mRecordStart marks the start time used
	 * later to work out the duration.
	 */
	private void startRecord() {
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();

			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mAudioFile = JWDataHelper.tempDir+"/JoywokAudio.aac";
			mMediaRecorder.setOutputFile(mAudioFile);
		}

		// If prepare fails, the recorder is dropped and mRecordStart is cleared, so the press
		// records and sends nothing.
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mRecordStart = (new Date()).getTime();
		} catch (IOException e) {
			e.printStackTrace();
			mMediaRecorder.release();
			mMediaRecorder = null;
			mRecordStart = 0;
		}

	}

	/**
	 * Synchronized on the fragment, the same monitor AudioTimerTask holds while it reads the
	 * amplitude, so the timer thread never polls a recorder in mid-release. Any exception is
	 * swallowed, including the NullPointerException when startRecord failed and left no recorder,
	 * and the field is cleared in every case.
	 */
	private synchronized void stopRecord() {
		try {
			mMediaRecorder.stop();
			mMediaRecorder.reset();
			mMediaRecorder.release();
		} catch (Exception e) {
		} finally {
			mMediaRecorder = null;
		}
	}

	/**
	 * Closes an open panel and returns the window to resize mode. It returns true only when a
	 * panel was open, so the caller can tell whether the call had anything to close.
	 */
	public boolean collapseEditBox() {
		boolean shouldCancel = false;

		if (mStatus == StatusFrame) {
			mStatus = StatusText;

			Window window = getActivity().getWindow();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			setEmotionFramesHeight(0);

			shouldCancel = true;
		}

		return shouldCancel;
	}

	/**
	 * Hides the keyboard, the panels, the text box and its emoji toggle, and shows the
	 * hold-to-record button. The Add icon stays visible so attachments remain reachable in audio
	 * mode. mStatus is set by the caller, not here.
	 */
	private void toggleToAudio() {
		mListener.messageTypeChanged(true);

		mImageViewChatType.setImageResource(R.drawable.chat_text);
		mEditTextContent.setMaxLines(1);

		mKeyboard.hideSoftInputFromWindow(mEditTextContent.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		setEmotionFramesHeight(0);

		mEditTextContent.setVisibility(View.INVISIBLE);
		mImageViewBackground.setVisibility(View.INVISIBLE);
		mImageViewEmotion.setVisibility(View.INVISIBLE);

		mImageViewAdd.setVisibility(View.VISIBLE);

		mButtonAudio.setVisibility(View.VISIBLE);
		mButtonSend.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reverses toggleToAudio and puts focus back on the text box; like toggleToAudio, it leaves
	 * mStatus for the caller to set.
	 */
	private void leaveFromAudio() {
		mListener.messageTypeChanged(false);

		mEditTextContent.setMaxLines(4);

		mImageViewChatType.setImageResource(R.drawable.chat_audio);

		mEditTextContent.setVisibility(View.VISIBLE);
		mImageViewBackground.setVisibility(View.VISIBLE);
		mImageViewEmotion.setVisibility(View.VISIBLE);

		mButtonAudio.setVisibility(View.INVISIBLE);

		mEditTextContent.requestFocus();
	}

	/**
	 * Zero hides both panels as well as collapsing the frame. A nonzero height only resizes the
	 * frame, so the caller decides which panel is visible.
	 */
	private void setEmotionFramesHeight(int height) {
		if (height == 0) {
			mAddFrame.setVisibility(View.INVISIBLE);
			mEmotionFrame.setVisibility(View.INVISIBLE);
		}

		// 修改表情和加号面板的高度
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFunctionFrame
				.getLayoutParams();
		lp.height = height;
		mFunctionFrame.requestLayout();
	}

	/**
	 * Shared by the emoji and Add buttons. In text or audio mode it opens the clicked panel, sized
	 * to the last keyboard height, with ADJUST_NOTHING so the window does not resize when the
	 * keyboard hides. When the clicked panel is already open, it returns to typing. The frame
	 * keeps its height until keyboardReceiver reports the keyboard is shown. When the other panel
	 * was open, it just swaps the two panels.
	 */
	void onFrameClick(View clickView, View otherView) {
		if (mStatus == StatusFrame) {
			if (clickView.getVisibility() == View.VISIBLE) {
				mStatus = StatusText;
				clickView.setVisibility(View.INVISIBLE);

				mKeyboard.showSoftInput(mEditTextContent,
						InputMethodManager.SHOW_IMPLICIT, keyboardReceiver);

				Window window = getActivity().getWindow();
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			} else {
				clickView.setVisibility(View.VISIBLE);
				otherView.setVisibility(View.INVISIBLE);
			}
		} else if (mStatus == StatusText) {
			mStatus = StatusFrame;
			clickView.setVisibility(View.VISIBLE);
			otherView.setVisibility(View.INVISIBLE);

			Window window = getActivity().getWindow();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

			mKeyboard.hideSoftInputFromWindow(mEditTextContent.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			setEmotionFramesHeight(mKeyboardHeight);
		} else if (mStatus == StatusAudio) {
			mStatus = StatusFrame;

			leaveFromAudio();

			clickView.setVisibility(View.VISIBLE);
			otherView.setVisibility(View.INVISIBLE);

			Window window = getActivity().getWindow();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

			setEmotionFramesHeight(mKeyboardHeight);
		}
	}

	/**
	 * Runs on the Timer thread every 300 ms while a press lasts. It reads the recorder under the
	 * fragment lock and posts the icon update to the main looper, because views may only be
	 * touched on the UI thread. The two drawables are loaded once per task, which means once per
	 * press.
	 */
	private class AudioTimerTask extends TimerTask {
		Drawable drawableVol = getResources().getDrawable(
				R.drawable.record_vol_level);
		Drawable drawableCancel = getResources().getDrawable(
				R.drawable.record_cancel);

		@Override
		public void run() {
			final int volume_level;
			synchronized (ChatEditorFragment.this) {
				if (mMediaRecorder == null)
					return;
				// getMaxAmplitude gives at most 32767, so dividing by 4096 yields a drawable level
				// of 0 to 7; an amplitude of 20000 gives level 4.
				volume_level = mMediaRecorder.getMaxAmplitude() / 4096;
			}

			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {

				@Override
				public void run() {
					// preCancel is written by the touch listener on the main thread, and this
					// runnable also runs there, so it sees the latest swipe state.
					if (preCancel) {
						mImageViewAudioIcon.setImageDrawable(drawableCancel);
					} else {
						drawableVol.setLevel(volume_level);
						mImageViewAudioIcon.setImageDrawable(drawableVol);
					}
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	/**
	 * Set while the finger is more than 100 px above where the press began; releasing in that
	 * state discards the recording. beginY holds the press point.
	 */
	boolean preCancel = false;
	float beginX;
	float beginY;

	/**
	 * Hold to record: DOWN starts the recorder and the volume timer, MOVE toggles the cancel state
	 * by vertical distance, and UP or CANCEL stops everything and sends only if the press was not
	 * cancelled.
	 */
	View.OnTouchListener audioButtonListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();

			if (action == MotionEvent.ACTION_DOWN) {
				beginY = event.getY();
				mButtonAudio.setText(R.string.chat_release_to_end);
				mButtonAudio
						.setBackgroundResource(R.drawable.background_round_corner);
				mTextViewAudioTip.setText(R.string.chat_moveup_to_cancel);
				mLayoutAudioIcon.setVisibility(View.VISIBLE);

				startRecord();

				preCancel = false;
				mRecordTimerTask = new AudioTimerTask();
				// First run is immediate, then every 300 ms; a new task is needed for each press
				// because a cancelled TimerTask cannot be scheduled again.
				mRecordTimer.schedule(mRecordTimerTask, 0, 300);
			}

			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {

				// The task is cancelled before the recorder is released, so it stops posting icon
				// updates once the press ends.
				mRecordTimerTask.cancel(); // 别忘了让线程停止运行才关闭资源

				stopRecord();

				mButtonAudio.setText(R.string.chat_press_to_record);
				mButtonAudio
						.setBackgroundResource(R.drawable.border_round_corner);
				mLayoutAudioIcon.setVisibility(View.GONE);

				// A system ACTION_CANCEL, not just a swipe-up, also drops the recording.
				if (!preCancel && action != MotionEvent.ACTION_CANCEL) {
					// 用录音经过的时间作为时长，不足两秒的不发送
					long d = (new Date().getTime() - mRecordStart) / 1000;
					if(d>1 && mRecordStart != 0){
						String fileURL = "file://" + mAudioFile;
						mListener.sendAudio(fileURL, (int) d);
					}
				}
			}

			if (action == MotionEvent.ACTION_MOVE) {
				// Positive when the finger has moved up. Moving 150 px up sets cancel, and coming
				// back below 100 px clears it; at exactly 100 neither branch fires.
				float delta = beginY - event.getY();

				if (delta > 100 && !preCancel) {
					mButtonAudio.setText(R.string.chat_release_to_cancel);
					mTextViewAudioTip.setText(R.string.chat_release_to_cancel);
					preCancel = true;
				}

				if (delta < 100 && preCancel) {
					mButtonAudio.setText(R.string.chat_release_to_end);
					mTextViewAudioTip.setText(R.string.chat_moveup_to_cancel);
					preCancel = false;
				}
			}

			// Returning false leaves the event to the button's own handling as well.
			return false;
		}
	};

	/**
	 * Toggles between audio mode and text mode. Leaving audio restores resize mode and asks for
	 * the keyboard. Any other mode, including an open panel, goes straight to audio.
	 */
	View.OnClickListener chatTypeListener = new OnClickListener() {

		public void onClick(View v) {

			if (mStatus == StatusAudio) {
				mStatus = StatusText;
				leaveFromAudio();

				Window window = getActivity().getWindow();
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				mKeyboard.showSoftInput(mEditTextContent,
						InputMethodManager.SHOW_IMPLICIT);
			} else {
				mStatus = StatusAudio;

				toggleToAudio();
			}
		}
	};

	/**
	 * The main-looper handler delivers the result on the UI thread.
	 */
	ResultReceiver keyboardReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
		// Collapses the panel frame only once the IME confirms the keyboard is up, so the frame
		// never leaves a gap while the keyboard is still animating in.
		protected void onReceiveResult(int resultCode, Bundle resultData) {

			if (resultCode == InputMethodManager.RESULT_SHOWN
					|| resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
				setEmotionFramesHeight(0);
			}
		}
	};

	/**
	 * Tapping the text box while a panel is open routes through onFrameClick with the visible
	 * panel, which closes it and brings the keyboard back; in other modes the tap does nothing
	 * here.
	 */
	View.OnClickListener editListener = new OnClickListener() {

		public void onClick(View v) {

			if (mStatus == StatusFrame) {
				if (mEmotionFrame.getVisibility() == View.VISIBLE)
					onFrameClick(mEmotionFrame, mAddFrame);
				else
					onFrameClick(mAddFrame, mEmotionFrame);
			}
		}
	};

	View.OnClickListener emotionListener = new OnClickListener() {

		public void onClick(View v) {
			onFrameClick(mEmotionFrame, mAddFrame);
		}
	};

	View.OnClickListener addListener = new OnClickListener() {
		public void onClick(View v) {
			onFrameClick(mAddFrame, mEmotionFrame);
		}
	};

	// 发送文本消息
	View.OnClickListener sendListener = new OnClickListener() {

		// Clearing the box afterwards makes the TextWatcher swap the Send button back to the Add
		// icon.
		public void onClick(View v) {
			mListener.sendMessage(mEditTextContent.getText().toString());

			mEditTextContent.setText("");
		}

	};

	// 使得添加按钮和发送按钮进入相应编辑状态
	private String oldStr = "";
	TextWatcher watcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Send and Add share one slot: any text shows Send, and an empty box shows Add.
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				mButtonSend.setVisibility(View.VISIBLE);
				mImageViewAdd.setVisibility(View.INVISIBLE);
			} else {
				mButtonSend.setVisibility(View.INVISIBLE);
				mImageViewAdd.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * 选择图片
	 */
	View.OnClickListener sendPictureListener = new OnClickListener() {

		public void onClick(View arg0) {
			Intent intetImage = new Intent(getActivity(),
					ImagePickerActivity.class);
			intetImage.putExtra("intent_type", 5);
			startActivityForResult(intetImage, SELECT_PHOTO);
		}
	};
	/**
	 * Default target file for camera shots. The camera listener overwrites it, and PHOTO_GRAPH and
	 * saveBitmapToSDCard read it later.
	 */
	String imagepath = android.os.Environment.getExternalStorageDirectory() + "/interim.jpg";

	/**
	 * 拍照
	 */
	View.OnClickListener photographListener = new OnClickListener() {

		public void onClick(View arg0) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Math.random() * 9000 + 1 lies in [1, 9001), so the cast gives a file suffix from 1
			// to 9000; 0.5 gives img4501.jpg.
			int i = (int) (Math.random() * 9000 + 1);
			imagepath = JWDataHelper.tempDir+"/img"+i+".jpg";
			File vFile = new File(imagepath);
			Uri vPictureUri = Uri.fromFile(vFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, vPictureUri);
			startActivityForResult(intent, PHOTO_GRAPH);
		}
	};

	/**
	 * 位置分享
	 */
	View.OnClickListener shareLocationListener = new OnClickListener() {

		public void onClick(View arg0) {
			Intent intent = new Intent(getActivity(), MapSelectActivity.class);
			startActivityForResult(intent, SHARE_LOCATION);
		}
	};

	View.OnClickListener fileListener = new OnClickListener() {

		public void onClick(View arg0) {
			Intent file = new Intent(getActivity(), SelectFileActivity.class);
			startActivityForResult(file, SEND_CLOUD_FILES);
			getActivity().overridePendingTransition(R.anim.fade_in,
					android.R.anim.fade_out);
		}
	};

	boolean enableVideo = true;
	boolean enableVoice = true;

	/**
	 * Only RESULT_OK results are handled; any other result goes straight to the superclass call at
	 * the end.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			case SELECT_PHOTO:
				long[] ids = returnedIntent.getExtras().getLongArray("ids");
				for (long id : ids) {
					Uri imageUri=Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
					String[] projection = { MediaStore.Images.Media.DATA};
					Cursor metaCursor = getActivity().getApplicationContext().getContentResolver().query(imageUri,projection, null, null, null);
					if (metaCursor != null) {
					    try {
					        if (metaCursor.moveToFirst()) {
					            String url = metaCursor.getString(0);
					            
					            if(url!=null&&mListener!=null){
									url = "file://" + url;
					            	mListener.sendImage(url);
					            }
					            
					        }
					    } finally {
					        metaCursor.close();
					    }
					}				
				}
				break;
			// The camera wrote into the file named by imagepath through EXTRA_OUTPUT, so the path
			// chosen at launch is the one sent.
			case PHOTO_GRAPH:
				if (mListener != null)
					mListener.sendImage("file://" + imagepath);
				break;

			case SHARE_LOCATION:
				Bundle extras = returnedIntent.getExtras();
				String mapURL = extras.getString("ScreentShot");
				JMGeography geo = (JMGeography) extras
						.getSerializable("SharedLocation");
				JMGeography myLocation = (JMGeography) extras
						.getSerializable("MyLocation");
				if (mListener != null)
					mListener.sendLocation("file://" + mapURL, geo);

				break;

			case SEND_CLOUD_FILES: {
				if (resultCode == Activity.RESULT_OK) {
					// Each selected attachment becomes a separate sendCloudFile call.
					ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) returnedIntent
							.getSerializableExtra("SelectFiles");
					if (mListener != null) {
						for (JMAttachment f : files) {
							mListener.sendCloudFile(f);
						}
					}
				}
				break;

			}
			}
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	
	/**
	 * Set from outside the fragment and delivered by the handler shortly after the next resume;
	 * each is cleared once sent.
	 */
	public JMAttachment sendFile;
	public JMLink link;
	
	/**
	 * Built with the looper of the thread that creates the fragment. It sends and clears each
	 * pending field; mListener must be set by then if either field is non-null.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (sendFile != null) {
					mListener.sendCloudFile(sendFile);
					sendFile = null;
			}
			if (link != null) {
				mListener.sendLinkMessage(link);
				link = null;
			}
			if (mEditTextContent != null && mKeyboard != null) {
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// 稍后发送待发的文件或链接
		handler.sendEmptyMessageDelayed(0, 700);
	}

	
	/**
	 * Writes the bitmap as JPEG at quality 90 to the current imagepath; errors are only printed.
	 */
	public void saveBitmapToSDCard(Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(imagepath);
			if (out != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Index of the indicator dot currently enabled; onPageSelected updates it.
	 */
	private int lastPointIndex = 0;
	private ViewPager mVpEmotion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		// Turns the 270 dp default into pixels before any layout is measured. At density 3 this
		// gives 810 px. The float result is truncated to int.
		mKeyboardHeight = (int) (270 * dm.density);

		mRootView = inflater.inflate(R.layout.chat_edit_box, container, false);
		mFunctionFrame = (FrameLayout) mRootView
				.findViewById(R.id.frameFunctions);
		mImageViewChatType = (ImageView) mRootView
				.findViewById(R.id.imageViewType);
		mImageViewEmotion = (ImageView) mRootView
				.findViewById(R.id.imageViewEmotion);
		mImageViewAdd = (ImageView) mRootView.findViewById(R.id.imageViewAdd);
		mEditTextContent = (EditText) mRootView
				.findViewById(R.id.editTextContent);
		mLayoutAudioIcon = (LinearLayout) mRootView
				.findViewById(R.id.layoutAudioIcon);
		mImageViewBackground = (ImageView) mRootView
				.findViewById(R.id.imageViewBackground);

		mAddFrame = mRootView.findViewById(R.id.addFrame);
		mEmotionFrame = mRootView.findViewById(R.id.emotionFrame);

		mButtonAudio = (Button) mRootView.findViewById(R.id.buttonAudio);
		mButtonSend = (Button) mRootView.findViewById(R.id.buttonSend);
		// Listeners are attached to fields declared above; they use mKeyboard, which is only
		// assigned further down, after these calls.
		mButtonSend.setOnClickListener(sendListener);

		mImageViewChatType.setOnClickListener(chatTypeListener);
		mImageViewEmotion.setOnClickListener(emotionListener);
		mImageViewAdd.setOnClickListener(addListener);
		mButtonAudio.setOnTouchListener(audioButtonListener);
		mEditTextContent.addTextChangedListener(watcher);
		mEditTextContent.setOnClickListener(editListener);

		mImageViewAudioIcon = (ImageView) mRootView
				.findViewById(R.id.imageViewAudioIcon);
		mTextViewAudioTip = (TextView) mRootView
				.findViewById(R.id.textViewAudioTip);

		Button sendPicture = (Button) mRootView
				.findViewById(R.id.buttonPicture);
		sendPicture.setOnClickListener(sendPictureListener);

		Button photograph = (Button) mRootView.findViewById(R.id.buttonCamera);
		photograph.setOnClickListener(photographListener);

		Button shareLocation = (Button) mRootView
				.findViewById(R.id.buttonLocation);
		shareLocation.setOnClickListener(shareLocationListener);
		
		buttonVideo = (Button) mRootView.findViewById(R.id.buttonVideo);
		buttonVideo.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mListener.startVideo();
			}
		});
		// The enable flags are read only here, so enableVideo and enableVoice must be called
		// before the view is created to have an effect.
		if (!enableVideo)
			buttonVideo.setVisibility(View.INVISIBLE);
		buttonVoice = (Button) mRootView.findViewById(R.id.buttonVoice);
		buttonVoice.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mListener.startVoice();
			}
		});
		if (!enableVoice)
			buttonVoice.setVisibility(View.INVISIBLE);
		
		Button buttonFile = (Button) mRootView.findViewById(R.id.buttonFile);
		buttonFile.setOnClickListener(fileListener);

		// A cancelled Timer cannot schedule again, so each new view gets its own Timer, and
		// onDestroyView cancels it.
		mRecordTimer = new Timer();
		// 表情
		emotion1 = (TextView) mRootView.findViewById(R.id.tv_emotion1);
		emotion2 = (TextView) mRootView.findViewById(R.id.tv_emotion2);
		emotion3 = (TextView) mRootView.findViewById(R.id.tv_emotion3);
		emotion4 = (TextView) mRootView.findViewById(R.id.tv_emotion4);
		llPointGroup = (LinearLayout) mRootView
				.findViewById(R.id.ll_point_group);
		// Each tab label shows one emoji taken from the grid arrays.
		emotion1.setText(emojis1[0]);
		emotion2.setText(emojis2[10]);
		emotion3.setText(emojis3[0]);
		emotion4.setText(emojis4[0]);

		emotion1.setOnClickListener(this);
		emotion2.setOnClickListener(this);
		emotion3.setOnClickListener(this);
		emotion4.setOnClickListener(this);
		mVpEmotion = (ViewPager) mRootView.findViewById(R.id.vp_emotion);
		initViewPager();

		mKeyboard = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Measures the keyboard from the visible window frame on every layout pass, which keeps
		// mKeyboardHeight current for sizing the panels.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);

				if (r.bottom > mScreenHeight)
					mScreenHeight = r.bottom; /* mScreenHeight原先为0 */

				int delta = mScreenHeight - r.bottom;
				// A shrink of more than 200 px counts as the keyboard: with a baseline of 1920 and
				// a visible bottom of 1100, delta is 820, which becomes the new panel height.
				mKeyboardShown = (delta > 200);

				if (mKeyboardShown)
					mKeyboardHeight = delta;
			}
		});

		// Restores the draft only when the listener was set before this view was built.
		if (mListener != null) {
			mEditTextContent.setText(mListener.getDraft());
		}

		return mRootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the volume timer thread along with the view.
		mRecordTimer.cancel();
	}

	public void enableVideo(boolean enable) {
		enableVideo = enable;
	}

	public void enableVoice(boolean enable) {
		enableVoice = enable;
	}

	/**
	 * Current text of the input box, used for example when the caller saves a draft.
	 */
	public String getMessage() {
		return mEditTextContent.getText().toString();
	}

	private ArrayList<GridView> grids = new ArrayList<GridView>();
	private GridView gView1;
	private GridView gView2;
	private GridView gView3;
	private GridView gView4;
	private TextView emotion1;
	private TextView emotion2;
	private TextView emotion3;
	private TextView emotion4;
	private LinearLayout llPointGroup;
	
			
	/**
	 * Builds four emoji grids from the same layout, each with an adapter and click listener over
	 * its own array. A PagerAdapter serves them from the grids list, and one indicator dot is
	 * added per page with the first enabled.
	 */
	private void initViewPager() {
		gView1 = (GridView) View.inflate(getActivity(),
				R.layout.chat_emoji_grid, null);
		gView2 = (GridView) View.inflate(getActivity(),
				R.layout.chat_emoji_grid, null);
		gView3 = (GridView) View.inflate(getActivity(),
				R.layout.chat_emoji_grid, null);
		gView4 = (GridView) View.inflate(getActivity(),
				R.layout.chat_emoji_grid, null);

		MyAdapter ma1 = new MyAdapter(emojis1);
		MyAdapter ma2 = new MyAdapter(emojis2);
		MyAdapter ma3 = new MyAdapter(emojis3);
		MyAdapter ma4 = new MyAdapter(emojis4);

		gView1.setOnItemClickListener(new MyOnItemClickListener(emojis1));
		gView2.setOnItemClickListener(new MyOnItemClickListener(emojis2));
		gView3.setOnItemClickListener(new MyOnItemClickListener(emojis3));
		gView4.setOnItemClickListener(new MyOnItemClickListener(emojis4));

		gView1.setAdapter(ma1);
		gView2.setAdapter(ma2);
		gView3.setAdapter(ma3);
		gView4.setAdapter(ma4);

		// Cleared first so a second onCreateView does not append four more pages.
		grids.clear();
		grids.add(gView1);
		grids.add(gView2);
		grids.add(gView3);
		grids.add(gView4);

		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// The pages are the grid views themselves, so identity is the match.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return grids.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(grids.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(grids.get(position));
				return grids.get(position);
			}
		};
		mVpEmotion.setAdapter(mPagerAdapter);
		mVpEmotion.setOnPageChangeListener(new MyOnPageChangeListener());

		// The four dots match the four grids; the enabled state selects the look from point_bg.
		for (int i = 0; i < 4; i++) {
			ImageView point = new ImageView(getActivity());
			point.setBackgroundResource(R.drawable.point_bg);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 15;
			point.setLayoutParams(params);
			if (i == 0) {
				point.setEnabled(true);
			} else {
				point.setEnabled(false);
			}
			llPointGroup.addView(point);
		}
	}

	@Override
	public void onClick(View v) {
		emotion1.setBackgroundColor(Color.WHITE);
		emotion2.setBackgroundColor(Color.WHITE);
		emotion3.setBackgroundColor(Color.WHITE);
		emotion4.setBackgroundColor(Color.WHITE);
		switch (v.getId()) {
		case R.id.tv_emotion1:
			mVpEmotion.setCurrentItem(0, false);
			emotion1.setBackgroundColor(0xffe5e5e5);
			break;
		case R.id.tv_emotion2:
			mVpEmotion.setCurrentItem(1, false);
			emotion2.setBackgroundColor(0xffe5e5e5);
			break;
		case R.id.tv_emotion3:
			mVpEmotion.setCurrentItem(2, false);
			emotion3.setBackgroundColor(0xffe5e5e5);
			break;
		case R.id.tv_emotion4:
			mVpEmotion.setCurrentItem(3, false);
			emotion4.setBackgroundColor(0xffe5e5e5);
			break;
		default:
			break;
		}

	}

	
	
	// 所有表情字符，删除时用来判断光标前是否是表情
	String emojiChars = "😄😉😚😁😒😔😓😊😍😳😜😏😞😝😃😘😌"
			+ "👆👍👌👎👋🙏👏👊💏👀🙆💀👫🙅🚶💋👂🙇🎅💃👄🏃💤💝🎄🍔"
			+ "💍🍲🚄🍶🍜🍻🍉🏊👜🚕🚀🎓🀄🎂🚬🍟🚲⚽🏄🚄⛵🚚🚓🎮🍴🍡👣"
			+ "💰😺😸😹😽😻😿😾😼🙀";
	/**
	 * Each array has 21 entries. Index 20 is the delete cell, which the adapter draws as
	 * item_delete and the item listener ignores, so the last string is never inserted.
	 */
	String[] emojis1 = { "😄", "😉", "😚", "😁", "😒", "😔", "😓", "😊",
			"😍", "😳", "😜", "😏", "😞", "😝", "😃", "😘", "😌", "👆",
			"👍", "👌", "😌" };
	String[] emojis2 = { "👎", "👋", "🙏", "👏", "👊", "💏", "👀", "🙆",
			"💀", "👫", "🙅", "🚶", "💋", "👂", "🙇", "🎅", "💃", "👄",
			"🏃", "💤", "😌" };
	String[] emojis3 = { "💝", "🎄", "🍔", "💍", "🍲", "🚄", "🍶", "🍜",
			"🍻", "🍉", "🏊", "👜", "🚕", "🚀", "🎓", "🀄", "🎂", "🚬",
			"🍟", "🚲", "😌" };
	String[] emojis4 = { "⚽", "🏄", "🚄", "⛵", "🚚", "🚓", "🎮", "🍴",
			"🍡", "👣", "💰", "😺", "😸", "😹", "😽", "😻", "😿", "😾",
			"😼", "🙀", "😌" };

	/**
	 * Inserts the tapped emoji from its own page's array at the cursor; position 20 is skipped
	 * because that cell is the delete key.
	 */
	class MyOnItemClickListener implements OnItemClickListener {
		private String[] emojis;

		public MyOnItemClickListener(String[] emojis) {
			this.emojis = emojis;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position != 20) {
				int index = mEditTextContent.getSelectionStart();
				Editable edit = mEditTextContent.getEditableText();// 获取EditText的文字
				// 光标不在文字中间
				if (index < 0 || index >= edit.length()) {
					edit.append(emojis[position]);// 直接将文字添加到结尾处。
				} else {// 光标在文字中间
					edit.insert(index, emojis[position]);// 插入到当前光标的位置。
				}
			}
		}

	}

	/**
	 * Keeps the tab highlight and the indicator dots in step with swipes between pages.
	 */
	class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			emotion1.setBackgroundColor(Color.WHITE);
			emotion2.setBackgroundColor(Color.WHITE);
			emotion3.setBackgroundColor(Color.WHITE);
			emotion4.setBackgroundColor(Color.WHITE);
			switch (index) {
			case 0:
				emotion1.setBackgroundColor(0xffe5e5e5);
				break;

			case 1:
				emotion2.setBackgroundColor(0xffe5e5e5);

				break;
			case 2:
				emotion3.setBackgroundColor(0xffe5e5e5);
				break;
			case 3:
				emotion4.setBackgroundColor(0xffe5e5e5);
				break;
			default:
				break;
			}
			// The new dot is enabled before the old one is disabled, then the index is saved for
			// the next change.
			llPointGroup.getChildAt(index).setEnabled(true);
			llPointGroup.getChildAt(lastPointIndex).setEnabled(false);
			lastPointIndex = index;

		}

	}

	/**
	 * Draws a fresh 30-sp centred TextView per cell, without reusing convertView. Cell 20 is the
	 * delete view, which carries its own click and long-click listeners.
	 */
	class MyAdapter extends BaseAdapter {
		private String[] emojis;
		public MyAdapter(String[] emojis) {
			this.emojis = emojis;
		}
		@Override
		public int getCount() {
			return emojis.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView t = new TextView(getActivity());
			t.setTextColor(Color.BLACK);
			t.setTextSize(30);
			t.setGravity(Gravity.CENTER);
			if (position == 20) {
				View item3 = View.inflate(getActivity(), R.layout.item_delete, null);
				item3.setOnClickListener(clickListener);
				item3.setOnLongClickListener(longClickListener);
				return item3;
			} else {
				// 设置数据
				t.setText(emojis[position]);
			}
			return t;
		}
	}

	/**
	 * Deletes one character before the cursor, or two when those two appear together in emojiChars
	 * (a surrogate-pair emoji). With text "hi😄" and the cursor at 4, substring(2, 4) is that
	 * emoji, so delete(2, 4) runs; with "hi" and the cursor at 2, delete(1, 2) runs. At cursor 0
	 * nothing is deleted.
	 */
	class MyOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			int index = mEditTextContent.getSelectionStart();
			Editable editable = mEditTextContent.getText();
			String text = editable.toString();
			int i = 1;
			if (index >= 2) {
				text = text.substring(index - 2, index);
				if (emojiChars.contains(text)) {
					i = 2;
				}
			}
			if (index >= 1) {
				editable.delete(index - i, index);
			}
		}
	}

	/**
	 * Long press removes everything before the cursor; returning true consumes the press so the
	 * single delete does not fire too.
	 */
	class MyOnLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			int index = mEditTextContent.getSelectionStart();
			Editable editable = mEditTextContent.getText();
			editable.delete(0, index);
			return true;
		}

	}

	/**
	 * One pair of instances is shared by the delete cells of all four grids.
	 */
	MyOnLongClickListener longClickListener = new MyOnLongClickListener();
	MyOnClickListener clickListener = new MyOnClickListener();
}

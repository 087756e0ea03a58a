/*
 * A dialog-style activity that shows one of three layouts, chosen by the "requestCode" intent
 * extra. CUSTOM_CLICK shows a caller-supplied vertical option list, WEB_VIEW_MOER or ABOUT_SHARE
 * show a two-row icon sheet, and any other value shows a photo chooser or an upload preview.
 * Option items carry their drawable id as a tag and return it through setResult before finishing,
 * so callers match the result code against the drawable ids they passed in. Taking or picking a
 * photo flows through onActivityResult into doPhoto, which resolves a file path, compresses it and
 * returns it to the caller; the preview instead downsamples the file and uploads it through
 * JWDataHelper. The handler posted from onResume slides the visible panel in after layout.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActivity;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.sns.SnsPostActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 弹出式dialog：图片选择与上传、自定义选项列表、网页更多操作
 */
public class SelectPicActivity extends BaseActivity implements OnClickListener   {

	/**
	 * Selects the custom list layout; each row's result code is its own icon resource id.
	 */
	public static final int CUSTOM_CLICK = 99;
	/**
	 * Both this and ABOUT_SHARE select the web sheet; ABOUT_SHARE also hides the second row of
	 * fixed link actions.
	 */
	public static final int WEB_VIEW_MOER = 34;
	public static final int ABOUT_SHARE = 35;
	/** 拍照 */
    public  static final int SELECT_PIC_BY_TACK_PHOTO = 1;
    /** 选图片 */
    public  static final int SELECT_PIC_BY_PICK_PHOTO = 2;
    
    private static final String TAG = "SelectPicActivity";
    /**
     * Extra key under which doPhoto returns the resolved, compressed path to the caller, and under
     * which it passes a fresh camera shot on to ImagePickerActivity.
     */
    public static final String KEY_PHOTO_PATH = "photo_path";
    /**
     * Set by takePhoto to a new empty MediaStore row that the camera writes into, or by doPhoto
     * from the picker's first id; doPhoto queries it for the file path.
     */
    private Uri photoUri;
    private LinearLayout dialogLayout,dialogLayout2,dialogLayout3;
    private View takePhotoBtn, pickPhotoBtn, cancelBtn;
    private Button cancelBtn2;
    /**
     * Comes from the "picPath" extra, where the sentinel "head" means the image lives in
     * ImagePickerActivity.bitmap rather than in a file; doPhoto overwrites it with the resolved
     * path.
     */
    private String picPath;
    /**
     * The launching intent, reused as the result intent so the caller gets back its own extras
     * plus KEY_PHOTO_PATH.
     */
    private Intent lastIntent;
    private JWDataHelper dataHelper;
    private ImageView imageView, imageViewSquare;
    private ProgressBar progressBar;
    private Button uploadImage, phone1, phone2;
    /**
     * Read in initView, defaulting to 0; 6 (avatar) and 3 change the button text, messages, picker
     * mode and upload handling, and other values keep the layout defaults.
     */
    private int type;
    /**
     * Waiting and success texts for the upload; they stay null when type is neither 6 nor 3.
     */
    private String msg1, msg2;
    /**
     * Square-preview image, uploaded in place of the decoded file when type is 6.
     */
    private Bitmap bitmap;
    /**
     * Stays -1 when the extra is absent, which falls through to the photo branch in onCreate.
     */
    private int requestCode = -1;
    ArrayList<Integer> imgIds;
    ArrayList<String> strList;
    String title ;
    TextView tvTitle;
    LinearLayout llCustom;
    /**
     * Blocks a second upload while one is in flight; both terminal callbacks in uploadImage clear
     * it.
     */
    boolean uploading;
    

    /**
     * Each non-null panel is made visible and translated from its own height down to zero offset
     * over 200 ms, so it slides up from below. Which panel exists depends on the onCreate branch:
     * dialogLayout only in the photo branch, llCustom only in the custom branch, neither in the
     * web sheet.
     */
    Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(dialogLayout !=null){
				dialogLayout.setVisibility(View.VISIBLE);
				Animation ta = new TranslateAnimation(0, 0, dialogLayout.getHeight(), 0);
			    ta.setDuration(200);
			    dialogLayout.startAnimation(ta);
			}
			if(llCustom !=null){
				llCustom.setVisibility(View.VISIBLE);
				Animation ta = new TranslateAnimation(0, 0, llCustom.getHeight(), 0);
			    ta.setDuration(200);
			    llCustom.startAnimation(ta);
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_layout);
		Intent intent = getIntent();
		picPath = intent.getStringExtra("picPath");
		requestCode = intent.getIntExtra("requestCode", -1);
		// strList and imgIds are read as parallel lists indexed together, so strList needs at
		// least as many entries as imgIds. dialogLayout is hidden by id but never assigned here.
		if (requestCode == CUSTOM_CLICK) {
			title = intent.getStringExtra("title");
			strList = (ArrayList<String>) intent.getSerializableExtra("strList");
			imgIds = (ArrayList<Integer>) intent.getSerializableExtra("imgIds");
			llCustom = (LinearLayout) findViewById(R.id.ll_custom);
			tvTitle = (TextView) findViewById(R.id.title);
			findViewById(R.id.dialog_layout).setVisibility(View.GONE);
			tvTitle.setText(title);
			// The tag set on each row becomes the result code, e.g. a row built from R.drawable.x
			// finishes with resultCode R.drawable.x.
			for (int j = 0; j < imgIds.size(); j++) {
				final View vv = View.inflate(getApplicationContext(), R.layout.item_text_view, null);
				final TextView tv = (TextView) vv.findViewById(R.id.text);
				tv.setCompoundDrawablesWithIntrinsicBounds(imgIds.get(j), 0, 0, 0);
				tv.setText(strList.get(j));
				llCustom.addView(vv);
				vv.setTag(imgIds.get(j));
				vv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult((Integer) v.getTag());
						finish();
					}
				});
			}
		}else if (requestCode == WEB_VIEW_MOER || requestCode == ABOUT_SHARE) {
			title = intent.getStringExtra("title");
			strList = (ArrayList<String>) intent.getSerializableExtra("strList");
			imgIds = (ArrayList<Integer>) intent.getSerializableExtra("imgIds");
			findViewById(R.id.webview_layout).setVisibility(View.VISIBLE);
			TextView tvTitle = (TextView) findViewById(R.id.tv_title);
			HorizontalScrollView one= (HorizontalScrollView) findViewById(R.id.horizontalScrollOne);
			HorizontalScrollView two = (HorizontalScrollView) findViewById(R.id.horizontalScrollTwo);
			one.setVisibility(View.VISIBLE);
			two.setVisibility(View.VISIBLE);
			LinearLayout llOne = (LinearLayout) findViewById(R.id.layoutIconOne);
			LinearLayout llTwo = (LinearLayout) findViewById(R.id.layoutIconTwo);
			tvTitle.setText(title);
			for (int j = 0; j < imgIds.size(); j++) {
				final View vv = View.inflate(getApplicationContext(), R.layout.item_webview_dialog, null);
				final ImageView image = (ImageView) vv.findViewById(R.id.image);
				final TextView tv = (TextView) vv.findViewById(R.id.textview);
				image.setImageResource(imgIds.get(j));
				tv.setText(strList.get(j));
				llOne.addView(vv);
				vv.setTag(imgIds.get(j));
				vv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult((Integer) v.getTag());
						finish();
					}
				});
				
				//最后一项左右留出间距
				if (imgIds.size()-1== j) {
					// Fetched here because initView, which normally sets dataHelper, does not run
					// on this branch.
					dataHelper = JWDataHelper.shareDataHelper();
				    vv.setPadding(dataHelper.dip2px(11), 0, dataHelper.dip2px(11), 0);
				}
				
			}
			
			// The fixed items also use their drawable ids as result codes, so those ids must not
			// appear among the caller's imgIds or the caller cannot tell them apart.
			View vv = View.inflate(getApplicationContext(), R.layout.item_webview_dialog, null);
			ImageView image = (ImageView) vv.findViewById(R.id.image);
			TextView tv = (TextView) vv.findViewById(R.id.textview);
			image.setImageResource(R.drawable.webview_link_copy);
			tv.setText(R.string.webview_copy_link);
			llTwo.addView(vv);
			vv.setTag(R.drawable.webview_link_copy);
			vv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult((Integer) v.getTag());
					finish();
				}
			});
			
			View vv2 = View.inflate(getApplicationContext(), R.layout.item_webview_dialog, null);
			ImageView image2 = (ImageView) vv2.findViewById(R.id.image);
			TextView tv2 = (TextView) vv2.findViewById(R.id.textview);
			image2.setImageResource(R.drawable.webview_link_refresh);
			tv2.setText(R.string.webview_refresh_link);
			llTwo.addView(vv2);
			vv2.setTag(R.drawable.webview_link_refresh);
			vv2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult((Integer) v.getTag());
					finish();
				}
			});
			
			if (requestCode == ABOUT_SHARE) {
				llTwo.setVisibility(View.GONE);
			}
		}else {
			initView();
			// Without picPath the take/pick chooser panel is shown; with one, the preview panel
			// with the upload button is shown instead.
			if (picPath == null) {
				dialogLayout.setVisibility(View.VISIBLE);
				dialogLayout2.setVisibility(View.GONE);
			}else {
				// The "head" sentinel shows the picker's static bitmap and keeps it in bitmap for
				// uploadImage to send when type is 6.
				if ("head".equals(picPath)) {
					dialogLayout2.setVisibility(View.VISIBLE);
					dialogLayout.setVisibility(View.GONE);
					imageView.setVisibility(View.GONE);
					imageViewSquare.setVisibility(View.VISIBLE);
					imageViewSquare.setImageBitmap(ImagePickerActivity.bitmap);
					bitmap = ImagePickerActivity.bitmap;
				}else {
					dialogLayout2.setVisibility(View.VISIBLE);
					dialogLayout.setVisibility(View.GONE);
					// Decoded at full size only for display; uploadImage decodes the file again
					// with sampling.
					Bitmap bm = BitmapFactory.decodeFile(picPath);
					imageView.setImageBitmap(bm);
				}
			}
		}

	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel, e.g. 11 dp at density 2.75 gives
	 * 30.25 + 0.5, which is 30.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 初始化
	 */
	private void initView(){
		type = getIntent().getIntExtra("type", 0);
		dataHelper = JWDataHelper.shareDataHelper();
		dialogLayout = (LinearLayout)findViewById(R.id.dialog_layout);
		dialogLayout.setOnClickListener(this);
		// Hidden here; onCreate then decides which of the two panels to show.
		dialogLayout.setVisibility(View.GONE);
		dialogLayout2 = (LinearLayout)findViewById(R.id.dialog_layout2);
		dialogLayout2.setOnClickListener(this);
		imageView = (ImageView)findViewById(R.id.imageView);
		imageViewSquare = (ImageView)findViewById(R.id.imageViewSquare);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setMax(100);
		uploadImage = (Button)findViewById(R.id.uploadImage);
		if(type == 6){
			uploadImage.setText(R.string.setting_head);
			msg1 = getResources().getString(R.string.setting_head_wating);
			msg2 = getResources().getString(R.string.setting_head_success);
		}else if(type ==3){
			uploadImage.setText(R.string.setting_title);
			msg1 = getResources().getString(R.string.setting_title_wating);
			msg2 = getResources().getString(R.string.setting_title_success);
		}
		// The phone buttons have no case of their own in onClick, so their taps reach the default
		// branch and finish.
		uploadImage.setOnClickListener(this);
		cancelBtn2 = (Button)findViewById(R.id.btn_cancel2);
		cancelBtn2.setOnClickListener(this);
		takePhotoBtn = findViewById(R.id.btn_take_photo);
        takePhotoBtn.setOnClickListener(this);
        pickPhotoBtn = findViewById(R.id.btn_pick_photo);
        pickPhotoBtn.setOnClickListener(this);
        lastIntent = getIntent();
        phone1 = (Button)findViewById(R.id.bt_phone1);
        phone2 = (Button)findViewById(R.id.bt_phone2);
        phone1.setOnClickListener(this);
        phone2.setOnClickListener(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Delayed so the handler runs after a layout pass; before it getHeight may still be 0 and
		// the panel would not visibly slide.
		handler.sendEmptyMessageDelayed(0, 10);
	}

	@Override
	protected void onDestroy() {
		// Starts a 200 ms upward slide by the panel's height, held at its end by setFillAfter, as
		// the activity is being destroyed.
		if(dialogLayout !=null){
			Animation ta =new  TranslateAnimation(0, 0, 0, -dialogLayout.getHeight());
		    ta.setDuration(200);
		    ta.setFillAfter(true);
		    dialogLayout.startAnimation(ta);
		}
		if(llCustom !=null){
			Animation ta =new  TranslateAnimation(0, 0, 0, -llCustom.getHeight());
		    ta.setDuration(200);
		    ta.setFillAfter(true);
		    llCustom.startAnimation(ta);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Cancel and the chooser background close the dialog, the upload button is ignored while
		// uploading is set, and any id without a case also finishes.
		switch (v.getId()) {
		case R.id.btn_cancel2:
		case R.id.dialog_layout:
			finish();
			break;
		case R.id.btn_take_photo:
			takePhoto();
			break;
		case R.id.btn_pick_photo:
			pickPhoto();
			break;
		case R.id.uploadImage:
			if (!uploading) {
				uploadImage();
			}
			break;
		default:
			finish();
		}
	}
	
	
	/**
	 * Shows the waiting dialog, picks the form key, downsamples the image, writes it as JPEG to a
	 * fixed file on external storage and sends that file with putJWData. Success toasts msg2 and
	 * finishes; failure only dismisses the dialog so the user can retry.
	 */
	private void uploadImage(){
		JWDialog.showDialog(this, 0, msg1);
		uploading = true;
		// requestCode 6 gives "avatar" and requestCode 3 "cover"; type 6 forces "avatar" last, and
		// any other combination sends an empty key.
		String key="";
		if(requestCode == 6){
			key = "avatar";
		}
		if(requestCode == 3){
			key = "cover";
		}
		if(type == 6){
			key = "avatar";
		}
		String requestURL = "/api2/users/picture?";
		String imagepath = Environment.getExternalStorageDirectory() + "/interim.jpg";
		Bitmap newbit = null;
		Bitmap bm = BitmapFactory.decodeFile(picPath);
		
		if (bm != null) {
			// The longer side over 1000 gives the sample factor, e.g. 4000×3000 gives s 4.0,
			// inSampleSize 4, decoding about 1000×750. For requestCode 3, halving s keeps twice
			// the resolution: s 2.0 decodes about 2000×1500.
			float ss1 = bm.getWidth() / 1000f;
			float ss2 = bm.getHeight() / 1000f;
			
			float s = (ss1 > ss2) ? ss1 : ss2;

			if (requestCode == 3) {
				s = s / 2;
			}
			// Rounds to nearest with an exact .5 rounding down: 2.6 gives 3, 2.5 gives 2. The
			// clamp keeps small images at full size, e.g. a 400 px side gives s 0.4, i 0, then 1.
			int i = (s - (int) s) > .5 ? ((int) s) + 1 : (int) s;// 四舍五入
			if (i < 1)
				i = 1;
			Options options = new Options();
			options.inSampleSize = i;
			newbit = BitmapFactory.decodeFile(picPath, options);
		}
		// For avatars the bitmap held in the field replaces the file decode.
		if (type == 6) {
			newbit = bitmap;
		}
		// The same temporary path is overwritten on every upload, and it is the single entry in
		// the file list sent below.
		saveBitmapToSDCard(newbit,imagepath);
		List<String> list = new ArrayList<String>();
		list.add(imagepath);
		// The progress overrides only defer to the listener's defaults; uploading is reset in both
		// onFail and onSuccessJson so the button works again.
		dataHelper.putJWData(requestURL, null, key, list, new HttpUtil.HttpUtilListener() {
			@Override
			public void onProgress(int fileCount) {
				super.onProgress(fileCount);
			}
			@Override
			public void onFail() {
				super.onFail();
				JWDialog.dismissDialog(null);
				uploading = false;
			}
			@Override
			public void onProgress(double bytePercent) {
				super.onProgress(bytePercent);
			}
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				JWDialog.dismissDialog(null);
				uploading = false;
				Toast.makeText(getApplicationContext(),msg2 , Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	
	/**
	 * The camera gets the new row's URI as EXTRA_OUTPUT and writes the photo there, and doPhoto
	 * later reads the file path back from that row. Without mounted external storage a toast is
	 * shown and the dialog stays open.
	 */
	private void takePhoto(){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert( Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra( MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
        }else{
            Toast.makeText(this, R.string.sdcard_non_existent, Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * intent_type is 2 for type 3 and 1 for avatars, and is left unset otherwise; the picker
	 * answers with request code SELECT_PIC_BY_PICK_PHOTO.
	 */
	private void pickPhoto(){
		Intent intetImage = new Intent(this,ImagePickerActivity.class);
		if(type == 3){
			intetImage.putExtra("intent_type", 2);
		}else if(type ==6){
			intetImage.putExtra("intent_type", 1);
		}
		startActivityForResult(intetImage, SELECT_PIC_BY_PICK_PHOTO);
	}
    /**
     * Any touch not consumed by a child view closes the dialog.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	finish();
        return super.onTouchEvent(event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, such as a cancelled camera or picker, closes the dialog without
        // setting a result here.
        if (resultCode == RESULT_OK){
            doPhoto(requestCode, resultCode, data);
        }else{
        	finish();
        }
    }
    
    /**
     * Writes JPEG at quality 90; any exception is printed and swallowed, so callers cannot tell
     * whether the file was written.
     */
    public static void saveBitmapToSDCard(Bitmap bitmap,String imagepath){
		try {
			FileOutputStream fos = new FileOutputStream(imagepath);
			if (fos != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Picks with type 6 pass lastIntent straight back, since the picker already handled the
     * avatar. Other picks take photoUri from the first entry of the "ids" array, and captures
     * reuse the photoUri set by takePhoto.
     */
    private  void doPhoto( int requestCode, int resultCode, Intent data){
    	if(requestCode == SELECT_PIC_BY_PICK_PHOTO && resultCode == Activity.RESULT_OK){
            if(data == null){ 
            	Toast.makeText(this, "ERROR!!!", Toast.LENGTH_LONG).show();
                return;
            }
            if(type == 6){
            	setResult(RESULT_OK,lastIntent);
            	finish();
            	return;
            }
            long[] ids = data.getExtras().getLongArray("ids");
            if(ids != null){
            	// Only the first selected id is used, e.g. id 42 gives EXTERNAL_CONTENT_URI with
            	// "/42" appended.
            	photoUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, Long.toString(ids[0]));
            }
        }
        String[] pojo = {MediaStore.Images.Media.DATA};  
        // If photoUri is null, or the query returns no cursor, picPath keeps its previous value
        // before it is compressed. The cursor is this method's own, closed below.
        Cursor cursor = photoUri == null ? null : getContentResolver().query(photoUri, pojo, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
            cursor.moveToFirst();
            picPath = cursor.getString(columnIndex);
            cursor.close();
        }
        
        // The compressed copy's path replaces the original before the extension check below.
        picPath = SnsPostActivity.compressImage(getApplicationContext(), picPath);

        
        // Only paths ending in .png or .jpg, in lower or upper case, produce a result; other
        // endings such as .jpeg leave the dialog open without one.
        if(picPath != null && (picPath.endsWith(".png") || picPath.endsWith(".PNG")|| picPath.endsWith(".jpg") || picPath.endsWith(".JPG"))){
        	// An avatar camera shot goes through ImagePickerActivity in mode 1 first, under
        	// request code SELECT_PIC_BY_PICK_PHOTO, so its return takes the type 6 branch above
        	// and finishes with lastIntent.
        	if(requestCode == SELECT_PIC_BY_TACK_PHOTO && type == 6){
	        	Intent intent = new Intent(this, ImagePickerActivity.class);
	        	intent.putExtra(KEY_PHOTO_PATH, picPath);
	        	intent.putExtra("intent_type", 1);
	        	Log.i("ASD", "picPath!!!");
	        	startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
        	}else{
				lastIntent.putExtra(KEY_PHOTO_PATH, picPath);
	        	setResult(RESULT_OK,lastIntent);
	        	finish();
        	}
        }
    }
    
    private void imageHead(Intent data){
    	imageViewSquare.setVisibility(View.VISIBLE);
    	imageView.setVisibility(View.GONE);
    	byte[] b = data.getByteArrayExtra("bitmap");
    	bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
    	imageViewSquare.setImageBitmap(bitmap);
    	dialogLayout2.setVisibility(View.VISIBLE);
    	dialogLayout.setVisibility(View.GONE);
		finish();
	}
    
    
    /**
     * Every finish path, including option taps and touch dismissals, uses a fade instead of the
     * default transition.
     */
    @Override
    public void finish(){
    	super.finish();
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_null, menu);
		return true;
	}
    
}

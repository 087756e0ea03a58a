/*
 * Pages through a list of JMAttachment items in a ViewPager. Each page is a zoomable image, a
 * local thumbnail, an audio placeholder or a file-type icon. A toolbar and a bottom bar offer
 * download or preview, comment, share and detail. The host must be a PhotoBrowserActivity, and
 * mDataSourceImages, mPosition and hasOperation are read while onCreateView wires views, listeners
 * and the starting state in that order. Page changes keep mPosition current, and the download,
 * comment and share handlers read it. Sharing goes through a SelectPicActivity picker whose result
 * selects chat, SNS forward, mail or a WX message. Downloads are queued with DownloadManager, and
 * a receiver paired across onCreateView and onDestroy toasts when a queued id completes.
 */
package com.synetix.joywok.image;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.file.FileDetailActivity;
import com.synetix.joywok.helper.PreviewHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.sns.SnsFileComment;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.thirdpart.TouchImageView;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.PlayAudio;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class PhotoBrowserSlider extends Fragment
{
    /**
     * Static, so every instance of this fragment shares one pager reference and the most recently
     * created view replaces it; page bitmaps for sharing are later looked up in it by view id.
     */
    public static ViewPager viewPager;

    /**
     * WX SDK handle, created and registered with the app id string in onCreateView;
     * onActivityResult sends share requests through it.
     */
    private IWXAPI api;
    /**
     * Target length in pixels for the longest side of a share thumbnail, before the extra shrink
     * step in onActivityResult.
     */
    private static final int THUMB_SIZE = 150;
    
    /**
     * Name of the current page's attachment, kept in step with mImageName by initStyle and
     * onPageSelected.
     */
    private String docName;

    private ImageView actionDetail;
    private ImageView mDownload;
    private ImageView mShare;
    private ImageView mComment;
    private RelativeLayout mBottomBar;

    /**
     * A TextView used as the show-list button; clicking it asks the host to switch fragments for
     * activity.oldAtt, and it is hidden for non-image pages and single-item lists.
     */
    private TextView mListView;

    /**
     * Queues a DownloadManager request for the attachment's preview URL, or its icon URL when
     * there is no preview, expanded to a full URL by JWDataHelper. The file goes to the public
     * Downloads folder under the last path segment of the URL, a notification shows on completion,
     * and the returned id is kept in mDownloadIds so CompleteReceiver can match the completion
     * broadcast.
     */
    private void downloadImageFile(JMAttachment file) {
    	String url = null;
    	if(file.preview != null) {
    		url = file.preview.url;
    	}else{
    		url = file.icon;
    	}
    	
    	url = JWDataHelper.shareDataHelper().getFullUrl(url);
    	
    	DownloadManager downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    	
    	Uri  resource = Uri.parse(url);
    	DownloadManager.Request request = new DownloadManager.Request(resource);
    	
    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    	// Example: a full URL ending in /files/abc/photo.jpg yields photo.jpg; a URL with no slash
    	// gives lastIndexOf -1, and substring(0) keeps the whole URL.
    	int iend = url.lastIndexOf("/");
    	String fname = url.substring(iend+1);
    	request.setMimeType("image/*");
    	request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
    	
    	// Recording the id is what lets CompleteReceiver tell this fragment's downloads apart from
    	// any other completed download.
    	mDownloadIds.add(downloadManager.enqueue(request));
    	
    	Toast.makeText(getActivity(), R.string.img_save_msg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Created and registered in onCreateView and unregistered in onDestroy; the two calls must
     * stay paired, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private CompleteReceiver completeReceiver;
    /**
     * Ids returned by DownloadManager.enqueue that have not yet been matched by a completion
     * broadcast; each is added once and removed once.
     */
    private final ArrayList<Long> mDownloadIds = new ArrayList<Long>();
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	// Counterpart of the registration at the end of onCreateView; it needs getActivity() to
    	// still return the host here.
    	getActivity().unregisterReceiver(completeReceiver);
	}

	/**
	 * Toasts success for ACTION_DOWNLOAD_COMPLETE broadcasts whose download id was queued by this
	 * fragment.
	 */
	class CompleteReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id falls back to -1 when the broadcast carries no download id extra.
			long myDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Boxing with Long.valueOf selects ArrayList.remove(Object), so the id is matched by
			// value rather than taken as an index. remove returns false for downloads queued
			// elsewhere, which are ignored, and because a matched id is removed it toasts only
			// once.
			if (mDownloadIds.remove(Long.valueOf(myDwonloadID))) {
	            Toast.makeText(getActivity(), R.string.img_save_success, Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    private ImageView mImgBack;
    /**
     * Container that the adapter first instantiated a page into; it is set once and not replaced
     * afterwards.
     */
    ViewGroup mmcontainer;
    private ViewGroup mRootView;
    private TextView userName;
    private ViewGroup mDetailView;
    private View llFolder;
    private View llFile;
    private ImageView photo;
    private TextView name;
    private Button fileDelete;
    private Toolbar mToolbar;
    private TextView description;
    private TextView fileName;
    private TextView tag;
    private TextView fileSize;
    private TextView location;
    private TextView allowDownloadMsg;
    private SwitchCompat allowDownload;
    private TextView shareScope;
    private TextView shareUsers;
    private TextView mImageTitle;
    private TextView mImageName;
    private View fileDetail;
    /**
     * When false, initView hides the title, the detail strip, the bottom bar and the detail
     * button, and page changes keep the detail button hidden; setHasOperation must run before
     * onCreateView for initView to see it.
     */
    private boolean hasOperation = true;
    /**
     * Attachment shown in the overlay built by showDetail; closeDetail clears it.
     */
    private JMAttachment detailFile;
    
    public void setHasOperation(boolean has){
    	hasOperation = has;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    	String wxId = getString(R.string.wx_app_id);
        api = WXAPIFactory.createWXAPI(getActivity(), wxId, true);
		api.registerApp(wxId);
        // The cast limits this fragment to PhotoBrowserActivity hosts, and any other host throws
        // ClassCastException; the field is read by the page, share and detail handlers.
        activity = (PhotoBrowserActivity) getActivity();
        rootView = inflater.inflate(R.layout.photo_browser_slider, container, false);
        
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The adapter reads mDataSourceImages, so that list must be assigned before the view is
        // created.
        viewPager.setAdapter(new ViewPagerAdapter());
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // Keeps two pages on each side alive, so up to five page views exist at once, each tagged
        // with its attachment and given its position as view id.
        viewPager.setOffscreenPageLimit(2);
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_actionbar);
        mToolbar.bringToFront();
        // Order matters: initView finds the views that setOnClickListener and initStyle then use,
        // and initStyle moves the pager to mPosition after the adapter is attached.
        initView();
        setOnClickListener();
        initStyle();
        
        completeReceiver = new CompleteReceiver();
        /** register download success broadcast **/
        getActivity().registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return rootView;
    }

    /**
     * Finds the title, detail strip and bottom bar views, attaches the download and detail-button
     * listeners, and hides controls according to the list size and hasOperation.
     */
    private void initView() {
        mImageTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        mImgBack = (ImageView) rootView.findViewById(R.id.img_back);
        fileDetail = rootView.findViewById(R.id.rl_file_detail);
        mImageName = (TextView) fileDetail.findViewById(R.id.tv_name);
        mListView = (TextView) fileDetail.findViewById(R.id.tv_show_imglist);
        // A single attachment has nothing to list, so the list control starts hidden;
        // onPageSelected and initStyle show it again on image pages only when there is more than
        // one item.
        if (mDataSourceImages.size() < 2) {
            mListView.setVisibility(View.GONE);
        }

        mBottomBar = (RelativeLayout) rootView.findViewById(R.id.bottomBar);
        mBottomBar.bringToFront();
        mDownload = (ImageView) mBottomBar.findViewById(R.id.tv_download);
        mDownload.setOnClickListener(mDownloadListener);
        
        mShare = (ImageView) mBottomBar.findViewById(R.id.textViewFinish);
        mComment = (ImageView) mBottomBar.findViewById(R.id.tv_comment);
        
        actionDetail = (ImageView) rootView.findViewById(R.id.action_detail);
        actionDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the detail for the attachment at the current pager position; for a
				// non-null item, showDetail starts FileDetailActivity.
				showDetail(mDataSourceImages.get(viewPager.getCurrentItem()));
			}
		});
        
        if(!hasOperation){
        	mImageTitle.setVisibility(View.GONE);
        	fileDetail.setVisibility(View.GONE);
        	mBottomBar.setVisibility(View.GONE);
        	actionDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Reads mPosition, which onPageSelected keeps current. The extensions jpg, jpeg and png, or a
     * null extension, count as an image and are downloaded; any other extension, such as pdf, goes
     * to PreviewHelper. The comparison is case-sensitive, so JPG is previewed rather than
     * downloaded.
     */
    private View.OnClickListener mDownloadListener =new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
    		JMAttachment file = mDataSourceImages.get(mPosition);

    		if("jpg".equals(file.ext_name) || "jpeg".equals(file.ext_name) || "png".equals(file.ext_name) || file.ext_name == null) {
    			downloadImageFile(file);
    		}else{
                PreviewHelper.toPreviewFile(getActivity(), file);
    		}
    	}
    };
    
    /**
     * True while the overlay added by showDetail's inline branch is attached; closeDetail acts
     * only when it is set.
     */
    public boolean mShowDetail = false;
    
	/**
	 * A non-null file opens FileDetailActivity with the attachment as the current_file extra. The
	 * other branch inflates file_detail into the activity's content view as an overlay, fills it
	 * from the attachment and fades it in; closeDetail removes it again.
	 */
	public void showDetail(JMAttachment file) {
		if(file != null){
			Intent intent = new Intent(getActivity(), FileDetailActivity.class);
	        intent.putExtra("current_file", file);
	        startActivity(intent);
		}else {
			detailFile = file;
			mShowDetail = true;
	        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
	        mDetailView = (ViewGroup) ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
	                R.layout.file_detail, null);
	        mDetailView.setClickable(true);
	        
	        Toolbar configToolbar = (Toolbar) mDetailView.findViewById(R.id.toolbar_mucconfig);
	        llFolder = mDetailView.findViewById(R.id.ll_folder);
	        llFile = mDetailView.findViewById(R.id.ll_file);
	
	        photo = (ImageView) mDetailView.findViewById(R.id.iv_photo);
	        name = (TextView) mDetailView.findViewById(R.id.tv_name);
	        userName = (TextView) mDetailView.findViewById(R.id.tv_user);
	        fileDelete = (Button) mDetailView.findViewById(R.id.bt_delete);
	
			llFolder.setVisibility(View.GONE);
			llFile.setVisibility(View.VISIBLE);
			configToolbar.setTitle(activity.getResources().getString(R.string.file_detail));
	
			description = (TextView) mDetailView.findViewById(R.id.tv_description);
			fileName = (TextView) mDetailView.findViewById(R.id.tv_filename);
			tag = (TextView) mDetailView.findViewById(R.id.tv_tag);
	        fileSize = (TextView) mDetailView.findViewById(R.id.tv_size);
	        location = (TextView) mDetailView.findViewById(R.id.tv_location);
	        allowDownloadMsg = (TextView) mDetailView.findViewById(R.id.tv_allow_download);
	        allowDownload = (SwitchCompat) mDetailView.findViewById(R.id.allow_download);
	        
	        description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	        fileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	        tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	        
	        allowDownloadMsg.setVisibility(View.VISIBLE);
	        allowDownload.setVisibility(View.GONE);
	        
	        if (file.preview != null) {
	        	helper.setImageToView(2,file.preview.url, photo, R.drawable.logo, helper.getLayoutSize(photo));
	        } else {
	            helper.setImageToView(2, file.icon, photo, R.drawable.logo, helper.getLayoutSize(photo));
	        }
	        if (file.name != null && file.ext_name != null) {
	            name.setText(file.name + "." + file.ext_name);
	        }
	
	        // The literal text null and blank text both count as no description and leave the view
	        // unchanged.
	        if (file.description != null && !file.description.equals("null") && !"".equals(file.description.trim())) {
	        	description.setText(file.description);
	        }
	        
	        // Blank tags are skipped, and each remaining tag gets a leading # and two trailing
	        // spaces; tags {"a", " ", "b"} give "#a  #b  ".
	        if (file.tag != null && file.tag.length > 0) {
	        	String str = "";
	        	for(String s:file.tag){
	        		if(!s.trim().equals("")){
	        			str += "#" + s + "  ";
	        		}
	        	}
	        	tag.setText(str);
	        }
	        
	        fileSize.setText(file.file_size/1024 + "KB");
	        
	        // Attachments from the mail app show a fixed location string instead of their folder
	        // name.
	        if("jw_app_joymail".equals(file.app_type)){
                location.setText(R.string.mail_joymail_files);
            }else{                  
                location.setText(file.folder_name);
            }
	
	        allowDownload.setChecked(file.allow_download == 1);
	        if (file.user != null) {
	            userName.setText(file.user.name + "   " + helper.toTimeAgo(file.getCreated_at()));
	        }
	        else {
	            userName.setText(helper.toTimeAgo(file.getCreated_at()));
	        }
	
	        // A created time of zero triggers a getfile request for the attachment id, and the
	        // user line is rewritten from the reply while a waiting dialog shows.
	        if (file.getCreated_at() == 0) {
	        	JWDialog.showDialog(activity, 0, getResources().getString(R.string.app_waiting));
	            String url = "/api2/files/getfile?id=" + file.id;
	            helper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
	                @Override
	                public void onSuccessJson(Hashtable<String, Object> data) {
	                    super.onSuccessJson(data);
	                    JMAttachment file = (JMAttachment) data.get("JMAttachment");
	                    if (file != null) {
	                        if (file.user != null) {
	                            userName.setText(file.user.name + "   " + helper.toTimeAgo(file.getCreated_at()));
	                        }
	                        else {
	                            userName.setText(helper.toTimeAgo(file.getCreated_at()));
	                        }
	                        JWDialog.dismissDialog(null);
	                    }
	                }
	
	                @Override
	                public void onFail() {
	                    super.onFail();
	                    Toast.makeText(activity, "Error!", Toast.LENGTH_SHORT).show();
	                    JWDialog.dismissDialog(null);
	                }
	            });
	        }
	 
	        fileName.setText(file.name);
	
	        fileDelete.setVisibility(View.GONE);
	
	        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
	        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	                closeDetail();
	            }
	        });
	        
	        Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_in);
	        mDetailView.setAnimation(anim);
	        // Adding the overlay to android.R.id.content places it above the whole activity
	        // layout, and the earlier setClickable call makes it consume touches so they do not
	        // reach the pager underneath.
	        mRootView.addView(mDetailView);
	        anim.startNow();
	        
		}
    }
    
    /**
     * Fades out and removes the overlay, then clears the overlay references so a later showDetail
     * builds a fresh one; called with no overlay showing, it does nothing.
     */
    public void closeDetail(){
        if(mShowDetail){
	        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
	        int heightPixels = dm.heightPixels;
	
	        Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);
	        mDetailView.setAnimation(anim);
	        anim.startNow();
	        mRootView.removeView(mDetailView);
	        mShowDetail = false;
	        mDetailView = null;
	        detailFile = null;
        }
	}
    
    //保存到相册
    private void SaveImageToSysAlbum(ImageView imageView) {
        // Runs only when external storage is mounted. The page drawable must be a BitmapDrawable
        // or the cast throws ClassCastException; a success or failure toast follows the result of
        // addBitmapToAlbum, and nothing shows when the bitmap is null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();

            if (bmp != null) {
                boolean saveOK = addBitmapToAlbum(activity, bmp);
                if (saveOK) {
                    Toast.makeText(activity, R.string.img_save_success, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(activity, R.string.img_save_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Inserts the bitmap with MediaStore.insertImage, resolves the returned content URI to a file
     * path, asks the media scanner to scan that file, and inserts a second Images row with the
     * path, the current time as DATE_TAKEN, image/png and orientation 0. Returns true only when
     * both the URI and the path were obtained; an IllegalArgumentException from the path lookup is
     * not caught here.
     */
    private boolean addBitmapToAlbum(Context context, Bitmap bm) {
        boolean ret = false;

        // insertImage returns null when the insert fails, and the method then returns false
        // without touching the scanner.
        String uriStr = MediaStore.Images.Media.insertImage(context.getContentResolver(), bm, "", "");

        if (uriStr != null) {
            String picPath = getFilePathByContentResolver(context, Uri.parse(uriStr));

            if (picPath != null) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(picPath));
                intent.setData(uri);
                context.sendBroadcast(intent);

                ContentResolver cr = context.getContentResolver();
                // An initial capacity of 4 matches the four columns put below.
                ContentValues contentValues = new ContentValues(4);
                contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
                contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                contentValues.put(MediaStore.Images.ImageColumns.DATA, picPath);
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                ret = true;
            }
        }

        return ret;
    }


    /**
     * Index into mDataSourceImages of the page shown. setPosition gives the starting page before
     * the view exists, and onPageSelected updates it afterwards; download, comment, share and
     * hasPageBitmap all read it.
     */
    private int mPosition;

    public void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Queries the URI and returns the DATA column of its single row. A null uri returns null, a
     * null cursor throws IllegalArgumentException, and a result with zero or several rows returns
     * null; the cursor is closed in finally whenever the query returned one.
     */
    private String getFilePathByContentResolver(Context context, Uri uri) {
        String filePath = null;
        if (null == uri) {
            return filePath;
        }
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (null == c) {
            throw new IllegalArgumentException("Query on " + uri + " returns null result.");
        }
        try {
            if ((c.getCount() != 1) || !c.moveToFirst()) {

            }
            else {
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        finally {
            c.close();
        }
        return filePath;
    }

    /**
     * One page per attachment in mDataSourceImages. Each page view is its own key object, which is
     * why isViewFromObject compares by identity and destroyItem removes the object as a view.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        public ViewPagerAdapter() {
        }

        @Override
        public int getCount() {
            return mDataSourceImages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View convertView = View.inflate(getActivity(), R.layout.item_touch_image_view, null);
            ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.pb);
            TouchImageView img = (TouchImageView) convertView.findViewById(R.id.touchview);
            try {
                JMAttachment image = mDataSourceImages.get(position);
                if(mmcontainer == null){
                	mmcontainer = container;
                }
                container.addView(convertView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The tag carries the attachment for MyOnClickListener, and the id equals the
                // position so that viewPager.findViewById(mPosition) later finds this page's image
                // for sharing.
                img.setTag(image);
                img.setId(position);
                JWDataHelper helper = JWDataHelper.shareDataHelper();
                if (image.getFile_type_enum() == 42) {
                    img.setImageResource(R.drawable.sns_missing_file);
                }
                else if(image.preview != null && !"xlsx".equals(image.ext_name) && !"xls".equals(image.ext_name)) {
                    String path = image.preview.url;

                    if (path.indexOf("file://") == 0) {
                        path = path.substring(7);

                        BitmapFactory.Options BfOption = new BitmapFactory.Options();
                        BfOption.inJustDecodeBounds = true; //只取尺寸
                        BitmapFactory.decodeFile(path, BfOption);
                        // The first decode only fills the bounds; JWDataHelper turns them into an
                        // inSampleSize, and the second decode loads the reduced bitmap, so large
                        // local photos are not decoded at full size.
                        int sampleSize = JWDataHelper.shareDataHelper().getSampleSize(BfOption);
                        BfOption.inSampleSize = sampleSize;
                        BfOption.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(path, BfOption);
                        img.setImageBitmap(bitmap);
                        pb.setVisibility(View.GONE);
                    }
                    else {
                        pb.setVisibility(View.VISIBLE);
                        // Remote previews are loaded by JWDataHelper with the spinner passed along
                        // and a transparent drawable as the placeholder.
                        helper.setImageToView(path, img, pb, R.drawable.transparent);
                    }
                }
                else if(image.getFile_type_enum() == 2|| "jw_n_audio".equals(image.file_type)){
                	img.setImageResource(R.drawable.mp3_bg_3);
                	
                }
                else {
                    // A non-empty icon hides the zoomable view and shows the drawable that getIcon
                    // picks for the extension in the plain ImageView.
                    if (image.icon != null && !image.icon.equals("")) {
                        img.setVisibility(View.GONE);
                        ImageView imgv = (ImageView) convertView.findViewById(R.id.imageview);
                        int icon = getIcon(image.ext_name);
                        imgv.setImageResource(icon);
                    }
                    else {
                        // Without an icon, a non-zero media-store id loads its MINI_KIND
                        // thumbnail; otherwise the local url goes through
                        // SnsPostActivity.compressImage with the argument 1000 and is decoded only
                        // if that returns a path.
                        if (image.ysh_local_img_id != 0) {
                            @SuppressWarnings("deprecation")
                            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), image.ysh_local_img_id, MediaStore.Images.Thumbnails.MINI_KIND, null);

                            img.setImageBitmap(bitmap);
                        }
                        else {
                            String url = SnsPostActivity.compressImage(activity, image.url, 1000);
                            if (url != null) {
                                Bitmap bitmap = BitmapFactory.decodeFile(url);
                                img.setImageBitmap(bitmap);
                            }
                        }
                    }
                }

                // Attached only when every step above succeeded, because an exception jumps to the
                // catch before this line.
                img.setOnClickListener(clickListener);
            }
            catch (Exception e) {
                // The inflated view is returned even after a failure, since the pager expects an
                // object for every position it instantiates.
                e.printStackTrace();
                return convertView;
            }
            
            return convertView;
        }

    }

    /**
     * Set on page change when the page is an image the user may download, and by initStyle for a
     * first page with an image extension; the WX share sends the bitmap itself only when it is
     * true.
     */
    boolean isImage = false;

    /**
     * Installs the page-change handler, which keeps mPosition, the counter title, activity.oldAtt
     * and the bottom-bar buttons in step with the current page, and one shared click handler that
     * dispatches on view id for back, list, comment and share.
     */
    private void setOnClickListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                // Positions are zero-based, so the third of ten pages reads 3/10.
                mImageTitle.setText((position+1) + "/" + mDataSourceImages.size());
                activity.oldAtt = mDataSourceImages.get(position);
                isImage = false;
                JMAttachment image = mDataSourceImages.get(position);
                // A null extension counts as an image, which is why the else branch can call
                // ext_name.equals without a null check; the comparison is case-sensitive, so PNG
                // takes the preview path.
                if ("jpeg".equals(image.ext_name) || "jpg".equals(image.ext_name) || (image.ext_name == null) || "png".equals(image.ext_name)) {
                    mDownload.setImageResource(R.drawable.download);
                    if(mDataSourceImages.size() > 1){
                        mListView.setVisibility(View.VISIBLE);
                    }
                    JMUser user = helper.getUser();
                    // Download is hidden when it is disallowed and the attachment belongs to a
                    // user other than the signed-in one; an attachment with no user stays
                    // downloadable.
                    if(image.allow_download == 0 && image.user != null && !image.user.id.equals(user.id)){
                        mDownload.setVisibility(View.GONE);
                    }else {
                        isImage = true;
                        mDownload.setVisibility(View.VISIBLE);
                    }

                } else {
                    mDownload.setImageResource(R.drawable.preview);
                    mListView.setVisibility(View.GONE);
                    // Outside images, only file-type enum 1, jw_n_doc or txt files keep the
                    // preview button, under the same ownership rule as above.
                    if(image.getFile_type_enum() == 1 || "jw_n_doc".equals(image.file_type) || image.ext_name.equals("txt")){
                        mDownload.setVisibility(View.VISIBLE);
                        JMUser user = helper.getUser();
                        if(image.allow_download == 0 && image.user != null && !image.user.id.equals(user.id)){
                            mDownload.setVisibility(View.GONE);
                        }
                    }else{
                        mDownload.setVisibility(View.GONE);
                    }
                }

                mImageName.setText(image.name);
                docName = image.name;
                // The detail button needs both hasOperation and a preview.
                if(hasOperation&&image.preview != null){
                	actionDetail.setVisibility(View.VISIBLE);
                }else{
                	actionDetail.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                // Switches the host to its list view for the attachment that onPageSelected stored
                // in activity.oldAtt.
                case R.id.tv_show_imglist:
                    activity.switchFragment(activity.oldAtt);
                    break;
                case R.id.img_back:
                    activity.back();
                    break;
                case R.id.textViewFinish:
                    // Builds the share picker: chat and SNS always, mail only for enterprise
                    // users, and WX only while the download button is visible, so a page whose
                    // download is disallowed cannot be sent there. onActivityResult matches the
                    // picker's result code against these same icon ids.
                    Resources re = activity.getResources();
                    String title = re.getString(R.string.email_file_share);

                    ArrayList<String> strList = new ArrayList<String>();
                    ArrayList<Integer> imgIds = new ArrayList<Integer>();
                    strList.add(re.getString(R.string.share_chat_user));
                    strList.add(re.getString(R.string.share_sns));
                    imgIds.add(R.drawable.icon_yuexin);
                    imgIds.add(R.drawable.mine_sns);
                    
                    if(MainActivity.isEnterprise){
                        strList.add(re.getString(R.string.share_email));
                        imgIds.add(R.drawable.icon_email);
                    }
                    
                    if(mDownload.getVisibility() == View.VISIBLE){
                        strList.add(re.getString(R.string.share_wx));
                        imgIds.add(R.drawable.icon_weichat);
                    }

                    Intent intent = new Intent(activity, SelectPicActivity.class);
                    // The picker gets 99 as an extra, while its result comes back under
                    // SHARED_FILE to this fragment's onActivityResult.
                    intent.putExtra("requestCode", 99);
                    intent.putExtra("title", title);
                    intent.putExtra("strList", strList);
                    intent.putExtra("imgIds", imgIds);
                    startActivityForResult(intent, SHARED_FILE);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    break;
                case R.id.tv_comment:
                    // Reads mPosition rather than activity.oldAtt; onPageSelected sets both
                    // together.
                    JMAttachment attachment = mDataSourceImages.get(mPosition);
                    Intent commentintent = new Intent(activity, SnsFileComment.class);
                    commentintent.putExtra("JMAttachment", attachment);
                    activity.startActivity(commentintent);
                    break;
                default:
                    break;
                }

            }
        };

        mImgBack.setOnClickListener(listener);
        mListView.setOnClickListener(listener);
        mComment.setOnClickListener(listener);
        mShare.setOnClickListener(listener);
    }
    
    /**
     * Variant for callers that have no fragment instance: the same picker without the WX option,
     * with the mail option keyed on the current domain type rather than MainActivity.isEnterprise.
     * It calls the given activity's startActivityForResult, so the SHARED_FILE result goes to that
     * activity, not to this fragment.
     */
    public static void shareFile(Activity activity){
        Resources re = activity.getResources();
        String title = re.getString(R.string.email_file_share);

        ArrayList<String> strList = new ArrayList<String>();
        ArrayList<Integer> imgIds = new ArrayList<Integer>();
        strList.add(re.getString(R.string.share_chat_user));
        strList.add(re.getString(R.string.share_sns));
        imgIds.add(R.drawable.icon_yuexin);
        imgIds.add(R.drawable.mine_sns);
        
        if("jw_domain_enterprise".equals(JWDataHelper.shareDataHelper().getCurrentDomain().type)){
            strList.add(re.getString(R.string.share_email));
            imgIds.add(R.drawable.icon_email);
        }

        Intent intent = new Intent(activity, SelectPicActivity.class);
        intent.putExtra("requestCode", 99);
        intent.putExtra("title", title);
        intent.putExtra("strList", strList);
        intent.putExtra("imgIds", imgIds);
        activity.startActivityForResult(intent, SHARED_FILE);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Applies to the starting page the same button rules that onPageSelected applies later. It
     * jumps the pager to mPosition without animation, sets the download or preview button and the
     * list control, applies the ownership rule, and for previewType 33 hides the bottom bar and
     * detail strip. An empty list skips all of this after the title is set.
     */
    private void initStyle() {
        mImageTitle.setText("1" + "/" + mDataSourceImages.size());
        viewPager.setCurrentItem(mPosition, false);
        if (mDataSourceImages.size() != 0) {
            JMAttachment image = mDataSourceImages.get(mPosition);
            if ("jpeg".equals(image.ext_name) || "jpg".equals(image.ext_name) || (image.ext_name == null) || "png".equals(image.ext_name)) {
                mDownload.setImageResource(R.drawable.download);
                if(mDataSourceImages.size() > 1){
                    mListView.setVisibility(View.VISIBLE);
                }
                isImage = true;
            } else {
                mDownload.setImageResource(R.drawable.preview);
                mListView.setVisibility(View.GONE);
                // Reached only with a non-null ext_name, because a null extension is handled by
                // the image branch.
                if(image.getFile_type_enum() == 1 || "jw_n_doc".equals(image.file_type) || image.ext_name.equals("txt")){
                    mDownload.setVisibility(View.VISIBLE);
                }else {
                    mDownload.setVisibility(View.GONE);
                }
            }
            mImageName.setText(image.name);
            docName = image.name;
            JMUser user = helper.getUser();
            if(image.allow_download == 0 && image.user != null && !image.user.id.equals(user.id)){
                mDownload.setVisibility(View.GONE);
            }
            // With previewType 33 the bottom bar and detail strip are hidden, and the detail
            // button follows hasOperation and the preview, as it does on page change.
            if (activity.previewType == 33) {
                mBottomBar.setVisibility(View.GONE);
                fileDetail.setVisibility(View.GONE);
                if(hasOperation&&image.preview != null){
                	actionDetail.setVisibility(View.VISIBLE);
                }else{
                	actionDetail.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True while the toolbar and bottom bar are on screen; MyOnClickListener flips it after each
     * toggle.
     */
    boolean isShow = true;
    private void hideStatusBar() {
    }

    private void showStatusBar() {
    }

    /**
     * Host activity, set in onCreateView; it shares oldAtt, index, mCurrentPosition and
     * previewType with this fragment.
     */
    PhotoBrowserActivity  activity;
    View                  rootView;
    /**
     * Attachments to page through; it must be assigned before onCreateView, which reads its size
     * in initView and through the adapter.
     */
    public ArrayList<JMAttachment> mDataSourceImages;


    /**
     * Shared data helper used for full URLs, image loading, the signed-in user and API requests.
     */
    private JWDataHelper  helper       = JWDataHelper.shareDataHelper();
    MyOnClickListener     clickListener   = new MyOnClickListener();
    /**
     * Limits the position logic in onResume to the first resume.
     */
    boolean isFirst = true;

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume only: if the host's mCurrentPosition is -1, the pager jumps to
        // activity.index without animation; otherwise the pager stays where it is and
        // mCurrentPosition is reset to -1, so anything reading it later sees -1.
        if (isFirst) {
            isFirst = false;

            if (activity.mCurrentPosition == -1) {
                viewPager.setCurrentItem(activity.index, false);
            }
            else {
                activity.mCurrentPosition = -1;
            }
        }
    }
    
    /**
     * Page click: plays video or audio, otherwise toggles the toolbar and bottom bar.
     */
    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            JMAttachment att = (JMAttachment) v.getTag();
            // File-type enum 3 or jw_n_video opens PlayVideoActivity with the full URL of att.url.
            if (((att != null) && (att.getFile_type_enum() == 3)) || "jw_n_video".equals(att.file_type)) {
                String url = helper.getFullUrl(att.url);
                Intent intent = new Intent(activity, PlayVideoActivity.class);
                intent.putExtra("VideoUrl", url);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }else if(((att != null) && (att.getFile_type_enum() == 2)) || "jw_n_audio".equals(att.file_type)){
            	String path = helper.getFullUrl(att.mp3);
            	PlayAudio.playAudio.play(path, att.id, (ImageView)v);
            } else {
                // Hiding slides the toolbar up by its own height and the bottom bar down by its
                // height over 500 ms; setFillAfter keeps both at their end positions, and the
                // detail strip is hidden at once.
                if (isShow) {
                    Animation animationTopHide = new TranslateAnimation(0, 0, 0, -mToolbar.getHeight());
                    animationTopHide.setDuration(500);
                    animationTopHide.setFillAfter(true);
                    mToolbar.startAnimation(animationTopHide);
                    fileDetail.setVisibility(View.GONE);

                    animationTopHide.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                           
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                           
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            hideStatusBar();
                            
                        }
                    });

                    Animation animationBottom = new TranslateAnimation(0, 0, 0, mBottomBar.getHeight());
                    animationBottom.setDuration(500);
                    animationBottom.setFillAfter(true);
                    mBottomBar.startAnimation(animationBottom);

                }
                else {
                    // Showing reverses both slides from the same offsets, and the detail strip
                    // comes back only when the bottom-bar animation ends, so it does not appear
                    // before the bar does.
                    showStatusBar();

                    Animation animationTopShow = new TranslateAnimation(0, 0, -mToolbar.getHeight(), 0);
                    animationTopShow.setDuration(500);
                    animationTopShow.setFillAfter(true);
                    mToolbar.startAnimation(animationTopShow);

                    Animation animationBottomShow = new TranslateAnimation(0, 0, mBottomBar.getHeight(), 0);
                    animationBottomShow.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                           
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                          
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                           fileDetail.setVisibility(View.VISIBLE);
                        }
                    });
                    animationBottomShow.setDuration(500);
                    animationBottomShow.setFillAfter(true);
                    mBottomBar.startAnimation(animationBottomShow);

                }

                // Flipped only on the toggle path; video and audio taps leave the bars as they
                // are.
                isShow = !isShow;
            }
        }
    }


    /**
     * Maps an extension, case-insensitively, to a document icon: PDF gives doc_pdf_r and docx
     * gives doc_word_r. A null or unrecognised extension gives file_not_know_icon_r.
     */
    public static int getIcon(String fileExt) {
        int fileIcon = R.drawable.file_not_know_icon_r;

        if (fileExt != null) {
            if (fileExt.equalsIgnoreCase("pdf")) {
            	fileIcon = R.drawable.doc_pdf_r;

            } else if (fileExt.equalsIgnoreCase("doc") || fileExt.equalsIgnoreCase("docx")) {
            	fileIcon = R.drawable.doc_word_r;
            } else if (fileExt.equalsIgnoreCase("ppt") || fileExt.equalsIgnoreCase("pptx")) {
            	fileIcon = R.drawable.doc_ppt_r;
            }else if (fileExt.equalsIgnoreCase("xls") || fileExt.equalsIgnoreCase("xlsx")) {
            	fileIcon = R.drawable.doc_excel_r;
            }else if (fileExt.equalsIgnoreCase("one")) {
            	fileIcon = R.drawable.doc_note_r;
            }else if (fileExt.equalsIgnoreCase("txt")) {
            	fileIcon = R.drawable.doc_txt_r;
            }else if (fileExt.equalsIgnoreCase("rar")) {
            	fileIcon = R.drawable.doc_rar_r;
            }else if (fileExt.equalsIgnoreCase("psd")) {
            	fileIcon = R.drawable.doc_psd_r;
            }else if (fileExt.equalsIgnoreCase("zip")) {
            	fileIcon = R.drawable.doc_zip_r;
            }else {
            	fileIcon = R.drawable.file_not_know_icon_r;
            }
        }

        return fileIcon;
    }

    /**
     * Pages moving left slide normally at full size, while pages on the right stay in place as
     * they fade and shrink. At position 0.5 a page has alpha 0.5, is shifted back by half its
     * width, and is scaled to 0.75 + 0.25 * 0.5 = 0.875.
     */
    public static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Resets the translation and scale that the right-hand branch may have left on
                // this view, since the same page view passes through both branches while
                // scrolling.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Shrinks pages to no less than 0.8 of their size as they move away and fades them in
     * proportion to the shrink. At position 0.1 the scale is 0.9 and the alpha is 0.8 + (0.1 /
     * 0.2) * 0.2 = 0.9; from position 0.2 outward, both stay at 0.8.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.8f;
        private static final float MIN_ALPHA = 0.8f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            }
            else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Margins are half the size lost by scaling: a 1000 by 2000 page at scale 0.9 gets
                // 50 horizontally and 100 vertically, so a page on the left is translated by 50 -
                // 100 / 2 = 0.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                }
                else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            }
            else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
    
    /**
     * Request code for the share picker, used both by the share button and by shareFile.
     */
    public static final int SHARED_FILE = 520; 
    /**
     * Attachment being shared. It is set from mPosition when the picker returns and read later by
     * the mail callback and the chat result.
     */
    JMAttachment clickAttachment;
    private boolean isShareWeiChat = false;
    /**
     * Callback handed to JoyMailActivity.checkMail; when run, it opens SendEmailActivity with
     * clickAttachment.
     */
    JoyMailActivity.CallBack back = new JoyMailActivity.CallBack() {

        @Override
        public void run() {
            Intent mailIntent = new Intent(activity, SendEmailActivity.class);
    		mailIntent.putExtra("JMAttachment", clickAttachment);
    		activity.startActivity(mailIntent);
    		activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Handles two requests: 0 from the user picker started for the chat option, and SHARED_FILE
     * from the share picker, whose result code is one of the icon ids it was offered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 0:
            if (resultCode == Activity.RESULT_OK) {
                @SuppressWarnings("unchecked")
                ArrayList<JMUser> users = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
                // The first selected user receives clickAttachment in a chat; a result other than
                // RESULT_OK does nothing.
                JMUser user = users.get(0);
                ChatActivity.chatWithUser(activity, user, clickAttachment);
            }
            break;
        case SHARED_FILE:
            // Captured from mPosition when the picker returns, so later callbacks use the page
            // shown at that moment even if the user pages on.
            clickAttachment = mDataSourceImages.get(mPosition);
            switch (resultCode) {
            case R.drawable.icon_email:
                JoyMailActivity.checkMail(activity, back);
                break;
            case R.drawable.icon_weichat:
            		isShareWeiChat = true;
            		// An image page with a bitmap is sent as the image itself; anything else is
            		// shared as a link fetched from the server.
            		if(isImage && hasPageBitmap()){
	            		// Finds the page by the position id set in instantiateItem; hasPageBitmap
	            		// has already confirmed that it holds a BitmapDrawable with a bitmap.
	            		TouchImageView imageView = (TouchImageView)viewPager.findViewById(mPosition);
	            		BitmapDrawable bmpDrawable = (BitmapDrawable)(imageView.getDrawable());
	    	            Bitmap bmp = bmpDrawable.getBitmap();
	            	    WXImageObject imgObj = new WXImageObject(bmp);
	            	    WXMediaMessage msg = new WXMediaMessage();
	            	    msg.mediaObject = imgObj;
	            	    
	            	    int w = bmp.getWidth();
	            	    int h = bmp.getHeight();
	                    // Scales the longest side to THUMB_SIZE, then uses 85 by 85 for squares or
	                    // halves other results wider than 120. A 3000 by 2000 bitmap gives x = 20
	                    // and 150 by 100, then 75 by 50; 1500 by 1500 gives 150 by 150, then 85 by
	                    // 85; 2000 by 3000 gives 100 by 150, kept because its width is not above
	                    // 120.
	                    int xx = (w >= h? w : h);
	                    float x = xx/(float)THUMB_SIZE;
	                    w = (int)(w/x);
	                    h = (int)(h/x);
	                    if(w > 120){
	                    	if(w == h){
	                    		w = 85;
	                    		h = 85;
	                    	}else{
	                    		w = w/2;
	                    		h = h/2;
	                    	}
	                    }
	            	    
            	        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, w, h, true);
            	        try {
            	        	msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
						} catch (Exception e1) {
							// If encoding the thumbnail throws, the full bitmap is encoded
							// instead; a second failure leaves thumbData unset, and the request is
							// still sent.
							try {
		            	        	msg.thumbData = Util.bmpToByteArray(bmp, true);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							e1.printStackTrace();
						}
            		    
            	    	// The timestamp string becomes the transaction prefix, so buildTransaction
            	    	// appends a second millisecond value to it.
            	    	String str = new Date().getTime() + "";
            			SendMessageToWX.Req req = new SendMessageToWX.Req();
            	    	req.transaction = buildTransaction(str);
            	    	req.message = msg;
            	    	// WXSceneSession sends the message to a chat session rather than to a
            	    	// timeline.
            	    	req.scene = SendMessageToWX.Req.WXSceneSession;
            	    	api.sendReq(req);
            		}else{
            			JWDialog.showDialog(getActivity(), 0, getResources().getString(R.string.app_waiting));
            			final JMAttachment image = mDataSourceImages.get(mPosition);
            			// The extlink endpoint is asked for a link to this file id, which the
            			// reply carries under JMFilelink.
            			String url = "/api2/file/extlink?fid=" + image.id;
            	        helper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
            				@Override
            				public void onSuccessJson(Hashtable<String, Object> data) {
            					super.onSuccessJson(data);
            					JWDialog.dismissDialog(null);
                                String url = (String) (data.get("JMFilelink"));

                                // The link arrives wrapped in quotes; once they are stripped, it
                                // is appended to Config.HOST_NAME + "/api2", so a quoted "/s/abc"
                                // becomes HOST_NAME followed by /api2/s/abc.
                                url = url.replaceAll("\"", "");
                                url = (Config.HOST_NAME + "/api2" + url);
                                String description = "";
                                if(image.description != null && !"".equals(image.description)){
                            		description = image.description;
                            	}
                                
                                WXWebpageObject webpage = new WXWebpageObject();
                                webpage.webpageUrl = url;
                                Lg.i("ShareUrl--->" + url);
                                WXMediaMessage msg = new WXMediaMessage(webpage);
                                msg.title = image.name;
                                msg.description = description;
                                
                                Bitmap thumb;
                        		if (hasPageBitmap()) {
                        			BitmapDrawable bmpDrawable = (BitmapDrawable) ((ImageView) viewPager.findViewById(mPosition)).getDrawable();
                        			Bitmap srcBmp = bmpDrawable.getBitmap();
                        			// Scaling works on a mutable copy, so the bitmap shown on the
                        			// page is not touched.
                        			thumb = srcBmp.copy(srcBmp.getConfig(), true);
                        			
                        			int w = thumb.getWidth();
                            	    int h = thumb.getHeight();
                                    // Same thumbnail sizing as the image branch above; a 3000 by
                                    // 2000 page again gives 75 by 50.
                                    int xx = (w >= h? w : h);
                                    float x = xx/(float)THUMB_SIZE;
                                    w = (int)(w/x);
                                    h = (int)(h/x);
                                    if(w > 120){
                                    	if(w == h){
                                    		w = 85;
                                    		h = 85;
                                    	}else{
                                    		w = w/2;
                                    		h = h/2;
                                    	}
                                    }
                                    thumb = Bitmap.createScaledBitmap(thumb, w, h, true);
                            	    
                        		}else{
                        			// Without a page bitmap, the thumbnail is the file-type icon
                        			// resource chosen by getIcon.
                        			int icon = getIcon(image.ext_name);
                            		thumb = BitmapFactory.decodeResource(getResources(), icon);
                        		}
                               
                        	    
	                            msg.thumbData = Util.bmpToByteArray(thumb, true);
	                            String str = "" + new Date().getTime();
	                			SendMessageToWX.Req req = new SendMessageToWX.Req();
	                	    	req.transaction = buildTransaction(str);
	                	    	req.message = msg;
	                	    	req.scene = SendMessageToWX.Req.WXSceneSession;
	                	    	api.sendReq(req);
            				}
                            
            				@Override
            				public void onFail() {
            					JWDialog.dismissDialog(null);
            					super.onFail();
            				}
            	        });
            		}
                
                break;
            case R.drawable.icon_yuexin:
                // Starts the user picker under request code 0; its result reaches the case 0
                // branch above.
                Intent intent = new Intent(activity, ObjectSelectActivity.class);
                intent.putExtra("SelecteMode", 0);
                intent.putExtra("SourceType", 1);
                intent.putExtra("Title", getResources().getString(R.string.chat_select_user_send_file));
                startActivityForResult(intent, 0);
                activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.drawable.mine_sns:
                if (clickAttachment != null && (clickAttachment.preview == null
                        || clickAttachment.preview.url == null || !clickAttachment.preview.url.contains("file://"))) {
                    Intent snsIntent = new Intent(activity, SnsForwardActivity.class);
                    snsIntent.putExtra("JMAttachment", clickAttachment);
                    activity.startActivity(snsIntent);
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * True only when the view whose id equals mPosition is an ImageView holding a BitmapDrawable
     * with a non-null bitmap; when no view has that id, findViewById gives null and the instanceof
     * check yields false.
     */
    private boolean hasPageBitmap() {
        View v = viewPager.findViewById(mPosition);
        return v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap() != null;
    }

    /**
     * Returns the type followed by the current time in milliseconds, or only the milliseconds for
     * a null type; a type of "42" gives "42" followed by the millisecond count.
     */
    private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
}

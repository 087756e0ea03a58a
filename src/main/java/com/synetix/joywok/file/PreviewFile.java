/*
 * Lays a full-screen preview pager over a SelectFileActivity's content. The user pages through
 * attachments, adds or removes each one from a selection list, opens a document preview or a
 * detail panel, and hands the selection back. showView inflates the layout, then initView looks up
 * the widgets, then setListener wires them, so that order must hold. The current page index is
 * shared by the pager listener and the select, preview and detail buttons. closeView writes the
 * selection back to the activity and refreshes its list, and showDetail and closeDetail add and
 * remove a second overlay on the same root view.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserSlider;
import com.synetix.joywok.thirdpart.TouchImageView;

import java.util.ArrayList;

public class PreviewFile {

	/**
	 * Set by showView and cleared by closeView; closeView does nothing while it is false, so a
	 * second close is ignored.
	 */
	public boolean isShowPreview;
	/**
	 * One pager page per entry, in list order; pager positions and index are offsets into this
	 * list.
	 */
	public ArrayList<JMAttachment> mDataSourceImages= new ArrayList<JMAttachment>();
	/**
	 * The constructor keeps the caller's list object when it is non-null, so selection changes
	 * made here also show up in that list.
	 */
	public ArrayList<JMAttachment> mSelectedImages= new ArrayList<JMAttachment>();
	private SelectFileActivity activity;
	private ViewGroup mRootView;
	private ViewGroup previewLayout;
	private int firstPosition;
	private Toolbar mToolbar;
	private TextView mTitle;
	private TextView mChoosBlue;
	private ViewPager viewPager;
	private RelativeLayout mBottomBar;
	private TextView mBlueNumber;
	private TextView mFinish;
	boolean isShow = true; //顶部栏和底部栏当前是否显示
	MyOnClickListener clickListener = new MyOnClickListener();
	/**
	 * Position of the page on screen; it starts at 0 and only onPageSelected changes it, so the
	 * select, preview and detail buttons all act on this entry.
	 */
	private int index;
	private ImageView mDocPreview;
	private ImageView mFileDetail;
	/**
	 * While true, the preview's back button closes only the detail panel and not the whole
	 * preview.
	 */
	public boolean mShowDetail = false;
	private ViewGroup mDetailView;
	private ImageView photo;
	private TextView name,userName,fileName,description,tag,fileSize,location,allowDownloadMsg,shareUsers,shareScope,lockFolderMsg;
	private Button fileDelete;
	private View llFile,llFolder;
	private SwitchCompat allowDownload,lockFolder;
	private JMAttachment detailFile;
	private JWDataHelper helper;
	/**
	 * Only stores state; no views exist until showView runs.
	 */
	public PreviewFile(SelectFileActivity activity, ArrayList<JMAttachment> mDataSourceImages,
			ArrayList<JMAttachment> mSelectedImages, int firstPosition) {
		// S1:初始化变量
		this.activity = activity;
		this.mDataSourceImages = mDataSourceImages;
		// A null selection keeps the empty list created at the field.
		if (mSelectedImages != null) {
			this.mSelectedImages = mSelectedImages;
		}
		this.firstPosition = firstPosition;
	}

	/**
	 * 显示视图
	 */
	@SuppressWarnings("deprecation")
	public void showView() {
		isShowPreview = true;
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// android.R.id.content is the activity's content frame, so the preview is drawn over the
		// whole screen below the system bars.
		mRootView = (ViewGroup) activity.findViewById(android.R.id.content);

		// Inflated with no parent because it is attached to mRootView by hand further down.
		previewLayout = (ViewGroup) inflater.inflate(R.layout.preview_file,
				null);
		previewLayout.setClickable(true); // 禁止点击以下层View

		// S:初始化控件
		initView();

		// S:设置监听器
		setListener();

		// The fade-in is attached before the view is added and started at once, so the overlay
		// appears animated instead of popping in.
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
		previewLayout.setAnimation(anim);

		mRootView.addView(previewLayout);

		anim.startNow();
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		// S:bring the top view
		mToolbar.bringToFront();

		// S:set toolbar
		mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		// Back goes one level at a time: from the detail panel to the preview, then from the
		// preview to the list.
		mToolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mShowDetail){
					closeDetail(); // 关闭视图
				}else {
					closeView(); // 关闭视图
				}
			}
		});

		// S:set title
		if (firstPosition == 0) {
			// ViewPager sends no onPageSelected when setCurrentItem targets the page it already
			// shows, so for page 0 the doc button, title and select state are set here by hand;
			// index is still 0 at this point.
			checkIsDoc();
			// Title is position over count, e.g. first of five items gives "1/5".
			mTitle.setText((firstPosition + 1) + "/" + mDataSourceImages.size());
			if (mDataSourceImages.size() > 0) {
				if (mSelectedImages.contains(mDataSourceImages.get(0))) {
					mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
				} else {
					mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
				}
			}
		}
		// With nothing selected the count badge is hidden and Finish turns grey; otherwise the
		// badge shows the count, e.g. "3", and Finish turns white.
		if (mSelectedImages.size() == 0) {
			mBlueNumber.setVisibility(View.INVISIBLE);
			mFinish.setTextColor(0xffb0b0b0);
		} else {
			mBlueNumber.setVisibility(View.VISIBLE);
			mBlueNumber.setText(mSelectedImages.size() + "");
			mFinish.setTextColor(0xffffffff);
		}
		viewPager.setAdapter(new ViewPagerAdapter());
		viewPager.setPageTransformer(true, new PhotoBrowserSlider.DepthPageTransformer());
		// Keeps two pages on each side of the current one alive, so short swipes do not rebuild
		// their image views.
		viewPager.setOffscreenPageLimit(2);

		// S:set choose blue drawable
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Stored first, because the handlers below read the current entry through index.
				index = position;
				// 更新title
				JMAttachment image = mDataSourceImages.get(position);
				mTitle.setText((position + 1) + "/" + mDataSourceImages.size());
				// 更新按钮选择颜色
				if (mSelectedImages.contains(image)) {
					mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
				} else {
					mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
				}
				checkIsDoc();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// For a start page other than 0 this jump fires onPageSelected, which sets index, title,
		// select state and doc button.
		viewPager.setCurrentItem(firstPosition);

		// S:option blue button
		mChoosBlue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// contains and remove depend on how JMAttachment defines equality.
				JMAttachment image = mDataSourceImages.get(index);
				// 修改单选按钮背景
				if (!mSelectedImages.contains(image)) {
					mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
					mSelectedImages.add(image);
				} else {
					mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
					mSelectedImages.remove(image);
				}
				// 修改已选个数
				if (mSelectedImages.size() == 0) {
					mBlueNumber.setVisibility(View.INVISIBLE);
					mFinish.setTextColor(0xffb0b0b0);
				} else {
					mBlueNumber.setVisibility(View.VISIBLE);
					mBlueNumber.setText(mSelectedImages.size() + "");
					mFinish.setTextColor(0xffffffff);
				}
			}
		});

		// preview the doc
		mDocPreview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				JMAttachment image = mDataSourceImages.get(index);

				// PDFs open in MuPDFActivity with the download URL; other entries open a web page
				// only when they are of the document type.
				if("pdf".equals(image.ext_name)) { //pdf使用MUPDF预览
						MuPDFActivity.newInstance(PreviewFile.this.activity,image.download,image);
				}else if ("jw_n_doc".equals(image.file_type) || (image.getFile_type_enum() == 1)) {
					Intent intent = new Intent(PreviewFile.this.activity, WebViewActivity.class);
					JWDataHelper helper = JWDataHelper.shareDataHelper();
					JMDomain dom = helper.getCurrentDomain();
					// If there is no current domain, nothing is started.
					if (dom != null) {
							// For an id of 7 this gives "/files/fileinfo?id=7&type=2".
							String path = "/files/fileinfo?id=" + image.id + "&type=2";
							String host = Config.HOST_NAME;
							String url;
							// For domain type 0, the "www" in the host becomes the domain itself;
							// otherwise it becomes the enterprise domain, and the domain is added
							// as the first path segment.
							if (dom.getType_enum() == 0) {
								host = host.replace("www", dom.domain);
								url = host + path;
							} else {
								host = host.replace("www", dom.entdomain.domain);
								url = host + "/" + dom.domain + path;
							}
						intent.putExtra("JMAttachment",image);
						intent.putExtra(WebViewActivity.URL, url);
						PreviewFile.this.activity.startActivity(intent);
					}
				}

			}
		});

		// open the file detail view
		mFileDetail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Shows details of the entry on screen, not the one the pager started on.
				showDetail(mDataSourceImages.get(index));
			}
		});

		// 已选择完文件
		mFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Hands the selection to the activity and finishes it directly, without closing
				// the overlay first.
				activity.selectFileList = mSelectedImages;
				activity.setResult();
			activity.finish();
			}
		});

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		mToolbar = (Toolbar) previewLayout.findViewById(R.id.toolbar_actionbar);
		mTitle= (TextView) previewLayout.findViewById(R.id.textViewTitle);
		mChoosBlue= (TextView) previewLayout.findViewById(R.id.textViewChoos_Blue);
		viewPager = (ViewPager) previewLayout.findViewById(R.id.viewpager);
		mBottomBar = (RelativeLayout) previewLayout.findViewById(R.id.bottomBar);
		mBlueNumber= (TextView) previewLayout.findViewById(R.id.textViewBlue);
		mFinish= (TextView) previewLayout.findViewById(R.id.textViewFinish);
		mDocPreview = (ImageView) previewLayout.findViewById(R.id.iv_preview);
		mFileDetail = (ImageView) previewLayout.findViewById(R.id.iv_detail);
	}


	/**
	 * 判断它能否被预览
	 */
	public void checkIsDoc(){
		// File type enum 0 hides the preview button and any other value shows it; this reads the
		// entry at index, not a passed-in position.
		JMAttachment file = mDataSourceImages.get(index);
		if (file.getFile_type_enum() == 0) {
			mDocPreview.setVisibility(View.GONE);
		} else {
			mDocPreview.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 关闭视图
	 */
	public void closeView() {
		if (isShowPreview) {
			isShowPreview = false;
			Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);
			previewLayout.setAnimation(anim);
			anim.startNow();

			mRootView.removeView(previewLayout);

			// Writes the selection back and refreshes the list adapter and bottom bar, so the list
			// reflects what was selected or cleared in the preview.
			activity.selectFileList = mSelectedImages;
			activity.mFileAdapter.notifyDataSetChanged();
			activity.changeBottom();
		}
	}

	/**
	 * 文件详情界面
	 * @param file
	 */

	public  void showDetail(JMAttachment file){
		// Kept for the lifetime of the panel and cleared by closeDetail.
		this.detailFile = file;
		mShowDetail = true;
		this.helper = JWDataHelper.shareDataHelper();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDetailView = (ViewGroup) inflater.inflate(R.layout.file_detail, null);

		mDetailView.setClickable(true);
		Toolbar configToolbar = (Toolbar) mDetailView.findViewById(R.id.toolbar_mucconfig);

		llFolder = mDetailView.findViewById(R.id.ll_folder); //文件夹局部布局
		llFile = mDetailView.findViewById(R.id.ll_file);
		photo = (ImageView) mDetailView.findViewById(R.id.iv_photo);
		name = (TextView) mDetailView.findViewById(R.id.tv_name);
		userName = (TextView) mDetailView.findViewById(R.id.tv_user);
		fileDelete = (Button) mDetailView.findViewById(R.id.bt_delete);


		// The panel always uses the file layout: the folder section is hidden, and download
		// permission appears as text with its switch hidden.
		llFolder.setVisibility(View.GONE);
		llFile.setVisibility(View.VISIBLE);
		configToolbar.setTitle(this.activity.getResources().getString(R.string.file_detail));
		description = (TextView) mDetailView.findViewById(R.id.tv_description);
		fileName = (TextView) mDetailView.findViewById(R.id.tv_filename);
		tag = (TextView) mDetailView.findViewById(R.id.tv_tag);
		fileSize = (TextView) mDetailView.findViewById(R.id.tv_size);
		location = (TextView) mDetailView.findViewById(R.id.tv_location);
		allowDownloadMsg = (TextView) mDetailView.findViewById(R.id.tv_allow_download);
		allowDownload = (SwitchCompat) mDetailView.findViewById(R.id.allow_download);

		description.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		fileName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		tag.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		allowDownloadMsg.setVisibility(View.VISIBLE);
		allowDownload.setVisibility(View.GONE);
		// 没有预览图时使用图标
		String photoUrl = file.preview != null ? file.preview.url : file.icon;
		// Loads with mode 2 into the photo view, using the logo drawable as the placeholder.
		helper.setImageToView(2, photoUrl, photo, R.drawable.logo, helper.getLayoutSize(photo));
		//显示文件名称和扩展名
		name.setText(file.name + "." + file.ext_name);
		// A blank description leaves the layout's default text in place.
		if(!"".equals(file.description.trim())){
			description.setText(file.description);
		}
		//显示标签
		if (file.tag != null && file.tag.length > 0) {
			// Tags ["a","b"] build "#a  #b  ", each tag followed by two spaces.
			String str = "";
			for (String s : file.tag) {
				str = str + "#" + s + "  ";
			}
			tag.setText(str);
		}
		//显示大小
		fileSize.setText(file.file_size / 1024 + "KB");
		location.setText(file.folder_name);
		// The switch state is set even though the switch is hidden above.
		allowDownload.setChecked((file.allow_download == 1) ? true : false);
		// Only the text before the first space of the relative time is kept.
		userName.setText(file.user.name + "   " + helper.toTimeAgo(file.getCreated_at()).split(" ")[0]);
		fileName.setText(file.name);

		fileDelete.setVisibility(View.GONE);

		configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		configToolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDetail();
			}
		});

		// S:execute the open animal
		Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_in);
		mDetailView.setAnimation(anim);
		// Added to the same root as the preview, so it sits above it.
		mRootView.addView(mDetailView);
		anim.startNow();

	}

	public void closeDetail() {
		// Guard so the panel is removed only while it is showing.
		if (mShowDetail) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();

			int screenHeight = dm.heightPixels;

			Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);

			mDetailView.setAnimation(anim);
			anim.startNow();

			mRootView.removeView(mDetailView);
			mShowDetail = false;
			// Cleared so the next showDetail inflates a fresh panel and the old file is not kept.
			mDetailView = null;
			detailFile = null;
		}
	}


	/**
	 * Builds a fresh TouchImageView for each page and removes it when the pager discards that
	 * page.
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mDataSourceImages.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			TouchImageView img = new TouchImageView(container.getContext());
			JMAttachment image = mDataSourceImages.get(position);
			container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			JWDataHelper helper = JWDataHelper.shareDataHelper();
			// File type enum 42 shows the missing-file drawable; otherwise the preview URL is used
			// when there is one, else the icon.
			if (image.getFile_type_enum() == 42) {
				img.setImageResource(R.drawable.sns_missing_file);
			} else {
				if (image.preview == null) {
					helper.setImageToView(0, image.icon, img, 0);
				} else {
					String path = image.preview.url;
					helper.setImageToView(0, path, img, 0);
				}
			}
			// All pages share one listener, so a tap on any page toggles the bars.
			img.setOnClickListener(clickListener);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity is the match.
			return view == object;
		}

	}


	/**
	 * Hides the bars by sliding the toolbar up and the bottom bar down by their own heights, and
	 * the next tap slides them back. fillAfter keeps them drawn at the end position because the
	 * views' layout positions never change.
	 */
	private class MyOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Animation mShowAction;
			Animation mHiddenAction;
			if (isShow) {   //隐藏顶部栏和底部栏
				mShowAction = new TranslateAnimation(0, 0, 0,
						-mToolbar.getHeight());
				mShowAction.setDuration(500);
				//能是动画保持该状态
				mShowAction.setFillAfter(true);
				//设置topBar开始动画。即通过位置的变化来显示和隐藏topBar
				mToolbar.startAnimation(mShowAction);

				mHiddenAction = new TranslateAnimation(0, 0, 0,
						mBottomBar.getHeight());
				mHiddenAction.setDuration(500);
				//能是动画保持该状态
				mHiddenAction.setFillAfter(true);
				//设置bottomBar开始动画。即通过位置的变化来显示和隐藏bottomBar
				mBottomBar.startAnimation(mHiddenAction);

			} else {
				mShowAction = new TranslateAnimation(0, 0,
						-mToolbar.getHeight(), 0);
				mShowAction.setDuration(500);
				//能是动画保持该状态
				mShowAction.setFillAfter(true);
				//设置topBar开始动画。即通过位置的变化来显示和隐藏topBar
				mToolbar.startAnimation(mShowAction);

				mHiddenAction = new TranslateAnimation(0, 0,
						mBottomBar.getHeight(), 0);
				mHiddenAction.setDuration(500);
				//能是动画保持该状态
				mHiddenAction.setFillAfter(true);
				//设置bottomBar开始动画。即通过位置的变化来显示和隐藏bottomBar
				mBottomBar.startAnimation(mHiddenAction);
			}
			// Flipped after both animations start, so the next tap runs the opposite branch.
			isShow = !isShow;
		}

	}
}

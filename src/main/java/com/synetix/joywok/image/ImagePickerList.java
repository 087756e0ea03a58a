/*
 * Shows the device's images as a grid grouped by the day each was taken, and lets the user filter
 * by bucket, select images, preview them or crop one. setImageSection rebuilds the day groups from
 * mAllImages, and mGridAdapter draws from them. A popup list of buckets calls setImageSection
 * again with the chosen bucket id. Taps on grid cells change mSelectedImages, and refurbish
 * updates the counter, preview and finish labels from its size. The hosting ImagePickerActivity
 * supplies the mode in its type field, and this fragment hands off to it for preview, crop and
 * finish.
 */
package com.synetix.joywok.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity.BucketMeta;
import com.synetix.joywok.image.ImagePickerActivity.ImageMeta;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.thirdpart.ExpandableGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ImagePickerList extends Fragment{
	/**
	 * Every image known to the picker; setImageSection filters it by bucket. It and the three
	 * lists below must be assigned before onCreateView, because setImageSection calls clear on the
	 * other three.
	 */
	ArrayList<ImageMeta> mAllImages;
	ArrayList<BucketMeta> mBucketList;
	/**
	 * The images currently shown in the grid, in grid order, rebuilt on each setImageSection call.
	 */
	ArrayList<ImageMeta> mImageTable;
	/**
	 * One "yyyy-MM-dd" label per grid group, kept index for index with mImageDatas.
	 */
	ArrayList<String> mImageSections;
	/**
	 * The images of each group, at the same index as the group's label in mImageSections.
	 */
	ArrayList<ArrayList<ImageMeta>> mImageDatas;
	/**
	 * Images the user has ticked; it is shared with the hosting activity for preview and finish.
	 */
	ArrayList<ImageMeta> mSelectedImages;
	private JWDataHelper helper;
	/**复选按钮数量标识**/
	private TextView mImageBlue;
	/**已选择**/
	public TextView mImageFinish;
	/**预览**/
	private TextView mImagePreview;
	/**返回**/
	private ImageView mImageViewBack;
	
	private TextView mTextSpinner;
	
	/** fragment数据列表 */
	ExpandableGridView mImageGrid;
	/** fragment数据 */
	View rootView;
	
	/**
	 * Id of the bucket shown in the grid, where 0 means all buckets. It starts at 0 to match
	 * initStyle's setImageSection(0), and MyBucketAdapter ticks the row whose id equals it.
	 */
	long selectedBucket;
	
	/**
	 * Read only in onCreateView and the finish handler, so it must be set before the view is
	 * created. When true, the finish label becomes the send text and finishing needs a network.
	 */
	public boolean isSend = false;
	PopupWindow popupWindow ;
	ListView lv_list;
	View layout;
	public ImagePickerList() {
		this.helper = JWDataHelper.shareDataHelper();
	}

	private class ViewHolder {
		ImageView imageView;
		View selectView;
		ImageMeta imageData;
	}
	
	private class BucketHolder {
		ImageView firstImage;
		ImageView checkImage;
		TextView nameText;
		TextView countText;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.image_picker_list, container, false);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_actionbar);
		((ImagePickerActivity)getActivity()).setSupportActionBar(toolbar);
		((ImagePickerActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mTextSpinner = (TextView) rootView.findViewById(R.id.tv_spinner);
		
		mImageGrid = (ExpandableGridView) rootView.findViewById(R.id.gridView);
		mImageGrid.setSquareMode(true);
		
		// Consuming every group click stops the user from collapsing a day group. getGroupView
		// expands any collapsed group, so all groups stay open.
		mImageGrid.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		
		mImageGrid.setAdapter(mGridAdapter);
		mImageGrid.setFastScrollEnabled(true);
		mImageGrid.setScrollingCacheEnabled(true);
		mImageBlue = (TextView)rootView.findViewById(R.id.textViewBlue);
		mImageFinish = (TextView)rootView.findViewById(R.id.textViewFinish);
		mImagePreview = (TextView)rootView.findViewById(R.id.textViewPreview);
		// isSend is read only here and in the finish handler.
		if(isSend){
			mImageFinish.setText(R.string.map_send_location);
		}
		// Runs before initStyle, since the bucket popup and the label listeners must exist before
		// initStyle fills the grid.
		setOnClickListener();
		initStyle();
		
		return rootView;
	}
	
	private void setOnClickListener(){
		// 自定义布局,然后是原来的布局的width,height
		 layout = View.inflate(getActivity(), R.layout.pop, null);
		popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Returning false lets every touch reach the popup's normal handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));
		mTextSpinner.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The spinner label toggles the popup: it shows it just below the toolbar, or
				// dismisses it if already open.
				if (!popupWindow.isShowing()){
					popupWindow.setFocusable(true);
					popupWindow.showAsDropDown(rootView.findViewById(R.id.toolbar_actionbar));
		           }else{
					popupWindow.dismiss();
		        }
			}});
		lv_list = (ListView) layout.findViewById(R.id.lv_list);
		lv_list.setAdapter(new MyBucketAdapter());
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				popupWindow.dismiss();
				// Rebuilds the day groups for the chosen bucket and redraws the grid.
				// selectedBucket is updated so the bucket list ticks this row the next time it
				// draws.
				MyBucketAdapter adapter = (MyBucketAdapter)parent.getAdapter();
				BucketMeta bucket = adapter.getItem(position);
				setImageSection(bucket.id);
				mGridAdapter.notifyDataSetInvalidated();
				selectedBucket = bucket.id;
				mTextSpinner.setText(bucket.name);
			}});
		mImagePreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previewing the whole selection needs at least one selected image; the null
				// arguments mean no single image is focused.
				if(mSelectedImages!=null&&mSelectedImages.size()>0){
					((ImagePickerActivity)getActivity()).showSliderView(true, null, null);
				}
			}
		});
		
		mImageFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSelectedImages.size() > 0){
					
					// In send mode with no network, only a toast is shown and the activity is not
					// told to finish.
					if(isSend && !NetHelper.hasNetwork(getActivity())){
						Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
					}else{
						ImagePickerActivity activity = (ImagePickerActivity) getActivity();
						activity.imageFinish();
					}
				}
			}
		});
	}

	private void initStyle() {
		// Bucket id 0 skips the bucket filter, so the grid starts with all images under the "all
		// images" label.
		setImageSection(0);
		// Sets the activity field that getChildView and the cell click handler read for type.
		// initStyle must run before the grid binds any child.
		activity = (ImagePickerActivity)getActivity();
		String str = getResources().getString(R.string.all_image);
		mTextSpinner.setText(str);
		// In type 1 (crop mode) there is no multi-image preview, so the preview label and the
		// translucent bar are hidden.
		if(activity.type == 1){
			mImagePreview.setVisibility(View.GONE);
			rootView.findViewById(R.id.rl_translucent).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Groups only runs of neighbouring images that share a day, so mAllImages must be ordered by
	 * date for one group per day. With days A, A, B, A the result is three groups: A (2 images), B
	 * (1), A (1).
	 */
	private void setImageSection(long bucketID) {
		mImageSections.clear();
		mImageDatas.clear();
		mImageTable.clear();

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		// 每次更新刷新list
		String currentDate = "";
		ArrayList<ImageMeta> images = new ArrayList<ImageMeta>();
		
		// Images from other buckets are skipped unless bucketID is 0.
		for (ImageMeta image : mAllImages) {
			// 非当前bucket的图像
            if (bucketID != 0 && image.bucketID != bucketID) {
                continue;
            }
			
            // The day label is built from takenDate in the device's default time zone.
            String theday = dateFormatter.format(new Date(image.takenDate));
			// A new day string starts a new group list. Images are added to the current list,
			// which is also referenced from mImageDatas.
			if (!theday.equalsIgnoreCase(currentDate)) {
				// 创建新的日期分组
				images = new ArrayList<ImageMeta>();
				mImageSections.add(theday);
				mImageDatas.add(images);
			}
			// 日期分组中添加当前image
			images.add(image);
			mImageTable.add(image);
			currentDate = theday;

		}
	}
	
	/**
	 * Adapter over mImageSections and mImageDatas. Stable ids are the image ids from MediaStore.
	 */
	BaseExpandableListAdapter mGridAdapter = new BaseExpandableListAdapter() {
		@Override
		public int getGroupCount() {
			return mImageSections.size();
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			ArrayList<ImageMeta> images = mImageDatas.get(groupPosition);
			if (images != null) {
				return images.size();
			} else {
				return 0;
			}
		}
	
		@Override
		public Object getGroup(int groupPosition) {
			return mImageSections.get(groupPosition);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			ArrayList<ImageMeta> images = mImageDatas.get(groupPosition);
			if (images != null) {
				return images.get(childPosition);
			}
			return null;
		}
		
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		// The child id is the image's id, which makes hasStableIds true. 0 is returned only when
		// there is no image list or image.
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			ArrayList<ImageMeta> images = mImageDatas.get(groupPosition);
			if (images != null) {
				ImageMeta image = images.get(childPosition);				
				if (image != null) {
					return image.id;
				}
			}
			return 0;
		}
	
		@Override
		public boolean hasStableIds() {
			return true;
		}
	
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Opening each group as it is drawn keeps every day visibly expanded.
			if (!isExpanded) {
				mImageGrid.expandGroup(groupPosition);
			}
			
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_time, null);
			}
			String str = (String) mImageSections.get(groupPosition);
			
			// Turns the first and second "-" into the localized year and month words and adds the
			// day word: "yyyy-MM-dd" becomes yyyy+year+MM+month+dd+day.
			str = (str.replaceFirst("-", getResources().getString(R.string.year)))
						.replaceFirst("-", getResources().getString(R.string.month))+getResources().getString(R.string.day);
			((TextView) convertView).setText(str);
			return convertView;
		}
	
		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// The listener is attached once per new cell. It finds the current image through the
			// ViewHolder on the cell's root, which getChildView updates on every bind.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.image_picker_item, null);
				
				holder.imageView = (ImageView)convertView.findViewById(R.id.imageViewImage);
				holder.selectView = convertView.findViewById(R.id.imageViewCheck);
				
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(activity.type == 1){
							clipImage(v);
						}else {
							// The image view must be a direct child of the item root, because the
							// ViewHolder tag sits on that root.
							View itemView = (View)v.getParent();
							ViewHolder h = (ViewHolder) itemView.getTag();
							
							if (mSelectedImages.contains(h.imageData)) {
								mSelectedImages.remove(h.imageData);
								h.selectView.setVisibility(View.GONE);
							} else {
								// Outside single-pick mode (type 2), adding beyond
								// MAX_SELECTED_IMAGE shows a toast and changes nothing.
								if(activity.type != 2
										&&mSelectedImages.size() >= ImagePickerActivity.MAX_SELECTED_IMAGE){
									String msg = getString(R.string.max_image,ImagePickerActivity.MAX_SELECTED_IMAGE);
									Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
									return;
								}
								// In type 2 only one image may be selected. The old pick is
								// dropped and the grid redrawn so its tick disappears before the
								// new one is added.
								if(activity.type == 2
										&&mSelectedImages!=null&&mSelectedImages.size()>=1){
									mSelectedImages.clear();
									// 单选时刷新列表,去掉之前选中项的勾选标记
									mGridAdapter.notifyDataSetChanged();
								}
								h.selectView.setVisibility(View.VISIBLE);
								mSelectedImages.add(h.imageData);//下面是更新已经复选的图片数字
								refurbish();
							}
							// Repeats refurbish so the labels are also updated after a removal,
							// including when the count falls to 0.
							if(mSelectedImages.size() == 0){
								mImageBlue.setVisibility(View.INVISIBLE);
								mImagePreview.setText(R.string.preview);
								mImagePreview.setTextColor(-5197648);
								mImageFinish.setTextColor(-5197648);
							}else{
								mImageBlue.setVisibility(View.VISIBLE);
								//全选的部分
								if (ImagePickerActivity.MAX_SELECTED_IMAGE > 100000) {
									mImageBlue.setText(" " + mSelectedImages.size() + " ");
								} else {
									mImageBlue.setText((mSelectedImages.size()) + "/" + ImagePickerActivity.MAX_SELECTED_IMAGE);
								}
								
								mImagePreview.setText(getResources().getString(R.string.preview)+ "(" + mSelectedImages.size() + ")");
								mImagePreview.setTextColor(-1);
								mImageFinish.setTextColor(-1);
							}
							
						}
						}
				});
				
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder)convertView.getTag();
			final ImageMeta image = (ImageMeta)getChild(groupPosition, childPosition);
			
			ViewCompat.setTransitionName(holder.imageView, "ImagePickerTransition");
			holder.imageData = image;
			// Clears the recycled cell's old bitmap before setLocalPhoto sets the one for this
			// image.
			holder.imageView.setImageBitmap(null);
			helper.setLocalPhoto(image.id, holder.imageView);
			
			// The tick is set from mSelectedImages on every bind, because a recycled cell may
			// carry another image's tick.
			if (mSelectedImages.contains(image)) {
				holder.selectView.setVisibility(View.VISIBLE);
			} else {
				holder.selectView.setVisibility(View.GONE);
			}
			
			final View previewView = convertView.findViewById(R.id.imageViewPreview);
			previewView.setTag(image);
			// clipImage reads the image from this tag.
			holder.imageView.setTag(image);
			final ImageView iv = holder.imageView;
			// Replaced on every bind, so the preview tap opens the slider on this cell's image,
			// with its view used for the transition.
			previewView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageMeta image = (ImageMeta)previewView.getTag();
					ImagePickerActivity activity = (ImagePickerActivity) getActivity();
					activity.showSliderView(false,image,iv);
				}
			});
			
			if(activity.type == 1){
				previewView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	};
	
	/**
	 * Updates the counter badge, the preview label with its count, and the colour of the preview
	 * and finish labels from the size of mSelectedImages. It is public so the activity can call it
	 * after changing the selection elsewhere.
	 */
	public void refurbish(){
		if(mSelectedImages.size() == 0){
			mImageBlue.setVisibility(View.INVISIBLE);
			mImagePreview.setText(R.string.preview);
			mImagePreview.setTextColor(-5197648);
			mImageFinish.setTextColor(-5197648);
		}else{
			mImageBlue.setVisibility(View.VISIBLE);
			//全选的部分
			if (ImagePickerActivity.MAX_SELECTED_IMAGE > 100000) {
				mImageBlue.setText(" " + mSelectedImages.size() + " ");
			} else {
				mImageBlue
					.setText((mSelectedImages.size()) + "/" + ImagePickerActivity.MAX_SELECTED_IMAGE);
			}
			
			mImagePreview.setText(getResources().getString(R.string.preview)+ "(" + mSelectedImages.size() + ")");
			mImagePreview.setTextColor(-1);
			mImageFinish.setTextColor(-1);
		}
	}
	
	
	
	
	/**选择了一张图片进行裁剪*/
	public void clipImage(View v){
		ImageMeta image = (ImageMeta)v.getTag();
		// The content URI of the image is built from its MediaStore id, and only the DATA (file
		// path) column is asked for.
		Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(image.id));
		String[] imgProjection = {MediaStore.Images.Media.DATA};
		ContentResolver cr = activity.getApplicationContext().getContentResolver();
		Cursor metaCursor = cr.query(imageUri, imgProjection, null, null, null);
		String url = "";
		if (metaCursor != null) {
	        try {
	            if (metaCursor.moveToFirst()) {
	                url = metaCursor.getString(0);
	                if(url != null){
	                	url = SnsPostActivity.compressImage(activity, url);//使用压缩后的图片进行裁剪
	                }
	            }
	        } finally {
	            // The cursor is closed in finally even if reading or compressing throws.
	            metaCursor.close();
	        }
	    } 
		// If the cursor is null or empty, url stays "" and the clip view is not opened.
		if(url != null && url.length() > 0){
			ImagePickerActivity.bitmap = BitmapFactory.decodeFile(url);//使用压缩后的图片进行裁剪
			activity.showClipView();
		}
	}
	
	private ImagePickerActivity activity;
	/**
	 * Feeds the bucket popup from mBucketList. Each row shows the bucket's first-image thumbnail,
	 * name and image count, and is ticked when its id equals selectedBucket.
	 */
	class MyBucketAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBucketList.size();
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; the item click handler reads the bucket through getItem.
			return 0;
		}

		@Override
		public ImagePickerActivity.BucketMeta getItem(int position) {
			return mBucketList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.image_picker_bucket_item, null);

				BucketHolder holder = new BucketHolder();
				holder.firstImage = (ImageView) convertView.findViewById(R.id.imageViewImage);
				holder.checkImage = (ImageView) convertView.findViewById(R.id.imageViewCheck);
				holder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
				holder.countText = (TextView) convertView.findViewById(R.id.textViewCount);
				convertView.setTag(holder);
			}

			BucketHolder holder = (BucketHolder) convertView.getTag();
			ImagePickerActivity.BucketMeta bucket = getItem(position);
			JWDataHelper.shareDataHelper().setThumbnailToView(getActivity().getContentResolver(),bucket.firstImage, holder.firstImage);
			holder.nameText.setText(bucket.name);
			holder.countText.setText(String.format(getResources().getString(R.string.image_picker_image_count), bucket.imageCount));

			// Only the row for the bucket on screen gets the tick. With the default 0, no bucket
			// whose id differs from 0 is ticked.
			if (bucket.id == selectedBucket) {
				holder.checkImage.setVisibility(View.VISIBLE);
			} else {
				holder.checkImage.setVisibility(View.GONE);
			}

			return convertView;
		}

	};
	
}

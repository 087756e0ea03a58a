/*
 * Shows the device's contacts, as email addresses or phone numbers, or the server's folders, in
 * one list with letter section headers, a side letter bar and a search box, and sends invitations
 * to the chosen entries. The host must be a LocalInviteActivity, which supplies the send button,
 * the enterprise flag, the current folder and the search controls; InviteActivity.list supplies
 * the allowed hosts. onCreateView must run before any loader, search or listener setter, because
 * it creates both adapters, the converter and the selection list. Each loader fills mAdapter with
 * JMUser rows whose url field holds the uppercase full pinyin of the name, which then drives
 * sorting, section headers, letter jumps and search. With multi-select on, taps toggle entries in
 * mSelectedObjects and the send button sends one invite request for all of them; otherwise a tap
 * asks the server for a message and opens the SMS app.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.contact.ContactHeaderView;
import com.synetix.joywok.contact.IndexerBar;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.PinYinConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

// 本地邀请的 Fragment
public class LocalInviteFragment extends Fragment {
	/**
	 * Cast from getActivity in onCreateView; getView, the click listener and the network callbacks
	 * all read fields from it.
	 */
	private LocalInviteActivity activity;
	ContactHeaderView header;
	String mURL = "/api2/users/objlist?";
	public ListView mListViewContact;

	int mObjectTypeMask = 1;
	public ProgressBar pb;// 进度条

	/**
	 * Decides whether rows show checkboxes and whether a tap toggles a selection or starts the SMS
	 * invite.
	 */
	boolean mMultiSelect = false;
	boolean mUserMode = false;
	boolean mObjectMode;
	boolean mContactMode = true;

	/**
	 * Holds the chosen users, matched by email ignoring case through isSelected; created fresh in
	 * onCreateView.
	 */
	ArrayList<JMUser> mSelectedObjects;

	/**
	 * mAdapter holds the full loaded list; mSearchAdapter holds only the matches from the latest
	 * search and is cleared before each search.
	 */
	ContactAdapter mAdapter;
	ContactAdapter mSearchAdapter;
	/**
	 * Null when the host activity does not implement ContactData.
	 */
	ContactData mDataHolder;

	RelativeLayout mLayoutSearch;
	LinearLayout mLayoutAvatar;
	EditText mSearchText;
	HorizontalScrollView mScrollViewAvatar;
	private JWDataHelper dataHelper;

	public View rootView;
	/**
	 * Set to false only when the folder request returns at least one folder.
	 */
	public boolean isEmpty = true;

	/**
	 * User mode and object mode exclude each other: turning one on clears the other, but turning
	 * one off leaves the other as it was.
	 */
	public void setUserMode( boolean userMode ){
		this.mUserMode = userMode;
		this.mObjectTypeMask = 1;
		if( this.mUserMode )
			this.mObjectMode = false;
	}
	public void setObjectMode( boolean objectMode ){
		this.mObjectMode = objectMode;
		if( this.mObjectMode )
			this.mUserMode = false;
	}

	public void setURL( String url ){
		this.mURL = url;
	}
	public void setDisplayCategory( int bitMask ){
		this.mObjectTypeMask = bitMask;
	}
	public void setMultiSelect( boolean multiSelect ){
		this.mMultiSelect = multiSelect;
	}
	/**
	 * Before onCreateView, mLayoutSearch is null, so only the flag is stored. The header-count
	 * check stops a second ContactHeaderView being added on repeated calls. The adapter is set
	 * again after the header change.
	 */
	public void setContactMode( boolean contactMode ){
		this.mContactMode = contactMode;
		if( mLayoutSearch != null ){
			if( this.mContactMode ){
				mLayoutSearch.setVisibility( View.GONE );
				if (mListViewContact.getHeaderViewsCount() == 0) {
					header = new ContactHeaderView( getActivity() );
					mListViewContact.addHeaderView(header);
				}
			}else{
				if( header != null )
					mListViewContact.removeHeaderView(header);
				mLayoutSearch.setVisibility( View.VISIBLE );
				mListViewContact.setOnItemClickListener( this.onItemClickListenerObjectSelector );
				mListViewContact.setOnItemLongClickListener( null );
			}
			mListViewContact.setAdapter( mAdapter );
		}
	}

	/**
	 * Uses mListViewContact directly, so it must not be called before onCreateView.
	 */
	public void setOnItemClickListener( AdapterView.OnItemClickListener listener ){
		mListViewContact.setOnItemClickListener( listener );
		mListViewContact.setAdapter( mAdapter );
	}

	/**
	 * Returns the list the fragment keeps changing, not a snapshot.
	 */
	public ArrayList<JMUser> getSelecgtedObjects(){
		return mSelectedObjects;
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		try {
			mDataHolder = ( ContactData ) context;
		} catch (ClassCastException e) {
			mDataHolder = null;
		}
	}

	/**
	 * Scans mAdapter in order, so the results keep the loaded sort order. For example, the keyword
	 * "ZS" becomes "zs" and matches a name whose getFirstCharacters result is "ZS". An empty
	 * keyword puts the full list back.
	 */
	public void search( String keyword ){
		mSearchAdapter.clear();
		PinYinConverter converter = PinYinConverter.shareConverter(this.getActivity());
		String s = keyword.toLowerCase();
		if( s.length() > 0 ){
			JMUser obj = null;
			for( int i = 0; i < mAdapter.getCount(); i++ ){
				obj = mAdapter.getItem(i);
				// Matches on the pinyin key or the email first, then the name or its full pinyin,
				// then the pinyin initials. Each user is added at most once because of the
				// continue statements. A null email is not matched.
				if( obj.url.toLowerCase().indexOf( s ) > -1 ||  ( obj.email != null && obj.email.toLowerCase().contains( s ) ) ){
					mSearchAdapter.add( obj );
					continue;
				}

				if( obj.name.toLowerCase().indexOf( s ) > -1 ||  converter.getFullPinyin( obj.name ).toLowerCase().indexOf( s ) > -1 ){
					mSearchAdapter.add( obj );
					continue;
				}

				if( converter.getFirstCharacters( obj.name ).toLowerCase().indexOf( s ) > -1 ){
					mSearchAdapter.add( obj );
					continue;
				}
			}
			mListViewContact.setAdapter( mSearchAdapter );
		}else{
			mListViewContact.setAdapter( mAdapter );
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Throws ClassCastException if the fragment is hosted by any other activity.
		activity = (LocalInviteActivity)getActivity();
		rootView = inflater.inflate(R.layout.invite_list_fragment, container,
				false);
		mListViewContact = (ListView) rootView.findViewById(R.id.listViewContact);
		pb = (ProgressBar) rootView.findViewById(R.id.pb); // 进度条

		IndexerBar indexerBar = (IndexerBar) rootView.findViewById(R.id.viewIndexer);
		indexerBar.setOnTouchingLetterChangedListener(indexerTouch);

		DisplayMetrics metric = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels;
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) indexerBar
				.getLayoutParams();
		// Makes the letter bar half the screen height, for example 960 pixels on a 1920-pixel-tall
		// display.
		params.height = height / 2;

		// Reuses an adapter already on the list; a non-ContactAdapter there would throw
		// ClassCastException.
		mAdapter = (ContactAdapter) mListViewContact.getAdapter();
		if (mAdapter == null)
			mAdapter = new ContactAdapter(this.getActivity(), android.R.layout.simple_list_item_multiple_choice);

		mLayoutSearch = (RelativeLayout) rootView.findViewById(R.id.layoutSearch);
		mLayoutAvatar = (LinearLayout) rootView.findViewById(R.id.layoutAvatar);
		mSearchText = (EditText) rootView.findViewById(R.id.editTextSearch);
		mSearchText.addTextChangedListener(watcher);
		mSearchText.setFilters(new InputFilter[] { filter });
		mScrollViewAvatar = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewAvatar);
		mSearchAdapter = new ContactAdapter(this.getActivity(), android.R.layout.simple_list_item_multiple_choice);
		// This converter field is shared by every loader, comparator and getView.
		converter = PinYinConverter.shareConverter(getActivity());
		mSelectedObjects = new ArrayList<JMUser>();
		return rootView;
	}
	/**
	 * Reads every email data row from the contacts provider. Each row becomes a JMUser whose email
	 * is the address, then the list is sorted and appended to mAdapter. Calling it twice adds the
	 * same contacts twice.
	 */
	public void initDataEmail() {
		// 得到ContentResolver对象
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, // 过滤条件
				Phone.SORT_KEY_PRIMARY);
		ArrayList<JMUser> users = new ArrayList<JMUser>();
		// 取得联系人名字
		while (cursor.moveToNext()) {
			int nameFieldColumnIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
			String name = cursor.getString(nameFieldColumnIndex);
			// 取得邮箱地址
			String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
			JMUser u = new JMUser();
			u.name = name;
			u.email = email;
			// The uppercase full pinyin of the name goes in url, where sorting, section headers
			// and search read it.
			u.url = this.converter.getFullPinyin(u.name).toUpperCase();
			// In enterprise mode an address is kept if it contains any allowed host. An
			// address that matches two hosts is still added only once.
			if (activity.isEnterprise) {
				for (String host : InviteActivity.list) {
					if (email.contains(host)) {
						users.add(u);
						break;
					}
				}
			} else {
				users.add(u);
			}

		}
		cursor.close();

		// Compares only the first character of the pinyin. Collections.sort is stable, so users
		// under the same letter, such as "ZHANG" and "ZHAO", keep the provider's order.
		Collections.sort(users, new Comparator<JMUser>() {
			@Override
			public int compare(JMUser user, JMUser user2) {
				char i = user.url.trim().toUpperCase().toCharArray()[0];
				char j = user2.url.trim().toUpperCase().toCharArray()[0];
				return i > j ? 1 : (i < j ? -1 : 0);
			}
		});
		mAdapter.addAll(users);
		// 设置默认视图 邮件:  还没有人加入team ,使用默认对话框
		View.inflate(this.getActivity(), R.layout.default_local_invite, (ViewGroup) this.rootView);
		mListViewContact.setEmptyView( rootView.findViewById(R.id.default_local_invite));
	}

	/**
	 * Puts the phone number into the email field, so the detail text, isSelected and the SMS flow
	 * work unchanged. It sorts again by the first pinyin letter, even though the provider already
	 * ordered the rows by sort key.
	 */
	public void initDataPhone() {
		ArrayList<ContactMember> list = getContact(getActivity());
		Collections.sort(list, new Comparator<ContactMember>() {
			@Override
			public int compare(ContactMember user, ContactMember user2) {
				char i = converter.getFullPinyin(user.contact_name).trim().toUpperCase().toCharArray()[0];
				char j = converter.getFullPinyin(user2.contact_name).trim().toUpperCase().toCharArray()[0];
				return i > j ? 1 : (i < j ? -1 : 0);
			}
		});
		for (ContactMember c : list) {
			JMUser u = new JMUser();
			u.name = c.contact_name;
			u.email = c.contact_phone;
			u.url = this.converter.getFullPinyin(u.name).toUpperCase();
			mAdapter.add(u);
		}

	}

	/**
	 * With an id, it loads that group's folders; otherwise it loads the folders the user can
	 * upload to. defaultView is hidden while the request runs, and pb is hidden on both success
	 * and failure.
	 */
	public void initDataFolder( final View defaultView , String id) {
		String url =  "/api2/files/canupfolders?pagesize=0";
		if(!TextUtils.isEmpty(id)){
			url = "/api2/groups/folders?&id="+id;
		}
		// 默认视图
		if (defaultView != null) {
			defaultView.setVisibility(View.GONE);
		}

		JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
		HttpUtil.HttpUtilListener folderReqListener = new HttpUtil.HttpUtilListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				pb.setVisibility(View.GONE);
				final ArrayList<JMAttachment> folders = (ArrayList<JMAttachment>) data
						.get("JMAttachments");
				// 数据排序排序
				if (folders != null && folders.size() > 0) {
					// Unlike the contact loaders, this compares the whole pinyin string with
					// spaces removed, so "AB C" becomes "ABC" and sorts before "ABD".
					Collections.sort(folders, new Comparator<JMAttachment>() {
						@Override
						public int compare(JMAttachment folder, JMAttachment folder2) {
							String i = converter.getFullPinyin(folder.name).toUpperCase();
							String j = converter.getFullPinyin(folder2.name).toUpperCase();
							i = i.replaceAll(" ", "");
							j = j.replaceAll(" ", "");
							return i.compareTo(j);
						}
					});
				}
				// Shows the default view and returns without touching the adapter when no folders
				// come back.
				if (folders == null || folders.size() == 0) {
					if (defaultView != null) {
						defaultView.setVisibility(View.VISIBLE);
					}
					return;
				}
				// false :文件夹有数据
				if (defaultView != null) {
					defaultView.setVisibility(View.GONE); // 默认视图
					if (activity.searchItem != null)
						activity.searchItem.setVisible(true);
				}
				isEmpty = false;
				for (JMAttachment at : folders) {
					// Folders with blank names are skipped. The folder id is copied to user.id,
					// which getView compares with activity.folder.id to mark the current folder.
					if (at.name.trim().equals("")) {
						continue;
					}
					JMUser user = new JMUser();
					user.name = at.name;
					user.id = at.id;
					user.url = converter.getFullPinyin(user.name).toUpperCase();
					mAdapter.add(user);
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFail() {
				super.onFail();
				pb.setVisibility(View.GONE);
				if (defaultView != null) {
					defaultView.setVisibility(View.VISIBLE);
					if (activity.searchView != null)
						activity.searchView.setVisibility(View.GONE);

				}
			}
		};
		dataHelper.getJWData(getActivity(), url, folderReqListener);

	}

	/**
	 * One phone row read by getContact; only the name and number are later copied into JMUser.
	 */
	class ContactMember {
		public String contact_name;
		public String contact_phone;
		public String sortKey;
		public int contact_id;
	}

	Cursor c;
	PinYinConverter converter;
	/**
	 * Count of selected entries shown on the send button; the click listener keeps it in step by
	 * adding or subtracting one per tap.
	 */
	int number;

	/**
	 * Reads the name from column 0 and the sort key from column 1 by their position in the
	 * projection. Any exception is printed, and the rows read before it are still returned.
	 */
	public ArrayList<ContactMember> getContact(Activity context) {
		ContentResolver localContentResolver = context.getContentResolver();
		ArrayList<ContactMember> listMembers = new ArrayList<ContactMember>();
		Cursor cursor = null;
		try {
			Uri localUri = Phone.CONTENT_URI;
			cursor = localContentResolver.query
					(localUri, new String[]
							{ Phone.DISPLAY_NAME, Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID, Phone.NUMBER, }, null, null,
									Phone.SORT_KEY_PRIMARY );
			// The cursor is kept in the field c and is closed once reading ends. Rows with a null display
			// name are dropped.
			if (cursor.moveToFirst()) {
				do {
					ContactMember contact = new ContactMember();

					String contact_phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

					String name = cursor.getString(0);

					String sortKey = getSortKey(cursor.getString(1));
					int contact_id = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
					contact.contact_name = name;
					contact.sortKey = sortKey;
					contact.contact_phone = contact_phone;
					contact.contact_id = contact_id;

					if (name != null) {
						listMembers.add(contact);
					}
				} while (cursor.moveToNext());
				c = cursor;
			}

		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return listMembers;
	}

	private static String getSortKey(String sortKeyString) {
		// Takes the first character of the provider's sort key. "li si" gives "L", and any
		// non-Latin first character gives "#". An empty or missing sort key also gives "#".
		if (TextUtils.isEmpty(sortKeyString)) {
			return "#";
		}
		String key = sortKeyString.substring(0, 1).toUpperCase();
		if (key.matches("[A-Z]")) {
			return key;
		}
		return "#";
	}

	/**
	 * Renders invite_item rows for both the full list and the search results. Section headers come
	 * from comparing each row's url with the row before it in the same adapter.
	 */
	public class ContactAdapter extends ArrayAdapter<JMUser> {
		public ContactAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			JMUser user = getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.invite_item, null);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
				holder.textViewSection = (TextView) convertView.findViewById(R.id.textViewSection);
				holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
				holder.imageViewLineTop = (ImageView) convertView.findViewById(R.id.imageViewLineTop);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder.textViewDetail.equals(user.email))
					return convertView;
			}

			// The checkbox state comes from isSelected, so a recycled row shows the right state
			// for its new user.
			if (mMultiSelect) {
				if (isSelected(user) >= 0)
					holder.checkBox1.setChecked(true);
				else
					holder.checkBox1.setChecked(false);
				holder.checkBox1.setVisibility(View.VISIBLE);

			} else
				holder.checkBox1.setVisibility(View.GONE);

			if (user.avatar != null) {
				JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
				dataHelper.setImageToView(2, user.avatar.avatar_l, holder.imageViewAvatar,
						R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
			}

			holder.textViewName.setText(user.name);
			holder.userID = user.id;
			if (user.email == null || user.email.trim().equals(""))
				holder.textViewDetail.setVisibility(View.GONE);
			else {
				holder.textViewDetail.setVisibility(View.VISIBLE);
				holder.textViewDetail.setText(user.email);
			}

			// str stays 0 when no header is needed. Row 0 shows its first letter, or '#' if that
			// is not A–Z. Later rows show a letter only when it is A–Z and differs from the row
			// above. For example, LI, LIU, WANG give L on the first row, nothing on the second and
			// W on the third.
			char str = 0;
			if (user.url != null) {

				if (position == 0) {
					str = user.url.charAt(0);
					if (str < 'A' || str > 'Z')
						str = '#';
				} else {
					int p = position - 1;
					str = user.url.charAt(0);

					JMUser userPre = this.getItem(p);
					char cPre = userPre.url.charAt(0);
					if (str == cPre)
						str = 0;
					else if (str < 'A' || str > 'Z')
						str = 0;
				}
			}

			if (str > 0) {
				holder.textViewSection.setText(str + "");
				holder.textViewSection.setVisibility(View.VISIBLE);
				holder.imageViewLineTop.setVisibility(View.VISIBLE);
			} else {
				holder.textViewSection.setVisibility(View.GONE);
				holder.imageViewLineTop.setVisibility(View.GONE);
			}
			
			//如果是标签视图  判断是否选中
			if(activity.folder  != null && activity.folder.id.equals(user.id)){
				convertView.findViewById(R.id.folder_selected).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.folder_selected).setVisibility(View.GONE);
			}

			return convertView;
		}
		/**
		 * A single view type means every recycled view comes from invite_item, so the holder tag
		 * is always a ViewHolder.
		 */
		@Override
		public int getViewTypeCount() {
			return 1 ;
		}
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
	}

	/**
	 * The multi-select branch builds the user from the row's visible text, not the adapter item,
	 * so the selection is identified by the detail text, which is the email or phone.
	 */
	AdapterView.OnItemClickListener onItemClickListenerObjectSelector = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {

			// 多选
			if (mMultiSelect) {
				ViewHolder holder = (ViewHolder) view.getTag();
				boolean boo = holder.checkBox1.isChecked();
				JMUser u = new JMUser();
				u.name = holder.textViewName.getText().toString();
				u.email = holder.textViewDetail.getText().toString();
				if (boo) {
					number--;
					int index = isSelected(u);
					if (index > -1)
						mSelectedObjects.remove(index);
				} else {
					number++;
					mSelectedObjects.add(u);
				}

				holder.checkBox1.setChecked(!boo);
				// The send text is dimmed (alpha 0x67) while nothing is selected and fully opaque
				// otherwise; the count in brackets comes from number.
				if (mSelectedObjects.size() == 0)
					activity.send.setTextColor(0x67ffffff);
				else
					activity.send.setTextColor(0xffffffff);
				activity.send.setText(getResources().getString(
						R.string.invite) + "（" + number + "）");
					

			} else { // 单选

				ViewHolder holder = (ViewHolder) view.getTag();
				
				final JMUser u = new JMUser();
				u.name = holder.textViewName.getText().toString();
				u.email = holder.textViewDetail.getText().toString();
				
				JWDialog.showDialog(activity, 0, getResources().getString(R.string.invite_sms_wait));
				
				JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
				// Spaces are stripped from the number before it is sent to the server and used as
				// the SMS recipient.
				u.email = u.email.replaceAll(" ", "");
				String url = "/api2/users/mobile?"
						+ "mobile="+Uri.encode(u.email);
				dataHelper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener(){
					@Override
					public void onSuccessJson(Hashtable<String, Object> data) {
						JWDialog.dismissDialog(null);
						String message = (String) data.get("JMContent");
						// Opens the SMS composer addressed to the number, with the server's
						// message as the body and its double quotes removed, then closes the
						// activity.
						Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+u.email));
						intent.putExtra("sms_body", message.replaceAll("\"", ""));
						startActivity(intent);
						activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
						activity.finish();
					}

					@Override
					public void onFail() {
						JWDialog.dismissDialog(null);
					}
				});
			}
		}// onItemClickListener
	};

	/**
	 * Caches the row views in the convertView tag; userID records which user the row last showed.
	 */
	public static class ViewHolder {
		TextView textViewName;
		TextView textViewDetail;
		TextView textViewSection;
		ImageView imageViewAvatar;
		ImageView imageViewLineTop;
		CheckBox checkBox1;
		String userID;
	}

	/**
	 * Callback the host activity may implement; onAttach stores it in mDataHolder.
	 */
	public interface ContactData {
		public void contactDataSelected();
	}
	// 按邮箱查找已选中的联系人，返回其位置，未选中返回 -1
	private int isSelected(JMUser at) {
		int index = -1;
		for (int i = 0; i < this.mSelectedObjects.size(); i++) {
			JMUser attachment = this.mSelectedObjects.get(i);
			if (attachment.email.equalsIgnoreCase(at.email)) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	public void onResume() {
		super.onResume();
		setListener();
	}

	private void setListener() {
		activity.send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedObjects.size() > 0)
					sendInvite();
			}
		});
	}// setListener

	public void goneSearch() {
		if (mLayoutSearch != null)
			mLayoutSearch.setVisibility(View.GONE);
	}

	final int mAvatarMargin = 10;

	/**
	 * Every edit re-runs search over the whole loaded list.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String keyword = s.toString();
			search(keyword);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	};

	/**
	 * If the inserted text contains a newline, the whole insertion is dropped and the keyboard is
	 * hidden (2 is InputMethodManager.HIDE_NOT_ALWAYS). Returning null keeps the input unchanged.
	 */
	InputFilter filter = new InputFilter() {

		@Override
		public CharSequence filter( CharSequence source, int sstart, int send, Spanned dest, int dstart, int dend ){
			for( int i = sstart; i < send; i++ ){
				if( source.charAt( i ) == '\n' ) {
					InputMethodManager inputmanger=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow( mSearchText.getWindowToken(), 2 );
					return "";
				}
			}
			return null;
		}

	};
	/**
	 * "#" jumps to the top. Any other letter jumps to the first mAdapter row whose url starts with
	 * that letter, ignoring case. If no row matches, the list stays where it is.
	 */
	IndexerBar.OnTouchingLetterChangedListener indexerTouch = new IndexerBar.OnTouchingLetterChangedListener() {

		// 滚动监听
		@Override
		public void onTouchingLetterChanged(String s) {
			int i = 0;
			if (!s.equalsIgnoreCase("#")) {
				for (i = 0; i < mAdapter.getCount(); i++) {
					JMUser user = mAdapter.getItem(i);
					if (user.url.substring(0, 1).equalsIgnoreCase(s))
						break;
				}
				if (i < mAdapter.getCount()) {
					mListViewContact.setSelection(i);
				}
			} else
				mListViewContact.setSelection(0);
		}

	};


	// 邮件发送邀请
	public void sendInvite() {

		String url = "/api2/users/invite/?emails=[";
		for (int i = 0; i < mSelectedObjects.size(); i++) {
			JMUser u = mSelectedObjects.get(i);
			if (i != mSelectedObjects.size() - 1)
				url = (url + "\"" + Uri.encode(u.email) + "\",");
			else
				url = (url + "\"" + Uri.encode(u.email) + "\"]");
		}

		dataHelper = JWDataHelper.shareDataHelper();
		// Sends the invite with a PUT request. On success it shows a toast and closes the
		// activity; on failure it shows an error toast and keeps the selection, so the user can
		// try again.
		dataHelper.putJWData(url, null, null, null, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				Toast.makeText(activity, R.string.invite_sucess, Toast.LENGTH_SHORT).show();
				activity.finish();
			}

			@Override
			public void onFail() {
				super.onFail();
				Toast.makeText(activity, R.string.invite_error, Toast.LENGTH_SHORT).show();

			}
		});
	}

}

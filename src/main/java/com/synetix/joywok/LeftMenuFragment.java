/*
 * Drives the drawer menu: a header with the user's cover, avatar, name and current network, and a
 * list of the user's other networks (domains). onCreateView inflates the layout, initView wires
 * the header and buttons, then initData fetches user info, and the first complete response lets
 * setData pick the current domain and build the adapter. copyDomain is the state shared with
 * NetworkAdapter: it holds the user's domains except the current one, and every domain-changing
 * path clears and refills it. Each such path also updates dataHelper's current domain and the
 * network label, notifies the adapter, calls activity.refreshFragmentOnDomainChanged and sends the
 * sticky "com.synetix.joywok.domainchange" broadcast.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class LeftMenuFragment extends Fragment {

	private MainActivity activity;
	private ListView leftMenu;
	private TextView createNetwork;
	
	private NetworkAdapter adapter;
	private View view;
	public  ProgressBar pb;
	private ImageView backImg, headImg;
	private TextView name,network;
	private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

	/**
	 * Rows shown in the list; the adapter reads this list directly, so each change must be
	 * followed by notifyDataSetChanged.
	 */
	private List<JMDomain> copyDomain = new ArrayList<>();
	ArrayList<JMDomain> domains = null;
	private JMUser user;
	private JMStatus statux;
	private JMUserDetail userDetail;
	int thisDomainIndex = -1;
	/**
	 * Stays false until a user-info response carries both JMStatus and JMUserDetail; it flips only
	 * after setData returns, so the first setData call takes its setup branch.
	 */
	public boolean isData;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.left_menu, container, false);
		pb = (ProgressBar) view.findViewById(R.id.pb);
		// initView must run first: initData and its callbacks use pb, createNetwork and the header
		// views that initView assigns.
		initView();
		initData();
		return view;
	}

	private void initView() {
		activity = (MainActivity) getActivity();
		leftMenu = (ListView) view.findViewById(R.id.listDrawer);
		createNetwork = (TextView) view.findViewById(R.id.create_network_bottom);
		View titleView = View.inflate(activity, R.layout.item_network_title,
				null);
		// The header is added before any adapter is set, so it takes list position 0 and every
		// domain row is shifted by one.
		leftMenu.addHeaderView(titleView);
		leftMenu.setOnItemClickListener(new LiftMenuOnItemClickListener());

		backImg = (ImageView) titleView.findViewById(R.id.iv_img);
		// Background image spans four fifths of the screen width
		final int outerwidth = getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams layoutlp = backImg.getLayoutParams();
		// Division happens before multiplying, dropping the remainder first: a 1082-pixel width
		// gives 1082 / 5 = 216, then 216 * 4 = 864.
		layoutlp.width = outerwidth / 5 * 4;
		backImg.setLayoutParams(layoutlp);
		headImg = (ImageView) titleView.findViewById(R.id.iv_head_photo);
		name = (TextView) titleView.findViewById(R.id.tv_name);
		network = (TextView) titleView.findViewById(R.id.tv_network);
		
		createNetwork.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CreateNetworkActivity.class);
				// Request code 1 is started on the activity, so the result is delivered to
				// MainActivity, not to this fragment.
				activity.startActivityForResult(intent, 1);
				activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}
	
	/**
	 * Appends the new domain to user.domain and makes it current; copyDomain gets the old entries.
	 * With 3 domains, the new array has 4 and the list shows the 3 old ones. Needs user loaded by
	 * initData and the adapter built.
	 */
	public void createDomainResult(JMDomain domain) {
		dataHelper.setCurrentDomain(domain);
		int oldLength = user.domain.length;
		JMDomain []domains = new JMDomain[oldLength + 1];
		copyDomain.clear();
		for (int i = 0; i < oldLength; i++) {
			copyDomain.add(user.domain[i]);
			domains[i] = user.domain[i];
		}
		domains[oldLength] = domain;
		user.domain = domains;
		network.setText(domain.name);
		adapter.notifyDataSetChanged();
		activity.refreshFragmentOnDomainChanged();
		Intent intent = new Intent();
		intent.setAction("com.synetix.joywok.domainchange");
		// Sticky, so a receiver registered after this call still gets the last domain-change
		// intent.
		activity.sendStickyBroadcast(intent);
		activity.drawerLayout.closeDrawers();
		createNetwork.setVisibility(View.GONE);
	}
	
	/**
	 * Swaps the entry with the same id for the passed object, keeping length and order, and lists
	 * every other entry. If no id matches, the array is unchanged, all entries are listed, and the
	 * passed domain still becomes current.
	 */
	public void refreshDomain(JMDomain domain) {
		dataHelper.setCurrentDomain(domain);
		int oldLength = user.domain.length;
		JMDomain[] domains = new JMDomain[oldLength];
		copyDomain.clear();
		for (int i = 0; i < oldLength; i++) {
			domains[i] = user.domain[i];

			if (domain.id.equals(user.domain[i].id)) {
				domains[i] = domain;
			} else {
				copyDomain.add(user.domain[i]);
			}
		}
		
		user.domain = domains;

		network.setText(domain.name);
		adapter.notifyDataSetChanged();
		activity.refreshFragmentOnDomainChanged();
		Intent intent = new Intent();
		intent.setAction("com.synetix.joywok.domainchange");
		activity.sendStickyBroadcast(intent);
		activity.drawerLayout.closeDrawers();
		createNetwork.setVisibility(View.GONE);
	}
	
	public void refreshDomainList(){
		String url = "/api2/users/domains?";
		dataHelper.getMD5JWData(url, new HttpUtil.HttpUtilListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				// A missing key yields null; null or an empty list leaves user.domain, the list
				// and the current domain untouched.
				domains = (ArrayList<JMDomain>) data.get("JMDomains");
				
				if (domains != null
						&& domains.size() > 0) {
					// The current domain is kept by id and replaced with the fresh object from the
					// response; if its id is absent, every fetched domain is listed and the old
					// object stays current.
					JMDomain domain = dataHelper.getCurrentDomain();
					copyDomain.clear();
					int x = 0;
					JMDomain[] mDomains = new JMDomain[domains.size()];
					for (JMDomain dom : domains) {
						if (domain.id.equals(dom.id)) {
							dataHelper.setCurrentDomain(dom);
							network.setText(dom.name);
						} else {
							copyDomain.add(dom);
						}
						mDomains[x] = dom;
						x++;
					}
					user.domain = mDomains;
					// The adapter may not exist yet when this response comes before setData's
					// first run, so it is created here.
					if (adapter == null) {
						adapter = new NetworkAdapter();
						leftMenu.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					activity.refreshFragmentOnDomainChanged();
					Intent intent = new Intent();
					intent.setAction("com.synetix.joywok.domainchange");
					activity.sendStickyBroadcast(intent);
				}
			}

			@Override
			public void onFail() {
				super.onFail();
			}
		});
	}

	/**
	 * Same rebuild as the no-argument version, but it selects domainID and reports with a toast
	 * whether setCurrentDomain succeeded; nothing is requested when checkNetwork returns false.
	 */
	public void refreshDomainList(final String domainID){
		boolean isNet = NetHelper.checkNetwork(getActivity(), true);
		if (isNet) {
			String url = "/api2/users/domains?";
			dataHelper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccessJson(Hashtable<String, Object> data) {
					super.onSuccessJson(data);
					domains = (ArrayList<JMDomain>) data.get("JMDomains");
					
					if (domains != null
							&& domains.size() > 0) {
						copyDomain.clear();
						int x = 0;
						JMDomain[] mDomains = new JMDomain[domains.size()];
						for (JMDomain dom : domains) {
							if (domainID.equals(dom.id)) {
								boolean boo = dataHelper.setCurrentDomain(dom);
								network.setText(dom.name);
								if (boo) {
									Toast.makeText(activity,getResources().getString(R.string.change) + " " + dom.name+ getResources().getString(R.string.net), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(activity, "ERROR!", Toast.LENGTH_SHORT).show();
								}
							} else {
								copyDomain.add(dom);
							}
							mDomains[x] = dom;
							x++;
						}
						user.domain = mDomains;
						if (adapter == null) {
							adapter = new NetworkAdapter();
							leftMenu.setAdapter(adapter);
						}else{
							adapter.notifyDataSetChanged();
						}
						activity.refreshFragmentOnDomainChanged();
						Intent intent = new Intent();
						intent.setAction("com.synetix.joywok.domainchange");
						activity.sendStickyBroadcast(intent);
					}
				}
				
				@Override
				public void onFail() {
					super.onFail();
				}
			});
		}
	}
	
	/**
	 * The first call chooses the current domain through refreshDomain and attaches a new adapter
	 * after copyDomain is filled; later calls only reload the cover, avatar and name.
	 */
	private void setData() {
		if (isData) {
			String url = userDetail.mobile_cover;
			if(dataHelper != null){
				dataHelper.setImageToView(4, url, backImg,0,dataHelper.getLayoutSize(backImg));
			}
	
			String url1 = userDetail.avatar.avatar_l;
			if(dataHelper != null){
				dataHelper.setImageToView(2, url1, headImg,R.drawable.default_avatar,dataHelper.getLayoutSize(headImg));
			}
	
			name.setText(userDetail.name);
		}else{
			copyDomain.clear();
			refreshDomain();
			adapter = new NetworkAdapter();
			leftMenu.setAdapter(adapter);
			String url = userDetail.mobile_cover;
			if(dataHelper != null){
				dataHelper.setImageToView(4, url, backImg,0,dataHelper.getLayoutSize(backImg));
			}
			
			String url1 = userDetail.avatar.avatar_l;
			if(dataHelper != null){
				dataHelper.setImageToView(2, url1, headImg,R.drawable.default_avatar,dataHelper.getLayoutSize(headImg));
			}
			
			name.setText(userDetail.name);
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Starts two independent requests; their responses may arrive in either order, and each
	 * updates the views on its own.
	 */
	public void refresh(){
		initData();
		refreshDomainList();
	}
	
	public void initData(){
		user = dataHelper.getUser();
		String url = "/api2/users/userinfo?id="+user.id;
		// The spinner is shown only on the first load; both callbacks hide it.
		if (!isData) {
			pb.setVisibility(View.VISIBLE);
			
		}
		dataHelper.getJWData(getActivity(), url,  new HttpUtil.HttpUtilListener() {
			
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				Set<String> keys = data.keySet();
				
				// Fields are only overwritten, so a response lacking one key keeps the value from
				// an earlier response.
				for (String key : keys) {
					
					if("JMStatus".equals(key)){
						statux = (JMStatus) data.get(key);
					}
					if("JMUserDetail".equals(key)){
						userDetail = (JMUserDetail) data.get(key);
					}
				}
				
				if (statux != null && userDetail != null) {
					setData();
					isData = true;
				}
				
				pb.setVisibility(View.GONE);
			}
			
			@Override
			public void onFail() {
				pb.setVisibility(View.GONE);
				super.onFail();
			}
		});

        // Runs right after the request is started, not in its callback, so it uses the current
        // domain at call time; the create button shows only for type "jw_domain_enterprise".
        if ("jw_domain_enterprise".equals(JWDataHelper.shareDataHelper().getCurrentDomain().type)) {
			createNetwork.setVisibility(View.VISIBLE);
		}else{
			createNetwork.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Picks the first domain whose getType_enum() is 0; when RegisterActivity.domain is set, only
	 * the entry whose domain field equals it, after which it is cleared so it applies once.
	 * Example: [A(1), B(0), C(0)] with no RegisterActivity.domain makes B current and lists A, C;
	 * with it matching C, B is listed and C current.
	 */
	public void refreshDomain(){
		boolean isSetCurrentDomain = false;
		boolean isEnterprise = false;
		copyDomain.clear();
		int i;
		for (i = 0; i < user.domain.length; i++) {
			if (user.domain[i].getType_enum() == 0 && !isSetCurrentDomain) {
				if (RegisterActivity.domain != null) {
					if (RegisterActivity.domain.equals(user.domain[i].domain)) {
						dataHelper.setCurrentDomain(user.domain[i]);
						network.setText(user.domain[i].name);
						isEnterprise = true;

						isSetCurrentDomain = true;
						RegisterActivity.domain = null;
					}
				} else {
					dataHelper.setCurrentDomain(user.domain[i]);
					network.setText(user.domain[i].name);
					isEnterprise = true;
				
					isSetCurrentDomain = true;
				}
				
				// Type-0 entries passed over before a match are listed too.
				if (!isSetCurrentDomain) {
					copyDomain.add(user.domain[i]);
				}
			} else {
				copyDomain.add(user.domain[i]);
			}
		}
		
		// No matching enterprise domain: fall back to the first one
		if (!isEnterprise) {
			// If user.domain is empty this sets no current domain and leaves the label unchanged.
			copyDomain.clear();
			for (i = 0; i < user.domain.length; i++) {
				if (i == 0) {
					dataHelper.setCurrentDomain(user.domain[i]);
					network.setText(user.domain[i].name);
				} else {
					copyDomain.add(user.domain[i]);
				}
			}
		}
		activity.refreshFragmentOnDomainChanged();
	}
	
	/**
	 * Item clicks switch the current domain to the tapped row.
	 */
	class LiftMenuOnItemClickListener implements AdapterView.OnItemClickListener{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the header view
			if (position != 0) {
				// getView stores each row's JMDomain as its tag; getItem returns null, so the tag
				// is the only way back to the domain.
				JMDomain domain = (JMDomain) view.getTag();
				activity.drawerLayout.closeDrawers();
				boolean boo = dataHelper.setCurrentDomain(domain);
				if (boo) {
					Toast.makeText(activity,getResources().getString(R.string.change) + " " + domain.name+ getResources().getString(R.string.net), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity, "ERROR!", Toast.LENGTH_SHORT).show();
				}
				copyDomain.clear();
				
				// The list is rebuilt by id, so the previously current domain rejoins it; this
				// runs whatever setCurrentDomain returned.
				for (int i = 0; i < user.domain.length; i++) {
					if (!user.domain[i].id.equals(domain.id)) {
						copyDomain.add(user.domain[i]);
					}
				}

				network.setText(domain.name);
				adapter.notifyDataSetChanged();
				activity.refreshFragmentOnDomainChanged();
				Intent intent = new Intent();
				intent.setAction("com.synetix.joywok.domainchange");
				activity.sendStickyBroadcast(intent);

		        if ("jw_domain_enterprise".equals(domain.type)) {
					createNetwork.setVisibility(View.VISIBLE);
				}else{
					createNetwork.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Rows come from copyDomain by index; ids are all 0 and items null.
	 */
	private class NetworkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return copyDomain != null ? copyDomain.size() : 0;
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
			// A fresh row is inflated on every call and convertView is not reused.
			View view = View.inflate(activity, R.layout.item_network2, null);
			ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
			TextView tv_network = (TextView) view.findViewById(R.id.tv_network);
			dataHelper.setImageToView(4, copyDomain.get(position).logo, icon,0, dataHelper.getLayoutSize(icon));
			tv_network.setText(copyDomain.get(position).name);
			view.setTag(copyDomain.get(position));
			return view;
		}

	}
}

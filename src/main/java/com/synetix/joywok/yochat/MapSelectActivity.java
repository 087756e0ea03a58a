/*
 * Lets the user pick a place on an AMap map and returns it to the caller as an activity result.
 * Once the map has loaded, a location manager starts; the first fix drops a marker, centres the
 * camera and runs a 2000-metre nearby POI search whose pages fill the main list, while later fixes
 * only refresh the stored own position. Tapping the map reruns the nearby search at that point.
 * The search action runs keyword searches into a second list, and choosing one of those results
 * recentres the nearby search there and puts that item first. The confirm button packs the checked
 * POI and the own position into the result intent, then asks for a map screenshot whose callback
 * writes the PNG and finishes the activity.
 */
package com.synetix.joywok.yochat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Screen that is its own listener for map taps, screenshots, map loading, POI search results, the
 * map's location layer and location fixes.
 */
public class MapSelectActivity extends BaseActionBarActivity implements AMap.OnMapClickListener, AMap.OnMapScreenShotListener
						, AMap.OnMapLoadedListener, PoiSearch.OnPoiSearchListener, LocationSource, AMapLocationListener {
	/**
	 * Tags stored in MapAdapter.listType so the adapter knows which search to page when its last
	 * row is drawn.
	 */
	private static final int MAP_LIST = 0;
	private static final int SEARCH_LIST = 1;
    /**
     * Written by onMapScreenShot and handed to the caller under the SCREEN_SHOT extra.
     */
    public static final String MAP_SCREEN_SHOT_NAME = JWDataHelper.tempDir+"/mapscreenshot.png";
    public static final String SCREEN_SHOT = "ScreentShot";
    public static final String SHARED_LOCATION = "SharedLocation";
    public static final String MY_LOCATION = "MyLocation";
    private ListView listview;
    private ListView listSearch;

    private ProgressBar prog;
	private TextView tvMsg;

    private MenuItem searchItem;

    private MapView mapView;
    private AMap aMap;
    private UiSettings mUiSettings;
    /**
     * Refreshed on every location fix and read by the confirm button as the user's own position.
     */
    private LatLng myLocationLatLng;
    private MarkerOptions markerOption;
    private Marker marker;
    private PoiSearch poiSearch;
    private PoiSearch poiKeywordSearch;
    /**
     * Zero-based page indexes of the nearby and keyword searches, bumped by MapAdapter.getView
     * when the last row is shown.
     */
    private int currentPage;
    private int currentSearchPage;
    /**
     * Last result of each search, kept so its page count can be checked before a later page is
     * requested.
     */
    private PoiResult poiResult;
    private PoiResult poiSearchResult;
    /**
     * Nearby query built once in setUpMap; onPoiSearched compares each result's query with this
     * and searchQuery to route it to the right list.
     */
    private PoiSearch.Query query;
    private PoiSearch.Query searchQuery;
    /**
     * Centre of the nearby search: the first fix, then each map tap or chosen keyword result.
     */
    private LatLonPoint currentPoint;
    private MapAdapter mapAdapter;
	private MapAdapter searchAdapter;
    private MenuItem searchAction;
    private TextView Button;
    private RadioGroup radioOption;
    private LocationSource.OnLocationChangedListener mListener;
    private LocationManagerProxy mAMapLocationManager;
    /**
     * Only the first fix creates the marker, starts the nearby search and enables the search
     * action.
     */
    private boolean firstLocation = true;

    /**
     * Keyword result the user picked; onPoiSearched puts it ahead of the next nearby batch and
     * then clears it.
     */
    private PoiItem searchedItem = null;

    private String[] supportedMapApp = { "com.baidu.BaiduMap", "com.autonavi.minimap", "com.google.android.apps.maps"};

    /**
     * Row of the main list whose selected icon is shown; -1 means none, which lets getView
     * auto-select row 0.
     */
    private int this_index = -1;

    /**
     * True while the search action is expanded; the confirm button then runs a keyword search
     * instead of returning a result.
     */
    private boolean isSearch = false;
    private String searchStr = "";
    /**
     * Mirrors the last setButtonEnabled call; the confirm click handler ignores taps while it is
     * false.
     */
    private boolean enabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_select_activity );
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        listview = (ListView) findViewById(R.id.listView1);
        listSearch = (ListView) findViewById(R.id.listViewSearch);
		prog = (ProgressBar) findViewById(R.id.pb);
		tvMsg = (TextView) findViewById(R.id.tv_msg);

        // Both lists use MapAdapter, and listType decides which search the adapter pages.
        mapAdapter = new MapAdapter(this, android.R.layout.simple_list_item_checked);
		mapAdapter.listType = MAP_LIST;
		searchAdapter = new MapAdapter(this, android.R.layout.simple_list_item_checked);
		searchAdapter.listType = SEARCH_LIST;
		listSearch.setAdapter(searchAdapter);
		listSearch.setOnItemClickListener(onSearchItemClickListener);

        listview.setDrawSelectorOnTop(true);
        listview.setAdapter(mapAdapter);
        listview.setOnItemClickListener(onItemClickListener);
        // Single choice mode lets getCheckedItemPosition give the row the confirm button returns.
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.map_select_location);

        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        // The map is fetched and configured once; setUpMap also registers the load listener that
        // starts location.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
        // The waiting dialog stays up until setButtonEnabled(true) dismisses it, either when row 0
        // is first drawn or when search text is typed.
        JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));


    }


	/**
	 * Stores the chosen result so it heads the next nearby list, then reuses onMapClick to move
	 * the marker and rerun the nearby search at its point; collapsing the action view clears
	 * isSearch through the expand listener.
	 */
	AdapterView.OnItemClickListener onSearchItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PoiItem item = (PoiItem) parent.getAdapter().getItem(position);
			LatLonPoint p = item.getLatLonPoint();
			LatLng lp = new LatLng(p.getLatitude(), p.getLongitude());
            searchedItem = item;
			onMapClick(lp);
			listSearch.setVisibility(View.GONE);
			MenuItemCompat.collapseActionView(searchItem);
		}
	};

    /**
     * Moves camera and marker to the tapped POI, checks the row for the confirm button and moves
     * the selected icon from the previously marked row to this one; the marker exists here because
     * the list only fills after the first fix.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PoiItem item = (PoiItem) parent.getAdapter().getItem(position);
            LatLonPoint p = item.getLatLonPoint();
            LatLng lp = new LatLng(p.getLatitude(), p.getLongitude());
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(lp));
            marker.setPosition(lp);
            listview.setItemChecked(position, true);
            // lastHolder is null until a row has been selected.
            if (lastHolder != null) {
                lastHolder.selectedIcon.setVisibility(View.GONE);
            }
            ViewHolder _holder = (ViewHolder)view.getTag();
            _holder.selectedIcon.setVisibility(View.VISIBLE);
            lastHolder = _holder;
            this_index = position;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_select, menu);

        // searchItem and searchAction both hold the same action_search item.
        searchItem = menu.findItem(R.id.action_search);

        MenuItem item = menu.findItem(R.id.itemOK);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        // A custom TextView is the action view of the OK item so its text colour can signal
        // whether it is enabled.
        Button = (TextView)v.findViewById(R.id.buttonOK);
        Button.setText(R.string.menu_ok);
        Button.setTextColor(-8585216);
        Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (enabled) {
                    if (isSearch) {
                        // In search mode the button fetches page 0 of the keyword search; both
                        // checks test for an empty string.
                        if (!searchStr.equals("") && !searchStr.isEmpty()) poiKeywordSearch(searchStr, 0);
                    } else {
                        final JMGeography sharedLocation = new JMGeography();
                        final JMGeography myLocation = new JMGeography();

                        myLocation.latitude = myLocationLatLng.latitude;
                        myLocation.longitude = myLocationLatLng.longitude;
                        // With no checked row the tap does nothing and no result is set.
                        if (listview.getCheckedItemPosition() != ListView.INVALID_POSITION) {
                            final PoiItem item = (PoiItem) mapAdapter.getItem(listview.getCheckedItemPosition());
                            sharedLocation.latitude = item.getLatLonPoint().getLatitude();
                            sharedLocation.longitude = item.getLatLonPoint().getLongitude();
                            sharedLocation.name = item.getTitle();
                            sharedLocation.address = item.getSnippet();

                            Intent resultData = new Intent();
                            resultData.putExtra(SCREEN_SHOT, MAP_SCREEN_SHOT_NAME);
                            resultData.putExtra(SHARED_LOCATION, sharedLocation);
                            resultData.putExtra(MY_LOCATION, myLocation);
                            // The result is set before the screenshot is requested; the activity
                            // only finishes in onMapScreenShot, after the file write has been
                            // tried.
                            setResult(RESULT_OK, resultData);
                            aMap.getMapScreenShot(MapSelectActivity.this);
                        }
                    }
                }
            }
        });

        item.setActionView(v);

        // The button starts disabled until a list row or search text enables it.
        setButtonEnabled(false);

        searchAction = menu.findItem(R.id.action_search);
        // Disabled until the first location fix, since a keyword choice calls onMapClick, which
        // moves the marker created by that fix.
        searchAction.setEnabled(false);
		MenuItemCompat.setOnActionExpandListener(searchAction, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				// Expanding clears old results, shows the search list and drops the main list
				// selection, so after collapse the next draw of row 0 selects it again.
				searchAdapter.clear();
				listSearch.setVisibility(View.VISIBLE);
                Button.setText(R.string.action_search);
                isSearch = true;
                this_index = -1;
                setButtonEnabled(false);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				listSearch.setVisibility(View.GONE);
                // Collapsing restores the OK label but leaves the enabled state alone; getView
                // re-enables the button when it auto-selects row 0.
                Button.setText(R.string.ok);
                isSearch = false;
				return true;
			}
		});

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchAction);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				// Submitting the query is consumed without searching; searches run only from the
				// button.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String arg0) {
                searchStr = arg0;
                // The button is enabled exactly while the search text is non-empty.
                if (!arg0.equals("") && !arg0.isEmpty()) {
                    setButtonEnabled(true);
                } else {
                    setButtonEnabled(false);
                }

				return false;
			}
		});

        MenuItemCompat.setActionView(item, v);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
            break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // Location updates are started in onMapLoaded, so nothing is requested before the map has
        // drawn.
        aMap.setOnMapLoadedListener(this);
        mUiSettings = aMap.getUiSettings();
        mUiSettings.setMyLocationButtonEnabled(true); // 显示默认的定位按钮
        aMap.setLocationSource(this);// 设置定位监听
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_my_location)));// 设置小蓝点的图标
        myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(0f);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationType(1);
        mUiSettings.setCompassEnabled(true);

        // Blank keyword, type and city; the nearby search is narrowed by the bound set in
        // poiSearch, 20 items per page.
        query = new PoiSearch.Query("", "", "");
        query.setPageSize(20);
    }

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

    /**
     * Writes the screenshot as a PNG at quality 100; any error is only printed, and finish runs
     * either way, so the result set by the click handler is returned even if the file is missing.
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        try {
            FileOutputStream fos = new FileOutputStream(MAP_SCREEN_SHOT_NAME);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    @Override
    public void onMapLoaded() {
        Lg.d("地图显示完毕，开始定位");
        // The null check keeps a second load callback from creating another location manager.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(MapSelectActivity.this);
            mAMapLocationManager.setGpsEnable(true);
            mAMapLocationManager.requestLocationUpdates("lbs", -1, 15, this);
        }
    }

    /**
     * The framework Location callbacks do nothing; all work is in the AMapLocation overload.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // 定位到时的回调
        if (aLocation == null) {
            return;
        }
        Lg.d("定位成功"+firstLocation);
        // First fix only: later fixes neither move the camera nor restart the search.
        if (firstLocation) {
            firstLocation = false;
            markerOption = new MarkerOptions();
            markerOption.position(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()));
            markerOption.title("");
            markerOption.icon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_marker)));
            marker = aMap.addMarker(markerOption);

            currentPoint = new LatLonPoint(aLocation.getLatitude(), aLocation.getLongitude());
            // Page 0 of the nearby search around the fix; results arrive in onPoiSearched.
            poiSearch(0);

            // Map taps are accepted only from now on because onMapClick moves the marker created
            // just above.
            aMap.setOnMapClickListener(this);
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()), 19));
            searchAction.setEnabled(true);
        }

        // mListener is set by activate and cleared by deactivate, so the blue dot updates only
        // while the location layer is active.
        if (mListener != null && aLocation != null) {
            mListener.onLocationChanged(aLocation);// 显示系统小蓝点
        }

        // Every fix, first or later, refreshes the own position sent with the result.
        myLocationLatLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void deactivate() {
        // Stops and destroys the location manager and nulls it, so a later onMapLoaded would
        // create a fresh one.
        mListener = null;
        if (null != mAMapLocationManager) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    /**
     * Page 0 clears the list, paging counter and selection and builds a new PoiSearch bounded to a
     * 2000-metre circle around currentPoint; later pages reuse that search after setting the
     * shared query's page number. For example, with a page count of 3, pages 1 and 2 are requested
     * and a request for page 3 is skipped.
     */
    public void poiSearch(int pageNum) {
        currentPage = pageNum;
        query.setPageNum(currentPage);

        if (pageNum == 0) {
            mapAdapter.clear();
            mapAdapter.requestedCount = 0;
            this_index = -1;
            listview.clearChoices();
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);

            poiSearch.setBound(new PoiSearch.SearchBound(currentPoint, 2000, true));
            poiSearch.searchPOIAsyn();// 异步搜索
        } else {
            if (poiResult.getPageCount() > currentPage) {
                poiSearch.searchPOIAsyn();
            }
        }
    }

	/**
	 * Shows the progress bar, hides the empty message and runs the keyword search; page 0 builds a
	 * new nationwide query and search. Later pages come from the adapter with an empty keyword,
	 * which is ignored because searchQuery is reused.
	 */
	public void poiKeywordSearch(String keyWord, int pageNum) {
		currentSearchPage = pageNum;
        showProgress();
		tvMsg.setVisibility(View.GONE);

		if (pageNum == 0) {
			searchAdapter.clear();
			searchAdapter.requestedCount = 0;

			searchQuery = new PoiSearch.Query(keyWord, "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
			query.setPageSize(20);// 设置每页最多返回多少条poiitem
			searchQuery.setPageNum(currentSearchPage);// 设置查第一页

			poiKeywordSearch = new PoiSearch(this, searchQuery);
			poiKeywordSearch.setOnPoiSearchListener(this);
			poiKeywordSearch.searchPOIAsyn();// 异步搜索
		} else {
			searchQuery.setPageNum(currentSearchPage);
			// The page count comes from the previous keyword result.
			if (poiSearchResult.getPageCount() > currentSearchPage) {
				poiKeywordSearch.searchPOIAsyn();
			}
		}
	}

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {

    }

    /**
     * Any callback hides the progress bar; non-zero result codes and null results are ignored, and
     * an empty page shows the no-results message.
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        dissmissProgress();
        if (rCode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                List<PoiItem> poiItems = result.getPois();
                if (poiItems == null || poiItems.size() == 0) {
					tvMsg.setVisibility(View.VISIBLE);
                } else {
                    if (result.getQuery().equals(query)) {
                        poiResult = result;

                        // A picked keyword result is added before the nearby batch so it becomes
                        // row 0, which getView auto-selects because poiSearch(0) reset this_index.
                        if (searchedItem != null) {
                            mapAdapter.add(searchedItem);
                            searchedItem = null;
                        }
                        mapAdapter.addAll(result.getPois());
                    }

					if (result.getQuery().equals(searchQuery)) {
						poiSearchResult = result;
						searchAdapter.addAll(result.getPois());
					}
                }
            }
        }

    }

    @Override
    public void onMapClick(LatLng arg0) {
        // A tap moves the search centre and marker and restarts the nearby list from page 0.
        currentPoint = new LatLonPoint(arg0.latitude, arg0.longitude);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(arg0));
        marker.setPosition(arg0);
        poiSearch(0);
    }



    private void showProgress() {
        if (prog != null) {
            prog.setVisibility(View.VISIBLE);
        }
    }

    private void dissmissProgress() {
        if (prog != null) {
            prog.setVisibility(View.GONE);
        }
    }

    /**
     * Besides recording the flag and greying or whitening the button, enabling dismisses the
     * waiting dialog opened in onCreate; the button must already exist from onCreateOptionsMenu.
     */
    private void setButtonEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            Button.setTextColor(Color.WHITE);
            JWDialog.dismissDialog(null);
        } else {
            Button.setTextColor(Color.GRAY);
        }
    }

	/**
	 * Adapter for both lists; besides binding rows, getView requests the next page and
	 * auto-selects the first nearby result.
	 */
	public class MapAdapter extends ArrayAdapter<PoiItem> {
		public MapAdapter(Context context, int layout) {
			super(context, layout);
		}

		public int listType = MAP_LIST;

		/**
		 * Item count when the last page request fired, so redrawing the last row does not repeat
		 * the request. With 20 items, showing row 19 sets it to 20 and asks for page 1; after 20
		 * more arrive, row 39 asks for page 2.
		 */
		private int requestedCount = 0;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.map_select_item, null);
                holder.textName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textAddress = (TextView) convertView.findViewById(R.id.textViewAddress);
                holder.selectedIcon = (View) convertView.findViewById(R.id.imageView1);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();

			// Reaching the last row loads the next page of results
			if (position == getCount() - 1 && getCount() != requestedCount) {
				requestedCount = getCount();
				if (listType == MAP_LIST) {
					currentPage++;
					poiSearch(currentPage);
				}
				if (listType == SEARCH_LIST) {
					currentSearchPage++;
					poiKeywordSearch("", currentSearchPage);
				}
			}

			PoiItem item = getItem(position);
            holder.textName.setText(item.getTitle());
            holder.textAddress.setText(item.getSnippet());

            // Recycled row views get their icon reset from this_index so only the selected row
            // shows it.
            if (position != this_index) {
                holder.selectedIcon.setVisibility(View.GONE);
            } else {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            }

            // In map mode with nothing selected, row 0 becomes the default choice: the button is
            // enabled, the icon shown, camera and marker moved and the row checked.
            if ((!isSearch) && (this_index == -1) && (position == 0)) {
                setButtonEnabled(true);
                holder.selectedIcon.setVisibility(View.VISIBLE);
                lastHolder = holder;
                this_index = position;

                LatLonPoint p = item.getLatLonPoint();
                LatLng lp = new LatLng(p.getLatitude(), p.getLongitude());
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(lp));
                marker.setPosition(lp);
                listview.setItemChecked(position, true);
            }
			return convertView;
		}
	}

    /**
     * Cached in each row view's tag so getView skips repeated view lookups.
     */
    static class ViewHolder {
        TextView textName;
        TextView textAddress;
        View selectedIcon;

    }
    /**
     * Row whose selected icon is shown, hidden again when another row is tapped.
     */
    private ViewHolder lastHolder;
}

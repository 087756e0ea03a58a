/*
 * Shows a shared location as a marker on an AMap map and offers driving directions to it from the
 * device's current position, using one of up to three installed map apps. onCreate reads the
 * JMGeography extra into latlng and locationName. setUpMap then registers this activity as
 * info-window listener, info-window adapter, map-loaded callback and location source, adds the
 * marker, and starts a single network location request. The first location callback switches to
 * updates every 30 seconds, and each fix is kept in currentLatlng. Tapping the info window lists
 * the installed apps and starts a route intent from currentLatlng to latlng. The MapView lifecycle
 * calls must be forwarded from the matching activity callbacks.
 */
package com.synetix.joywok.yochat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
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
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMGeography;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

public class MapShowActivity extends BaseActionBarActivity implements
		AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, AMap.InfoWindowAdapter,LocationSource, AMapLocationListener{

	/**
	 * Intent extra key whose value must be a serializable JMGeography: onCreate casts it and reads
	 * its fields with no null check, so a missing extra throws there.
	 */
	public static final String SHARED_LOCATION = "SharedLocation";

	private MapView mapView;
	private UiSettings mUiSettings;

	private AMap aMap;
	/**
	 * Destination read from the intent; the marker, the camera target and every route's end point
	 * all come from it.
	 */
	private LatLng latlng;
	/**
	 * Last device fix, null until onLocationChanged receives a non-null location; while it is
	 * null, tapping the info window does nothing.
	 */
	private LatLng currentLatlng;
	private MarkerOptions markerOption;
	private String locationName;
	private RadioGroup radioOption;

	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * True until the first AMapLocation callback, which then replaces the one-shot request with a
	 * periodic one.
	 */
	private boolean firstLocation = true;

	/**
	 * Order matters: onInfoWindowClick maps indexes 0, 1 and 2 to three different route URI
	 * formats, so reordering or adding entries needs matching branches there.
	 */
	private String[] supportedMapApp = { "com.baidu.BaiduMap",
			"com.autonavi.minimap", "com.google.android.apps.maps" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.map_show_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.map_show_location);

		JMGeography location = (JMGeography) getIntent()
				.getSerializableExtra(SHARED_LOCATION);
		latlng = new LatLng(location.latitude, location.longitude);
		locationName = location.name;

		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		// aMap is always null on a fresh onCreate, so setUpMap runs here, after latlng and
		// locationName are set, which it needs for the marker.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	private void setUpMap() {
		aMap.setOnInfoWindowClickListener(this);// 添加点击信息窗事件
		aMap.setInfoWindowAdapter(this);// 添加显示infowindow事件
		aMap.setOnMapLoadedListener(this);// 地图加载完的回调函数

		mUiSettings = aMap.getUiSettings();
		mUiSettings.setMyLocationButtonEnabled(true);
		aMap.setLocationSource(this);// 设置定位监听
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.map_my_location));
		myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(0.0f);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

		mUiSettings.setCompassEnabled(true);

		markerOption = new MarkerOptions();
		markerOption.position(latlng);
		markerOption.title(locationName);
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.map_marker)));
		markerOption.setFlat(true);
		Marker m = aMap.addMarker(markerOption);
		// The info window is the only entry to navigation, so it is opened automatically only when
		// at least one app in supportedMapApp is installed.
		if (hasMapApp())
			m.showInfoWindow();

		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 纯网络定位，只取一次位置
			mAMapLocationManager.setGpsEnable(false);
			// An interval of -1 with a 15 m minimum distance asks for one fix; onLocationChanged
			// replaces this request after the first callback.
			mAMapLocationManager.requestLocationData(
					"lbs", -1, 15, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	public void onInfoWindowClick(Marker marker) {
		// Maps each dialog row to its supportedMapApp index. If only indexes 1 and 2 are
		// installed, itemIndex becomes {1, 2, 0} and j ends at 2, so tapping row 0 builds the
		// route for index 1.
		final int[] itemIndex = new int[supportedMapApp.length];
		if (currentLatlng != null) {
			AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
			ArrayList<String> items = new ArrayList<String>();
			builder.setTitle(R.string.map_navigation_dialog);
			int j = 0;
			for (int i = 0; i < supportedMapApp.length; i++) {
				final PackageManager pm = this.getPackageManager();
				try {
					PackageInfo info = pm.getPackageInfo(supportedMapApp[i],
							PackageManager.GET_META_DATA);
					items.add(info.applicationInfo.loadLabel(pm).toString());
					// NameNotFoundException skips an uninstalled package, so j counts only
					// installed apps and indexes the next free slot.
					itemIndex[j++] = i;
				} catch (final PackageManager.NameNotFoundException e) {

				}
			}
			// Copies the j labels into an array for setItems; with j equal to 0 the dialog has no
			// rows.
			String[] itemStrings = new String[j];
			for (int i = 0; i < j; i++) {
				itemStrings[i] = items.get(i);
			}
			builder.setItems(itemStrings,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int packageIndex = itemIndex[which];
							Intent intent = null;
							// Branch 0 builds an intent URI whose origin is currentLatlng, named
							// by the map_my_location string, and whose destination is latlng with
							// locationName. If parseUri throws, intent stays null.
							if (packageIndex == 0) {
								String baiduURI = "intent://map/direction?"
										+ "origin=latlng:%f,%f|name:%s&"
										+ "destination=latlng:%f,%f|name:%s&"
										+ "coord_type=gcj02&"
										+ "mode=driving&"
										+ "src=yourCompanyName|yourAppName#Intent;"
										+ "scheme=bdapp;package=com.baidu.BaiduMap;end";
								try {
									// %f writes six decimals; Locale.US keeps a dot as the decimal
									// separator of the coordinates in the URI.
									intent = Intent
											.parseUri(
													String.format(Locale.US,
															baiduURI,
															currentLatlng.latitude,
															currentLatlng.longitude,
															getResources()
																	.getString(
																			R.string.map_my_location),
															latlng.latitude,
															latlng.longitude,
															locationName), 0);
								} catch (URISyntaxException e) {

								}
							}
							if (packageIndex == 1) {
								// 高德导航
								String aMapUri = "androidamap://route?sourceApplication=softname"
										+ "&slat=%f&slon=%f&sname=%s&"
										+ "dlat=%f&dlon=%f&dname=%s"
										+ "&dev=1&m=0&t=1&showType=1";
								// slat/slon get currentLatlng and dlat/dlon get latlng; setPackage
								// below limits the VIEW intent to that one installed app.
								String sUri = String.format(Locale.US, aMapUri,
										currentLatlng.latitude,
										currentLatlng.longitude,
										getResources().getString(
												R.string.map_my_location),
										latlng.latitude, latlng.longitude,
										locationName);
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(sUri));
								intent.setPackage("com.autonavi.minimap");
								 
							}
							if (packageIndex == 2) {
								// Google导航
								String googleUri = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f";
								// saddr is the device position and daddr the shared one. For
								// currentLatlng (31.2, 121.5) the URI gets
								// saddr=31.200000,121.500000. No package is set, so any app
								// handling this http URL may open it.
								String sUri = String.format(Locale.US, googleUri,
										currentLatlng.latitude,
										currentLatlng.longitude, latlng.latitude,
										latlng.longitude);
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(sUri));
								 
							}
							startActivity(intent);
						}
					});
			builder.show();
		}
	}

	@Override
	public void onMapLoaded() {
		// Centers on the shared location at zoom level 19 once the map has loaded, not on the
		// device position.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 19));
	}

	@Override
	public View getInfoContents(Marker marker) {
		// getInfoWindow below always returns a complete view, so no separate contents view is
		// supplied.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A new view is inflated on each call and filled only with locationName.
		View infoContent = (View) this.getLayoutInflater().inflate(
				R.layout.map_marker, null);
		TextView textName = (TextView) infoContent
				.findViewById(R.id.textViewName);
		textName.setText(locationName);
		return infoContent;
	}

	/**
	 * These four callbacks stay empty; all location handling happens in the AMapLocation overload
	 * below.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// A null aLocation keeps the last known currentLatlng.
		if (aLocation != null) {
			this.currentLatlng = new LatLng(aLocation.getLatitude(),
					aLocation.getLongitude());
		}
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}
		
		// Runs on the first callback even when aLocation is null. It destroys the one-shot manager
		// and requests updates every 30 000 ms with a 15 m minimum distance on a fresh instance.
		if(firstLocation){
			firstLocation = false;
			mAMapLocationManager.destory();
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationData(
					"lbs", 30 * 1000, 15, this);
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * Returns true at the first package in supportedMapApp that is installed, and false when none
	 * are.
	 */
	public boolean hasMapApp() {
		boolean result = false;
		for (int i = 0; i < supportedMapApp.length; i++) {
			final PackageManager pm = this.getPackageManager();
			try {
				pm.getPackageInfo(supportedMapApp[i],
						PackageManager.GET_META_DATA);
				return true;
			} catch (final PackageManager.NameNotFoundException e) {
				continue;
			}
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The toolbar's up arrow just closes this screen.
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;

	}
}

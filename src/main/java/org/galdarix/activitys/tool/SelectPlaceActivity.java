/*
 * Lets the user pick a place on a map and returns it to the caller. The map starts at the lat and
 * lng extras, or at the map's own center, with two markers. Each looked-up point is reverse
 * geocoded, and the answer fills a list whose row 0 is an entry built for the point itself,
 * followed by nearby POIs. Map taps and results from SearchPlaceActivity change nowPoint and start
 * a new lookup, while list taps only move the flag marker and the selection. Confirm sends the
 * selected row's address, coordinates, name and the map zoom back through the launching intent.
 */
package org.galdarix.activitys.tool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;

/**
 * 选择地点的地图界面
 * 
 */
@SuppressWarnings("unused")
public class SelectPlaceActivity extends Activity implements
		OnItemClickListener {

	static final String TAG = "SelectPlaceActivity";
	/**
	 * Name given to the entry built for the tapped or searched point when no POI name is known;
	 * confirm sends an empty poiName instead of it.
	 */
	private final static String DEFAULT_POI = "[位置]";
	private final static int SEARCH_PLACE = 1;

	// 用于显示地图
	private BaiduMap mBaiduMap;
	private MapView mMapView;

	private TextView returnBtn;
	/**
	 * startPoint is the initial center used for the markers and the first lookup. nowPoint is the
	 * point last tapped or returned by search; it is the fallback location of the built entry and
	 * is sent to the search screen.
	 */
	private LatLng startPoint, nowPoint;
	private ListView placeList;
	private ImageButton searchBtn;
	private SearchPlaceAdapter placeAdapter;
	private OverlayOptions circleOption, locFlagOption;
	private String city;
	/**
	 * Name from the last search result; map taps clear it so the built entry falls back to
	 * DEFAULT_POI.
	 */
	private String poiName = null;
	private View confirmBtn;
	GeoCoder mSearch = null;
	/**
	 * Row of placeAdapter that confirm returns and that the adapter highlights; reset to 0, the
	 * built entry, whenever a new point is looked up.
	 */
	private int selectPoiIndex = 0;
	OnClickListener linstener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.returnBtn:
				finish();
				break;

			case R.id.searchBtn:
				startSearch();
				break;

			case R.id.confirm_btn:
				// Before the first reverse-geocode result arrives the list is empty, so confirm
				// does nothing rather than failing on get.
				if (selectPoiIndex >= placeAdapter.getData().size()) {
					break;
				}
				// The launching intent is reused as the result, so putExtra replaces its incoming
				// lat and lng with the chosen place's values.
				Intent intent = getIntent();
				PoiInfo poiInfo = placeAdapter.getData().get(selectPoiIndex);
				intent.putExtra("address", poiInfo.address);
				intent.putExtra("lat", poiInfo.location.latitude);
				intent.putExtra("lng", poiInfo.location.longitude);
				intent.putExtra("poiName", DEFAULT_POI.equals(poiInfo.name) ? "" : poiInfo.name);
				intent.putExtra("zoom", mBaiduMap.getMapStatus().zoom);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 禁用标题栏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏显示
		super.onCreate(savedInstanceState);// 创建activity

		setContentView(R.layout.activity_select_place);

		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();

		// 设置缩放比例
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.0f);
		mBaiduMap.setMapStatus(msu);

		// 从Intent获取初始中心点位置
		Intent intent = getIntent();
		// Both extras are needed; with either missing, the map's current target becomes the start
		// point.
		if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
			Bundle bundle = intent.getExtras();

			startPoint = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
			msu = MapStatusUpdateFactory.newLatLng(startPoint);
			mBaiduMap.setMapStatus(msu);
		} else {
			startPoint = mBaiduMap.getMapStatus().target;
		}

		nowPoint = startPoint;

		// initMarker needs startPoint set, and initSearch starts the first reverse lookup of it;
		// the adapter that receives the results is created in initView.
		initListener();
		initMarker();
		initSearch();
		initView();
	}
	
	private void initView() {
		placeList = (ListView) findViewById(R.id.placeList);
		placeList.setSelector(R.drawable.press_bg);
		placeAdapter = new SearchPlaceAdapter();
		placeList.setAdapter(placeAdapter);
		placeList.setOnItemClickListener(this);
		returnBtn = (TextView) findViewById(R.id.returnBtn);
		returnBtn.setOnClickListener(linstener);
		searchBtn = (ImageButton) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(linstener);
		confirmBtn = findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(linstener);

	}

	/**
	 * 启动搜索layout
	 */
	private void startSearch() {
		Intent intent = new Intent(SelectPlaceActivity.this,
				SearchPlaceActivity.class);
		intent.putExtra("nowPoint", new double[] { nowPoint.latitude,
				nowPoint.longitude });
		startActivityForResult(intent, SEARCH_PLACE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode && SEARCH_PLACE == requestCode) {
			// Missing coordinates fall back to the current point, so the map stays where it is.
			double lat = data.getDoubleExtra("latitude", nowPoint.latitude);
			double lng = data.getDoubleExtra("longitude", nowPoint.longitude);

			poiName = data.getStringExtra("poiName");
			nowPoint = new LatLng(lat, lng);

			MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(nowPoint);
			mBaiduMap.setMapStatus(msu);
			animateFocusNewLatLng(nowPoint, false);
			selectPoiIndex = 0;
			search(new LatLng(lat, lng));
		}
	}

	/**
	 * 请求查找地址坐标对应的地址数据
	 */
	private void initSearch() {
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			public void onGetGeoCodeResult(GeoCodeResult result) {
				
			}
			
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// Builds the entry for the looked-up point, which ends up as row 0 in both
				// branches below.
				PoiInfo curPoi = new PoiInfo();
				curPoi.address = result == null ? null : result.getAddress();
				// poiName is read when the result arrives; the location comes from the result when
				// it has one.
				curPoi.name = poiName == null ? DEFAULT_POI : poiName;
				curPoi.location = result == null || result.getLocation() == null ? nowPoint
						: result.getLocation();
				
				// A null result or no result found leaves the list with the built entry alone;
				// otherwise it goes before the returned POIs. Example: a result with three POIs
				// gives four rows, row 0 being the built one.
				if (result == null
						|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
					Toast.makeText(SelectPlaceActivity.this, "附近没有找到关注点",
							Toast.LENGTH_LONG).show();
					List<PoiInfo> pois = new ArrayList<PoiInfo>();
					pois.add(curPoi);
					placeAdapter.setData(pois);
				} else {
					// The SDK's own list object is modified and handed to the adapter.
					List<PoiInfo> pois = result.getPoiList();
					if(pois == null){
						pois = new ArrayList<PoiInfo>();
					}
					pois.add(0, curPoi);
					placeAdapter.setData(pois);
					if(StringUtil.isEmpty(city)){
						city = pois.get(0).city;
					}
				}
			}
		});

		// 根据经纬度反查地址
		search(startPoint);
	}

	private void search(LatLng latLng) {
		// Asynchronous: the answer arrives in onGetReverseGeoCodeResult, which rebuilds the list.
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
	}

	private void initListener() {

		mBaiduMap.setOnMapClickListener(new OnMapClickListener() {
			public boolean onMapPoiClick(MapPoi mappoi) {
				return false;
			}

			/**
			 * 响应地图点击事件
			 */
			public void onMapClick(LatLng latlng) {
				// 更改中心点
				nowPoint = latlng;
				// A tapped point has no name, and the selection goes back to the built row for the
				// new point.
				poiName = null;
				selectPoiIndex = 0;
				search(latlng);
				animateFocusNewLatLng(latlng, false);
			}
		});
	}

	private void initMarker() {
		// 添加标注物
		BitmapDescriptor circle = BitmapDescriptorFactory .fromResource(R.drawable.poi_location_icon);
		// The circle is centered on the looked-up point by the 0.5/0.5 anchor. The red flag marks
		// the selected row and, with the higher zIndex, is drawn above the circle.
		circleOption = new MarkerOptions().icon(circle).anchor(0.5f, 0.5f)
				.position(startPoint).zIndex(1);

		// 红色标注
		BitmapDescriptor locFlag = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_map_red);
		locFlagOption = new MarkerOptions().icon(locFlag).position(startPoint)
				.zIndex(2);
		// These option objects stay in fields and are repositioned later by animateFocusNewLatLng.
		mBaiduMap.addOverlay(circleOption);
		mBaiduMap.addOverlay(locFlagOption);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectPoiIndex = position;
		// Notifying the adapter redraws the rows so the highlight moves to the new selection.
		// Passing true keeps the circle on the looked-up point and moves only the flag.
		PoiInfo poi = placeAdapter.getData().get(position);
		placeAdapter.notifyDataSetChanged();
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(poi.location));
		animateFocusNewLatLng(poi.location, true);
	}

	private void animateFocusNewLatLng(LatLng latLng, boolean onlyFlag) {
		// clear removes every overlay, so both markers are re-added each time; their option
		// objects keep the last positions set here.
		mBaiduMap.clear();
		if (!onlyFlag) {
			((MarkerOptions) circleOption).position(latLng);
		}
		((MarkerOptions) locFlagOption).position(latLng);
		mBaiduMap.addOverlay(locFlagOption);
		mBaiduMap.addOverlay(circleOption);
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The geocoder is released along with the map view, which also receives the activity's
		// onResume and onPause calls below.
		mSearch.destroy();
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	class SearchPlaceAdapter extends BaseAdapter {
		/**
		 * setData replaces this list rather than copying into it, and getData returns the same
		 * object that confirm and onItemClick index.
		 */
		List<PoiInfo> data = new ArrayList<PoiInfo>();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				convertView = LayoutInflater.from(SelectPlaceActivity.this)
						.inflate(R.layout.list_item_select_place, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(data.get(position).name);
			holder.text.setText(data.get(position).address);
			holder.img.setImageResource(R.drawable.icon_map_red);
			// Only the row at selectPoiIndex passes true, which is why selection changes call
			// notifyDataSetChanged.
			WidgetUtil.toggleByFlag(holder.img, position == selectPoiIndex);
			
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		public void clearData() {
			data.clear();
			notifyDataSetChanged();
		}

		public void setData(List<PoiInfo> infos) {
			this.data = infos;
			notifyDataSetChanged();
		}
		
		public List<PoiInfo> getData() {
			return this.data;
		}

		class ViewHolder {
			TextView title;
			TextView text;
			ImageView img;

			ViewHolder(View view) {
				title = (TextView) view.findViewById(R.id.itemTitle);
				text = (TextView) view.findViewById(R.id.itemText);
				img = (ImageView) view.findViewById(R.id.ItemImage);
			}
		}
	}
}

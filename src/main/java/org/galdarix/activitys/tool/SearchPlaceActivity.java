/*
 * Lets the user pick a place near a given centre point. Each keyword search finds nearby points of
 * interest through the map SDK's PoiSearch, the list shows their names and addresses, and the
 * chosen place's coordinates and name go back to the caller. Results arrive later in
 * onGetPoiResult and are appended to the adapter, up to 20 per page. Pressing search clears the
 * list and requests page 0, and scrolling to the last row while idle requests the next page, so
 * pages pile up. Without a two-element nowPoint extra, the activity finishes before any view is
 * set up.
 */
package org.galdarix.activitys.tool;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.common.util.StringUtil;

public class SearchPlaceActivity extends BaseActivity implements OnGetPoiSearchResultListener, OnItemClickListener {
	EditText searchText;

	/**
	 * Centre of every nearby search. It is read from nowPoint as latitude and then longitude, the
	 * order LatLng's constructor takes.
	 */
	LatLng nowPoint;

	ListView poiListView;

	SearchPlaceAdapter placeAdapter;
	
	TextView placeEmpty;

	PoiSearch mPoiSearch = null;
	
	/**
	 * Keyword of the last search started with the button; the scroll listener reuses it to fetch
	 * more pages.
	 */
	String keyword;
	
	/**
	 * Holds the last page requested. A new search sets it to 0 (the first page), and scrolling to
	 * the end increments it.
	 */
	int pageNum=0;
	
	@Override
	public void initView() {
		double[] point = getIntent().getDoubleArrayExtra("nowPoint");
		if (point != null && point.length==2)
			nowPoint = new LatLng(point[0], point[1]);
		else{
			finish();
			return;
		}

		TextView returnBtn = (TextView) findViewById(R.id.returnBtn);
		returnBtn.setOnClickListener(this);

		searchText = (EditText) findViewById(R.id.searchText);
		ImageButton searchButton = (ImageButton) findViewById(R.id.searchBtn);
		searchButton.setOnClickListener(this);
		
		placeEmpty = (TextView) findViewById(R.id.placeEmpty);
		poiListView = (ListView) findViewById(R.id.placeList);
		poiListView.setSelector(R.drawable.press_bg);
		poiListView.setAdapter(placeAdapter = new SearchPlaceAdapter());
		poiListView
				.setOnItemClickListener(this);
		poiListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling stops with the last row visible. pageNum is incremented
				// before the call, so after page 0 the next request asks for page 1.
				if(scrollState==SCROLL_STATE_IDLE&&view.getLastVisiblePosition() == view.getCount() - 1){
					search(keyword,++pageNum);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		initSearch();
	}
	
	private void initSearch(){
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
	}
	
	private void search(String keyword,int pageNum){
		// Each call asks for one page of up to 20 results around nowPoint, and the answer comes
		// back later through onGetPoiResult.
		mPoiSearch.searchNearby(new PoiNearbySearchOption().keyword(keyword).location(nowPoint).pageCapacity(20).pageNum(pageNum));
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult detailResult) {
		
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// A not-found response for the first page empties the whole list and shows the empty view;
		// one for a later page keeps the results already loaded.
		if(result==null || result.error==ERRORNO.RESULT_NOT_FOUND){
			if(pageNum==0){
				placeEmpty.setVisibility(View.VISIBLE);
				placeAdapter.clearData();
			}
		}else{
			// Results of any page are appended, never replaced, because the list is cleared only
			// in doOnClick. A null list returns without changing the empty view.
			List<PoiInfo> pois = result.getAllPoi();
			if(pois==null)
				return;
			placeEmpty.setVisibility(View.GONE);
			// Builds one line per place, holding the name, address, latitude and longitude, only
			// for the verbose log; the adapter is fed from pois itself.
			String str="";
			for(PoiInfo pi : pois){
				str += pi.name+","+pi.address+","+pi.location.latitude+","+pi.location.longitude+"\n";
			}
			Log.v("poiList", str);
			placeAdapter.addAllItem(pois);
		}
	}

	@Override
	public void doOnClick(View view) {
		switch (view.getId()) {
			case R.id.returnBtn:
				finish();
				break;
			case R.id.searchBtn:
				String searchTextVal= searchText.getText().toString();
				if(StringUtil.isNotEmpty(searchTextVal)){
					// A new keyword discards earlier results and restarts paging at the first page.
					placeAdapter.clearData();
					keyword = searchTextVal;
					pageNum=0;
					search(searchTextVal,0);
				}
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the adapter's list directly, the same way getItem does.
		PoiInfo poi = placeAdapter.getData().get(position);
		
		Intent intent = getIntent();
		// The launching intent is reused as the result and carries latitude, longitude and poiName
		// as extras.
		intent.putExtra("latitude", poi.location.latitude);
		intent.putExtra("longitude", poi.location.longitude);
		intent.putExtra("poiName", poi.name);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// The search object exists only if initView got past the nowPoint check, so the null check
		// covers an early finish.
		super.onDestroy();
		if (mPoiSearch != null)
			mPoiSearch.destroy();
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_search_place;
	}

	class SearchPlaceAdapter extends BaseAdapter{

		/**
		 * Grows with each page received and is emptied only by clearData.
		 */
		List<PoiInfo> data = new ArrayList<PoiInfo>();
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A new row inflates the layout and keeps its ViewHolder as the
			// tag, and a reused row reads the holder back, so the view lookups run once per row
			// view.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_search_place, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			PoiInfo poi = data.get(position);
			holder.title.setText(poi.name);
			holder.text.setText(poi.address);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, so they change when the list is cleared and refilled.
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
		
		public void addAllItem(List<PoiInfo> list){
			data.addAll(list);
			notifyDataSetChanged();
		}
		
		public void clearData(){
			data.clear();
			notifyDataSetChanged();
		}
		
		public List<PoiInfo> getData(){
			return data;
		}

		class ViewHolder {
			TextView title;
			TextView text;

			ViewHolder(View view) {
				title = (TextView) view.findViewById(R.id.itemTitle);
				text = (TextView) view.findViewById(R.id.itemText);
			}
		}
	}

}

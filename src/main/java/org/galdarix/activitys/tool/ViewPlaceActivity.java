/*
 * Shows one place read-only. The map is centered on the lat and lng extras at zoom 16, or on the
 * map's own center if either is missing, with a red marker and a text label holding the addr extra
 * at that point. The map view receives the activity's resume, pause and destroy calls, and the
 * return button closes the screen.
 */
package org.galdarix.activitys.tool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;

/**
 * 查看地点的地图界面
 * 
 */
public class ViewPlaceActivity extends BaseActivity {

	// 用于显示地图
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	
	@Override
	public void initView() {

	  TextView returnBtn = (TextView) findViewById(R.id.returnBtn);
	  returnBtn.setOnClickListener(this);
	  
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		LatLng point;

		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.0f);
		mBaiduMap.setMapStatus(msu);

		// 从Intent获取初始中心点位置
		Intent intent = getIntent();
		if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
			Bundle bundle = intent.getExtras();

			point = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
			// This update moves only the center, so the zoom set just before it stays.
			msu = MapStatusUpdateFactory.newLatLng(point);
			mBaiduMap.setMapStatus(msu);
		} else {
			point = mBaiduMap.getMapStatus().target;
		}
		
		// getStringExtra gives null when addr is absent; the label text is taken as is.
		String address = intent.getStringExtra("addr");
		
		BitmapDescriptor locFlag = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_map_red);
		OverlayOptions locFlagOption = new MarkerOptions().icon(locFlag).position(point);
		mBaiduMap.addOverlay(locFlagOption);
		
		// The label is placed at the same point as the marker.
		OverlayOptions textOption = new TextOptions().bgColor(0x99000000)
		  .fontSize(24)
		  .fontColor(0xFFFFFFFF)
		  .text(address)
		  .align(4, 8)
		  .position(point);
		mBaiduMap.addOverlay(textOption);
	}
	
	@Override
	public void doOnClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
		  finish();
		  break;

		default:
			break;
		}
	}

	@Override
	protected int getContentView() {
	  return R.layout.activity_view_place;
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}

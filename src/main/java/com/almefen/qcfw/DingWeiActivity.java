/*
 * Map screen for picking a location. It places a marker at the position MyService reports and
 * centres on it at zoom 15. Button1 moves back to that marker, and button2 returns the coordinate
 * under the map's centre to the caller as lat/lon strings with result code 3.
 */
package com.almefen.qcfw;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.mobclick.android.MobclickAgent;

import java.util.List;

/**
 * 更新地理位置画面
 */
public class DingWeiActivity extends MapActivity {

	Button button1, button2;
	MapView mv;
	GeoPoint gp1, gp2;
	MapController controller;

	Bitmap posBitmap;

	// 当前位置的经纬度
	double dlat_2 = 0.0;
	double dlon_2 = 0.0;

	/** 设置经纬度坐标 */
	public void setLatLon(String lat, String lon) {
		// An empty latitude leaves both values at 0.0, which updateMapView and button1 read as "no
		// position"; only lat is checked before both are parsed.
		if (!"".equals(lat)) {
			this.dlat_2 = Double.parseDouble(lat);
			this.dlon_2 = Double.parseDouble(lon);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.map2);

		// The map activity must be set up with the shared map manager before the MapView from the
		// layout is used.
		super.initMapActivity(MyService.mBMapMan);
		// 气泡图标
		posBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.info_detail_map_icon);
		// 地图
		mv = (MapView) findViewById(R.id.mv);
		// 地图按钮
		mv.setBuiltInZoomControls(true);
		controller = mv.getController();
		controller.setZoom(15);

		// 设置坐标
		setLatLon(MyService.getLat(), MyService.getLon());
		// Must run before button1.performClick, because it sets gp2, the point button1 animates
		// to.
		updateMapView(dlat_2, dlon_2);

		button1 = (Button) findViewById(R.id.button1);
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exactly 0,0 is the marker for "no position known", so there is no point to move
				// to.
				if (dlat_2 == 0 && dlon_2 == 0) {
					Toast.makeText(DingWeiActivity.this, "无法获得您的位置信息!",
							Toast.LENGTH_SHORT).show();
				} else {
					controller.animateTo(gp2);
				}
			}
		});
		// Centres the map on the current position as soon as the screen opens.
		button1.performClick();
		button2 = (Button) findViewById(R.id.button2);
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Projection proj = mv.getProjection();
				// 取到需要返回的坐标
				gp1 = proj.fromPixels(mv.getWidth() / 2, mv.getHeight() / 2);
				// Map points store microdegrees, for example 31230000 / 1e6 gives 31.23.
				double dlat = gp1.getLatitudeE6() / 1e6;
				double dlon = gp1.getLongitudeE6() / 1e6;

				Intent intent = getIntent();
				Bundle b = new Bundle();
				b.putString("lat", dlat + "");
				b.putString("lon", dlon + "");
				intent.putExtras(b);
				// Result code 3 with the lat/lon extras tells the caller a position was chosen.
				setResult(3, intent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected boolean isRouteDisplayed() {

		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 标记方式更新地图
	 * **/
	private void updateMapView(double dlat, double dlon) {
		List<Overlay> ol = mv.getOverlays();
		// Clearing first keeps at most one marker on the map however many times this runs.
		ol.clear();
		if (dlat != 0 || dlon != 0) {
			// Degrees times 1e6, truncated to int, for example 31.2304567 becomes 31230456.
			gp2 = new GeoPoint((int) (dlat * 1e6), (int) (dlon * 1e6));
			ol.add(new PosOverLay(gp2, posBitmap, "我的位置"));
		}
	}

}

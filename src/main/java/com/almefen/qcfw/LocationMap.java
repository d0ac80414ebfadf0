/*
 * Shows a map with a fixed point taken from the "latlon" string-array extra and, when MyService
 * reports one, a second point for the user's own position, each drawn as a PosOverLay marker.
 * onCreate parses the extra, reads the own position through setLatLon, and builds both points and
 * their overlays in updateMapView. The two radio buttons pan the map to either point. A background
 * thread polls MyService every 5 seconds and posts message 1 when the reported position strings
 * change, so myHandler rebuilds the overlays on the UI thread; setting quiet in onDestroy ends
 * that loop.
 */
package com.almefen.qcfw;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class LocationMap extends MapActivity {
	MapView mv;
	MapController controller;
	Bitmap posBitmap;
	RadioButton radioButton1,radioButton2;
	GeoPoint gp1,gp2;
	/**
	 * A value of 0 for both dlat_2 and dlon_2 is treated everywhere as "own position not known
	 * yet", so gp2 stays null until a real position arrives.
	 */
	double dlat_1=0;
	double dlon_1=0;
	double dlat_2=0;
	double dlon_2=0;
	/**
	 * Volatile because it is written on the UI thread in onDestroy and read by the polling thread.
	 */
	volatile boolean quiet=false;
	/**
	 * Last position strings taken from MyService; the polling thread compares against these, so an
	 * empty start makes the first non-empty position count as a change.
	 */
	String lat_me="";
	String lon_me="";
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		Intent intent=this.getIntent();
		// Index 0 is read as latitude and 1 as longitude; a non-numeric entry makes parseDouble
		// throw here.
		String[] latlon=intent.getExtras().getStringArray("latlon");	
		super.initMapActivity(MyService.mBMapMan);
		dlat_1=Double.parseDouble(latlon[0]);
		dlon_1=Double.parseDouble(latlon[1]);
		posBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.info_detail_map_icon);
		mv=(MapView)findViewById(R.id.mv);
		mv.setBuiltInZoomControls(true);
		controller=mv.getController();
		controller.setZoom(15);
		// An empty latitude from MyService is ignored, leaving dlat_2/dlon_2 at 0 so only the
		// fixed point is drawn.
		setLatLon(MyService.getLat(), MyService.getLon());
		updateMapView(dlat_1, dlon_1, dlat_2, dlon_2);	
		radioButton1=(RadioButton)findViewById(R.id.radio0);
		radioButton1.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				controller.animateTo(gp1);
				
			}
			
		});
		radioButton2=(RadioButton)findViewById(R.id.radio1);
		radioButton2.setOnClickListener(new OnClickListener(){
			
			public void onClick(View v) {
				if(dlat_2==0&&dlon_2==0){
					Toast.makeText(LocationMap.this, "无法获得您的位置信息!", Toast.LENGTH_SHORT).show();
				}else{
					controller.animateTo(gp2);
				}
				
				
			}
			
		});
		// Selects the fixed point at start and pans to gp1, overriding the pan to gp2 that
		// updateMapView may just have made.
		radioButton1.performClick();
		// Poll the service every 5 seconds and refresh the map when the own position changes
		new Thread(new Runnable(){
		
			@Override
			public void run() {
				while(!quiet){
					// Compares the raw strings, not parsed numbers, so any change in formatting
					// also triggers a redraw.
					if(MyService.getLat().equals(lat_me)&&MyService.getLon().equals(lon_me)){
						
					}else{
						Message msg=new Message();
						msg.what=1;
						myHandler.sendMessage(msg);	
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		}).start();
}

	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}
	
	/**
	 * Degrees are scaled to integer microdegrees for GeoPoint, e.g. 39.1234567 becomes 39123456
	 * because the cast truncates; the map also pans to gp2 whenever an own position is present.
	 */
	private void updateMapView(double lat_1,double lon_1,double lat_2,double lon_2){
		int dlat = (int)( lat_1*1e6 );
		int dlon = (int)( lon_1*1e6 );
		gp1= new GeoPoint(dlat,dlon);
		if(lat_2==0&&lon_2==0){
		}else{
			int dlat_2 = (int)( lat_2*1e6 );
			int dlon_2 = (int)( lon_2*1e6 );		
			gp2= new GeoPoint(dlat_2,dlon_2);
			controller.animateTo(gp2);
		}
		List<Overlay> ol=mv.getOverlays();
		// Cleared first so each refresh replaces the markers instead of stacking new ones on the
		// old.
		ol.clear();				
		ol.add(new PosOverLay(gp1,posBitmap,"商家位置"));
		if(lat_2==0&&lon_2==0){
		}else{
			ol.add(new PosOverLay(gp2,posBitmap,"我的位置"));
		}
			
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
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The polling loop sees this only after its current sleep, so it can run up to 5 more
		// seconds.
		quiet=true;
	}
	public void setLatLon(String lat,String lon){
		// Only the latitude is checked for emptiness; the longitude is taken along with it
		// unchecked.
		if(!"".equals(lat)){
			lat_me=lat;
			lon_me=lon;
			dlat_2=Double.parseDouble(lat_me) ;
			dlon_2=Double.parseDouble(lon_me) ;
		}
		
	}
	/**
	 * Created in a field initializer on the UI thread, so messages from the polling thread are
	 * handled on that thread where the map may be touched.
	 */
	Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				setLatLon(MyService.getLat(), MyService.getLon());
				updateMapView(dlat_1, dlon_1, dlat_2, dlon_2);
				break;
			}
		}
	};
}

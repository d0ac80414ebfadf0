/*
 * Runs as a background service that loads the stored dealer rows once, then listens for location
 * fixes from the map SDK and keeps the latest latitude and longitude in static fields. onCreate
 * must open the database before initList reads table qcfwTab into the static list. The first fix
 * filters that list by distance from the current position, sorts it, and stores both the result
 * and the nearest entry for other classes to read through the static getters. Near2Activity
 * reaches the same open database through the static db field, which onDestroy closes.
 */
package com.almefen.qcfw;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.IBinder;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.almefen.service.DBService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @描述：实时位置、查找附近4S店信息
 *
 */
public class MyService extends Service {
	// 当前位置坐标
	private static String lat = "";
	/**
	 * lat and lon stay empty until the first location fix reaches setLatLon.
	 */
	private static String lon = "";
	LocationListener listener;
	// 百度地图
	public static BMapManager mBMapMan = null;
	String mStrKey = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Null until the first location fix, so callers of getResultList and getMinDisMap must handle
	 * null.
	 */
	private static ArrayList<Map<String, String>> resultList; // 返回的列表值
	private static Map<String, String> minDisMap;// 返回的最短距离的map数据

	static DBService dbservice;

	static ArrayList<Map<String, String>> list;

	static SQLiteDatabase db;
	/**
	 * Static and never set back to true here, so the filtered, sorted list is built only from the
	 * first fix after the class loads; later fixes update only lat and lon.
	 */
	static boolean flag = true;
	/**
	 * Passed to Util.getListFormList as the radius used to filter list around the current
	 * position.
	 */
	int distance = 5000;

	public static String getLat() {
		return lat;
	}

	public static String getLon() {
		return lon;
	}

	public static ArrayList<Map<String, String>> getResultList() {
		return resultList;
	}

	public static Map<String, String> getMinDisMap() {
		return minDisMap;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		dbservice = new DBService(this);
		dbservice.creckCreateTable();
		// db must be open before initList runs, because initList queries it directly.
		db = new DatabaseHelper(this).getWritableDatabase();
		initList();
		// 百度地图探测服务
		mBMapMan = new BMapManager(this);
		mBMapMan.init(this.mStrKey, null);
		mBMapMan.start();
		listener = new LocationListener() {

			public void onLocationChanged(Location location) {
				if (location != null) {
					setLatLon(location);
				}
			}
		};
		mBMapMan.getLocationManager().requestLocationUpdates(listener);
	}

	/**
	 * 方法名称：setLatLon
	 * 作用：设置经纬度
	 */
	public synchronized void setLatLon(Location location) {
		lat = String.valueOf(location.getLatitude());
		lon = String.valueOf(location.getLongitude());
		if (flag) {
			flag = false;
			resultList = Util
					.getSortList(Util.getListFormList(list, lat, lon, distance));
			minDisMap = Util.getMinDisMap();
		}
	}

	public static void initList() {
		list = new ArrayList<Map<String, String>>();
		// Reads columns by position: column 0 is skipped, and columns 1 to 8 become id, name, add,
		// tel, region, img, lat and lon, with null turned into empty.
		Cursor cursor = db.rawQuery("select * from qcfwTab", null);
		while (cursor.moveToNext()) {
			Map<String, String> map1 = new HashMap<String, String>();
			String str = cursor.getString(1);
			if (str == null) {
				str = "";
			}
			map1.put("id", str);
			str = cursor.getString(2);
			if (str == null) {
				str = "";
			}
			map1.put("name", str);
			str = cursor.getString(3);
			if (str == null) {
				str = "";
			}
			map1.put("add", str);
			str = cursor.getString(4);
			if (str == null) {
				str = "";
			}
			map1.put("tel", str);
			str = cursor.getString(5);
			if (str == null) {
				str = "";
			}
			map1.put("region", str);
			str = cursor.getString(6);
			// That one image address is treated as no image, and relative paths are turned into
			// full URLs by prefixing Util.url2.
			if (str == null || str.equals("http://i2.dpfile.com/2011-01-12/6464062_m.jpg") ) {
				str = "";
			} else if (!"".equals(str) && !str.startsWith("http:")) {
				str = Util.url2 + str;
			}
			map1.put("img", str);
			String s = cursor.getString(7);
			if (s == null) {
				s = "";
			}
			String s2 = cursor.getString(8);
			if (s2 == null) {
				s2 = "";
			}
			// Both coordinates are shifted by the fixed offsets only when both are present; if
			// either is empty, both are stored unchanged.
			if (!"".equals(s) && !"".equals(s2)) {
				s = String.valueOf(Float.parseFloat(s) + 0.003f);
				s2 = String.valueOf(Float.parseFloat(s2) + 0.0154f);
			}
			map1.put("lat", s);
			map1.put("lon", s2);
			list.add(map1);
		}
		cursor.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Location updates are removed before the manager is stopped and destroyed, and mBMapMan
		// is nulled so the static field no longer points at a destroyed manager.
		mBMapMan.getLocationManager().removeUpdates(listener);
		mBMapMan.stop();
		mBMapMan.destroy();
		mBMapMan = null;
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);

	}
}

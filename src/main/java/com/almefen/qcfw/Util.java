/*
 * Holds the shop server addresses and the distance helpers used to find nearby shops.
 * getListFormList filters a shop list, copying each match and adding a "dis" value. getSortList
 * then takes that result, which needs "dis" on every entry, and records the closest shop in the
 * shared static minDisMap.
 */
package com.almefen.qcfw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @描述：服务器地址、距离计算
 *
 */
public class Util {
	// 商家服务器
	public static final String url = "shop.qcfw.example";
	// 商家图片地址前缀
	public static final String url2 = "http://shop.qcfw.example/pic/";
	// 服务器上"没有图片"的图片地址
	public static final String picUrl = "http://shop.qcfw.example/pic/nopic.jpg";
	public static final String picUrl2 = "http://shop.qcfw.example/pic/nopic.gif";

	// 地球半径(米)
	private static final double EARTH_RADIUS = 6378137;
	// 最近的商家
	private static Map<String, String> minDisMap;

	/**
	 * Returns null until getSortList has run, and again after it sorts an empty list.
	 */
	public static Map<String, String> getMinDisMap() {
		return minDisMap;
	}

	/**
	 * 方法名称：getListFormList
	 * 作用：找出距离(lat,lon)在distance米以内的商家，加上距离"dis"(米)
	 */
	public static ArrayList<Map<String, String>> getListFormList(
			ArrayList<Map<String, String>> list, String lat, String lon,
			int distance) {
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		double lat1 = Double.parseDouble(lat);
		double lon1 = Double.parseDouble(lon);
		for (Map<String, String> map : list) {
			String s = map.get("lat");
			String s2 = map.get("lon");
			// Shops with a missing or empty coordinate are skipped instead of failing the number
			// parse.
			if (s == null || s2 == null || "".equals(s) || "".equals(s2)) {
				continue;
			}
			long dis = Math.round(getDistance(lat1, lon1,
					Double.parseDouble(s), Double.parseDouble(s2)));
			// The bound is inclusive and applies to the rounded distance: 1000.4 m rounds to 1000
			// and passes a 1000 m limit.
			if (dis <= distance) {
				// Each match is copied so the "dis" key never appears in the caller's maps.
				Map<String, String> map2 = new HashMap<String, String>(map);
				map2.put("dis", String.valueOf(dis));
				result.add(map2);
			}
		}
		return result;
	}

	/**
	 * 方法名称：getSortList
	 * 作用：按距离由近到远排序，记下最近的商家
	 */
	public static ArrayList<Map<String, String>> getSortList(
			ArrayList<Map<String, String>> list) {
		Collections.sort(list, new Comparator<Map<String, String>>() {

			public int compare(Map<String, String> m1, Map<String, String> m2) {
				return Long.valueOf(m1.get("dis")).compareTo(
						Long.valueOf(m2.get("dis")));
			}
		});
		if (list.size() > 0) {
			minDisMap = list.get(0);
		} else {
			minDisMap = null;
		}
		return list;
	}

	// 两点之间的球面距离(米)
	private static double getDistance(double lat1, double lon1, double lat2,
			double lon2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lon1) - Math.toRadians(lon2);
		// Haversine formula. Two points one degree of latitude apart on the same meridian give
		// about 0.017453 rad times 6378137, roughly 111319 m.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}
}

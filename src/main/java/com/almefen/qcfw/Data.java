/*
 * Immutable record of one shop's id, name, address, phone, region, image, latitude and longitude,
 * all as Strings. It implements Serializable so screens can pass it inside a Bundle with
 * putSerializable.
 */
package com.almefen.qcfw;

import java.io.Serializable;
import java.util.Map;

/**
 * 
 * @描述：商家信息，在界面之间传递
 *
 */
public class Data implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String add;
	private String tel;
	private String region;
	private String img;
	private String lat;
	private String lon;

	public Data(String id, String name, String add, String tel, String region,
			String img, String lat, String lon) {
		this.id = id;
		this.name = name;
		this.add = add;
		this.tel = tel;
		this.region = region;
		this.img = img;
		this.lat = lat;
		this.lon = lon;
	}

	// 商家列表中的一项(MyService.initList的格式)
	public Data(Map<String, String> map) {
		// A missing key leaves that field null. For example, a map without "img" yields getImg()
		// == null.
		this(map.get("id"), map.get("name"), map.get("add"), map.get("tel"),
				map.get("region"), map.get("img"), map.get("lat"), map.get("lon"));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAdd() {
		return add;
	}

	public String getTele() {
		return tel;
	}

	public String getRegion() {
		return region;
	}

	public String getImg() {
		return img;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}
}

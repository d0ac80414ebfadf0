/*
 * Checks the merchant distance filter and the nearest-merchant lookup in two ways: through the
 * running app after a simulated position fix, and directly on hand-built rows. m builds one
 * merchant row of id, lat and lon strings. values pulls one column out of a result list in order,
 * so each assertion compares a whole ordering at once.
 */
package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import host.AppHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * Takes the value under key from each map, in list order; a map without the key adds null, so
	 * the result is as long as the input.
	 */
	static List<String> values(List<Map<String, String>> list, String key) {
		List<String> r = new ArrayList<String>();
		for (Map<String, String> m : list) {
			r.add(m.get(key));
		}
		return r;
	}

	/**
	 * Builds a fresh mutable row with the keys the filter reads; an empty string stands for a
	 * missing coordinate.
	 */
	static Map<String, String> m(String id, String lat, String lon) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("id", id);
		m.put("lat", lat);
		m.put("lon", lon);
		return m;
	}

	@Test
	public void positionFixGivesMerchantsWithin5000mNearestFirst() {
		AppHost.launch();
		AppHost.gps(39.121, 117.2054);
		// 1005 is 46 km away, 1006 has no position
		assertEquals(List.of("1001", "1003", "1002", "1004"), values(MyService.getResultList(), "id"));
		// The nearest row is the head of the sorted result, so it matches the first id asserted
		// above.
		assertEquals("1001", MyService.getMinDisMap().get("id"));
		// A second fix updates the stored latitude string at once, while the nearest merchant
		// asserted below stays unchanged.
		AppHost.gps(39.13, 117.2454);
		assertEquals("39.13", MyService.getLat());
		// by design recomputed only after the home screen resumes (MyService.flag)
		assertEquals("1001", MyService.getMinDisMap().get("id"));
	}

	@Test
	public void filterLeavesOutFarAndUnplacedSortsByDistanceAndEmptyHasNoNearest() {
		// All rows sit on longitude 117 at latitude offsets 0, 0.005, 0.01, 0.04 and 0.05 from the
		// origin 39,117, plus one row missing latitude and one missing longitude.
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>(List.of(m("far", "39.05", "117"),
				m("in4", "39.04", "117"), m("noLat", "", "117"), m("noLon", "39", ""), m("near", "39.01", "117"),
				m("here", "39", "117"), m("mid", "39.005", "117")));
		ArrayList<Map<String, String>> r = Util.getSortList(Util.getListFormList(list, "39", "117", 5000));
		assertEquals(List.of("here", "mid", "near", "in4"), values(r, "id"));
		// One degree of latitude is about 111.3 km, so 0.005 gives about 557 m, 0.01 gives 1113 m
		// and 0.04 gives 4453 m, all inside 5000. At 0.05 the distance is about 5566 m, so "far"
		// is dropped; distances are whole-metre strings under "dis".
		assertEquals(List.of("0", "557", "1113", "4453"), values(r, "dis"));
		// The nearest map is the very object at the head of the sorted list, not an equal copy.
		assertSame(r.get(0), Util.getMinDisMap());
		// From 30,110 every row is roughly 1000 km away, so the filtered list is empty and the
		// stored nearest map is reset to null.
		Util.getSortList(Util.getListFormList(list, "30", "110", 5000));
		assertNull(Util.getMinDisMap());
	}
}

/*
 * Exercises the utility layer under Robolectric, with AppHost starting the local test server
 * before each test. It covers network-type detection from a shadowed ConnectivityManager, reading
 * an HTML template from assets, and the key-value config table in DBService. It also covers
 * HttpQuery's GET and POST helpers, including their encoding and their null result on failure.
 */
package com.almefen.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.almefen.qcfw.Util;
import com.almefen.service.DBService;

import host.AppHost;
import host.AppServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private Application app;

	@Before
	public void setUp() {
		// The HttpQuery tests need the local server, so it is started before every test.
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void networkKinds() {
		// isWIFI and isGprs take an Activity, while checkNet takes the application context.
		Activity a = Robolectric.buildActivity(Activity.class).get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// Each row is a connection type and a telephony subtype; the Wi-Fi subtype 0 has no
		// meaning.
		int[][] nets = { { ConnectivityManager.TYPE_WIFI, 0 }, { ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE } };
		shadowOf(cm).setBackgroundDataSetting(true);
		// The columns are checkNet, isWIFI and isGprs for the same row of nets. Wi-Fi reads as
		// connected and Wi-Fi, EDGE as connected and GPRS, and LTE as connected but neither, so
		// isGprs tells the 2G subtype apart from LTE.
		boolean[][] want = { { true, true, false }, { true, false, true }, { true, false, false } };
		for (int i = 0; i < nets.length; i++) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					nets[i][0], nets[i][1], true, NetworkInfo.State.CONNECTED));
			assertArrayEquals(want[i], new boolean[] { NetUtil.checkNet(app), NetUtil.isWIFI(a), NetUtil.isGprs(a) });
		}
		// With no active network all three checks must be false; new boolean[3] is three falses.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertArrayEquals(new boolean[3], new boolean[] { NetUtil.checkNet(app), NetUtil.isWIFI(a), NetUtil.isGprs(a) });
	}

	@Test
	public void readsPostTemplateFromAssets() {
		String html = DataFormatUtil.getInstance().getFromAssets(app, "forume_conetnt.html");
		// The whole file must be read: the check covers its start, the {content} placeholder and
		// the closing tag, and it prints the text on failure.
		assertTrue(html, html.startsWith("<html>") && html.contains("{content}") && html.trim().endsWith("</html>"));
	}

	@Test
	public void configItems() {
		DBService db = new DBService(app);
		// A fresh database has no tables, so the table must be created before the first read.
		db.creckCreateTable();
		assertNull(db.getConfigItem("username"));
		db.addConfigItem("username", "tester");
		// Adding the same key twice leaves the later value as the one read back.
		db.addConfigItem("username", "老司机");
		assertEquals("老司机", db.getConfigItem("username"));
		db.modifyConfigItem("username", "津门车友");
		// Modifying a key that was never added does not create it, as the null check on email
		// below shows.
		db.modifyConfigItem("email", "x@y.z");
		assertEquals("津门车友", db.getConfigItem("username"));
		assertNull(db.getConfigItem("email"));
		db.removeConfigItem("username");
		assertNull(db.getConfigItem("username"));
	}

	@Test
	public void httpQueryEncodesUtf8AndLeavesOutNulls() throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		q.put("shopId", "1003");
		// The space and colons in timefrom must be encoded in the query string for the server to
		// match two reviews.
		q.put("timefrom", "2012-04-03 09:00:00");
		JSONArray a = new JSONArray(HttpQuery.httpGetQuery(Util.url, "pingjiaselect", q));
		assertEquals(2, a.length());
		assertEquals("四轮定位准", a.getJSONObject(0).getString("content"));
		Map<String, String> f = new HashMap<String, String>();
		// The space, ampersand and Chinese characters arrive unchanged only if the form is UTF-8
		// encoded and the ampersand is escaped.
		f.put("name", "红桥 汽车&电器");
		// A null value must be left out of the request, not sent as text; containsKey below checks
		// this.
		f.put("email", null);
		assertEquals("1", HttpQuery.httpPostQuest(Util.url, "addshop", f));
		// start(null) returns the running server; the last stored entry for the path is the
		// request just sent.
		List<AppServer.Entry> s = AppServer.start(null).stored("addshop");
		assertEquals("红桥 汽车&电器", s.get(s.size() - 1).fields.get("name"));
		assertFalse(s.get(s.size() - 1).fields.containsKey("email"));
	}

	@Test
	public void httpQueryFailureGivesNull() {
		// An unknown path (GET and POST) and an unresolvable host each give null instead of an
		// exception.
		assertNull(HttpQuery.httpGetQuery(Util.url, "nosuchpath", null));
		assertNull(HttpQuery.httpPostQuest(Util.url, "nosuchpath", new HashMap<String, String>()));
		assertNull(HttpQuery.httpGetQuery("no.such.host.example", "version", null));
	}
}

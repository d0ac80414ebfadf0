/*
 * Robolectric tests of the map screens. The merchant map from home shows marks for the merchant
 * and the user, centres on either through two radio buttons and moves the user's mark on new
 * fixes; without a fix, the merchant map and the position picker reached through the correction
 * screen show no user mark and answer a request for the user's position with a toast.
 */
package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;

import host.AppHost;
import host.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = AppHost.launch();
		AppServer.start("stubs/data/example.json").reset();
	}

	static GeoPoint centre(MapView mv) {
		// Takes the point under the view's middle pixel; integer division makes a 481-pixel-wide
		// view give x 240.
		return mv.getProjection().fromPixels(mv.getWidth() / 2, mv.getHeight() / 2);
	}

	/** The overlay's text and latitude (1e-6 degrees, to a few units: the app shifts positions in float). */
	static void assertMark(String text, int latE6, Object overlay) {
		assertEquals(text, ((PosOverLay) overlay).text);
		assertEquals(latE6, ((PosOverLay) overlay).gp.getLatitudeE6(), 5);
	}

	@Test
	public void merchantMapShowsMerchantAndOwnPositionAndFollowsIt() {
		AppHost.gps(39.125, 117.2054);
		TextView name = (TextView) main.findViewById(R.id.textView2);
		AppHost.idleUntil(() -> name.getText().length() > 0);
		main.findViewById(R.id.imageButton6).performClick();
		LocationMap m = AppHost.next(LocationMap.class);
		assertEquals(2, m.mv.getOverlays().size());
		assertMark("商家位置", 39121000, m.mv.getOverlays().get(0));
		assertMark("我的位置", 39125000, m.mv.getOverlays().get(1));
		// The map opens centred on the merchant at 39.121, not on the user at 39.125.
		assertEquals(39121000, centre(m.mv).getLatitudeE6(), 5);
		m.radioButton2.performClick();
		assertEquals(39125000, centre(m.mv).getLatitudeE6(), 5);
		m.radioButton1.performClick();
		assertEquals(39121000, centre(m.mv).getLatitudeE6(), 5);
		AppHost.gps(39.127, 117.2054);
		// The new fix is processed later, so the test waits for the user's mark at index 1 to
		// reach 39.127.
		AppHost.idleUntil(() -> Math.abs(((PosOverLay) m.mv.getOverlays().get(1)).gp.getLatitudeE6() - 39127000) < 5);
	}

	@Test
	public void withoutOwnPositionBothMapsSaySo() {
		Near2Activity d = MerchantDetailTest.search(main, "津门", 0);
		d.mapButton.performClick();
		LocationMap m = AppHost.next(LocationMap.class);
		// With no fix only the merchant's mark is added.
		assertEquals(1, m.mv.getOverlays().size());
		m.radioButton2.performClick();
		assertEquals("无法获得您的位置信息!", ShadowToast.getTextOfLatestToast());
		// Logging in first lets the correction button open the correction screen instead of the
		// login screen, as MerchantDetailTest shows.
		MyService.dbservice.addConfigItem("username", "tester");
		d.wanShanButton.performClick();
		AppHost.next(WanShanActivity.class).dingwei.performClick();
		DingWeiActivity p = AppHost.next(DingWeiActivity.class);
		// Reset so the toast checked comes from the picker, not the earlier one with the same
		// text.
		ShadowToast.reset();
		p.button1.performClick();
		assertEquals("无法获得您的位置信息!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, p.mv.getOverlays().size());
	}
}

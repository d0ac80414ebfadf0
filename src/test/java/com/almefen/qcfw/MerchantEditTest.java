package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import android.provider.MediaStore;

import com.baidu.mapapi.GeoPoint;

import host.AppHost;
import host.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MerchantEditTest {
	WanShanActivity w;

	@Before
	public void setUp() throws Exception {
		MainActivity main = AppHost.launch();
		AppServer.start("stubs/data/example.json").reset();
		MyService.dbservice.addConfigItem("username", "tester");
		MyService.dbservice.addConfigItem("email", "tester@qcfw.example");
		MerchantDetailTest.open(main, 39.121, 117.2054).wanShanButton.performClick();
		w = AppHost.next(WanShanActivity.class);
	}

	/** The last correction or new merchant the server stored, and the named fields of it joined with "|". */
	static AppServer.Entry last(String kind) {
		List<AppServer.Entry> l = AppServer.start("stubs/data/example.json").stored(kind);
		return l.get(l.size() - 1);
	}

	static String fields(AppServer.Entry e, String... names) {
		String s = "";
		for (String n : names) {
			s += (s.isEmpty() ? "" : "|") + e.fields.get(n);
		}
		return s;
	}

	@Test
	public void correctionIsSentWithTheChosenPicture() throws Exception {
		assertEquals("南京路100号", w.address.getText().toString());
		w.name.setText(" ");
		w.submitButton.performClick();
		assertEquals("请输入商户名！", ShadowToast.getTextOfLatestToast());
		w.name.setText("津门汽车维修总店");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		w.uploadButton.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(w).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		shadowOf(w).receiveResult(camera, Activity.RESULT_OK, null);
		w.submitButton.performClick();
		AppHost.idleUntil(w::isFinishing);
		assertEquals("提交完成！", ShadowToast.getTextOfLatestToast());
		AppServer.Entry e = last("wanshan");
		assertEquals("1001|津门汽车维修总店|南京路100号|和平区|tester|1", fields(e, "shopId", "name", "address", "region", "user", "flag"));
		assertTrue(e.picture.length > 0);
	}

	@Test
	public void correctionWithoutPictureSendsNoBytes() {
		w.submitButton.performClick();
		AppHost.idleUntil(w::isFinishing);
		assertEquals("0", last("wanshan").fields.get("flag"));
		assertNull(last("wanshan").picture);
	}

	@Test
	public void newMerchantIsStoredAndClosesTheCorrection() {
		w.addShopButton.performClick();
		NewShopActivity n = AppHost.next(NewShopActivity.class);
		n.submitButton.performClick();
		assertEquals("请输入商户名！", ShadowToast.getTextOfLatestToast());
		n.name.setText("红桥洗车行");
		n.tel.setText("022-26500000");
		n.region.setSelection(5);
		n.submitButton.performClick();
		AppHost.idleUntil(n::isFinishing);
		assertEquals("红桥洗车行|022-26500000|红桥区|tester", fields(last("addshop"), "name", "tel", "region", "user"));
		AppHost.returnResult(n, w);
		assertTrue(w.isFinishing());
	}

	@Test
	public void pickedPositionIsTheMapCentre() {
		w.dingwei.performClick();
		DingWeiActivity d = AppHost.next(DingWeiActivity.class);
		assertEquals("我的位置", ((PosOverLay) d.mv.getOverlays().get(0)).text);
		d.controller.animateTo(new GeoPoint(39130000, 117200000));
		d.button1.performClick();
		assertEquals(39121000, MapTest.centre(d.mv).getLatitudeE6(), 5);
		d.controller.animateTo(new GeoPoint(39130000, 117200000));
		d.button2.performClick();
		assertEquals(3, shadowOf(d).getResultCode());
		AppHost.returnResult(d, w);
		assertEquals("39.13,117.2", w.dingwei.getText().toString());
	}
}

/*
 * Robolectric tests of the merchant correction screen, opened for the nearest merchant while a
 * user with an email is logged in, and of the new-merchant and position-picker screens it leads
 * to. The stub server keeps what was posted; last reads its newest entry of a kind and fields
 * joins chosen fields for one comparison. Pictures come from a fake camera whose output file the
 * test writes, or from a gallery provider registered on the shadow content resolver.
 */
package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import android.provider.MediaStore;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowContentResolver;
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
		// With nothing stored the size is 0, the index becomes -1 and get throws.
		List<AppServer.Entry> l = AppServer.start("stubs/data/example.json").stored(kind);
		return l.get(l.size() - 1);
	}

	static String fields(AppServer.Entry e, String... names) {
		String s = "";
		for (String n : names) {
			// The separator is skipped only before the first value; a missing field shows as null,
			// e.g. "1001|null".
			s += (s.isEmpty() ? "" : "|") + e.fields.get(n);
		}
		return s;
	}

	@Test
	public void correctionIsSentWithTheChosenPicture() throws Exception {
		// The correction shows the address without the district, which is sent separately as
		// region 和平区, while the detail showed 和平区南京路100号.
		assertEquals("南京路100号", w.address.getText().toString());
		w.name.setText(" ");
		w.submitButton.performClick();
		assertEquals("请输入商户名！", ShadowToast.getTextOfLatestToast());
		w.name.setText("津门汽车维修总店");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		w.uploadButton.performClick();
		// Item 0 of the choice dialog starts the camera, item 1 the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(w).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test plays the camera: it writes the picture to the file the app asked for, then
		// returns RESULT_OK with no data.
		png(out.getPath());
		shadowOf(w).receiveResult(camera, Activity.RESULT_OK, null);
		w.submitButton.performClick();
		AppHost.idleUntil(w::isFinishing);
		assertEquals("提交完成！", ShadowToast.getTextOfLatestToast());
		AppServer.Entry e = last("wanshan");
		// flag 1 marks a correction sent with a picture; the test without one expects 0.
		assertEquals("1001|津门汽车维修总店|南京路100号|和平区|tester|1", fields(e, "shopId", "name", "address", "region", "user", "flag"));
		assertTrue(e.picture.length > 0);
	}

	/** Writes a 40 by 40 picture to the path. */
	static void png(String path) throws Exception {
		try (FileOutputStream f = new FileOutputStream(path)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
		}
	}

	/** Such a picture in the phone's gallery: its content address, whose row holds the file's path in its data column. */
	public static Uri gallery() throws Exception {
		// A real file holds the pixels, since the provider hands back only its path.
		final File f = File.createTempFile("car", ".png");
		png(f.getPath());
		// Registered under the media authority, it answers every query with the same single row,
		// whatever the uri or selection.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA });
				c.addRow(new Object[] { 1, f.getName(), f.getPath() });
				return c;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		// The uri only has to route to that authority; the provider never looks at its id.
		return Uri.parse("content://media/external/images/media/1");
	}

	public static int pictureWidth(ImageView v) {
		// Only works for a BitmapDrawable; any other drawable throws ClassCastException.
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void pictureFromTheGalleryIsTheChosenFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		w.uploadButton.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The gallery result carries the content uri as its data; width 40 then proves the app
		// loaded the file named in the row.
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(gallery()));
		assertEquals(40, pictureWidth(w.imageView));
	}

	@Test
	public void photoTakenWhileTheScreenIsRecreatedIsShown() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		w.uploadButton.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(w).getNextStartedActivityForResult().intent;
		png(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bundle state = new Bundle();
		// Saving state and building a new activity from it with the same intent stands for
		// recreation; the new instance must still know the camera's output file to show the photo.
		w.onSaveInstanceState(state);
		WanShanActivity again = Robolectric.buildActivity(WanShanActivity.class, w.getIntent()).setup(state).get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(40, pictureWidth(again.imageView));
	}

	@Test
	public void correctionWithoutPictureSendsNoBytes() {
		w.submitButton.performClick();
		AppHost.idleUntil(w::isFinishing);
		assertEquals("0", last("wanshan").fields.get("flag"));
		// No picture bytes reach the server when none was chosen.
		assertNull(last("wanshan").picture);
	}

	@Test
	public void newMerchantIsStoredAndClosesTheCorrection() {
		w.addShopButton.performClick();
		NewShopActivity n = AppHost.next(NewShopActivity.class);
		// Submitting before a name is typed is refused with a toast.
		n.submitButton.performClick();
		assertEquals("请输入商户名！", ShadowToast.getTextOfLatestToast());
		n.name.setText("红桥洗车行");
		n.tel.setText("022-26500000");
		// Index 5 of the region spinner is 红桥区, as the stored entry shows.
		n.region.setSelection(5);
		n.submitButton.performClick();
		AppHost.idleUntil(n::isFinishing);
		assertEquals("红桥洗车行|022-26500000|红桥区|tester", fields(last("addshop"), "name", "tel", "region", "user"));
		// Returning the new-merchant result also finishes the correction screen.
		AppHost.returnResult(n, w);
		assertTrue(w.isFinishing());
	}

	@Test
	public void pickedPositionIsTheMapCentre() {
		w.dingwei.performClick();
		DingWeiActivity d = AppHost.next(DingWeiActivity.class);
		assertEquals("我的位置", ((PosOverLay) d.mv.getOverlays().get(0)).text);
		// Panning away first shows that button1 recentres on the position at 39.121 rather than
		// leaving the map where it was.
		d.controller.animateTo(new GeoPoint(39130000, 117200000));
		d.button1.performClick();
		assertEquals(39121000, MapTest.centre(d.mv).getLatitudeE6(), 5);
		d.controller.animateTo(new GeoPoint(39130000, 117200000));
		d.button2.performClick();
		// Result code 3 carries the chosen centre back; the correction screen shows it in degrees,
		// 39130000 becoming 39.13.
		assertEquals(3, shadowOf(d).getResultCode());
		AppHost.returnResult(d, w);
		assertEquals("39.13,117.2", w.dingwei.getText().toString());
	}
}

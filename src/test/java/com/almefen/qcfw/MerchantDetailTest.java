/*
 * Robolectric tests of a merchant's detail screen, reached from the nearest merchant on the home
 * screen or from the first search hit, against the stub server. They cover the fields shown, the
 * logo, reviews in pages of twenty, the dial, map and correction actions with login, collecting
 * with an overwrite prompt, a merchant with neither position nor logo, and sending a review. The
 * static helpers are shared with MapTest and MerchantEditTest, and each entry helper waits for the
 * review list before returning.
 */
package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.almefen.view.LoginActivity;

import host.AppHost;
import host.AppServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MerchantDetailTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = AppHost.launch();
		AppServer.start("stubs/data/example.json").reset();
	}

	/** The detail of the merchant nearest to the position, opened from the home screen, its reviews loaded. */
	static Near2Activity open(MainActivity main, double lat, double lon) {
		AppHost.gps(lat, lon);
		TextView name = (TextView) main.findViewById(R.id.textView2);
		// The nearest merchant is known only after the fix is processed.
		AppHost.idleUntil(() -> name.getText().length() > 0);
		name.performClick();
		return loaded(AppHost.next(Near2Activity.class));
	}

	/** The detail of the first merchant the search finds (no position needed). */
	static Near2Activity search(MainActivity main, String key, int region) {
		main.findViewById(R.id.imageButton2).performClick();
		Search1Activity s = AppHost.next(Search1Activity.class);
		s.keyText.setText(key);
		s.region.setSelection(region);
		s.searchButton.performClick();
		s.listView.performItemClick(null, 0, 0);
		return loaded(AppHost.next(Near2Activity.class));
	}

	static Near2Activity loaded(Near2Activity d) {
		// A set adapter marks the end of the review load, even when it holds no reviews, as for
		// the merchant without a logo.
		AppHost.idleUntil(() -> d.listView.getAdapter() != null);
		return d;
	}

	@SuppressWarnings("unchecked")
	static String review(Near2Activity d, int i) {
		// Each adapter item is a map; the review text sits under content.
		return ((Map<String, String>) d.listView.getAdapter().getItem(i)).get("content");
	}

	static Intent started() {
		// Each call consumes one started intent, so successive calls return successive activities.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void detailShowsMerchantReviewsAndItsActions() {
		Near2Activity d = open(main, 39.121, 117.2054);
		assertEquals("津门汽车维修中心", d.name2.getText().toString());
		assertEquals("和平区南京路100号", d.add.getText().toString());
		assertEquals("022-23301001", d.tele.getText().toString());
		// The logo arrives in the background; the wait ends once the view holds the served
		// 32-pixel-wide bitmap.
		AppHost.idleUntil(() -> ((BitmapDrawable) d.imgView.getDrawable()).getBitmap().getWidth() == 32);
		assertEquals(20, d.listView.getAdapter().getCount());
		// Reviews come newest first: the server holds 25, so the first page starts at 评价25.
		assertTrue(review(d, 0).startsWith("评价25 "));
		d.teleButton.performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:022-23301001", dial.getDataString());
		d.mapButton.performClick();
		Intent map = started();
		assertEquals(LocationMap.class.getName(), map.getComponent().getClassName());
		assertEquals(d.data.getLat(), map.getStringArrayExtra("latlon")[0]);
		d.wanShanButton.performClick();
		LoginActivity login = AppHost.next(LoginActivity.class);
		((EditText) login.findViewById(R.id.editText_nameOrEmail)).setText("tester");
		((EditText) login.findViewById(R.id.editText_pwd)).setText("123456");
		// The submit button sits in the included title bar, so it is found through include_title.
		login.findViewById(R.id.include_title).findViewById(R.id.submit).performClick();
		// Login finishes asynchronously; the stored username marks its end, after which the same
		// button opens the correction screen.
		AppHost.idleUntil(() -> "tester".equals(MyService.dbservice.getConfigItem("username")));
		d.wanShanButton.performClick();
		assertEquals("津门汽车维修中心", AppHost.next(WanShanActivity.class).name.getText().toString());
	}

	@Test
	public void loadMoreGetsTheReviewsAfterTheFirstTwenty() {
		Near2Activity d = open(main, 39.121, 117.2054);
		// Scrolling to row 19, the last of the first page, is what shows the load-more button.
		d.listView.setSelection(19);
		AppHost.idle();
		assertEquals(View.VISIBLE, d.jiazaiButton.getVisibility());
		d.jiazaiButton.performClick();
		AppHost.idleUntil(() -> d.listView.getAdapter().getCount() == 25);
		// The second page holds the remaining five, 评价5 down to 评价1, for 25 in all.
		assertTrue(review(d, 20).startsWith("评价5 ") && review(d, 24).startsWith("评价1 "));
		d.listView.setSelection(24);
		AppHost.idle();
		// With all 25 shown the button is hidden again.
		assertEquals(View.GONE, d.jiazaiButton.getVisibility());
	}

	@Test
	public void collectInsertsANewMerchantAndOverwritesOnlyAfterAsking() {
		Near2Activity d = open(main, 39.121, 117.2054);
		d.collectButton.performClick();
		assertEquals("收藏成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Renaming the stored row shows which of the two answers rewrote it.
		MyService.db.execSQL("update collectTab set name='旧名'");
		d.collectButton.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该商家已收藏,是否覆盖？", shadowOf(ask).getMessage().toString());
		// Declining must leave the row as it was.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals("旧名", collected());
		d.collectButton.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("津门汽车维修中心", collected());
	}

	/** The name of the one row of collectTab. */
	static String collected() {
		// The count check also proves that collecting again added no second row.
		Cursor c = MyService.db.rawQuery("select name from collectTab", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String name = c.getString(0);
		c.close();
		return name;
	}

	@Test
	public void merchantWithoutPositionOrLogo() {
		// Searches region index 7 for a merchant that, per the checks below, has no reviews, no
		// logo and no map position.
		Near2Activity d = search(main, "杨柳青", 7);
		assertEquals("杨柳青汽修厂", d.name2.getText().toString());
		assertEquals(0, d.listView.getAdapter().getCount());
		// Without a logo the detail shows the moren drawable.
		assertEquals(R.drawable.moren, shadowOf(d.imgView.getDrawable()).getCreatedFromResId());
		d.mapButton.performClick();
		assertEquals("无地图信息！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reviewIsSentAndShownFirstAfterReload() {
		MyService.dbservice.addConfigItem("username", "tester");
		Near2Activity d = open(main, 39.121, 117.2054);
		d.pjButton.performClick();
		Near3Activity w = AppHost.next(Near3Activity.class);
		// Content of spaces only is refused like empty content.
		w.content.setText("  ");
		w.submitButton.performClick();
		assertEquals("请输入评价内容！", ShadowToast.getTextOfLatestToast());
		w.content.setText("换机油很快");
		w.submitButton.performClick();
		AppHost.idleUntil(w::isFinishing);
		// Delivers the closed review screen's result to the detail, which then reloads its
		// reviews.
		AppHost.returnResult(w, d);
		AppHost.idleUntil(() -> "换机油很快".equals(review(d, 0)));
		// Still twenty rows after reloading: one page, now headed by the new review.
		assertEquals(20, d.listView.getAdapter().getCount());
	}
}

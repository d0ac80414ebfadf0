/*
 * Robolectric tests of the home screen launched through AppHost: the nearest merchant from a
 * simulated GPS fix with its call, map and detail actions; map refusal and a late notice when
 * there is no position; logout and the back-key exit prompt; and the forum button. The confirm
 * helper checks the latest dialog's message, presses its positive button and runs queued work, so
 * it must follow the click that opened the dialog.
 */
package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.almefen.view.ForumListActivity;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	MainActivity main;

	@Before
	public void setUp() {
		main = AppHost.launch();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void click(int id) {
		main.findViewById(id).performClick();
	}

	AlertDialog confirm(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		return d;
	}

	@Test
	public void homeShowsNearestMerchantFollowsPositionAndOpensMapAndDetail() {
		AppHost.gps(39.121, 117.2054);
		// The nearest merchant is filled in after the fix is processed, so the test waits for a
		// name before reading any field.
		AppHost.idleUntil(() -> text(R.id.textView2).length() > 0);
		assertEquals("津门汽车维修中心", text(R.id.textView2));
		assertEquals("和平区南京路100号", text(R.id.textView5));
		assertEquals("022-23301001", text(R.id.textView7));
		// One digit then 米: the fix lies within ten metres of the merchant.
		assertTrue(text(R.id.textView8).matches("\\d米"));
		click(R.id.imageButton7);
		assertEquals("tel:022-23301001", shadowOf(main).getNextStartedActivity().getDataString());
		click(R.id.imageButton6);
		// The map receives the merchant's latitude as a string, first in the latlon array.
		assertEquals("39.121", AppHost.next(LocationMap.class).getIntent().getStringArrayExtra("latlon")[0]);
		click(R.id.textView2);
		assertEquals("1001", ((Data) AppHost.next(Near2Activity.class).getIntent().getSerializableExtra("data")).getId());
		// onResume is called by hand before the second fix, which lies nearer to another merchant,
		// so the home screen is following positions again when it arrives.
		main.onResume();
		AppHost.gps(39.13, 117.2454);
		AppHost.idleUntil(() -> text(R.id.textView2).equals("河东汽车美容"));
	}

	@Test
	public void withoutPositionMapIsRefusedAndUserIsToldAfterAWhile() throws InterruptedException {
		click(R.id.imageButton6);
		assertEquals("无地图信息！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Polls real time for up to 30 seconds, since this message appears only after the app
		// stops waiting for a position; each 100 ms round runs posted work.
		long end = System.currentTimeMillis() + 30000;
		while (!"暂时无法获得您的位置信息！".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			AppHost.idle();
		}
		assertEquals("暂时无法获得您的位置信息！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quitAccountRemovesUserAndBackKeyAsksBeforeLeaving() {
		// A stored username is what makes onResume show the quit button.
		MyService.dbservice.addConfigItem("username", "tester");
		main.onResume();
		View quit = main.findViewById(R.id.imageButton8);
		assertEquals(View.VISIBLE, quit.getVisibility());
		quit.performClick();
		confirm("退出账号？");
		assertNull(MyService.dbservice.getConfigItem("username"));
		assertEquals(View.GONE, quit.getVisibility());
		// onKeyDown is called directly with a back key-down event; confirming the prompt must
		// finish the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm("退出天津汽车服务商家大全？");
		assertTrue(main.isFinishing());
	}

	@Test
	public void forumButtonOpensServiceSection() {
		// Cleared first so a filled list can only come from this click, not from an earlier test.
		ForumListActivity.forumList = null;
		click(R.id.imageButton3);
		ForumListActivity list = AppHost.next(ForumListActivity.class);
		assertEquals("36", list.getIntent().getStringExtra("fid"));
		assertTrue(ForumListActivity.forumList.size() > 1);
	}
}

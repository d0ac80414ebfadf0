/*
 * Robolectric tests of the about screen, opened from the home screen's imageButton5, against a
 * stub server serving example.json. One test checks the version text, an update that renames and
 * adds merchants in qcfwTab, a repeated update finding nothing newer, and the three download
 * buttons' view intents; the other stops the server and expects the update to fail and leave the
 * stored name unchanged.
 */
package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import host.AppHost;
import host.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	MainActivity main;
	AboutActivity a;

	@Before
	public void setUp() throws Exception {
		main = AppHost.launch();
		AppServer.start("stubs/data/example.json").reset();
		open();
	}

	void open() {
		main.findViewById(R.id.imageButton5).performClick();
		a = AppHost.next(AboutActivity.class);
	}

	void update(String toast) {
		ShadowToast.reset();
		a.updateButton.performClick();
		// The update finishes off the main thread, so the test idles until a toast appears; the
		// reset beforehand ensures the toast checked comes from this click.
		AppHost.idleUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	static String names(String where) {
		// The condition is pasted into the SQL as given, so callers pass a full clause such as id
		// = '1002'; names come back in id order, each followed by ';'.
		Cursor c = MyService.db.rawQuery("select name from qcfwTab where " + where + " order by id", null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(c.getString(0)).append(';');
		}
		c.close();
		return s.toString();
	}

	@Test
	public void aboutShowsVersionUpdatesDataAndOpensDownloads() {
		assertEquals("版本号     : 1.0", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
		update("更新完成！");
		assertEquals("南开快修养护中心;红桥汽车电器;", names("id in ('1002', '1007')"));
		// Seven entries, one more than the six a plain launch loads in LaunchTest, so the update
		// added one merchant.
		assertEquals(7, MyService.list.size());
		// Reopening the screen checks that a second update reports nothing newer.
		open();
		update("已经是最新数据！");
		String urls = "";
		for (int id : new int[] { R.id.imageButton2, R.id.imageButton3, R.id.imageButton4 }) {
			a.findViewById(id).performClick();
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			// Only the part after the download host is kept, so the expected string lists bare
			// file names.
			urls += i.getDataString().replace("http://www.downloads.example/", "") + ";";
		}
		assertEquals("app_market.apk;4s_app_market.apk;jiayouzhan_app_market.apk;", urls);
	}

	@Test
	public void updateFailsWhenTheServerIsDown() {
		AppServer.start("stubs/data/example.json").stop();
		try {
			update("更新失败！");
		} finally {
			AppHost.startServer();
		}
		// The shipped name still stored shows the failed update changed nothing.
		assertEquals("南开快修养护站;", names("id = '1002'"));
	}
}

/*
 * Drives the forum screens end to end on Robolectric against the seeded AppServer: the section
 * list, a section's thread list with paging, pull-to-refresh and reload, and a thread's floors.
 * Its static helpers are imported by the other forum test classes. They build request maps, take
 * the server down, read what a list row shows, and simulate pulls, clicks, scrolls and toast
 * waits. seed resets the server data before each test. clear empties MainService's static task and
 * activity registries, restarts the server and destroys the home screen, so no state carries into
 * the next test.
 */
package com.almefen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almefen.qcfw.MainActivity;
import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.MainService;
import com.almefen.util.HttpQuery;

import host.AppHost;
import host.AppServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sections, thread list, thread, from the server seed; the helpers of the forum tests. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	/**
	 * Set only by tests that launch the home screen; clear destroys it so its position polling
	 * stops.
	 */
	private MainActivity home;

	@Before
	public void seed() throws Exception {
		AppHost.startServer();
		// Restores the seed data, so posts made by an earlier test do not change counts or
		// orderings.
		AppServer.start(null).reset();
	}

	@After
	public void clear() {
		// These static collections survive from one test to the next in the same JVM, so they are
		// emptied here.
		MainService.allTask.clear();
		MainService.allActivity.clear();
		AppHost.startServer(); // after serverDown()
		if (home != null) new Instrumentation().callActivityOnDestroy(home); // ends its position polling
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// Arguments are key, value pairs; for example map("fid", "41", "page", "1") gives {fid=41,
		// page=1}. An odd count throws on the last key.
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** The network fails: the server is down until clear(). */
	static void serverDown() {
		AppServer.start(null).stop();
	}

	/** The screen's progress popup is showing. */
	static boolean busy(Activity a) {
		// Reads the private field popWindow by reflection, so renaming that field breaks every
		// busy check.
		return ((PopupWindow) ReflectionHelpers.getField(a, "popWindow")).isShowing();
	}

	/** The user pulls the list down and lets go. */
	static void pull(ListView l) {
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp at x 50: down at y 10, a 190-pixel drag to y 200,
		// then release there.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_UP, 200 } }) {
			l.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
	}

	/** Someone else writes on the forum. */
	static void post(String... kv) {
		// Posts straight through HttpQuery to the board host, bypassing the app's screens, as a
		// second user would.
		HttpQuery.httpPostQuest("bbs.board.example", "mapi.php", map(kv));
	}

	static View row(ListView l, int i) {
		// Builds a fresh row from the adapter with no view to reuse, so it reflects the current
		// data even for rows off screen.
		return l.getAdapter().getView(i, null, l);
	}

	/** The shown texts of that view in each row of the list. */
	static List<String> texts(ListView l, int id) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			TextView v = (TextView) row(l, i).findViewById(id);
			// Rows without that view, or with it hidden, are skipped; texts for the title id
			// therefore counts thread rows only, leaving out the header and footer.
			if (v != null && v.getVisibility() == View.VISIBLE) t.add(v.getText().toString());
		}
		return t;
	}

	static String web(View row) {
		// Floor bodies are rendered in a WebView through loadDataWithBaseURL; the shadow returns
		// the last HTML loaded.
		return shadowOf((WebView) row.findViewById(R.id.tvItemContent)).getLastLoadDataWithBaseURL().data;
	}

	static void click(ListView l, int i) {
		l.performItemClick(row(l, i), i, 0);
	}

	static void waitToast(final String text) {
		// Runs the main looper until a toast with exactly this text has been shown.
		AppHost.idleUntil(() -> ShadowToast.showedToast(text));
	}

	/** The user scrolls to the end of the list and stops there. */
	static void scrollToEnd(ListView l) {
		// Moving the selection and idling lays out the last row. The list's private scroll
		// listener is then told scrolling is idle, which the screens answer by loading the next
		// page, as the paging tests show.
		l.setSelection(l.getCount() - 1);
		AppHost.idle();
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(l, "mOnScrollListener")).onScrollStateChanged(l,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** TestActivity opens section 41 (津城新鲜事, 3 threads). */
	static ForumListActivity section41() {
		Robolectric.buildActivity(TestActivity.class).setup();
		// TestActivity itself starts the thread list, which is taken from the started activities
		// here.
		return AppHost.next(ForumListActivity.class);
	}

	@Test
	public void sectionsWithCountsAndIconsOpenTheirThreads() {
		ForumSectionsActivity a = Robolectric.buildActivity(ForumSectionsActivity.class).setup().get();
		ListView l = (ListView) a.findViewById(R.id.listView_content);
		assertEquals("[汽车服务讨论区, 津城新鲜事, 二手车交易]", texts(l, R.id.textView_item_title).toString());
		// The counts come from the server seed: 23, 3 and 1 threads for the three sections.
		assertEquals("[主题数:23, 主题数:3, 主题数:1]", texts(l, R.id.textView_threadsCount).toString());
		assertEquals("[帖子数:27, 帖子数:6, 帖子数:1]", texts(l, R.id.textView_item_postsCount).toString());
		View v = row(l, 1);
		final ImageView icon = (ImageView) v.findViewById(R.id.imageView_icon);
		// The icon loads in the background; waiting for its drawable lets that work finish inside
		// the test.
		AppHost.idleUntil(() -> icon.getDrawable() != null);
		l.performItemClick(v, 1, 41);
		ForumListActivity f = AppHost.next(ForumListActivity.class);
		assertEquals("津城新鲜事", ((TextView) f.findViewById(R.id.tvItemTitle)).getText().toString());
		assertEquals("[津城自驾游路线, 周末限行提醒, 海河边新开了停车场]", texts(f.allStatus, R.id.tvItemTitle).toString());
	}

	@Test
	public void threadListFromHomePagesThroughMainServiceAndOpensThread() {
		home = AppHost.launch();
		// imageButton3 on the home screen opens the full thread list.
		home.findViewById(R.id.imageButton3).performClick();
		final ForumListActivity f = AppHost.next(ForumListActivity.class);
		assertEquals(20, texts(f.allStatus, R.id.tvItemTitle).size());
		// With auto-load on, the first page of 20 threads ends with a footer showing the loading
		// text.
		assertEquals("[正在加载...]", texts(f.allStatus, R.id.textView_lookMore).toString());
		assertEquals(View.VISIBLE, row(f.allStatus, 3).findViewById(R.id.imageView_hasPic).getVisibility());
		scrollToEnd(f.allStatus);
		// Reaching the end fetches page 2, which holds the remaining 3 of 23 threads.
		AppHost.idleUntil(() -> texts(f.allStatus, R.id.tvItemTitle).size() == 23);
		assertEquals("主题1 机油多久换一次", texts(f.allStatus, R.id.tvItemTitle).get(22));
		scrollToEnd(f.allStatus);
		// A second scroll finds no page 3, and the footer text changes to say so.
		AppHost.idleUntil(() -> texts(f.allStatus, R.id.textView_lookMore).contains("没有更多了"));
		f.findViewById(R.id.linear_sendTiezi).performClick();
		// Not logged in, the send button leads to LoginActivity with type newSubject.
		assertEquals("newSubject", AppHost.next(LoginActivity.class).getIntent().getStringExtra("type"));
		click(f.allStatus, 2);
		ForumContentActivity c = AppHost.next(ForumContentActivity.class);
		assertEquals("[楼主, 沙发, 3楼, 4楼]", texts(c.allStatus, R.id.textView_LouNum).toString());
	}

	@Test
	public void pullToRefreshAndReloadShowPageOneAnew() {
		final ForumListActivity f = section41();
		post("m", "post", "a", "new", "uid", "2", "fid", "41", "subject", "新帖甲", "message", "甲");
		pull(f.allStatus);
		// Pull-to-refresh reloads page 1, so the thread posted after the list was shown comes
		// first.
		AppHost.idleUntil(() -> texts(f.allStatus, R.id.tvItemTitle).get(0).equals("新帖甲"));
		post("m", "post", "a", "new", "uid", "2", "fid", "41", "subject", "新帖乙", "message", "乙");
		f.findViewById(R.id.reloadbutton).performClick();
		AppHost.idleUntil(() -> texts(f.allStatus, R.id.tvItemTitle).get(0).equals("新帖乙"));
		// The 3 seeded threads plus the two posted here make 5.
		assertEquals(5, texts(f.allStatus, R.id.tvItemTitle).size());
		serverDown();
		pull(f.allStatus);
		// With the server down, the pull fails: the popup hides and row 0, the pull header, shows
		// its prompt text again.
		AppHost.idleUntil(() -> !busy(f) && ((TextView) row(f.allStatus, 0)).getText().toString().equals("下拉刷新"));
		f.findViewById(R.id.reloadbutton).performClick();
		// Reload shows the popup at once, before the request; the wait below checks it is hidden
		// after the failure.
		assertTrue(busy(f));
		AppHost.idleUntil(() -> !busy(f));
	}

	@Test
	public void moreItemLoadsNextPageWhenAutoLoadIsOff() {
		home = AppHost.launch();
		// With hiddienWIFIMoreData set to "1", auto-load is off and the footer becomes a button
		// that loads more.
		new DBService(home).addConfigItem("hiddienWIFIMoreData", "1");
		home.findViewById(R.id.imageButton3).performClick();
		final ForumListActivity f = AppHost.next(ForumListActivity.class);
		assertEquals("[查看更多]", texts(f.allStatus, R.id.textView_lookMore).toString());
		// Row 0 is the pull header and rows 1 to 20 are threads, so the footer is row 21.
		click(f.allStatus, 21);
		AppHost.idleUntil(() -> texts(f.allStatus, R.id.tvItemTitle).size() == 23);
		// With 23 threads the footer is now row 24; clicking it finds no page 3 and shows a toast.
		click(f.allStatus, 24);
		waitToast("没有更多了");
	}

	@Test
	public void threadShowsFloorsReloadsAndPagesThroughMainService() {
		ForumListActivity f = section41();
		click(f.allStatus, 2);
		final ForumContentActivity c = AppHost.next(ForumContentActivity.class);
		assertEquals("[楼主, 沙发, 3楼]", texts(c.allStatus, R.id.textView_LouNum).toString());
		assertEquals("[周末限行提醒]", texts(c.allStatus, R.id.textView_title).toString());
		// The thread title shows only on the first floor, and the body reaches the WebView inside
		// the template's body tags.
		assertTrue(web(row(c.allStatus, 0)).contains("<body>\n尾号3和8。\n</body>"));
		// Replies 4 to 12 give thread 25 twelve floors.
		for (int i = 4; i <= 12; i++) post("m", "post", "a", "reply", "uid", "3", "tid", "25", "message", "回复" + i);
		c.findViewById(R.id.reloadbutton).performClick();
		// Reload shows the first page of 10 floors.
		AppHost.idleUntil(() -> texts(c.allStatus, R.id.textView_LouNum).size() == 10);
		scrollToEnd(c.allStatus);
		// Scrolling loads page 2 with the last 2 floors, making 12.
		AppHost.idleUntil(() -> texts(c.allStatus, R.id.textView_LouNum).size() == 12);
		assertEquals("12楼", texts(c.allStatus, R.id.textView_LouNum).get(11));
		assertTrue(web(row(c.allStatus, 11)).contains("回复12"));
		serverDown();
		c.findViewById(R.id.reloadbutton).performClick();
		// A reload that fails must still hide the progress popup.
		AppHost.idleUntil(() -> !busy(c));
		c.findViewById(R.id.linear_sendTiezi).performClick();
		LoginActivity l = AppHost.next(LoginActivity.class);
		// The send button on a thread asks for login to reply (type post) to that thread's id.
		assertEquals("post 25", l.getIntent().getStringExtra("type") + " " + l.getIntent().getStringExtra("id"));
	}
}

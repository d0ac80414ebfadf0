/*
 * Tests the logged-in user's own threads and replies, TestActivity, and the MainService task
 * queue. loggedIn stores tester with uid 1 and starts MainService. Each screen's static list is
 * filled with page 1 from ForumService before the activity is built, as the screen that opens it
 * would do. Paging buttons then run through MainService tasks. pageBackWhileTheServerIsDown checks
 * failure handling common to both screens. The last test queues tasks of several numbers and
 * checks each result reaches its open screen.
 */
package com.almefen.view;

import static com.almefen.view.ForumTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.ForumService;
import com.almefen.service.MainService;
import com.almefen.service.Task;

import host.AppHost;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My threads and replies, the test screen and the task queue. */
@RunWith(RobolectricTestRunner.class)
public class MyForumTest {
	private final ForumTest forum = new ForumTest();

	@Before
	public void seed() throws Exception {
		forum.seed();
	}

	@After
	public void clear() {
		forum.clear();
	}

	/** Logged in as tester (uid 1), with MainService running as earlier screens of the app leave it. */
	static void loggedIn() {
		Application a = RuntimeEnvironment.getApplication();
		DBService d = new DBService(a);
		// The application's database is new in each test, so the table is created before writing.
		d.creckCreateTable();
		d.addConfigItem("username", "tester");
		d.addConfigItem("uid", "1");
		// Robolectric only records startService, so the service is created through AppHost
		// afterwards.
		a.startService(new Intent(a, MainService.class));
		AppHost.createStartedServices();
	}

	@Test
	public void myThreadsPageBackAndForthAndOpenOne() {
		loggedIn();
		// Task 17 with uid 1 and page 1 fetches the first page of the user's threads, which the
		// screen reads during setup.
		MyThreadActivity.forumThredList = ForumService.getInstance().getUserThread(new Task(17, map("uid", "1", "page", "1")));
		final MyThreadActivity a = Robolectric.buildActivity(MyThreadActivity.class).setup().get();
		assertEquals(10, texts(a.allStatus, R.id.tvItemTitle).size());
		a.findViewById(R.id.radio_right).performClick();
		// The page label changes to page 2 only when the result arrives.
		AppHost.idleUntil(() -> a.pageView.getText().toString().equals("第2页"));
		// tester has 12 threads, 10 on page 1, so page 2 holds the two oldest.
		assertEquals("[主题3 哪里洗车便宜, 主题1 机油多久换一次]", texts(a.allStatus, R.id.tvItemTitle).toString());
		a.findViewById(R.id.radio_right).performClick();
		waitToast("已经最后一页了");
		a.findViewById(R.id.radio_left).performClick();
		AppHost.idleUntil(() -> a.pageView.getText().toString().equals("第1页"));
		assertEquals("主题23 新手求助", texts(a.allStatus, R.id.tvItemTitle).get(0));
		a.findViewById(R.id.radio_left).performClick();
		// On page 1 the left button shows a toast at once, with no request.
		assertEquals("已经第一页了", ShadowToast.getTextOfLatestToast());
		click(a.allStatus, 0);
		ForumContentActivity c = AppHost.next(ForumContentActivity.class);
		// The newest thread of the user has 2 floors.
		assertEquals("[楼主, 沙发]", texts(c.allStatus, R.id.textView_LouNum).toString());
		pageBackWhileTheServerIsDown(a);
	}

	/** From page 2 the user pages back while the network fails: the progress popup goes away, the page stays. */
	static void pageBackWhileTheServerIsDown(final Activity a) {
		a.findViewById(R.id.radio_right).performClick();
		TextView page = (TextView) a.findViewById(R.id.pageView);
		// The screen must first reach page 2 with no request pending, so the failure happens on a
		// page-back.
		AppHost.idleUntil(() -> page.getText().toString().equals("第2页") && !busy(a));
		serverDown();
		a.findViewById(R.id.radio_left).performClick();
		// The popup shows while the request runs; after the failure it hides and the label stays
		// on page 2.
		assertTrue(busy(a));
		AppHost.idleUntil(() -> !busy(a));
		assertEquals("第2页", page.getText().toString());
	}

	@Test
	public void myRepliesPageThroughMainServiceAndOpenTheirThread() {
		// Ten new replies by uid 1 to thread 26 fill page 1, newest first.
		for (int i = 1; i <= 10; i++) post("m", "post", "a", "reply", "uid", "1", "tid", "26", "message", "跟帖" + i);
		loggedIn();
		MyCommentActivity.forumCommentList = ForumService.getInstance().getUserCommentList(new Task(18, map("uid", "1", "page", "1")));
		final MyCommentActivity a = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		assertEquals("您回复了: 跟帖10", texts(a.allStatus, R.id.tvItemContent).get(0));
		a.findViewById(R.id.radio_right).performClick();
		AppHost.idleUntil(() -> a.pageView.getText().toString().equals("第2页"));
		// Page 2 holds the three seeded replies of the user.
		assertEquals("[您回复了: 谢谢提醒。, 您回复了: 在哪个位置？, 您回复了: 我也去过，价格公道。]",
				texts(a.allStatus, R.id.tvItemContent).toString());
		assertEquals("周末限行提醒", texts(a.allStatus, R.id.tvItemTitle).get(0));
		a.findViewById(R.id.radio_right).performClick();
		waitToast("已经最后一页了");
		// The row at index 1 on page 2 belongs to thread 海河边新开了停车场, which opens on click.
		click(a.allStatus, 1);
		ForumContentActivity c = AppHost.next(ForumContentActivity.class);
		assertEquals("[海河边新开了停车场]", texts(c.allStatus, R.id.textView_title).toString());
		pageBackWhileTheServerIsDown(a);
	}

	@Test
	public void testScreenStartsMainServiceAndOpensSection41() {
		Robolectric.buildActivity(TestActivity.class).setup();
		// peekNextStartedService reads the recorded intent without removing it.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		final ForumListActivity f = AppHost.next(ForumListActivity.class);
		assertEquals("津城新鲜事", ((TextView) f.findViewById(R.id.tvItemTitle)).getText().toString());
		assertEquals("[津城自驾游路线, 周末限行提醒, 海河边新开了停车场]", texts(f.allStatus, R.id.tvItemTitle).toString());
		scrollToEnd(f.allStatus);
		// Three threads fit on one page, so reaching the end finds no more.
		AppHost.idleUntil(() -> texts(f.allStatus, R.id.textView_lookMore).contains("没有更多了"));
	}

	@Test
	public void queuedTasksEachReachTheirRegisteredScreen() {
		loggedIn();
		Robolectric.buildActivity(ForumSectionsActivity.class).setup();
		Intent in41 = new Intent().putExtra("fid", "41");
		// Two list screens for section 41 are opened in turn, each from an empty list; only the
		// later one, f, is expected to get the task 13 result.
		ForumListActivity.forumList = new ArrayList();
		ForumListActivity old = Robolectric.buildActivity(ForumListActivity.class, in41).setup().get();
		ForumListActivity.forumList = new ArrayList();
		final ForumListActivity f = Robolectric.buildActivity(ForumListActivity.class, in41).setup().get();
		// The own-thread and own-reply screens start with no data, so what they show comes only
		// from the queued tasks.
		MyThreadActivity.forumThredList = null;
		MyThreadActivity t = Robolectric.buildActivity(MyThreadActivity.class).setup().get();
		MyCommentActivity.forumCommentList = null;
		final MyCommentActivity c = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		String pic = "http://member.board.example/avatar.php?uid=2&size=middle";
		// No thread screen is open for task 14, yet the tasks after it must still reach their
		// screens.
		MainService.newTask(new Task(14, map("tid", "25"))); // its screen is not open
		MainService.newTask(new Task(20, map("c", "forum", "m", "index")));
		// Task 9 downloads the avatar; the final check expects it cached under its full URL.
		MainService.newTask(new Task(9, map("pic", pic)));
		MainService.newTask(new Task(13, map("fid", "41", "page", "1")));
		MainService.newTask(new Task(17, map("uid", "1", "page", "1")));
		MainService.newTask(new Task(18, map("uid", "1", "page", "1")));
		// Waits on the screen of the last task queued, task 18.
		AppHost.idleUntil(() -> c.allStatus.getAdapter() != null);
		assertEquals(3, texts(c.allStatus, R.id.tvItemContent).size());
		assertEquals(10, texts(t.allStatus, R.id.tvItemTitle).size());
		assertEquals(3, texts(f.allStatus, R.id.tvItemTitle).size());
		assertEquals(0, texts(old.allStatus, R.id.tvItemTitle).size());
		assertTrue(new DBService(f).hasPicCacheByName(pic));
	}
}

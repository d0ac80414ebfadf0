/*
 * Robolectric tests of image loading against a local stub server started by AppHost. The first
 * loads a picture through AsyncImageLoader, then stops the server and expects a second load to
 * return straight from the cache without running its callback. The second queues two type-9 tasks
 * on MainService and checks that only the picture the server has ends up stored.
 */
package com.almefen.image;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.almefen.qcfw.Util;
import com.almefen.service.DBService;
import com.almefen.service.MainService;
import com.almefen.service.Task;

import host.AppHost;
import host.AppServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	private Application app;

	@Before
	public void setUp() {
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
		new DBService(app).creckCreateTable();
	}

	@Test
	public void downloadsOnceThenServesFromCache() {
		String url = Util.url2 + "1001.jpg";
		ImageView view = new ImageView(app);
		AsyncImageLoader loader = new AsyncImageLoader();
		Drawable[] got = new Drawable[1];
		// A null return means the picture was not cached yet; it arrives later through the
		// callback, which the next line waits for.
		assertNull(loader.loadDrawable(url, view, (d, v, u) -> got[0] = d, app));
		AppHost.idleUntil(() -> got[0] != null);
		// With the server stopped no second download can succeed, so the failing callback could
		// only run on a cache miss.
		AppServer.start(null).stop();
		try {
			Drawable cached = loader.loadDrawable(url, view, (d, v, u) -> fail("downloaded again"), app);
			assertNotNull(cached);
			assertEquals(got[0].getIntrinsicWidth(), cached.getIntrinsicWidth());
		} finally {
			// Restarts the server even when an assertion failed, so later tests find it running.
			AppHost.startServer();
		}
	}

	@Test
	public void task9StoresPictureAndSkipsMissingOne() {
		app.startService(new Intent(app, MainService.class));
		AppHost.createStartedServices();
		String known = Util.url2 + "1003.jpg", missing = Util.url2 + "none.jpg";
		Task last = null;
		// The missing picture is queued first, so waiting only for the last task to leave allTask
		// also covers the earlier one if tasks finish in queue order.
		for (String pic : new String[] { missing, known }) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("pic", pic);
			MainService.newTask(last = new Task(9, param));
		}
		Task t = last;
		AppHost.idleUntil(() -> !MainService.allTask.contains(t));
		assertNotNull(ImageUtil.getSaveBitMap(known, app));
		assertNull(ImageUtil.getSaveBitMap(missing, app));
	}
}

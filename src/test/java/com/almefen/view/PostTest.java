/*
 * Tests posting on a phone with and without external storage. It covers a new thread with a camera
 * photo, a photo kept across screen recreation, a gallery picture, text-only posting with no
 * memory card, a reply after login, and a reply while the server is down. It also calls
 * ForumService's send methods directly. seed marks storage as mounted before each test. type and
 * submit are form helpers that LoginRegisterTest also uses. The uploaded photo, written 40 wide
 * and 20 high, is read back from the server 20 wide and 40 high.
 */
package com.almefen.view;

import static com.almefen.view.ForumTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;

import android.net.Uri;

import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.almefen.dto.ForumContent;
import com.almefen.dto.ForumListDto;
import com.almefen.qcfw.MerchantEditTest;
import com.almefen.qcfw.R;
import com.almefen.service.ForumService;
import com.almefen.service.MainService;
import com.almefen.service.Task;

import host.AppHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Posting on a phone with a memory card: a new thread with a picture (task 15, multipart), a reply after login (task 16); without one, text only. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
	private final ForumTest forum = new ForumTest();

	@Before
	public void seed() throws Exception {
		forum.seed();
		// The storage state is process-wide in the shadow, so a test that needs it removed sets it
		// again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void clear() {
		forum.clear();
	}

	/**
	 * Replaces the field's whole text in one step.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Every form screen in these tests uses the same submit button id.
	 */
	static void submit(Activity a) {
		a.findViewById(R.id.submit).performClick();
	}

	@Test
	public void newThreadWithCameraPictureIsStoredAndListed() throws Exception {
		final ForumListActivity f = section41();
		MyForumTest.loggedIn();
		f.findViewById(R.id.linear_sendTiezi).performClick();
		SendPostsActivity s = AppHost.next(SendPostsActivity.class);
		submit(s);
		// The title is validated before the content, and both toasts appear without idling.
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		type(s, R.id.editText_postTitle, "保险杠修好了");
		submit(s);
		assertEquals("回复内容不能完全为空", ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.radioButton_cameraIcon).performClick();
		// The camera request carries the output file Uri, where the test writes the picture as a
		// camera would.
		Intent camera = shadowOf(s).getNextStartedActivity();
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The camera writes to EXTRA_OUTPUT, so the result comes back with no data intent.
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, s.findViewById(R.id.display_faceIcon).getVisibility());
		// With a picture attached, empty text content is accepted.
		submit(s);
		waitToast("主题发布成功");
		assertTrue(s.isFinishing());
		// The local photo file is deleted after the upload.
		assertFalse(photo.exists());
		f.findViewById(R.id.reloadbutton).performClick();
		AppHost.idleUntil(() -> texts(f.allStatus, R.id.tvItemTitle).get(0).equals("保险杠修好了"));
		// Row 0 is the pull header, so the new thread is row 1, flagged as having a picture.
		assertEquals(View.VISIBLE, row(f.allStatus, 1).findViewById(R.id.imageView_hasPic).getVisibility());
		click(f.allStatus, 1);
		ForumContentActivity c = AppHost.next(ForumContentActivity.class);
		Matcher m = Pattern.compile("src=\"([^\"]+)\"").matcher(web(row(c.allStatus, 0)));
		assertTrue(m.find());
		// The picture is fetched back from the src URL in the first floor's HTML.
		BufferedImage stored = ImageIO.read(new URL(m.group(1)));
		assertEquals("20x40", stored.getWidth() + "x" + stored.getHeight());
	}

	@Test
	public void photoTakenWhileTheScreenIsRecreatedOrPictureFromTheGalleryIsShown() throws Exception {
		MyForumTest.loggedIn();
		SendPostsActivity s = Robolectric.buildActivity(SendPostsActivity.class, new Intent().putExtra("type", "newSubject")).setup().get();
		s.findViewById(R.id.radioButton_cameraIcon).performClick();
		Intent camera = shadowOf(s).getNextStartedActivity();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		Bundle state = new Bundle();
		// The screen is recreated from its saved state while the camera is open; the new instance
		// must still know the photo path to show the result.
		s.onSaveInstanceState(state);
		s = Robolectric.buildActivity(SendPostsActivity.class, s.getIntent()).setup(state).get();
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(20, MerchantEditTest.pictureWidth((ImageView) s.findViewById(R.id.display_faceIcon)));
		s = Robolectric.buildActivity(SendPostsActivity.class, s.getIntent()).setup().get();
		s.findViewById(R.id.radioButton_picIcon).performClick();
		// A fresh screen gets a gallery picture through the data Uri of the result.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(MerchantEditTest.gallery()));
		assertEquals(40, MerchantEditTest.pictureWidth((ImageView) s.findViewById(R.id.display_faceIcon)));
	}

	@Test
	public void textOnlyThreadGoesWithoutAMemoryCard() {
		// Overrides the mounted state set in seed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ForumListActivity f = section41();
		MyForumTest.loggedIn();
		f.findViewById(R.id.linear_sendTiezi).performClick();
		SendPostsActivity s = AppHost.next(SendPostsActivity.class);
		type(s, R.id.editText_postTitle, "没有内存卡");
		type(s, R.id.ecitView_postContent, "只发文字");
		submit(s);
		waitToast("主题发布成功");
		assertTrue(s.isFinishing());
		ForumListDto first = (ForumListDto) ForumService.getInstance().getForumList(new Task(13, map("fid", "41"))).get(0);
		// The text-only thread comes first in section 41 with hasPic 0.
		assertEquals("没有内存卡 0", first.getTitle() + " " + first.getHasPic());
	}

	@Test
	public void replyAfterLoginReturnsToTheThreadWithANewFloor() {
		// Row 0 is the pull header, so row 3 is the third thread of section 41.
		click(section41().allStatus, 3);
		final ForumContentActivity c = AppHost.next(ForumContentActivity.class);
		c.findViewById(R.id.linear_sendTiezi).performClick();
		LoginActivity l = AppHost.next(LoginActivity.class);
		type(l, R.id.editText_nameOrEmail, "老司机");
		type(l, R.id.editText_pwd, "abc123");
		submit(l);
		SendPostsActivity s = AppHost.next(SendPostsActivity.class);
		// A reply form hides the title row.
		assertEquals(View.GONE, s.findViewById(R.id.linear_sendTitle).getVisibility());
		submit(s);
		assertEquals("回复内容不能完全为空", ShadowToast.getTextOfLatestToast());
		type(s, R.id.ecitView_postContent, "就在大光明桥边。");
		submit(s);
		waitToast("回复成功");
		// Each finished screen's result is passed back up the chain; the login screen finishes,
		// and the thread screen then reloads.
		AppHost.returnResult(s, l);
		assertTrue(l.isFinishing());
		AppHost.returnResult(l, c);
		// The thread's 2 floors plus the new reply make 3.
		AppHost.idleUntil(() -> texts(c.allStatus, R.id.textView_LouNum).size() == 3);
		View floor = row(c.allStatus, 2);
		assertTrue(web(floor).contains("就在大光明桥边。"));
		assertEquals("老司机", ((TextView) floor.findViewById(R.id.textView_sender)).getText().toString());
	}

	@Test
	public void replyWhileTheServerIsDownSaysSoAndTheQueueGoesOn() {
		MyForumTest.loggedIn();
		SendPostsActivity s = Robolectric.buildActivity(SendPostsActivity.class, new Intent().putExtra("type", "post").putExtra("id", "25")).setup().get();
		type(s, R.id.ecitView_postContent, "断网了");
		serverDown();
		submit(s);
		waitToast("系统忙请稍后再试");
		assertFalse(busy(s));
		// After the failure the popup is gone and the task queue is empty, so later tasks are not
		// held up.
		assertTrue(MainService.allTask.isEmpty());
	}

	@Test
	public void pictureGoesUpWithAReplyAndPostsGoWithoutOne() throws Exception {
		File pic = File.createTempFile("pic", ".png");
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", pic);
		ForumService s = ForumService.getInstance();
		// A reply with a picture to thread 24 succeeds.
		assertTrue(s.reSubjectWithPic(new Task(16, map("uid", "2", "username", "老司机", "tid", "24", "message", "看图", "srcPath", pic.getPath()))));
		// A new thread without srcPath is sent without a picture and still succeeds.
		assertTrue(s.sendNewSubjectWithPic(new Task(15, map("uid", "2", "username", "老司机", "fid", "41", "subject", "无图", "message", "字"))));
		// An empty subject is refused, with or without a picture.
		assertFalse(s.sendNewSubjectWithPic(new Task(15, map("uid", "2", "fid", "41", "subject", "", "message", "字"))));
		assertFalse(s.sendNewSubjectWithPic(new Task(15, map("uid", "2", "fid", "41", "subject", "", "message", "字", "srcPath", pic.getPath()))));
		// A reply to the unknown thread 999 is refused.
		assertFalse(s.reSubjectWithPic(new Task(16, map("uid", "2", "tid", "999", "message", "看图", "srcPath", pic.getPath()))));
		// The list under "data" holds the floors; index 2 is the reply with the picture sent
		// above.
		ForumContent reply = (ForumContent) ((List) s.getForumContentList(new Task(14, map("tid", "24"))).get("data")).get(2);
		Matcher m = Pattern.compile("src=\"([^\"]+)\"").matcher(reply.getMessage());
		assertTrue(m.find());
		// The picture is stored at its original width of 30.
		assertEquals(30, ImageIO.read(new URL(m.group(1))).getWidth());
		ForumListDto first = (ForumListDto) s.getForumList(new Task(13, map("fid", "41"))).get(0);
		// The thread without a picture comes first with hasPic 0, since the refused posts added
		// nothing.
		assertEquals("无图 0", first.getTitle() + " " + first.getHasPic());
	}
}

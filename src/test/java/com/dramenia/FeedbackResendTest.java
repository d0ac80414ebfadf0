/*
 * Tests the feedback resender under Robolectric against the local replacement server. Each test
 * stores feedback records in the "feedback" preferences, one JSON array per id with a state per
 * item, then runs the resender. It then checks three things: the broadcast it sends, the items the
 * server stored, and how each record was rewritten.
 */
package com.dramenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import com.dramenia.resend.FeedbackResender;

import host.AppHost;
import host.AppServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackResendTest {
	private Application app;
	private SharedPreferences sp;
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		// If the server already runs, AppServer.start(null) just returns it, and reset() reseeds
		// its state and empties stored(), so each test starts with no stored feedback.
		AppHost.startServer();
		server = AppServer.start(null);
		server.reset();
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("feedback", 0);
	}

	/**
	 * Each state gives one item whose sequence_num is its index and whose content has the index
	 * appended, e.g. record("r1", "a", "ok", "fail") gives a0/ok and a1/fail.
	 */
	private static JSONArray record(String id, String content, String... states) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = 0; i < states.length; i++) {
			a.put(new JSONObject().put("feedback_id", id).put("sequence_num", i).put("content", content + i).put("state", states[i]));
		}
		return a;
	}

	private int resend() throws Exception {
		FeedbackResender r = new FeedbackResender(app);
		r.start();
		r.join();
		// Waits until no stored record still holds the state "resending" before counting
		// broadcasts.
		AppHost.idleUntil(() -> !sp.getAll().toString().contains("resending"));
		return shadowOf(app).getBroadcastIntents().size();
	}

	@Test
	public void resendsFailedItemsOnly() throws Exception {
		sp.edit().putString("r1", record("r1", "刹车异响", "ok", "fail").toString())
				.putString("r2", record("r2", "failed once", "ok", "ok").toString())
				.putString("r3", record("r3", "fail?", "sending", "sending").toString())
				.putString("r5", record("r5", "x", "fail", "sending").toString()).commit();
		// Only "fail" items (r1/1, r5/0) are sent; "ok" and "sending" items are left alone, and
		// sent ones become "ok" locally.
		assertEquals(1, resend());
		assertEquals("postFeedbackFinished", shadowOf(app).getBroadcastIntents().get(0).getAction());
		List<AppServer.Entry> sent = server.stored("feedback");
		assertEquals(2, sent.size());
		Set<String> items = new HashSet<String>();
		for (AppServer.Entry e : sent) {
			assertEquals("resending", e.fields.get("state"));
			items.add(e.fields.get("feedback_id") + "/" + e.fields.get("sequence_num") + "/" + e.fields.get("content"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("r1/1/刹车异响1", "r5/0/x0")), items);
		assertEquals(record("r1", "刹车异响", "ok", "ok").toString(), sp.getString("r1", null));
		assertEquals(record("r5", "x", "ok", "sending").toString(), sp.getString("r5", null));
		assertEquals(record("r3", "fail?", "sending", "sending").toString(), sp.getString("r3", null));
		// A second run finds nothing left to send, so the server still holds two items.
		assertEquals(1, resend());
		assertEquals(2, server.stored("feedback").size());
	}

	@Test
	public void failsAgainWhenServerIsDown() throws Exception {
		sp.edit().putString("r4", record("r4", "x", "fail").toString()).commit();
		server.stop();
		try {
			assertEquals(1, resend());
			assertTrue(sp.getString("r4", null).contains("\"state\":\"fail\""));
		} finally {
			// stop() cleared the running instance, so this starts a new one for later tests.
			AppHost.startServer();
		}
	}
}

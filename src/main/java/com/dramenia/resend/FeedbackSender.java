/*
 * Posts one feedback item as JSON to a fixed server on whatever thread runs it, then records Ok or
 * Fail inside the item's stored record. Records live in the private "feedback" SharedPreferences
 * as a JSON array keyed by feedback_id, with the item at index sequence_num. The read, change and
 * write of that array happen under one static lock, so senders finishing together in this process
 * do not overwrite each other's states.
 */
package com.dramenia.resend;

import android.content.Context;
import android.content.SharedPreferences;

import com.dramenia.model.ItemState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * sends one feedback item to the feedback server and stores its new state
 */
public class FeedbackSender implements Runnable {

	private static final String FEEDBACK_URL = "http://feedback.dramenia.example/feedback";
	/**
	 * Static, so every sender in the process shares one monitor, whichever item it carries.
	 */
	private static final Object lock = new Object();
	private JSONObject item;
	private Context context;

	public FeedbackSender(JSONObject item, Context c) {
		this.item = item;
		context = c;
	}

	@Override
	public void run() {
		// The network call runs outside the lock, so a slow request (up to 10 s to connect plus 10
		// s to read) does not hold up other senders storing their results.
		ItemState state = send() ? ItemState.Ok : ItemState.Fail;

		// write the new state back into the item of its record
		synchronized (lock) {
			try {
				String id = item.getString("feedback_id");
				int seq = item.getInt("sequence_num");
				SharedPreferences sp = context.getSharedPreferences(
						"feedback", Context.MODE_PRIVATE);
				String json = sp.getString(id, null);
				if (json == null)
					return; // record removed meanwhile
				JSONArray ja = new JSONArray(json);
				// Indexes the array by sequence_num, so items must be stored in sequence order
				// from 0; a missing index throws, is caught below and leaves the record unchanged.
				ja.getJSONObject(seq).put("state", state.toString());
				// commit writes synchronously before the lock is released, so the next sender
				// reads this state.
				sp.edit().putString(id, ja.toString()).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// true when the server answers 200 with body "1"
	private boolean send() {
		HttpURLConnection conn = null;
		try {
			byte[] body = item.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(FEEDBACK_URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			// The declared length is the UTF-8 byte count, not the string length; Chinese text
			// takes more bytes than chars, so the two differ.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null)
				sb.append(line).append('\n');
			in.close();
			// Lines are rejoined and trimmed, so a body of "1\n" or " 1 " counts as success while
			// "0" or "ok" does not.
			return "1".equals(sb.toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path, including failures after the connection was opened.
			if (conn != null)
				conn.disconnect();
		}
	}
}

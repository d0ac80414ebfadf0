/*
 * Builds a record from a JSON array of items, taking its id from the first item and its state from
 * counts of item states.
 */
package com.dramenia.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * a feedback record: the items stored under one key of prefs "feedback"
 */
public class FeedbackRecord {

	public String id;
	public List<FeedbackItem> items = new ArrayList<FeedbackItem>();
	public FeedbackState state;

	public FeedbackRecord(JSONArray ja) throws JSONException {
		// An empty array throws here.
		id = ja.getJSONObject(0).getString("feedback_id");
		int ok = 0, sending = 0, fail = 0;
		for (int i = 0; i < ja.length(); i++) {
			FeedbackItem item = new FeedbackItem(ja.getJSONObject(i));
			items.add(item);
			if (item.state == ItemState.Ok)
				++ok;
			else if (item.state == ItemState.Fail)
				++fail;
			else
				++sending;
		}
		// Fail wins over everything else. Otherwise Sending and Resending both count as sending,
		// so [ok, resending] gives Sending and [sending] gives PureSending.
		if (fail > 0)
			state = FeedbackState.Fail;
		else if (sending == 0)
			state = FeedbackState.Normal;
		else if (ok == 0)
			state = FeedbackState.PureSending;
		else
			state = FeedbackState.Sending;
	}
}

/*
 * Wraps one item's JSON and maps its "state" to the ItemState whose lower-case name equals it;
 * "Ok" or an absent field throws JSONException.
 */
package com.dramenia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * one item of a feedback record
 */
public class FeedbackItem {

	public JSONObject json;
	public ItemState state;

	public FeedbackItem(JSONObject json) throws JSONException {
		this.json = json;
		String s = json.getString("state");
		for (ItemState itemState : ItemState.values()) {
			if (itemState.toString().equals(s)) {
				state = itemState;
			}
		}
		if (state == null) {
			throw new JSONException("unknown state: " + s);
		}
	}
}

package com.dramenia.resend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dramenia.model.FeedbackItem;
import com.dramenia.model.FeedbackRecord;
import com.dramenia.model.FeedbackState;
import com.dramenia.model.ItemState;
import com.dramenia.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackResender extends Thread {

	private static ExecutorService threadPool = Executors.newFixedThreadPool(3);
	private Context context;

	public FeedbackResender(Context c) {
		context = c;
	}

	@Override
	public void run() {

		List<FeedbackRecord> failedRecords = new ArrayList<FeedbackRecord>();
		SharedPreferences sp = context.getSharedPreferences("feedback",
				Context.MODE_PRIVATE);

		// find all the failed feedback
		for (String identifier : sp.getAll().keySet()) {
			String json = sp.getString(identifier, null);
			if (TextUtil.isEmpty(json))
				continue;
			if (json.indexOf("fail") == -1)
				continue; // skip records without a failed item

			try {
				JSONArray ja = new JSONArray(json);
				FeedbackRecord fbRecord = new FeedbackRecord(ja);
				failedRecords.add(fbRecord);
			} catch (Exception e) {
				// if json or its format is abnormal, then don't add it to
				// failed list
				continue;
			}
		}

		// resend each failed record
		boolean extraSended = false;
		for (FeedbackRecord fbRecord : failedRecords) {
			// skip records that are normal or still sending
			if (fbRecord.state == FeedbackState.Normal
					|| fbRecord.state == FeedbackState.PureSending)
				continue;

			// resend each failed item in record
			int i = -1;
			for (FeedbackItem fbItem : fbRecord.items) {
				++i; // index of the item inside the stored record
				if (fbItem.state == ItemState.Fail) {

					String json = sp.getString(fbRecord.id, null);
					// store the item as resending before submitting it
					try {
						JSONArray ja = new JSONArray(json);
						ja.put(i,
								fbItem.json.put("state", ItemState.Resending));
						sp.edit().putString(fbRecord.id, ja.toString()).commit();
					} catch (JSONException e) {
						continue;
					}

					// do actual sending
					FeedbackSender fbPost = new FeedbackSender(fbItem.json,
							context);
					threadPool.submit(fbPost);
					extraSended = true;
				}
			}
		}

		// broadcast once any failed item has been submitted again
		if (extraSended) {
			Intent intent = new Intent().setAction("postFeedbackFinished");
			context.sendBroadcast(intent);
		}
	}
}

/*
 * Fetches the forum section list over HTTP and turns the JSON reply into ForumSectionsDataDto
 * objects.
 */
package com.almefen.service;

import com.almefen.dto.ForumSectionsDataDto;
import com.almefen.util.HttpQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataService {

	/**
	 * Queries mapi.php on the forum host with the task's parameters, then copies fid, fup, name,
	 * threads, posts and todayposts from each entry of the reply's data array into a DTO. A parse
	 * error, such as a missing key or a reply that is not JSON, is printed and ends the loop. The
	 * caller then gets the entries read before the error, possibly an empty list, never null.
	 */
	public static List<ForumSectionsDataDto> getForumSectionsList(Task task) {
		String result = HttpQuery.httpGetQuery("bbs.forum.example",
				"mapi.php", task.getTaskParam());
		List<ForumSectionsDataDto> sectionList = new ArrayList<>();

		try {

			JSONObject json = new JSONObject(result);
			JSONArray sectionJsonList = json.getJSONArray("data");
			if (sectionJsonList != null) {
				for (int i = 0; i < sectionJsonList.length(); i++) {
					String fid = sectionJsonList.getJSONObject(i).getString("fid");
					String fup = sectionJsonList.getJSONObject(i).getString("fup");
					String name = sectionJsonList.getJSONObject(i).getString(
							"name");
					String threads = sectionJsonList.getJSONObject(i).getString(
							"threads");
					String posts = sectionJsonList.getJSONObject(i).getString(
							"posts");
					String todayposts = sectionJsonList.getJSONObject(i)
							.getString("todayposts");

					ForumSectionsDataDto forumSectionsDataDto = new ForumSectionsDataDto();
					forumSectionsDataDto.setFid(fid);
					forumSectionsDataDto.setFup(fup);
					forumSectionsDataDto.setName(name);
					forumSectionsDataDto.setPosts(posts);
					forumSectionsDataDto.setThreads(threads);
					forumSectionsDataDto.setTodayposts(todayposts);
					sectionList.add(forumSectionsDataDto);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sectionList;

	}
}

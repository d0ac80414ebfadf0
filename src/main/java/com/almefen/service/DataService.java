package com.almefen.service;

import com.almefen.dto.ForumSectionsDataDto;
import com.almefen.util.HttpQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataService {

	public static List<ForumSectionsDataDto> getForumSectionsList(Task task) {
		String result = HttpQuery.httpGetQuery("bbs.forum.example",
				"mapi.php", task.getTaskParam());
		List<ForumSectionsDataDto> userList = new ArrayList<>();

		try {

			JSONObject json = new JSONObject(result);
			JSONArray userJsonList = json.getJSONArray("data");
			if (userJsonList != null) {
				for (int i = 0; i < userJsonList.length(); i++) {
					String fid = userJsonList.getJSONObject(i).getString("fid");
					String fup = userJsonList.getJSONObject(i).getString("fup");
					String name = userJsonList.getJSONObject(i).getString(
							"name");
					String threads = userJsonList.getJSONObject(i).getString(
							"threads");
					String posts = userJsonList.getJSONObject(i).getString(
							"posts");
					String todayposts = userJsonList.getJSONObject(i)
							.getString("todayposts");

					ForumSectionsDataDto forumSectionsDataDto = new ForumSectionsDataDto();
					forumSectionsDataDto.setFid(fid);
					forumSectionsDataDto.setFup(fup);
					forumSectionsDataDto.setName(name);
					forumSectionsDataDto.setPosts(posts);
					forumSectionsDataDto.setThreads(threads);
					forumSectionsDataDto.setTodayposts(todayposts);
					userList.add(forumSectionsDataDto);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userList;

	}
}

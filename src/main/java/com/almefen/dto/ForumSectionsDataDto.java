/*
 * Plain holder for one forum section record; all six values are Strings stored as given, with no
 * parsing or validation.
 */
package com.almefen.dto;

/**
 * 论坛版块
 */
public class ForumSectionsDataDto {
	private String fid;
	private String fup;
	private String name;
	/**
	 * threads, posts and todayposts are counts kept as text, so they compare as strings unless
	 * parsed first.
	 */
	private String threads;
	private String posts;
	private String todayposts;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setFup(String fup) {
		this.fup = fup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThreads() {
		return threads;
	}

	public void setThreads(String threads) {
		this.threads = threads;
	}

	public String getPosts() {
		return posts;
	}

	public void setPosts(String posts) {
		this.posts = posts;
	}

	public String getTodayposts() {
		return todayposts;
	}

	public void setTodayposts(String todayposts) {
		this.todayposts = todayposts;
	}
}

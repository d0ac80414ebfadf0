/*
 * Plain holder for one thread posted by a user: its tid, author, timestamps, counts, subject, and
 * the fid and name of the forum it sits in. Every value is a String stored as set, with no
 * parsing.
 */
package com.almefen.dto;

/**
 * 个人发表的帖子
 */
public class UserThreadDto {
	private String tid;
	private String author;
	private String authorid;
	/**
	 * dateline and lastpostTime are kept as raw text. No date format is enforced here, so any
	 * conversion is left to the caller.
	 */
	private String dateline;
	private String lastpostTime;
	private String lastposter;
	private String views;
	private String subject;
	private String replies;
	private String fid;
	private String forumname;

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getLastpostTime() {
		return lastpostTime;
	}

	public void setLastpostTime(String lastpostTime) {
		this.lastpostTime = lastpostTime;
	}

	public void setLastposter(String lastposter) {
		this.lastposter = lastposter;
	}

	public void setViews(String views) {
		this.views = views;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getReplies() {
		return replies;
	}

	public void setReplies(String replies) {
		this.replies = replies;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setForumname(String forumname) {
		this.forumname = forumname;
	}
}

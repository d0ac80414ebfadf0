/*
 * Holds one post of a thread's detail view as plain strings, filled through setters; tid and
 * authorid can be set but have no getter here, so readers of this type see only pid, author,
 * dateline, subject, message and avatar.
 */
package com.almefen.dto;

/**
 * 帖子详情中的一楼
 */
public class ForumContent {
	private String pid;
	private String tid;
	private String author;
	private String authorid;
	private String dateline;
	private String subject;
	private String message;
	private String avatar;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * Set-only: nothing in this class reads tid back.
	 */
	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}

/*
 * Plain holder for one entry of a post list: every value, counts included, is kept as a String
 * exactly as set, with no parsing or checks, plus one boolean read flag.
 */
package com.almefen.dto;

/**
 * 帖子列表中的一条
 */
public class ForumListDto {
	private String id;
	private String user;
	private String pic;
	/**
	 * The reply count is stored as text, so callers must parse it before doing arithmetic or
	 * numeric sorting.
	 */
	private String replyNumber;
	private String time;
	private String title;
	private String hasPic;
	private String views;
	/**
	 * Exposed through isRead() and setIsRead(); it stays false until set.
	 */
	private boolean isRead;// 是否已读

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getReplyNumber() {
		return replyNumber;
	}

	public void setReplyNumber(String replyNumber) {
		this.replyNumber = replyNumber;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHasPic() {
		return hasPic;
	}

	public void setHasPic(String hasPic) {
		this.hasPic = hasPic;
	}

	public String getViews() {
		return views;
	}

	public void setViews(String views) {
		this.views = views;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}
}

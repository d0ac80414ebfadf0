/*
 * Plain holder for the result of a registration request: a code and description alongside the
 * account's email, username and uid, all stored as Strings without checks.
 */
package com.almefen.dto;

/**
 * 注册结果
 */
public class UserResgiterDto {
	/**
	 * The result code is text and must be compared as a String.
	 */
	private String code;
	private String description;
	private String email;
	private String username;
	private String uid;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}

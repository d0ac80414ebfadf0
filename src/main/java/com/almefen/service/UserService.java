/*
 * Sends login and registration requests to the forum server's user API and turns the JSON replies
 * into DTOs. Each call adds the "c" and "m" parameters to the caller's map, posts it through
 * HttpQuery, and reads the reply's "code". When the code is "1", email, username and uid are
 * copied from the reply's "data" object. Other codes get a message from dataTypeMap, or a generic
 * busy message if the code has no entry. Any parse or network exception is printed and the method
 * returns null.
 */
package com.almefen.service;

import com.almefen.dto.UserLoginDto;
import com.almefen.dto.UserResgiterDto;
import com.almefen.util.HttpQuery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserService {
	/**
	 * Lazily created shared instance, so the message table is built once.
	 */
	private static UserService service = null;
	/**
	 * Table from server reply codes to user-facing messages. Codes 101 to 109 describe
	 * registration input problems, 201 a wrong name or password, and 900 an undefined operation.
	 */
	@SuppressWarnings("unchecked")
	public Map dataTypeMap = new HashMap();

	/**
	 * Private so callers must go through getInstance.
	 */
	private UserService() {
		dataTypeMap.put("1", "登陆成功");
		dataTypeMap.put("101", "用户名包含敏感字符");
		dataTypeMap.put("102", "用户名包含被系统屏蔽的字符");
		dataTypeMap.put("103", "用户名已存在");
		dataTypeMap.put("104", "Email 地址无效");
		dataTypeMap.put("105", "抱歉，Email 包含不可使用的邮箱域名");
		dataTypeMap.put("106", "该 Email 地址已被注册");
		dataTypeMap.put("107", "抱歉，您输入的用户名小于 3 个字符，请输入一个较长的用户名");
		dataTypeMap.put("108", "抱歉，您的用户名超过 15 个字符，请输入一个较短的用户名");
		dataTypeMap.put("109", " 抱歉，密码空或包含非法字符");
		

		dataTypeMap.put("201", "用户名或密码错误");
		dataTypeMap.put("900", "未定义操作");

	}

	public static UserService getInstance() {
		if (service == null) {
			service = new UserService();
		}
		return service;
	}

	/**
	 * 用户登陆
	 */
	@SuppressWarnings( { "unchecked" })
	public UserLoginDto userLogin(Map dataMap) {
		// These keys overwrite any same-named entries, and the caller's own map is changed in
		// place.
		dataMap.put("c", "user");
		dataMap.put("m", "login");
		String data = HttpQuery.httpPostQuest("bbs.forum.example",
				"mapi.php", dataMap);
		try {
			JSONObject jsonobj = new JSONObject(data);
			if (data != null) {
				String code = jsonobj.getString("code");
				UserLoginDto dto = new UserLoginDto();
				dto.setCode(code);
				// Null when the code has no table entry; the failure branch below then replaces
				// it.
				dto.setDescription((String) dataTypeMap.get(code));
				// If "data" or any of its three fields is missing, getString throws, so the catch
				// runs and null is returned instead of a partly filled DTO.
				if (code != null && code.equals("1")) {
					String email = jsonobj.getJSONObject("data").getString(
							"email");
					String username = jsonobj.getJSONObject("data").getString(
							"username");
					String uid = jsonobj.getJSONObject("data")
							.getString("uid");
					dto.setEmail(email);
					dto.setUsername(username);
					dto.setUid(uid);
					return dto;
				} else {
					// For example, "201" gets its table message, while an unlisted code such as
					// "500" gets the busy fallback.
					if(dataTypeMap.get(code) != null) {
						dto.setDescription((String) dataTypeMap.get(code));
					} else {
						dto.setDescription("系统忙请稍后再试");
					}
					dto.setCode(code);
					return dto;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * 注册接口
	 */
	@SuppressWarnings( { "unchecked" })
	public UserResgiterDto userRegister(Map dataMap) {
		// Same flow as userLogin, but with "m" set to "register" and a registration DTO.
		dataMap.put("c", "user");
		dataMap.put("m", "register");
		String data = HttpQuery.httpPostQuest("bbs.forum.example",
				"mapi.php", dataMap);
		try {
			JSONObject jsonobj = new JSONObject(data);
			if (data != null) {
				String code = jsonobj.getString("code");
				UserResgiterDto dto = new UserResgiterDto();
				dto.setCode(code);
				dto.setDescription((String) dataTypeMap.get(code));
				if (code != null && code.equals("1")) {
					String email = jsonobj.getJSONObject("data").getString(
							"email");
					String username = jsonobj.getJSONObject("data").getString(
							"username");
					String uid = jsonobj.getJSONObject("data").getString(
							"uid");
					dto.setEmail(email);
					dto.setUid(uid);
					dto.setUsername(username);
					return dto;
				} else {
					if (dataTypeMap.get(code) != null) {
						dto.setDescription((String) dataTypeMap.get(code));
						return dto;
					} else {
						dto.setDescription("系统忙请稍后再试");
						return dto;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

/*
 * Fetches forum data from a remote endpoint and submits new threads and replies, turning the JSON
 * replies into lists of DTOs or a success flag. Every method takes the parameter map of a Task,
 * adds the keys that pick the server action, and passes it to the HttpQuery GET or POST helper.
 * The two picture methods either hand off to the plain post methods or open their own connection
 * to upload one file as multipart form data. Failures are caught inside each method, which then
 * returns an empty or partial list, or false.
 */
package com.almefen.service;

import android.util.Log;

import com.almefen.dto.ForumContent;
import com.almefen.dto.ForumListDto;
import com.almefen.dto.UserCommentDto;
import com.almefen.dto.UserThreadDto;
import com.almefen.util.HttpQuery;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumService {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static ForumService service;
	/**
	 * Maps server return codes, held as strings, to user-facing Chinese error messages; it is
	 * filled only when getInstance creates the instance.
	 */
	public static Map dataTypeMap = new HashMap();

	public static ForumService getInstance() {
		if (service == null) {
			// 服务器返回代码
			dataTypeMap.put("401", "抱歉，您没有权限查看这个话题或该话题不存在");
			dataTypeMap.put("501", "抱歉，您尚未输入标题或内容");
			dataTypeMap.put("502", "抱歉，您的标题超过 80 个字符修改标题长度");
			dataTypeMap.put("503", "抱歉，您的帖子超过 10000 个字符的限制");
			dataTypeMap.put("504", "抱歉，您的帖子小于 10 个字符的限制");
			dataTypeMap.put("505", "非法操作   缺少用户");
			dataTypeMap.put("506", "非法操作   缺少分类");
			service = new ForumService();
		}
		return service;
	}

	/**
	 * 获取帖子列表
	 * 
	 * @param task
	 * @return
	 */
	public List getForumList(Task task) {
		// The task's parameter map gets c=forum added before it is passed to the GET helper.
		Map dataMap = task.getTaskParam();
		dataMap.put("c", "forum");

		String data = HttpQuery.httpGetQuery("bbs.board.example", "mapi.php", dataMap);
		// Entries are appended as they are parsed, so a failure midway returns the threads read
		// before it, and a bad or empty response returns an empty list.
		List list = new LinkedList();
		try {
			JSONObject obj = new JSONObject(data);

			// tlist is read as text and that text is then parsed as an array.
			JSONArray array = new JSONArray(obj.getJSONObject("data").getString("tlist"));
			for (int i = 0; i < array.length(); i++) {
				String tid = array.getJSONObject(i).getString("tid");
				String author = array.getJSONObject(i).getString("author");
				String authorid = array.getJSONObject(i).getString("authorid");
				String subject = array.getJSONObject(i).getString("subject");
				String views = array.getJSONObject(i).getString("views");
				String replies = array.getJSONObject(i).getString("replies");
				String dbdateline = array.getJSONObject(i).getString("dbdateline");
				// Each getString throws when its key is absent, which jumps to the catch and ends
				// parsing, so these two reads still require the fields even though their values
				// are dropped.
				array.getJSONObject(i).getString("dblastpost");
				array.getJSONObject(i).getString("lastposter");
				String hasPic = array.getJSONObject(i).getString("attachment");

				ForumListDto dto = new ForumListDto();
				dto.setId(tid);
				dto.setUser(author);
				// The avatar URL is built from the author id; for example, authorid 42 gives the
				// query uid=42&size=middle.
				dto.setPic("http://member.board.example/avatar.php?uid=" + authorid + "&size=middle");
				dto.setReplyNumber(replies);
				dto.setTime(dbdateline);
				dto.setTitle(subject);
				dto.setHasPic(hasPic);
				dto.setViews(views);

				list.add(dto);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 获取帖子详情列表
	 * 
	 * @param task
	 * @return
	 */
	public Map getForumContentList(Task task) {
		// Holds two keys: data, the list of ForumContent, and page, the page number as a string.
		Map returnData = new HashMap();
		Map dataMap = task.getTaskParam();

		dataMap.put("c", "forum");
		dataMap.put("m", "thread");

		List list = new ArrayList();
		String data = HttpQuery.httpGetQuery("bbs.board.example", "mapi.php", dataMap);
		// Stays 0 if parsing fails before the page field is read, so the caller then gets page "0"
		// with an empty list.
		int page = 0;
		try {
			JSONObject obj = new JSONObject(data);
			page = obj.getJSONObject("data").getInt("page");
			JSONArray array = new JSONArray(obj.getJSONObject("data").getString("plist"));
			for (int i = 0; i < array.length(); i++) {
				ForumContent content = new ForumContent();
				String pid = array.getJSONObject(i).getString("pid");
				String tid = array.getJSONObject(i).getString("tid");
				String author = array.getJSONObject(i).getString("author");
				String authorid = array.getJSONObject(i).getString("authorid");
				String dateline = array.getJSONObject(i).getString("dbdateline");
				String subject = array.getJSONObject(i).getString("subject");
				String message = array.getJSONObject(i).getString("message");
				String avatar = "http://member.board.example/avatar.php?uid=" + authorid + "&size=middle";

				content.setPid(pid);
				content.setTid(tid);
				content.setAuthor(author);
				content.setAuthorid(authorid);
				content.setDateline(dateline);
				content.setSubject(subject);
				content.setMessage(message);
				content.setAvatar(avatar);

				list.add(content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both keys are set even after a failure, so callers can read them without null checks on
		// the map entries.
		returnData.put("data", list);
		returnData.put("page", String.valueOf(page));

		return returnData;
	}

	/**
	 * 发表新帖子
	 * 
	 * @param task
	 * @return
	 */
	public boolean newSubject(Task task) {
		// Remains false unless the server answers with code "1".
		boolean bt = false;

		Map dataMap = task.getTaskParam();
		// a=new with m=post selects creating a thread; the parameters themselves come from the
		// task.
		dataMap.put("a", "new");
		dataMap.put("m", "post");

		String data = HttpQuery.httpPostQuest("bbs.board.example", "mapi.php", dataMap);

		try {
			JSONObject obj = new JSONObject(data);
			String code = obj.getString("code");
			// Only code "1" (after trimming spaces) counts as success; any other code, a missing
			// code or an unparsable reply gives false.
			if (code != null && code.trim().equals("1")) {
				bt = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bt;
	}

	/**
	 * 回复帖子
	 * 
	 * @param task
	 * @return
	 */
	public boolean reSubject(Task task) {
		boolean bt = false;

		Map dataMap = task.getTaskParam();
		// Same request as newSubject except a=reply, so the task must carry the reply target in
		// its own parameters.
		dataMap.put("a", "reply");
		dataMap.put("m", "post");

		String data = HttpQuery.httpPostQuest("bbs.board.example", "mapi.php", dataMap);
		try {
			JSONObject obj = new JSONObject(data);
			String code = obj.getString("code");
			if (code != null && code.trim().equals("1")) {
				bt = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bt;
	}

	/**
	 * 获取个人发表的帖子列表
	 * 
	 * @param task
	 * @return
	 */
	public List getUserThread(Task task) {
		List list = new LinkedList();

		Map dataMap = task.getTaskParam();
		// m=viewthread with no type returns the user's threads; getUserCommentList sends the same
		// request with type=reply.
		dataMap.put("m", "viewthread");
		String data = HttpQuery.httpPostQuest("bbs.board.example", "mapi.php", dataMap);
		try {
			JSONObject object = new JSONObject(data);
			// list is taken directly as a JSON array, unlike getForumList, which parses tlist from
			// text.
			JSONArray array = object.getJSONObject("data").getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				// object is reused for each element because the outer response is no longer needed
				// once the array is taken.
				object = array.getJSONObject(i);
				UserThreadDto dto = new UserThreadDto();
				dto.setTid(object.getString("tid"));
				dto.setAuthor(object.getString("author"));
				dto.setAuthorid(object.getString("authorid"));
				dto.setDateline(object.getString("dateline"));
				dto.setLastpostTime(object.getString("lastpost"));
				dto.setLastposter(object.getString("lastposter"));
				dto.setViews(object.getString("views"));
				dto.setSubject(object.getString("subject"));
				dto.setReplies(object.getString("replies"));
				dto.setFid(object.getString("fid"));
				dto.setForumname(object.getString("forumname"));

				list.add(dto);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 获取个人发表的评论列表
	 * 
	 * @param task
	 * @return
	 */
	public List getUserCommentList(Task task) {
		List list = new LinkedList();

		Map dataMap = task.getTaskParam();
		dataMap.put("m", "viewthread");
		// type=reply switches the same viewthread request to the user's replies.
		dataMap.put("type", "reply");
		String data = HttpQuery.httpPostQuest("bbs.board.example", "mapi.php", dataMap);
		try {
			JSONObject object = new JSONObject(data);
			JSONArray array = object.getJSONObject("data").getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				object = array.getJSONObject(i);

				UserCommentDto dto = new UserCommentDto();
				dto.setTid(object.getString("tid"));
				dto.setMessage(object.getString("message"));
				dto.setAuthorid(object.getString("authorid"));
				dto.setDateline(object.getString("dateline"));
				dto.setLastpostTime(object.getString("lastpost"));
				dto.setLastposter(object.getString("lastposter"));
				dto.setViews(object.getString("views"));
				dto.setSubject(object.getString("subject"));
				dto.setReplies(object.getString("replies"));
				dto.setFid(object.getString("fid"));
				dto.setForumname(object.getString("forumname"));
				System.out.println(dto.getDateline());
				list.add(dto);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 发表新帖子(带图片)
	 * 
	 * @param task
	 * @return
	 */
	public boolean sendNewSubjectWithPic(Task task) {
		// Concatenating with "" turns a missing key into the text "null" instead of throwing.
		String uid = "" + task.getTaskParam().get("uid");
		String username = "" + task.getTaskParam().get("username");
		String fid = "" + task.getTaskParam().get("fid");
		String subject = "" + task.getTaskParam().get("subject");
		String message = "" + task.getTaskParam().get("message");
		// 图片地址
		String srcPath = (String) task.getTaskParam().get("srcPath");

		if (srcPath == null) {
			// Removing the key keeps it from being sent along with the plain post.
			task.getTaskParam().remove("srcPath");
			return newSubject(task);
		} else {

			String urlStr = "http://bbs.board.example/mapi.php?m=post&a=new&uid={uid}&username={username}&fid={fid}&subject={subject}&message={message}";
			// uid and fid go in unencoded; subject, message and username are URL-encoded first, so
			// braces in user text become %7B and %7D and cannot match a later placeholder.
			urlStr = urlStr.replace("{uid}", uid).replace("{fid}", fid).replace("{subject}", URLEncoder.encode(subject))
					.replace("{message}", URLEncoder.encode(message)).replace("{username}", URLEncoder.encode(username));

			String end = "\r\n";
			String twoHyphens = "--";
			try {
				// Must be the same string as in the Content-Type header and in the delimiters
				// written below, or the server cannot split the parts.
				String boundary = "******";
				URL url = new URL(urlStr);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				// Sends the body in 131072-byte chunks instead of buffering it to learn its length
				// first.
				httpURLConnection.setChunkedStreamingMode(128 * 1024);// 128K
				// 允许输入输出流
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				// 使用POST方法
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
				// The 5000 ms limit applies to connecting only.
				httpURLConnection.setConnectTimeout(5000);
				httpURLConnection.setRequestProperty("URIEncoding", "GBK");

				DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
				/* file info */
				dos.writeBytes(twoHyphens + boundary + end);
				// The filename is the text after the last slash: "/sdcard/pic/a.jpg" gives
				// "a.jpg"; with no slash, lastIndexOf returns -1, so substring(0) keeps the whole
				// path.
				dos.writeBytes("Content-Disposition: form-data; " + "name=\"Filedata\"; filename=\"" + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);
				dos.writeBytes(end);
				/* file */
				FileInputStream fis = new FileInputStream(srcPath);
				byte[] buffer = new byte[8192]; // 8k
				int count = 0;
				// Copies the file in 8192-byte reads until read returns -1, writing only the bytes
				// read each time.
				while ((count = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, count);
				}
				fis.close();
				dos.writeBytes(end);
				// The closing delimiter is "--" + boundary + "--", which marks the end of the
				// single Filedata part.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.close();
				// Getting the input stream completes the request; only the first line of the reply
				// is read, so the JSON must fit on one line.
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String result = br.readLine();
				Log.i("s", result);

				dos.close();
				is.close();
				// Same success rule as newSubject; any exception above returns false.
				return new JSONObject(result).getString("code").trim().equals("1");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * 发表新的评论(带图片)
	 * 
	 * @param task
	 * @return
	 */
	public boolean reSubjectWithPic(Task task) {
		String uid = "" + task.getTaskParam().get("uid");
		String username = "" + task.getTaskParam().get("username");
		String tid = "" + task.getTaskParam().get("tid");
		String message = "" + task.getTaskParam().get("message");
		// 图片地址
		String srcPath = (String) task.getTaskParam().get("srcPath");

		if (srcPath == null) {
			// Without a picture, the plain reSubject post is used after dropping the key.
			task.getTaskParam().remove("srcPath");
			return reSubject(task);
		} else {

			// Same multipart upload as sendNewSubjectWithPic, but with a=reply and tid in place of
			// fid and subject.
			String urlStr = "http://bbs.board.example/mapi.php?m=post&a=reply&uid={uid}&username={username}&tid={tid}&message={message}";
			urlStr = urlStr.replace("{uid}", uid).replace("{tid}", tid).replace("{message}", URLEncoder.encode(message)).replace("{username}", URLEncoder.encode(username));

			String end = "\r\n";
			String twoHyphens = "--";
			try {
				String boundary = "******";
				URL url = new URL(urlStr);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setChunkedStreamingMode(128 * 1024);// 128K
				// 允许输入输出流
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				// 使用POST方法
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
				httpURLConnection.setConnectTimeout(5000);
				httpURLConnection.setRequestProperty("URIEncoding", "GBK");

				DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
				/* file info */
				dos.writeBytes(twoHyphens + boundary + end);
				dos.writeBytes("Content-Disposition: form-data; " + "name=\"Filedata\"; filename=\"" + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);
				dos.writeBytes(end);
				/* file */
				FileInputStream fis = new FileInputStream(srcPath);
				byte[] buffer = new byte[8192]; // 8k
				int count = 0;
				while ((count = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, count);
				}
				fis.close();
				dos.writeBytes(end);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.close();
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String result = br.readLine();
				Log.i("s", result);

				dos.close();
				is.close();
				return new JSONObject(result).getString("code").trim().equals("1");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

}

/*
 * A replacement for the servers the app calls, for runs and tests on this machine: the shop server
 * (shop.qcfw.example), the forum (mapi.php on bbs.forum.example and bbs.board.example, section icons, avatars
 * on member.board.example) and the feedback server (feedback.dramenia.example). It listens on 127.0.0.1:80
 * (stubs/hosts maps the names there), keeps its state in memory, seeded from a data file (stubs/data/example.json),
 * and answers each request from that state by the rules the app's code shows (codes of UserService, ForumService).
 * JDK HttpServer and org.json only, no android classes: Robolectric's class loader may load it.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	private static AppServer running;

	static class User { int uid; String username, password, email; }
	static class Section { int fid, fup; String name; }
	static class Topic { int tid, fid, views; String subject; List<Post> posts = new ArrayList<>(); }
	static class Post { int pid, aid, authorid; Topic topic; String dateline, message; byte[] picture; }
	static class Merchant { int version; Map<String, String> fields = new LinkedHashMap<>(); }
	static class Review { String shopId, user, time, content; }

	/** A stored correction (wanshan), new merchant (addshop) or feedback item: its fields, and a correction's picture. */
	public static class Entry {
		public final Map<String, String> fields;
		public final byte[] picture;
		Entry(Map<String, String> fields, byte[] picture) { this.fields = fields; this.picture = picture; }
	}

	private static final String[] MERCHANT_FIELDS = { "shopId", "name", "address", "tel", "region", "img", "lat", "lon" };
	private static final Pattern ICON = Pattern.compile("/static/forumimg/f(\\d+)\\.jpg");
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

	private final String dataFile;
	private final HttpServer http;
	private int version, lastPid, lastAid;
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<Integer, Section> sections = new LinkedHashMap<>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<>();
	private final Map<Integer, Post> attachments = new HashMap<>();
	private final Map<String, Merchant> merchants = new TreeMap<>();
	private final List<Review> reviews = new ArrayList<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final List<String> censor = new ArrayList<>(), bannedDomains = new ArrayList<>();
	private final Map<String, List<Entry>> stored = new HashMap<>();

	/** Starts the server on 127.0.0.1:80 seeded from the data file; a second call returns the running one. */
	public static synchronized AppServer start(String dataFile) {
		try {
			if (running == null) running = new AppServer(dataFile);
			return running;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot start the server replacement on 127.0.0.1:80", e);
		}
	}

	public synchronized void stop() {
		http.stop(0);
		synchronized (AppServer.class) {
			if (running == this) running = null;
		}
	}

	/** Forgets all changes: the state is seeded again from the data file. */
	public synchronized void reset() throws IOException {
		load();
	}

	/** What was stored by "wanshan", "addshop" or "feedback", oldest first. */
	public synchronized List<Entry> stored(String kind) {
		return new ArrayList<>(stored.getOrDefault(kind, new ArrayList<>()));
	}

	private AppServer(String dataFile) throws IOException {
		this.dataFile = dataFile;
		load();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "AppServer"); t.setDaemon(true); return t; }));
		http.createContext("/", this::handle);
		http.start();
	}

	// ---- the seed ----
	private void load() throws IOException {
		JSONObject d;
		try {
			d = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile, e);
		}
		users.clear(); sections.clear(); topics.clear(); attachments.clear(); merchants.clear();
		reviews.clear(); images.clear(); censor.clear(); bannedDomains.clear(); stored.clear();
		lastPid = 0; lastAid = 0;
		version = d.optInt("version", 1);
		for (JSONObject o : list(d, "merchants")) {
			Merchant m = new Merchant();
			m.version = o.optInt("version", version);
			for (String f : MERCHANT_FIELDS) m.fields.put(f, o.optString(f, ""));
			merchants.put(m.fields.get("shopId"), m);
		}
		for (JSONObject o : list(d, "reviews")) {
			addReview(o.optString("shopId"), o.optString("user"), o.optString("time"), o.optString("content"));
		}
		for (JSONObject o : list(d, "users")) {
			addUser(o.optInt("uid"), o.optString("username"), o.optString("password"), o.optString("email"));
		}
		for (JSONObject o : list(d, "sections")) {
			Section s = new Section();
			s.fid = o.optInt("fid"); s.fup = o.optInt("fup"); s.name = o.optString("name");
			sections.put(s.fid, s);
		}
		for (JSONObject o : list(d, "threads")) {
			Topic t = new Topic();
			t.tid = o.optInt("tid"); t.fid = o.optInt("fid"); t.views = o.optInt("views"); t.subject = o.optString("subject");
			topics.put(t.tid, t);
			addPost(t, o.optInt("authorid"), o.optString("dateline"), o.optString("message"), seedPicture(o));
		}
		for (JSONObject o : list(d, "posts")) {
			addPost(topics.get(o.optInt("tid")), o.optInt("authorid"), o.optString("dateline"), o.optString("message"),
					seedPicture(o));
		}
		JSONObject imgs = d.optJSONObject("images");
		for (Iterator<String> i = imgs == null ? new ArrayList<String>().iterator() : imgs.keys(); i.hasNext();) {
			String key = i.next();
			images.put(key, Base64.getDecoder().decode(imgs.optString(key)));
		}
		JSONArray a = d.optJSONArray("censor"), b = d.optJSONArray("bannedEmailDomains");
		for (int i = 0; a != null && i < a.length(); i++) censor.add(a.optString(i).toLowerCase());
		for (int i = 0; b != null && i < b.length(); i++) bannedDomains.add(b.optString(i).toLowerCase());
	}

	private static List<JSONObject> list(JSONObject d, String key) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = d.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
		}
		return l;
	}

	private User addUser(int uid, String username, String password, String email) {
		User u = new User();
		u.uid = uid; u.username = username; u.password = password; u.email = email;
		users.put(uid, u);
		return u;
	}

	/** A seeded post with "picture": true has a generated picture as its attachment. */
	private byte[] seedPicture(JSONObject o) {
		return o.optBoolean("picture") ? png("post/" + (lastPid + 1)) : null;
	}

	private Post addPost(Topic t, int authorid, String dateline, String message, byte[] picture) {
		Post p = new Post();
		p.pid = ++lastPid; p.topic = t; p.authorid = authorid; p.dateline = dateline; p.message = message;
		p.picture = picture;
		if (picture != null) {
			p.aid = ++lastAid;
			attachments.put(p.aid, p);
		}
		t.posts.add(p);
		return p;
	}

	private void addReview(String shopId, String user, String time, String content) {
		Review r = new Review();
		r.shopId = shopId; r.user = user; r.time = time; r.content = content;
		reviews.add(r);
	}

	// ---- HTTP: routed by the Host header and the path ----
	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			Object answer;
			synchronized (this) {
				answer = route(host, ex.getRequestURI().getPath(), "POST".equals(ex.getRequestMethod()), q, body, type);
			}
			if (answer == null) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof byte[]) {
				byte[] b = (byte[]) answer;
				send(ex, 200, b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png", b);
			} else {
				send(ex, 200, answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
						answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	/** The answer: a String, a JSON object or array, image bytes, or null for an unknown request (404). */
	private Object route(String host, String path, boolean post, Map<String, String> q, byte[] body, String type)
			throws JSONException {
		switch (host) {
		case "bbs.forum.example":
		case "bbs.board.example":
			if (path.equals("/mapi.php")) {
				Map<String, String> p = new HashMap<>(q);
				boolean multipart = type.startsWith("multipart/form-data");
				if (post && !multipart) p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
				return mapi(p, multipart ? filedata(body, type) : null);
			}
			Matcher m = ICON.matcher(path);
			if (!post && m.matches() && sections.containsKey(toInt(m.group(1), -1))) {
				return image("forumimg/f" + m.group(1) + ".jpg");
			}
			Post a = attachments.get(toInt(q.get("aid"), -1));
			return !post && path.equals("/attachment.php") && a != null ? a.picture : null;
		case "member.board.example":
			User u = users.get(toInt(q.get("uid"), -1));
			return !post && path.equals("/avatar.php") && u != null ? image("avatar/" + u.uid) : null;
		case "shop.qcfw.example":
			return shop(path, post, q, body);
		case "feedback.dramenia.example":
			return post && path.equals("/feedback") ? feedback(body) : null;
		default:
			return null;
		}
	}

	// ---- forum: mapi.php ----
	private Object mapi(Map<String, String> p, byte[] picture) throws JSONException {
		String c = p.getOrDefault("c", ""), m = p.getOrDefault("m", ""), a = p.getOrDefault("a", "");
		if (c.equals("user") && m.equals("login")) return login(p);
		if (c.equals("user") && m.equals("register")) return register(p);
		if (c.equals("forum") && m.equals("index")) return index();
		if (c.equals("forum") && m.isEmpty()) return threadList(p);
		if (c.equals("forum") && m.equals("thread")) return threadPosts(p);
		if (m.equals("post") && a.equals("new")) return newThread(p, picture);
		if (m.equals("post") && a.equals("reply")) return reply(p, picture);
		if (m.equals("viewthread")) return userList(p, "reply".equals(p.get("type")));
		return code("900");
	}

	/** By user name or e-mail address. */
	private JSONObject login(Map<String, String> p) throws JSONException {
		String name = p.getOrDefault("username", ""), password = p.getOrDefault("password", "");
		for (User u : users.values()) {
			if ((u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name)) && u.password.equals(password)) {
				return userData(u);
			}
		}
		return code("201");
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String name = p.getOrDefault("username", "").trim(), password = p.getOrDefault("password", "");
		String email = p.getOrDefault("email", "").trim(), domain = email.substring(email.indexOf('@') + 1).toLowerCase();
		int length = name.codePointCount(0, name.length()), uid = 0;
		if (length < 3) return code("107");
		if (length > 15) return code("108");
		if (name.matches(".*[\\s'\"<>\\\\&,%*#].*")) return code("101");
		for (String word : censor) {
			if (name.toLowerCase().contains(word)) return code("102");
		}
		for (User u : users.values()) {
			if (u.username.equalsIgnoreCase(name)) return code("103");
		}
		if (password.isEmpty() || password.matches(".*[\\s'\"\\\\].*")) return code("109");
		if (!EMAIL.matcher(email).matches()) return code("104");
		if (bannedDomains.contains(domain)) return code("105");
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) return code("106");
			uid = Math.max(uid, u.uid);
		}
		return userData(addUser(uid + 1, name, password, email));
	}

	private JSONObject userData(User u) throws JSONException {
		return code("1").put("data", obj("uid", u.uid, "username", u.username, "email", u.email));
	}

	private JSONObject index() throws JSONException {
		String today = now("yyyy-MM-dd");
		JSONArray data = new JSONArray();
		for (Section s : sections.values()) {
			int threads = 0, posts = 0, todayposts = 0;
			for (Topic t : topics.values()) {
				if (t.fid != s.fid) continue;
				threads++;
				posts += t.posts.size();
				for (Post p : t.posts) todayposts += p.dateline.startsWith(today) ? 1 : 0;
			}
			data.put(obj("fid", s.fid, "fup", s.fup, "name", s.name, "threads", threads, "posts", posts,
					"todayposts", todayposts));
		}
		return code("1").put("data", data);
	}

	/** Threads of a section, newest first, 20 a page. */
	private JSONObject threadList(Map<String, String> p) throws JSONException {
		Section s = sections.get(toInt(p.get("fid"), -1));
		if (s == null) return code("506");
		List<Topic> all = new ArrayList<>();
		for (Topic t : topics.values()) {
			if (t.fid == s.fid) all.add(t);
		}
		all.sort(Comparator.comparing((Topic t) -> t.posts.get(0).dateline).thenComparingInt(t -> t.tid).reversed());
		JSONArray tlist = new JSONArray();
		for (Topic t : page(all, p, 20)) tlist.put(info(t));
		return code("1").put("data", new JSONObject().put("page", page(p)).put("tlist", tlist));
	}

	/** Posts of a thread in order, 10 a page; opening it (page 1) counts a view. */
	private JSONObject threadPosts(Map<String, String> p) throws JSONException {
		Topic t = topics.get(toInt(p.get("tid"), -1));
		if (t == null) return code("401");
		if (page(p) == 1) t.views++;
		JSONArray plist = new JSONArray();
		for (Post post : page(t.posts, p, 10)) {
			String message = post.message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\n", "<br />");
			if (post.picture != null) {
				message += "<br /><img src=\"http://bbs.board.example/attachment.php?aid=" + post.aid + "\" />";
			}
			plist.put(obj("pid", post.pid, "tid", t.tid, "author", name(post.authorid), "authorid", post.authorid,
					"dbdateline", post.dateline, "subject", post == t.posts.get(0) ? t.subject : "", "message", message,
					"attachment", post.picture == null ? 0 : 1));
		}
		return code("1").put("data", new JSONObject().put("page", page(p)).put("plist", plist));
	}

	private JSONObject newThread(Map<String, String> p, byte[] picture) throws JSONException {
		User u = users.get(toInt(p.get("uid"), -1));
		Section s = sections.get(toInt(p.get("fid"), -1));
		String subject = p.getOrDefault("subject", "").trim(), message = p.getOrDefault("message", "");
		if (u == null) return code("505");
		if (s == null) return code("506");
		if (subject.isEmpty() || message.trim().isEmpty() && picture == null) return code("501");
		if (subject.codePointCount(0, subject.length()) > 80) return code("502");
		if (message.length() > 10000) return code("503");
		Topic t = new Topic();
		for (int tid : topics.keySet()) t.tid = Math.max(t.tid, tid);
		t.tid++; t.fid = s.fid; t.subject = subject;
		topics.put(t.tid, t);
		Post post = addPost(t, u.uid, now("yyyy-MM-dd HH:mm"), message, picture);
		return code("1").put("data", obj("tid", t.tid, "pid", post.pid));
	}

	private JSONObject reply(Map<String, String> p, byte[] picture) throws JSONException {
		User u = users.get(toInt(p.get("uid"), -1));
		Topic t = topics.get(toInt(p.get("tid"), -1));
		String message = p.getOrDefault("message", "");
		if (u == null) return code("505");
		if (t == null) return code("401");
		if (message.trim().isEmpty() && picture == null) return code("501");
		if (message.length() > 10000) return code("503");
		Post post = addPost(t, u.uid, now("yyyy-MM-dd HH:mm"), message, picture);
		return code("1").put("data", obj("tid", t.tid, "pid", post.pid));
	}

	/** A user's threads, or (replies) the user's replies with their threads' fields; newest first, 10 a page. */
	private JSONObject userList(Map<String, String> p, boolean replies) throws JSONException {
		User u = users.get(toInt(p.get("uid"), -1));
		if (u == null) return code("505");
		List<Post> all = new ArrayList<>();
		for (Topic t : topics.values()) {
			for (Post post : replies ? t.posts.subList(1, t.posts.size()) : t.posts.subList(0, 1)) {
				if (post.authorid == u.uid) all.add(post);
			}
		}
		all.sort(Comparator.comparing((Post x) -> x.dateline).thenComparingInt(x -> x.pid).reversed());
		JSONArray list = new JSONArray();
		for (Post post : page(all, p, 10)) {
			JSONObject o = info(post.topic);
			if (replies) {
				o.put("pid", "" + post.pid).put("authorid", "" + post.authorid).put("message", post.message)
						.put("dateline", post.dateline);
			}
			list.put(o);
		}
		return code("1").put("data", new JSONObject().put("page", page(p)).put("list", list));
	}

	/** The fields of a thread that the thread list and the user's lists read. */
	private JSONObject info(Topic t) throws JSONException {
		Post first = t.posts.get(0), last = t.posts.get(t.posts.size() - 1);
		boolean picture = false;
		for (Post p : t.posts) picture |= p.picture != null;
		return obj("tid", t.tid, "fid", t.fid, "forumname", sections.get(t.fid).name, "subject", t.subject,
				"author", name(first.authorid), "authorid", first.authorid, "views", t.views, "replies", t.posts.size() - 1,
				"dateline", first.dateline, "dbdateline", first.dateline, "lastpost", last.dateline, "dblastpost",
				last.dateline, "lastposter", name(last.authorid), "attachment", picture ? 2 : 0);
	}

	private String name(int uid) {
		return users.containsKey(uid) ? users.get(uid).username : "";
	}

	// ---- shop server ----
	private Object shop(String path, boolean post, Map<String, String> q, byte[] body) throws JSONException {
		Map<String, String> form = new HashMap<>(q);
		if (post && !path.equals("/wanshan")) form.putAll(parse(new String(body, StandardCharsets.UTF_8)));
		if (!post && path.startsWith("/pic/")) {
			String name = path.substring(5);
			boolean known = name.equals("nopic.jpg") || name.equals("nopic.gif") || images.containsKey("pic/" + name);
			for (Merchant m : merchants.values()) known |= name.equals(m.fields.get("img"));
			return known ? image("pic/" + name) : null;
		} else if (!post && path.equals("/version")) {
			return String.valueOf(version);
		} else if (!post && path.equals("/update")) {
			JSONArray a = new JSONArray();
			for (Merchant m : merchants.values()) {
				if (m.version > toInt(q.get("version"), 0)) a.put(new JSONObject(m.fields));
			}
			return a;
		} else if (!post && path.equals("/pingjiaselect")) {
			List<Review> found = new ArrayList<>();
			String from = q.getOrDefault("timefrom", "3000");
			for (Review r : reviews) {
				if (r.shopId.equals(q.get("shopId")) && r.time.compareTo(from) < 0) found.add(r);
			}
			found.sort(Comparator.comparing((Review r) -> r.time).reversed());
			JSONArray a = new JSONArray();
			for (Review r : found.subList(0, Math.min(20, found.size()))) {
				a.put(obj("user", r.user, "time", r.time, "content", r.content));
			}
			return a;
		} else if (post && path.equals("/pingjia")) {
			String content = form.getOrDefault("content", "").trim();
			if (content.isEmpty() || !merchants.containsKey(form.get("shopId"))) return "0";
			addReview(form.get("shopId"), form.getOrDefault("user", ""), now("yyyy-MM-dd HH:mm:ss"), content);
			return "1";
		} else if (post && path.equals("/addshop")) {
			return store("addshop", form, null, !form.getOrDefault("name", "").trim().isEmpty());
		} else if (post && path.equals("/wanshan")) {
			return store("wanshan", form, "1".equals(form.get("flag")) && body.length > 0 ? body : null,
					merchants.containsKey(form.get("shopId")) && !form.getOrDefault("name", "").trim().isEmpty());
		}
		return null;
	}

	private String store(String kind, Map<String, String> fields, byte[] picture, boolean valid) {
		if (!valid) return "0";
		stored.computeIfAbsent(kind, k -> new ArrayList<>()).add(new Entry(fields, picture));
		return "1";
	}

	// ---- feedback ----
	private String feedback(byte[] body) {
		Map<String, String> fields = new LinkedHashMap<>();
		try {
			JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
			for (Iterator<String> i = o.keys(); i.hasNext();) {
				String k = i.next();
				fields.put(k, o.optString(k));
			}
		} catch (JSONException e) {
			return "0";
		}
		return store("feedback", fields, null, true);
	}

	// ---- helpers ----
	private static JSONObject code(String code) throws JSONException {
		return new JSONObject().put("code", code);
	}

	/** A JSON object of key, value pairs, the values as strings (the app reads them with getString). */
	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], String.valueOf(kv[i + 1]));
		return o;
	}

	private static int page(Map<String, String> p) {
		return Math.max(1, toInt(p.get("page"), 1));
	}

	private static <T> List<T> page(List<T> all, Map<String, String> p, int size) {
		int from = (page(p) - 1) * size;
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	private static int toInt(String s, int otherwise) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return otherwise; }
	}

	private static String now(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> m = new HashMap<>();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			int i = kv.indexOf('=');
			if (kv.isEmpty()) continue;
			m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** The bytes of the multipart part named Filedata, or null. */
	private static byte[] filedata(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] separator = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0);
		while (pos >= 0) {
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int next = head < 0 ? -1 : indexOf(body, separator, head + 4);
			if (next < 0) return null;
			if (new String(body, pos, head - pos, StandardCharsets.ISO_8859_1).contains("name=\"Filedata\"")) {
				return next > head + 4 ? Arrays.copyOfRange(body, head + 4, next) : null;
			}
			pos = next + 2;
		}
		return null;
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer: for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (in[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/** The picture the data file gives for the key, else a generated one. */
	private byte[] image(String key) {
		return images.containsKey(key) ? images.get(key) : png(key);
	}

	/** A small 32x32 PNG, a checkerboard in a colour drawn from the key. */
	static byte[] png(String key) {
		int h = key.hashCode(), r = 64 + (h & 127), g = 64 + (h >> 8 & 127), b = 64 + (h >> 16 & 127);
		ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		for (int y = 0; y < 32; y++) {
			raw.write(0);
			for (int x = 0; x < 32; x++) {
				int light = (x / 8 + y / 8) % 2 == 0 ? 60 : 0;
				raw.write(r + light); raw.write(g + light); raw.write(b + light);
			}
		}
		try {
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
				z.write(raw.toByteArray());
			}
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, 32, 0, 0, 0, 32, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", deflated.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t); crc.update(data);
		d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
	}
}

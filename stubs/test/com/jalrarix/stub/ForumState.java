/*
 * The constructor turns the seed JSON into linked maps of users, forums, topics and polls, plus
 * message and favourite lists. It converts each agoMin offset into epoch seconds before now and
 * each picture's hex colour into a one-colour 160x120 PNG. call() resolves session_key to the
 * acting user and compares that user with the uid parameter to decide whether the call acts for
 * itself, then switches on the method parameter; unknown methods answer "0". Answers are JSON
 * strings or result codes, and lists are cut by page() with count defaulting to 20 and page
 * counting from 0. New users, topics, posts, messages and upload names take their ids from the
 * last* counters, so they follow the seeded ones, and stored uploads become URLs under UPLOADS.
 */
package com.jalrarix.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the forum server's state and its API (sh/mobile/bbs.php), which cannot be had here:
 * users, sessions, forums, threads, posts, favourites, messages, votes, feedback and uploads, kept
 * in memory and seeded from standin.json. Part of StandInServer.
 */
class ForumState {
	static final String UPLOADS = "http://mapi.bbs.example/uploads/";
	static final String FACES = "http://bbs.forum.example/images/smilies/";

	record Upload(String filename, byte[] data) {
	}

	static class User {
		int uid;
		String pass;
		JSONObject p; // the profile fields answered as they are
		final LinkedList<Integer> favThreads = new LinkedList<>(), favForums = new LinkedList<>();
	}

	static class Forum {
		int fid, fup;
		String name;
		boolean hot, recom, event, closed;
		JSONArray tags;
	}

	static class Post {
		int pid, tid, authorid;
		String subject, message, quote = "";
		long dateline;
	}

	static class Topic {
		int tid, fid, authorid, views, digest, highlight, power;
		boolean top;
		String subject, typeid, attachment = "";
		long dateline;
		final List<Post> posts = new ArrayList<>();
	}

	static class Poll {
		int tid;
		boolean mult;
		final List<String> options = new ArrayList<>();
		final Map<Integer, Set<Integer>> votes = new LinkedHashMap<>();
	}

	static class Msg {
		int pmid, from, to;
		String message;
		long dateline;
		boolean isnew = true;
	}

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Forum> forums = new LinkedHashMap<>();
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final Map<Integer, Poll> polls = new LinkedHashMap<>();
	final List<Msg> msgs = new ArrayList<>();
	final List<String> feedback = new ArrayList<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<String, Long> deviceRegs = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	private final JSONObject data;
	private int lastUid, lastTid, lastPid, lastPmid, lastUpload;

	ForumState(JSONObject d) throws JSONException {
		data = d;
		long now = now();
		JSONObject pics = d.getJSONObject("pictures");
		for (Iterator<String> it = pics.keys(); it.hasNext();) {
			String n = it.next();
			uploads.put(n, png(Integer.parseInt(pics.getString(n), 16)));
		}
		for (JSONObject o : each(d.getJSONArray("users"))) {
			User u = new User();
			u.uid = o.getInt("uid");
			u.pass = (String) o.remove("password");
			o.put("avatar", UPLOADS + o.optString("avatar", "avatar.png"));
			o.put("regdate", now - 60 * o.optLong("regAgoMin"));
			o.remove("regAgoMin");
			u.p = o;
			users.put(u.uid, u);
			lastUid = Math.max(lastUid, u.uid);
		}
		for (JSONObject o : each(d.getJSONArray("forums"))) {
			Forum f = new Forum();
			f.fid = o.getInt("fid");
			f.fup = o.getInt("fup");
			f.name = o.getString("name");
			f.hot = o.optInt("hot") == 1;
			f.recom = o.optInt("recom") == 1;
			f.event = o.optInt("event") == 1;
			f.closed = o.optInt("closed") == 1;
			f.tags = o.has("tags") ? o.getJSONArray("tags") : new JSONArray();
			forums.put(f.fid, f);
		}
		for (JSONObject o : each(d.getJSONArray("threads"))) {
			Topic t = new Topic();
			t.tid = o.getInt("tid");
			t.fid = o.getInt("fid");
			t.typeid = o.optString("typeid");
			t.subject = o.getString("subject");
			t.top = o.optInt("top") == 1;
			t.views = o.optInt("views");
			t.digest = o.optInt("digest");
			t.highlight = o.optInt("highlight");
			t.power = o.optInt("power");
			List<JSONObject> ps = each(o.getJSONArray("posts"));
			t.authorid = ps.get(0).getInt("authorid");
			t.dateline = now - 60 * ps.get(0).getLong("agoMin");
			String pic = o.has("pic") ? UPLOADS + o.getString("pic") : null;
			if (pic != null)
				t.attachment = pic;
			for (JSONObject p : ps)
				addPost(t, p.getInt("authorid"), p == ps.get(0) ? t.subject : "",
						html(p.getString("message")) + (p == ps.get(0) ? img(pic) : ""), now - 60 * p.getLong("agoMin"));
			topics.put(t.tid, t);
			lastTid = Math.max(lastTid, t.tid);
		}
		for (JSONObject o : each(d.getJSONArray("polls"))) {
			Poll p = new Poll();
			p.tid = o.getInt("tid");
			p.mult = o.optInt("ismult") == 1;
			for (int i = 0; i < o.getJSONArray("options").length(); i++)
				p.options.add(o.getJSONArray("options").getString(i));
			JSONObject v = o.has("votes") ? o.getJSONObject("votes") : new JSONObject();
			for (Iterator<String> it = v.keys(); it.hasNext();) {
				String voter = it.next();
				Set<Integer> oids = new LinkedHashSet<>();
				for (int i = 0; i < v.getJSONArray(voter).length(); i++)
					oids.add(v.getJSONArray(voter).getInt(i));
				p.votes.put(Integer.parseInt(voter), oids);
			}
			polls.put(p.tid, p);
		}
		for (JSONObject o : each(d.getJSONArray("favs"))) {
			User u = users.get(o.getInt("uid"));
			for (int i = 0; i < o.getJSONArray("forums").length(); i++)
				u.favForums.add(o.getJSONArray("forums").getInt(i));
			for (int i = 0; i < o.getJSONArray("threads").length(); i++)
				u.favThreads.add(o.getJSONArray("threads").getInt(i));
		}
		for (JSONObject o : each(d.getJSONArray("messages")))
			addMsg(o.getInt("from"), o.getInt("to"), o.getString("message"), now - 60 * o.getLong("agoMin"));
	}

	/** Answers one API call; q holds the decoded parameters, files the uploaded file parts. */
	String call(Map<String, String> q, Map<String, Upload> files) throws JSONException {
		User me = users.get(sessions.get(q.get("session_key")));
		int uid = num(q.get("uid")), count = num(q.get("count")), page = num(q.get("page"));
		if (count <= 0)
			count = 20;
		User who = users.get(uid);
		boolean self = me != null && me == who; // the call acts for the session's own user
		User viewer = who != null ? who : me;
		String type = q.getOrDefault("type", ""), k = q.get("k");
		Topic t = topics.get(num(q.getOrDefault("tid", q.get("threadid"))));
		switch (q.getOrDefault("method", "")) {
		case "forum.getSlide":
			return threads(all(x -> !x.attachment.isEmpty()), 5, 0, viewer);
		case "forum.getThreadByType":
			return threads(all("img".equals(type) ? x -> !x.attachment.isEmpty()
					: "event".equals(type) ? x -> forums.get(x.fid).event : x -> true), count, page, viewer);
		case "forum.getForumByType":
			return forums(forums.values().stream().filter(f -> "hot".equals(type) ? f.hot : "recom".equals(type) && f.recom)
					.collect(Collectors.toList()), count, page, viewer);
		case "forum.getForum": {
			int fup = num(q.get("fup"));
			return forums(forums.values().stream().filter(f -> k != null ? f.fup != 0 && f.name.contains(k) : f.fup == fup)
					.collect(Collectors.toList()), count, page, viewer);
		}
		case "forum.getThread": {
			if (k != null)
				return threads(all(x -> x.subject.contains(k)
						|| !"title".equals(type) && x.posts.stream().anyMatch(p -> p.message.contains(k))), count, page, viewer);
			int fid = num(q.get("fid"));
			List<Topic> l = all(x -> x.fid == fid && (x.top || !"top".equals(type)));
			l.sort(Comparator.comparingLong((Topic x) -> last(x).dateline).reversed());
			return threads(l, count, page, viewer);
		}
		case "forum.getPostListByTid": {
			if (t == null)
				return new JSONObject().put("total", 0).put("posts", new JSONArray()).toString();
			t.views++;
			int start = num(q.get("startuid"));
			List<Post> ps = t.posts.stream().filter(p -> start == 0 || p.authorid == start).collect(Collectors.toList());
			JSONArray a = new JSONArray();
			for (Post p : page(ps, count, page))
				a.put(author(new JSONObject(), p.authorid).put("tid", "" + p.tid).put("pid", "" + p.pid).put("subject", p.subject)
						.put("message", p.message).put("position", "" + (t.posts.indexOf(p) + 1)).put("quote", p.quote)
						.put("dateline", p.dateline));
			return new JSONObject().put("total", Math.max(0, ps.size() - 1)).put("forum", forum(forums.get(t.fid), viewer))
					.put("isfav", viewer != null && viewer.favThreads.contains(t.tid) ? 1 : 0).put("posts", a).toString();
		}
		case "user.clientLogin": {
			User u = byName(q.get("username"));
			return u == null || !u.pass.equals(q.get("userpass")) ? "{\"result\":0}" : user(u, login(u)).toString();
		}
		case "user.clientRegister":
			return register(q.getOrDefault("username", "").trim(), q.getOrDefault("userpass", ""),
					q.getOrDefault("email", "").trim(), q.getOrDefault("deviceid", ""));
		case "user.getUserInfoById":
			return who == null ? "{\"result\":0}" : user(who, self ? q.get("session_key") : null).toString();
		case "user.getUserFavForum":
			return forums(who == null ? List.of() : who.favForums.stream().map(forums::get).collect(Collectors.toList()), count, page, viewer);
		case "user.getUserThread": {
			List<Topic> l = all(x -> x.posts.stream().anyMatch(p -> p.authorid == uid));
			l.sort(Comparator.comparingLong((Topic x) -> x.posts.stream().filter(p -> p.authorid == uid)
					.mapToLong(p -> p.dateline).max().getAsLong()).reversed());
			return threads(l, count, page, viewer);
		}
		case "user.getUserFavThread":
			return threads(who == null ? List.of() : who.favThreads.stream().map(topics::get).collect(Collectors.toList()), count, page, viewer);
		case "forum.addPost":
			return addPost(me, self, q, t, files.get("pic[]"));
		case "user.sendUserMsg": {
			String m = q.getOrDefault("message", "");
			if (!self || !users.containsKey(num(q.get("fuid"))) || m.isEmpty())
				return "0";
			addMsg(uid, num(q.get("fuid")), m, now());
			return "1";
		}
		case "user.getUserMsgList": { // page 0 holds the newest messages, oldest first
			JSONArray a = new JSONArray();
			List<Msg> c = conversation(uid, num(q.get("fuid")));
			int to = self ? Math.max(0, c.size() - Math.max(0, page) * count) : 0;
			for (Msg m : c.subList(Math.max(0, to - count), to)) {
				a.put(user(users.get(m.from), null).put("message", m.message).put("dateline", "" + m.dateline)
						.put("isnew", "" + m.isnew).put("pmid", "" + m.pmid));
				if (m.to == uid)
					m.isnew = false;
			}
			return a.toString();
		}
		case "user.getUserListByMsg": {
			Map<Integer, List<Msg>> byOther = new LinkedHashMap<>();
			for (int i = msgs.size() - 1; self && i >= 0; i--) {
				Msg m = msgs.get(i);
				if (m.from == uid || m.to == uid)
					byOther.computeIfAbsent(m.from == uid ? m.to : m.from, x -> new ArrayList<>()).add(m);
			}
			JSONArray a = new JSONArray();
			for (List<Msg> c : page(new ArrayList<>(byOther.values()), count, page)) {
				Msg m = c.get(0);
				a.put(user(users.get(m.from == uid ? m.to : m.from), null).put("lastmessage", m.message)
						.put("lasttime", "" + m.dateline).put("msgs", "" + c.size()));
			}
			return a.toString();
		}
		case "user.updateUserFavThread":
			return self && t != null ? fav(me.favThreads, t.tid, q.get("action")) : "0";
		case "user.updateUserFavForum":
			return self && forums.containsKey(num(q.get("fid"))) ? fav(me.favForums, num(q.get("fid")), q.get("action")) : "0";
		case "user.addFeedBack":
			feedback.add(uid + ": " + q.getOrDefault("message", ""));
			return "1";
		case "forum.getVoteThread": {
			List<Poll> l = polls.values().stream().sorted(Comparator.comparingLong((Poll p) -> topics.get(p.tid).dateline).reversed())
					.collect(Collectors.toList());
			JSONArray a = new JSONArray();
			for (Poll p : page(l, count, page)) {
				Set<Integer> mine = viewer == null ? null : p.votes.get(viewer.uid);
				JSONArray os = new JSONArray();
				for (int i = 1; i <= p.options.size(); i++) {
					final int oid = i;
					os.put(new JSONObject().put("oid", "" + oid).put("option", p.options.get(i - 1))
							.put("isvote", mine != null && mine.contains(oid) ? "1" : "0")
							.put("poll", "" + p.votes.values().stream().filter(s -> s.contains(oid)).count()));
				}
				a.put(thread(topics.get(p.tid), viewer).put("dateline", "" + topics.get(p.tid).dateline)
						.put("votes", "" + p.votes.size()).put("status", "1").put("ismult", p.mult ? "1" : "0")
						.put("isvote", mine != null ? "1" : "0").put("options", os));
			}
			return a.toString();
		}
		case "forum.addVote": {
			Poll p = t == null ? null : polls.get(t.tid);
			if (!self || p == null)
				return "0";
			if (p.votes.containsKey(uid))
				return "2";
			Set<Integer> oids = new LinkedHashSet<>();
			for (String s : q.getOrDefault("oids", "").split(","))
				if (num(s) >= 1 && num(s) <= p.options.size())
					oids.add(num(s));
			if (oids.isEmpty() || !p.mult && oids.size() > 1)
				return "0";
			p.votes.put(uid, oids);
			return "1";
		}
		case "user.getThreadStatusById":
			return t == null ? "{}" : thread(t, me).toString();
		case "user.updateUserInfo": {
			if (!self)
				return "";
			me.p.put("bio", q.getOrDefault("bio", ""));
			if (files.get("avatar") != null)
				me.p.put("avatar", store(files.get("avatar")));
			return "1";
		}
		case "user.deleteUserMsg":
			return self && msgs.removeAll(conversation(uid, num(q.get("fuid")))) ? "1" : "0";
		case "user.deleteMsgById":
			return self && msgs.removeIf(m -> m.pmid == num(q.get("pmid")) && (m.from == uid || m.to == uid)) ? "1" : "0";
		case "forum.getPicListByTid": {
			JSONArray a = new JSONArray();
			Pattern img = Pattern.compile("<img src=\"(" + Pattern.quote(UPLOADS) + "[^\"]+)\"");
			for (Post p : t == null ? List.<Post>of() : t.posts)
				for (Matcher m = img.matcher(p.message); m.find();)
					a.put(new JSONObject().put("attachment", m.group(1)));
			return a.toString();
		}
		case "user.getApiInfo":
			return new JSONObject().put("api_key", "android").put("v", "1.0").put("city", "SZ").toString();
		case "forum.getforumcanpost":
			return canPost(me, forums.get(num(q.get("fid")))) ? "1" : "0";
		case "user.clientLogout":
			sessions.remove(q.get("session_key"));
			return "1";
		case "forum.getonline":
			return "" + new LinkedHashSet<>(sessions.values()).size();
		case "forum.get_post_total":
			return t == null ? "0" : "" + (t.posts.size() - 1);
		default:
			return "0";
		}
	}

	private String register(String name, String pass, String email, String device) throws JSONException {
		int r = name.isEmpty() || pass.isEmpty() ? 0
				: name.length() < 2 || name.length() > 15 || name.matches(".*[\\s<>'\"&\\\\/%,*].*") ? 2
				: protectedName(name) ? 3
				: byName(name) != null ? 4
				: !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 5
				: users.values().stream().anyMatch(u -> email.equalsIgnoreCase(u.p.optString("email"))) ? 6
				: now() - deviceRegs.getOrDefault(device, Long.MIN_VALUE / 2) < data.optLong("regIntervalSec") ? 7 : 1;
		if (r != 1)
			return "{\"result\":" + r + "}";
		User u = new User();
		u.uid = ++lastUid;
		u.pass = pass;
		u.p = new JSONObject().put("uid", u.uid).put("username", name).put("email", email).put("groupid", data.getInt("regGroupid"))
				.put("credits", "0").put("points", "0").put("gender", "0").put("bday", "").put("bio", "").put("area", "")
				.put("power", 0).put("ismobile", 0).put("avatar", UPLOADS + "avatar.png").put("regdate", now());
		users.put(u.uid, u);
		deviceRegs.put(device, now());
		return user(u, login(u)).toString();
	}

	private String addPost(User me, boolean self, Map<String, String> q, Topic t, Upload pic) throws JSONException {
		String subject = q.getOrDefault("subject", "");
		boolean reply = q.containsKey("tid");
		Forum f = forums.get(reply ? (t == null ? -1 : t.fid) : num(q.get("fid")));
		if (!self || !canPost(me, f) || reply && t == null || !reply && subject.isEmpty())
			return "0";
		String url = pic == null ? null : store(pic);
		if (!reply) {
			t = new Topic();
			t.tid = ++lastTid;
			t.fid = f.fid;
			t.authorid = me.uid;
			t.subject = subject;
			t.typeid = q.getOrDefault("typeid", "");
			t.dateline = now();
			if (url != null)
				t.attachment = url;
			topics.put(t.tid, t);
		}
		Post p = addPost(t, me.uid, subject, html(q.getOrDefault("message", "")) + img(url), now());
		for (Post o : t.posts)
			if (q.containsKey("pid") && o.pid == num(q.get("pid")))
				p.quote = "<b>" + users.get(o.authorid).p.getString("username") + "</b>: " + o.message;
		return "1";
	}

	private Post addPost(Topic t, int authorid, String subject, String message, long dateline) {
		Post p = new Post();
		p.pid = ++lastPid;
		p.tid = t.tid;
		p.authorid = authorid;
		p.subject = subject;
		p.message = message;
		p.dateline = dateline;
		t.posts.add(p);
		return p;
	}

	private void addMsg(int from, int to, String message, long dateline) {
		Msg m = new Msg();
		m.pmid = ++lastPmid;
		m.from = from;
		m.to = to;
		m.message = message;
		m.dateline = dateline;
		msgs.add(m);
	}

	/** Keeps an uploaded file under a new name and answers its URL. */
	String store(Upload f) {
		String n = f.filename() == null ? "" : f.filename().toLowerCase();
		String name = "up" + (++lastUpload) + (n.matches(".*\\.(png|gif|jpe?g)") ? n.substring(n.lastIndexOf('.')) : ".jpg");
		uploads.put(name, f.data());
		return UPLOADS + name;
	}

	private boolean canPost(User u, Forum f) {
		return u != null && (u.p.optInt("groupid") != 8 || u.p.optInt("ismobile") == 1) && f != null && f.fup != 0 && !f.closed;
	}

	private String login(User u) {
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, u.uid);
		return key;
	}

	private User byName(String name) {
		return users.values().stream().filter(u -> u.p.optString("username").equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	private boolean protectedName(String name) throws JSONException {
		JSONArray a = data.getJSONArray("protectedNames");
		for (int i = 0; i < a.length(); i++)
			if (name.toLowerCase().contains(a.getString(i)))
				return true;
		return false;
	}

	private String fav(LinkedList<Integer> list, int id, String action) {
		list.remove(Integer.valueOf(id));
		if ("add".equals(action))
			list.addFirst(id);
		return "1";
	}

	private List<Msg> conversation(int a, int b) {
		return msgs.stream().filter(m -> m.from == a && m.to == b || m.from == b && m.to == a).collect(Collectors.toList());
	}

	private List<Topic> all(Predicate<Topic> p) {
		return topics.values().stream().filter(p).sorted(Comparator.comparingLong((Topic x) -> x.dateline).reversed())
				.collect(Collectors.toList());
	}

	private static Post last(Topic t) {
		return t.posts.get(t.posts.size() - 1);
	}

	private String threads(List<Topic> l, int count, int page, User viewer) throws JSONException {
		JSONArray a = new JSONArray();
		for (Topic t : page(l, count, page))
			a.put(thread(t, viewer));
		return a.toString();
	}

	JSONObject thread(Topic t, User viewer) throws JSONException {
		Forum f = forums.get(t.fid);
		String tag = "";
		for (int i = 0; i < f.tags.length(); i++)
			if (f.tags.getJSONObject(i).getString("typeid").equals(t.typeid))
				tag = f.tags.getJSONObject(i).getString("typename");
		String text = t.posts.get(0).message.replace("<br/>", " ").replaceAll("<[^>]*>", "").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&amp;", "&").trim();
		return author(new JSONObject(), t.authorid).put("tid", "" + t.tid).put("subject", t.subject).put("views", "" + t.views)
				.put("replies", "" + (t.posts.size() - 1)).put("attachment", t.attachment)
				.put("message", text.length() > 60 ? text.substring(0, 60) : text).put("tag", tag).put("fname", f.name)
				.put("dateline", t.dateline).put("digest", t.digest).put("highlight", t.highlight).put("power", t.power)
				.put("isfav", viewer != null && viewer.favThreads.contains(t.tid) ? 1 : 0).put("fid", t.fid);
	}

	private String forums(List<Forum> l, int count, int page, User viewer) throws JSONException {
		JSONArray a = new JSONArray();
		for (Forum f : page(l, count, page))
			a.put(forum(f, viewer));
		return a.toString();
	}

	private JSONObject forum(Forum f, User viewer) throws JSONException {
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		List<Topic> in = all(t -> under(t.fid, f.fid));
		return new JSONObject().put("fid", "" + f.fid).put("name", f.name).put("threads", "" + in.size())
				.put("posts", "" + in.stream().mapToInt(t -> t.posts.size()).sum())
				.put("todayposts", "" + in.stream().flatMap(t -> t.posts.stream()).filter(p -> p.dateline >= today).count())
				.put("haschild", forums.values().stream().anyMatch(c -> c.fup == f.fid) ? 1 : 0)
				.put("isfav", viewer != null && viewer.favForums.contains(f.fid) ? 1 : 0).put("tags", f.tags.length() == 0 ? null : f.tags); // a forum without tags sends none
	}

	private boolean under(int fid, int ancestor) {
		for (Forum f = forums.get(fid); f != null; f = forums.get(f.fup))
			if (f.fid == ancestor)
				return true;
		return false;
	}

	/** The user's fields; session_key only for the user's own login. */
	private JSONObject user(User u, String sessionKey) throws JSONException {
		JSONObject o = new JSONObject(u.p.toString()).put("uid", "" + u.uid).put("result", 1)
				.put("posts", topics.values().stream().flatMap(t -> t.posts.stream()).filter(p -> p.authorid == u.uid).count())
				.put("favthreads", u.favThreads.size()).put("favforums", u.favForums.size())
				.put("msgs", msgs.stream().filter(m -> m.to == u.uid && m.isnew).count())
				.put("lastpost", "" + topics.values().stream().flatMap(t -> t.posts.stream()).filter(p -> p.authorid == u.uid)
						.mapToLong(p -> p.dateline).max().orElse(0))
				.put("oltime", "0");
		return sessionKey == null ? o : o.put("session_key", sessionKey);
	}

	private JSONObject author(JSONObject o, int uid) throws JSONException {
		User u = users.get(uid);
		return o.put("authorid", uid).put("author", u.p.getString("username")).put("avatar", u.p.getString("avatar"));
	}

	static <T> List<T> page(List<T> l, int count, int page) {
		int from = Math.min(l.size(), Math.max(0, page) * count);
		return l.subList(from, Math.min(l.size(), from + count));
	}

	private static List<JSONObject> each(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** A post's text as the forum stores it: escaped, and each face code as the forum's face image. */
	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>")
				.replaceAll(":def(\\d\\d):", "<img src=\"" + FACES + "def$1.png\"/>");
	}

	private static String img(String url) {
		return url == null ? "" : "<br/><img src=\"" + url + "\"/>";
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** A small picture of one colour, for the seeded uploads. */
	static byte[] png(int rgb) {
		return png(rgb, 160, 120);
	}

	static byte[] png(int rgb, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}

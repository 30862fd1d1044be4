/*
 * Answers HTTP requests for several remote services from one in-memory server. start binds the
 * socket once and loads standin.json into ForumState. handle records each request and, under the
 * class lock, passes it to route, which picks a reply by Host and path. params fills in the query,
 * form or multipart fields that the forum call and weibo read. The static setters change refusal,
 * outage, heat and version for later requests until reset reloads the data; in any class loader
 * but the system one, each call is forwarded by reflection to the system copy, so all callers
 * share one server and one REQUESTS list.
 */
package com.jalrarix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the forum server (mapi.bbs.example, bbs.forum.example), the maker's update site
 * (m.forum.example) and the two weibo services (api.weibo.com, open.t.qq.com), none of which can be
 * had here. stubs/hosts points those names at 127.0.0.1, where this listens on port 80 and answers
 * by Host header and path. The forum's state lives in memory (ForumState), seeded from standin.json.
 * Run alone: mvn -q test-compile exec:java -Dexec.mainClass=com.jalrarix.stub.StandInServer
 * -Dexec.classpathScope=test
 */
public class StandInServer {
	private static final Charset GBK = Charset.forName("GBK");
	private static final String HTML = "text/html; charset=GBK", JSON = "application/json; charset=UTF-8";
	private static StandInServer instance;

	private ForumState state;
	private JSONObject data;
	private boolean refuseAuth, down;
	private int versionCode;
	private final Map<String, String> tokens = new HashMap<>(); // access token -> "sina" or "qq"
	private final Set<String> statuses = new HashSet<>(); // service + text already sent
	private int weiboIds;
	/** The requests since the last reset, each as its method and URI. */
	public static final List<String> REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in server on 127.0.0.1:80");
		Thread.currentThread().join();
	}

	/** Binds 127.0.0.1:80 once per JVM; later calls answer the same instance. */
	public static synchronized StandInServer start() {
		if (instance == null) {
			instance = new StandInServer();
			if (!routed("start", null, null)) {
				try {
					HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
					http.createContext("/", instance::handle);
					http.start();
				} catch (IOException e) {
					instance = null;
					throw new UncheckedIOException(e);
				}
				instance.load();
			}
		}
		return instance;
	}

	/** Back to the data file's state (and no refusal, the data file's version). */
	public static synchronized void reset() {
		if (!routed("reset", null, null) && instance != null)
			instance.load();
	}

	/** REQUESTS of the one server of the JVM. */
	@SuppressWarnings("unchecked")
	public static List<String> requests() throws ReflectiveOperationException {
		return (List<String>) Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader())
				.getField("REQUESTS").get(null);
	}

	/** When true the weibo services deny every authorization. */
	public static synchronized void setRefuseAuth(boolean refuse) {
		if (!routed("setRefuseAuth", boolean.class, refuse) && instance != null)
			instance.refuseAuth = refuse;
	}

	/** When true the forum answers as a server that is down: 503 and a page that is no JSON. */
	public static synchronized void setDown(boolean d) {
		if (!routed("setDown", boolean.class, d) && instance != null)
			instance.down = d;
	}

	/** Every forum counts as hot and every thread as pinned, so those lists run past one page. */
	public static synchronized void heatAndPin() {
		if (!routed("heatAndPin", null, null) && instance != null) {
			instance.state.forums.values().forEach(f -> f.hot = true);
			instance.state.topics.values().forEach(t -> t.top = true);
		}
	}

	/** The verCode the update site announces. */
	public static synchronized void setVersionCode(int code) {
		if (!routed("setVersionCode", int.class, code) && instance != null)
			instance.versionCode = code;
	}

	/**
	 * Under Robolectric each sandbox loads its own copy of this class; the one server of the JVM is
	 * the copy of the system class loader, so the other copies hand their calls to it.
	 */
	private static boolean routed(String name, Class<?> type, Object arg) {
		Class<?> home;
		try {
			home = Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return false;
		}
		if (home == StandInServer.class)
			return false;
		try {
			if (type == null)
				home.getMethod(name).invoke(null);
			else
				home.getMethod(name, type).invoke(null, arg);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private void load() {
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin.json") != null
				? StandInServer.class.getResourceAsStream("/standin.json") : new FileInputStream("stubs/data/standin.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			state = new ForumState(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		refuseAuth = down = false;
		versionCode = data.optInt("verCode", 1);
		tokens.clear();
		REQUESTS.clear();
		statuses.clear();
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			synchronized (StandInServer.class) {
				REQUESTS.add(x.getRequestMethod() + " " + x.getRequestURI());
				route(x, x.getRequestURI().getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, HTML, new byte[0]);
		} finally {
			x.close();
		}
	}

	private void route(HttpExchange x, String path) throws IOException, JSONException {
		String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
		Map<String, String> q = new HashMap<>();
		Map<String, ForumState.Upload> files = new HashMap<>();
		if (down && host.equals("mapi.bbs.example")) {
			send(x, 503, HTML, "<html><body>503 Service Unavailable</body></html>".getBytes(GBK));
		} else if (host.equals("mapi.bbs.example") && path.equals("/sh/mobile/bbs.php")) {
			params(x, GBK, q, files);
			send(x, 200, HTML, state.call(q, files).getBytes(GBK));
		} else if (host.equals("mapi.bbs.example") && state.uploads.containsKey(path.replace("/uploads/", ""))) {
			String n = path.toLowerCase();
			send(x, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg",
					state.uploads.get(path.replace("/uploads/", "")));
		} else if (host.equals("m.forum.example") && path.equals("/bbsm/ver.json")) {
			String name = versionCode == data.optInt("verCode", 1) ? data.optString("verName") : versionCode + ".0";
			send(x, 200, JSON, new JSONObject().put("verCode", versionCode).put("verName", name).put("apkname", "szbbs.apk")
					.toString().getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("m.forum.example") && path.equals("/bbsm/szbbs.apk")) {
			send(x, 200, "application/vnd.android.package-archive",
					"stand-in apk body\n".repeat(256).getBytes(StandardCharsets.US_ASCII));
		} else if (host.equals("m.forum.example") && path.equals("/bbs/recommend")) {
			params(x, StandardCharsets.UTF_8, q, files);
			send(x, 200, "text/html; charset=UTF-8", ("<html><head><title>应用推荐</title></head><body><h3>应用推荐</h3>"
					+ "<p>为 " + q.getOrDefault("id", "") + " 推荐</p><ul><li>同城生活助手</li><li>苏州公交查询</li></ul></body></html>")
					.getBytes(StandardCharsets.UTF_8));
		} else if (host.equals("bbs.forum.example") && path.matches("/images/smilies/def\\d\\d\\.png")) {
			// a face: a small picture of one colour, its own for each code
			send(x, 200, "image/png", ForumState.png(0xF0A000 + 0x30 * ForumState.num(path.replaceAll("\\D", "")), 24, 24));
		} else if (host.equals("bbs.forum.example") && path.equals("/showthread.php")) {
			params(x, GBK, q, files);
			ForumState.Topic t = state.topics.get(ForumState.num(q.get("threadid")));
			StringBuilder b = new StringBuilder("<html><body>");
			if (t != null) {
				b.append("<h3>").append(t.subject).append("</h3>");
				for (ForumState.Post p : t.posts)
					b.append("<p>").append(p.message).append("</p>");
			}
			send(x, t == null ? 404 : 200, HTML, b.append("</body></html>").toString().getBytes(GBK));
		} else if (host.equals("api.weibo.com") || host.equals("open.t.qq.com")) {
			params(x, StandardCharsets.UTF_8, q, files);
			weibo(x, host.equals("api.weibo.com"), path, q, files);
		} else {
			send(x, 404, HTML, new byte[0]);
		}
	}

	/** The two weibo services: authorize redirects with a token, posting checks token and repeats. */
	private void weibo(HttpExchange x, boolean sina, String path, Map<String, String> q, Map<String, ForumState.Upload> files)
			throws IOException, JSONException {
		String service = sina ? "sina" : "qq";
		// The real weibo authorize endpoints show a login and consent page and require a
		// client_id. This one ignores client_id, answers at once with a 302 to redirect_uri, and
		// grants or refuses only by the refuseAuth flag.
		if (path.equals(sina ? "/oauth2/authorize" : "/cgi-bin/oauth2/authorize")) {
			String token = service + UUID.randomUUID().toString().replace("-", ""), uid = "" + (1000 + tokens.size());
			if (!refuseAuth)
				tokens.put(token, service);
			x.getResponseHeaders().set("Location", q.getOrDefault("redirect_uri", "") + (refuseAuth
					? (sina ? "?error=access_denied&error_code=21330" : "?error=access_denied")
					: "#access_token=" + token + "&expires_in=86400" + (sina ? "&uid=" + uid
							: "&openid=" + UUID.nameUUIDFromBytes(uid.getBytes()).toString().replace("-", "") + "&openkey=k" + uid)));
			x.sendResponseHeaders(302, -1);
			return;
		}
		if (!path.equals(sina ? "/2/statuses/update.json" : "/api/t/add") && !path.equals(sina ? "/2/statuses/upload.json" : "/api/t/add_pic")) {
			send(x, 404, JSON, new byte[0]);
			return;
		}
		String text = q.getOrDefault(sina ? "status" : "content", "");
		JSONObject r;
		// Tokens here never expire, though the redirect announces expires_in=86400; they last
		// until reset clears them, whereas real weibo access tokens run out.
		if (!service.equals(tokens.get(q.get("access_token"))))
			r = sina ? new JSONObject().put("error", "invalid_access_token").put("error_code", 21332)
					: new JSONObject().put("ret", 3).put("errcode", 5).put("msg", "invalid access_token");
		else if (path.endsWith(sina ? "/upload.json" : "/add_pic") && (!files.containsKey("pic") || files.get("pic").data().length == 0))
			r = sina ? new JSONObject().put("error", "miss required parameter (pic)").put("error_code", 10016)
					: new JSONObject().put("ret", 4).put("errcode", 70).put("msg", "upload pic error");
		else if (!statuses.add(service + text))
			r = sina ? new JSONObject().put("error", "repeated weibo text!").put("error_code", 20019)
					: new JSONObject().put("ret", 4).put("errcode", 13).put("msg", "repeated content");
		else if (sina)
			r = new JSONObject().put("id", ++weiboIds).put("text", text).put("created_at", new java.util.Date().toString());
		else
			r = new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok")
					.put("data", new JSONObject().put("id", "" + ++weiboIds).put("time", ForumState.now()));
		send(x, 200, JSON, r.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The query, then an url-encoded or multipart body; strings decode with the part's charset or dflt. */
	private static void params(HttpExchange x, Charset dflt, Map<String, String> q, Map<String, ForumState.Upload> files)
			throws IOException {
		form(x.getRequestURI().getRawQuery(), dflt, q);
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = x.getRequestBody().readAllBytes();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/") && b.find())
			multipart(body, b.group(1), dflt, q, files);
		else if (body.length > 0)
			form(new String(body, StandardCharsets.ISO_8859_1), charset(type, dflt), q);
	}

	private static void form(String s, Charset cs, Map<String, String> q) {
		if (s != null)
			for (String pair : s.split("&"))
				if (!pair.isEmpty()) {
					int i = pair.indexOf('=');
					q.putIfAbsent(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), cs),
							i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), cs));
				}
	}

	private static void multipart(byte[] body, String boundary, Charset dflt, Map<String, String> q,
			Map<String, ForumState.Upload> files) {
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[body.length + 2]; // so the first delimiter also starts with CRLF
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		for (int at = indexOf(all, delim, 0); at >= 0;) {
			int start = at + delim.length + 2, next = indexOf(all, delim, start);
			if (next < 0 || all[at + delim.length] == '-')
				break;
			int end = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(all, start, end - start, StandardCharsets.ISO_8859_1);
			byte[] value = Arrays.copyOfRange(all, end + 4, next);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (name.find() && file.find())
				files.put(name.group(1), new ForumState.Upload(file.group(1), value));
			else if (name.find(0))
				q.putIfAbsent(name.group(1), new String(value, charset(head, dflt)));
			at = next;
		}
	}

	private static Charset charset(String header, Charset dflt) {
		Matcher m = Pattern.compile("charset=\"?([\\w-]+)").matcher(header);
		return m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : dflt;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Answers body; text is gzipped when the request accepts gzip. */
	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		String accept = String.valueOf(x.getRequestHeaders().getFirst("Accept-Encoding"));
		if ((type.startsWith("text/") || type.startsWith("application/json")) && accept.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(body);
			}
			body = out.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}
}

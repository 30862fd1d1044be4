/*
 * Wraps one forum web endpoint: each public call builds its own name/value pairs, sends them
 * through get or post, and turns the reply text into JSON model objects or returns it raw. get and
 * post add the city, device id, session key, api_key and v values, taken from the application
 * object and constants, after the caller's pairs. They run the request on one shared
 * DefaultHttpClient that has a retry handler and a response handler that un-gzips and decodes the
 * body. The three-argument get adds a SharedPreferences cache of compressed first-page replies, so
 * a call with refresh false can skip the network. Multipart uploads run on a newly built client,
 * and most calls first report a label to HouseAnalyse.
 */
package com.jalrarix.szbbs.api;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalrarix.app.analyse.HouseAnalyse;
import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Group;
import com.jalrarix.szbbs.model.Message;
import com.jalrarix.szbbs.model.MessageUser;
import com.jalrarix.szbbs.model.Posts;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.model.User;
import com.jalrarix.szbbs.model.Vote;
import com.jalrarix.szbbs.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NOTE:
 * 
 * 所有密码为明文传输
 * 
 * 本地字符串编码目前均为GBK
 * 
 * 
 */
public class Hfbbs {

	/**
	 * Every API call goes to this one address; the "method" parameter, not the path, picks the
	 * server action.
	 */
	private final String url = "http://mapi.bbs.example/sh/mobile/bbs.php";

	/**
	 * Sent as api_key on every request, both by withCommonParams and by the multipart post.
	 */
	private final String API_KEY = "android";
	/**
	 * Sent as the v parameter alongside api_key on every request.
	 */
	private final String VERSION = "1.0";// v1.0

	/**
	 * In seconds; createHttpParams multiplies by 1000, so both the connect and the read timeout
	 * become 60000 ms.
	 */
	private static final int TIMEOUT = 60;
	/**
	 * While false, get and getVersionjson always ask for gzip; responseHandler checks
	 * Content-Encoding, so it reads plain or compressed replies either way.
	 */
	private static final boolean DEBUG = false;

	/**
	 * One charset for query strings, form bodies, multipart text parts and cache keys, and the
	 * fallback for decoding a reply that names no charset.
	 */
	private final String ENCODE = "GBK";

	/**
	 * Shared by get, post(list) and getVersionjson; its pooled connection manager allows calls
	 * from several threads at once.
	 */
	private final DefaultHttpClient client;
	/**
	 * Supplies the city, device id, current user's session key and uid, and the context for
	 * analytics.
	 */
	private HfbbsApplication hfbbs;
	/**
	 * Backing store for the page-0 response cache in get(list, refresh, page).
	 */
	private SharedPreferences mPrefs;

	/**
	 * The retry handler is attached only to this shared client; hfbbs must be usable before any
	 * request, since every call reads from it.
	 */
	public Hfbbs(SharedPreferences mPrefs, HfbbsApplication hfbbs) {

		this.mPrefs = mPrefs;
		this.hfbbs = hfbbs;
		client = createHttpClient();

		client.setHttpRequestRetryHandler(requestRetryHandler);

	}

	/**
	 * Builds a client for plain HTTP on port 80 and HTTPS on 443 over a
	 * ThreadSafeClientConnManager.
	 */
	public static final DefaultHttpClient createHttpClient() {
		SchemeRegistry supportedSchemes = new SchemeRegistry();

		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		HttpParams httpParams = createHttpParams();
		// Redirects are off, so a 3xx reply is handed to the response handler as it is and not
		// followed.
		HttpClientParams.setRedirecting(httpParams, false);
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(
				httpParams, supportedSchemes);
		return new DefaultHttpClient(ccm, httpParams);
	}

	private static final HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();
		// With stale checking off, a pooled connection the server has closed shows up as an
		// IOException such as NoHttpResponseException, which the retry handler retries.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		return params;
	}

	/**
	 * Decides after each failed attempt whether to send the request again, based on the exception
	 * type and whether the request carries a body.
	 */
	private HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			// 设置恢复策略，发生异常时自动重试，最多执行3次
			boolean retry = false;
			// executionCount counts attempts already made, so a retry can follow attempt 1 or 2
			// and a request runs at most three times.
			if (executionCount < 3) {
				if (exception instanceof NoHttpResponseException)// Retry if
																	// the
																	// server
																	// dropped
																	// connection
																	// on us
					retry = true;
				else if (exception instanceof SSLHandshakeException)// Do not
																	// retry on
																	// SSL
																	// handshake
																	// exception
					retry = false;
				else {
					// Retry if the request is considered idempotent
					HttpRequest request = (HttpRequest) context
							.getAttribute(ExecutionContext.HTTP_REQUEST);
					// A GET has no entity and is retried on other IOExceptions; a form POST
					// encloses an entity and is not, so it is never sent a second time for these
					// errors.
					boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
					retry = idempotent;
				}
			}
			return retry;
		}
	};

	/**
	 * 所有API的请求方法
	 * 
	 * @param olist
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String get(List<NameValuePair> olist) throws ParseException,
			IOException {

		// The caller's pairs come first and the shared ones follow, so the caller's list is left
		// unchanged.
		List<NameValuePair> list = withCommonParams(olist);

		// Everything goes in the query string, GBK-encoded; for example [method=forum.getSlide]
		// becomes url?method=forum.getSlide&city=…&deviceid=…&session_key=…&api_key=android&v=1.0.
		HttpGet request = new HttpGet(url + "?"
				+ URLEncodedUtils.format(list, ENCODE));

		if (!DEBUG)
			request.addHeader("Accept-Encoding", "gzip");

		// The handler turns the body into a String, and execute releases the connection once the
		// handler returns.
		return client.execute(request, responseHandler);

	}

	/**
	 * Adds a cache in front of get: refresh true always fetches, refresh false reads the cache and
	 * fetches only when the stored text decompresses to empty. The key is the caller's list
	 * formatted alone, such as "method=forum.getSlide", so it leaves out city and session. Only
	 * page 0 is ever written, so a key holding page=2 never has an entry and always goes to the
	 * network.
	 */
	public String get(List<NameValuePair> list, boolean refresh, int page)
			throws ParseException, IOException {
		String rc = "";
		if (refresh) {
			rc = get(list);
			// Later pages are not stored, so a cached list shows only its first page until
			// refreshed.
			if (page == 0) {
				mPrefs.edit()
						.putString(URLEncodedUtils.format(list, ENCODE),
								ZipUtil.compress(rc)).commit();
			}

		} else {
			// A missing key returns the given default, and that case then goes to the network
			// through the empty check below.
			rc = mPrefs.getString(URLEncodedUtils.format(list, ENCODE), "");
			rc = ZipUtil.decompress(rc);
			// Covers both a cache miss and a stored reply that decompresses to nothing; the fresh
			// reply is then stored if this is page 0.
			if (TextUtils.isEmpty(rc)) {
				rc = get(list);
				if (page == 0) {
					mPrefs.edit()
							.putString(URLEncodedUtils.format(list, ENCODE),
									ZipUtil.compress(rc)).commit();
				}
			}
		}
		return rc;
	}

	/**
	 * Like get(olist), but the parameters go in the body of a POST, so a password stays out of
	 * the URL.
	 */
	public String post(List<NameValuePair> olist) throws ParseException,
			IOException {

		HttpPost request = new HttpPost(url);
		// The same pairs as get, but sent in a GBK form body; this is the form client used by
		// login and register.
		request.setEntity(new UrlEncodedFormEntity(withCommonParams(olist), ENCODE));

		return client.execute(request, responseHandler);
	}

	/** olist followed by the parameters every call carries: city, device, session, key and version. */
	private List<NameValuePair> withCommonParams(List<NameValuePair> olist) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();

		// Copying first keeps the caller's list free of the shared pairs, which matters because
		// the cached get formats that same list as its key.
		list.addAll(olist);

		list.add(new BasicNameValuePair("city", hfbbs
				.getCity()));
		list.add(new BasicNameValuePair("deviceid", hfbbs
				.getPhoneDeviceId()));
		// getCurrentUser() is dereferenced without a check, so it must return a user object even
		// before login.
		list.add(new BasicNameValuePair("session_key", hfbbs
				.getCurrentUser().getSession_key()));
		list.add(new BasicNameValuePair("api_key", API_KEY));
		list.add(new BasicNameValuePair("v", VERSION));
		return list;
	}

	/**
	 * Adds the shared values to the caller's multipart entity as GBK text parts, then sends it. A
	 * new client from createHttpClient is built for each call, so the retry handler set in the
	 * constructor does not apply here.
	 */
	public String post(MultipartEntity entity) throws ClientProtocolException,
			IOException {

		HttpPost request = new HttpPost(url);

		entity.addPart("deviceid", new StringBody(hfbbs
				.getPhoneDeviceId(), Charset.forName(ENCODE)));
		entity.addPart("city", new StringBody(hfbbs
				.getCity(), Charset.forName(ENCODE)));
		entity.addPart("session_key", new StringBody(hfbbs
				.getCurrentUser().getSession_key(), Charset.forName(ENCODE)));
		entity.addPart("api_key", new StringBody(API_KEY, Charset
				.forName(ENCODE)));
		entity.addPart("v", new StringBody(VERSION, Charset.forName(ENCODE)));

		request.setEntity(entity);

		// The handler reads the body whatever the status code, so an error page comes back as
		// text.
		return createHttpClient().execute(request, responseHandler);

	}

	/**
	 * Turns any reply into text: it checks for gzip, then decodes with the declared charset or
	 * GBK.
	 */
	private ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

		public String handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {
			HttpEntity entity = response.getEntity();
			if (entity != null) {

				// Only the Content-Encoding header is checked; a compressed body without it would
				// be read as-is.
				Header header = entity.getContentEncoding();
				if (header != null) {
					String contentEncoding = header.getValue();

					if (contentEncoding != null
							&& contentEncoding.contains("gzip")) {
						// Wraps the entity so the bytes read below are already decompressed.
						entity = new GzipDecompressingEntity(entity);

					}
				}
				// For example "text/html; charset=utf-8" gives utf-8; a Content-Type with no
				// charset falls back to GBK.
				String charset = EntityUtils.getContentCharSet(entity) == null ? ENCODE
						: EntityUtils.getContentCharSet(entity);

				// The whole body is buffered in memory before decoding.
				return new String(EntityUtils.toByteArray(entity), charset);
			} else {
				// A reply with no entity gives null, and callers that parse JSON get that null.
				return null;
			}

		}

	};

	/**
	 * 聚焦页大图
	 * 
	 * @param refresh
	 *            是否从服务器取
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Thread> getSlide(boolean refresh)
			throws ClientProtocolException, IOException, JSONException {
		// Reports the call label to analytics before any network work; most methods here do the
		// same.
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "聚焦页大图", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getSlide"));
		// Page 0 is passed, so the slide list is always eligible for the cache.
		String resultList = get(list, refresh, 0);
		// The reply must be a JSON array; each element becomes one Thread.
		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {
			Thread p = new Thread(ja.getJSONObject(i));
			tlist.add(p);
		}

		return tlist;

	}

	/**
	 * 获取各分类主题列表
	 * 
	 * @param page
	 * @param type
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThreadByType(String type, int page, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取各分类主题列表",
				"");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThreadByType"));
		list.add(new BasicNameValuePair("type", type));
		// Page size comes from Preferences.AVAPAGE, and page selects the block.
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));
		// The current user's uid goes in, so the cache key for this list differs per logged-in
		// uid.
		list.add(new BasicNameValuePair("uid",
				hfbbs.getCurrentUser().getUid()));

		// Passing page makes only the first page cacheable.
		String resultList = get(list, refresh, page);
		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {
			Thread p = new Thread(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;

	}

	/**
	 * 按类型取版块 方法名：forum.getForumByType
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Forum> getForumByType(String type, int page, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "版块", "");
		List<Forum> tlist = new ArrayList<Forum>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getForumByType"));
		list.add(new BasicNameValuePair("type", type));
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));

		// Page 0 of each type is cached; later pages always go to the network.
		String resultList = get(list, refresh, page);
		JSONArray ja = new JSONArray(resultList);
		for (int i = 0; i < ja.length(); i++) {
			Forum p = new Forum(ja.getJSONObject(i));

			tlist.add(p);
		}
		return tlist;
	}

	/**
	 * 根据父id获取版块 方法名：forum.getForum 参数：fup=版块id
	 * 
	 * @param fup
	 * @return
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public List<Forum> getForum(int page, String fup, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取子版块", "");
		List<Forum> tlist = new ArrayList<Forum>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getForum"));
		// fup names the parent forum whose children are listed.
		list.add(new BasicNameValuePair("fup", fup));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));

		// Page 0 of each parent is cached under its own key.
		String resultList = get(list, refresh, page);
		JSONArray ja = new JSONArray(resultList);
		for (int i = 0; i < ja.length(); i++) {
			Forum p = new Forum(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 搜索版块
	 * 
	 * @param k
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Forum> getForum(String k, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "搜版块", "");
		List<Forum> tlist = new ArrayList<Forum>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getForum"));
		// A keyword search sends fup "0" with k.
		list.add(new BasicNameValuePair("fup", "0"));
		list.add(new BasicNameValuePair("k", k));

		// Always cache page 0, so each distinct keyword has its own cache entry.
		String resultList = get(list, refresh, 0);
		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {
			Forum p = new Forum(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 获取所有版块
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Group<Forum>> getAllForum(boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "全部版块", "");
		List<Group<Forum>> tlist = new ArrayList<Group<Forum>>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// No other parameters, so the whole list shares a single cache key.
		list.add(new BasicNameValuePair("method", "forum.getForum"));

		String resultList = get(list, refresh, 0);
		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {
			// Each top-level forum is wrapped in a Group built from it.
			Group<Forum> p = new Group<Forum>(new Forum(ja.getJSONObject(i)));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 获取贴子正文信息
	 * 
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws JSONException
	 */
	public Posts getPostList(String tid, String uid, int fid, int page,
			boolean refresh) throws ParseException, JSONException,
			IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取帖子正文", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getPostListByTid"));
		list.add(new BasicNameValuePair("tid", tid));
		list.add(new BasicNameValuePair("fid", String.valueOf(fid)));
		// startuid is the uid argument, while uid is always the current user.
		list.add(new BasicNameValuePair("startuid", uid));
		list.add(new BasicNameValuePair("uid",
				hfbbs.getCurrentUser().getUid()));
		// Page size here comes from getPostShowNum(), not AVAPAGE.
		list.add(new BasicNameValuePair("count", String.valueOf(hfbbs
				.getPostShowNum())));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));
		String resultp = get(list, refresh, page);

		// Unlike the list calls, this reply must be a JSON object, parsed whole into Posts.
		JSONObject jsonObject = new JSONObject(resultp);
		Posts posts = new Posts(jsonObject);

		return posts;
	}

	/**
	 * Shared by getThread and getTopThread, which differ only in the type they pass.
	 */
	private List<Thread> getThread(String fid, int page, String type,
			boolean refresh) throws ClientProtocolException, JSONException,
			IOException {
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThread"));
		list.add(new BasicNameValuePair("fid", fid));
		list.add(new BasicNameValuePair("uid",
				hfbbs.getCurrentUser().getUid()));

		// Leaving type out when null gives the plain list a cache key without a type pair, apart
		// from the "top" list.
		if (type != null) {
			list.add(new BasicNameValuePair("type", type));
		}
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));
		String resultList = get(list, refresh, page);

		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {
			Thread p = new Thread(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 获取版块下的主题列表
	 * 
	 * @param fid
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThread(String fid, int page, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "版块下的主题列表", "");
		// A null type requests the plain thread list of the forum.
		return getThread(fid, page, null, refresh);
	}

	/**
	 * 获取版块下的置顶帖
	 * 
	 * @param fid
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getTopThread(String fid, int page, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "版块下的置顶贴", "");
		// The "top" type requests the pinned threads of the same forum.
		return getThread(fid, page, "top", refresh);
	}

	/**
	 * 搜帖子
	 * 
	 * @param k
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThreadByK(String k, int page)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "搜帖子", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThread"));
		// A keyword search reuses forum.getThread with k in place of fid.
		list.add(new BasicNameValuePair("k", k));

		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));

		// Uses get directly, so search results are never cached.
		String resultList = get(list);

		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {
			Thread p = new Thread(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 按类型搜帖
	 * 
	 * @param type
	 * @param k
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThreadByK(String type, String k, int page)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "搜帖子", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThread"));
		list.add(new BasicNameValuePair("k", k));
		// Same as the keyword search plus a type pair; also never cached.
		list.add(new BasicNameValuePair("type", type));
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));
		String resultList = get(list);

		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {
			Thread p = new Thread(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 登陆
	 * 
	 * @param username
	 * @param password
	 * @return
	 */
	public User login(String username, String password) {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "登录", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.clientLogin"));
		list.add(new BasicNameValuePair("username", username));
		// The password goes as given in the userpass field.
		list.add(new BasicNameValuePair("userpass", password));

		JSONObject jo;
		try {
			// post keeps username and password in the request body, not the URL.
			jo = new JSONObject(post(list));
			User user = new User(jo);

			return user;
		} catch (ParseException e) {

			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		// Any parse, JSON or I/O failure ends here, so callers get new User(2) and never an
		// exception or null.
		return new User(2);
	}

	/**
	 * 注册用户
	 * 
	 * @param username
	 * @param password
	 * @param email
	 * @param devid
	 * @return
	 */
	public User register(String username, String password, String email,
			String devid) {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "注册", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.clientRegister"));
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("userpass", password));
		list.add(new BasicNameValuePair("email", email));
		// withCommonParams also adds the app's deviceid, so the form carries two deviceid pairs,
		// this one first.
		list.add(new BasicNameValuePair("deviceid", devid));

		JSONObject jo;
		try {
			// Sent as a form POST like login, so the password stays in the body.
			jo = new JSONObject(post(list));
			User user = new User(jo);

			return user;
		} catch (ParseException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Any failure gives new User(0), a different fallback value than login.
		return new User(0);
	}

	/**
	 * 获取用户信息
	 */
	public User getUserByUId(String uid) {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取用户信息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserInfoById"));
		list.add(new BasicNameValuePair("uid", uid));

		JSONObject jo;
		try {
			// Not cached: each call fetches fresh user info.
			jo = new JSONObject(get(list));

			User user = new User(jo);
			return user;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Failures give the same new User(2) fallback as login.
		return new User(2);
	}

	/**
	 * 用户收藏版
	 * 
	 * @param uid
	 * @param page
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 * @throws ParseException
	 */
	public List<Forum> getUserFavForum(String uid, int page, boolean refresh)
			throws JSONException, ParseException, IOException {

		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "用户收藏版", "");
		List<Forum> tlist = new ArrayList<Forum>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserFavForum"));

		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));

		// The uid is the argument, not the current user, so any user's favourites can be listed.
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));
		// Page 0 of each uid is cached.
		String resultList = get(list, refresh, page);

		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {
			Forum p = new Forum(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 获取用户发帖
	 * 
	 * @param uid
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThreadByUid(String uid, int page, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取用户发帖、回帖", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserThread"));
		list.add(new BasicNameValuePair("uid", uid));
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));

		// Cached per uid and only for page 0.
		String resultList = get(list, refresh, page);
		JSONArray ja = new JSONArray(resultList);

		for (int i = 0; i < ja.length(); i++) {

			Thread p = new Thread(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 获取用户收藏贴
	 * 
	 * @param uid
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getFavThreadByUid(String uid, int page, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取用户收藏帖", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserFavThread"));
		list.add(new BasicNameValuePair("uid", uid));
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));

		// Same caching as getThreadByUid, under the user.getUserFavThread method.
		String resultList = get(list, refresh, page);
		JSONArray ja = new JSONArray(resultList);
		for (int i = 0; i < ja.length(); i++) {

			Thread p = new Thread(ja.getJSONObject(i));

			tlist.add(p);
		}
		return tlist;
	}

	/**
	 * 发主题和回贴
	 * 
	 * @param uid
	 * @param typeid
	 * @param fid
	 * @param tid
	 * @param pid
	 * @param subject
	 * @param message
	 * @param pic
	 * @return
	 * @throws IllegalCharsetNameException
	 * @throws UnsupportedCharsetException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String addPost(String uid, String typeid, String fid, String tid,
			String pid, String subject, String message, File pic)
			throws IllegalCharsetNameException, UnsupportedCharsetException,
			ClientProtocolException, IOException {

		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "发帖、回复", "");
		// The text parts here are GBK-encoded, like the form calls.
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("method", new StringBody("forum.addPost", Charset
				.forName(ENCODE)));
		entity.addPart("uid", new StringBody(uid, Charset.forName(ENCODE)));
		// Optional ids and the subject are left out when null or empty, so the server sees only
		// the fields the caller filled in.
		if (!TextUtils.isEmpty(typeid))
			entity.addPart("typeid", new StringBody(typeid, Charset
					.forName(ENCODE)));
		if (!TextUtils.isEmpty(fid))
			entity.addPart("fid", new StringBody(fid, Charset.forName(ENCODE)));
		if (!TextUtils.isEmpty(tid))
			entity.addPart("tid", new StringBody(tid, Charset.forName(ENCODE)));
		if (!TextUtils.isEmpty(pid))
			entity.addPart("pid", new StringBody(pid, Charset.forName(ENCODE)));
		if (!TextUtils.isEmpty(subject))
			entity.addPart("subject", new StringBody(subject, Charset
					.forName(ENCODE)));

		// The message part is always added, unlike the optional fields above.
		entity.addPart("message", new StringBody(message, Charset
				.forName(ENCODE)));

		// An image is attached as "pic[]" only when the file exists; otherwise the post is text
		// only.
		if (pic != null && pic.exists())
			entity.addPart("pic[]", new FileBody(pic));

		// The multipart post adds the common fields and sends on a new client.
		String result = post(entity);

		return result;

	}

	/**
	 * 发送短消息
	 * 
	 * @param uid
	 * @param fuid
	 * @param msg
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public String addMessage(String uid, String fuid, String msg)
			throws ClientProtocolException, JSONException, IOException {

		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "发送短消息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.sendUserMsg"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("fuid", fuid));
		// The message text goes in the GBK query string, since this uses get.
		list.add(new BasicNameValuePair("message", msg));

		// Returns the server's raw reply without parsing it.
		String result = get(list);

		return result;
	}

	/**
	 * 获取短消息
	 * 
	 * @param uid
	 * @param fuid
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Message> getMessageList(String uid, String fuid, int page,
			boolean refresh) throws ClientProtocolException, JSONException,
			IOException {

		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取信息", "");
		List<Message> tlist = new ArrayList<Message>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserMsgList"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("fuid", fuid));
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));

		// Page 0 of each uid/fuid pair is cached.
		JSONArray ja = new JSONArray(get(list, refresh, page));

		for (int i = 0; i < ja.length(); i++) {

			Message p = new Message(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 获取消息列表
	 * 
	 * @param uid
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<MessageUser> getUserListByMsg(String uid, int page,
			boolean refresh) throws ClientProtocolException, JSONException,
			IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取信息列表", "");
		List<MessageUser> tlist = new ArrayList<MessageUser>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserListByMsg"));
		list.add(new BasicNameValuePair("uid", uid));
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));

		// Lists conversation partners; page 0 per uid is cached.
		String resultList = get(list, refresh, page);

		JSONArray ja = new JSONArray(resultList);
		for (int i = 0; i < ja.length(); i++) {
			MessageUser p = new MessageUser(ja.getJSONObject(i));

			tlist.add(p);
		}

		return tlist;
	}

	/**
	 * 更新主题收藏状态
	 * 
	 * @param uid
	 * @param tid
	 * @param action
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */

	public String updateUserFavThread(String uid, String tid, String action)
			throws ParseException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "更新帖子收藏状态", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.updateUserFavThread"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("tid", tid));
		// action is passed through as given; the reply comes back unparsed.
		list.add(new BasicNameValuePair("action", action));

		String result = get(list);

		return result;
	}

	/**
	 * 意见反馈
	 * 
	 * @param uid
	 * @param message
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String addFeedBack(String uid, String message)
			throws ParseException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "意见反馈", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.addFeedBack"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("message", message));

		// Feedback text travels in the query string through get.
		String result = get(list);

		return result;
	}

	/**
	 * 获取投票列表
	 * 
	 * @param uid
	 * @param page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Vote> getVoteList(String uid, int page, boolean refresh)
			throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取投票列表", "");
		List<Vote> tlist = new ArrayList<Vote>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getVoteThread"));
		list.add(new BasicNameValuePair("uid", uid));
		list
				.add(new BasicNameValuePair("count", String
						.valueOf(Preferences.AVAPAGE)));
		list.add(new BasicNameValuePair("page", String.valueOf(page)));

		// Each array element becomes a Vote; page 0 per uid is cached.
		String resultList = get(list, refresh, page);

		JSONArray ja = new JSONArray(resultList);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);

			Vote v = new Vote(jo);
			tlist.add(v);
		}
		return tlist;

	}

	/**
	 * 投票
	 * 
	 * @param uid
	 * @param tid
	 * @param oids
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String addVote(String uid, String tid, String oids)
			throws ClientProtocolException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "参加投票", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.addVote"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("tid", tid));
		// oids is sent as one string exactly as the caller built it.
		list.add(new BasicNameValuePair("oids", oids));
		String result = get(list);

		return result;
	}

	/**
	 * 获取主题回帖数与收藏状态
	 * 
	 * @param tid
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws JSONException
	 */
	public Thread getThreadStatusById(String tid) throws ParseException,
			IOException, JSONException {
		HouseAnalyse
				.onCallAPI(hfbbs.getApplicationContext(), "获取主题回帖数与收藏状态", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getThreadStatusById"));
		list.add(new BasicNameValuePair("tid", tid));

		// Always fresh; the reply must be a JSON object.
		String result = get(list);
		JSONObject jo = new JSONObject(result);

		// The status object is read into a Thread model.
		Thread thread = new Thread(jo);

		return thread;
	}

	/**
	 * 版块收藏
	 * 
	 * @param uid
	 * @param fid
	 * @param action
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String updateUserFavForum(String uid, String fid, String action)
			throws ParseException, IOException {

		// Unlike its thread counterpart, this call reports nothing to analytics.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.updateUserFavForum"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("fid", fid));
		list.add(new BasicNameValuePair("action", action));
		String result = get(list);

		return result;
	}

	/**
	 * 更新用户资料
	 * 
	 * @param uid
	 * @param bio
	 * @param pic
	 * @return
	 * @throws IllegalCharsetNameException
	 * @throws UnsupportedCharsetException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String updateUserInfo(String uid, String bio, File pic)
			throws IllegalCharsetNameException, UnsupportedCharsetException,
			ClientProtocolException, IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "更新用户资料", "");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("method", new StringBody("user.updateUserInfo", Charset
				.forName(ENCODE)));
		entity.addPart("uid", new StringBody(uid, Charset.forName(ENCODE)));
		// bio is always sent, even if empty.
		entity.addPart("bio", new StringBody(bio, Charset.forName(ENCODE)));
		// The avatar part is added only when the file exists.
		if (pic != null && pic.exists())
			entity.addPart("avatar", new FileBody(pic));

		// Runs on a new client, like addPost.
		String result = post(entity);

		return result;

	}

	/**
	 * 删除用户消息列表
	 * 
	 * @param uid
	 * @param fuid
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String deleteUserMsg(String uid, String fuid) throws ParseException,
			IOException {
		HouseAnalyse
				.onCallAPI(hfbbs.getApplicationContext(), "删除用户消息列表", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.deleteUserMsg"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("fuid", fuid));
		// Deletes the whole conversation between uid and fuid; the reply is returned raw.
		String result = get(list);

		return result;
	}

	/**
	 * 删除单条消息
	 * 
	 * @param uid
	 * @param pmid
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String deleteMsgById(String uid, String pmid) throws ParseException,
			IOException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "删除单条消息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.deleteMsgById"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("pmid", pmid));
		// pmid picks the single message to remove.
		String result = get(list);

		return result;
	}

	/**
	 * 取帖子正文所有图片地址
	 * 
	 * @param tid
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<String> getPicListByTid(String tid) throws ParseException,
			IOException, JSONException {
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "取帖子图片地址", "");
		List<String> urllist = new ArrayList<String>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getPicListByTid"));
		list.add(new BasicNameValuePair("tid", tid));
		// thumb is always "1" here.
		list.add(new BasicNameValuePair("thumb", "1"));

		String result = get(list);
		JSONArray ja = new JSONArray(result);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			// getString throws JSONException if any element lacks "attachment", and that aborts
			// the whole list.
			String url = jo.getString("attachment");
			urllist.add(url);
		}

		return urllist;

	}
	
	
	/**
	 * The url parameter hides the endpoint field, so this fetches the caller's address as given.
	 */
	public String getVersionjson(String url)throws ClientProtocolException, IOException {

		HouseAnalyse
				.onCallAPI(hfbbs.getApplicationContext(), "获取服务版本", "");

		// No common parameters are added; the request goes to exactly the given address.
		HttpGet request = new HttpGet(url);

		if (!DEBUG)
			request.addHeader("Accept-Encoding", "gzip");

		// Uses the shared client, so it gets the retry handler and gzip handling.
		return client.execute(request, responseHandler);

	}

	/**
	 * 获取api信息
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String getApiInfo() throws ParseException, IOException{
		HouseAnalyse.onCallAPI(hfbbs.getApplicationContext(), "获取API信息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method","user.getApiInfo"));
		// Always fresh; the raw reply is returned.
		String result = get(list);
		
		return result;
	}
	/**
	 * 判断用户是否能在本板块发帖
	 * @param fid
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String getForumCanPost(String fid) throws ParseException,IOException{
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method","forum.getforumcanpost"));
		list.add(new BasicNameValuePair("fid",fid));
		// No analytics report; the raw reply is left for the caller to read.
		String result = get(list);
		return result;
	}
	/**
	 * 退出登录
	 * @param uid
	 * @return
	 */
	public String clientLogout(String uid){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.clientLogout"));
		list.add(new BasicNameValuePair("uid",uid));
		String result = null;
		try {
			// Errors are caught here, so a failed logout returns null, not an exception.
			result = get(list);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;	
	}
	/**
	 * 在线人数
	 * @param fid
	 * @return
	 */
	public String getonline(String fid){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method","forum.getonline"));
		list.add(new BasicNameValuePair("fid", fid));
		// Sends the current user's uid along with the forum id.
		list.add(new BasicNameValuePair("uid", hfbbs.getCurrentUser().getUid()));
		String result = null; 
		try {
			// As in clientLogout, failure gives null.
			result = get(list);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;	
		
	}
	
	/**
	 * 显示帖子回复总页数
	 * @param threadid
	 * @return
	 */
	public String getPostTotal(String threadid) throws ParseException, IOException{
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method","forum.get_post_total"));
		list.add(new BasicNameValuePair("threadid",threadid));
		// threadid is sent under that name, not tid as in the other thread calls.
		String result = get(list);
		return result;	
		
	}
	
}

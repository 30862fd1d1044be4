/*
 * Tests binding Sina and QQ weibo accounts and sharing to them. setUp clears Weibo's static
 * instance, takes the application from Device.online() and opens ShareSettingActivity from the
 * SettingActivity row, keeping its controller. authorize() binds a service end to end: it taps the
 * service button, builds the started HfbbsWeiboAuthActivity, fetches the authorize URL with
 * redirects off and feeds the returned Location to the activity's WebViewClient. Other tests call
 * the auth handlers, URLUtil.parseUrl and the request classes directly, with answering() replacing
 * the HTTP layer by a fixed body.
 */
package com.jalrarix.szbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrarix.core.weibo.AuthHandler;
import com.jalrarix.core.weibo.URLUtil;
import com.jalrarix.core.weibo.Weibo;
import com.jalrarix.core.weibo.WeiboApiRequest;
import com.jalrarix.core.weibo.WeiboAuthListener;
import com.jalrarix.core.weibo.WeiboException;
import com.jalrarix.core.weibo.WeiboHttpAPi;
import com.jalrarix.core.weibo.dto.AccessToken;
import com.jalrarix.core.weibo.qq.QQAuthHandler;
import com.jalrarix.core.weibo.qq.QQWeiboApiRequest;
import com.jalrarix.core.weibo.sina.SinaAuthHandler;
import com.jalrarix.core.weibo.sina.SinaWeiboApiRequest;
import com.jalrarix.stub.StandInServer;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.HfbbsWeiboAuthActivity;
import com.jalrarix.szbbs.activity.PostActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.activity.SettingActivity;
import com.jalrarix.szbbs.activity.ShareSettingActivity;
import com.jalrarix.szbbs.activity.WeiboShareEditActivity;
import com.jalrarix.szbbs.model.Thread;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	/**
	 * Callback URLs are built on this address; a URL that only carries it in its query, as the
	 * authorize URL does, must be declined by handleAuth.
	 */
	private static final String CALLBACK = "http://m.forum.example/weibo/callback";

	private HfbbsApplication app;
	/**
	 * Kept as a controller rather than an activity, so tests can pause and resume the settings
	 * screen to make it show current bindings.
	 */
	private ActivityController<ShareSettingActivity> settings;

	@Before
	public void setUp() throws Exception {
		// Weibo keeps its preferences in a static: each test's application gets its own
		java.lang.reflect.Field instance = Weibo.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so no target object is given; the next getInstace then builds a
		// fresh instance.
		instance.set(null, null);
		app = Device.online();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.share_setting_layout).performClick();
		settings = Robolectric.buildActivity(ShareSettingActivity.class, shadowOf(setting).getNextStartedActivity()).setup();
	}

	@Test
	public void bindEachServiceFromShareSettings() throws Exception {
		assertEquals(R.drawable.icon_sina_unauth, art(settings.get(), R.id.icon_sina));
		HfbbsWeiboAuthActivity auth = authorize(R.id.btn_sina);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(auth.isFinishing());
		authorize(R.id.btn_qqw);
		// Icons are checked after a pause and resume, which gives the settings screen its chance
		// to reread the stored bindings.
		settings.pause().resume();
		assertEquals(R.drawable.icon_sina, art(settings.get(), R.id.icon_sina));
		assertEquals(R.drawable.icon_qqw, art(settings.get(), R.id.icon_qq));
		// Only QQ's token is expected to carry an openid; the handler test shows Sina's token
		// leaving it null even when the callback has one.
		assertTrue(Weibo.getInstace(app).getAccessToken(Weibo.TYPE_QQ).getOpenid().length() > 0);
	}

	@Test
	public void deniedOrFailedAuthorizationIsToldAndStoresNothing() throws Exception {
		// With StandInServer set to refuse, the same authorize round trip must end in the
		// cancelled toast and a finished activity.
		StandInServer.setRefuseAuth(true);
		assertTrue(authorize(R.id.btn_sina).isFinishing());
		assertEquals("您已取消授权", ShadowToast.getTextOfLatestToast());
		// an error redirect, as a service sends for a bad request
		settings.get().findViewById(R.id.btn_qqw).performClick();
		// This time the activity's WebViewClient is handed an error callback directly, without the
		// server, and the error value must appear in the toast.
		HfbbsWeiboAuthActivity auth = Robolectric.buildActivity(HfbbsWeiboAuthActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		WebView web = auth.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CALLBACK + "?error=invalid_request&error_code=100");
		assertEquals("授权失败：invalid_request", ShadowToast.getTextOfLatestToast());
		assertTrue(auth.isFinishing());
		settings.pause().resume();
		assertEquals(R.drawable.icon_sina_unauth, art(settings.get(), R.id.icon_sina));
		assertEquals(R.drawable.icon_qqw_unauth, art(settings.get(), R.id.icon_qq));
	}

	@Test
	public void unbindAsksFirstThenShowsUnbound() throws Exception {
		authorize(R.id.btn_sina);
		settings.pause().resume();
		ShareSettingActivity s = settings.get();
		// Tapping a bound service asks first: cancel must leave it bound, OK must unbind it, and
		// after that a tap starts authorization again.
		s.findViewById(R.id.btn_sina).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.dialog_button_cancel).performClick();
		assertEquals(R.drawable.icon_sina, art(s, R.id.icon_sina));
		s.findViewById(R.id.btn_sina).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		assertEquals(R.drawable.icon_sina_unauth, art(s, R.id.icon_sina));
		assertFalse(Weibo.getInstace(app).isBind(Weibo.TYPE_SINA));
		s.findViewById(R.id.btn_sina).performClick();
		assertEquals(HfbbsWeiboAuthActivity.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareAThreadToSina() throws Exception {
		share(R.id.btn_sina, R.id.iv_sina, R.drawable.icon_sina_checked, R.id.iv_qqw,
				"分享到新浪微博失败：不能重复分享相同内容！");
	}

	@Test
	public void shareAThreadToQQ() throws Exception {
		share(R.id.btn_qqw, R.id.iv_qqw, R.drawable.icon_qqw_checked, R.id.iv_sina,
				"分享到腾讯微博失败：请不要连续发表重复内容！");
	}

	@Test
	public void authHandlersTellTokenDenialAndErrorApart() {
		WebView web = new WebView(app);
		List<String> heard = new ArrayList<>();
		WeiboAuthListener listener = new WeiboAuthListener() {
			public void onComplete(AccessToken token, Bundle values) {
				heard.add(token.getToken() + " " + token.getOpenid());
			}

			public void onAccessDenied() {
				heard.add("denied");
			}

			public void onAuthException(Bundle values) {
				heard.add("error " + values.getString("error_code"));
			}
		};
		// Both handlers get the same four URLs: one that names the callback only in its query, a
		// token fragment, a denial, and an error with no error field.
		for (AuthHandler h : new AuthHandler[] { new SinaAuthHandler(HfbbsWeiboAuthActivity.getAppKeyInfo(1), listener),
				new QQAuthHandler(HfbbsWeiboAuthActivity.getAppKeyInfo(2), listener) }) {
			assertFalse(h.handleAuth(web, "http://api.weibo.com/oauth2/authorize?redirect_uri=" + CALLBACK));
			assertTrue(h.handleAuth(web, CALLBACK + "#access_token=t1&expires_in=60&openid=o1"));
			assertTrue(h.handleAuth(web, CALLBACK + "?error=access_denied&error_code=21330"));
			assertTrue(h.handleAuth(web, CALLBACK + "?error_code=21323"));
		}
		// Traced per handler: the fragment gives onComplete, error=access_denied gives
		// onAccessDenied even with an error_code, and a bare error_code gives onAuthException.
		// Sina's token reports openid null although the URL carries o1, while QQ's reports o1.
		assertEquals(List.of("t1 null", "denied", "error 21323", "t1 o1", "denied", "error 21323"), heard);
	}

	@Test
	public void parseUrlReadsQueryAndFragmentDecoded() {
		// The query and the fragment are both read and each value is URL-decoded: t%3D1 becomes
		// t=1 and + becomes a space.
		Bundle b = URLUtil.parseUrl("http://x/cb?code=1&msg=%E4%BD%A0%E5%A5%BD+a&flag#access_token=t%3D1&expires_in=60");
		assertEquals("1", b.getString("code"));
		assertEquals("你好 a", b.getString("msg"));
		assertEquals("t=1", b.getString("access_token"));
		assertEquals("60", b.getString("expires_in"));
		// A key without an equals sign, such as flag, is not stored.
		assertNull(b.getString("flag"));
		assertEquals("b", URLUtil.parseUrl("http://x/cb#a=b").getString("a"));
		// A URL with neither query nor fragment yields an empty bundle, not null.
		assertTrue(URLUtil.parseUrl("http://x/cb").isEmpty());
	}

	@Test
	public void requestsSendChineseTextAndUploadAPicture() throws Exception {
		authorize(R.id.btn_sina);
		authorize(R.id.btn_qqw);
		File pic = File.createTempFile("share", ".png");
		Files.write(pic.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		Weibo weibo = Weibo.getInstace(app);
		WeiboHttpAPi http = new WeiboHttpAPi();
		// Key info type 1 goes with the Sina request and type 2 with QQ, matching the services
		// bound above; the text read back from the JSON answer shows the Chinese text arrived
		// intact.
		String text = new SinaWeiboApiRequest().post(http, weibo, HfbbsWeiboAuthActivity.getAppKeyInfo(1), "只有文字", null, null);
		assertEquals("只有文字", new JSONObject(text).getString("text"));
		String withPic = new SinaWeiboApiRequest().post(http, weibo, HfbbsWeiboAuthActivity.getAppKeyInfo(1), "带图分享", pic.getPath(), null);
		assertEquals("带图分享", new JSONObject(withPic).getString("text"));
		withPic = new QQWeiboApiRequest().post(http, weibo, HfbbsWeiboAuthActivity.getAppKeyInfo(2), "带图分享", pic.getPath(), null);
		assertEquals(0, new JSONObject(withPic).getInt("errcode"));
	}

	@Test
	public void requestsTurnErrorBodiesIntoMessagesAndOtherBodiesIntoSuccess() throws Exception {
		Bundle values = new Bundle();
		values.putString("access_token", "t");
		// Tokens are saved directly, so these requests need no binding round trip, and the bodies
		// come from answering() rather than a server.
		Weibo.getInstace(app).saveAccessToken(1, new AccessToken(values));
		Weibo.getInstace(app).saveAccessToken(2, new AccessToken(values));
		WeiboApiRequest sina = new SinaWeiboApiRequest(), qq = new QQWeiboApiRequest();
		// For Sina, error_code 20017 gives a fixed message, while 10006 passes the body's error
		// text through unchanged.
		assertEquals("不能重复分享相同内容！", error(sina, 1, "{\"error\":\"repeated\",\"error_code\":20017}"));
		assertEquals("source paramter(appkey) is missing", error(sina, 1, "{\"error\":\"source paramter(appkey) is missing\",\"error_code\":10006}"));
		// For QQ, both bodies have errcode 9 but different ret values and give different messages,
		// so the lookup depends on ret as well.
		assertEquals("包含垃圾信息！", error(qq, 2, "{\"ret\":1,\"errcode\":9,\"msg\":\"spam\"}"));
		assertEquals("图片大小超出限制或为0！", error(qq, 2, "{\"ret\":4,\"errcode\":9,\"msg\":\"pic\"}"));
		// A body that is not JSON raises no WeiboException and comes back unchanged as the result.
		assertEquals("<html>busy</html>", answering(sina, 1, "<html>busy</html>"));
		assertEquals("<html>busy</html>", answering(qq, 2, "<html>busy</html>"));
	}

	/** Bind through the settings, share a thread from its page's share button, then the same text again. */
	private void share(int bind, int icon, int checked, int other, String refused) throws Exception {
		authorize(bind);
		Thread thread = app.getHfbbs().getThreadByType("new", 0, true).get(0);
		PostActivity post = Robolectric.buildActivity(PostActivity.class,
				new Intent(app, PostActivity.class).putExtra("thread", thread)).setup().get();
		post.findViewById(R.id.button_share).performClick();
		// The share button starts WeiboShareEditActivity; this intent is kept so a second edit
		// screen can be opened for the duplicate attempt.
		Intent intent = shadowOf(post).getNextStartedActivity();
		WeiboShareEditActivity edit = Robolectric.buildActivity(WeiboShareEditActivity.class, intent).setup().get();
		EditText content = edit.findViewById(R.id.et_share_content);
		// The edit box starts filled with the thread's subject, a space and its URL, and the bound
		// service's icon starts checked.
		assertEquals(thread.getSubject() + " " + thread.getUrl(), content.getText().toString());
		assertEquals(checked, art(edit, icon));
		edit.findViewById(other).performClick();
		assertEquals("该微博账号尚未绑定，请先在分享设置中绑定", ShadowToast.getTextOfLatestToast());
		content.setText("好帖推荐：" + thread.getUrl());
		edit.findViewById(R.id.top_do_btn).performClick();
		Device.waitFor(edit::isFinishing);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		WeiboShareEditActivity again = Robolectric.buildActivity(WeiboShareEditActivity.class, intent).setup().get();
		((EditText) again.findViewById(R.id.et_share_content)).setText("好帖推荐：" + thread.getUrl());
		again.findViewById(R.id.top_do_btn).performClick();
		// Sending the same text again must be refused by the service; the wait is on the refusal
		// toast, because a refused share leaves the screen open.
		Device.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	/** Taps the service's button in the settings and does the browser's part of its authorize page. */
	private HfbbsWeiboAuthActivity authorize(int button) throws Exception {
		settings.get().findViewById(button).performClick();
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		HfbbsWeiboAuthActivity auth = Robolectric.buildActivity(HfbbsWeiboAuthActivity.class, intent).setup().get();
		WebView web = auth.findViewById(R.id.webview);
		// Redirects are turned off so the authorize page's redirect is not followed and its
		// Location header, the callback URL, can be read; an answer with no such header fails with
		// a NullPointerException.
		DefaultHttpClient browser = new DefaultHttpClient();
		browser.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		String location = browser.execute(new HttpGet(shadowOf(web).getLastLoadedUrl())).getFirstHeader("Location").getValue();
		// The client must claim the callback URL by returning true.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));
		return auth;
	}

	private static int art(android.app.Activity a, int id) {
		// Robolectric records the resource id each drawable was created from, so icons are
		// compared by that id.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String answering(WeiboApiRequest request, int type, final String body) throws WeiboException {
		// Both post overloads, multipart and form parameters, return the given body, so whichever
		// one a request uses, only its handling of the body is exercised.
		WeiboHttpAPi http = new WeiboHttpAPi() {
			public String post(String url, MultipartEntity entity) {
				return body;
			}

			public String post(String url, List<NameValuePair> params) {
				return body;
			}
		};
		return request.post(http, Weibo.getInstace(RuntimeEnvironment.getApplication()), HfbbsWeiboAuthActivity.getAppKeyInfo(type), "x", null, null);
	}

	private static String error(WeiboApiRequest request, int type, String body) {
		try {
			answering(request, type, body);
			// AssertionError is not a WeiboException, so it escapes the catch and fails the test
			// when no error is raised.
			throw new AssertionError("no error for " + body);
		} catch (WeiboException e) {
			return e.getMessage();
		}
	}
}

/*
 * Robolectric tests of the account screens: logging in and out, registering, automatic login at
 * start, the rows of the More screen, the profile and its editing, settings and feedback. Each
 * test resets StandInServer through Device.online(), drives activities by typing into text fields
 * and performing clicks, and then checks what HfbbsApplication stores, which toasts showed and
 * which broadcasts or activities were sent. Server calls run on real threads, so results are
 * awaited with Device.waitFor, which runs the main looper until a condition holds or ten seconds
 * pass. The helpers at the bottom wrap the steps that repeat.
 */
package com.jalrarix.szbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.stub.StandInServer;
import com.jalrarix.szbbs.activity.AboutActivity;
import com.jalrarix.szbbs.activity.EditBioActivity;
import com.jalrarix.szbbs.activity.EditProfileActivity;
import com.jalrarix.szbbs.activity.FeedbackActivity;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.LoginActivity;
import com.jalrarix.szbbs.activity.MainActivity;
import com.jalrarix.szbbs.activity.MoreActivity;
import com.jalrarix.szbbs.activity.ProfileActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.activity.RegisterActivity;
import com.jalrarix.szbbs.activity.SettingActivity;
import com.jalrarix.szbbs.model.User;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Broadcast actions sent on login and logout. sent() looks for them among every intent the
	 * application has broadcast.
	 */
	static final String LOGGED_IN = "cc.hefei.bbs.intent.action.LOGGED_IN", LOGGED_OUT = "cc.hefei.bbs.intent.action.LOGGED_OUT";

	@Test
	public void logInFromMore() throws Exception {
		HfbbsApplication app = Device.online();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		LoginActivity login = start(more, R.id.login_layout, LoginActivity.class);
		// performClick returns false while the button has no listener. It gets one only once both
		// fields hold text, so both the empty form and the username-only form fail here.
		assertFalse(login.findViewById(R.id.login_btn).performClick());
		type(login, R.id.username_text, "test");
		assertFalse(login.findViewById(R.id.login_btn).performClick());
		type(login, R.id.password_text, "123456");
		click(login, R.id.login_btn);
		// The login answer arrives off the main thread, and the activity finishes only after it.
		Device.waitFor(login::isFinishing);
		assertEquals("test", app.getCurrentUser().getUsername());
		assertTrue(app.isReady());
		assertTrue(sent(LOGGED_IN));
		assertEquals(View.VISIBLE, more.findViewById(R.id.logout_layout).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.login_layout).getVisibility());
		// Username, password, remember-password and auto-login are joined with spaces so that one
		// assert checks all four stored values.
		assertEquals("test 123456 true true", app.getUsername() + " " + app.getPassword() + " " + app.getRemPassword() + " " + app.getAutoLogin());		assertTrue(StandInServer.requests().stream().noneMatch(r -> r.contains("userpass"))); // the password goes in a POST's body
	}

	@Test
	public void loginResultCodesAndStoredBoxes() {
		HfbbsApplication app = Device.online();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) login.findViewById(R.id.auto_login)).setChecked(true);
		((CheckBox) login.findViewById(R.id.remember_password)).setChecked(false);
		// Unticking remember-password also unticks auto-login, which this assert expects.
		assertFalse(((CheckBox) login.findViewById(R.id.auto_login)).isChecked());
		type(login, R.id.username_text, "test");
		type(login, R.id.password_text, "wrong");
		click(login, R.id.login_btn);
		waitToast("用户名或密码错误");
		// After a rejected login the username is kept but the password is stored empty, hence the
		// two spaces, and both boxes are stored off.
		assertEquals("test  false false", app.getUsername() + " " + app.getPassword() + " " + app.getRemPassword() + " " + app.getAutoLogin());
		// From here every request fails, so even the right password gets the network error toast
		// and no login.
		StandInServer.setDown(true);
		type(login, R.id.password_text, "123456");
		click(login, R.id.login_btn);
		waitToast("网络错误，请检查网络设置后重新登录");
		assertFalse(login.isFinishing() || app.isReady());
		// a field emptied after the button came on: the listener stays, the click only asks
		type(login, R.id.username_text, "");
		click(login, R.id.login_btn);
		assertEquals(login.getString(R.string.login_login_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerLogsTheNewUserIn() throws Exception {
		HfbbsApplication app = Device.online();
		RegisterActivity reg = register("river2", "pw1234", "pw1234", "r2@forum.example");
		Device.waitFor(reg::isFinishing);
		assertEquals(reg.getString(R.string.reg_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(app.isReady());
		assertEquals("river2 river2 pw1234", app.getCurrentUser().getUsername() + " " + app.getUsername() + " " + app.getPassword());
		assertTrue(sent(LOGGED_IN));
		// Registering also switches the main screen to tab 0 with a CHANGE_TAB broadcast. The
		// default of -1 would show that tab_index was missing.
		assertEquals(0, broadcasts("cc.hefei.bbs.intent.action.CHANGE_TAB").get(0).getIntExtra("tab_index", -1));
		assertTrue(StandInServer.requests().stream().noneMatch(r -> r.contains("userpass")));
		// the same phone again at once: the server's 7
		register("river3", "pw1234", "pw1234", "r3@forum.example");
		waitToast(reg.getString(R.string.reg_error_repeat));
	}

	@Test
	public void registerLocalChecksRunInOrder() {
		Device.online();
		// Each attempt passes one more local check than the one before, so the toasts come in
		// order: empty field, mismatched confirmation, username too long, bad email.
		RegisterActivity reg = register("", "a", "b", "x");
		assertEquals(reg.getString(R.string.reg_error_input), ShadowToast.getTextOfLatestToast());
		fill(reg, "ab", "a", "b", "x");
		assertEquals(reg.getString(R.string.reg_password_confirm_error), ShadowToast.getTextOfLatestToast());
		fill(reg, "abcdefghijklmnop", "a", "a", "x");
		assertEquals(reg.getString(R.string.reg_error_username_exceed), ShadowToast.getTextOfLatestToast());
		fill(reg, "abc", "a", "a", "x");
		assertEquals(reg.getString(R.string.reg_error_email), ShadowToast.getTextOfLatestToast());
		// No dialog appeared during any of the four attempts.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void registerShowsTheServersRejections() {
		Device.online();
		RegisterActivity reg = register("ab<c", "pw", "pw", "n@forum.example");
		waitToast(reg.getString(R.string.reg_error_username));
		// Each row holds a username, an email and the expected message's resource id as text,
		// which is turned back into an int with Integer.parseInt.
		String[][] cases = { { "admin88", "n@forum.example", "" + R.string.reg_error_username_protect },
				{ "TEST", "n@forum.example", "" + R.string.reg_error_username_repeat },
				{ "newname", "n@forum", "" + R.string.reg_error_email },
				{ "newname", "river@forum.example", "" + R.string.reg_error_email_repeat } };
		for (String[] c : cases) {
			// Clearing the last toast keeps waitToast from passing on the previous case's message.
			ShadowToast.reset();
			fill(reg, c[0], "pw", "pw", c[1]);
			waitToast(reg.getString(Integer.parseInt(c[2])));
		}
		StandInServer.setDown(true);
		fill(reg, "newname", "pw", "pw", "n@forum.example");
		waitToast(reg.getString(R.string.reg_fail));
		// A failed request leaves the register screen open for another try.
		assertFalse(reg.isFinishing());
	}

	@Test
	public void autoLoginAtStart() {
		HfbbsApplication app = Device.online();
		// Storing a username and password is what makes MainActivity log in by itself when it
		// starts.
		app.setUserPass("小桥流水", "abcdef");
		startMain(app);
		assertTrue(app.isReady());
		// The uid comes from the server's record for the stored user.
		assertEquals("2", app.getCurrentUser().getUid());
		assertTrue(sent(LOGGED_IN));
	}

	@Test
	public void autoLoginBranches() {
		HfbbsApplication app = Device.online();
		// startMain returns only once getCurrentUser() is a different object. Each of these three
		// starts therefore replaces the user, even though none of them logs in.
		startMain(app); // nothing stored
		app.setUserPass("test", "123456");
		app.setAutoLogin(false);
		startMain(app);
		app.setAutoLogin(true);
		app.setUserPass("test", "wrong");
		startMain(app);
		// None of the three cases (nothing stored, auto-login off, wrong password) leaves the app
		// ready or sends LOGGED_IN.
		assertFalse(app.isReady());
		assertFalse(sent(LOGGED_IN));
	}

	@Test
	public void backOnMainLogsOut() {
		HfbbsApplication app = Device.online();
		app.setUserPass("test", "123456");
		MainActivity main = startMain(app);
		// The server counts one online session after the automatic login, and zero after the
		// logout confirmed below.
		assertEquals("1", app.getHfbbs().getonline("0"));
		// Back on the main screen does not finish it at once. It shows a confirmation dialog, and
		// only the dialog's OK button leaves.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("您确定要退出吗？", ((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
		d.findViewById(R.id.dialog_button_ok).performClick();
		Device.waitFor(() -> main.isFinishing() && !app.isReady());
		assertTrue(sent(LOGGED_OUT));
		assertFalse(d.isShowing());
		assertEquals("0", app.getHfbbs().getonline("0")); // the server closed the session
	}

	@Test
	public void menuOffersFeedbackAndLogout() {
		HfbbsApplication app = Device.online();
		app.setUserPass("test", "123456");
		MainActivity main = startMain(app);
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The menu holds three items, and this test uses feedback and logout.
		assertEquals(3, menu.size());
		main.onOptionsItemSelected(menu.findItem(R.id.item_menu_feedback));
		assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(menu.findItem(R.id.item_menu_logout));
		Intent next = shadowOf(main).getNextStartedActivity();
		// Logging out from the menu opens LoginActivity with changeaccount set and clears the
		// stored username and password.
		assertTrue(next.getBooleanExtra("changeaccount", false));
		Device.waitFor(main::isFinishing);
		assertTrue(sent(LOGGED_OUT));
		assertEquals("", app.getUsername() + app.getPassword());
		// changeaccount: a login keeps the screen open
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		type(login, R.id.username_text, "newbie");
		type(login, R.id.password_text, "123456");
		click(login, R.id.login_btn);
		Device.waitFor(app::isReady);
		assertFalse(login.isFinishing());
	}

	@Test
	public void moreRowsFollowTheLoginAndFeedbackNeedsIt() {
		HfbbsApplication app = Device.online();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// rows() lists the visibilities of the login, register, logout and profile rows, where 0
		// is View.VISIBLE and 8 is View.GONE. Logged out, only the first two show.
		assertEquals("0 0 8 8", rows(more));
		click(more, R.id.feedback_layout);
		assertEquals(more.getString(R.string.login_please), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(more).getNextStartedActivity());
		// Device.logIn sends no broadcast, so the screen swaps its rows only once LOGGED_IN is
		// sent here.
		Device.logIn("test", "123456");
		more.sendBroadcast(new Intent(LOGGED_IN));
		Device.waitFor(() -> rows(more).equals("8 8 0 0"));
		// Each row paired with the activity its click must start. The logout row opens
		// LoginActivity.
		for (Object[] r : new Object[][] { { R.id.feedback_layout, FeedbackActivity.class }, { R.id.profile_layout, ProfileActivity.class },
				{ R.id.logout_layout, LoginActivity.class }, { R.id.setting_layout, SettingActivity.class } }) {
			click(more, (Integer) r[0]);
			assertEquals(((Class<?>) r[1]).getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aboutFromMore() {
		Device.online();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		AboutActivity about = start(more, R.id.about_layout, AboutActivity.class);
		assertEquals("关于", text(about, R.id.top_nav_title));
		click(about, R.id.top_back_btn);
		assertTrue(about.isFinishing());
	}

	@Test
	public void profileShowsTheServersUser() {
		Device.online();
		Device.logIn("test", "123456");
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// The avatar arrives after the request for the user, so a bitmap 160 pixels wide shows
		// that the server's user has been loaded.
		Device.waitFor(() -> avatarWidth(p) == 160);
		assertEquals("test CP：120 总积分：35", text(p, R.id.username) + " " + text(p, R.id.usercp) + " " + text(p, R.id.userpoint));
		assertEquals("我的帖子 ( 5 ) 我的收藏帖 ( 1 ) 我的收藏版 ( 1 )",
				text(p, R.id.post) + " " + text(p, R.id.favthread) + " " + text(p, R.id.favforum));
	}

	@Test
	public void editProfileBioAndAvatar() throws Exception {
		HfbbsApplication app = Device.online();
		new File("/sdcard/szbbs").mkdirs(); // the phone's card holds the app's folder
		Device.logIn("test", "123456");
		ActivityController<ProfileActivity> pc = Robolectric.buildActivity(ProfileActivity.class).setup();
		Device.waitFor(() -> avatarWidth(pc.get()) == 160);
		EditProfileActivity edit = start(pc.get(), R.id.top_do_btn, EditProfileActivity.class);
		assertEquals("爱吃爱玩的苏州人", text(edit, R.id.bio));
		click(edit, R.id.top_do_btn);
		// Saving before anything has changed only shows the profile_info_confirm toast.
		assertEquals(edit.getString(R.string.profile_info_confirm), ShadowToast.getTextOfLatestToast());

		click(edit, R.id.bio_layout);
		Intent bioReq = shadowOf(edit).getNextStartedActivity();
		EditBioActivity bio = Robolectric.buildActivity(EditBioActivity.class, bioReq).setup().get();
		type(bio, R.id.bio, "周末常去平江路");
		click(bio, R.id.top_do_btn);
		assertTrue(bio.isFinishing());
		// Robolectric delivers no result between these activities by itself, so the bio screen's
		// result intent is handed to the edit screen here.
		shadowOf(edit).receiveResult(bioReq, Activity.RESULT_OK, shadowOf(bio).getResultIntent());
		assertEquals("周末常去平江路", text(edit, R.id.bio));

		// The avatar row offers a list of sources, and item 1 leads to a pick from the gallery.
		click(edit, R.id.update_avatar_layout);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相册
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = File.createTempFile("photo", ".jpg"); // the gallery's picture
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The picked picture goes on to the system crop action with the same uri. The crop's
		// result carries its bitmap in the data extra.
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP " + Uri.fromFile(photo), crop.getAction() + " " + crop.getData());
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
		// Saving sends the new bio and the 64-pixel avatar, and the screen finishes once the
		// update succeeds.
		click(edit, R.id.top_do_btn);
		Device.waitFor(edit::isFinishing);
		assertEquals(edit.getString(R.string.update_ok), ShadowToast.getTextOfLatestToast());

		pc.pause().resume(); // back on the profile, which fetches the user again
		// The width changes from 160 to 64 once the uploaded avatar comes back with the user.
		Device.waitFor(() -> avatarWidth(pc.get()) == 64);
		assertEquals("苏州 周末常去平江路", text(pc.get(), R.id.user_location) + " " + text(pc.get(), R.id.user_bio));
		User u = app.getCurrentUser();
		assertEquals("周末常去平江路", u.getBio());
		assertTrue(u.getAvatar(), u.getAvatar().endsWith(".jpg"));
		// A new edit screen opened from the profile starts with the saved bio.
		assertEquals("周末常去平江路", text(start(pc.get(), R.id.top_do_btn, EditProfileActivity.class), R.id.bio));
	}

	@Test
	public void cameraPhotoGoesToTheCrop() {
		Device.online();
		// Registers MediaScanner under the MediaStore authority, so the content resolver has a
		// provider to call during the camera step.
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
		Intent in = new Intent().putExtra("user", Device.logIn("test", "123456"));
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, in).setup().get();
		click(edit, R.id.update_avatar_layout);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
		Intent shoot = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		// The camera returns no intent, so the activity uses its own file on the card and sends
		// that file to the crop.
		shadowOf(edit).receiveResult(shoot, Activity.RESULT_OK, null);
		assertEquals("file:///sdcard/szbbs/avatar.jpg", shadowOf(edit).getNextStartedActivity().getData().toString());
	}

	/** The phone's media scanner, which Android asks about the camera's output file of an old app. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		/**
		 * The rest is unused: queries find nothing and changes touch no rows.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void settings() {
		HfbbsApplication app = Device.online();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The defaults are the middle font size and 20 posts per page.
		assertEquals("中 20", text(s, R.id.post_font_size) + " " + text(s, R.id.post_show_num));
		// choose opens the setting's list dialog and taps an item. Item 2 of the font sizes and
		// item 0 of the page sizes give 小 and 10.
		choose(s, R.id.post_font_size, 2);
		choose(s, R.id.post_show_num, 0);
		click(s, R.id.is_show_img);
		click(s, R.id.is_net_hide_img);
		assertEquals("小 10", text(s, R.id.post_font_size) + " " + text(s, R.id.post_show_num));
		// Font size 小 is stored as 14.0, against 16.0 for 中 after the recovery below.
		assertEquals("14.0 10 false false", app.getFontSize() + " " + app.getPostShowNum() + " " + app.getPostShowImg() + " " + app.isHideImg());
		assertEquals(R.drawable.bg_checkbox_off, PostTest.background(s.findViewById(R.id.is_show_img)));

		app.setUserPass("test", "123456");
		// A key outside the settings. Clearing removes it, while the login and the chosen font and
		// page sizes stay.
		app.getSharedPreferences().edit().putString("a cached list", "x").commit();
		click(s, R.id.clear_layout);
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("test 123456 14.0 10", app.getUsername() + " " + app.getPassword() + " " + app.getFontSize() + " " + app.getPostShowNum());
		assertFalse(app.getSharedPreferences().contains("a cached list"));
		assertEquals(R.drawable.bg_checkbox_on, PostTest.background(s.findViewById(R.id.is_net_hide_img))); // back to its default
		click(s, R.id.is_net_hide_img);
		assertFalse(app.isHideImg());

		// Recovering, unlike clearing, puts every setting back to its default.
		click(s, R.id.recover_layout);
		assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
		assertEquals("中 20", text(s, R.id.post_font_size) + " " + text(s, R.id.post_show_num));
		assertEquals("16.0 20 true false", app.getFontSize() + " " + app.getPostShowNum() + " " + app.getPostShowImg() + " " + app.isHideImg());
		assertEquals(R.drawable.bg_checkbox_on, PostTest.background(s.findViewById(R.id.is_show_img)));
	}

	@Test
	public void feedbackIsSent() {
		Device.online();
		Device.logIn("test", "123456");
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// Sending with an empty text only shows the feedback_hint toast.
		click(f, R.id.top_do_btn);
		assertEquals(f.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast());
		type(f, R.id.feedback_content, "希望增加夜间模式");
		click(f, R.id.top_do_btn);
		Device.waitFor(f::isFinishing);
		assertEquals(f.getString(R.string.send_ok), ShadowToast.getTextOfLatestToast());
	}

	// helpers

	static MainActivity startMain(HfbbsApplication app) {
		// MainActivity's start-up login replaces the current user object whether or not it
		// succeeds, so comparing references tells when it is done.
		User before = app.getCurrentUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.waitFor(() -> app.getCurrentUser() != before);
		return main;
	}

	static RegisterActivity register(String name, String pass, String confirm, String email) {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(reg, name, pass, confirm, email);
		return reg;
	}

	/**
	 * Types all four fields and presses register. Every field is overwritten, so a later fill on
	 * the same screen leaves nothing from the earlier one.
	 */
	static void fill(RegisterActivity reg, String name, String pass, String confirm, String email) {
		type(reg, R.id.username_text, name);
		type(reg, R.id.password_text, pass);
		type(reg, R.id.confirm_password_text, confirm);
		type(reg, R.id.email_text, email);
		click(reg, R.id.register_btn);
	}

	static void choose(Activity a, int button, int item) {
		click(a, button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Clicks a view, checks that it started the expected activity, and builds that activity from
	 * the same intent so its extras come along.
	 */
	static <T extends Activity> T start(Activity from, int row, Class<T> cls) {
		click(from, row);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * The visibilities of the four account rows, separated by spaces, e.g. "0 0 8 8" when logged
	 * out.
	 */
	static String rows(MoreActivity more) {
		StringBuilder b = new StringBuilder();
		for (int id : new int[] { R.id.login_layout, R.id.reg_layout, R.id.logout_layout, R.id.profile_layout })
			b.append(b.length() == 0 ? "" : " ").append(more.findViewById(id).getVisibility());
		return b.toString();
	}

	static int avatarWidth(ProfileActivity p) {
		Object d = ((ImageView) p.findViewById(R.id.user_avatar)).getDrawable();
		// Gives 0 while the view holds no bitmap drawable yet.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	static boolean sent(String action) {
		return !broadcasts(action).isEmpty();
	}

	/**
	 * Collects every broadcast of the given action that the application has sent during the test,
	 * in sending order.
	 */
	static List<Intent> broadcasts(String action) {
		List<Intent> l = new java.util.ArrayList<>();
		for (Intent i : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				l.add(i);
		return l;
	}

	/**
	 * Waits rather than asserts, since a toast for a server answer appears only after the
	 * background task posts back.
	 */
	static void waitToast(String text) {
		Device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		// Asserting performClick's result makes a click on a view with no listener fail the test.
		assertTrue(a.findViewById(id).performClick());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

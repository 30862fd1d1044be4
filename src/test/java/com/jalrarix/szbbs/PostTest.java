/*
 * Drives the forum client's reading and writing screens under Robolectric, against whatever test
 * server and device state Device sets up. Each test opens a thread or a write screen, performs
 * clicks, touches and activity results, and then reads the visible rows, toasts, popups and
 * started intents. Background loads run through AsyncTask, so after any action that fetches or
 * posts, settle drains the serial executor and the main looper before the screen is checked. Row
 * helpers treat list position 0 as the thread's title header, so post rows start at 1.
 */
package com.jalrarix.szbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.BigImgActivity;
import com.jalrarix.szbbs.activity.BigImgActivity2;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.LoginActivity;
import com.jalrarix.szbbs.activity.PostActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.activity.ThreadsActivity;
import com.jalrarix.szbbs.activity.WriteActivity;
import com.jalrarix.szbbs.adapter.PostAdapter;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Post;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.mutitouch.ImageViewTouch;
import com.jalrarix.szbbs.mutitouch.ViewPager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test begins from the application that Device.online returns, and stores it in app.
 * Settings changed through app, such as page size or image hiding, therefore apply to every screen
 * the test opens afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
	private HfbbsApplication app;

	@Before
	public void online() {
		// Runs before each test, so state from a previous test, such as a login or a changed
		// setting, never carries over through this field.
		app = Device.online();
	}

	/** Runs the queued background tasks and what they hand to the main thread, until none is left. */
	static void settle() throws InterruptedException {
		while (true) {
			// SERIAL_EXECUTOR runs one task at a time in submission order. This countDown
			// therefore runs only after every background task queued before it has finished.
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			// Fails the test rather than hanging if a queued task takes more than 10 seconds.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			// Returning here requires both that the executor is drained and that the main thread
			// has nothing pending.
			if (shadowOf(Looper.getMainLooper()).isIdle())
				return;
			// Running the main looper can deliver task results, and those can queue new background
			// work, such as an avatar load after a page arrives. That is why the loop goes around
			// again instead of returning.
			ShadowLooper.idleMainLooper();
		}
	}

	private PostActivity open(String tid) throws Exception {
		// The activity gets the Thread object as the server reports it, the same way the screen
		// that lists threads would pass it.
		Thread t = app.getHfbbs().getThreadStatusById(tid);
		PostActivity a = Robolectric.buildActivity(PostActivity.class,
				new Intent(app, PostActivity.class).putExtra("thread", t)).setup().get();
		// setup only starts the page load, so the rows are not in the list until settle has run.
		settle();
		return a;
	}

	/** Row i of the thread's list; row 0 is the title header. */
	static View row(PostActivity a, int i) {
		// Builds a fresh view for the row each time, passing null so that no recycled view is
		// reused. Every call therefore reflects the adapter's current data, and a view taken
		// earlier does not update.
		return a.getListView().getAdapter().getView(i, null, a.getListView());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	/** "floor author" of every post row shown. */
	static String floors(PostActivity a) {
		StringBuilder b = new StringBuilder();
		// Starts at 1 to skip the title header. With the three floors of thread 1, this yields "楼主
		// test, 沙发 小桥流水, 板凳 test".
		for (int i = 1; i < a.getListView().getAdapter().getCount(); i++)
			b.append(i > 1 ? ", " : "").append(text(row(a, i), R.id.post_floor_text)).append(' ')
					.append(text(row(a, i), R.id.post_user_nickname));
		return b.toString();
	}

	static int background(View v) {
		// Gives the resource id the background drawable was inflated from, so a button's state can
		// be compared against R.drawable constants.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void readsAThreadWithFloorsTimesAvatarsAndItsForum() throws Exception {
		PostActivity a = open("1");
		View title = row(a, 0);
		assertEquals("[美食]周末去哪儿吃面？", text(title, R.id.post_thread_title));
		assertEquals("楼主 test, 沙发 小桥流水, 板凳 test", floors(a));
		View first = row(a, 1);
		assertEquals("想找一家老字号的面馆，大家有推荐吗？", text(first, R.id.post_body));
		assertEquals("2天前", text(first, R.id.post_add_time));
		assertEquals(View.GONE, first.findViewById(R.id.post_quote_layout).getVisibility());
		ImageView avatar = (ImageView) first.findViewById(R.id.post_user_avater);
		// The avatar arrives asynchronously, so this polls until the loaded bitmap, 160 pixels
		// wide, has replaced the placeholder.
		Device.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 160);
		String url = ((Post) a.getListView().getAdapter().getItem(1)).getAuthor().getAvatar();
		PostAdapter rows = new PostAdapter(a, null); // a row recycled for a user with no avatar before its load ends
		ImageView recycled = new ImageView(a), later = new ImageView(a);
		// The first call starts a network load of the url into recycled. The second call at once
		// rebinds the same view to an empty url, as a list does when it reuses a row for another
		// user.
		rows.setCacheImage(recycled, url, R.drawable.img_img_default);
		rows.setCacheImage(recycled, "", R.drawable.img_img_default);
		// Requesting the same url on a fresh view with no default shows a drawable only once the
		// loader holds the image, so this poll waits for the first load to complete.
		Device.waitFor(() -> {
			rows.setCacheImage(later, url, 0);
			return later.getDrawable() != null; // in the loader's memory
		});
		// Gives any late delivery of the first load 300 ms to land before the check below.
		long end = System.currentTimeMillis() + 300;
		Device.waitFor(() -> System.currentTimeMillis() > end); // and every load of it delivered
		// The recycled view must still show the default picture, so a load that finishes after the
		// view was rebound does not overwrite its newer binding.
		assertEquals(R.drawable.img_img_default, shadowOf(recycled.getDrawable()).getCreatedFromResId());
		assertEquals("[吃喝玩乐]", text(title, R.id.posts_forum));
		// The forum label in the header opens ThreadsActivity for that forum, which is fid 11
		// here.
		click(title, R.id.posts_forum);
		Intent forum = shadowOf(a).getNextStartedActivity();
		assertEquals(ThreadsActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals("11", ((Forum) forum.getSerializableExtra("forum")).getFid());
	}

	static ImageSpan[] images(View row) {
		Spanned t = (Spanned) ((TextView) row.findViewById(R.id.post_body)).getText();
		// Collects every picture embedded in the post body. The length of the result tells whether
		// pictures were kept or stripped.
		return t.getSpans(0, t.length(), ImageSpan.class);
	}

	@Test
	public void picturesInPostsAreStrippedOffWifiWhenHiddenAndLoadedOtherwise() throws Exception {
		// Under the settings Device.online leaves in place, the picture in thread 2's first post
		// is dropped from the body entirely, with no placeholder span.
		assertEquals(0, images(row(open("2"), 1)).length);
		app.setNetHideImg(false);
		PostActivity a = open("2");
		// Once network hiding is off, the span keeps the server url as its source, and the
		// drawable is later replaced with the loaded 160-pixel image.
		assertEquals("http://mapi.bbs.example/uploads/night.png", images(row(a, 1))[0].getSource());
		Device.waitFor(() -> images(row(a, 1))[0].getDrawable().getBounds().width() == 160);
		app.setPostShowImg(false); // Settings › 显示图片 off
		// Turning the post picture setting off strips pictures again, even though network hiding
		// is still off.
		assertEquals(0, images(row(open("2"), 1)).length);
	}

	@Test
	public void pagesByTheSizeInSettingsUpToTheLastFloor() throws Exception {
		// With 2 posts a page, thread 1's 3 floors take 2 pages: floors 1 and 2, then floor 3.
		app.setPostShowNum(2);
		PostActivity a = open("1");
		View forward = a.findViewById(R.id.button_forward), next = a.findViewById(R.id.button_next);
		assertEquals("楼主 test, 沙发 小桥流水", floors(a));
		// On page 1 the previous button is disabled. On the last page the next button is, as
		// checked below.
		assertFalse(forward.isEnabled());
		next.performClick();
		settle();
		assertEquals("板凳 test", floors(a));
		assertFalse(next.isEnabled());
		assertTrue(forward.isEnabled());

		a.findViewById(R.id.button_goto_page).performClick();
		// The go-to-page control is a PopupWindow, found through the application shadow.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		View go = popup.getContentView();
		assertEquals("2/2页", text(go, R.id.current_page));
		((SeekBar) go.findViewById(R.id.seek)).setProgress(1);
		assertEquals("1", text(go, R.id.page_text));
		click(go, R.id.page_goto);
		settle();
		// A valid jump closes the popup and loads that page.
		assertFalse(popup.isShowing());
		assertEquals("楼主 test, 沙发 小桥流水", floors(a));
	}

	@Test
	public void aOnePageThreadRefusesPagesBeforeTheFirstAndAfterTheLast() throws Exception {
		// Deliberately skips settle, so that both buttons are tapped while the page count is still
		// unknown.
		PostActivity a = Robolectric.buildActivity(PostActivity.class,
				new Intent(app, PostActivity.class).putExtra("thread", app.getHfbbs().getThreadStatusById("4"))).setup().get();
		a.findViewById(R.id.button_forward).performClick(); // tapped before the page is in
		// Before the first page has loaded, both directions are refused with a toast rather than
		// starting a load.
		assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.button_next).performClick();
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
		settle();
		assertFalse(a.findViewById(R.id.button_next).isEnabled());
		a.findViewById(R.id.button_goto_page).performClick();
		View go = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("1/1页", text(go, R.id.current_page));
		((EditText) go.findViewById(R.id.page_text)).setText("2");
		click(go, R.id.page_goto);
		// Page 2 of a 1-page thread is refused, and so is page 0 below.
		assertEquals("页码超出了总页数", ShadowToast.getTextOfLatestToast());
		((EditText) go.findViewById(R.id.page_text)).setText("0");
		click(go, R.id.page_goto);
		assertEquals("页码不能小于1", ShadowToast.getTextOfLatestToast());
		// Clears the earlier toast, so the next assertion can only pass if the empty field
		// produces its own toast.
		ShadowToast.reset();
		((EditText) go.findViewById(R.id.page_text)).setText(""); // an emptied field
		click(go, R.id.page_goto);
		assertEquals("页码不能小于1", ShadowToast.getTextOfLatestToast());
		// Each refused jump leaves the popup open for another try.
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void showsOnlyTheStartersPostsAndAllAgain() throws Exception {
		PostActivity a = open("1");
		// The first floor has the starter-only button but no "all" button, and other floors lack
		// the starter-only button, so each row offers only the filter that still applies.
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.post_watch_btn).getVisibility());
		assertEquals(View.GONE, row(a, 2).findViewById(R.id.post_starter_btn).getVisibility());
		click(row(a, 1), R.id.post_starter_btn);
		settle();
		// Filtering keeps the original floor labels, so the second floor's post drops out without
		// renumbering the third.
		assertEquals("楼主 test, 板凳 test", floors(a));
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.post_starter_btn).getVisibility());
		click(row(a, 1), R.id.post_watch_btn);
		settle();
		assertEquals("楼主 test, 沙发 小桥流水, 板凳 test", floors(a));
	}

	private String favourites() throws Exception {
		StringBuilder b = new StringBuilder();
		// Reads user 1's favourites straight from the server, not from the screen, and joins their
		// tids with spaces.
		for (Thread t : app.getHfbbs().getFavThreadByUid("1", 0, true))
			b.append(t.getTid()).append(' ');
		return b.toString().trim();
	}

	@Test
	public void favouritesAThreadAndTakesItBackAndLoggedOutAsksToLogIn() throws Exception {
		// Logged out, the favourite button starts LoginActivity instead of sending a request.
		open("1").findViewById(R.id.button_fave).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Device.logIn("test", "123456");
		PostActivity a = open("1");
		View fave = a.findViewById(R.id.button_fave);
		// The background resource doubles as the favourite state: button_fav when not favourited,
		// button_faved once it is.
		assertEquals(R.drawable.button_fav, background(fave));
		fave.performClick();
		settle();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_faved, background(fave));
		// User 1 already had thread 2 as a favourite, so adding thread 1 gives "1 2" and removing
		// it gives "2".
		assertEquals("1 2", favourites());
		fave.performClick();
		settle();
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_fav, background(fave));
		assertEquals("2", favourites());
	}

	private static WriteActivity write(Intent intent) throws Exception {
		WriteActivity w = Robolectric.buildActivity(WriteActivity.class, intent).setup().get();
		settle();
		return w;
	}

	private static void send(WriteActivity w, String message) throws Exception {
		((EditText) w.findViewById(R.id.post_content)).append(message);
		// The top-bar action button sends the post, and settle waits for the server reply.
		w.findViewById(R.id.top_do_btn).performClick();
		settle();
	}

	/** Replies from the bottom button, as the user does, and hands the result back to the thread. */
	private static void reply(PostActivity a, String message) throws Exception {
		a.findViewById(R.id.top_do_btn).performClick();
		// Reply is started for a result with request code REPLYOK, which is how the thread learns
		// that it should reload.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PostActivity.REPLYOK, started.requestCode);
		WriteActivity w = write(started.intent);
		send(w, message);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertTrue(w.isFinishing());
		// Hands the result back manually, since Robolectric does not carry a finished activity's
		// result to its caller. settle then waits for the reload it triggers.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		settle();
	}

	@Test
	public void repliesFromTheBottomAndQuotesAndRepliesFromARow() throws Exception {
		Device.logIn("test", "123456");
		PostActivity a = open("1");
		reply(a, "我也想去");
		// The toast announces the jump to the new reply, and the new post shows up as the fourth
		// floor, 地板.
		assertEquals("回复跳转到", ShadowToast.getTextOfLatestToast());
		assertEquals("楼主 test, 沙发 小桥流水, 板凳 test, 地板 test", floors(a));
		assertEquals("我也想去", text(row(a, 4), R.id.post_body));

		// Quoting row 2 opens the writer with that post's body shown in a quote box.
		click(row(a, 2), R.id.post_quote_btn);
		ShadowActivity.IntentForResult quote = shadowOf(a).getNextStartedActivityForResult();
		WriteActivity w = write(quote.intent);
		assertEquals(View.VISIBLE, w.findViewById(R.id.post_quote_layout).getVisibility());
		assertEquals("观前街那家焖肉面不错，早点去人少。", text(w.findViewById(R.id.post_quote_layout), R.id.post_quote));
		// Nothing is appended, yet the send succeeds, so a quote alone counts as content.
		send(w, "");
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		shadowOf(a).receiveResult(quote.intent, Activity.RESULT_OK, null);
		settle();
		View fifth = row(a, 5);
		assertEquals(View.VISIBLE, fifth.findViewById(R.id.post_quote_layout).getVisibility());
		// The quoted post is shown as the quoted author's nickname, a colon and its body.
		assertEquals("小桥流水: 观前街那家焖肉面不错，早点去人少。", text(fifth, R.id.post_quote));

		// Clears earlier starts, so that the next read returns the intent from this click.
		shadowOf(a).clearNextStartedActivities();
		click(row(a, 2), R.id.post_reply_btn);
		// A plain reply from a row uses startActivity, not startActivityForResult, and carries
		// only the thread, with no post extra.
		Intent plain = shadowOf(a).getNextStartedActivity();
		assertEquals(WriteActivity.class.getName(), plain.getComponent().getClassName());
		assertEquals("1", ((Thread) plain.getSerializableExtra("thread")).getTid());
		assertEquals(null, plain.getSerializableExtra("post"));
	}

	@Test
	public void theReplyJumpLandsOnTheNewFloorsPageAndRow() throws Exception {
		Device.logIn("test", "123456");
		app.setPostShowNum(2);
		PostActivity a = open("1");
		// Page 2 shows floors 3 and 4. The list selection is 2 because position 0 is the header,
		// so floor 4 is the second post row.
		reply(a, "四楼"); // floor 4 of 2 a page: the last row of page 2
		assertEquals("板凳 test, 地板 test", floors(a));
		assertEquals(2, a.getListView().getSelectedItemPosition());
		// Floor 5 falls on page 3 at 2 per page and is its only row, so it is selected at position
		// 1. Past the fourth floor the label becomes "5楼".
		reply(a, "五楼"); // floor 5: the first row of page 3
		assertEquals("5楼 test", floors(a));
		assertEquals(1, a.getListView().getSelectedItemPosition());
	}

	private Forum forum(String group, String fid) throws Exception {
		// Looks the forum up on the server, so the writer receives the same Forum object a user
		// would pick. An unknown fid fails the test with that fid.
		for (Forum f : app.getHfbbs().getForum(0, group, true))
			if (f.getFid().equals(fid))
				return f;
		throw new AssertionError(fid);
	}

	private WriteActivity newThread(String group, String fid) throws Exception {
		// Passing a forum instead of a thread makes the writer start a new thread rather than a
		// reply.
		return write(new Intent(app, WriteActivity.class).putExtra("forum", forum(group, fid)));
	}

	@Test
	public void writesANewThreadWithATag() throws Exception {
		Device.logIn("test", "123456");
		WriteActivity w = newThread("1", "11");
		assertTrue(w.findViewById(R.id.top_do_btn).isClickable());
		assertEquals("吃喝玩乐", text(w.getWindow().getDecorView(), R.id.forum_text));
		Button tag = (Button) w.findViewById(R.id.tag_spinner);
		assertEquals("请选择分类", tag.getText().toString());
		tag.performClick();
		// Item 1 of the tag dialog is 美食 for forum 11.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("美食", tag.getText().toString());
		EditText title = (EditText) w.findViewById(R.id.post_title);
		title.append("面馆推荐");
		// The counter shows characters left out of 40: the 4 characters of "面馆推荐" leave 36.
		assertEquals("36", text(w.getWindow().getDecorView(), R.id.title_num));
		send(w, "观前街那家");
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertTrue(w.isFinishing());
		// The newest thread is first in the forum's list, and its subject, tag and message match
		// what was entered.
		Thread t = app.getHfbbs().getThread("11", 0, true).get(0);
		assertEquals("面馆推荐 美食 观前街那家", t.getSubject() + " " + t.getTag() + " " + t.getMessage());
	}

	@Test
	public void theTitleCounterStopsAtForty() throws Exception {
		Device.logIn("test", "123456");
		WriteActivity w = newThread("1", "11");
		EditText title = (EditText) w.findViewById(R.id.post_title);
		// 41 appends of one digit each. The 41st goes over the limit and is refused.
		for (int i = 0; i < 41; i++)
			title.append("" + i % 10);
		assertEquals("你输入的字数已经超过了限制！", ShadowToast.getTextOfLatestToast());
		// The refused character is not kept, so the title stays at 40 with 0 left on the counter.
		assertEquals(40, title.length());
		assertEquals("0", text(w.getWindow().getDecorView(), R.id.title_num));
	}

	@Test
	public void refusesAForumClosedToTheUserAndAThreadWithoutTitleOrMessage() throws Exception {
		Device.logIn("test", "123456");
		WriteActivity w = newThread("2", "22");
		// Forum 22 refuses the user at once: a toast, the writer finishes, and the send button is
		// made unclickable.
		assertEquals("您没有在该版块发帖的权限", ShadowToast.getTextOfLatestToast());
		assertTrue(w.isFinishing());
		assertFalse(w.findViewById(R.id.top_do_btn).isClickable());

		w = newThread("1", "11");
		// With no title, the message alone is refused.
		send(w, "只有内容");
		assertEquals("请输入帖子标题", ShadowToast.getTextOfLatestToast());
		((EditText) w.findViewById(R.id.post_content)).setText("");
		((EditText) w.findViewById(R.id.post_title)).setText("只有标题");
		// With no message, the title alone is refused.
		send(w, "");
		assertEquals("请输入发帖内容", ShadowToast.getTextOfLatestToast());
		// Neither refusal closes the writer, and forum 11 still holds 2 threads, so neither
		// attempt reached the server.
		assertFalse(w.isFinishing());
		assertEquals(2, app.getHfbbs().getThread("11", 0, true).size());
	}

	@Test
	public void backWithADraftAsksBeforeDiscardingIt() throws Exception {
		Device.logIn("test", "123456");
		WriteActivity w = newThread("1", "12");
		// Forum 12 has no tag choice, so the tag row is hidden.
		assertEquals(View.GONE, w.findViewById(R.id.tag_layout).getVisibility());
		EditText content = (EditText) w.findViewById(R.id.post_content);
		// Focus is given before typing, as a user would do.
		content.requestFocus();
		content.append("草稿");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is sent straight to onKeyDown, because that handler decides whether to confirm.
		w.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("您确定要取消发布吗？", text(dialog, R.id.dialog_message));
		// Cancel in the confirmation dialog keeps the writer and its draft open.
		click(dialog, R.id.dialog_button_cancel);
		assertFalse(w.isFinishing());
		w.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// A second back shows the dialog again, and OK discards the draft by finishing.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_button_ok);
		assertTrue(w.isFinishing());
	}

	/** A picture as the camera, the gallery or the crop app leaves it. */
	static File jpeg(File f, int w, int h) throws Exception {
		// Builds a w by h RGB image in memory. Its size is what later assertions use to tell the
		// uploaded file apart from others.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xCC8844);
		// Creates missing parent folders, since a camera output path may point into a folder that
		// does not exist yet.
		f.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(img, "jpg", f);
		return f;
	}

	/** The phone's media scanner, which the camera intent asks for its output file's uri: the file itself here. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers every call with the file at arg as a file uri under EXTRA_STREAM. The method
		 * name and extras are ignored.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The remaining members are empty stubs. Only call gives a real answer.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void aPhotoFromCameraOrAlbumGoesThroughTheCropAppIntoTheThread() throws Exception {
		Device.logIn("test", "123456");
		// Registers the stub under the media store authority, so calls the writer makes there are
		// answered by MediaScanner.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		WriteActivity w = newThread("2", "21");
		((EditText) w.findViewById(R.id.post_title)).append("湖边");

		w.findViewById(R.id.button_photo).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is told where to write its photo. The test plays the camera by writing a 320
		// by 240 picture to that path before returning RESULT_OK.
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(shot.getPath()), 320, 240);
		shadowOf(w).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent crop = shadowOf(w).getNextStartedActivityForResult().intent;
		// A returned photo is not attached directly. It goes to the crop action, with the shot's
		// uri as the data.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(shot, crop.getData());

		w.findViewById(R.id.button_album).performClick();
		ShadowActivity.IntentForResult album = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		Uri picked = Uri.fromFile(jpeg(File.createTempFile("album", ".jpg"), 300, 200));
		// The album result carries the picked file's uri as data, and that uri is passed on to the
		// crop action in the same way.
		shadowOf(w).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
		crop = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(picked, crop.getData());
		// The crop app is told where to write its output. A 120 by 90 picture there stands in for
		// the cropped image.
		Uri cropped = crop.getParcelableExtra("output");
		jpeg(new File(cropped.getPath()), 120, 90);
		// The photo preview becomes visible only after the crop result, and the crop's own output
		// file is what gets attached.
		shadowOf(w).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, w.findViewById(R.id.post_photo).getVisibility());
		send(w, "");
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		app.setNetHideImg(false);
		// The new thread is the first in forum 21, so its tid comes from the server rather than
		// being known in advance.
		PostActivity a = open(app.getHfbbs().getThread("21", 0, true).get(0).getTid());
		String url = images(row(a, 1))[0].getSource();
		assertTrue(url, url.startsWith("http://mapi.bbs.example/uploads/") && url.endsWith(".jpg"));
		// A width of 120 shows that the cropped 120 by 90 file was uploaded, not the 320 by 240
		// shot or the 300 by 200 album picture.
		Device.waitFor(() -> images(row(a, 1))[0].getDrawable().getBounds().width() == 120);
		TextView body = (TextView) row(a, 1).findViewById(R.id.post_body);
		((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
		Intent big = shadowOf(a).getNextStartedActivity();
		assertEquals(BigImgActivity2.class.getName(), big.getComponent().getClassName());
		assertEquals(url, ((Post) big.getSerializableExtra("post")).getImageUrls().get(big.getIntExtra("pos", -1)));
	}

	@Test
	public void anEmoticonFromTheFaceGridGoesIntoTheMessageAsItsCode() throws Exception {
		Device.logIn("test", "123456");
		PostActivity a = open("1");
		a.findViewById(R.id.top_do_btn).performClick();
		WriteActivity w = write(shadowOf(a).getNextStartedActivityForResult().intent);
		EditText content = (EditText) w.findViewById(R.id.post_content);
		content.requestFocus();
		content.append("好吃");
		w.findViewById(R.id.button_face).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.face_layout).getVisibility());
		// While the faces are shown, the face button's background switches to the keyboard icon.
		assertEquals(R.drawable.btn_insert_keybord, background(w.findViewById(R.id.button_face)));
		GridView grid = (GridView) w.findViewById(R.id.face_grid);
		int i = 0;
		// Searches the face grid for the position whose item is the em01 resource, instead of
		// assuming its index.
		while ((Integer) grid.getAdapter().getItem(i) != R.drawable.em01)
			i++;
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		// The face is stored in the text as its code ":def01:", while one ImageSpan draws it over
		// that code.
		assertEquals("好吃:def01:", content.getText().toString());
		assertEquals(1, content.getText().getSpans(0, content.length(), ImageSpan.class).length);
		// This send does not use send, because the content was already typed above.
		w.findViewById(R.id.top_do_btn).performClick();
		settle();
		app.setNetHideImg(false);
		PostActivity p = open("1");
		// The reply comes back from the server with the face as an image, so the body text holds
		// only the object replacement character where the span sits.
		assertEquals("好吃\uFFFC", text(row(p, 4), R.id.post_body)); // the forum sends the face as its image
		Device.waitFor(() -> images(row(p, 4))[0].getDrawable().getBounds().width() == 24);
		// The 24-pixel face is drawn, but it is not counted among the post's pictures, so the
		// viewer never lists it.
		assertEquals(0, ((Post) p.getListView().getAdapter().getItem(4)).getImageUrls().size());
	}

	static MotionEvent touch(long down, long at, int action, float... xy) {
		// xy holds x,y pairs, one pair per pointer, and pointer ids run from 0 in that order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
			// Pressure and size are set to 1, so that gesture handling treats each pointer as a
			// real contact.
			c[i].pressure = c[i].size = 1;
		}
		// Both precisions are 1. Meta state, buttons, device, edge flags, source and flags are all
		// 0.
		return MotionEvent.obtain(down, at, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void allPicturesOpenInTheViewerThatCountsSwitchesAndZooms() throws Exception {
		Device.logIn("test", "123456");
		// Adds a reply with a 120 by 90 picture to thread 2, so the thread holds two pictures in
		// total: night.png from the first post and this one.
		app.getHfbbs().addPost("1", null, null, "2", null, "回复：金鸡湖夜景", "白天", jpeg(File.createTempFile("day", ".jpg"), 120, 90));
		PostActivity a = open("2");
		a.findViewById(R.id.button_img).performClick();
		Intent all = shadowOf(a).getNextStartedActivity();
		BigImgActivity b = Robolectric.buildActivity(BigImgActivity.class, all).setup().get();
		settle();
		// BigImgActivity finishes itself once it has started the viewer, passing a Post that
		// collects every picture in the thread, in floor order.
		assertTrue(b.isFinishing());
		Intent big = shadowOf(b).getNextStartedActivity();
		Post pictures = (Post) big.getSerializableExtra("post");
		assertEquals(2, pictures.getImageUrls().size());
		assertEquals("http://mapi.bbs.example/uploads/night.png", pictures.getImageUrls().get(0));

		BigImgActivity2 v = Robolectric.buildActivity(BigImgActivity2.class, big).setup().get();
		View root = v.getWindow().getDecorView();
		assertEquals("1/2", text(root, R.id.tv_page));
		// The viewer opens on picture 1 of 2, with its header controls hidden.
		assertEquals(View.GONE, v.findViewById(R.id.ll_header).getVisibility());
		ViewPager pager = (ViewPager) v.findViewById(R.id.viewPager);
		// Touches are sent straight to the pager's listener, which handles swipes, taps and zooms.
		View.OnTouchListener finger = shadowOf(pager).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		finger.onTouch(pager, touch(t, t, MotionEvent.ACTION_DOWN, 300, 200)); // swipe to the next picture
		// Moves at x 220, 140 and 60, 20 ms apart, after the down at 300: a fast 240-pixel drag to
		// the left.
		for (int x = 220; x > 0; x -= 80)
			finger.onTouch(pager, touch(t, t += 20, MotionEvent.ACTION_MOVE, x, 200));
		finger.onTouch(pager, touch(t, t += 20, MotionEvent.ACTION_UP, 60, 200));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", text(root, R.id.tv_page));

		// Only the second page's view is checked. Its scale starts at 1.
		ImageViewTouch second = (ImageViewTouch) pager.getChildAt(1); // pages are added in their order
		t = SystemClock.uptimeMillis();
		finger.onTouch(pager, touch(t, t, MotionEvent.ACTION_DOWN, 160, 200)); // double tap
		finger.onTouch(pager, touch(t, t + 50, MotionEvent.ACTION_UP, 160, 200));
		finger.onTouch(pager, touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 160, 200));
		finger.onTouch(pager, touch(t + 150, t + 200, MotionEvent.ACTION_UP, 160, 200));
		// A double tap at one spot, its two taps 150 ms apart, zooms the picture to 3 times.
		assertEquals(3f, second.getScale(), 0.01);
		t += 300;
		finger.onTouch(pager, touch(t, t, MotionEvent.ACTION_DOWN, 10, 200)); // pinch from 300 to 200 apart
		// The second pointer goes down at 310 while the first stays at 10, so the fingers start
		// 300 apart.
		finger.onTouch(pager, touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 200, 310, 200));
		finger.onTouch(pager, touch(t, t + 20, MotionEvent.ACTION_MOVE, 35, 200, 285, 200));
		finger.onTouch(pager, touch(t, t + 30, MotionEvent.ACTION_MOVE, 60, 200, 260, 200));
		// The fingers close to 60 and 260, 200 apart, which lowers the scale from 3 to 2.4.
		finger.onTouch(pager, touch(t, t + 40, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 200, 260, 200));
		finger.onTouch(pager, touch(t, t + 50, MotionEvent.ACTION_UP, 60, 200));
		assertEquals(2.4f, second.getScale(), 0.01);

		// Advances the clock by a second and runs anything pending, so the next tap stands alone
		// and is not joined to the earlier taps.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		t = SystemClock.uptimeMillis();
		finger.onTouch(pager, touch(t, t, MotionEvent.ACTION_DOWN, 160, 200)); // one tap shows the controls
		finger.onTouch(pager, touch(t, t + 50, MotionEvent.ACTION_UP, 160, 200));
		// Runs any delayed tap handling, so the header's visibility can be checked after a single
		// tap.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, v.findViewById(R.id.ll_header).getVisibility());
		Gallery strip = (Gallery) v.findViewById(R.id.gallery);
		assertEquals(2, strip.getAdapter().getCount());
		// Picking the first thumbnail goes back to page 1 and resets the second picture's zoom to
		// 1.
		strip.performItemClick(strip.getAdapter().getView(0, null, strip), 0, 0);
		assertEquals("1/2", text(root, R.id.tv_page));
		assertEquals(1f, second.getScale(), 0.01);

		ActivityController<BigImgActivity2> none = Robolectric.buildActivity(BigImgActivity2.class, // a post with no pictures
				new Intent().putExtra("post", new Post(new JSONObject()))).setup();
		View empty = none.get().findViewById(R.id.viewPager);
		// A touch on a viewer with no pictures must not throw. The activity is then destroyed to
		// end its lifecycle.
		shadowOf(empty).getOnTouchListener().onTouch(empty, touch(t, t, MotionEvent.ACTION_DOWN, 100, 100));
		none.destroy();
	}
}

/*
 * Drives the home, new, event, picture, vote, search, my-threads and favourites screens under
 * Robolectric and checks what the user sees and which thread each tap opens. The static helpers
 * act for the user: they post threads straight through the application's Hfbbs client, feed touch
 * events into lists and the slide flipper, and read rows from the adapter inside the header
 * wrapper. Each test starts with Device.online(), and most log in before posting, because post and
 * optionsOnServer read the current user's uid. Counts in the assertions add the posted threads to
 * the seed threads each screen shows at the start.
 */
package com.jalrarix.szbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrarix.szbbs.activity.EventActivity;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.HomeActivity;
import com.jalrarix.szbbs.activity.ImgActivity;
import com.jalrarix.szbbs.activity.LoginActivity;
import com.jalrarix.szbbs.activity.MyFavThread;
import com.jalrarix.szbbs.activity.MyThreadActivity;
import com.jalrarix.szbbs.activity.NewActivity;
import com.jalrarix.szbbs.activity.PostActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.activity.SearchActivity;
import com.jalrarix.szbbs.activity.ThreadsActivity;
import com.jalrarix.szbbs.activity.VoteActivity;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.model.VoteOption;
import com.jalrarix.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The user writes n threads in 吃喝玩乐 (with a picture when pic is given). */
	private static void post(int n, String subject, String message, File pic) throws Exception {
		// Calls addPost directly with forum "11" and asserts "1" for each post; the loop index is
		// appended to the subject, so posting 14 of "新人报到" gives "新人报到0" to "新人报到13".
		HfbbsApplication app = (HfbbsApplication) org.robolectric.RuntimeEnvironment.getApplication();
		for (int i = 0; i < n; i++)
			assertEquals("1", app.getHfbbs().addPost(app.getCurrentUser().getUid(), null, "11", null, null,
					subject + i, message, pic));
	}

	/**
	 * The list wraps its row adapter in a HeaderViewListAdapter; the wrapped adapter counts only
	 * thread rows, so row k here is list position k + 1 for click, with the header at position 0.
	 */
	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static void waitRows(ListView list, int n) {
		// The instanceof check comes first so the cast in rows cannot fail while the list still
		// has no wrapped adapter.
		Device.waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter && rows(list).getCount() == n);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void click(AdapterView<?> list, int position) {
		// Passes a null view and id 0; the position counts headers and footers, so in a list with
		// one header the footer after 20 rows is position 21.
		list.performItemClick(null, position, 0);
	}

	private static void touch(View v, int action, long down, long at, float x) {
		// Every event is at y 40 with meta state 0 and is recycled once dispatched, because obtain
		// takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, 40, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The user pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		// Calls onTouchEvent directly rather than dispatching; y goes from 10 to 400 to 1400 over
		// 150 ms, far past the refresh header's height.
		long t = SystemClock.uptimeMillis();
		MotionEvent[] es = { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0),
				MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0),
				MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 1400, 0),
				MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 1400, 0) };
		for (MotionEvent e : es)
			list.onTouchEvent(e);
	}

	private static Thread opened(Activity a) {
		// Takes the next started activity, so a second call sees the activity started after this
		// one, or a null intent if nothing else was started.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), i.getComponent().getClassName());
		return (Thread) i.getSerializableExtra("thread");
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void homeSlidesFollowTheDotsAndATapOpensTheThread() throws Exception {
		Device.online();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewFlipper flipper = home.findViewById(R.id.focus_viewflipper);
		Device.waitFor(() -> flipper.getChildCount() > 0);
		assertEquals(3, flipper.getChildCount()); // the picture threads, newest first
		assertEquals("你平时用哪些相机拍照？", text(flipper.getChildAt(0), R.id.focus_title));
		int[] dots = { R.id.home_ratio_img_01, R.id.home_ratio_img_02, R.id.home_ratio_img_03, R.id.home_ratio_img_04 };
		assertEquals(View.GONE, home.findViewById(dots[3]).getVisibility());
		long t = SystemClock.uptimeMillis();
		// A leftward swipe from x 300 to 100 advances the flipper from child 0 to child 1, and the
		// second dot then takes the selected drawable.
		touch(flipper, MotionEvent.ACTION_DOWN, t, t, 300);
		touch(flipper, MotionEvent.ACTION_MOVE, t, t + 20, 200);
		touch(flipper, MotionEvent.ACTION_UP, t, t + 40, 100);
		assertEquals(1, flipper.getDisplayedChild());
		for (int i = 0; i < 3; i++) {
			ImageView dot = home.findViewById(dots[i]);
			assertEquals(View.VISIBLE, dot.getVisibility());
			assertEquals(i == 1 ? R.drawable.focus_img_ratio_selected : R.drawable.focus_img_ratio,
					shadowOf(dot.getDrawable()).getCreatedFromResId());
		}
		t = SystemClock.uptimeMillis();
		// Down and up at the same x and no move counts as a tap on slide 1, whose thread has tid
		// "3".
		touch(flipper, MotionEvent.ACTION_DOWN, t, t, 100);
		touch(flipper, MotionEvent.ACTION_UP, t, t + 50, 100);
		assertEquals("3", opened(home).getTid());

		Device.logIn("test", "123456");
		// A fourth picture thread is posted, so the next home start shows four slides with this
		// newest one first.
		post(1, "新图", "看图", File.createTempFile("pic", ".png"));
		ViewFlipper next = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.focus_viewflipper);
		Device.waitFor(() -> next.getChildCount() == 4); // the next start fetches them again
		assertEquals("新图0", text(next.getChildAt(0), R.id.focus_title));
	}

	@Test
	public void newThreadsComeFromTheCacheThenRefreshMoreAndPower() throws Exception {
		Device.online();
		Device.logIn("test", "123456");
		// The first start loads the seven seed threads, which the next start shows from the cache.
		ListView first = Robolectric.buildActivity(NewActivity.class).setup().get().findViewById(R.id.focus_list);
		waitRows(first, 7);
		post(14, "新人报到", "大家好", null);
		// Fourteen threads were posted in between, yet the second start first shows only the seven
		// cached rows.
		NewActivity a = Robolectric.buildActivity(NewActivity.class).setup().get();
		ListView list = a.findViewById(R.id.focus_list);
		waitRows(list, 7); // the cached first page
		assertEquals("周末去哪儿吃面？", ((Thread) rows(list).getItem(5)).getSubject());
		// The refresh sees 21 threads, of which one page of 20 shows, and the footer for more
		// stays.
		pull(list);
		waitRows(list, 20);
		assertEquals(1, list.getFooterViewsCount());
		// Position 21 is the footer; it loads the 21st thread, after which nothing is left and the
		// footer goes.
		click(list, 21);
		waitRows(list, 21);
		Device.waitFor(() -> list.getFooterViewsCount() == 0);
		click(list, 21); // 论坛手机版上线公告 asks power 20
		assertEquals("您的阅读权限不够", toast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// Position 1 is row 0, the newest thread, so the opened tid must match the first row's.
		click(list, 1);
		assertEquals(((Thread) rows(list).getItem(0)).getTid(), opened(a).getTid());
	}

	@Test
	public void eventsShowTheEventForumsThreadsWithTheirFullDate() {
		Device.online();
		EventActivity a = Robolectric.buildActivity(EventActivity.class).setup().get();
		ListView list = a.findViewById(R.id.focus_list);
		waitRows(list, 1);
		Thread t = (Thread) rows(list).getItem(0);
		assertEquals("周六平江路徒步活动报名", t.getSubject());
		View row = rows(list).getView(0, null, list);
		// The forum label holds the full date as four digits, then month and day, each after any
		// one separator character, inside brackets.
		assertTrue(text(row, R.id.thread_forum).matches("\\[\\d{4}.\\d{1,2}.\\d{1,2}.*\\]"));
		assertEquals(View.GONE, row.findViewById(R.id.ic_forum).getVisibility());
		click(list, 1);
		assertEquals("3", opened(a).getTid());
	}

	@Test
	public void picturesRefreshMoreAndOpen() throws Exception {
		Device.online();
		Device.logIn("test", "123456");
		File pic = File.createTempFile("pic", ".png");
		// Writes a real 4x4 PNG so the posted picture can be decoded.
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImgActivity a = Robolectric.buildActivity(ImgActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.img_thread_grid);
		View more = a.findViewById(R.id.more);
		// Three seed picture threads fill less than a page, so the more button stays hidden.
		Device.waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals(View.GONE, more.getVisibility());
		// 3 + 18 = 21 picture threads: a refresh shows 20 and the more button, and more brings the
		// 21st.
		post(18, "随手拍", "看图", pic);
		a.findViewById(R.id.refresh).performClick();
		Device.waitFor(() -> grid.getAdapter().getCount() == 20);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Device.waitFor(() -> grid.getAdapter().getCount() == 21);
		assertEquals(View.GONE, more.getVisibility());
		assertEquals("金鸡湖夜景", ((Thread) grid.getAdapter().getItem(20)).getSubject());
		// The grid has no header, so position 20 is item 20, the oldest seed picture thread with
		// tid "2".
		click(grid, 20);
		assertEquals("2", opened(a).getTid());
	}

	/** The vote tab of the home screen, with its polls loaded (6 multiple choice first, then 5). */
	private static VoteActivity votes() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Tab "3" of the home screen holds the vote list; both polls must be loaded before the
		// rows are read.
		VoteActivity v = Device.tab(home, "3");
		waitRows(v.findViewById(R.id.vote_list), 2);
		return v;
	}

	private static View voteRow(VoteActivity v, int i) {
		ListView list = v.findViewById(R.id.vote_list);
		return rows(list).getView(i, null, list);
	}

	private static ListView answers(Dialog d) {
		return d.findViewById(R.id.vote_answer_list);
	}

	private static List<VoteOption> optionsOnServer(int i) throws Exception {
		HfbbsApplication app = (HfbbsApplication) org.robolectric.RuntimeEnvironment.getApplication();
		return app.getHfbbs().getVoteList(app.getCurrentUser().getUid(), 0, true).get(i).getVoteOptionList();
	}

	@Test
	public void singleChoiceVoteAnswersOneThenTwo() throws Exception {
		Device.online();
		Device.logIn("test", "123456");
		VoteActivity v = votes();
		// Row 1 is the single choice poll, which one user has already answered.
		View row = voteRow(v, 1);
		assertEquals("1人参与", text(row, R.id.vote_join_text));
		row.findViewById(R.id.vote_button_vote).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(ListView.CHOICE_MODE_SINGLE, answers(d).getChoiceMode());
		// Pressing OK with nothing picked is refused with a toast, and the dialog stays open.
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals("请选择投票选项", toast());
		click(answers(d), 0);
		click(answers(d), 1); // a second pick replaces the first
		d.findViewById(R.id.btn_ok).performClick();
		Device.waitFor(() -> "投票成功".equals(toast()));
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals("评论", ((TextView) result.findViewById(R.id.btn_ok)).getText().toString());
		// On the server, option 1 now has this user's vote and option 0 has none.
		List<VoteOption> os = optionsOnServer(1);
		assertEquals("0 1", (os.get(0).isIsvote() ? 1 : 0) + " " + (os.get(1).isIsvote() ? 1 : 0));
		// the row still offers voting: the server answers 2
		row.findViewById(R.id.vote_button_vote).performClick();
		d = ShadowDialog.getLatestDialog();
		click(answers(d), 0);
		d.findViewById(R.id.btn_ok).performClick();
		Device.waitFor(() -> "您已经投过票了".equals(toast()));
		assertEquals("评论", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)).getText().toString());
	}

	@Test
	public void multipleChoiceVoteOnAPollWithNoVotes() throws Exception {
		Device.online();
		Device.logIn("test", "123456");
		VoteActivity v = votes();
		voteRow(v, 0).findViewById(R.id.vote_button_vote).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Poll 0 allows several picks, so each tap toggles an option.
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, answers(d).getChoiceMode());
		for (int i : new int[] { 0, 1, 2, 2, 9, 0, 0 }) // the second tap takes 微单 back; 手机 leaves 1,2,10 and comes back
			click(answers(d), i);
		d.findViewById(R.id.btn_ok).performClick();
		Device.waitFor(() -> "投票成功".equals(toast()));
		// the result form counts from the poll as listed, which had no votes: no NaN shows
		ListView result = answers(ShadowDialog.getLatestDialog());
		View rate = result.getAdapter().getView(0, null, result);
		assertEquals("0票 0.0%", text(rate, R.id.vote_option_poll) + " " + text(rate, R.id.vote_option_rate));
		// The taps leave options 0, 1 and 9 picked, so each has one vote on the server and options
		// 2 and 3 have none.
		List<VoteOption> os = optionsOnServer(0);
		assertEquals("1 1 0 0 1", os.get(0).getPoll() + " " + os.get(1).getPoll() + " " + os.get(2).getPoll() + " "
				+ os.get(3).getPoll() + " " + os.get(9).getPoll());
	}

	@Test
	public void loggedOutVoteGoesToLoginVotedPollShowsResultsAndComment() {
		Device.online();
		VoteActivity v = votes();
		// Without a login the vote button opens the login screen instead of a dialog.
		voteRow(v, 0).findViewById(R.id.vote_button_vote).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());

		// This user has already voted on poll 1, so its button shows the results form: the one
		// vote, for 生煎, makes 100 percent.
		Device.logIn("小桥流水", "abcdef");
		v = votes();
		View row = voteRow(v, 1);
		row.findViewById(R.id.vote_button_vote).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		View rate = answers(d).getAdapter().getView(0, null, answers(d));
		assertEquals("生煎 1票 100.0%", text(rate, R.id.vote_option_title) + " " + text(rate, R.id.vote_option_poll) + " "
				+ text(rate, R.id.vote_option_rate));
		// OK on the results form and the row's comment button both open the poll's thread, tid
		// "5".
		d.findViewById(R.id.btn_ok).performClick();
		assertEquals("5", opened(v).getTid());
		row.findViewById(R.id.vote_button_comment).performClick();
		assertEquals("5", opened(v).getTid());
	}

	/** Searches for k with the type at this spinner position; waits for the first page. */
	private static ListView search(SearchActivity a, int type, String k, int n) {
		Spinner s = a.findViewById(R.id.search_type);
		s.setSelection(type);
		// Runs the spinner's pending selection callback before the text is set and the search
		// starts, so the search uses this type.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		((TextView) a.findViewById(R.id.search_input)).setText(k);
		a.findViewById(R.id.search_btn).performClick();
		ListView list = a.findViewById(R.id.focus_list);
		waitRows(list, n);
		return list;
	}

	@Test
	public void eachSearchTypeKeepsItsOwnCallOnPageTwo() throws Exception {
		Device.online();
		Device.logIn("test", "123456");
		// Two threads carry the word only in their message, and twenty carry it in their subject.
		post(2, "闲聊", "说说测词", null); // the word only in the text
		post(20, "测词", "内容", null);
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		for (int type = 0; type < 2; type++) {
			// Both types fill a first page of 20 rows.
			ListView list = search(a, type, "测词", 20);
			// a new search drops the footer at once; a full first page brings it back
			Device.waitFor(() -> list.getFooterViewsCount() == 1);
			assertEquals(20, rows(list).getCount());
			click(list, 21);
			Device.waitFor(() -> list.getFooterViewsCount() == 0);
			// Type 0 finds only the 20 subjects, while type 1 also finds the two messages, so page
			// two shows which call it made.
			assertEquals(type == 0 ? 20 : 22, rows(list).getCount());
		}
	}

	@Test
	public void searchFindsForumsOpensThreadsAndRefusesAnEmptyBox() {
		Device.online();
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// An empty box is refused with a toast and the result list stays hidden.
		a.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入搜索内容", toast());
		ListView list = a.findViewById(R.id.focus_list);
		assertEquals(View.GONE, list.getVisibility());
		// Type 2 finds forums; a tap on the header row at position 0 starts nothing, and row 1
		// opens that forum's thread list.
		search(a, 2, "房产", 1);
		click(list, 0); // the header row
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		click(list, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ThreadsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("房产家居", ((Forum) i.getSerializableExtra("forum")).getName());
		// Type 0 finds the seed thread 金鸡湖夜景, tid "2".
		search(a, 0, "夜景", 1);
		click(list, 1);
		assertEquals("2", opened(a).getTid());
	}

	@Test
	public void myThreadsPageAndFavouritesRefreshOnResume() throws Exception {
		Device.online();
		Device.logIn("test", "123456");
		// The user's four seed threads and these 17 make 21, so the first page holds 20 and more
		// adds the 21st.
		post(17, "我的帖", "内容", null);
		MyThreadActivity m = Robolectric.buildActivity(MyThreadActivity.class).setup().get();
		ListView list = m.findViewById(R.id.focus_list);
		waitRows(list, 20);
		click(list, 21);
		waitRows(list, 21);
		assertEquals("周末去哪儿吃面？", ((Thread) rows(list).getItem(20)).getSubject());
		// After the last page position 21 is the 21st row, no longer a footer, and it opens tid
		// "1".
		click(list, 21);
		assertEquals("1", opened(m).getTid());

		ActivityController<MyFavThread> c = Robolectric.buildActivity(MyFavThread.class).setup();
		ListView favs = c.get().findViewById(R.id.focus_list);
		waitRows(favs, 1);
		HfbbsApplication app = (HfbbsApplication) c.get().getApplication();
		// Adds tid "6" to the favourites of uid "1" directly through the client; the list only
		// shows it after the next resume.
		assertEquals("1", app.getHfbbs().updateUserFavThread("1", "6", "add"));
		c.pause().resume();
		waitRows(favs, 2);
		click(favs, 1);
		assertEquals("6", opened(c.get()).getTid());
	}

	/** The forum is down for one tap on more; the next tap loads the page that failed, up to n rows. */
	private static void moreAfterAFailure(Runnable more, IntSupplier rows, int n) {
		Device.waitFor(() -> rows.getAsInt() == 20);
		// The server is down for the first tap, and a new toast shows that the load failed.
		StandInServer.setDown(true);
		int toasts = ShadowToast.shownToastCount();
		more.run();
		Device.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// With the server back, the retry must reach n rows, so the page that failed is loaded and
		// not skipped.
		StandInServer.setDown(false);
		more.run();
		Device.waitFor(() -> rows.getAsInt() == n);
	}

	private static void moreAfterAFailure(ListView list, int n) {
		// Position 21 is the footer after a first page of 20 rows.
		waitRows(list, 20);
		moreAfterAFailure(() -> click(list, 21), () -> rows(list).getCount(), n);
	}

	@Test
	public void aFailedLoadMoreLoadsTheSamePageOnTheNextTap() throws Exception {
		HfbbsApplication app = Device.online();
		String uid = Device.logIn("test", "123456").getUid();
		File pic = File.createTempFile("pic", ".png");
		// Each pass posts one picture thread to forum "13" and adds tid 8 + i as a favourite,
		// making tids 8 to 28.
		for (int i = 0; i < 21; i++) { // 21 event threads with a picture, each a favourite
			assertEquals("1", app.getHfbbs().addPost(uid, null, "13", null, null, "分页" + i, "内容", pic));
			assertEquals("1", app.getHfbbs().updateUserFavThread(uid, "" + (8 + i), "add"));
		}
		// Each count adds 21 to a screen's seed rows: 7 new threads give 28, 1 event gives 22, the
		// user's 4 threads give 25, 1 favourite gives 22, and 3 picture threads give 24.
		moreAfterAFailure(Robolectric.buildActivity(NewActivity.class).setup().get().findViewById(R.id.focus_list), 28);
		moreAfterAFailure(Robolectric.buildActivity(EventActivity.class).setup().get().findViewById(R.id.focus_list), 22);
		moreAfterAFailure(Robolectric.buildActivity(MyThreadActivity.class).setup().get().findViewById(R.id.focus_list), 25);
		moreAfterAFailure(Robolectric.buildActivity(MyFavThread.class).setup().get().findViewById(R.id.focus_list), 22);
		ImgActivity img = Robolectric.buildActivity(ImgActivity.class).setup().get();
		GridView grid = img.findViewById(R.id.img_thread_grid);
		moreAfterAFailure(() -> img.findViewById(R.id.more).performClick(), () -> grid.getAdapter().getCount(), 24);
	}
}

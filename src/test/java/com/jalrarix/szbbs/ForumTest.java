/*
 * Robolectric tests of the forum screens. They cover the forum host with its hot, all and
 * favourite tabs, one forum's thread, sub-forum and pinned tabs, quick posting, the favourite
 * star, paging through list footers, and the API's cache of first pages. Each test resets
 * StandInServer, usually logs in with Device.logIn, builds activities and starts their tabs with
 * Device.tab. Lists load on background threads, so counts are awaited with Device.waitFor before
 * items are read or clicked. The lists here have a header at position 0, and a full page of 20
 * adds a footer at position 21 that loads the next page when clicked.
 */
package com.jalrarix.szbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrarix.stub.StandInServer;
import com.jalrarix.szbbs.activity.AllForumActivity;
import com.jalrarix.szbbs.activity.FavForumActivity;
import com.jalrarix.szbbs.activity.ForumActivity;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.HotForumActivity;
import com.jalrarix.szbbs.activity.LoginActivity;
import com.jalrarix.szbbs.activity.MyFavForum;
import com.jalrarix.szbbs.activity.MyFavThread;
import com.jalrarix.szbbs.activity.MyThreadActivity;
import com.jalrarix.szbbs.activity.PostActivity;
import com.jalrarix.szbbs.activity.ProfileActivity;
import com.jalrarix.szbbs.activity.QuickPostActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.activity.SubForumActivity;
import com.jalrarix.szbbs.activity.ThreadlistActivity;
import com.jalrarix.szbbs.activity.ThreadsActivity;
import com.jalrarix.szbbs.activity.TopThreadActivity;
import com.jalrarix.szbbs.activity.WriteActivity;
import com.jalrarix.szbbs.api.Hfbbs;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.model.User;
import com.jalrarix.szbbs.util.ZipUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Test
	public void forumTabGainsFavouritesOnLoginAndItsTitleMenuRefreshAndWriteWork() {
		HfbbsApplication app = Device.online();
		ActivityController<ForumActivity> c = Robolectric.buildActivity(ForumActivity.class).setup();
		ForumActivity forum = c.get();
		assertEquals("热门版块 全部版块", AppStart.labels(forum, 2));
		// Before login the host has no favourites tab, so tag "2" has no spec.
		assertNull(shadowOf(forum.getTabHost()).getSpecByTag("2"));
		assertEquals("论坛", text(forum, R.id.title));

		Device.logIn("test", "123456");
		// Device.logIn sends nothing, so the broadcast is sent here. It makes the host add the
		// favourites tab and show the username as its title.
		app.sendBroadcast(new Intent("cc.hefei.bbs.intent.action.LOGGED_IN"));
		ShadowLooper.idleMainLooper();
		assertEquals("我的收藏", Device.label(forum, "2"));
		assertEquals("test", text(forum, R.id.title));
		// After a pause and resume the host shows the new tab 2, and its back button returns it to
		// tab 0.
		c.pause().resume();
		assertEquals(2, forum.getTabHost().getCurrentTab());
		forum.findViewById(R.id.top_back_btn).performClick();
		assertEquals(0, forum.getTabHost().getCurrentTab());

		forum.findViewById(R.id.title).performClick();
		// Clicking the title opens a popup menu with the user's profile, threads and favourite
		// threads.
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.menu_user_info_item).performClick();
		Intent next = shadowOf(forum).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("test", ((User) next.getSerializableExtra("user")).getUsername());
		menu.getContentView().findViewById(R.id.menu_user_thread_item).performClick();
		assertStarted(forum, MyThreadActivity.class);
		menu.getContentView().findViewById(R.id.menu_user_fav_item).performClick();
		assertStarted(forum, MyFavThread.class);

		forum.findViewById(R.id.write_btn).performClick();
		assertStarted(forum, QuickPostActivity.class);
	}

	@Test
	public void hotForumsLoadRefreshOnPullAndOpenAForum() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("test", "123456");
		HotForumActivity hot = Device.tab(Robolectric.buildActivity(ForumActivity.class).setup().get(), "0");
		ListView list = hot.findViewById(R.id.focus_list);
		// Three rows: the header and two hot forums, so position 1 is the first forum.
		Device.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("吃喝玩乐", forumAt(list, 1).getName());
		assertEquals(0, forumAt(list, 1).getIsfav());

		// Starring forum 11 on the server changes nothing in the list until a pull refreshes it.
		app.getHfbbs().updateUserFavForum("1", "11", "add");
		pull(list);
		Device.waitFor(() -> forumAt(list, 1).getIsfav() == 1);

		list.performItemClick(null, 0, 0); // the header opens nothing
		// Position 2 is the second forum.
		list.performItemClick(null, 2, 0);
		Intent next = shadowOf(hot).getNextStartedActivity();
		assertEquals(ThreadsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("摄影天地", ((Forum) next.getSerializableExtra("forum")).getName());
	}

	@Test
	public void allForumsShowGroupsLoadSubForumsOnExpandAndOpenAChild() {
		Device.online();
		AllForumActivity all = Device.tab(Robolectric.buildActivity(ForumActivity.class).setup().get(), "1");
		ExpandableListView list = all.findViewById(R.id.allforum_list);
		// Group 0 arrives with its three children, while group 1 starts empty and loads its
		// children when it is first expanded.
		Device.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2
				&& list.getExpandableListAdapter().getChildrenCount(0) == 3);
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));

		clickGroup(list, 1);
		Device.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == 2);
		assertTrue(list.isGroupExpanded(1));
		clickChild(list, 1, 0);
		Intent next = shadowOf(all).getNextStartedActivity();
		assertEquals(ThreadsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("摄影天地", ((Forum) next.getSerializableExtra("forum")).getName());
	}

	@Test
	public void theStarAddsAndRemovesAFavouriteForum() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("test", "123456");
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
		HotForumActivity hot = Device.tab(forum, "0");
		ListView list = hot.findViewById(R.id.focus_list);
		Device.waitFor(() -> list.getAdapter().getCount() == 3);
		// The star comes from a freshly built row view, and its background resource shows the
		// favourite state.
		View star = list.getAdapter().getView(1, null, list).findViewById(R.id.btn_fav);
		tapStar(star, "收藏成功");
		assertEquals(R.drawable.ic_forum_faved, shadowOf(star.getBackground()).getCreatedFromResId());
		// The server's list of the user's favourite forums now includes the starred one.
		assertEquals("吃喝玩乐 摄影天地", names(app.getHfbbs().getUserFavForum("1", 0, true)));

		AllForumActivity all = Device.tab(forum, "1");
		ExpandableListView elist = all.findViewById(R.id.allforum_list);
		Device.waitFor(() -> elist.getExpandableListAdapter().getGroupCount() > 0
				&& elist.getExpandableListAdapter().getChildrenCount(0) == 3);
		// In the all-forums list the same forum already shows starred, and tapping the star
		// removes it.
		star = elist.getExpandableListAdapter().getChildView(0, 0, false, null, elist).findViewById(R.id.btn_fav);
		assertEquals(R.drawable.ic_forum_faved, shadowOf(star.getBackground()).getCreatedFromResId());
		tapStar(star, "取消收藏成功");
		assertEquals(R.drawable.ic_forum_fav, shadowOf(star.getBackground()).getCreatedFromResId());
		assertEquals("摄影天地", names(app.getHfbbs().getUserFavForum("1", 0, true)));
	}

	@Test
	public void favouriteForumsListRefreshAndTellAnEmptyList() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("test", "123456");
		FavForumActivity fav = Device.tab(Robolectric.buildActivity(ForumActivity.class).setup().get(), "2");
		ListView list = fav.findViewById(R.id.focus_list);
		// Two rows: the header and the user's one favourite forum.
		Device.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("摄影天地", forumAt(list, 1).getName());
		app.getHfbbs().updateUserFavForum("1", "12", "add");
		pull(list);
		Device.waitFor(() -> list.getAdapter().getCount() == 3);
		// After the pull the newly added forum is first, at position 1.
		assertEquals("房产家居", forumAt(list, 1).getName());

		MyFavForum mine = Robolectric.buildActivity(MyFavForum.class).setup().get();
		ListView mlist = mine.findViewById(R.id.focus_list);
		Device.waitFor(() -> mlist.getAdapter().getCount() == 3);
		assertEquals("我的收藏版", text(mine, R.id.top_nav_title));
		mlist.performItemClick(null, 0, 0);
		mlist.performItemClick(null, 2, 0);
		assertEquals("摄影天地", ((Forum) shadowOf(mine).getNextStartedActivity().getSerializableExtra("forum")).getName());

		Device.logIn("小桥流水", "abcdef");
		Device.tab(Robolectric.buildActivity(ForumActivity.class).setup().get(), "2");
		// A user with no favourite forums gets this toast once the tab has loaded.
		Device.waitFor(() -> "您还没有收藏的版块".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void oneForumListsThreadsPinnedAndSubForumsAndWrites() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("test", "123456");
		List<Forum> suzhou = app.getHfbbs().getForum(0, "1", true);
		ThreadsActivity eat = threads(suzhou.get(0));
		assertEquals("吃喝玩乐", text(eat, R.id.title));
		assertEquals("主题列表", Device.label(eat, "0"));
		// This forum has no sub-forums, so the host adds no tab at tag "1", and the pinned tab
		// keeps tag "2".
		assertNull(shadowOf(eat.getTabHost()).getSpecByTag("1"));
		assertEquals("置顶贴", Device.label(eat, "2"));

		ThreadlistActivity tl = Device.tab(eat, "0");
		ListView list = tl.findViewById(R.id.focus_list);
		Device.waitFor(() -> list.getAdapter().getCount() == 3);
		list.performItemClick(null, 1, 0);
		Intent next = shadowOf(tl).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), next.getComponent().getClassName());
		// Position 1 is the first thread, and its Thread goes to PostActivity in the thread extra.
		assertEquals("你最喜欢的苏州小吃？", ((Thread) next.getSerializableExtra("thread")).getSubject());
		TopThreadActivity top = Device.tab(eat, "2");
		ListView tops = top.findViewById(R.id.focus_list);
		Device.waitFor(() -> tops.getAdapter().getCount() == 2);
		assertEquals("周末去哪儿吃面？", ((Thread) tops.getAdapter().getItem(1)).getSubject());

		eat.findViewById(R.id.write_btn).performClick();
		next = shadowOf(eat).getNextStartedActivity();
		assertEquals(WriteActivity.class.getName(), next.getComponent().getClassName());
		// The write button passes the open forum, whose fid is 11.
		assertEquals("11", ((Forum) next.getSerializableExtra("forum")).getFid());
		eat.findViewById(R.id.top_back_btn).performClick();
		assertTrue(eat.isFinishing());

		ThreadsActivity home = threads(suzhou.get(1));
		assertEquals("子版块", Device.label(home, "1"));
		// A forum with sub-forums opens on the sub-forum tab, at index 1.
		assertEquals(1, home.getTabHost().getCurrentTab());
		SubForumActivity sub = Device.tab(home, "1");
		ListView subs = sub.findViewById(R.id.focus_list);
		// 22 rows: the header, 20 sub-forums and the footer at 21.
		Device.waitFor(() -> subs.getAdapter().getCount() == 22);
		assertEquals(1, subs.getFooterViewsCount());
		subs.performItemClick(null, 21, 0); // 更多
		// Once the last page is in, the footer goes, and the later sub-forums follow the first
		// twenty.
		Device.waitFor(() -> subs.getFooterViewsCount() == 0);
		assertEquals("小区21", forumAt(subs, 23).getName());
		subs.performItemClick(null, 0, 0);
		subs.performItemClick(null, 2, 0);
		assertEquals("二手房", ((Forum) shadowOf(sub).getNextStartedActivity().getSerializableExtra("forum")).getName());
		// Both the down and the up event of back are sent, as a real key press would send them.
		sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		sub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(sub.isFinishing());
	}

	@Test
	public void quickPostOffersRecommendedAndFavouriteForumsOrAsksToLogIn() {
		Device.online();
		Device.logIn("test", "123456");
		QuickPostActivity qp = Robolectric.buildActivity(QuickPostActivity.class).setup().get();
		ExpandableListView list = qp.findViewById(R.id.allforum_list);
		// The first group holds the recommended forums and opens expanded. The second group loads
		// its single forum when it is expanded.
		Device.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2 && list.isGroupExpanded(0));
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		clickGroup(list, 1);
		Device.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1);
		clickChild(list, 1, 0);
		Intent next = shadowOf(qp).getNextStartedActivity();
		assertEquals(WriteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("摄影天地", ((Forum) next.getSerializableExtra("forum")).getName());

		// An empty User counts as logged out. The screen sends the user to LoginActivity and
		// finishes when it resumes still without a login.
		Device.setUp().setUser(new User());
		ActivityController<QuickPostActivity> c = Robolectric.buildActivity(QuickPostActivity.class).setup();
		assertStarted(c.get(), LoginActivity.class);
		c.pause().resume();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void aFullPageShowsTheFooterAndAShortPageRemovesIt() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("test", "123456");
		// Twenty new threads fill the first page, so the list ends in the footer.
		for (int i = 0; i < 20; i++)
			assertEquals("1", app.getHfbbs().addPost("1", null, "11", null, null, "灌水" + i, "内容", null));
		ThreadlistActivity tl = Device.tab(threads(app.getHfbbs().getForum(0, "1", true).get(0)), "0");
		ListView list = tl.findViewById(R.id.focus_list);
		Device.waitFor(() -> list.getAdapter().getCount() == 22);
		assertEquals(1, list.getFooterViewsCount());
		list.performItemClick(null, 21, 0);
		Device.waitFor(() -> list.getAdapter().getCount() == 23);
		assertEquals(0, list.getFooterViewsCount());
		// The thread that led the list before the new posts now comes after them, loaded from page
		// 1.
		assertEquals("你最喜欢的苏州小吃？", ((Thread) list.getAdapter().getItem(21)).getSubject());
	}

	@Test
	public void aThreadAboveTheUsersPowerIsNotOpened() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("test", "123456");
		List<Forum> hobbies = app.getHfbbs().getForum(0, "2", true);
		ThreadlistActivity tl = Device.tab(threads(hobbies.get(1)), "0");
		ListView list = tl.findViewById(R.id.focus_list);
		Device.waitFor(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 0);
		// The user's reading power is below what this thread needs, so only a toast shows and
		// nothing starts.
		assertEquals("您的阅读权限不够", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tl).getNextStartedActivity());
	}

	@Test
	public void anInactiveGroup8UserGetsTheMessageInsteadOfWriting() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("newbie", "123456");
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
		forum.findViewById(R.id.write_btn).performClick();
		assertEquals(forum.getString(R.string.user_inactive_text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(forum).getNextStartedActivity());
		// Clearing the toast keeps the second check from passing on the first screen's message.
		ShadowToast.reset();
		ThreadsActivity threads = threads(app.getHfbbs().getForum(0, "1", true).get(0));
		threads.findViewById(R.id.write_btn).performClick();
		assertEquals(forum.getString(R.string.user_inactive_text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(threads).getNextStartedActivity());
	}

	@Test
	public void listPageZeroIsCachedCompressedAndServedAgainWithoutRefresh() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("test", "123456");
		Hfbbs api = app.getHfbbs();
		assertEquals(0, api.getForumByType("hot", 0, true).get(0).getIsfav());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Page 0 is kept in the default preferences under the request's query string, compressed
		// with ZipUtil.
		String stored = prefs.getString("method=forum.getForumByType&type=hot&count=20&page=0", "");
		assertTrue(ZipUtil.decompress(stored).contains("吃喝玩乐"));
		assertNotEquals(ZipUtil.decompress(stored), stored);

		api.updateUserFavForum("1", "11", "add");
		// false returns the cached page, which still shows the forum unstarred. true fetches it
		// again and sees the new favourite.
		assertEquals(0, api.getForumByType("hot", 0, false).get(0).getIsfav());
		assertEquals(1, api.getForumByType("hot", 0, true).get(0).getIsfav());
		assertEquals(0, api.getUserFavForum("1", 1, true).size());
		// Only page 0 is cached, so asking for page 1 leaves no entry.
		assertFalse(prefs.contains("method=user.getUserFavForum&count=20&uid=1&page=1"));
	}

	@Test
	public void aLoadMoreThatFailedIsFetchedAgainByTheNextTap() throws Exception {
		HfbbsApplication app = Device.online();
		Device.logIn("test", "123456");
		Hfbbs api = app.getHfbbs();
		for (int i = 0; i < 20; i++)
			api.addPost("1", null, "11", null, null, "灌水" + i, "内容", null);
		for (Forum f : api.getForum(0, "12", true))
			api.updateUserFavForum("1", f.getFid(), "add");
		StandInServer.heatAndPin();
		List<Forum> suzhou = api.getForum(0, "1", true);
		ThreadsActivity eat = threads(suzhou.get(0));
		// The second argument is each list's full item count: threads, pinned threads, sub-forums,
		// hot forums and favourite forums, with MyFavForum last.
		moreAfterAFailure(Device.tab(eat, "0"), 22);
		moreAfterAFailure(Device.tab(eat, "2"), 22);
		moreAfterAFailure(Device.tab(threads(suzhou.get(1)), "1"), 23);
		ForumActivity forum = Robolectric.buildActivity(ForumActivity.class).setup().get();
		moreAfterAFailure(Device.tab(forum, "0"), 30);
		moreAfterAFailure(Device.tab(forum, "2"), 21);
		moreAfterAFailure(Robolectric.buildActivity(MyFavForum.class).setup().get(), 21);
	}

	/** Page 1 fails while the forum is down; the next tap on the footer brings it: all items, no footer. */
	private static void moreAfterAFailure(Activity a, int all) {
		ListView list = a.findViewById(R.id.focus_list);
		// The header, a page of 20 and the footer must all be in before the footer is clicked.
		Device.waitFor(() -> list.getAdapter().getCount() == 22);
		ShadowToast.reset();
		StandInServer.setDown(true);
		// Position 21 is the footer. The failed load shows load_error and must leave the footer in
		// place for a retry.
		list.performItemClick(null, 21, 0);
		Device.waitFor(() -> a.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
		StandInServer.setDown(false);
		list.performItemClick(null, 21, 0);
		Device.waitFor(() -> list.getFooterViewsCount() == 0);
		// The count is all items plus the header. The class name in the message tells which list
		// failed.
		assertEquals(a.getClass().getSimpleName(), all + 1, list.getAdapter().getCount());
	}

	/** The answer comes off the UI thread: its toast shows only once the main looper runs. */
	private static void tapStar(View star, String toast) {
		ShadowToast.reset();
		star.performClick();
		// No toast right after the click, which shows that the answer is handled off the UI
		// thread.
		assertNull(ShadowToast.getTextOfLatestToast());
		Device.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ThreadsActivity threads(Forum f) {
		// The cast to Serializable picks that putExtra overload.
		return Robolectric.buildActivity(ThreadsActivity.class,
				new Intent().putExtra("forum", (Serializable) f)).setup().get();
	}

	private static Forum forumAt(ListView list, int position) {
		return (Forum) list.getAdapter().getItem(position);
	}

	private static String names(List<Forum> forums) {
		List<String> l = new ArrayList<String>();
		for (Forum f : forums)
			l.add(f.getName());
		return String.join(" ", l);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertStarted(Activity a, Class<?> cls) {
		assertEquals(cls.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// All three events share one time. The move goes 990 pixels down, from y 10 to 1000,
		// before the finger lifts.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
	}

	private static void clickGroup(ExpandableListView list, int group) {
		// Turns a group index into its flat list position, which also counts the children of
		// expanded groups above it.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
	}

	private static void clickChild(ExpandableListView list, int group, int child) {
		// Same for a child, whose flat position follows its group and the earlier children.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}
}

/*
 * Drives the messages tab, the conversation list, the chat screen and the Message and TimeUtil
 * classes under Robolectric. settle runs queued AsyncTasks and then the main looper, so each load
 * is delivered before a test reads its lists. Lists are measured and laid out on a 480x800 screen
 * so their child views exist, and rows are read back as text: conversations as "name:last
 * message:time", chat lines as "L text" or "R text" by the avatar's side. Each test logs in
 * through conversations before opening a chat, since the chat is reached from the conversation
 * list.
 */
package com.jalrarix.szbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarix.stub.StandInServer;
import com.jalrarix.szbbs.activity.ChatActivity;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.LoginActivity;
import com.jalrarix.szbbs.activity.MainActivity;
import com.jalrarix.szbbs.activity.MessageActivity;
import com.jalrarix.szbbs.activity.MessageUserActivity;
import com.jalrarix.szbbs.activity.PostActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Message;
import com.jalrarix.szbbs.model.User;
import com.jalrarix.szbbs.util.TimeUtil;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/** Lets the AsyncTasks started so far, and those their results start, finish and deliver. */
	private static void settle() {
		// Three rounds let chains of up to three tasks finish, each started by the one before it
		// when its result is delivered.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// The serial executor runs tasks in order, so the latch counts down only after every
			// task queued before it; idling the main looper then delivers their results.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			Device.waitFor(() -> done.getCount() == 0);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The 信息 tab of the main screen, with this user logged in once the start has settled. */
	private static MessageUserActivity conversations(String name, String pass) {
		// The main screen's own loads settle before the login, so they do not run as the new user.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		Device.logIn(name, pass);
		// Tab "2" is the messages tab; opening it starts its conversation load, which the second
		// settle completes.
		MessageUserActivity a = Device.tab(main, "2");
		settle();
		return a;
	}

	/** The list laid out on a 480x800 screen. */
	private static ListView list(Activity a, int id) {
		return lay((ListView) a.findViewById(id));
	}

	private static ListView lay(ListView l) {
		// Exact 480x800 specs give the list a size, so it creates children that getChildAt can
		// return.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800);
		return l;
	}

	/** Conversation rows as "name:last message:time". */
	private static String rows(MessageUserActivity a) {
		ListView l = list(a, R.id.message_user_list);
		StringBuilder sb = new StringBuilder();
		// Starts at 1 to skip the header and stops before any footer, so an empty list gives "".
		for (int i = 1; i < l.getCount() - l.getFooterViewsCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			sb.append(sb.length() == 0 ? "" : "|").append(text(v, R.id.message_username)).append(':')
					.append(text(v, R.id.message_body)).append(':').append(text(v, R.id.message_time_text));
		}
		return sb.toString();
	}

	/** Chat rows top to bottom as "L text" or "R text", by the side the avatar is drawn on. */
	private static String chat(ChatActivity a) {
		ListView l = list(a, R.id.chat_list);
		StringBuilder sb = new StringBuilder();
		for (int i = l.getHeaderViewsCount(); i < l.getCount() - l.getFooterViewsCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.findViewById(R.id.user_avatar).getLayoutParams();
			// getRule returns 0 when the avatar has no ALIGN_PARENT_RIGHT rule, which makes it a
			// left row.
			sb.append(sb.length() == 0 ? "" : "|").append(p.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0 ? "R " : "L ")
					.append(text(v, R.id.chat_text));
		}
		return sb.toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ChatActivity openFirst(MessageUserActivity a) {
		ListView l = list(a, R.id.message_user_list);
		// Position 1 is the first conversation after the header; the list must be laid out so
		// getChildAt(1) exists.
		l.performItemClick(l.getChildAt(1), 1, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		settle();
		return c;
	}

	/** Long-presses a row and picks an entry of the menu it opens; true when the press was handled. */
	private static boolean longPress(ListView l, int position, int item) {
		// Calls the listener directly with a null view, then taps menu entry item in the dialog it
		// opened; the returned flag says whether the press was consumed.
		boolean handled = l.getOnItemLongClickListener().onItemLongClick(l, null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
		return handled;
	}

	/** Scrolls to the top, pulls the refresh header down past its height and lets go. */
	private static void pull(ListView l) {
		long t = SystemClock.uptimeMillis();
		// Scrolls up past the top and lays out again so the pull starts with the first row at the
		// top.
		l.scrollListBy(-500);
		lay(l);
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 800, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 800, 0));
	}

	@Test
	public void conversationsListRefreshAndLoadMore() throws Exception {
		HfbbsApplication app = Device.online();
		// 20 more users each write to test, so the list fills a page and one row is left for page 1
		for (int i = 0; i < 20; i++) {
			// Each new user becomes the current user before writing to uid "1", the user test.
			User u = app.getHfbbs().register("友" + i, "123456", "u" + i + "@mail.example", "dev" + i);
			app.setUser(u);
			assertEquals("1", app.getHfbbs().addMessage(u.getUid(), "1", "来自" + i));
		}
		MessageUserActivity a = conversations("test", "123456");
		ListView l = list(a, R.id.message_user_list);
		// The adapter count includes the header and the footer, so 22 - 2 is a first page of 20 of
		// the 21 conversations.
		assertEquals(20, l.getAdapter().getCount() - 2);
		assertTrue(rows(a).startsWith("友19:来自19:刚刚|友18:来自18:刚刚|"));

		StandInServer.setDown(true); // a failed page is asked for again at the next tap
		l.performItemClick(null, 21, 0);
		settle();
		StandInServer.setDown(false);
		// Position 21 is the footer; the retry brings the 21st conversation, the oldest, after
		// which the footer is gone.
		l.performItemClick(null, 21, 0);
		settle();
		assertTrue(rows(a).endsWith("|友0:来自0:刚刚|小桥流水:好啊，平江路见。:1小时前"));
		assertEquals(0, l.getFooterViewsCount());

		// uid "1" writes to uid "3", so after the pull that conversation leads the list.
		app.getHfbbs().addMessage("1", "3", "新消息");
		pull(l);
		settle();
		assertTrue(rows(a).startsWith("newbie:新消息:刚刚|友19"));
		// A refresh goes back to a single first page of 20 rows.
		assertEquals(20, l.getAdapter().getCount() - 2);
	}

	@Test
	public void loggedOutOpensLoginOnceThenGoesBackToTheHomeTab() {
		Device.online();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// Tab 2 is selected and its activity is built from the tab's own intent, so it sees no
		// logged-in user.
		main.getTabHost().setCurrentTab(2);
		ActivityController<MessageUserActivity> c = Robolectric.buildActivity(MessageUserActivity.class,
				Device.spec(main, "2").getContentAsIntent()).setup();
		assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// Coming back from login with no user starts nothing and switches the main screen to tab
		// 0.
		c.pause().resume();
		settle();
		assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
		assertEquals(0, main.getTabHost().getCurrentTab());
		// The next resume asks for a login again.
		c.pause().resume();
		settle();
		assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

		int receivers = shadowOf(main.getApplication()).getRegisteredReceivers().size(); // the messages tab host lets its receiver go
		Robolectric.buildActivity(MessageActivity.class).setup().destroy();
		assertEquals(receivers, shadowOf(main.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void deleteConversation() {
		Device.online();
		MessageUserActivity a = conversations("test", "123456");
		assertEquals("小桥流水:好啊，平江路见。:1小时前", rows(a));
		assertTrue(longPress(list(a, R.id.message_user_list), 1, 0)); // so the row's click does not follow
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(a));
	}

	@Test
	public void readConversationMineRightTheirsLeftNewestAtTheBottom() throws Exception {
		HfbbsApplication app = Device.online();
		ChatActivity c = openFirst(conversations("test", "123456"));
		assertEquals("小桥流水", ((TextView) c.findViewById(R.id.top_nav_title)).getText().toString());
		// Messages from 小桥流水 are drawn on the left and test's own reply on the right, oldest at
		// the top.
		assertEquals("L 你好，周六的活动一起去吗？|R 好啊，平江路见。", chat(c));

		// the same conversation from the avatar on 小桥流水's reply (row 2) in thread 1
		PostActivity p = Robolectric.buildActivity(PostActivity.class,
				new Intent(app, PostActivity.class).putExtra("thread", app.getHfbbs().getThreadStatusById("1"))).setup().get();
		settle();
		// Adapter row 2 is 小桥流水's reply in thread 1; its avatar opens the chat with that user.
		p.getListView().getAdapter().getView(2, null, p.getListView()).findViewById(R.id.post_user_avater).performClick();
		c = Robolectric.buildActivity(ChatActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		settle();
		assertEquals("小桥流水", ((TextView) c.findViewById(R.id.top_nav_title)).getText().toString());
		assertEquals("L 你好，周六的活动一起去吗？|R 好啊，平江路见。", chat(c));
	}

	@Test
	public void theSameConversationSeenByTheOtherUserSwapsSides() {
		Device.online();
		ChatActivity c = openFirst(conversations("小桥流水", "abcdef"));
		assertEquals("test", ((TextView) c.findViewById(R.id.top_nav_title)).getText().toString());
		assertEquals("R 你好，周六的活动一起去吗？|L 好啊，平江路见。", chat(c));
	}

	@Test
	public void sendMessageAndEmptyIsRefused() {
		Device.online();
		ChatActivity c = openFirst(conversations("test", "123456"));
		EditText text = (EditText) c.findViewById(R.id.msg_text);
		View send = c.findViewById(R.id.msg_button);
		// An empty box is refused with the hint text as a toast.
		send.performClick();
		assertEquals(c.getString(R.string.message_hint), ShadowToast.getTextOfLatestToast());

		// The spaces around the text are dropped before sending.
		text.setText("  周六见！ ");
		send.performClick();
		settle();
		assertEquals(c.getString(R.string.message_finish_text), ShadowToast.getTextOfLatestToast());
		// After sending, the box is cleared, the button is enabled again and the line is added at
		// the bottom on the right.
		assertEquals("", text.getText().toString());
		assertTrue(send.isEnabled());
		assertEquals("L 你好，周六的活动一起去吗？|R 好啊，平江路见。|R 周六见！", chat(c));

		// The other user sees the same line on the left, at the end of the chat.
		c = openFirst(conversations("小桥流水", "abcdef"));
		assertTrue(chat(c).endsWith("|L 周六见！"));
	}

	@Test
	public void copyAndDeleteOneMessage() {
		Device.online();
		ChatActivity c = openFirst(conversations("test", "123456"));
		ListView l = list(c, R.id.chat_list);
		// Kept so the following check can prove no dialog opened.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog(); // the loader header is no message
		assertFalse(l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(0, null, l), 0, 0));
		assertSame(none, ShadowAlertDialog.getLatestAlertDialog());
		// Position 2 is the second message; menu entry 0 copies its text.
		longPress(l, 2, 0);
		ClipboardManager clip = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("好啊，平江路见。", clip.getText().toString());
		assertEquals("已成功复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// Position 1 is the first message; menu entry 1 deletes it, leaving only the reply.
		longPress(l, 1, 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("R 好啊，平江路见。", chat(c));
	}

	@Test
	public void messageReadsIsnewAndKeepsThePmidAfterIt() throws Exception {
		// isnew arrives as the string "true" and pmid comes after it, so both must still be read.
		Message m = new Message(new JSONObject(
				"{\"uid\":\"2\",\"username\":\"小桥流水\",\"message\":\"你好\",\"dateline\":\"100\",\"isnew\":\"true\",\"pmid\":\"7\"}"));
		assertTrue(m.isIsnew());
		assertEquals("7", m.getPmid());
		assertEquals("2", m.getUser().getUid());
		// "false" reads as not new.
		assertFalse(new Message(new JSONObject("{\"isnew\":\"false\",\"pmid\":\"8\"}")).isIsnew());
	}

	@Test
	public void getBetweenRanges() {
		// Seconds in the past: under 60 gives 刚刚, then whole minutes up to 3599, whole hours up to
		// 86399, and whole days below 30 days; 86400 * 30 - 10 gives 29 days.
		long now = System.currentTimeMillis() / 1000;
		assertEquals("刚刚", TimeUtil.getBetween(now - 30));
		assertEquals("1分钟前", TimeUtil.getBetween(now - 60));
		assertEquals("59分钟前", TimeUtil.getBetween(now - 3590));
		assertEquals("1小时前", TimeUtil.getBetween(now - 3600));
		assertEquals("23小时前", TimeUtil.getBetween(now - 86390));
		assertEquals("1天前", TimeUtil.getBetween(now - 86400));
		assertEquals("29天前", TimeUtil.getBetween(now - 86400 * 30 + 10));
		// From exactly 30 days on, the text is the date itself, in yyyy-MM-dd form.
		long old = now - 86400 * 30;
		assertEquals(TimeUtil.toDate(old), TimeUtil.getBetween(old));
		assertTrue(TimeUtil.toDate(old).matches("\\d{4}-\\d{2}-\\d{2}"));
	}
}

/*
 * Exercises the app's version check against StandInServer, whose version code decides whether a
 * check from start-up, the options menu or the More tab's update row shows a ConfirmDialog or a
 * toast. Accepting the dialog downloads szbbs/szbbs.apk under external storage behind a progress
 * dialog, then hands the file to the installer; an unwritable target gives a failure toast
 * instead. Each step is followed by settle() before anything is asserted. A last test follows the
 * More tab's recommend row to its web page.
 */
package com.jalrarix.szbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarix.stub.StandInServer;
import com.jalrarix.szbbs.activity.MainActivity;
import com.jalrarix.szbbs.activity.MoreActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.activity.RecomAppActivity;
import com.jalrarix.szbbs.view.ConfirmDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/** Lets every AsyncTask started so far finish and deliver its result. */
	private static void settle() {
		// This works because SERIAL_EXECUTOR runs its tasks one at a time in the order given, so
		// this latch task can only run after every task queued before it; AsyncTasks sent to
		// another executor are not covered.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		Device.waitFor(() -> done.getCount() == 0);
		// Idling the main looper then runs what the tasks posted back to it, such as
		// onPostExecute, which is where the checked dialogs and toasts appear.
		ShadowLooper.idleMainLooper();
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.dialog_message)).getText().toString();
	}

	private static MoreActivity more() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the update check that starts with MainActivity finish first, so its dialog or toast
		// is not mistaken for one caused by the test's own click.
		settle();
		return Device.tab(main, "4");
	}

	@Test
	public void startAndMenuCheckOpenTheDialogOnlyForANewerVersion() {
		Device.online();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// Before any version code is set here, no ConfirmDialog may appear; a null latest dialog
		// also passes, since null is never an instance.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);

		StandInServer.setVersionCode(2);
		shadowOf(main).clickMenuItem(R.id.item_menu_upgrade);
		settle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ConfirmDialog && d.isShowing());
		// The message shows version code 2 as 2.0, just as 3 becomes 3.0 in the next test.
		assertEquals("发现新版本 2.0，是否现在更新？", message(d));
	}

	@Test
	public void moreRowAnswersNewerOlderAndNoNetwork() {
		Device.online();
		StandInServer.setVersionCode(0);
		MoreActivity more = more();
		more.findViewById(R.id.update_layout).performClick();
		settle();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		StandInServer.setVersionCode(3);
		more.findViewById(R.id.update_layout).performClick();
		settle();
		assertEquals("发现新版本 3.0，是否现在更新？", message(ShadowDialog.getLatestDialog()));

		ConnectivityManager cm = (ConnectivityManager) more.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the next check is made to see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		more.findViewById(R.id.update_layout).performClick();
		settle();
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
	}

	@Test
	public void newerVersionAtStartDownloadsTheApkAndHandsItToTheInstaller() {
		Device.online();
		StandInServer.setVersionCode(2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		// Tapping OK replaces the ConfirmDialog with the download's progress AlertDialog, and the
		// test waits for that dialog to close.
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		Device.waitFor(() -> !progress.isShowing());
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());

		File apk = new File(new File(Environment.getExternalStorageDirectory(), "szbbs"), "szbbs.apk");
		// The file must hold 18 * 256 = 4608 bytes, and the bar's max and progress must both equal
		// that length, so the bar was sized to the file and filled completely.
		assertEquals(18 * 256, apk.length());
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progressbar);
		assertEquals(apk.length(), bar.getMax());
		assertEquals(apk.length(), bar.getProgress());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aDownloadThatCannotBeWrittenSaysSo() {
		Device.online();
		StandInServer.setVersionCode(2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// A directory made at the package's own path makes writing the file fail; assertTrue also
		// proves the path did not exist beforehand.
		assertTrue(new File(new File(Environment.getExternalStorageDirectory(), "szbbs"), "szbbs.apk").mkdirs());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Device.waitFor(() -> !progress.isShowing());
		assertEquals("下载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void recommendPageComesFromTheStandIn() throws Exception {
		Device.online();
		MoreActivity more = more();
		more.findViewById(R.id.app_recommend_layout).performClick();
		Intent next = shadowOf(more).getNextStartedActivity();
		Activity recom = Robolectric.buildActivity(RecomAppActivity.class, next).setup().get();
		WebView web = (WebView) recom.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://m.forum.example/bbs/recommend?id=szbbs", url);
		// Opening the address in the test JVM checks that it is really answered and that the page
		// names szbbs.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("为 szbbs 推荐"));
		}
		ProgressBar bar = (ProgressBar) recom.findViewById(R.id.web_progress);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}
}

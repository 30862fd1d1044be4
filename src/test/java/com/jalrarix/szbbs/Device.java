/*
 * Prepares the emulated phone for every test and drives tab hosts. setUp grants the phone-state
 * permission and sets a device id and mounted storage before HfbbsApplication.initDeviceId is
 * called, so that order matters. online also starts and resets StandInServer first. waitFor is the
 * shared way to wait for work done on background threads.
 */
package com.jalrarix.szbbs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.R;

import com.jalrarix.stub.StandInServer;
import com.jalrarix.szbbs.model.User;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The phone's part of a run: a device id, mounted storage and the phone-state permission; and
 * the part of TabActivity that Robolectric leaves out: starting a tab's activity inside its host.
 */
public final class Device {

	public static HfbbsApplication setUp() {
		HfbbsApplication app = (HfbbsApplication) RuntimeEnvironment.getApplication();
		// The permission, the device id and the storage state are all set before initDeviceId() is
		// called at the end.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.initDeviceId();
		return app;
	}

	/** setUp() with the stand-in server started and back at its data file's state. */
	public static HfbbsApplication online() {
		StandInServer.start();
		// Calling reset after start restores the server's data even when it is still running from
		// an earlier test.
		StandInServer.reset();
		return setUp();
	}

	/** What LoginActivity does on success: the application holds the logged-in user. */
	public static User logIn(String username, String password) {
		HfbbsApplication app = (HfbbsApplication) RuntimeEnvironment.getApplication();
		// A real request to the server. No broadcast is sent, so an open screen learns of the
		// login only if a test sends LOGGED_IN itself.
		User user = app.getHfbbs().login(username, password);
		app.setUser(user);
		return user;
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitFor(BooleanSupplier condition) {
		// Ten-second deadline. The condition is checked right after each looper run, so a
		// condition that already holds returns after a single idle.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// Short sleeps give the background threads time to post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static ShadowTabHost.ShadowTabSpec spec(TabActivity host, String tag) {
		// The host's TabHost shadow finds the spec by tag, and the spec's own shadow exposes its
		// indicator view and content intent.
		return shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag));
	}

	/** The label the tab with this tag shows. */
	public static String label(TabActivity host, String tag) {
		return ((TextView) spec(host, tag).getIndicatorAsView().findViewById(R.id.title))
				.getText().toString();
	}

	/** Starts the activity of the tab with this tag, with the host as its parent. */
	public static <T extends Activity> T tab(TabActivity host, String tag) {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) classOf(spec(host, tag).getContentAsIntent());
		T child = Robolectric.buildActivity(cls, spec(host, tag).getContentAsIntent()).setup().get();
		// Setting the parent makes getParent() on the child return the host, as it would inside a
		// real tab.
		shadowOf(child).setParent(host);
		return child;
	}

	private static Class<?> classOf(android.content.Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}

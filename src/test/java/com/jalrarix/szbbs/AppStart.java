/*
 * Starts the app the way a phone would. It builds the splash screen, advances the main looper by
 * two seconds so the splash's delayed hand-off runs, and then builds MainActivity from the intent
 * the splash started. It prints the labels of the main screen's five tabs and of the home tab's
 * first four, and asserts nothing.
 */
package com.jalrarix.szbbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;

import com.jalrarix.szbbs.activity.MainActivity;
import com.jalrarix.szbbs.activity.Splash2Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a phone would and prints the screen it reaches (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Device.setUp();
		Activity splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
		// Two seconds of looper time let the splash's delayed start run without any real waiting.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		System.out.println("Reached " + main.getClass().getSimpleName() + ": " + labels(main, 5));
		TabActivity home = Device.tab(main, "0");
		System.out.println("Home tab " + home.getClass().getSimpleName() + ": " + labels(home, 4));
	}

	static String labels(TabActivity host, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Tags are the indexes as text, "0" up to count-1, and the labels are joined by single
			// spaces.
			sb.append(i == 0 ? "" : " ").append(Device.label(host, String.valueOf(i)));
		}
		return sb.toString();
	}
}

/*
 * Runs the start path under Robolectric: after Device.online(), the splash activity must start
 * MainActivity, which is then built from that same intent and checked for its five tab labels and
 * the four labels of the tab fetched with "0".
 */
package com.jalrarix.szbbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrarix.szbbs.activity.HomeActivity;
import com.jalrarix.szbbs.activity.MainActivity;
import com.jalrarix.szbbs.activity.Splash2Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToMainWithItsTabsAndTheHomeTabs() {
		Device.online();
		Activity splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Idling one second at a time pins the splash's hand-off after the first second and by the
		// second; a delay outside that window fails one of these two checks.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("首页 版块 信息 搜索 更多", AppStart.labels(main, 5));
		HomeActivity home = Device.tab(main, "0");
		assertEquals("新贴 活动 图片 投票", AppStart.labels(home, 4));
	}
}

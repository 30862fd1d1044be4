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

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The phone's part of a run: a device id, mounted storage and the phone-state permission; and
 * the part of TabActivity that Robolectric leaves out: starting a tab's activity inside its host.
 */
public final class Device {

	public static HfbbsApplication setUp() {
		HfbbsApplication app = (HfbbsApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.initDeviceId();
		return app;
	}

	static ShadowTabHost.ShadowTabSpec spec(TabActivity host, String tag) {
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
		try {
			Field parent = Activity.class.getDeclaredField("mParent");
			parent.setAccessible(true);
			parent.set(child, host);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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

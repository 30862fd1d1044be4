/*
 * Holds process-wide state: the shared preferences, the Hfbbs API client, the current user, the
 * emoticon table, the disk cache, the device id, the display metrics and an analytics session.
 * Activities reach it by casting getApplication(), as ForumActivity does. onCreate builds this
 * state in a fixed order, and most other methods are thin wrappers that read or write one setting
 * through Preferences on mPrefs. Login state is derived rather than stored: isReady checks the
 * result field of whichever User was last set.
 */
package com.jalrarix.szbbs.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import biz.source_code.base64Coder.Base64Coder;

import com.jalrarix.app.analyse.AnalyseConfig;
import com.jalrarix.app.analyse.HouseAnalyse;
import com.jalrarix.app.analyse.data.AnalyseMetaData;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.api.Hfbbs;
import com.jalrarix.szbbs.model.User;
import com.jalrarix.szbbs.util.BaseDiskCache;
import com.jalrarix.szbbs.util.DiskCache;
import com.jalrarix.szbbs.util.FileUtil;
import com.jalrarix.szbbs.util.NullDiskCache;

import java.util.HashMap;

public class HfbbsApplication extends Application {
	private static final String TAG = "HfbbsApplication";
	private static final boolean DEBUG = false;
	private SharedPreferences mPrefs;
	private Hfbbs hfbbs;
	private HashMap<String, Integer> faces;
	private DiskCache diskcache;
	private String deviceId;
	/**
	 * Stays 0 until a caller invokes setDensity; nothing here derives it from metrics.
	 */
	private float density;
	/**
	 * Fixed at "SZ"; nothing here changes it.
	 */
	private String city = "SZ";
	private User user;

	/**
	 * Returned by HouseAnalyse.onAppStart and kept so that onTerminate can close the same session.
	 */
	private AnalyseMetaData analyseMetaData;

	boolean hasStartAnalyse = false;
	protected DisplayMetrics metrics;

	@Override
	public void onCreate() {
		super.onCreate();
		// CorePreferences is initialised with this context before anything else runs.
		CorePreferences.getInstance(this);
		// mPrefs must be set before loadHfbbs, which passes it to the Hfbbs client.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadHfbbs();
		initFace();
		initDeviceId();
		// A BaseDiskCache is created when external storage is mounted. It is then replaced by a
		// NullDiskCache if storage is absent or BaseDiskCache.succCreated is false, so diskcache
		// is never null after onCreate.
		if (FileUtil.isSDCARDMounted()) {
			diskcache = new BaseDiskCache("szbbs", "cache", getPackageName());
		}
		if (!FileUtil.isSDCARDMounted() || !BaseDiskCache.succCreated) {
			diskcache = new NullDiskCache();
		}

		// initWindow must come before setInitConfig, which receives the metrics it fills.
		initWindow();
		
		HouseAnalyse.setInitConfig(new AnalyseConfig("http://analytics.example:8080/AppAnalyse/HTTP",metrics, "姑苏茶坊", 10, "公共"));
		
		// Starts the analytics session only after configuration; onTerminate checks the returned
		// metadata for null.
		analyseMetaData = HouseAnalyse.onAppStart(this);
	}

	public void initWindow() {
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Within this class, initWindow is the only method that fills metrics, using the default
		// display's values at the time of the call.
		metrics = dm;
	}

	public DiskCache getDiskCache() {
		return diskcache;
	}

	public String getPhoneDeviceId() {

		return deviceId;
	}

	public String getCity() {
		return city;
	}

	public void initDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is read once at startup and then served from the field by
		// getPhoneDeviceId.
		deviceId = telephonyManager.getDeviceId();
	}

	public SharedPreferences getSharedPreferences() {
		return mPrefs;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public float getDensity() {
		return density;
	}

	private void loadHfbbs() {
		hfbbs = new Hfbbs(mPrefs, this);
		// user starts as a new User, so isReady can be called before anyone logs in; setUser
		// replaces it.
		user = new User();
	}

	public Hfbbs getHfbbs() {
		return hfbbs;
	}

	public void setUser(User user) {
		// Replacing the user changes what isReady reports; ForumActivity reads it again in
		// initTitle.
		this.user = user;
	}

	public User getCurrentUser() {
		return user;
	}

	public boolean isReady() {
		// The session counts as ready only when the current user's result is 1. ForumActivity uses
		// this to show the username header and the favourites tab.
		return user.getResult() == 1;
	}

	public String getSavedUserId() {
		return Preferences.getUserId(mPrefs);
	}

	public float getFontSize() {
		return Preferences.getFontSize(mPrefs);
	}

	public void setFontSize(float size) {
		Preferences.setFontSize(mPrefs, size);
	}

	public int getPostShowNum() {
		return Preferences.getPostShowNum(mPrefs);
	}

	public void setPostShowNum(int num) {
		Preferences.setPostShowNum(mPrefs, num);
	}

	public boolean getPostShowImg() {
		return Preferences.getPostShowImg(mPrefs);
	}

	public void setPostShowImg(boolean isshow) {
		Preferences.setPostShowImg(mPrefs, isshow);
	}

	public boolean isFirst() {
		return Preferences.isFirstUse(mPrefs);
	}

	public void saveFirstUse() {
		Preferences.setIsFirstUse(mPrefs, false);
	}

	public boolean isHideImg() {
		return Preferences.getPostHideImg(mPrefs);
	}

	public void setNetHideImg(boolean ishide) {
		Preferences.setPostHideImg(mPrefs, ishide);
	}

	public boolean setDefaultValue() {
		return Preferences.setDefalutValue(mPrefs);
	}

	public boolean clearCache() {
		return Preferences.clear(mPrefs);
	}

	public void initFace() {
		// Maps ":defNN:" codes to emoticon drawables. Several numbers in the 00–87 range have no
		// entry (04, 09, 22, 31, 72 and 75–79), so looking them up yields null.
		faces = new HashMap<String, Integer>();
		faces.put(":def00:", R.drawable.em00);
		faces.put(":def01:", R.drawable.em01);
		faces.put(":def02:", R.drawable.em02);
		faces.put(":def03:", R.drawable.em03);
		faces.put(":def05:", R.drawable.em05);
		faces.put(":def06:", R.drawable.em06);
		faces.put(":def07:", R.drawable.em07);
		faces.put(":def08:", R.drawable.em08);
		faces.put(":def10:", R.drawable.em10);
		faces.put(":def11:", R.drawable.em11);
		faces.put(":def12:", R.drawable.em12);
		faces.put(":def13:", R.drawable.em13);
		faces.put(":def14:", R.drawable.em14);
		faces.put(":def15:", R.drawable.em15);
		faces.put(":def16:", R.drawable.em16);
		faces.put(":def17:", R.drawable.em17);
		faces.put(":def18:", R.drawable.em18);
		faces.put(":def19:", R.drawable.em19);
		faces.put(":def20:", R.drawable.em20);
		faces.put(":def21:", R.drawable.em21);
		faces.put(":def23:", R.drawable.em23);
		faces.put(":def24:", R.drawable.em24);
		faces.put(":def25:", R.drawable.em25);
		faces.put(":def26:", R.drawable.em26);
		faces.put(":def27:", R.drawable.em27);
		faces.put(":def28:", R.drawable.em28);
		faces.put(":def29:", R.drawable.em29);
		faces.put(":def30:", R.drawable.em30);
		faces.put(":def32:", R.drawable.em32);
		faces.put(":def33:", R.drawable.em33);
		faces.put(":def34:", R.drawable.em34);
		faces.put(":def35:", R.drawable.em35);
		faces.put(":def36:", R.drawable.em36);
		faces.put(":def37:", R.drawable.em37);
		faces.put(":def38:", R.drawable.em38);
		faces.put(":def39:", R.drawable.em39);
		faces.put(":def40:", R.drawable.em40);
		faces.put(":def41:", R.drawable.em41);
		faces.put(":def42:", R.drawable.em42);
		faces.put(":def43:", R.drawable.em43);
		faces.put(":def44:", R.drawable.em44);
		faces.put(":def45:", R.drawable.em45);
		faces.put(":def46:", R.drawable.em46);
		faces.put(":def47:", R.drawable.em47);
		faces.put(":def48:", R.drawable.em48);
		faces.put(":def49:", R.drawable.em49);
		faces.put(":def50:", R.drawable.em50);
		faces.put(":def51:", R.drawable.em51);
		faces.put(":def52:", R.drawable.em52);
		faces.put(":def53:", R.drawable.em53);
		faces.put(":def54:", R.drawable.em54);
		faces.put(":def55:", R.drawable.em55);
		faces.put(":def56:", R.drawable.em56);
		faces.put(":def57:", R.drawable.em57);
		faces.put(":def58:", R.drawable.em58);
		faces.put(":def59:", R.drawable.em59);
		faces.put(":def60:", R.drawable.em60);
		faces.put(":def61:", R.drawable.em61);
		faces.put(":def62:", R.drawable.em62);
		faces.put(":def63:", R.drawable.em63);
		faces.put(":def64:", R.drawable.em64);
		faces.put(":def65:", R.drawable.em65);
		faces.put(":def66:", R.drawable.em66);
		faces.put(":def67:", R.drawable.em67);
		faces.put(":def68:", R.drawable.em68);
		faces.put(":def69:", R.drawable.em69);
		faces.put(":def70:", R.drawable.em70);
		faces.put(":def71:", R.drawable.em71);
		faces.put(":def73:", R.drawable.em73);
		faces.put(":def74:", R.drawable.em74);
		faces.put(":def80:", R.drawable.em80);
		faces.put(":def81:", R.drawable.em81);
		faces.put(":def82:", R.drawable.em82);
		faces.put(":def83:", R.drawable.em83);
		faces.put(":def84:", R.drawable.em84);
		faces.put(":def85:", R.drawable.em85);
		faces.put(":def86:", R.drawable.em86);
		faces.put(":def87:", R.drawable.em87);
	}

	public boolean getRemPassword() {
		return Preferences.getRemPassword(mPrefs);
	}

	public void setRemPassword(boolean isrem) {
		Preferences.setRemPassword(mPrefs, isrem);
	}

	public boolean getAutoLogin() {
		return Preferences.getAutoLogin(mPrefs);
	}

	public void setAutoLogin(boolean isauto) {
		Preferences.setAutoLogin(mPrefs, isauto);
	}

	public void setUserPass(String username, String password) {

		// The password is Base64-encoded before being stored with the username, and getPassword
		// reverses this, so both sides must keep using the same coder.
		Preferences.setUserPass(mPrefs, username, Base64Coder.encodeString(password));
	}

	public String getUsername() {
		return Preferences.getUsername(mPrefs);
	}

	public String getPassword() {
		return Base64Coder.decodeString(Preferences.getPassword(mPrefs));
	}

	public HashMap<String, Integer> getFaces() {
		return faces;
	}

	public boolean hasSDCard() {
		// Checks external storage directly through Environment, separately from the FileUtil check
		// used when choosing the disk cache.
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	public boolean isWifiNetWork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when the Wi-Fi network's state is CONNECTED; any other state, such as
		// connecting, counts as not on Wi-Fi.
		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// The analytics session is closed only if onAppStart returned metadata, while pending
		// analytics data is flushed either way.
		if ( analyseMetaData != null){
			HouseAnalyse.onAppDestory(analyseMetaData);
		}
		HouseAnalyse.flush();
		
	}

}

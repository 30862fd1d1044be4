package com.jalrarix.szbbs.activity;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}

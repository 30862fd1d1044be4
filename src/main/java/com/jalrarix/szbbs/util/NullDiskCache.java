/*
 * DiskCache used when there is no external storage, so it caches nothing. exists is always false,
 * so loaders go to the network and never call getFile.
 */
package com.jalrarix.szbbs.util;

import java.io.File;

/**
 * 没有SD卡时使用，不缓存任何内容
 */
public class NullDiskCache implements DiskCache {

	@Override
	public boolean exists(String key) {
		return false;
	}

	@Override
	public File getFile(String key) {
		// Only safe to call because callers check exists first, and it always returns false.
		return null;
	}

	@Override
	public void store(String key, byte[] data) {
	}

	@Override
	public void invalidate(String key) {
	}
}

/*
 * Stores cached images as files in a directory on external storage, one file per key. File names
 * are derived from the key with a name-based UUID, so the same URL always maps to the same file.
 */
package com.jalrarix.szbbs.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * SD卡上的缓存目录：外部存储/dir/sub
 */
public class BaseDiskCache implements DiskCache {

	/**
	 * Static, so it reflects only the most recently constructed cache.
	 */
	public static boolean succCreated = false;

	private File mStorageDirectory;

	public BaseDiskCache(String dirPath, String name, String packageName) {
		mStorageDirectory = new File(new File(
				Environment.getExternalStorageDirectory(), dirPath), name);
		// True if the directory already existed or was created now.
		succCreated = mStorageDirectory.isDirectory()
				|| mStorageDirectory.mkdirs();
	}

	@Override
	public boolean exists(String key) {
		return getFile(key).exists();
	}

	@Override
	public File getFile(String key) {
		// nameUUIDFromBytes hashes the key into a fixed-length name, giving the same file for the
		// same URL and avoiding characters that are not allowed in file names. The bytes come from
		// the platform default charset.
		return new File(mStorageDirectory, UUID.nameUUIDFromBytes(
				key.getBytes()).toString());
	}

	@Override
	public void store(String key, byte[] data) {
		try {
			// Overwrites any existing file for the key. Write errors are only printed, and the
			// caller is not told.
			FileOutputStream out = new FileOutputStream(getFile(key));
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void invalidate(String key) {
		// The result of delete is ignored, so a missing file is not an error.
		getFile(key).delete();
	}
}

/*
 * Checks whether external storage is currently mounted and usable.
 */
package com.jalrarix.szbbs.util;

import android.os.Environment;

public class FileUtil {

	public static boolean isSDCARDMounted() {
		// Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}

/*
 * Keyed store for raw image bytes, where a key is an image URL mapped to a file.
 */
package com.jalrarix.szbbs.util;

import java.io.File;

/**
 * 图片的磁盘缓存，key 为图片的 url
 */
public interface DiskCache {

	boolean exists(String key);

	File getFile(String key);

	void store(String key, byte[] data);

	void invalidate(String key);
}

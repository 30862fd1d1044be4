/*
 * Loads bitmaps by URL off the UI thread, checking a soft-referenced memory cache, then the disk
 * cache, then the network. A hit in memory is returned synchronously. Otherwise null is returned,
 * and a pool thread loads the image, stores it in memory and reports to the callback on the main
 * thread. Raw downloaded bytes go to the DiskCache so later loads decode from file.
 */
package com.jalrarix.szbbs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：内存 -> 磁盘缓存 -> 网络，回调在UI线程
 */
public class AsyncImageLoader {

	/**
	 * Shared by all loader instances, so at most three loads run at once across the app.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure; a cleared
	 * reference is treated as a miss.
	 */
	private final Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread created the
	 * loader.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private DiskCache diskCache;

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	public AsyncImageLoader(DiskCache diskCache) {
		this.diskCache = diskCache;
	}

	/**
	 * Returns the bitmap immediately on a usable memory hit. Otherwise it returns null and later
	 * calls callback with the bitmap, or with null if loading failed. Each call that misses
	 * schedules its own background load.
	 */
	public Bitmap loadDrawable(final String imageUrl, final ImageCallback callback) {
		SoftReference<Bitmap> ref = imageCache.get(imageUrl);
		Bitmap cached = ref == null ? null : ref.get();
		// 已被回收的图片（大图页会回收）当作没有，重新加载
		if (cached != null && !cached.isRecycled()) {
			return cached;
		}
		EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(imageUrl);
				// Failed loads are not cached, so the next request for the URL retries.
				if (bitmap != null) {
					imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				}
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(bitmap, imageUrl);
					}
				});
			}
		});
		return null;
	}

	/**
	 * 大图：与 loadDrawable 相同，先查磁盘缓存
	 */
	public Bitmap loadDrawableFromDisk(String imageUrl, ImageCallback callback) {
		return loadDrawable(imageUrl, callback);
	}

	private Bitmap load(String imageUrl) {
		// A cached file that fails to decode falls through to the network. With NullDiskCache,
		// exists is false, so getFile's null is never used.
		if (diskCache.exists(imageUrl)) {
			Bitmap bitmap = BitmapFactory.decodeFile(diskCache.getFile(imageUrl).getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			try {
				// Any status other than 200 yields null without touching the disk cache.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// The whole body is buffered in memory so that the same bytes can be decoded and
				// written to disk.
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				byte[] data = out.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Only bytes that decode to a bitmap are stored, so the disk cache never gains an
				// undecodable entry from this path.
				if (bitmap != null) {
					diskCache.store(imageUrl, data);
				}
				return bitmap;
			} finally {
				// Runs on every return from the inner try, including the early non-200 return.
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the entry from both caches so that the next load downloads the image again; a null
	 * URL is ignored.
	 */
	public void invalidate(String url) {
		if (url == null) {
			return;
		}
		imageCache.remove(url);
		diskCache.invalidate(url);
	}

	/**
	 * 只释放引用，不回收正在显示的图片
	 */
	public void clearCacheImage() {
		// Bitmaps already handed out stay valid; only the cache's soft references are dropped.
		imageCache.clear();
	}
}

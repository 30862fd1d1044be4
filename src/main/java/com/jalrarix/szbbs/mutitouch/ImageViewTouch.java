/*
 * Shows a bitmap that can be zoomed and panned by composing two matrices. A base matrix fits and
 * centres the bitmap in the view, and a user matrix holds the zoom and pan. The displayed matrix
 * is the base followed by the user matrix, and it is rebuilt from both whenever either changes.
 * The base is recomputed when a bitmap is set or the view size changes, while the zoom and pan
 * methods only touch the user matrix.
 */
package com.jalrarix.szbbs.mutitouch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片。显示矩阵 = 基础矩阵（位图适应视图并居中） × 用户矩阵（缩放、平移）；
 * getScale、mMinZoom、mMaxZoom 都是用户矩阵的缩放比例。
 */
public class ImageViewTouch extends ImageView {

	/**
	 * 当前显示的位图
	 */
	public static class DisplayedBitmap {
		/**
		 * Set directly by the enclosing view on setImageBitmapResetBase and cleared on clear;
		 * recycle is the only path here that frees the pixels.
		 */
		private Bitmap mBitmap;

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public void recycle() {
			if (mBitmap != null) {
				mBitmap.recycle();
				// Nulling after recycle makes a second recycle call a no-op and lets fitBase and
				// center treat the view as empty.
				mBitmap = null;
			}
		}
	}

	public final DisplayedBitmap mBitmapDisplayed = new DisplayedBitmap();
	/**
	 * These limits are not enforced by the methods shown; callers must clamp to them.
	 */
	public float mMinZoom = 1f;
	public float mMaxZoom = 3f;
	/**
	 * 位图适应视图的比例，小于 1 表示位图被缩小
	 */
	public float mBaseZoom = 1f;

	/**
	 * Fits the bitmap to the view; it is reset on every fitBase, so it never holds user zoom.
	 */
	private final Matrix mBaseMatrix = new Matrix();
	/**
	 * Accumulates user zoom and pan through post-multiplication. It survives bitmap changes unless
	 * resetSupp is true.
	 */
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Scratch result reused by getImageViewMatrix, so callers must not keep the returned reference
	 * across later calls.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Buffer for getScale, reused to avoid allocating on every call.
	 */
	private final float[] mValues = new float[9];

	public ImageViewTouch(Context context) {
		super(context);
		// MATRIX scale type makes ImageView draw with the matrix passed to setImageMatrix instead
		// of its own fitting.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Before the first layout the width and height are 0 and fitBase leaves the base identity,
		// so the fit is done here once the size is known or changes.
		if (changed) {
			fitBase();
		}
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		// The field is set before fitBase so that fitBase reads the new bitmap's size.
		mBitmapDisplayed.mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		fitBase();
	}

	// 视图还没有大小时留到 onLayout 再算
	private void fitBase() {
		Bitmap bitmap = mBitmapDisplayed.mBitmap;
		float w = getWidth();
		float h = getHeight();
		mBaseMatrix.reset();
		if (bitmap != null && w > 0 && h > 0) {
			// Scale factor that fits the whole bitmap inside the view. For example, a 1080x1920
			// view and a 540x480 bitmap give min(2, 4) = 2, and a 2160x960 bitmap gives min(0.5,
			// 2) = 0.5.
			mBaseZoom = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
			mBaseMatrix.postScale(mBaseZoom, mBaseZoom);
			// Centres the scaled bitmap. In the 1080x1920 example the bitmap becomes 1080x960, so
			// the offset is (0, 480).
			mBaseMatrix.postTranslate((w - bitmap.getWidth() * mBaseZoom) / 2,
					(h - bitmap.getHeight() * mBaseZoom) / 2);
		}
		setImageMatrix(getImageViewMatrix());
	}

	public Matrix getImageViewMatrix() {
		// Base first, then user transformations, so user zoom and pan act in view coordinates
		// after fitting.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		// Reading only MSCALE_X works because the user matrix only ever receives uniform scales
		// and translations.
		return mValues[Matrix.MSCALE_X];
	}

	/**
	 * 以视图中心缩放到 scale 并居中
	 */
	public void zoomTo(float scale) {
		// The user matrix is changed without redrawing; center then pans, and panBy pushes the
		// combined matrix to the view.
		zoomToNoCenterValue(scale, getWidth() / 2f, getHeight() / 2f);
		center(true, true);
	}

	/**
	 * 把 (x, y) 移到视图中心后缩放到 scale
	 */
	public void zoomToPoint(float scale, float x, float y) {
		// Moves the point to the centre first, so zoomTo, which scales about the centre, keeps
		// that point in the middle.
		panBy(getWidth() / 2f - x, getHeight() / 2f - y);
		zoomTo(scale);
	}

	/**
	 * 以 (x, y) 为中心缩放到 scale，不居中
	 */
	public void zoomToNoCenter(float scale, float x, float y) {
		zoomToNoCenterValue(scale, x, y);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 只改缩放值，不刷新显示
	 */
	public void zoomToNoCenterValue(float scale, float x, float y) {
		// Converts the absolute target into a relative factor. At current scale 2 with target 3,
		// delta is 1.5, applied about (x, y) so that point stays fixed on screen.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, x, y);
	}

	/**
	 * 以 (x, y) 为中心播放从 fromScale 到 toScale 的缩放动画
	 */
	public void zoomToNoCenterWithAni(float fromScale, float toScale, float x,
			float y) {
		// This only plays a view animation on top of the current matrix and does not change the
		// user matrix; callers set the final scale separately.
		ScaleAnimation animation = new ScaleAnimation(fromScale, toScale,
				fromScale, toScale, x, y);
		animation.setDuration(300);
		startAnimation(animation);
	}

	/**
	 * 比视图小的方向居中，比视图大的方向不留空边
	 */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap bitmap = mBitmapDisplayed.mBitmap;
		if (bitmap == null) {
			return;
		}
		// Maps the bitmap bounds through the full display matrix to get where the bitmap currently
		// sits in view pixels.
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = horizontal ? offset(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? offset(rect.top, rect.bottom, getHeight()) : 0;
		panBy(dx, dy);
	}

	/**
	 * Returns the shift along one axis for the span [start, end] in a view of the given size.
	 */
	private static float offset(float start, float end, int size) {
		if (end - start < size) {
			// A span smaller than the view is centred. With size 1000 and span 100..700 (600
			// wide), the result is (1000-600)/2 - 100 = 100, which moves the span to 200..800.
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			// A larger span with a gap at the start is pulled back to 0. For example, start 50
			// gives -50.
			return -start;
		} else if (end < size) {
			// A larger span that ends before the view's far edge is pushed out to it. With span
			// -600..800 in size 1000, the shift is +200.
			return size - end;
		}
		return 0;
	}

	public void panBy(float dx, float dy) {
		// Post-translating applies the shift in view pixels, whatever the current zoom.
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 不再显示位图
	 */
	public void clear() {
		// Drops the reference without recycling; freeing the pixels is left to
		// DisplayedBitmap.recycle.
		mBitmapDisplayed.mBitmap = null;
		setImageDrawable(null);
	}
}

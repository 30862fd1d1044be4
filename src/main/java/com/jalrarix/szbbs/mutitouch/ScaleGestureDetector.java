/*
 * Wraps the platform scale-gesture detector behind a listener that receives this wrapper and the
 * two-finger focus point. The anonymous platform listener forwards each callback, passing
 * ScaleGestureDetector.this so clients only see this type. Touch events and state queries are
 * delegated to the platform detector.
 */
package com.jalrarix.szbbs.mutitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 系统 ScaleGestureDetector，onScale 另给出两指中点
 */
public class ScaleGestureDetector {

	public static class SimpleOnScaleGestureListener {
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the platform detector go on to deliver onScale for this gesture.
			return true;
		}

		public boolean onScale(ScaleGestureDetector detector, float x, float y) {
			// False tells the platform detector not to consume the change, so getScaleFactor keeps
			// measuring from the previous accepted event.
			return false;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	private final android.view.ScaleGestureDetector mDetector;

	public ScaleGestureDetector(Context context,
			final SimpleOnScaleGestureListener listener) {
		mDetector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {
					public boolean onScaleBegin(android.view.ScaleGestureDetector d) {
						return listener.onScaleBegin(ScaleGestureDetector.this);
					}

					public boolean onScale(android.view.ScaleGestureDetector d) {
						// The focus point is the midpoint between the fingers in view coordinates,
						// so zooming can be done around it.
						return listener.onScale(ScaleGestureDetector.this,
								d.getFocusX(), d.getFocusY());
					}

					public void onScaleEnd(android.view.ScaleGestureDetector d) {
						listener.onScaleEnd(ScaleGestureDetector.this);
					}
				});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}
}

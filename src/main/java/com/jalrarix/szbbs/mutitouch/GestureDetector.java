/*
 * Wraps the platform gesture detector and adds an onUp callback when the last finger lifts. Touch
 * events go to the platform detector first, then to onUp, and the two results are combined.
 */
package com.jalrarix.szbbs.mutitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 系统 GestureDetector 加上手指抬起的回调 onUp
 */
public class GestureDetector {

	public static class SimpleOnGestureListener extends
			android.view.GestureDetector.SimpleOnGestureListener {
		/**
		 * Returns false by default, so an up event counts as handled only if the platform detector
		 * or an override says so.
		 */
		public boolean onUp(MotionEvent e) {
			return false;
		}
	}

	private final android.view.GestureDetector mDetector;
	private final SimpleOnGestureListener mListener;

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		mDetector = new android.view.GestureDetector(context, listener);
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = mDetector.onTouchEvent(ev);
		// The raw action is compared, so ACTION_POINTER_UP, when one of several fingers lifts,
		// does not match; only the final ACTION_UP calls onUp.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// The OR keeps the event handled if either the platform detector or onUp consumed it.
			handled |= mListener.onUp(ev);
		}
		return handled;
	}
}

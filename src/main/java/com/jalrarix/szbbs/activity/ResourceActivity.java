/*
 * Base activity for the app's screens. onCreate caches the application as `hfbbs` and registers a
 * receiver that finishes the activity on the logged-out broadcast, and onDestroy unregisters it.
 * One loading dialog and one image loader are created lazily per activity and released on destroy.
 * On resume the page name from getPageName goes to HouseAnalyse, and the returned metadata is
 * passed back on pause. Subclasses must call super.onCreate before using `hfbbs`, the image loader
 * or the dialog.
 */
package com.jalrarix.szbbs.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalrarix.app.analyse.HouseAnalyse;
import com.jalrarix.app.analyse.data.AnalyseMetaData;
import com.jalrarix.szbbs.mutitouch.ImageViewTouch;
import com.jalrarix.szbbs.util.AsyncImageLoader;
import com.jalrarix.szbbs.view.LoadingDialog;

/**
 * 如果子activity调用了setImage方法，则子activity在onDestroy中要调用invalidate(url)方法
 */
@SuppressWarnings("unused")
public abstract class ResourceActivity extends Activity implements IAnalyse{
	/**
	 * Null until onCreate runs here.
	 */
	protected HfbbsApplication hfbbs;
	
	protected Activity thisInstance;
	
	/**
	 * Metadata from the latest onResume, handed to onPagePause so each pause pairs with its
	 * resume.
	 */
	AnalyseMetaData analyseMetadata;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisInstance = this;
		hfbbs = (HfbbsApplication) getApplication();
		registerReceiver(mLoggedOutReceiver, new IntentFilter(
				"cc.hefei.bbs.intent.action.LOGGED_OUT"));
	}
	
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {//当退出登陆信息的时候　结束当前的activity

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	

	private LoadingDialog loadingDialog;
	/**
	 * 显示虚拟dialog 默认为可以退出
	 */
	protected LoadingDialog getLoadingDialog(){
		if(loadingDialog==null){
			loadingDialog = 
	            new LoadingDialog(this, R.style.dialog, R.string.loading);
	        loadingDialog.setCancelable(isCancelDialog());
	        if (isCancelDialog())
	            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	                public void onCancel(DialogInterface dialog)
	                {
	                    onExitDialog();
	                }
	            });
		}
		
		return loadingDialog;
	}
	/**
	 * Returning true lets back cancel the dialog, which calls onExitDialog and finishes the
	 * activity; a subclass can return false to block that.
	 */
	public boolean isCancelDialog(){
    	return true;
    }
	public void onExitDialog(){
		thisInstance.finish();
	}

	public void showLoadingDialog()
    {
        if (null != getLoadingDialog())
            getLoadingDialog().show();
    }
    
    public void showLoadingDialog(int resId)
    {
        if (null != getLoadingDialog())
        {
            // The message is set on the shared dialog instance before showing it.
            getLoadingDialog().setMessage(getResources().getString(resId));
            getLoadingDialog().show();
        }
    }
    
    public void showLoadingDialog(boolean flag)
    {
        if (null != getLoadingDialog())
        {
            // Cancelability is changed on the shared instance, so it persists for later shows too.
            getLoadingDialog().setCancelable(flag);
            getLoadingDialog().show();
        }
    }

    public void dismissLoadingDialog()
    {
        if (null != getLoadingDialog())
            getLoadingDialog().dismiss();
    }
	/**
	 * 
	 * @param imageView
	 * @param imageUrl
	 * @param resId
	 *            shown when the url is empty or the image is not available.
	 */
	public void setImage(final ImageView imageView, String imageUrl,
			final int resId) {
		// An empty or null url shows the placeholder without calling the loader.
		if (TextUtils.isEmpty(imageUrl)) {
			imageView.setImageResource(resId);
			return;
		}
		// A non-null returned bitmap is shown at once; otherwise the placeholder stays until the
		// callback supplies a bitmap, or for good if the callback gets null.
		final Bitmap bm = getImageLoader().loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {

					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageResource(resId);
						}
					}
				});
		if (bm == null) {
			imageView.setImageResource(resId);
		} else {
			imageView.setImageBitmap(bm);
		}
	}

	
	/**
	 * 
	 * @param imageView
	 * @param imageUrl
	 * @param resId
	 *            shown when the url is empty or the image is not available.
	 */
	public void setTouchImage(final ImageViewTouch imageView, String imageUrl,
			final int resId) {
		if (TextUtils.isEmpty(imageUrl)) {
			imageView.setImageBitmapResetBase(BitmapFactory.decodeResource(
					getResources(), resId), true);
			return;
		}
		final Bitmap bm = getImageLoader().loadDrawable(imageUrl,
				new AsyncImageLoader.ImageCallback() {

					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						// A recycled bitmap can't be drawn, so the placeholder is decoded from
						// resId instead.
						if (bitmap != null && !bitmap.isRecycled()) {
							imageView.setImageBitmapResetBase(bitmap, true);
						} else {
							imageView.setImageBitmapResetBase(
									BitmapFactory.decodeResource(
											getResources(), resId), true);
						}
					}
				});
		if (bm == null || bm.isRecycled()) {
			imageView.setImageBitmapResetBase(BitmapFactory.decodeResource(
					getResources(), resId), true);
		} else {
			imageView.setImageBitmapResetBase(bm, true);
		}
	}
	

	private AsyncImageLoader mAil;

	/**
	 * Created on first use with the application's disk cache, so it needs `hfbbs` set by onCreate.
	 */
	public AsyncImageLoader getImageLoader() {
		if (mAil == null)
			mAil = new AsyncImageLoader(hfbbs.getDiskCache());
		return mAil;
	}

	public void invalidate(String url) {
		getImageLoader().invalidate(url);
	}

	/**
	 * The dialog is dismissed and dropped, so a later getLoadingDialog builds a new one; cached
	 * images are cleared only if a loader was created.
	 */
	private void clean() {
		dismissLoadingDialog();
		loadingDialog = null;
		if (mAil != null) {
			mAil.clearCacheImage();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registerReceiver call in onCreate.
		unregisterReceiver(mLoggedOutReceiver);
		clean();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// getPageName comes from each subclass, for example "快速发帖" or "注册页".
		analyseMetadata = HouseAnalyse.onPageResume(this, getPageName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		HouseAnalyse.onPagePause(analyseMetadata);
	}
	
	public void showToast(String msg){
		Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
	}
	public void showToast(int id){
		Toast.makeText(this, id,Toast.LENGTH_SHORT).show();
	}

}

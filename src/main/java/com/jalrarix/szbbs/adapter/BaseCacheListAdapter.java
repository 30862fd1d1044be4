/*
 * Extends BaseListAdapter with image loading through one AsyncImageLoader per adapter, built on
 * the application's disk cache. setCacheImage and setCacheImageFromDisk bind a URL to an
 * ImageView: they tag the view with the URL, show a bitmap the loader returns at once or else a
 * fallback resource, and let a later callback replace the image only if the tag still matches.
 * getDrawalbe works differently: it returns a drawable and refreshes the whole list when a load
 * delivers a bitmap. clear() empties the items and the loader's image cache together.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.util.AsyncImageLoader;

public abstract class BaseCacheListAdapter<T> extends BaseListAdapter<T> {

    /**
     * Created once in the constructor from hfbbs.getDiskCache() and used for every image request
     * this adapter makes.
     */
    private AsyncImageLoader mAil;

    private HfbbsApplication hfbbs;

    private Context context;

    public BaseCacheListAdapter(Context context) {
        super(context);
        this.context= context;
        hfbbs = (HfbbsApplication) context.getApplicationContext();
        mAil = new AsyncImageLoader(hfbbs.getDiskCache());
    }

    @Override
    public void clear() {
        // The items are cleared first, and then the loader's clearCacheImage() runs, so the list
        // data and its loaded images are dropped in a single call.
        super.clear();
        mAil.clearCacheImage();
    }
    /**
     * An empty or null URL shows resId without loading. Otherwise a bitmap the loader already
     * holds is shown at once, and resId is shown until the callback delivers one. A recycled
     * bitmap is treated as missing. The view keeps the URL as its tag, so a load that ends after
     * a recycled view has moved to another URL is dropped.
     */
    public void setCacheImage(final ImageView imageView,
            final String imageUrl,final int resId) {
        // The tag is set before any other step, even on the empty-URL path. Any callback still
        // pending for an older URL then sees a mismatch and returns without touching the view.
        imageView.setTag(imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageResource(resId);
        } else {
            Bitmap b = mAil.loadDrawable(imageUrl,
                    new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Bitmap bitmap,
                                String imageUrl) {
                            if (!imageUrl.equals(imageView.getTag())) {
                                return;
                            }
                            if (bitmap != null && !bitmap.isRecycled()) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                imageView.setImageResource(resId);
                            }
                        }
                    });
            if (b != null && !b.isRecycled()) {
                imageView.setImageBitmap(b);
            } else {
                imageView.setImageResource(resId);
            }
        }
    }

    /**
     * Returns the bitmap the loader hands back at once, wrapped in a BitmapDrawable. If the loader
     * returns null, it returns a drawable decoded from R.drawable.loading instead. The callback
     * touches no view. When a non-null bitmap arrives, it calls notifyDataSetChanged() so the rows
     * bind again and call this method again.
     */
    public BitmapDrawable getDrawalbe(String imageUrl) {
        Bitmap b = mAil.loadDrawable(imageUrl,
                new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap bitmap,
                            String imageUrl) {
                        if (bitmap != null) {
                            notifyDataSetChanged();
                        }
                    }
                });
        return b == null ?
                new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.loading)):new BitmapDrawable(b);
    }

    /**
     * Follows the same flow as setCacheImage, but goes through the loader's loadDrawableFromDisk.
     * The tag check and the fallback to resId work the same way.
     */
    public void setCacheImageFromDisk(final ImageView imageView,
            final String imageUrl,final int resId) {
        imageView.setTag(imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageResource(resId);
        } else {
            Bitmap b = mAil.loadDrawableFromDisk(imageUrl,
                    new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Bitmap bitmap,
                                String imageUrl) {
                            if (!imageUrl.equals(imageView.getTag())) {
                                return;
                            }
                            if (bitmap != null && !bitmap.isRecycled()) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                imageView.setImageResource(resId);
                            }
                        }
                    });
            if (b != null && !b.isRecycled()) {
                imageView.setImageBitmap(b);
            } else {
                imageView.setImageResource(resId);
            }
        }
    }
}

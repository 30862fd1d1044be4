/*
 * Supplies ImageViews for a Gallery from a list of image URL strings and builds a new ImageView on
 * every call. URLs ending in ".thumb.jpg" load through setCacheImage, and all other URLs load
 * through setCacheImageFromDisk. Both paths show img_img_default until a bitmap is set.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.jalrarix.szbbs.activity.R;

public class ImageAdapter extends BaseCacheListAdapter<String> {
    private Context context;

    public ImageAdapter(Context context) {
        super(context);
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String url = getItem(position);
        ImageView imageView = new ImageView(context);
        // endsWith is case-sensitive, so a URL ending in ".THUMB.JPG" takes the disk path.
        if(url.endsWith(".thumb.jpg")){
            setCacheImage(imageView,url,R.drawable.img_img_default);
        }else{
            setCacheImageFromDisk(imageView, url,R.drawable.img_img_default);
        }
        imageView.setAdjustViewBounds(true); // set the ImageView bounds to match the Drawable's dimensions
        // WRAP_CONTENT in both directions, together with adjustViewBounds, lets each gallery item
        // take the size of its image.
        imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setBackgroundResource(R.drawable.picture_frame);
        return imageView;
    }
}

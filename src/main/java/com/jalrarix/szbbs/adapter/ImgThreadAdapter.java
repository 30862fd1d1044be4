/*
 * Fills a grid of thread tiles, each showing the thread's attachment image and its subject.
 * Recycled tiles reuse a ViewHolder kept in the view tag, and each bind passes the image through
 * setCacheImage with img_img_default as the fallback.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;

public class ImgThreadAdapter extends BaseCacheListAdapter<com.jalrarix.szbbs.model.Thread> {

    private LayoutInflater inflater;

    public ImgThreadAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_img_grid, null);
            holder = new ViewHolder();
            holder.thread_image = (ImageView) convertView.findViewById(R.id.thread_image);
            holder.thread_title = (TextView) convertView.findViewById(R.id.thread_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        com.jalrarix.szbbs.model.Thread t = getItem(position);
        // An attachment of "0" is passed on as a null URL. setCacheImage then shows
        // img_img_default at once and retags the view, which makes any load still pending for a
        // recycled tile's previous image drop its result. A null or empty attachment reaches
        // setCacheImage unchanged and ends with the same default.
        if(!"0".equals(t.getAttachment())){
            setCacheImage(holder.thread_image, t.getAttachment(),R.drawable.img_img_default);
        }else{
            setCacheImage(holder.thread_image, null, R.drawable.img_img_default);
        }
        // The subject is set as it stands, with no Html.fromHtml step, so any markup in it is
        // shown as literal text.
        holder.thread_title.setText(t.getSubject());
        return convertView;
    }

    private static class ViewHolder {
        ImageView thread_image;
        TextView thread_title;
    }
}

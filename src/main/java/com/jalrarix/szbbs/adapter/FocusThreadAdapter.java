/*
 * Lists threads as rows with an optional attachment image, the title, view and reply counts, the
 * body text, a bracketed label and a date. Rows are recycled through a ViewHolder kept in the view
 * tag. The type string given to the constructor decides the label. With "event", the label holds
 * the thread's date in brackets and the separate date view is hidden. With any other value,
 * including null from the one-argument constructor, the label holds the forum name in brackets and
 * the date appears on its own. The subject and the message are both shown without HTML markup.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.util.TimeUtil;

public class FocusThreadAdapter extends
        BaseCacheListAdapter<com.jalrarix.szbbs.model.Thread> {

    private LayoutInflater inflater;
    /**
     * Stays null when the one-argument constructor is used, and is only ever compared against
     * "event".
     */
    private String threadType;

    public FocusThreadAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    public FocusThreadAdapter(Context context, String type) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.threadType = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_focus_thread, null);
            holder = new ViewHolder();
            holder.thread_image = (ImageView) convertView
                    .findViewById(R.id.thread_img);
            holder.thread_img_layout = convertView
                    .findViewById(R.id.thread_img_layout);
            holder.focus_title = (TextView) convertView
                    .findViewById(R.id.thread_title);
            holder.view_num = (TextView) convertView
                    .findViewById(R.id.view_num);
            holder.reply_num = (TextView) convertView
                    .findViewById(R.id.reply_num);
            holder.thread_body = (TextView) convertView
                    .findViewById(R.id.thread_body);
            holder.thread_forum = (TextView) convertView
                    .findViewById(R.id.thread_forum);
            holder.dateline = (TextView) convertView.findViewById(R.id.dateline);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        com.jalrarix.szbbs.model.Thread t = getItem(position);

        // An attachment counts as an image URL only when it is neither "0" nor null or empty. For
        // "0", both the image and its layout are set to GONE. Because both branches set
        // visibility, a recycled row never keeps an earlier thread's picture area.
        if (!"0".equals(t.getAttachment())&&!TextUtils.isEmpty(t.getAttachment())) {
            holder.thread_image.setVisibility(View.VISIBLE);
            holder.thread_img_layout.setVisibility(View.VISIBLE);
            // img_list_default stays visible until the attachment's bitmap is delivered.
            setCacheImage(holder.thread_image, t.getAttachment(),
                    R.drawable.img_list_default);
        }else{
            holder.thread_image.setVisibility(View.GONE);
            holder.thread_img_layout.setVisibility(View.GONE);
        }
        
        holder.focus_title.setText(Html.fromHtml(t.getSubject()).toString());
        // Appending "" turns the view count into text, so setText receives a CharSequence.
        holder.view_num.setText(t.getViews() + "");
        holder.reply_num.setText(t.getReplies());
        holder.thread_body.setText(Html.fromHtml(t.getMessage()).toString());
        // The literal comes first, so a null threadType takes the else branch without throwing.
        if("event".equals(threadType)){
            holder.thread_forum.setText("[" + TimeUtil.toDate(t.getDateline())+"]");
            // The dateline is not made visible again in the else branch. This holds because
            // threadType is fixed for the adapter's lifetime, so every row takes the same branch.
            holder.dateline.setVisibility(View.GONE);
        }else{
            holder.thread_forum.setText("[" + t.getFname() +"]");
            holder.dateline.setText(TimeUtil.toDate(t.getDateline()));
        }

        return convertView;
    }

    private static class ViewHolder {
        View thread_img_layout;
        ImageView thread_image;
        ImageView thread_star;
        TextView focus_title, view_num, reply_num, thread_body, thread_forum,dateline;
    }

}

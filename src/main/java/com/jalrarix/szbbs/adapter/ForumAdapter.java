/*
 * Binds each Forum item into an item_forum row, showing the name without HTML markup, the today,
 * thread and post counts, a favourite button whose icon follows getIsfav(), and a background that
 * alternates white and gray by position. Rows are recycled through a ViewHolder stored as the
 * view's tag. A tap on the favourite button opens LoginActivity when the application reports it is
 * not ready, and otherwise starts a FavForumTask for that row's forum.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.LoginActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Forum;

public class ForumAdapter extends BaseCacheListAdapter<Forum> {

    private LayoutInflater inflater;

    private HfbbsApplication hfbbs;

    public ForumAdapter(Context context) {
        super(context);
        hfbbs = (HfbbsApplication) context.getApplicationContext();
        // No separate Context field is kept; the inflater's getContext() is what starts
        // LoginActivity later.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_forum, null);
            holder = new ViewHolder();
            holder.forum_name = (TextView) convertView
                    .findViewById(R.id.forum_name);
            holder.forum_today = (TextView) convertView
                    .findViewById(R.id.forum_today);
            holder.forum_threads = (TextView) convertView
                    .findViewById(R.id.forum_threads);
            holder.forum_posts = (TextView) convertView
                    .findViewById(R.id.forum_posts);
            holder.btn_fav = (TextView) convertView
                    .findViewById(R.id.btn_fav);
            holder.item_forum_inner_layout = convertView
                    .findViewById(R.id.item_forum_inner_layout);
            convertView.setTag(holder);
        } else {
            // A recycled row's holder still points at that row's own TextViews, so only the
            // content below needs rebinding.
            holder = (ViewHolder) convertView.getTag();
        }

        final Forum f = getItem(position);

        // Html.fromHtml followed by toString() keeps only the text, so "A&amp;B" shows as "A&B".
        Spanned s = Html.fromHtml(f.getName());
        holder.forum_name.setText(s.toString());
        holder.forum_today.setText("(新帖" + f.getTodayposts() + ")");
        holder.forum_threads.setText("主题：" + f.getThreads());
        holder.forum_posts.setText("  帖子：" + f.getPosts());
        // Only an isfav value of 1 gives the faved icon. Both branches set it, so a recycled row
        // is always updated.
        if(f.getIsfav()==1){
            holder.btn_fav.setBackgroundResource(R.drawable.ic_forum_faved);
        }else{
            holder.btn_fav.setBackgroundResource(R.drawable.ic_forum_fav);
        }
        // A fresh listener is set on each bind so that the captured f is this position's forum and
        // not the recycled row's previous one.
        holder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!hfbbs.isReady()){
                    Intent intent = new Intent(inflater.getContext(),LoginActivity.class);
                    inflater.getContext().startActivity(intent);
                }else{
                    // The tapped view is passed on as a TextView because the listener is only ever
                    // attached to btn_fav.
                    new FavForumTask(hfbbs, f, (TextView) v).execute();
                }
            }
            
        });
        
        // Position parity picks the background, so positions 0, 2 and 4 are white and 1, 3 and 5
        // are gray.
        if (position % 2 == 0) {
            holder.item_forum_inner_layout
                    .setBackgroundResource(R.drawable.bg_item_forum_white);
        } else {
            holder.item_forum_inner_layout
                    .setBackgroundResource(R.drawable.bg_item_forum_gray);
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView forum_name, forum_today, forum_threads, forum_posts,btn_fav;
        View item_forum_inner_layout;
    }
}

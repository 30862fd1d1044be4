/*
 * Feeds an ExpandableListView from a list of Group<Forum> entries. Each group's getObject() forum
 * names the header row, and the forums in its getList() become the child rows. Header and child
 * rows use the holder pattern: a recycled row gets its looked-up TextViews back from the view tag.
 * A child row shows the forum's name without HTML markup, its today, thread and post counts, a
 * favourite icon chosen from getIsfav(), and a background that alternates by child position.
 * Tapping the favourite button opens LoginActivity or starts a FavForumTask, depending on the
 * application's isReady().
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.LoginActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Group;

import java.util.List;

public class AllForumAdapter extends BaseExpandableListAdapter {

    /**
     * The caller's list is kept by reference, so groups the caller changes later show up once the
     * view is told to refresh.
     */
    private List<Group<Forum>> list;
    private LayoutInflater inflater;
    /**
     * Application object, checked through isReady() whenever a favourite button is tapped.
     */
    private HfbbsApplication hfbbs;
    /**
     * The context given to the constructor, used to start LoginActivity from a favourite tap.
     */
    private  Context mContext ;

    public AllForumAdapter(Context context, List<Group<Forum>> list) {
        hfbbs = (HfbbsApplication) context.getApplicationContext();
        this.list = list;
        inflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the group's inner list, so a group with an empty inner
        // list shows a header with no children.
        return list.get(groupPosition).getList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).getList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group IDs are plain positions, so an ID follows the slot and not the group that sits in
        // it.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        GroupHolder holder = null;
        // A null convertView means there is no row to recycle, so the layout is inflated and a
        // GroupHolder is stored as its tag. Otherwise the holder is read back from the tag, which
        // saves a findViewById on every bind.
        if (convertView == null) {
            convertView = inflater
                    .inflate(R.layout.item_allforum, null);
            holder = new GroupHolder();
            holder.forum_name = (TextView) convertView
                    .findViewById(R.id.forum_name);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        // The header text comes from the group's own forum (getObject), not from any of its
        // children.
        final Forum f = list.get(groupPosition).getObject();
        holder.forum_name.setText(f.getName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_forum, null);
            holder = new ChildHolder();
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
            holder = (ChildHolder) convertView.getTag();
        }

        // The child is looked up by both positions: first the group, then the index within that
        // group's inner list.
        final Forum f = list.get(groupPosition).getList()
                .get(childPosition);
        holder.forum_name.setText(f.getName());
        // Html.fromHtml parses the name and toString() keeps only the plain text, so a name such
        // as "<b>Tech</b>" shows as "Tech". This plain text is what the row finally displays.
        Spanned s = Html.fromHtml(f.getName());
        holder.forum_name.setText(s.toString());
        // The labels are built by concatenation, so a forum with 5 posts today shows "(新帖5)".
        holder.forum_today.setText("(新帖" + f.getTodayposts() + ")");
        holder.forum_threads.setText("主题：" + f.getThreads());
        holder.forum_posts.setText("  帖子：" + f.getPosts());
        // Only an isfav value of 1 shows the faved icon, and any other value shows the plain one.
        // Both branches set a background, so a recycled row never keeps the previous forum's icon.
        if(f.getIsfav()==1){
            holder.btn_fav.setBackgroundResource(R.drawable.ic_forum_faved);
        }else{
            holder.btn_fav.setBackgroundResource(R.drawable.ic_forum_fav);
        }
        // A new listener is attached on every bind so that the closure captures this row's forum
        // f. Without it, a recycled button would still act on the forum it was bound to before.
        holder.btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the application is not ready, the tap only opens LoginActivity. Otherwise
                // FavForumTask receives the application, the forum and the tapped view, which is
                // the btn_fav TextView.
                if(!hfbbs.isReady()){
                    Intent intent = new Intent(mContext,LoginActivity.class);
                    mContext.startActivity(intent);
                }else{
                    new FavForumTask(hfbbs, f, (TextView) v).execute();
                }
            }
            
        });
        
        // Parity is counted within each group, so every group's first child (position 0) is white,
        // its second gray, and so on.
        if (childPosition % 2 == 0) {
            holder.item_forum_inner_layout
                    .setBackgroundResource(R.drawable.bg_item_forum_white);
        } else {
            holder.item_forum_inner_layout
                    .setBackgroundResource(R.drawable.bg_item_forum_gray);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The holders cache the findViewById results of one row view and live in that view's tag.
     */
    private static class GroupHolder {
        TextView forum_name;
    }

    private static class ChildHolder {
        TextView forum_name, forum_today, forum_threads, forum_posts,btn_fav;
        View item_forum_inner_layout;
    }

}

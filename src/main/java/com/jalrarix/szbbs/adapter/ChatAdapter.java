/*
 * Renders a list of chat messages. A message whose sender uid equals the current user's uid gets
 * the right-side layout, and every other message gets the left-side layout. Each call inflates a
 * fresh row and ignores convertView, so a row of one side is never reused for the other. Both
 * sides bind the time text, the trimmed message and the sender's avatar in the same way; the
 * avatar goes through setCacheImage.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Message;

public class ChatAdapter extends BaseCacheListAdapter<Message> {

    private LayoutInflater inflater;
    /**
     * Application object, read on every bind to get the current user for the side comparison.
     */
    private HfbbsApplication hfbbs;

    public ChatAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        hfbbs = (HfbbsApplication) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Message entity = getItem(position);

        // Both the sender's user and getCurrentUser() must be non-null here, or this comparison throws.
        if (entity.getUser().getUid().equals(hfbbs.getCurrentUser().getUid())) {
            convertView = inflater.inflate(R.layout.item_chat_right, null);

            ImageView right_user_avatar = (ImageView) convertView
                    .findViewById(R.id.user_avatar);

            TextView right_chat_time = (TextView) convertView
                    .findViewById(R.id.chat_time);
            TextView right_chat_text = (TextView) convertView
                    .findViewById(R.id.chat_text);

            right_chat_time.setText(entity.getTimeText());
            // trim() removes leading and trailing whitespace, so a message of only spaces shows as
            // an empty bubble.
            right_chat_text.setText(entity.getMessage().trim());

            // A null or empty avatar URL shows icon_default_avatar_small at once without starting
            // a load.
            setCacheImage(right_user_avatar, entity.getUser().getAvatar(),
                    R.drawable.icon_default_avatar_small);
        } else {
            convertView = inflater.inflate(R.layout.item_chat_left, null);
            ImageView left_user_avatar = (ImageView) convertView
                    .findViewById(R.id.user_avatar);
            TextView left_chat_time = (TextView) convertView
                    .findViewById(R.id.chat_time);
            TextView left_chat_text = (TextView) convertView
                    .findViewById(R.id.chat_text);

            left_chat_time.setText(entity.getTimeText());
            left_chat_text.setText(entity.getMessage().trim());

            // The left side uses the same view IDs and the same fallback avatar as the right side;
            // only the inflated layout differs.
            setCacheImage(left_user_avatar, entity.getUser().getAvatar(),
                    R.drawable.icon_default_avatar_small);
        }
        return convertView;
    }
}

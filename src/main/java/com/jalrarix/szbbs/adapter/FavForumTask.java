/*
 * Runs the favourite toggle for one forum. The background step sends add or delete depending on
 * the forum's isfav flag. The main-thread step reads the reply and only then updates the flag and
 * the star. Nothing changes locally before the server answers.
 */
package com.jalrarix.szbbs.adapter;

import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Forum;

import java.io.IOException;

import org.apache.http.ParseException;

/**
 * The star on a forum row (ForumAdapter, AllForumAdapter): adds or removes the favourite off the
 * UI thread, then flips the forum's flag and the tapped star's icon.
 */
class FavForumTask extends AsyncTask<Void, Void, String> {

    private final HfbbsApplication hfbbs;
    private final Forum f;
    /**
     * The exact view that was tapped; only its background image is changed.
     */
    private final TextView favButton;

    FavForumTask(HfbbsApplication hfbbs, Forum f, TextView favButton) {
        this.hfbbs = hfbbs;
        this.f = f;
        this.favButton = favButton;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null when either caught exception occurs.
        String result =null;
        try {
            // The action follows the current flag: "delete" when already favourited,
            // otherwise "add".
            result = hfbbs.getHfbbs().updateUserFavForum(hfbbs.getCurrentUser().getUid(), f.getFid(),
                    f.getIsfav()==1?"delete":"add");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Null means the call threw or returned nothing. The flag and icon then stay
        // as they were.
        if(result==null){
            // Toasts use the application object, so they do not depend on any activity still being
            // open.
            Toast.makeText(hfbbs, R.string.neterror, Toast.LENGTH_SHORT).show();
        }else if(f.getIsfav()==1){
            // Only the reply "1" is success. The local flag and the tapped view's icon
            // then change together, so the next tap sends the opposite action.
            if("1".equals(result)){
                f.setIsfav(0);
                Toast.makeText(hfbbs, "取消收藏成功", Toast.LENGTH_SHORT).show();
                favButton.setBackgroundResource(R.drawable.ic_forum_fav);
            }else{
                // Any reply other than "1", including an empty one, counts as failure and keeps
                // the flag at 1.
                Toast.makeText(hfbbs, "取消收藏失败", Toast.LENGTH_SHORT).show();
            }
        }else{
            if("1".equals(result)){
                f.setIsfav(1);
                Toast.makeText(hfbbs, "收藏成功", Toast.LENGTH_SHORT).show();
                favButton.setBackgroundResource(R.drawable.ic_forum_faved);
            }else{
                Toast.makeText(hfbbs, "收藏失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

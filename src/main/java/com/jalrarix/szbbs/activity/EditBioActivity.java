/*
 * Shows the bio passed in by the caller in an editable field with all of its text selected, and
 * when the save button is tapped returns the edited text to the caller as a RESULT_OK result under
 * the same "bio" key.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


public class EditBioActivity extends ResourceActivity {
    private TextView top_nav_title;
    private Button top_do_btn;
    private EditText bio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_bio);
        // May be null if the caller sent no "bio" extra; setText then leaves the field empty.
        final String biotext = getIntent().getStringExtra("bio");
        top_nav_title = (TextView) findViewById(R.id.top_nav_title);
        top_nav_title
                .setText(R.string.profile_edit_title);

        top_do_btn = (Button) findViewById(R.id.top_do_btn);
        top_do_btn.setText(R.string.button_save);
        top_do_btn.setVisibility(View.VISIBLE);
        // The listener reads the bio field only when it is clicked, so assigning that field
        // further down is still early enough.
        top_do_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Uses the same key as the incoming extra; EditProfileActivity reads it back in
                // onActivityResult under request code USERBIO.
                intent.putExtra("bio", bio.getText().toString());
                EditBioActivity.this.setResult(RESULT_OK, intent);
                EditBioActivity.this.finish();
            }
        });

        bio = (EditText) findViewById(R.id.bio);

        bio.setText(biotext);
        // 选中全部文本
        bio.setSelection(0, bio.getText().toString().length());

    }

    @Override
    public String getPageName() {
        return "发布帖子";
    }

}

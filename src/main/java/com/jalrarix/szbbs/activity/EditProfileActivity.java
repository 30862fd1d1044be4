/*
 * Lets the user change the avatar and bio of the User handed in under the "user" extra, then
 * uploads them. Picking an avatar runs as a chain of activity results: the dialog in uploadAvatar
 * starts the camera (PHOTOHRAPH) or the gallery (PHOTOZOOM), either result is sent to
 * startPhotoZoom, and the crop result (PHOTORESOULT) stores the bitmap in photo. The bio is edited
 * in EditBioActivity and comes back as USERBIO. Each accepted change sets isChange, and only then
 * does the save button run updateUserInfoTask. That task writes photo to filename via bitmapToFile
 * and sends uid, the bio text and that file.
 */
package com.jalrarix.szbbs.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.ParseException;

public class EditProfileActivity extends ResourceActivity {

    private static final String TAG = "EditProfileActivity";
    private static final boolean DEBUG = false;

    private TextView top_nav_title;
    private Button top_do_btn;
    private Button top_back_btn;
    private RadioButton male, female;
    private TextView user_area_text, nickname, bio;
    private View bio_layout, update_avatar_layout;
    private ImageView user_avatar;

    /**
     * The order matters: index 0 starts the camera and index 1 the gallery in the switch in
     * uploadAvatar.
     */
    private String[] uploadWay = { "拍照", "相册" };
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private File tempfile;
    /**
     * Shared path: the camera writes its capture here, and bitmapToFile later writes the cropped
     * avatar over the same file.
     */
    private String filename = "/sdcard/szbbs/avatar.jpg";

    /**
     * Compared with resultCode, not with a request code; 0 is the value of
     * Activity.RESULT_CANCELED.
     */
    public static final int PHOTONONE = 0;

    /**
     * These codes go to startActivityForResult and are dispatched on again in onActivityResult.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    public static final int USERBIO = 4;// 个人简历

    private String uid;
    private String user_nickName, user_Bio;
    /**
     * Null until a crop returns a bitmap; while it is null, bitmapToFile returns null and no new
     * avatar file is sent.
     */
    private Bitmap photo;
    private User user;
    /**
     * Gate for the save button: set only by a new cropped avatar or a bio that differs from the
     * loaded one.
     */
    private boolean isChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);

        // Precondition: the caller must put a User under "user", because getUid is called on it
        // straight away.
        user = (User) getIntent().getSerializableExtra("user");
        uid = user.getUid();
        user_nickName = user.getUsername();
        user_Bio = user.getBio();
        top_nav_title = (TextView) findViewById(R.id.top_nav_title);
        top_nav_title.setText(R.string.profile_edit_title);

        top_do_btn = (Button) findViewById(R.id.top_do_btn);
        top_do_btn.setText(R.string.button_save);
        top_do_btn.setVisibility(View.VISIBLE);
        top_do_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChange) {
                    new updateUserInfoTask().execute();
                } else {
                    Toast.makeText(EditProfileActivity.this,
                            R.string.profile_info_confirm, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        top_back_btn = (Button) findViewById(R.id.top_back_btn);
        top_back_btn.setVisibility(View.VISIBLE);
        top_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        user_area_text = (TextView) findViewById(R.id.user_area_text);
        user_area_text.setText(user.getArea());
        nickname = (TextView) findViewById(R.id.nickname);
        nickname.setText(user_nickName);
        bio = (TextView) findViewById(R.id.bio);
        bio.setText(user_Bio);

        bio_layout = findViewById(R.id.bio_layout);
        update_avatar_layout = findViewById(R.id.update_avatar_layout);

        user_avatar = (ImageView) findViewById(R.id.user_avatar);
        setImage(user_avatar, user.getAvatar(),
                R.drawable.icon_default_avatar_small);

        male = (RadioButton) findViewById(R.id.male);
        female = (RadioButton) findViewById(R.id.female);
        // A gender value of 1 checks male and 2 checks female; any other value leaves both buttons
        // unchecked.
        if (user.getGender() == 1) {
            male.setChecked(true);
        } else if (user.getGender() == 2) {
            female.setChecked(true);
        }
        RadioGroup gender = (RadioGroup) findViewById(R.id.gender);
        // Keeps exactly one of the two buttons checked, matching the id the group reports.
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == male.getId()) {
                    male.setChecked(true);
                    female.setChecked(false);
                } else {
                    female.setChecked(true);
                    male.setChecked(false);
                }

            }
        });

        bio_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfileActivity.this,
                        EditBioActivity.class);
                // Sends the text currently shown, so a second edit starts from the bio last
                // returned.
                intent.putExtra("bio", bio.getText().toString());
                startActivityForResult(intent, USERBIO);
            }
        });

        update_avatar_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadAvatar();
            }
        });

    }

    public void uploadAvatar() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.profile_avatar_title)
                .setItems(uploadWay, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            // Kept in a field so that onActivityResult can build the crop URI from
                            // the same file.
                            tempfile = new File(filename);
                            // The camera writes into filename, so its folder must exist.
                            if (tempfile.getParentFile().isDirectory() || tempfile.getParentFile().mkdirs()) {
                                Intent shootIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                shootIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(tempfile));
                                startActivityForResult(shootIntent, PHOTOHRAPH);
                            } else {
                                // Reached when the folder neither exists nor can be created.
                                Toast.makeText(EditProfileActivity.this,
                                        R.string.no_sd_info, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        case 1:

                            Intent intentAlbum = new Intent(Intent.ACTION_PICK,
                                    null);
                            intentAlbum.setDataAndType(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    IMAGE_UNSPECIFIED);
                            // The picked image comes back under PHOTOZOOM and is then sent on to
                            // cropping.
                            startActivityForResult(intentAlbum, PHOTOZOOM);

                            break;
                        }
                        dialog.dismiss();
                    }
                }).show();

    }



    /**
     * Asks a crop activity for a square (1:1) crop of uri, scaled to width by height. With
     * "return-data" true, the cropped bitmap comes back in the result extras under "data", which
     * onActivityResult reads for PHOTORESOULT.
     */
    public void startPhotoZoom(Uri uri, int width, int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop = true is the setting to cause an crop
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Writes photo as a JPEG at quality 100 to filename and returns a File for that path. A null
     * photo gives null. A failed write is only printed, and the File is returned anyway.
     */
    private File bitmapToFile(Bitmap photo) {
        File file = null;
        if (photo == null) {
            file = null;
        } else {
            try {
                FileOutputStream out = new FileOutputStream(filename);
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            file = new File(filename);
        }
        return file;
    }

    // 返回Activity时的返回事件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getDimension gives pixels as a float, and the cast truncates it; for example, 96.6
        // becomes 96, which gives a 96 by 96 crop.
        int width = (int) getResources().getDimension(
                R.dimen.user_avatar_length);
        // Any cancelled camera, gallery, crop or bio screen stops here and changes nothing.
        if (resultCode == PHOTONONE) {
            return;
        }
        // Handled before the null-data check, because with EXTRA_OUTPUT the camera writes into
        // tempfile and its result intent may be null.
        if (requestCode == PHOTOHRAPH) {
            startPhotoZoom(Uri.fromFile(tempfile), width, width);
        }
        if (data == null) {
            return;
        }

        // data.getData() is the URI of the picked image.
        if (requestCode == PHOTOZOOM) {
            startPhotoZoom(data.getData(), width, width);
        }
        if (requestCode == PHOTORESOULT) {
            Bundle extras = data.getExtras();
            // A crop result without extras leaves the avatar and isChange as they were.
            if (extras != null) {
                photo = extras.getParcelable("data");
                user_avatar.setImageBitmap(photo);
                isChange = true;
            }
        }
        if (requestCode == USERBIO) {
            // Only a bio that differs from the one loaded at start updates the field and marks the
            // profile as changed.
            if (!user_Bio.equals(data.getStringExtra("bio"))) {
                bio.setText(data.getStringExtra("bio"));
                isChange = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the upload: it shows the loading dialog, calls updateUserInfo off the UI thread, then
     * turns the returned string into a toast.
     */
    private class updateUserInfoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // bitmapToFile runs here on the worker thread, so the JPEG write happens off the
                // UI thread.
                return hfbbs.getHfbbs().updateUserInfo(
                        uid,
                        bio.getText().toString(),
                        bitmapToFile(photo));

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any caught exception ends as null, which onPostExecute reports as a network error.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dismissLoadingDialog();
            // Three outcomes: null means a network error, a non-empty string means success and
            // closes the screen, and an empty string means the server rejected the update.
            if (result == null) {
                Toast.makeText(EditProfileActivity.this, R.string.neterror,
                        Toast.LENGTH_SHORT).show();

            } else if (!"".equals(result)) {
                Toast.makeText(EditProfileActivity.this, R.string.update_ok,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(EditProfileActivity.this,
                        R.string.update_error, Toast.LENGTH_SHORT).show();

            }
        }

    }

    @Override
    public String getPageName() {
        return "编辑个人资料页";
    }

    /**
     * Closes this screen on any broadcast it is given.
     */
    private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EditProfileActivity.this.finish();
        }
    };

}

/*
 * Screen for writing either a new thread in a forum or a reply to a thread, optionally quoting one
 * post; the mode comes from the "forum", "thread" and "post" intent extras read in onCreate. With
 * a thread the title is fixed and Send is usable at once; without one, a category picker is
 * offered and Send stays disabled until checkForumCanPost reports that the forum accepts posts. A
 * photo from the camera or gallery is sent to a crop activity, then decoded into the photo field,
 * and AddPost re-encodes it to the same fixed file when it uploads. The isface flag is shared by
 * the face button, both focus listeners and the back key, and decides whether the face grid or the
 * soft keyboard is in use.
 */
package com.jalrarix.szbbs.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.FacesAdapter;
import com.jalrarix.szbbs.model.Forum;
import com.jalrarix.szbbs.model.Post;
import com.jalrarix.szbbs.util.Map_ValueGetKey;
import com.jalrarix.szbbs.util.TextUtil;
import com.jalrarix.szbbs.view.ConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.ParseException;

public class WriteActivity extends ResourceActivity  {
	private static final boolean DEBUG = false;
	private final static String TAG = "WriteActivity";
	private String postTitle;
	private String postContent;
	private InputMethodManager imm;
	private Button top_do_btn;
	private Button top_back_btn;
	private Button button_face;//表情
	private Button button_photo;//相机
	private Button button_album;//相册
	private TextView top_nav_title;
	private EditText post_title;
	private EditText post_content;
	private TextView post_quote;
	private TextView forum_text;
	private RelativeLayout post_quote_layout;
	private LinearLayout face_layout;
	private ImageView post_photo;
	private GridView face_grid;
	private TextView title_num;
	private File tempfile;
	private View tag_layout;
	private View forum_layout;
	private Button tag_spinner;
	private FacesAdapter gridAdapter;
	/**
	 * True while the face grid is meant to replace the soft keyboard; each path that flips it also
	 * adds or removes faceView and sets the face button's image to match.
	 */
	private boolean isface = true;//false为发布器
	private View faceView;
	private int inputSoftHeight = 200;
	/**
	 * One fixed path serves as the camera output, the crop output and the re-encoded upload file,
	 * so each new photo overwrites the previous one.
	 */
	private String filename = "/sdcard/szbbs/cc.jpg";
	private String toast;
	private Bitmap photo;
	private Forum forum;
	private com.jalrarix.szbbs.model.Thread thread;
	private Post post;
	private String typeid;
	public static final int PHOTONONE = 0;
	/**
	 * PHOTOHRAPH, PHOTOZOOM and PHOTORESOULT are request codes that onActivityResult matches to
	 * chain capture or gallery pick into crop and then into the preview.
	 */
	public static final int PHOTOHRAPH = 1;
	public static final int PHOTOZOOM = 2;
	public static final int PHOTORESOULT = 3;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Counts onResume calls so that a missing session opens the login screen on the first resume
	 * and closes this screen on any later one.
	 */
	private int resumeCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		tempfile = new File(filename);
		// When no "thread" extra is given, forum must be present, because the else branch below
		// reads its name and tags.
		forum = (Forum)getIntent().getSerializableExtra("forum");
		thread = (com.jalrarix.szbbs.model.Thread)getIntent().getSerializableExtra("thread");
		post =(Post)getIntent().getSerializableExtra("post");
		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText("新主题");
		toast="请输入发帖内容";
		tag_layout = findViewById(R.id.tag_layout);
		forum_layout= findViewById(R.id.forum_layout);
		forum_text = (TextView)findViewById(R.id.forum_text);
		tag_spinner = (Button) findViewById(R.id.tag_spinner);
		if(thread != null) {
			top_nav_title.setText("回复");
			toast="请输入回帖内容";
			tag_layout.setVisibility(View.GONE);
		} else {
			forum_layout.setVisibility(View.VISIBLE);
			forum_text.setText(Html.fromHtml(forum.getName()));
			if(forum.getTags() != null){
				tag_spinner.setText("请选择分类");
				// Display names are built once, in the order of forum.getTags(), so the dialog's
				// "which" index maps straight back to the same tag for its typeid; typeid stays
				// null if nothing is picked.
				final Spanned[] tags = new Spanned[forum.getTags().size()];
				for(int i=0;i<tags.length;i++) {
					tags[i] = Html.fromHtml(forum.getTags().get(i).getTypename());
				}
				tag_spinner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog dialog = new AlertDialog.Builder(WriteActivity.this)
							.setItems(tags, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									tag_spinner.setText(Html.fromHtml(forum.getTags().get(which).getTypename()));
									typeid=forum.getTags().get(which).getTypeid();
								}
								
							}).create();
						dialog.show();
					}
					
				});
			} else {
				tag_layout.setVisibility(View.GONE);
			}
		}
		
		face_layout = (LinearLayout) findViewById(R.id.face_layout);
		post_quote_layout = (RelativeLayout) findViewById(R.id.post_quote_layout);
		top_do_btn = (Button) findViewById(R.id.top_do_btn);
		post_photo = (ImageView) findViewById(R.id.post_photo);
		post_title = (EditText) findViewById(R.id.post_title);
		title_num = (TextView) findViewById(R.id.title_num);
		post_content = (EditText) findViewById(R.id.post_content);
		post_content.setHint(toast);
		post_quote = (TextView) findViewById(R.id.post_quote);
		button_photo = (Button) findViewById(R.id.button_photo);
		button_album =  (Button) findViewById(R.id.button_album);
		// 其他控件初始化
		
		if(thread!=null){
			top_do_btn.setBackgroundResource(R.drawable.button_reply);
		}else{
			top_do_btn.setBackgroundResource(R.drawable.button_send);
		}
		top_do_btn.setVisibility(View.VISIBLE);
		top_do_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit();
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
		button_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startPhoto(0);
			}
		});
		button_album.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startPhoto(1);
			}
		});
		if(thread!=null){
			post_title.setText("回复："+thread.getSubject());
			post_title.setFocusable(false);
		}
		if(post!=null){
			post_quote_layout.setVisibility(View.VISIBLE);
			post_quote.setText(Html.fromHtml( TextUtil.fiterHtmlTag(post.getMessage(), "img")));
		}
		button_face = (Button) findViewById(R.id.button_face);
		button_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFace();
			}
		});
		// Inflated once and reused; toggleFace and the focus listeners only attach it to
		// face_layout or detach it.
		faceView = super.getLayoutInflater().inflate(R.layout.face, null);
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				(int) (inputSoftHeight * hfbbs.getDensity()));
		faceView.setLayoutParams(lp);
		face_grid = (GridView) faceView.findViewById(R.id.face_grid);
		gridAdapter = new FacesAdapter(this);
		gridAdapter.addAll(new ArrayList<>(hfbbs.getFaces().values()));
		gridAdapter.notifyDataSetChanged();
		face_grid.setAdapter(gridAdapter);
		face_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reverse lookup in the faces map: the grid item is a map value, and the key
				// string found for it is what gets inserted into the text.
				String key = (String) new Map_ValueGetKey(hfbbs.getFaces())
						.getKey(gridAdapter.getItem(position));
				int index = post_content.getSelectionStart(); // 获取光标所在位置
				post_content.getText().insert(index, key);
				// The whole content is re-rendered so face keys appear as images; setText loses
				// the cursor, so it is restored after the key, e.g. cursor 5 and a 4-char key give
				// selection 9.
				post_content.setText(TextUtil.getTextWithImage(WriteActivity.this, post_content.getText().toString()));
				post_content.setSelection(index + key.length());
			}
		});
		post_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the title while the face grid is up swaps back to the keyboard.
				if (isface) {
					button_face.setBackgroundResource(R.drawable.button_face);
					face_layout.removeView(faceView);
					face_layout.setVisibility(View.GONE);
					imm.showSoftInput(post_title, 0);
					isface = false;
				}
			}

		});
		post_title.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = post_title.getSelectionStart();
				editEnd = post_title.getSelectionEnd();
				// Shows remaining characters out of 40: 35 typed shows 5, 41 typed briefly shows
				// -1 before the trim below.
				title_num.setText(String.valueOf(40 - temp.length()));
				if (temp.length() > 40) {
					Toast.makeText(WriteActivity.this,
							"你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
					// Removes the character just before the cursor (the one just typed); setText
					// runs this watcher again on the shorter text, which refreshes the counter.
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					post_title.setText(s);
					post_title.setSelection(tempSelection);
				}
			}
		});
		post_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (isface) {
					button_face.setBackgroundResource(R.drawable.button_face);
					face_layout.removeView(faceView);
					face_layout.setVisibility(View.GONE);
					imm.showSoftInput(post_content, 0);
					isface = false;
				}
			}

		});
		
		// Replies can be sent at once; a new thread waits for checkForumCanPost to return "1".
		if(thread!=null){
			top_do_btn.setClickable(true);
		}else{
			top_do_btn.setClickable(false);
			new checkForumCanPost().execute();			
		}
	}
	

	@Override
	public void onResume(){
		super.onResume();
		resumeCount++;
		// A user in the forbidden group whose ismobile value is not 1 is told the account cannot
		// post, and the screen closes.
		if(hfbbs.isReady()){
			if(hfbbs.getCurrentUser().getGroupid() == Preferences.FORBIDEN_GROUP && hfbbs.getCurrentUser().getIsmobile()!=1) {
				Toast.makeText(this, "您的账户未激活或被禁止发言", Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			// First resume without a session sends the user to log in; if they come back still not
			// logged in, the next resume closes this screen.
			if(resumeCount == 1){
				Intent intent =new Intent(this,LoginActivity.class);
				startActivity(intent);
			} else {
				finish();
			}
		}
	}
	/**
	 * A title is always required (in reply mode it is prefilled); content may be empty only when a
	 * post is quoted or a photo is attached.
	 */
	private void doSubmit() {
		postTitle = post_title.getText().toString();
		postContent = post_content.getText().toString();
		if (TextUtils.isEmpty(postTitle)) {
			Toast.makeText(this, "请输入帖子标题", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(postContent)&&post==null&&photo==null) {
			Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
		} else {
			new AddPost().execute();
		}
	}

	/**
	 * Sends the post off the UI thread and shows the loading dialog for its duration; the server
	 * reply "1" means success.
	 */
	private class AddPost extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Ids for the parts not present are sent as null, so the same call creates a
				// thread (fid), a reply (tid) or a quoted reply (pid).
				return hfbbs
						.getHfbbs()
						.addPost(
								hfbbs.getCurrentUser().getUid(),
								typeid,
								forum==null?null:forum.getFid(),
								thread==null?null:thread.getTid(),
								post ==null?null:post.getPid(),
								postTitle, postContent,
								bitmapToFile(photo));
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Both caught exceptions fall through to null, which onPostExecute reports as a
			// network error.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissLoadingDialog();
			if (result == null) {
				Toast.makeText(WriteActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			} else {
				// Any non-null reply other than "1" counts as failure; RESULT_OK lets the calling
				// screen know a post was made.
				if ("1".equals(result)) {
					setResult(RESULT_OK);
					finish();
					Toast.makeText(WriteActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(WriteActivity.this, "发布失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Flips between the face grid and the keyboard; content is focused first so faces picked from
	 * the grid go into the content field.
	 */
	private void toggleFace() {
		if (isface) {
			button_face.setBackgroundResource(R.drawable.button_face);
			face_layout.removeView(faceView);
			face_layout.setVisibility(View.GONE);
			imm.showSoftInput(post_content, 0);
			isface = false;
		} else {
			button_face.setBackgroundResource(R.drawable.btn_insert_keybord);
			post_content.requestFocus();
			face_layout.addView(faceView);
			face_layout.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(post_content.getWindowToken(), 0);
			isface = true;
		}
	}
	
	/**
	 * which 0 starts the camera writing into tempfile; which 1 opens a gallery picker for images.
	 */
	private void startPhoto(int which) {
		Intent intent;
		switch (which) {
		case 0:
			// The folder and an empty target file are created first so the camera has a file to
			// write to.
			final File floder = new File("/sdcard/szbbs/");
			if (!floder.exists()) {
				floder.mkdirs();
			}
			try {
				if (!tempfile.exists()) {
					tempfile.createNewFile();
				}
				if (tempfile == null || !tempfile.exists()) {
					Toast.makeText(this, R.string.no_sd_info, Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempfile));
					startActivityForResult(intent, PHOTOHRAPH);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 1:
			Intent intentAlbum = new Intent(Intent.ACTION_GET_CONTENT, null);
			intentAlbum.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					IMAGE_UNSPECIFIED);
			startActivityForResult(intentAlbum, PHOTOZOOM);
			break;
		}
	}

	/**
	 * Camera results go to crop with tempfile as both input and output; gallery results crop the
	 * picked image into tempfile; crop results decode filename into photo for preview and upload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// Checked before the null-data test because a camera given EXTRA_OUTPUT can return no data
		// intent.
		if (requestCode == PHOTOHRAPH) {
			startPhotoZoom(Uri.fromFile(tempfile), Uri.fromFile(tempfile));
		}
		if (data == null) {
			return;
		}
		if (requestCode == PHOTOZOOM) {
			startPhotoZoom(data.getData(), Uri.fromFile(tempfile));
		}
		if (requestCode == PHOTORESOULT) {
			photo = BitmapFactory.decodeFile(filename);
			post_photo.setImageBitmap(photo);
			post_photo.setVisibility(View.VISIBLE);
			// Bottom padding of 62 dp keeps the typed text clear of the photo preview.
			post_content.setPadding(5, 5, 5, (int)(62*hfbbs.getDensity()));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks a crop activity to read input and write its result to output, which then returns with
	 * PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri input, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(input, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("output",output);
		startActivityForResult(intent, PHOTORESOULT);
	}

	
	/**
	 * Re-encodes the bitmap as JPEG at quality 100 over filename; with no photo it returns null so
	 * addPost sends no attachment.
	 */
	private File bitmapToFile(Bitmap photo) {
		if (photo == null) {
			return null;
		}
		try {
			FileOutputStream out = new FileOutputStream(filename);
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new File(filename);
	}

	/**
	 * Asks before discarding a draft; only the positive button closes the screen.
	 */
	public void closeDialog() {

		new ConfirmDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage("您确定要取消发布吗？")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();

	}

	/**
	 * Back first closes an open face grid and consumes the key; otherwise a draft with text or a
	 * photo asks for confirmation and an empty one just finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0){
			if (isface) {
				face_layout.removeView(faceView);
				face_layout.setVisibility(View.GONE);
				isface = false;
				return true;
			} else {
				if (post_content.getText().length() > 0 || photo != null) {
					closeDialog();
				} else {
					finish();
				}
			}
		}
		return false;
	}

	@Override
	public String getPageName() {
		return "发帖页";
	}
	
	/**
	 * Asks the server whether the forum accepts posts: "1" enables Send, null closes the screen
	 * with a network error, and any other reply closes it with a forbidden message.
	 */
	public class checkForumCanPost extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			try {
				return hfbbs.getHfbbs().getForumCanPost(forum.getFid());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				top_do_btn.setClickable(false);
				Toast.makeText(WriteActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				if ("1".equals(result)) {
					top_do_btn.setClickable(true);
				} else {
					top_do_btn.setClickable(false);
					Toast.makeText(WriteActivity.this, R.string.post_forum_forbid, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
}

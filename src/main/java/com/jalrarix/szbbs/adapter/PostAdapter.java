/*
 * Renders each post of a thread inside PostActivity: author, floor label, time, HTML body,
 * optional quote, avatar and action buttons. The constructor casts its context to PostActivity,
 * which also holds the uid filter that the watch and starter buttons change before reloading the
 * list. For each row the HTML is parsed with an ImageGetter that scales remote images by screen
 * density and records image URLs on the Post. Image spans whose source ends in .jpg are then
 * wrapped in clickable spans that open the big-image screen. Whether images load at all depends on
 * application settings and on whether the network is wifi.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.activity.BigImgActivity2;
import com.jalrarix.szbbs.activity.ChatActivity;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.PostActivity;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.activity.WriteActivity;
import com.jalrarix.szbbs.model.Post;
import com.jalrarix.szbbs.model.Thread;
import com.jalrarix.szbbs.model.User;
import com.jalrarix.szbbs.util.TextUtil;

public class PostAdapter extends BaseCacheListAdapter<Post> {
	private static final String TAG = "PostAdapter";
	private static final boolean DEBUG = false;
	/**
	 * Passing any other kind of Context to the constructor fails the cast with a
	 * ClassCastException.
	 */
	private PostActivity context;
	private LayoutInflater inflater;
	private HfbbsApplication hfbbs;
	/**
	 * Read once in the constructor and used to scale inline images.
	 */
	private float density;
	/**
	 * Request code that the quote button passes to startActivityForResult.
	 */
	public static final int REPLYOK = 1;
	/**
	 * Handed to WriteActivity by both the reply and quote buttons.
	 */
	private Thread thread;

	public PostAdapter(Context context, Thread thread) {
		super(context);
		this.context = (PostActivity) context;
		inflater = LayoutInflater.from(context);
		hfbbs = (HfbbsApplication) context.getApplicationContext();
		density = hfbbs.getDensity();
		this.thread = thread;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Post post = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_post, null);
			holder = new ViewHolder();
			holder.post_user_nickname = (TextView) convertView
					.findViewById(R.id.post_user_nickname);
			holder.post_floor_text = (TextView) convertView
					.findViewById(R.id.post_floor_text);
			holder.post_add_time = (TextView) convertView
					.findViewById(R.id.post_add_time);
			holder.post_body = (TextView) convertView
					.findViewById(R.id.post_body);
			// Without a link movement method, the ClickableSpans set below would never receive
			// taps. It also makes the TextView keep its text as a Spannable.
			holder.post_body.setMovementMethod(LinkMovementMethod.getInstance());
			// Applied only when a row is first inflated, so recycled rows keep the font size they
			// were created with.
			holder.post_body.setTextSize(hfbbs.getFontSize());
			holder.post_user_avater = (ImageView) convertView
					.findViewById(R.id.post_user_avater);
			holder.post_quote = (TextView) convertView
					.findViewById(R.id.post_quote);
			holder.quote_layout = convertView
					.findViewById(R.id.post_quote_layout);
			holder.post_reply_btn = (TextView) convertView
					.findViewById(R.id.post_reply_btn);
			holder.post_quote_btn = (TextView) convertView
					.findViewById(R.id.post_quote_btn);
			// Wrapped in <u> so the label renders underlined.
			holder.post_quote_btn.setText(Html.fromHtml("<u>"
					+ inflater.getContext().getResources()
							.getString(R.string.post_quote_btn) + "</u>"));
			holder.post_watch_btn = (TextView) convertView
					.findViewById(R.id.post_watch_btn);
			holder.post_starter_btn = (TextView) convertView
					.findViewById(R.id.post_starter_btn);
			holder.view_reply_num_layout = convertView
					.findViewById(R.id.view_reply_num_layout);
			holder.view_num = (TextView) convertView
					.findViewById(R.id.view_num);
			holder.reply_num = (TextView) convertView
					.findViewById(R.id.reply_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Created on every bind because it captures this row's post for addImageUrl.
		Html.ImageGetter imgGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable;
				if (!source.startsWith("http://")) {
					drawable = new BitmapDrawable();
				} else {
					drawable = getDrawalbe(source);
					if (!source.startsWith("http://bbs")) {
						post.addImageUrl(source);
					}
					// Example: a 100x50 image at density 1.5 gets bounds of 150x75. At densities
					// below 1 the intrinsic size is kept, so images are never shrunk.
					if (density >= 1) {
						drawable.setBounds(
								0,
								0,
								(int) (drawable.getIntrinsicWidth() * density),
								(int) (drawable.getIntrinsicHeight() * density));
					} else {
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight());
					}
				}
				return drawable;
			}
		};
		holder.post_user_nickname.setText(post.getAuthor().getAuthor());
		holder.post_floor_text.setText(post.getPositionName());

		// Images load when the show-image setting is on, unless hiding is on and the network is
		// not wifi. Otherwise img tags are stripped so nothing is fetched.
		if (hfbbs.getPostShowImg() && (!hfbbs.isHideImg() || hfbbs.isWifiNetWork())) {
			// If HTML parsing throws, the raw message is shown with its tags visible.
			try {
				holder.post_body.setText(Html.fromHtml(post.getMessage(),
						imgGetter, null));
			} catch (Exception e) {
				holder.post_body.setText(post.getMessage());
			}
			try {
				holder.post_quote.setText(Html.fromHtml(post.getQuote(),
						imgGetter, null));
			} catch (Exception e) {
				holder.post_quote.setText(post.getQuote());
			}
		} else {
			try {
				holder.post_body.setText(Html.fromHtml(TextUtil.fiterHtmlTag(post.getMessage(), "img")));
			} catch (Exception e) {
				holder.post_body.setText(post.getMessage());
			}
			try {
				holder.post_quote.setText(Html.fromHtml(TextUtil.fiterHtmlTag(post.getQuote(), "img")));
			} catch (Exception e) {
				holder.post_quote.setText(post.getQuote());
			}
		}

		// Because of the link movement method, text set from fromHtml comes back here as a
		// Spannable.
		CharSequence postContent = holder.post_body.getText();
		if (postContent instanceof Spannable) {
			Spannable s = (Spannable) holder.post_body.getText();
			ImageSpan[] image_spans = s.getSpans(0, s.length(),
					ImageSpan.class);
			// i counts every image span in the body, not only the .jpg ones, and is passed as the
			// image position.
			for (int i = 0; i < image_spans.length; i++) {
				ImageSpan img = image_spans[i];
				String image_src = img.getSource();
				// Only .jpg sources become tappable, so .png or .gif images stay static.
				if (image_src.endsWith(".jpg")) {
					int start = s.getSpanStart(img);
					int end = s.getSpanEnd(img);
					ClickableSpan myImageSpan = new MyImageSpan(context, i,
							post);
					// Any existing ClickableSpan over the same range, such as a link wrapping the
					// image, is removed so a tap opens the image viewer instead.
					ClickableSpan[] click_spans = s.getSpans(start, end,
							ClickableSpan.class);
					if (click_spans.length != 0) {
						for (ClickableSpan c_span : click_spans) {
							s.removeSpan(c_span);
						}
					}
					s.setSpan(myImageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		holder.post_add_time.setText(post.getTimeText());

		// Unlike the message list, no empty check is made; the URL goes straight to the cache
		// loader.
		setCacheImage(holder.post_user_avater, post.getAuthor().getAvatar(),
				R.drawable.icon_default_avatar_small);

		// Listeners are set again on every bind so a recycled row acts on its current post. This
		// one opens ChatActivity with the author as "fuser".
		holder.post_user_avater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChatActivity.class);
				User fuser = new User(String.valueOf(post.getAuthor()
						.getAuthorid()), post.getAuthor().getAuthor(), post
						.getAuthor().getAvatar());
				intent.putExtra("fuser", fuser);

				context.startActivity(intent);
			}
		});

		// A null or empty quote hides the quote block, so a recycled row doesn't keep showing an
		// old quote.
		if (TextUtils.isEmpty(post.getQuote())) {
			holder.quote_layout.setVisibility(View.GONE);
		} else {
			holder.quote_layout.setVisibility(View.VISIBLE);
		}

		// On floor "1", exactly one of the watch and starter buttons shows. Watch shows when a uid
		// filter is set, and clearing it reloads every post. Starter shows when no filter is set,
		// and setting the author's id reloads only that author's posts.
		if ("1".equals(post.getPosition())
				&& !TextUtils.isEmpty(context.getUid())) {
			holder.post_watch_btn.setVisibility(View.VISIBLE);
			holder.post_watch_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (context instanceof PostActivity) {
						context.setUid("");
						context.getPostListData();
					}
				}
			});
		} else {
			holder.post_watch_btn.setVisibility(View.GONE);
		}
		
		if ("1".equals(post.getPosition())
				&& TextUtils.isEmpty(context.getUid())) {
			holder.post_starter_btn.setVisibility(View.VISIBLE);
			holder.post_starter_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (context instanceof PostActivity) {
						context.setUid(String.valueOf(post.getAuthor().getAuthorid()));
						context.getPostListData();
					}
				}
			});
		} else {
			holder.post_starter_btn.setVisibility(View.GONE);
		}
		
		holder.post_reply_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user in FORBIDEN_GROUP whose ismobile is not 1 gets a toast instead of the
				// editor.
				if (hfbbs.getCurrentUser().getGroupid() == Preferences.FORBIDEN_GROUP
						&& hfbbs.getCurrentUser().getIsmobile() != 1) {
					Toast.makeText(context,
							R.string.user_inactive_text, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(context, WriteActivity.class);
					intent.putExtra("thread", thread);
					context.startActivity(intent);
				}
			}
		});
		
		holder.post_quote_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hfbbs.getCurrentUser().getGroupid() == Preferences.FORBIDEN_GROUP
						&& hfbbs.getCurrentUser().getIsmobile() != 1) {
					Toast.makeText(context,
							R.string.user_inactive_text, Toast.LENGTH_SHORT).show();
				} else {
					// Unlike reply, quote also sends the post and waits for a result with REPLYOK.
					Intent intent = new Intent(context, WriteActivity.class);
					intent.putExtra("thread", thread);
					intent.putExtra("post", post);
					context.startActivityForResult(intent, REPLYOK);
				}
			}
		});
		
		return convertView;
	}

	/**
	 * Keeps the post and the image index. A tap opens BigImgActivity2 with both of them, using the
	 * adapter's context.
	 */
	private class MyImageSpan extends ClickableSpan {

		private int pos;
		private Post post;

		MyImageSpan(Context context, int pos, Post post) {
			this.pos = pos;
			this.post = post;
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(context, BigImgActivity2.class);
			intent.putExtra("post", post);
			intent.putExtra("pos", pos);
			context.startActivity(intent);
		}
	}

	private static class ViewHolder {
		TextView post_user_nickname;
		TextView post_floor_text;
		TextView post_add_time;
		TextView post_body;
		TextView post_quote;
		TextView post_reply_btn;
		TextView post_quote_btn;
		TextView post_watch_btn;
		TextView post_starter_btn;
		ImageView post_user_avater;
		View quote_layout;
		View view_reply_num_layout;
		TextView view_num;
		TextView reply_num;
	}
}

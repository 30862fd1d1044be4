/*
 * Binds threads to focus header items, each showing the thread's attachment image when it has one,
 * with the subject below it.
 */
package com.jalrarix.szbbs.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.model.Thread;

public class SlideAdapter extends BaseCacheListAdapter<Thread> {
	private Context mContext;
	private LayoutInflater inflater;

	public SlideAdapter(Context context) {
		super(context);
		mContext = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The holder is inflated once and stored as the tag, so recycled views skip the
			// findViewById lookups.
			convertView = inflater.inflate(R.layout.item_focus_header, null);
			holder = new ViewHolder();
			holder.focus_image = (ImageView) convertView
					.findViewById(R.id.focus_image);
			holder.focus_title = (TextView) convertView
					.findViewById(R.id.focus_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Thread t = getItem(position);
		// An attachment of "0", null or empty means there is no image and the view is hidden.
		// Visibility is set in both branches because a recycled view keeps its previous state.
		// Otherwise the image loads through the cache, with img_list_default as the placeholder.
		if (!"0".equals(t.getAttachment())
				&& !TextUtils.isEmpty(t.getAttachment())) {
			holder.focus_image.setVisibility(View.VISIBLE);
			setCacheImage(holder.focus_image, t.getAttachment(),
					R.drawable.img_list_default);
		} else {
			holder.focus_image.setVisibility(View.GONE);
		}
		holder.focus_title.setText(t.getSubject());
		return convertView;
	}

	private static class ViewHolder {
		ImageView focus_image;
		TextView focus_title;
	}
}

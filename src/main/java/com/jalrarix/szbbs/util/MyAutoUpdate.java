/*
 * Checks a server-side version description and, if it is newer, offers to download and install the
 * APK. needUpdate must run first, on a background thread, because it fills verName and apkname.
 * showUpdateDialog displays verName, and the download task builds its URL and file name from
 * apkname. The task shows a progress dialog, streams the file to external storage, then hands it
 * to the package installer.
 */
package com.jalrarix.szbbs.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.activity.HfbbsApplication;
import com.jalrarix.szbbs.activity.R;
import com.jalrarix.szbbs.view.ConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 检查新版本并下载安装
 */
public class MyAutoUpdate {

	private Activity activity;
	private HfbbsApplication hfbbs;
	/**
	 * Filled by needUpdate and read by the dialog and the download task, so those must not run
	 * before it.
	 */
	private String verName;
	private String apkname;

	public MyAutoUpdate(Activity activity) {
		this.activity = activity;
		this.hfbbs = (HfbbsApplication) activity.getApplication();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that exists but is not connected, gives false.
		return info != null && info.isConnected();
	}

	/**
	 * 在后台线程调用：读取服务器版本信息，verCode 大于当前版本时需要更新
	 */
	public boolean needUpdate() {
		try {
			// This is a network fetch, so calling it on the main thread would block it; any parse,
			// network or package-lookup error is caught and treated as no update.
			JSONObject json = new JSONObject(hfbbs.getHfbbs().getVersionjson(
					Preferences.verFileurl));
			verName = json.getString("verName");
			apkname = json.getString("apkname");
			int curCode = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionCode;
			// Compares the integer version codes, not the names. Server 12 against installed 11
			// gives true, and equal codes give false.
			return json.getInt("verCode") > curCode;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void showUpdateDialog(final Activity context) {
		new ConfirmDialog.Builder(context)
				.setTitle(R.string.text_update_title)
				.setMessage(context.getString(R.string.text_update_newver, verName))
				.setPositiveButton(context.getString(R.string.text_update_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Dismisses the confirmation first, then starts the download,
								// which opens its own non-cancelable progress dialog.
								new DownloadTask(context).execute();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Downloads apkname into the app directory on external storage and returns the file, or null
	 * on any failure.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, File> {

		private Activity context;
		private AlertDialog dialog;
		private ProgressBar progressbar;
		private TextView current_size;

		DownloadTask(Activity context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			View view = context.getLayoutInflater().inflate(
					R.layout.dialog_download, null);
			progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
			current_size = (TextView) view.findViewById(R.id.current_size);
			// Not cancelable, so the user cannot leave the dialog while the download runs;
			// onPostExecute dismisses it.
			dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.download_file).setView(view)
					.setCancelable(false).create();
			dialog.show();
		}

		@Override
		protected File doInBackground(Void... params) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory(),
						Preferences.app_dir_name);
				// The result is ignored; if the directory cannot be made, opening the output
				// stream throws and the task returns null.
				dir.mkdirs();
				File file = new File(dir, apkname);
				HttpURLConnection conn = (HttpURLConnection) new URL(
						Preferences.apkFileurl + apkname).openConnection();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				// Is -1 when the server sends no length, which onProgressUpdate must handle.
				int total = conn.getContentLength();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int done = 0;
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					done += n;
					// Publishes after every chunk of up to 4096 bytes as {bytes so far, total}.
					publishProgress(done, total);
				}
				out.close();
				in.close();
				conn.disconnect();
				return file;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// With an unknown total (-1) the maximum is left unchanged, and only the text reflects
			// the bytes received.
			if (values[1] > 0) {
				progressbar.setMax(values[1]);
			}
			progressbar.setProgress(values[0]);
			// Converts bytes to mebibytes. For example, 5242880 of 10485760 shows 5.00M/10.00M,
			// and an unknown total shows 0.00M.
			current_size.setText(String.format("%.2fM/%.2fM",
					values[0] / 1048576f, Math.max(values[1], 0) / 1048576f));
		}

		@Override
		protected void onPostExecute(File file) {
			dialog.dismiss();
			if (file == null) {
				Toast.makeText(context, R.string.download_failure,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(context, R.string.download_success,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The APK MIME type on a file URI makes the system open its package installer for the
			// downloaded file.
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
}

/*
 * Starts the update as soon as the screen is created. A background task shows a progress dialog
 * that cannot be cancelled, fetches the update description and downloads every listed file. Files
 * whose destination ends in .apk go to the app's cache, and all others go to the public Download
 * folder. The last .apk downloaded is the one that is checked and handed to the package installer.
 * Progress moves from the worker thread to the dialog through publishProgress, and the outcome
 * ends as a message in the status view and a toast.
 */
package com.tortadex.imaxlive;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Fetches the update with CheckUpdateTask, downloads its files into the public Download folder, the
 * APK into this app's cache, and opens the package installer on the APK only when
 * ChannelListActivity finds it signed like this app.
 */
public class MyForceUpdateActivity extends AppCompatActivity {

	static final String TAG = "MyForceUpdateActivity";
	ProgressDialog bar;
	TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_force_update);
		status = (TextView) findViewById(R.id.update_status);
		new DownloadUpdate().execute();
	}

	class DownloadUpdate extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			bar = new ProgressDialog(MyForceUpdateActivity.this);
			bar.setCancelable(false);
			bar.setMessage(getResources().getString(R.string.downloading));
			bar.setIndeterminate(true);
			bar.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog starts indeterminate and switches to a 0–100 bar when the first
			// percentage arrives.
			bar.setIndeterminate(false);
			bar.setMax(100);
			bar.setProgress(values[0]);
			// The value reaches 100 only once the last byte of the last file is written, so the
			// text then changes to finishing.
			bar.setMessage(values[0] > 99 ? "Finishing... " : "Downloading... " + values[0] + "%");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SoftwareUpdate su = (SoftwareUpdate) new CheckUpdateTask().getUpdate();
				if (su == null) {
					// With no update description there is nothing to install, and this is reported
					// as a failure.
					return false;
				}
				File dir = new File(Environment.getExternalStorageDirectory() + "/Download/");
				dir.mkdirs();
				Vector<SoftwareUpdate.UpdateFile> files = su.getFiles();
				File apk = null;
				for (int i = 0; i < files.size(); i++) {
					// The destination is used as a path relative to the chosen folder.
					File out = new File(files.get(i).destination.endsWith(".apk") ? getCacheDir() : dir, files.get(i).destination);
					download(files.get(i).source, out, i, files.size());
					// If several entries end in .apk, the last one wins.
					if (out.getName().endsWith(".apk")) apk = out;
				}
				// The installer opens only for an APK that passes ChannelListActivity's signature
				// check. A rejected file is deleted so it does not stay in the cache.
				if (apk == null || !ChannelListActivity.isSignedLikeThisApp(MyForceUpdateActivity.this, apk)) {
					if (apk != null) apk.delete();
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(ChannelListActivity.installerUri(MyForceUpdateActivity.this, apk), "application/vnd.android.package-archive");
				// The read grant lets the installer open the file behind the URI that installerUri
				// returned.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Any failure in the lookup, the download or the check ends as false, which shows
				// the retry message.
				Log.e(TAG, "Update Error: " + e.getMessage());
				return false;
			}
		}

		/**
		 * Progress runs over all files: file index of count, then the bytes of this one.
		 */
		private void download(String source, File out, int index, int count) throws Exception {
			out.getParentFile().mkdirs();
			HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
			c.setConnectTimeout(5000);
			// This is -1 when the server sends no length, and then no progress is published for
			// this file.
			int total = c.getContentLength();
			InputStream is = c.getInputStream();
			FileOutputStream fos = new FileOutputStream(out);
			byte[] buffer = new byte[1024];
			int len;
			long done = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				done += len;
				// Example: index 1 of 2 files, half downloaded, gives (100 + 50) / 2 = 75. Both
				// products are long, so large files cannot overflow them.
				if (total > 0) publishProgress((int) ((index * 100L + done * 100 / total) / count));
			}
			fos.close();
			is.close();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			bar.dismiss();
			// True shows the done text and false shows the try-again text, both in the view and in
			// the toast.
			String msg = getResources().getString(result ? R.string.update_done : R.string.error_tryagain);
			status.setText(msg);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
}

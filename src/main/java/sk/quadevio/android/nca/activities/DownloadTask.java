package sk.quadevio.android.nca.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.MyLog;

/**
 * Downloads one file over HTTP GET into MyApp.PATH_DOWNLOADS. onDone gets the file, or null when
 * the download failed. A downloaded file is also registered as the TTS earcon "[PlaceFrom]".
 */
public class DownloadTask extends AsyncTask<Void, Void, File> {

	private final String url;
	private final String fileName;
	private ProgressDialog progDialog;

	public DownloadTask(String url, String fileName) {
		this.url = url;
		this.fileName = fileName;
	}

	/** Runs on the UI thread before the download starts. */
	protected void onStart() {
	}

	/** Runs on the UI thread when the download ends; file is null on failure. */
	protected void onDone(File file) {
		if (progDialog != null) {
			try {
				progDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the activity that showed the dialog is already gone
			}
			progDialog = null;
		}
		if (file != null && MyApp.mTTS != null)
			MyApp.mTTS.addEarcon("[PlaceFrom]", file.getAbsolutePath());
	}

	protected void showProgress(Context ctx) {
		progDialog = new ProgressDialog(ctx);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setMessage(ctx.getText(R.string.wait_please));
		progDialog.show();
	}

	@Override
	protected void onPreExecute() {
		onStart();
	}

	@Override
	protected File doInBackground(Void... params) {
		File file = new File(MyApp.PATH_DOWNLOADS + fileName);
		HttpURLConnection connection = null;
		try {
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (IOException e) {
			MyApp.mLog.writeln("Stahovanie " + url + ": " + e.getMessage(), MyLog.WARNING);
			file.delete();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(File file) {
		onDone(file);
	}

	/** A cancelled download gets no onDone, so its progress is closed here. */
	@Override
	protected void onCancelled() {
		if (progDialog != null)
			progDialog.dismiss();
	}
}

/*
 * Reports the logged-in device, driver and car to a fixed endpoint on a background thread and logs
 * the outcome. doInBackground builds a form body, POSTs it and hands the server's response message
 * to onPostExecute, which logs it on the main thread. A failed request yields null.
 */
package sk.quadevio.android.nca.service;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;

public class PingAsyncTask extends AsyncTask<String, Void, String> {

	private static final String URL_PING = "https://ping.tracking.example/";

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(URL_PING);
			String data = "imei=" + MyAppUtils.getLoggedInDevice();
			data += "&idvodic=" + MyAppUtils.getLoggedInDriver();
			data += "&idvozidlo=" + MyAppUtils.getLoggedInCar();
			MyApp.mLog.writeln("PING: " + URL_PING + "?" + data, MyLog.DEBUG, "Ping");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
			wr.write(data);
			wr.flush();
			// The finally block disconnects before this value reaches onPostExecute.
			return urlConnection.getResponseMessage();
		} catch (IOException e) {
			MyApp.mLog.writeln("PING: " + e.getMessage(), MyLog.WARNING, "Ping");
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// Reached only after an IOException, so onPostExecute then receives null.
		MyApp.mLog.writeln("PING: nedostupne", MyLog.DEBUG, "Ping");
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		MyApp.mLog.writeln("PING: " + result, MyLog.DEBUG, "Ping");
	}

}

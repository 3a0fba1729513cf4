/*
 * Sends one "msgn" message to the dispatch HTTP endpoint off the main thread. It returns the first
 * response line, or null after an IOException. On the main thread it sorts the reply into null,
 * "ok", "$"-terminated data or other text. Only "$"-terminated replies whose prefix is not "not"
 * reach the callback, which runs the message actions.
 */
package sk.quadevio.android.nca.service;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.IncomingMessageUtils;

public class HttpRequestAsyncTask extends
		AsyncTask<String, Void, String> {

	private final IHttpRequestCallback callback;

	public HttpRequestAsyncTask(LocalService service) {
		this.callback = new HttpRequestCallback(service);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			MyApp.mLog.writeln("MSGN odpoved je null", MyLog.DEBUG, "msgn");
		} else if (result.startsWith("ok")) {
			MyApp.mLog.writeln("MSGN odpoved: ok", MyLog.DEBUG, "msgn");
		} else if (result.contains("$")){
			String prefix = IncomingMessageUtils.parsePrefix(result);
			if (prefix.equals("not")) {
				MyApp.mLog.writeln("MSGN odpoved NOT ignorujem", MyLog.DEBUG,
						"msgn");
				return;
			}
			// Odstranim koniec spravy
			result = result.substring(0,
					result.indexOf("$") + 1);
			MyApp.mLog.writeln("MSGN odpoved: " + result, MyLog.DEBUG, "HTTP");
			callback.httpResult(result);
		
		} else {
			MyApp.mLog.writeln("MSGN odpoved: " + result + " neobsahuje znak $",
					MyLog.WARNING, "msgn");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(String... msg) {
		HttpURLConnection connection = null;
		try {
			URL serverAddress = new URL("http://dispatch.example/msgn/");

			// The form body is "msgn=" followed by the URL-encoded "device;car;message" string,
			// posted as the request body.
			String strURLData = "msgn=" + URLEncoder.encode(MyAppUtils.getLoggedInDevice()
					+ ";" + MyAppUtils.getLoggedInCar()
					+ ";" + msg[0], "UTF-8");
			MyApp.mLog.writeln("MSGN: http://dispatch.example/msgn/?"
					+ strURLData, MyLog.DEBUG, "msgn");
			connection = (HttpURLConnection) serverAddress.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			OutputStreamWriter out = new OutputStreamWriter(
					connection.getOutputStream());

			out.write(strURLData);
			out.flush();

			if (connection == null) {
				throw new IOException("Connection is not established.");
			}

			InputStream is = connection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			// Only the first response line is read; any later lines are ignored.
			String linea = br.readLine();

			br.close();

			return linea;
		} catch (IOException e) {
			try {
				MyApp.mLog.writeln("MSGN: " + e.getMessage(), MyLog.WARNING,
						"msgn");
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			MyApp.mLog.writeln("MSGN: nedostupne", MyLog.DEBUG, "msgn");

			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

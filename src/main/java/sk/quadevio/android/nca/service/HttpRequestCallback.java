/*
 * Parses an HTTP reply into protocol messages and runs each one's action against the service. The
 * reply is split after each "$". Each piece goes to the parser chosen by its prefix. Messages that
 * parse successfully and do not repeat the last seen message are recorded and acted on, either
 * inline or in a background task.
 */
package sk.quadevio.android.nca.service;

import android.os.AsyncTask;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.messages.ISocketMessage;
import sk.quadevio.android.nca.messages.IncomingMessageUtils;

public class HttpRequestCallback implements IHttpRequestCallback {
	
	private final LocalService service;
	
	HttpRequestCallback(LocalService service) {
		this.service = service;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * sk.quadevio.android.nca.service.IHttpRequestCallback#httpResult(java.lang
	 * .String)
	 */
	@Override
	public void httpResult(String data) {
		MyApp.mLog.writeln("Spracovanie spravy: " + data,
				MyLog.DEBUG, "HTTP");
		if (data == null) {
			return;
		}
		// The lookbehind keeps each "$" on its own piece, e.g. "a$b$" splits into "a$" and "b$".
		String messages[] = data.split("(?<=[$])");
		for (String m : messages) {
			// Deleguj spravu na zodpovedny parser
			ISocketMessage serverMessage = IncomingMessageUtils.getInstanceOfMessage(m);
			if (serverMessage != null) {
				boolean success = false;
				try {
					success = serverMessage.parse(m);

				} catch (Exception e) {
					MyApp.mLog.writeln("Chyba pri analyzovani spravy!",
							MyLog.ERROR, "HTTP");
				}
				// isLast/addLastMessage stops a repeated message from triggering its action twice.
				if (success && !IncomingMessageUtils.isLast(m)) {
					IncomingMessageUtils.addLastMessage(m);
					if (serverMessage.doActionInTask()) {
						new ActionTask(serverMessage).execute();
					} else {
						serverMessage.action(service);
					}
				} else {
					MyApp.mLog.writeln("Sprava nebola spracovana",
							MyLog.DEBUG, "HTTP");
				}
			} else {
				MyApp.mLog.writeln("Komunikacny protokol neobsahuje: "
						+ IncomingMessageUtils.parsePrefix(m), MyLog.WARNING,
						"HTTP");
			}
		}

	}

	/**
	 * Runs a message's action on the AsyncTask background thread, for messages whose
	 * doActionInTask() returns true.
	 */
	class ActionTask extends AsyncTask<Void, Void, Void> {
		
		ISocketMessage message;

		public ActionTask(ISocketMessage message) {
			this.message = message;
		}
		
		@Override
		protected Void doInBackground(Void... params) {			
			if (this.message != null) {
				this.message.action(HttpRequestCallback.this.service);
			}
			return null;
		}
		
	}

}

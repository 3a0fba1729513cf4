/*
 * Queues outgoing messages in a database table and sends them to the server one at a time, oldest
 * loaded row first. run() loads rows into mBuffer when it is empty, sends the last element over
 * the service socket and starts timeoutTask. If no removal arrives in time, timeoutTask posts
 * run() again and the same message is resent. removeMessageFromBuffer() deletes the sent row and
 * posts run() for the next one. Every callback goes through the shared main-looper handler, so the
 * steps run one after another on the main thread. Subclasses set mPrefix and the timeouts and
 * react through onMessageSent and onSendingIsDone.
 */
package sk.quadevio.android.nca.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.messages.IncomingMessageUtils;

public abstract class AbstractBufferManager implements Runnable {

	/**
	 * Static, so all managers share one main-thread handler; removeCallbacks only cancels the
	 * Runnable passed to it, so each manager cancels only its own tasks.
	 */
	protected static Handler mHandler = new Handler(Looper.getMainLooper());

	private final int INTERVAL = 2000;

	protected LocalService mService;

	/**
	 * Maximum message age in milliseconds; zero or less turns off both the deletion of old rows
	 * and the dropping of stale messages.
	 */
	protected int timeoutMessageInMillis = 0;

	private Runnable timeoutTask;

	/**
	 * Seconds to wait for a removal before resending.
	 */
	protected int timeout = 10;

	private int elapsedTime;

	/**
	 * Messages in memory, used as a stack: the element at lastOne() is the one being sent.
	 */
	protected ArrayList<BufferMessage> mBuffer = new ArrayList<BufferMessage>();

	/**
	 * Prefixes this manager owns; mPrefix[0] is used in log text, so subclasses must set at least
	 * one.
	 */
	protected String[] mPrefix;

	private boolean allDrivers = false;

	public AbstractBufferManager(LocalService service) {
		// Ticks once per second. With timeout 10 and elapsedTime 0, ten ticks raise it to 10, and
		// the eleventh tick resets it and reposts run(), resending the unremoved message.
		this.timeoutTask = new Runnable() {
			@Override
			synchronized public void run() {
				if (elapsedTime >= timeout) {
					if (!mBuffer.isEmpty()) {
						MyApp.mLog.writeln(
								"Timeout buffer (" + mPrefix[0] + ") " + timeout
										+ "s, Id:" + mBuffer.get(lastOne()).id,
								MyLog.DEBUG);
					}
					elapsedTime = 0;
					mHandler.removeCallbacks(AbstractBufferManager.this);
					mHandler.post(AbstractBufferManager.this);
				} else {
					elapsedTime++;
					mHandler.postDelayed(this, 1000);
				}
			}
		};
		mService = service;
	}

	@Override
	synchronized public void run() {
		// An empty list means everything loaded so far was handled, so old rows are purged and the
		// table is read again.
		if (mBuffer.isEmpty()) {
			if (timeoutMessageInMillis > 0) {
				MyApp.mDbHelper.deleteOldMessages(timeoutMessageInMillis,
						this.mPrefix);
			}
			Cursor vCursor = MyApp.mDbHelper.getCursorBuffer(this.mPrefix,
					this.allDrivers);
			Log.i("BUFFER",
					"Refresh buffer (" + mPrefix[0] + ")(pocet: "
							+ vCursor.getCount() + ", all: "
							+ (allDrivers ? "true" : "false") + ")");
			vCursor.moveToFirst();
			while (vCursor.isAfterLast() == false) {
				BufferMessage vMessage = new BufferMessage();
				vMessage.setId(vCursor.getLong(vCursor
						.getColumnIndex("_id")));
				vMessage.setContent(vCursor.getString(vCursor
						.getColumnIndex("message")));
				vMessage.setNote(vCursor.getString(vCursor
						.getColumnIndex("note")));
				vMessage.setTime(vCursor.getLong(vCursor
						.getColumnIndex("date")));
				vMessage.setPrefix(vCursor.getString(vCursor
						.getColumnIndex("prefix")));
				// Inserting at index 0 reverses the cursor order, so the first row ends up at
				// lastOne() and is sent first.
				this.mBuffer.add(0, vMessage);
				vCursor.moveToNext();
			}
			vCursor.close();
		}
		if (!mBuffer.isEmpty()) {
			BufferMessage vMessage = mBuffer.get(lastOne());
			long vAge = MyAppUtils.now() - vMessage.getTime();
			// A stale message is dropped without sending; removeMessageFromBuffer posts run()
			// again to move on to the next one.
			if (timeoutMessageInMillis > 0
					&& vAge > timeoutMessageInMillis) {
				MyApp.mLog.writeln(
						"Sprava (" + vMessage.getContent()
								+ ") je stara a ignorujem ju.", MyLog.DEBUG);
				this.removeMessageFromBuffer();
				return;
			}
			String vNote = "";
			// Messages older than one minute carry their age in the note. The comma appears only
			// when both parts are non-empty, e.g. note "x" plus an age gives "x,age: …".
			if (vAge > 60 * 1000) {
				vNote = "age: " + MyAppUtils.getAge(vAge);
			}
			vNote = vMessage.getNote()
					+ ((vMessage.getNote().isEmpty() || vNote.isEmpty()) ? ""
							: ",") + vNote;
			// When the server is offline nothing is sent and no timeout starts, so the message
			// stays at the end of the list.
			if (LocalService.isServerConnected()) {
				mService.sendMessage(vMessage.getContent(), false,
						vNote, null);
				onMessageSent(vMessage.getContent());
				elapsedTime = 0;
				mHandler.removeCallbacks(timeoutTask);
				mHandler.post(timeoutTask);
			}
			// "msgn" messages are also sent once over HTTP with a "$" terminator. The flag lives
			// only on the in-memory object, so a reload from the table clears it.
			if (!vMessage.isHttpSent() && vMessage.getPrefix().equals("msgn")) {
				vMessage.setHttpSent(true);
				String vMsg = vMessage.getContent() + "$";
				new HttpRequestAsyncTask(mService).execute(vMsg);
			}

		} else {
			// The buffer is drained after a reload, so the resend timer stops and the subclass is
			// notified.
			mHandler.removeCallbacks(timeoutTask);
			onSendingIsDone();
		}
	}

	abstract protected void onSendingIsDone();

	abstract protected void onMessageSent(String pMessage);

	/**
	 * stop() clears the list, so the delayed run() reads the table again; the all-drivers flag is
	 * reset first.
	 */
	public void restart(long paInterval) {
		setAllDrivers(false);
		stop();
		mHandler.postDelayed(this, paInterval);
	}

	synchronized public void stop() {
		mHandler.removeCallbacks(this);
		mHandler.removeCallbacks(timeoutTask);
		mBuffer.clear();
	}

	/**
	 * Odstrani poslednu spravu z bufra a z databazy
	 * a spusti dalsie spracovanie bufra.
	 */
	synchronized public void removeMessageFromBuffer() {
		// The resend timer is cancelled first so it cannot resend the message being removed.
		mHandler.removeCallbacks(timeoutTask);
		int vPos = lastOne();
		if (vPos >= 0) {
			BufferMessage vMessage = mBuffer.get(vPos);

			Log.i("BUFFER", "Vymazavam spravu id = " + vMessage.id);

			MyApp.mDbHelper.delete("messages_buffer",
					vMessage.id);

			// The in-memory entry is removed only while it is still the current one; the database
			// row is deleted either way.
			if (hasId(vMessage.getId())) {
				mBuffer.remove(vMessage);
			}

		}
		// Posting run() continues with the next message or reloads from the table.
		mHandler.post(this);
	}

	/**
	 * Stores the message as a table row and returns the row id, or null if the insert throws
	 * SQLException. If the list is empty, restart(0) loads the new row at once; otherwise the row
	 * is picked up at the next reload.
	 */
	synchronized public Long addMessageToBuffer(String pMessage, String pNote) {
		Long vResult = null;
		ContentValues vValues = new ContentValues(6);
		vValues.put("driver_id",
				MyAppUtils.getLoggedInDriver());
		vValues.put("car_id",
				MyAppUtils.getLoggedInCar());
		vValues.put("date", MyAppUtils.now());
		vValues.put("message", pMessage);
		vValues.put("prefix",
				IncomingMessageUtils.parsePrefix(pMessage));
		vValues.put("note", pNote != null ? pNote : "");

		try {
			vResult = MyApp.mDbHelper.insert("messages_buffer",
					"message", vValues);
			MyApp.mLog.writeln(
					"Sprava " + pMessage + " je ulozena v buffri", MyLog.DEBUG);
		} catch (SQLException e) {
			MyApp.mLog.writeln(
					"Chyba pri zapise do buffra: " + e.getMessage(),
					MyLog.ERROR);
		}
		if (mBuffer.isEmpty()) {
			this.restart(0);
		}
		return vResult;
	}

	private int lastOne() {
		return mBuffer.size() - 1;
	}

	/**
	 * True only when pId matches the message currently being sent, not any queued one.
	 */
	synchronized public boolean hasId(long pId) {
		if (this.mBuffer.isEmpty()) {
			return false;
		}
		return this.mBuffer.get(lastOne()).id == pId;
	}

	/**
	 * Exact comparison of the prefix parsed from pData against each entry of mPrefix.
	 */
	public boolean isRegisteredMessage(String pData) {
		String vPrefix = IncomingMessageUtils.parsePrefix(pData);
		for (int i = 0; i < this.mPrefix.length; i++) {
			if (this.mPrefix[i].compareTo(vPrefix) == 0) {
				return true;
			}
		}
		return false;
	}

	protected void setAllDrivers(boolean pAll) {
		this.allDrivers = pAll;
	}

	class BufferMessage {
		private long id;
		private String content;
		private String note;
		private long time;
		private String prefix;
		private boolean httpSent = false;

		BufferMessage(long pId, String pContent, String pNote, long pTime) {
			this.id = pId;
			this.content = pContent;
			this.note = pNote;
			this.time = pTime;
		}

		public BufferMessage() {
		}

		/**
		 * Trimmed, so whitespace alone counts as an empty note when run() joins the age text.
		 */
		public String getNote() {
			return this.note.trim();
		}

		public void setNote(String pNote) {
			this.note = pNote;
		}

		/**
		 * Sent content carries the row id after a ";", e.g. "abc" with id 7 becomes "abc;7".
		 */
		public String getContent() {
			return content + ";" + id;
		}

		public void setContent(String pContent) {
			this.content = pContent;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long pTime) {
			this.time = pTime;
		}

		/**
		 * Splits the raw content without the appended id.
		 */
		public String[] parse() {
			return content.split(";");
		}

		/**
		 * @return the id
		 */
		public long getId() {
			return id;
		}

		/**
		 * @param id the id to set
		 */
		public void setId(long id) {
			this.id = id;
		}

		/**
		 * @return the prefix
		 */
		public String getPrefix() {
			return prefix;
		}

		/**
		 * @param prefix the prefix to set
		 */
		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		/**
		 * @return the httpSent
		 */
		public boolean isHttpSent() {
			return httpSent;
		}

		/**
		 * @param httpSent the httpSent to set
		 */
		public void setHttpSent(boolean httpSent) {
			this.httpSent = httpSent;
		}
	}

}

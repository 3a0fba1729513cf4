/*
 * Connects to an FTP server, makes sure the remote folder exists, lists it and copies each file
 * that the subclass filter accepts into a local folder under the app directory. The subclass also
 * maps remote names to local ones and decides whether a downloaded file is removed from the
 * server. The counts of matching and downloaded files are handed to the three-argument
 * onPostExecute.
 */
package sk.quadevio.android.nca.ftp;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.service.MyLog;

/**
 * Stahuje subory z FTP servera
 * 
 */
public abstract class DownloadFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private FTPClient mFtpClient = null;
	private final String ftpFolder;
	private final String localFolder;
	private boolean isConnected;
	/**
	 * Number of listed files that passed filterFileName; downloadedCount counts only those
	 * retrieved successfully.
	 */
	private int count;
	private int downloadedCount;

	public DownloadFilesAsyncTask(String remoteFolder, String localFolder) {
		// The trailing slash lets the folder be joined directly with file names, e.g. data becomes
		// data/ and the file a.cfg is then fetched as data/a.cfg.
		this.ftpFolder = remoteFolder.endsWith("/") ? remoteFolder : remoteFolder + "/";
		this.localFolder = localFolder;
	}

	/**
	 * Runs before doInBackground on each execution, so the client and both counters start fresh.
	 */
	protected void onPreExecute() {
		mFtpClient = new FTPClient();
		count = 0;
		downloadedCount = 0;
	}

	protected void onPostExecute(Boolean result) {
		this.onPostExecute(result, count, downloadedCount);
	}

	protected void onPostExecute(Boolean result, int count, int downloadedCount) {
		// Override me
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
		Boolean result = false;

		// Returns false without touching the network when the storage check fails.
		if (!MyAppUtils.isSDCardMounted(true))
			return result;

		if (!isConnected)
			connectFtp();

		if (isConnected) {
			try {
				// An IOException here or in the loop ends the listing but still falls through to
				// disconnect and a true result, since true only means the connection was made.
				FTPFile ff[] = mFtpClient.listFiles(ftpFolder);
				MyApp.mLog.writeln("Pocet suborov na ftp = " + ff.length, false);

				for (int i = 0; i < ff.length; i++) {
					String fileName = ff[i].getName();
					
					if (!filterFileName(fileName))
						continue;
					
					count++;

					if (download(fileName)) {
						downloadedCount++;

						// A file is removed from the server only after its copy succeeded.
						if (getDeleteFromFtpAfterDownload())
							mFtpClient.deleteFile(ftpFolder + fileName);
					}
				}
			} catch (IOException e) {
				MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			}

			disconnectFtp();

			result = true;
		}

		return result;
	}

	/**
	 * Pripaja sa na FTP server.
	 */
	private void connectFtp() {
		isConnected = false;

		MyApp.mLog.writeln("Pripajam sa na FTP server: " + MyAppUtils.getFtpHostname() + ", User: " + MyAppUtils.getFtpUsername(), MyLog.DEBUG);

		try {
			mFtpClient.connect(MyAppUtils.getFtpHostname());
			// The login result alone decides isConnected; a server that was reached but rejects
			// the credentials is disconnected below.
			isConnected = mFtpClient.login(MyAppUtils.getFtpUsername(), MyAppUtils.getFtpPassword());
			mFtpClient.enterLocalPassiveMode();
			mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);

			MyApp.mLog.writeln("Odpoved = " + mFtpClient.getReplyCode(), MyLog.DEBUG);

			if (isConnected) {
				MyApp.mLog.writeln("FTP server pripojeny", MyLog.INFO);

				// Walks the path from the root one segment at a time and creates missing ones.
				// split drops trailing empty strings, so "/x/123/" gives "", "x" and "123".
				String[] split = ftpFolder.split("/");
				mFtpClient.changeWorkingDirectory("/");

				for (String folder : split) {
					boolean success = mFtpClient.changeWorkingDirectory(folder);
					if (!success) {
						MyApp.mLog.writeln("Vytvaram adresar na ftp: " + folder, MyLog.DEBUG);
						boolean directoryExists = mFtpClient.makeDirectory(folder);
						// A failed creation is only logged, and the loop goes on with the next
						// segment.
						if (directoryExists)
							mFtpClient.changeWorkingDirectory(folder);
						else {
							MyApp.mLog.writeln("Nepodarilo sa vytvorit adresar na ftp: " + folder, MyLog.ERROR);
						}
					}
				}
			} else {
				MyApp.mLog.writeln("FTP server nepripojeny", MyLog.WARNING);
				mFtpClient.disconnect();
			}
		} catch (Exception e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		}
	}

	/**
	 * Odpoji server.
	 */
	private void disconnectFtp() {
		// Logout and disconnect sit in separate try blocks so that disconnect is still attempted
		// when logout throws.
		try {
			mFtpClient.logout();
		} catch (IOException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		}
		try {
			mFtpClient.disconnect();
		} catch (IOException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		}
	}

	/**
	 * Stahuje subor z FTP servra do lokalneho zariadenia.
	 * 
	 * @param fileName
	 *            Nazov suboru.
	 * @return True ak sa subor stiahne.
	 */
	private boolean download(String fileName) {
		boolean result = false;

		try {
			MyApp.mLog.writeln("Prijmam subor do zariadenia " + fileName, MyLog.DEBUG);

			// The subclass may rename the file locally, while the remote path below still uses the
			// listed name.
			String parsedFileName = parseFileName(fileName);
			File tempFile = new File(MyApp.PATH_APP_DIR + localFolder + parsedFileName);

			// Ak lokalny subor uz existuje, vymaze ho
			if (tempFile.exists()) {
				MyApp.mLog.writeln("Vymazavam povodny subor na zariadeni " + fileName, MyLog.DEBUG);
				if (tempFile.delete())
					MyApp.mLog.writeln("Subor " + fileName + " vymazany ", MyLog.DEBUG);
				else {
					MyApp.mLog.writeln("Subor " + fileName + " nebol vymazany", MyLog.WARNING);
				}
			}

			// zalozi sa novy lokalny subor,
			// v opacnom pripade sa udaje nezapisu
			MyApp.mLog.writeln("Zakladam subor " + fileName, MyLog.DEBUG);
			tempFile.getParentFile().mkdirs();
			// createNewFile returns false when the file still exists, e.g. after the delete above
			// failed, and then nothing is retrieved.
			if (tempFile.createNewFile()) {
				// obsah suboru z ftp sa zapise lokalne
				try (FileOutputStream fos = new FileOutputStream(tempFile)) {
					// retrieveFile streams the remote file into fos, which try-with-resources
					// closes even on an exception; its return value becomes this method's result.
					result = mFtpClient.retrieveFile(ftpFolder + fileName, fos);
				}

				if (result)
					MyApp.mLog.writeln("Subor " + fileName + " prijaty", MyLog.DEBUG);
				else {
					MyApp.mLog.writeln("Subor " + fileName + " nebol prijaty", MyLog.WARNING);
				}
			} else {
				MyApp.mLog.writeln("Subor " + fileName + " sa nepodarilo vytvorit", MyLog.WARNING);
			}
		} catch (Exception e) {
			// Any exception leaves result false, so the caller neither counts the file nor deletes
			// it from the server.
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		}

		return result;
	}

	public abstract boolean getDeleteFromFtpAfterDownload();

	public abstract boolean filterFileName(String fileName);
	
	public abstract String parseFileName(String fileName);
}

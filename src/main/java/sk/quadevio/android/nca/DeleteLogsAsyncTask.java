/*
 * Deletes, off the main thread, log entries last modified over seven days ago; a missing log
 * directory ends it at once.
 */
package sk.quadevio.android.nca;

import android.os.AsyncTask;

import java.io.File;
import java.util.Date;

class DeleteLogsAsyncTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		File file = new File(MyApp.PATH_APP_DIR + MyApp.DIRECTORY_LOG);
		
		if (!file.exists()) {
			return null;
		}
		long curr = new Date().getTime();
		try {
			for (File f : file.listFiles()) {
				// 604800000 ms is 7 × 24 × 3600 × 1000, one week.
				if (curr - f.lastModified() > 604800000) {
					f.delete();
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}

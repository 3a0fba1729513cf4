/*
 * Downloads configuration files from the device's own FTP folder, which is the base folder plus
 * the IMEI, into the local data folder. It applies one only when exactly one file was found and
 * downloaded. Only names whose second dot-separated part is cfg pass the filter, the files stay on
 * the server, and toasts report the start and the outcome.
 */
package sk.quadevio.android.nca.ftp;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.PreferenceUtils;

public class DownloadCfgAsyncTask extends DownloadFilesAsyncTask {
	private String fileName;

	public DownloadCfgAsyncTask() {
		super(MyAppUtils.getFtpFolder() + MyAppUtils.getIMEI(), "data/");
	}

	@Override
	public String parseFileName(String name) {
		// Keeps the last name seen. onPostExecute applies it only when exactly one file was found
		// and downloaded.
		fileName = name;
		return name;
	}

	@Override
	public boolean filterFileName(String name) {
		System.out.println("Kontrolujem subor: " + name);
		// The part after the first dot counts as the extension: config.cfg and config.cfg.bak both
		// pass, while a name without a dot gives an empty extension and fails.
		String[] parts = name.split("\\.");
		String ext = parts.length > 1 ? parts[1] : "";
		return "cfg".equalsIgnoreCase(ext);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		MyToast.makeText(MyApp.mContext, "Sťahovanie konfigurácie bolo spustené").show();
	}

	@Override
	protected void onPostExecute(Boolean result, int count, int downloadedCount) {
		if (downloadedCount == 0) {
			MyToast.makeText(MyApp.mContext, "Konfigurácia neexistuje").show();
		} else if (count == 1 && downloadedCount == 1) {
			PreferenceUtils.applyAppConfig(fileName);
			MyToast.makeText(MyApp.mContext, "Konfigurácia aktualizovaná").show();
		}
	}

	@Override
	public boolean getDeleteFromFtpAfterDownload() {
		return false;
	}
}

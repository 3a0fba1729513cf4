package sk.quadevio.android.nca;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sk.quadevio.android.nca.activities.MainActivity;
import sk.quadevio.android.nca.service.MyLog;

/**
 * Static helpers over the default SharedPreferences, the clock, the files under
 * MyApp.PATH_APP_DIR and the device. Numbers that a preference screen or a config file writes are
 * stored as strings and parsed here, falling back to the default when they do not parse.
 */
public final class MyAppUtils {

	public static final DecimalFormat decimalFormat_2 = new DecimalFormat("0.00");
	public static final DecimalFormat decimalFormat_6 = new DecimalFormat("0.000000");

	/**
	 * Set after login; MainActivity shows the help dialog once and clears it.
	 */
	public static boolean showHelp = false;

	private MyAppUtils() {
	}

	// ---------------------------------------------------------------- preferences

	/**
	 * The preference screens and PreferenceUtils use the same file. Must not log: MyLog's
	 * constructor gets here before MyApp.mLog is set.
	 */
	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(MyApp.mContext);
	}

	private static int getInt(String key, int defValue) {
		try {
			return Integer.parseInt(getPreferences().getString(key, String.valueOf(defValue)).trim());
		} catch (NumberFormatException | ClassCastException e) {
			return defValue;
		}
	}

	private static boolean getBoolean(String key, boolean defValue) {
		try {
			return getPreferences().getBoolean(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	private static void putBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	// ---------------------------------------------------------------- login and session

	public static long getLoggedInDriver() {
		return getPreferences().getLong("app.driver_id", 0);
	}

	public static long getLoggedInCar() {
		return getPreferences().getLong("app.car_id", 0);
	}

	public static String getLoggedInDriverName() {
		return getPreferences().getString("app.driver_name", "");
	}

	public static String getLoggedInCarName() {
		return getPreferences().getString("app.car_name", "");
	}

	/**
	 * Committed at once, because LocalService logs in again with these after a crash.
	 */
	public static void saveLoginPreferences(long driverId, long carId, String driverName, String carName) {
		getPreferences().edit().putLong("app.driver_id", driverId).putLong("app.car_id", carId)
				.putString("app.driver_name", driverName).putString("app.car_name", carName).commit();
	}

	/**
	 * The device id set on the connection screen, or the IMEI when none is set. Must not log:
	 * MyLog names its files with it before MyApp.mLog is set.
	 */
	public static String getLoggedInDevice() {
		String device = getPreferences().getString("connection.device_id", null);
		return device == null || device.trim().isEmpty() ? getIMEI() : device.trim();
	}

	public static boolean isLoggedIn() {
		return getBoolean("app.logged_in", false);
	}

	public static void saveLoggedIn(boolean loggedIn) {
		getPreferences().edit().putBoolean("app.logged_in", loggedIn).commit();
	}

	public static boolean isStopMode() {
		return getBoolean("app.stop_mode", false);
	}

	public static void saveStopMode(boolean stopMode) {
		putBoolean("app.stop_mode", stopMode);
	}

	/**
	 * Still true when the process was killed without a logout; LocalService takes that as a crash.
	 */
	public static boolean isMainActivityRunning() {
		return getBoolean("app.main_activity_running", false);
	}

	public static void saveMainActivityRunning(boolean running) {
		getPreferences().edit().putBoolean("app.main_activity_running", running).commit();
	}

	public static long getLoginMessageId() {
		return getPreferences().getLong("app.login_message_id", -1);
	}

	/**
	 * id is null when no service was bound to send the message, and is stored as -1.
	 */
	public static void saveLoginMessageId(Long id) {
		getPreferences().edit().putLong("app.login_message_id", id == null ? -1 : id).apply();
	}

	// ---------------------------------------------------------------- server and connection

	/**
	 * connection.ip for server 0, connection.ip1 for the backup server 1; null when not set.
	 */
	public static String getServerIp() {
		String ip = getPreferences().getString(getServerID() == 1 ? "connection.ip1" : "connection.ip", null);
		return ip == null || ip.trim().isEmpty() ? null : ip.trim();
	}

	public static int getServerPort() {
		return getInt(getServerID() == 1 ? "connection.port1" : "connection.port", 0);
	}

	/**
	 * Overwrites the address of the server in use.
	 */
	public static void saveServerIp(String ip) {
		getPreferences().edit().putString(getServerID() == 1 ? "connection.ip1" : "connection.ip", ip).apply();
	}

	/**
	 * Kept as a string, like the preference screen and the config files keep it.
	 */
	public static void saveServerPort(String port) {
		getPreferences().edit().putString(getServerID() == 1 ? "connection.port1" : "connection.port", port).apply();
	}

	public static int getServerID() {
		return getPreferences().getInt("app.server_id", 0);
	}

	public static void saveServerID(int serverId) {
		getPreferences().edit().putInt("app.server_id", serverId).apply();
	}

	public static boolean isGprsOffAfterFinish() {
		return getBoolean("connection.gprs_off", false);
	}

	/**
	 * Sends allowed before the socket is closed and the other server is tried.
	 */
	public static int getUnsentMessageCount() {
		return getInt("connection.unsent_message_count", 3);
	}

	/**
	 * Seconds before the buffer sends its oldest message again.
	 */
	public static int getTimeoutMessage() {
		return getInt("connection.timeout_message", 10);
	}

	/**
	 * Minutes after which a buffered message is dropped; 0 keeps it. Not on a screen.
	 */
	public static int getBufferMsgTimeoutInMinutes() {
		return getInt("connection.buffer_msg_timeout", 0);
	}

	/**
	 * Minutes after which a buffered position is dropped; 0 keeps it. Not on a screen.
	 */
	public static int getBufferPosTimeoutInMinutes() {
		return getInt("connection.buffer_pos_timeout", 0);
	}

	public static long getLastUpdateDrivers() {
		return getPreferences().getLong("app.last_update_drivers", 0);
	}

	public static long getLastUpdateCars() {
		return getPreferences().getLong("app.last_update_cars", 0);
	}

	public static long getLastUpdateDispatchers() {
		return getPreferences().getLong("app.last_update_dispatchers", 0);
	}

	public static long getLastUpdateLocation() {
		return getPreferences().getLong("app.last_update_location", 0);
	}

	public static void saveLastUpdate(String key, long millis) {
		getPreferences().edit().putLong(key, millis).apply();
	}

	/**
	 * Server clock from the last OK or LI reply; -1 until the server has answered.
	 */
	public static long getServerTime() {
		return getPreferences().getLong("app.server_time", -1);
	}

	public static void saveServerTime(long millis) {
		getPreferences().edit().putLong("app.server_time", millis).apply();
	}

	// ---------------------------------------------------------------- licence

	/**
	 * The key the user entered or a config file set, null when there is none.
	 */
	public static String getLicenseKey() {
		return getPreferences().getString("app.license_key", null);
	}

	public static void saveLicenseKey(String key) {
		getPreferences().edit().putString("app.license_key", key).apply();
	}

	// ---------------------------------------------------------------- ftp

	public static String getFtpHostname() {
		return getPreferences().getString("ftp.hostname", "");
	}

	public static String getFtpUsername() {
		return getPreferences().getString("ftp.username", "");
	}

	public static String getFtpPassword() {
		return getPreferences().getString("ftp.password", "");
	}

	/**
	 * Ends with "/" unless empty, because file names and the IMEI are appended to it.
	 */
	public static String getFtpFolder() {
		// Taken from the root, as the FTP tasks walk it, with a trailing slash for folder + file name
		String folder = getPreferences().getString("ftp.folder", "").trim();
		folder = folder.startsWith("/") ? folder : "/" + folder;
		return folder.endsWith("/") ? folder : folder + "/";
	}

	public static boolean isFtpLogUploadOn() {
		return getBoolean("ftp.upload", false);
	}

	// ---------------------------------------------------------------- gps, locations, stands

	public static int getGpsCityInterval() {
		return getInt("gps.city.interval", 10);
	}

	public static int getGpsInterval() {
		return getInt("gps.outofcity.interval", 30);
	}

	public static int getGpsCityDistance() {
		return getInt("gps.city.distance", 100);
	}

	public static int getGpsDistance() {
		return getInt("gps.outofcity.distance", 500);
	}

	public static int getGpsNotificationCount() {
		return getInt("gps.notification_count", 0);
	}

	/**
	 * Fixes less accurate than this many metres are dropped.
	 */
	public static int getLocationAccurancy() {
		return getInt("gps.location_accuracy", 100);
	}

	/**
	 * Slot 0 holds the last accepted fix, slot 1 the position at the end of the last ride.
	 */
	public static void saveLastLocation(int slot, Location location) {
		String prefix = "app.location" + slot + ".";
		getPreferences().edit()
				.putLong(prefix + "lat", Double.doubleToRawLongBits(location.getLatitude()))
				.putLong(prefix + "lng", Double.doubleToRawLongBits(location.getLongitude()))
				.putLong(prefix + "time", location.getTime())
				.putFloat(prefix + "accuracy", location.getAccuracy())
				.putFloat(prefix + "speed", location.getSpeed())
				.putFloat(prefix + "bearing", location.getBearing())
				.putString(prefix + "provider", location.getProvider())
				.apply();
	}

	private static Location loadLocation(int slot) {
		String prefix = "app.location" + slot + ".";
		SharedPreferences prefs = getPreferences();
		Location location = new Location(prefs.getString(prefix + "provider", "me"));
		location.setLatitude(Double.longBitsToDouble(prefs.getLong(prefix + "lat", 0)));
		location.setLongitude(Double.longBitsToDouble(prefs.getLong(prefix + "lng", 0)));
		location.setTime(prefs.getLong(prefix + "time", 0));
		location.setAccuracy(prefs.getFloat(prefix + "accuracy", 0));
		location.setSpeed(prefs.getFloat(prefix + "speed", 0));
		location.setBearing(prefs.getFloat(prefix + "bearing", 0));
		return location;
	}

	/**
	 * Copies the stored slot into target; time 0 when nothing was stored.
	 */
	public static void initLocation(int slot, Location target) {
		target.set(loadLocation(slot));
	}

	public static Location getLastLocation() {
		return loadLocation(0);
	}

	public static Location getLastRideEnd() {
		return loadLocation(1);
	}

	/**
	 * Server id of the stand the car is logged on, 0 for none.
	 */
	public static long getStandId() {
		return getPreferences().getLong("app.stand_id", 0);
	}

	public static void saveStandId(long standId) {
		getPreferences().edit().putLong("app.stand_id", standId).apply();
	}

	/**
	 * Metres added to the radius of the stand the car is logged on.
	 */
	public static int getBorderOfZone() {
		return getInt("stands.zone_border", 50);
	}

	/**
	 * Seconds outside that zone before the stand exit is sent.
	 */
	public static int getTimeoutOfZone() {
		return getInt("stands.zone_timeout", 120);
	}

	// ---------------------------------------------------------------- ride

	public static int getRideStartSpeed() {
		return getInt("ride.start", 20);
	}

	/**
	 * Minutes below ride.start speed before the ride ends.
	 */
	public static int getRideTimeout() {
		return getInt("ride.stop", 10);
	}

	public static long getRideTimeoutInMillis() {
		return getRideTimeout() * 60000L;
	}

	public static boolean isRideActive() {
		return getBoolean("app.ride_active", false);
	}

	public static void saveRideIsActive(boolean active) {
		getPreferences().edit().putBoolean("app.ride_active", active).commit();
	}

	public static boolean isCustomerBoarded() {
		return getBoolean("app.customer_boarded", false);
	}

	public static void saveCustomerIsBoarded(boolean boarded) {
		putBoolean("app.customer_boarded", boarded);
	}

	// ---------------------------------------------------------------- jobs, orders, car

	public static boolean hasJob() {
		return MyApp.mDbHelper.getTableJobs().getJobCount() > 0;
	}

	public static boolean hasOrder() {
		return MyApp.mDbHelper.getTableOrders().getOrderCount() > 0;
	}

	/**
	 * Message server id of the active job, -1 for none.
	 */
	public static long getActiveJobId() {
		return getPreferences().getLong("app.active_job_id", -1L);
	}

	public static void saveActiveJobId(long messageServerId) {
		getPreferences().edit().putLong("app.active_job_id", messageServerId).apply();
	}

	public static boolean isJobActive() {
		return getActiveJobId() != -1L;
	}

	public static boolean isCarBusy() {
		return getCarBusyStart() > 0;
	}

	/**
	 * Time the car became busy, 0 when it is free.
	 */
	public static long getCarBusyStart() {
		return getPreferences().getLong("app.car_busy_start", 0);
	}

	public static void saveCarIsBusy(long startMillis) {
		getPreferences().edit().putLong("app.car_busy_start", startMillis).commit();
	}

	/**
	 * "Customer not found" counter of the active job; 1 after a reset.
	 */
	public static int getPristaveny() {
		return getPreferences().getInt("app.pristaveny", 1);
	}

	public static void savePristaveny(int count) {
		getPreferences().edit().putInt("app.pristaveny", count).apply();
	}

	/**
	 * One-shot "first on the station" request, cleared after one job is accepted automatically.
	 */
	public static boolean isAutoAcceptance() {
		return getBoolean("app.auto_acceptance", false);
	}

	public static void saveAutoAcceptance(boolean autoAcceptance) {
		putBoolean("app.auto_acceptance", autoAcceptance);
	}

	public static boolean isAutoAcceptanceEnabled() {
		return getBoolean("others.auto_acceptance_enable", false);
	}

	/**
	 * Metres to the pickup place within which a job is accepted automatically; 0 for any.
	 */
	public static int getAutoAcceptanceDistance() {
		return getInt("others.auto_acceptance_distance", 0);
	}

	/**
	 * Seconds an order stays locked after it was received.
	 */
	public static int getOrderLockedTimeout() {
		return getInt("orders.locked_timeout", 10);
	}

	public static boolean showJobPlaceTo() {
		return getBoolean("job.show_place_to", true);
	}

	public static int getJobLayoutIndex() {
		return getPreferences().getInt("app.job_layout_index", 0);
	}

	public static void saveJobLayoutIndex(int index) {
		getPreferences().edit().putInt("app.job_layout_index", index).apply();
	}

	public static String getSwitchboardNumber() {
		return getPreferences().getString("others.switchboard_number", "");
	}

	public static boolean isSwitchboardOn() {
		return !getSwitchboardNumber().trim().isEmpty();
	}

	public static boolean isBlockingIncommingCallsOn() {
		return getBoolean("others.block_incomming_calls", false);
	}

	public static boolean isBluetoothOnStartup() {
		return getBoolean("others.bluetooth_on", false);
	}

	public static boolean isBluetoothOffAfterFinish() {
		return getBoolean("others.bluetooth_off", false);
	}

	public static boolean isSpeechRecognizerOn() {
		return getBoolean("ui.stt", false);
	}

	public static String getSttPositiveAnswer() {
		return getPreferences().getString("others.stt_positive_answer", "^ano|^\u00e1no|^prij|^pr\u00edj|^priat|^pria\u0165");
	}

	public static String getSttNegativeAnswer() {
		return getPreferences().getString("others.stt_negative_answer", "^nie|^odm|^neprij|^nepr\u00edj");
	}

	/**
	 * Test mode, not on a screen: new jobs go to TestTask.
	 */
	public static boolean isTestOn() {
		return getBoolean("test.on", false);
	}

	/**
	 * Milliseconds between the TestTask steps.
	 */
	public static long getTestSleep() {
		return getInt("test.sleep", 5000);
	}

	// ---------------------------------------------------------------- user interface

	public static boolean isLightTheme() {
		return getBoolean("ui.light_theme", false);
	}

	public static boolean isMenuTitlebarHide() {
		return getBoolean("ui.menu_titlebar_hide", false);
	}

	/**
	 * Seconds before the title bar hides, 0 for never.
	 */
	public static int getTitlebarHideInterval() {
		return getInt("ui.titlebar_hide_interval", 0);
	}

	public static float getDialogTextFontSize() {
		return getInt("ui.dialog_text_size", 20);
	}

	public static float getDialogButtonFontSize() {
		return getInt("ui.dialog_buttons_size", 18);
	}

	/**
	 * 1 to 20; the window brightness is a twentieth of it.
	 */
	public static int getBrightness() {
		return getPreferences().getInt("app.brightness", 20);
	}

	public static void saveBrightness(int brightness) {
		getPreferences().edit().putInt("app.brightness", brightness).apply();
	}

	public static String getPassword1() {
		return getPreferences().getString("app.password1", "");
	}

	public static void savePassword1(String password) {
		getPreferences().edit().putString("app.password1", password).apply();
	}

	public static String getPassword2() {
		return getPreferences().getString("app.password2", "");
	}

	public static void savePassword2(String password) {
		getPreferences().edit().putString("app.password2", password).apply();
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Called right after a dialog is shown, before it has a focused view, so the keyboard is
	 * toggled rather than shown for a view.
	 */
	public static void showKeyboard() {
		if (getBoolean("ui.auto_display_keyboard", true)) {
			InputMethodManager imm = (InputMethodManager) MyApp.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Child 0 is the password field, child 1 shows the password as plain text.
	 */
	public static LinearLayout createPasswordLayout(Activity activity) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(input);

		CheckBox chkVisible = new CheckBox(activity);
		chkVisible.setText(R.string.show_password);
		chkVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				input.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
				input.setSelection(input.getText().length());
			}
		});
		layout.addView(chkVisible);

		return layout;
	}

	/**
	 * The server refused this device id. The caller adds the button.
	 */
	public static MyDialog createLoginDeniedDialog(Context context) {
		MyDialog dialog = new MyDialog(context, context.getText(R.string.already_loggedin) + "<br>"
				+ context.getText(R.string.device) + ": " + getLoggedInDevice(), MyDialog.TYPE_WARNING, MyDialog.NO_BUTTON);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * A new intent each time, since callers add extras. It brings a running MainActivity forward.
	 */
	public static Intent getMainIntent() {
		Intent intent = new Intent(MyApp.mContext, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	public static boolean hasArrayItem(long[] array, long value) {
		if (array != null) {
			for (long item : array) {
				if (item == value) {
					return true;
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- time

	/**
	 * Device time corrected by the offset to the server clock measured in MsgOK.
	 */
	public static long now() {
		return System.currentTimeMillis() + MyApp.mTimeCorrection;
	}

	public static Date dateNow() {
		return new Date(now());
	}

	/**
	 * A duration as "H:mm:ss", with "Nd " in front when it spans days.
	 */
	public static String getAge(long millis) {
		long seconds = millis / 1000;
		String age = String.format(Locale.US, "%d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
		return seconds >= 86400 ? (seconds / 86400) + "d " + age : age;
	}

	// ---------------------------------------------------------------- files

	/**
	 * notifyUser shows a toast when the storage is not mounted; callers may be background threads.
	 */
	public static boolean isSDCardMounted(boolean notifyUser) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mounted && notifyUser) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_2).show();
				}
			});
		}
		return mounted;
	}

	public static ArrayList<String> loadListFromSdCard(String fileName, boolean reverse) {
		return loadListFromSdCard(fileName, reverse, null);
	}

	/**
	 * Lines of MyApp.PATH_APP_DIR + fileName, without those starting with commentPrefix; reverse
	 * puts the last line first. Empty when the file cannot be read.
	 */
	public static ArrayList<String> loadListFromSdCard(String fileName, boolean reverse, String commentPrefix) {
		ArrayList<String> lines = new ArrayList<String>();
		File file = new File(MyApp.PATH_APP_DIR + fileName);
		if (file.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null) {
					if (commentPrefix == null || !line.startsWith(commentPrefix)) {
						lines.add(line);
					}
				}
			} catch (IOException e) {
				MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (reverse) {
			Collections.reverse(lines);
		}
		return lines;
	}

	/**
	 * Writes each item as a line of MyApp.PATH_APP_DIR + fileName; false when that fails.
	 */
	public static boolean saveListToSdCard(String fileName, List<String> lines) {
		File file = new File(MyApp.PATH_APP_DIR + fileName);
		file.getParentFile().mkdirs();
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			for (String line : lines) {
				writer.write(line);
				writer.write("\r\n");
			}
			return true;
		} catch (IOException e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies the APK's assets/assetDir/*.extension to MyApp.PATH_APP_DIR + assetDir, skipping
	 * files already there with the same size.
	 */
	public static void copyAssets(String assetDir, String extension) {
		String dir = assetDir.endsWith("/") ? assetDir.substring(0, assetDir.length() - 1) : assetDir;
		AssetManager assets = MyApp.mContext.getAssets();
		try {
			String[] names = assets.list(dir);
			if (names == null) {
				return;
			}
			File targetDir = new File(MyApp.PATH_APP_DIR + dir);
			targetDir.mkdirs();
			for (String name : names) {
				if (!name.endsWith("." + extension)) {
					continue;
				}
				File target = new File(targetDir, name);
				InputStream in = assets.open(dir + "/" + name);
				try {
					if (target.exists() && target.length() == in.available()) {
						continue;
					}
					OutputStream out = new FileOutputStream(target);
					try {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			MyApp.mLog.writeln("Kopirovanie " + assetDir + ": " + e.getMessage(), MyLog.ERROR);
		}
	}

	/**
	 * baseName + "_" + ISO3 language + "." + extension when that file exists, otherwise
	 * baseName + "." + extension; both relative to MyApp.PATH_APP_DIR.
	 */
	public static String getLocalizedFileName(String baseName, String extension) {
		String localized = baseName + "_" + Locale.getDefault().getISO3Language() + "." + extension;
		if (new File(MyApp.PATH_APP_DIR + localized).exists()) {
			return localized;
		}
		return baseName + "." + extension;
	}

	// ---------------------------------------------------------------- device, network, permissions

	/**
	 * The IMEI where the app may read it. Otherwise (Android 10 and later keep it from normal
	 * apps) the ANDROID_ID as a decimal number, or "0". Must not log: see getLoggedInDevice.
	 */
	public static String getIMEI() {
		String imei = null;
		if (hasPermissions(MyApp.mContext, Manifest.permission.READ_PHONE_STATE)) {
			try {
				TelephonyManager tm = (TelephonyManager) MyApp.mContext.getSystemService(Context.TELEPHONY_SERVICE);
				imei = Build.VERSION.SDK_INT >= 26 ? tm.getImei() : tm.getDeviceId();
			} catch (SecurityException e) {
				imei = null;
			}
		}
		if (imei == null || imei.trim().isEmpty()) {
			String androidId = Settings.Secure.getString(MyApp.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				imei = androidId == null ? "0" : new BigInteger(androidId, 16).toString();
			} catch (NumberFormatException e) {
				imei = "0";
			}
		}
		return imei.trim();
	}

	public static boolean isDataNetworkOn() {
		ConnectivityManager cm = (ConnectivityManager) MyApp.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Apps may no longer switch mobile data, so from the user interface (background false) the
	 * system's network settings are opened to let the user do it; from the background it is only
	 * logged.
	 */
	public static void setDataNetworkEnabled(boolean enabled, boolean background) {
		if (background) {
			MyApp.mLog.writeln("Mobilne data sa nedaju " + (enabled ? "zapnut" : "vypnut") + " z aplikacie", MyLog.WARNING);
			return;
		}
		MyApp.mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static boolean isAirPlaneModeOn() {
		return Settings.Global.getInt(MyApp.mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Apps may no longer switch airplane mode, so its system setting is opened for the user.
	 */
	public static void setAirplaneModeEnabled(boolean enabled) {
		if (enabled != isAirPlaneModeOn()) {
			MyApp.mContext.startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	public static boolean isCallActive() {
		try {
			TelephonyManager tm = (TelephonyManager) MyApp.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return false;
		}
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}

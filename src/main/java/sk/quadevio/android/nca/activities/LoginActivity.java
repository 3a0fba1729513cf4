/*
 * Runs the login screen: the driver and the car are picked from lists held in the local database,
 * and a password is checked against the selected driver's stored one. On creation it starts
 * LocalService and clears buffered session messages. Once the service is bound, it requests the
 * stand list and all driver and car lists from the server, or downloads the configuration first if
 * no server address is stored. Local broadcasts refresh the lists, the license state and the login
 * button as server replies arrive. A correct password hands the ids and names to the service
 * wrapper, then opens MainActivity and finishes this screen.
 */
package sk.quadevio.android.nca.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppSoundUtils;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.ftp.DownloadCfgAsyncTask;
import sk.quadevio.android.nca.messages.MsgStands;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.service.db.DatabaseHelper;
import sk.quadevio.encryption.Encryption;

public class LoginActivity extends BindServiceActivity {
	/**
	 * Ids for the legacy showDialog/onCreateDialog mechanism; onCreateDialog returns null for any
	 * other id.
	 */
	private static final int DIALOG_WRONG_PASSWORD = 1;
	private static final int DIALOG_LICENSE_KEY = 3;
	private View mainLayout;

	private TextView txtDriver;
	private TextView txtCar;
	private TextView txtLicense;
	private Button btnLogin;
	private EditText txtPwd;
	private Spinner spnCar;
	private Spinner spnDriver;
	/**
	 * Blocks repeated login taps while a check is running; reset only by the OK button of the
	 * wrong-password dialog.
	 */
	private boolean isLoginEnabled = true;
	/**
	 * Both cursors back the spinner adapters and are read in checkPassword; they are closed in
	 * onPause and reopened in onResume.
	 */
	private Cursor cursorCars;
	private Cursor cursorDrivers;

	private String driverName;
	private String carName;
	private long driverId;
	private long carId;
	/**
	 * Set while a list request is still pending because the server is not connected or the device
	 * is not yet accepted; receiverDeviceAccepted retries when it is set.
	 */
	private boolean isListsRequest;
	/**
	 * Static, so it is shared by every instance; onDestroy clears it so a later login screen can
	 * request lists again.
	 */
	private static boolean isGettingListInProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Login", "onCreate");
		super.onCreate(savedInstanceState);
		// A launch that only brought an existing task to the front finishes at once, so a second
		// login screen is not stacked on the first.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			MyApp.mLog.writeln("Prevencia proti spusteniu dalsej instancie", MyLog.WARNING);
			finish();
			return;
		}
		getSupportActionBar().show();
		MyAppUtils.saveStandId(0);

		// Buffered messages of these four types are dropped before the service starts, so they are
		// not left in the buffer when the session begins.
		MyApp.mDbHelper.deleteMessageFromBuffer("login");
		MyApp.mDbHelper.deleteMessageFromBuffer("logout");
		MyApp.mDbHelper.deleteMessageFromBuffer("getond");
		MyApp.mDbHelper.deleteMessageFromBuffer("getstands");

		MyApp.mLog.writeln("Spustam hlavnu sluzbu", MyLog.INFO);
		startService(new Intent(this, LocalService.class));

		if (MyApp.mTTS == null)
			MyApp.getInstance().createTTS();

		MyApp.mPermissionLevel = MyApp.PERMISSION_LEVEL_USER;
		MyAppUtils.saveMainActivityRunning(false);
		// mainLayout is kept so onLogin can clear every view from it.
		super.setContentView(mainLayout = getLayoutInflater().inflate(R.layout.login, null));

		txtDriver = findViewById(R.id.txtDriver);
		txtCar = findViewById(R.id.txtCar);
		txtLicense = findViewById(R.id.txtLicense);
		btnLogin = findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(mOnClickListenerLogin);
		spnCar = findViewById(R.id.spinnerCar);
		spnDriver = findViewById(R.id.spinnerDriver);
		txtPwd = findViewById(R.id.edtPwd);
		txtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		txtPwd.setHint(getText(R.string.password));
		((CheckBox) findViewById(R.id.chkPwdVisible)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the variation bits change, and the caret is moved back to the end because
				// setInputType can reset the selection.
				txtPwd.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
				txtPwd.setSelection(txtPwd.getText().length());
			}
		});

		// These three receivers live from creation to onDestroy. The two in onRegisterReceivers
		// follow the service binding instead.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverForceLogout,
				new IntentFilter("sk.quadevio.nca.messages.ForceLogout"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverUpdateDriversList,
				new IntentFilter("sk.quadevio.nca.messages.UpdateDriversListEvent"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverUpdateCarsList,
				new IntentFilter("sk.quadevio.nca.messages.UpdatCarsListEvent"));

		// With no mobile data, a bell sounds and the user is offered to switch data on; the
		// welcome dialog is shown either way.
		if (!MyAppUtils.isDataNetworkOn()) { // pokus o prepojenie data network
			MyAppSoundUtils.playSound(MyApp.Sound.BELL, 0, 0, 1.5f);
			showDialogMobileNetwork();
		}

		showDialogCrashWarning();
	}

	@Override
	protected void onPause() {
		Log.i("Login", "onPause");
		super.onPause();

		// The adapters still hold these cursors, so onResume must refresh them before the spinners
		// are used again.
		if (cursorCars != null)
			cursorCars.close();

		if (cursorDrivers != null)
			cursorDrivers.close();
	}

	@Override
	protected void onResume() {
		Log.i("Login", "onResume");
		super.onResume();

		// The "<>" and "</>" placeholders are replaced by FONT tags below so that only the values
		// are drawn in white, then parsed with Html.fromHtml.
		String info = getText(R.string.version) + ":<>" + MyApp.VersionName + "</>, Id:<>" + MyAppUtils.getLoggedInDevice() + "</>, Db:<>13</>";
		info = info.replace("<>", "<FONT COLOR='white'>");
		info = info.replace("</>", "</FONT>");
		((TextView) findViewById(R.id.txtInfo)).setText(Html.fromHtml(info));

		// The refreshes must run before setLoginVisibility, which reads the counts of both
		// cursors.
		refreshCars();
		refreshDrivers();
		setLoginVisibility();
	}


	/**
	 * Builds the runtime permission list from four base permissions plus one more for each of API
	 * 29, 31 and 33. On API 33 this gives seven entries. The HashSet does not keep the order of
	 * the returned array.
	 */
	private static String[] getPovolenia() {
		Set<String> povolenia = new HashSet<>();
		povolenia.add(Manifest.permission.ACCESS_FINE_LOCATION);
		povolenia.add(Manifest.permission.CALL_PHONE);
		povolenia.add(Manifest.permission.READ_PHONE_STATE);
		povolenia.add(Manifest.permission.RECORD_AUDIO);

		if (Build.VERSION.SDK_INT >= 29) {
			povolenia.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		}

		if (Build.VERSION.SDK_INT >= 31) {
			povolenia.add(Manifest.permission.BLUETOOTH_CONNECT);
		}

		if (Build.VERSION.SDK_INT >= 33) {
			povolenia.add(Manifest.permission.POST_NOTIFICATIONS);
		}

		return povolenia.toArray(new String[0]);
	}


	@Override
	protected void onStart() {
		super.onStart();

		var povolenia = getPovolenia();
		if (!MyAppUtils.hasPermissions(this, povolenia)) {
			// Request code 1 is the one handled in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, povolenia, 1);
		}

		// The overlay permission is separate from runtime permissions, so a dialog sends the user
		// to the system overlay settings for this package.
		if (!Settings.canDrawOverlays(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Povolenie")
					.setMessage("Pre zobrazovanie prichádzajúcich objednávok keď je aplikácia v pozadí, povoľte v nastaveniach vykresľovanie cez ďalšie aplikácie.");

			builder.setPositiveButton("Povolenie", (dialog, which) -> {
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 0);
				dialog.dismiss();
			});

			builder.create().show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1: {
				boolean ok = true;

				// Any denied permission clears ok. An empty result array, as when the request is
				// cancelled, leaves ok true, so no dialog is shown.
				for (var result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						ok = false;
					}
				}

				if (!ok) {
					var builder = new AlertDialog.Builder(this)
							.setTitle("Povolenia")
							.setMessage("Aplikácia pre svoju činnosť potrebuje nasledovné povolenia:\n\n" +
									"1. GPS - zisťovanie polohy\n" +
									"2. Telefón - IMEI zariadenia\n" +
									"3. Mikrofón - hlasový príjem objednávok.\n" +
									"4. Notifikácie\n" +
									"5. Bluetooth\n\n" +
									"Aplikácia nemusí v niektorých prípadoch pracovať správne pokiaľ nebude mať tieto povolenia.");

					// Opens this app's details page in system settings so the user can grant the
					// denied permissions there.
					builder.setPositiveButton("Povolenia", (dialog, which) -> {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					});

					builder.setNegativeButton("Storno", (dialog, which) -> {
						dialog.dismiss();
					});

					builder.create().show();
				}
			}
		}
	}


	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();
		// Clears the stop mode that onBackPressed sets, since this screen is active again.
		serviceWrapper.setStopMode(false);

		// With no stored server address, the configuration download runs instead of any server
		// request. With an address, the stands flag is reset, the stands are requested and the
		// lists are requested through getAllLists.
		if (MyAppUtils.getServerIp() == null || MyAppUtils.getServerIp().trim().isEmpty()) {
			new DownloadCfgAsyncTask().execute();
		} else {
			MsgStands.refreshed = false;
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageGetStands(), true);
			getAllLists();
		}
	}


	@Override
	protected void onRegisterReceivers() {
		super.onRegisterReceivers();
		// These receivers are tied to the service binding, because both react to server-side
		// events.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverDeviceAccepted,
				new IntentFilter("sk.quadevio.nca.messages.DeviceAccepted"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverServerTimeUpdated,
				new IntentFilter("sk.quadevio.nca.messages.ServerTimeUpdated"));
	}

	@Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDeviceAccepted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverServerTimeUpdated);
	}

	/**
	 * Called by the system when activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		Log.i("Login", "onDestroy");
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverForceLogout);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverUpdateDriversList);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverUpdateCarsList);
		// Resets the shared static flag; otherwise a new instance could find it still set and
		// never send the list request.
		isGettingListInProgress = false;
	}

	/**
	 * Called by the system before the options menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops items from being added again on each call, since this runs before
		// every display of the menu.
		menu.clear();
		getMenuInflater().inflate(R.menu.login, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.preferences: {
				Intent intent = new Intent(this, PrefActivity.class);
				intent.putExtra("showOptions", true);
				startActivity(intent);
				break;
			}
			case R.id.key:
				// Removing the cached dialog forces onCreateDialog to build it again, so it shows
				// the license key and its contents as they are now.
				removeDialog(DIALOG_LICENSE_KEY);
				showDialog(DIALOG_LICENSE_KEY);
				break;
			case R.id.refresh:
				getAllLists();
				break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Stop mode is set whether or not the service is bound, but buffer positions are reset
		// only on a live connection.
		serviceWrapper.setStopMode(true);
		if (isServiceConnected()) {
			serviceWrapper.restartBufferPositions();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
			case DIALOG_WRONG_PASSWORD: {
				String message = getText(R.string.navigation_not_found).toString();
				dialog = new MyDialog(this, message, MyDialog.TYPE_WARNING);
				break;
			}
			case DIALOG_LICENSE_KEY: {
				dialog = createDialogLicenseKey();
				break;
			}
		}
		return dialog;
	}

	private void showDialogCrashWarning() {
		String message = "Vitajte v systéme <u>NavCom</u>. Z bezpečnostných dôvodov ho obsluhujte iba v prípadoch, pokiaľ <FONT COLOR='#1E88E5'>neohrozujete</FONT> ostatných účastníkov premávky!";
		message += "<br><br><small>Prajeme Vám veľa najazdených kilometrov bez nehody.</small>";
		new MyDialog(this, message, MyDialog.TYPE_NO_TITLE).show();
	}

	/**
	 * Zobrazi dialog o vypnutej mobilnej sieti
	 */
	private void showDialogMobileNetwork() {
		String message = getText(R.string.network_disconnected) + " !\n" + getText(R.string.question_mobile_network_enabling);
		// BUTTON_POSITIVE is passed to MyDialog together with the type; the Yes handler turns
		// airplane mode off if it is on, then enables mobile data.
		new MyDialog(this, message, MyDialog.TYPE_WARNING, DialogInterface.BUTTON_POSITIVE).
				setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (MyAppUtils.isAirPlaneModeOn()) // ak je v rezime lietadlo wifi vypnuta
							MyAppUtils.setAirplaneModeEnabled(false);

						//aktivacia vsetkych mobilnych sieti
						MyAppUtils.setDataNetworkEnabled(true, false);
					}
				}).setNegativeButton(getText(R.string.no), null).show();
	}

	/**
	 * Kontrola hesla.
	 */
	private final View.OnClickListener mOnClickListenerLogin = new View.OnClickListener() {
		public void onClick(View v) {
			// Disabled before checkPassword so a second tap cannot run a second check or start
			// MainActivity twice.
			if (isLoginEnabled) {
				isLoginEnabled = false;
				checkPassword();
			}
		}
	};

	/**
	 * Zadane heslo sa porovna s heslom vodica v databaze.
	 * Pri zhode sa pokracuje dalej, pri nezhode sa zobrazi hlaska a zotrva na obrazovke.
	 */
	private void checkPassword() {
		// Spinner positions match cursor rows, because each adapter is built directly on its
		// cursor. The button is only visible when both lists have rows, so both positions exist.
		int spnDriverPos = spnDriver.getSelectedItemPosition();
		int spnCarPos = spnCar.getSelectedItemPosition();
		cursorDrivers.moveToPosition(spnDriverPos);
		cursorCars.moveToPosition(spnCarPos);
		int colNumberPwd = cursorDrivers.getColumnIndex("pwd");
		String pwd = cursorDrivers.getString(colNumberPwd);
		// A driver with no stored password is treated as having an empty one, so an empty entry
		// then matches.
		if (pwd == null)
			pwd = "";

		if (txtPwd.getText().toString().equals(pwd)) { //zadane heslo je spravne
			int colNumberDriverId = cursorDrivers.getColumnIndex("_id");
			// The _id values are read as int and widened into the long fields passed to the
			// service wrapper.
			driverId = cursorDrivers.getInt(colNumberDriverId);
			int colNumberCarId = cursorCars.getColumnIndex("_id");
			carId = cursorCars.getInt(colNumberCarId);

			int colNumberDriverName = cursorDrivers.getColumnIndex("name");
			driverName = cursorDrivers.getString(colNumberDriverName);
			int colNumberCarName = cursorCars.getColumnIndex("name");
			carName = cursorCars.getString(colNumberCarName);

			onLogin();
		} else { //zadane heslo je nespravne
			// Recomputes the button visibility; isLoginEnabled stays false until the warning
			// dialog's OK is pressed.
			setLoginVisibility();
			MyDialog dialogWrong = new MyDialog(this, getText(R.string.wrong_password).toString(), MyDialog.TYPE_WARNING);
			dialogWrong.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isLoginEnabled = true;
				}
			});
			dialogWrong.show();
		}
	}

	/**
	 * Po spravnom zadani hesla. Nastavi dalsie parametre do servicewrapper.
	 * Ulozi ID prihlaseneho vodica, aj id vozidla.
	 * Spusti dalsiu aktivitu.
	 */
	private void onLogin() {
		((ViewGroup) mainLayout).removeAllViews();
		// Removing all views clears the screen while the sounds, notification and broadcasts run,
		// before MainActivity opens.
		MyAppSoundUtils.playSound(MyApp.Sound.BACKGROUND);
		MyAppSoundUtils.playSound(MyApp.Sound.LOGIN);
		MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.user_logged_in), false);

		// For a car named "car7" and a driver named "drv3", the prefix is "car7_drv3".
		String picturePrefix = carName + "_" + driverName; // prefix for picture name (car name and driver name)
		Intent intentSnooperApp = new Intent("sk.tdcs.snooper.START_SERVICE_TAKE_PICTURE");
		intentSnooperApp.putExtra("snooper.picture.prefix", picturePrefix);
		sendBroadcast(intentSnooperApp); // poziadam sluzbu o spustenie

		Intent intentSnooperUpload = new Intent("sk.tdcs.snooper.START_SERVICE_UPLOAD");
		sendBroadcast(intentSnooperUpload);

		MyApp.mLog.writeln("LOGIN, vodic:" + driverId + ", vozidlo:" + carId + ", id:" + MyAppUtils.getLoggedInDevice(), MyLog.DEBUG);
		MyApp.mLog.writeln("LOGIN, vodic:" + driverName + ", vozidlo:" + carName, MyLog.DEBUG);
		// The wrapper gets the ids and names taken from the cursors in checkPassword; they must be
		// set before this call.
		serviceWrapper.onLogin(this.driverId, this.carId, this.driverName, this.carName);

		MyAppUtils.showHelp = true;
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("login", true);
		startActivity(intent);
		// Finishing means Back from MainActivity does not return to this login screen.
		finish();
	}

	/**
	 * Nacitaj zoznam vozidiel k uctu
	 */
	private void refreshCars() {
		// The old cursor is closed before it is replaced so it is not left open once the adapter
		// drops it.
		if (cursorCars != null)
			cursorCars.close();
		cursorCars = null;
		// SimpleCursorAdapter needs an _id column in the cursor; the "name" column is bound to the
		// spinnerTarget view of each item.
		cursorCars = MyApp.mDbHelper.getCursorCars(DatabaseHelper.LOGIN_PERMISSION_USER);

		// Napojenie polozky spinnera na premenne z DB
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.spinner_item, cursorCars,
				new String[]{"name"},
				new int[]{R.id.spinnerTarget});
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnCar.setAdapter(adapter);
		// The selection is restored to the car saved at the last login, found by
		// DatabaseHelper.findPosition.
		spnCar.setSelection(DatabaseHelper.findPosition(cursorCars, MyAppUtils.getLoggedInCar()));
		// An empty list disables the spinner, and setLoginVisibility hides the button for the same
		// reason.
		spnCar.setEnabled(cursorCars.getCount() != 0);
	}

	/**
	 * Nacitaj zoznam vodicov k uctu
	 */
	private void refreshDrivers() {
		if (cursorDrivers != null)
			cursorDrivers.close();
		cursorDrivers = null;
		cursorDrivers = MyApp.mDbHelper.getCursorDrivers(DatabaseHelper.LOGIN_PERMISSION_USER);

		// Napojenie polozky spinnera na premenne z DB
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.spinner_item, cursorDrivers,
				new String[]{"name"},
				new int[]{R.id.spinnerTarget});
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spnDriver.setAdapter(adapter);
		// As for cars, the last logged-in driver is preselected and an empty list disables the
		// spinner.
		spnDriver.setSelection(DatabaseHelper.findPosition(cursorDrivers, MyAppUtils.getLoggedInDriver()));
		spnDriver.setEnabled(cursorDrivers.getCount() != 0);
	}

	/**
	 * Zobraz login button ak je najdene vozidlo, vodic a ak je platna licencia
	 */
	private void setLoginVisibility() {
		// The non-short-circuit & means hasLicense runs even when a list is empty, so the license
		// label is still updated.
		boolean loginVisibility = (cursorCars.getCount() != 0 &
				cursorDrivers.getCount() != 0 & hasLicense());
		btnLogin.setVisibility(loginVisibility ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Skontroluj platnost licencie, podla casu, ktory bol ziskany zo servera.
	 * Ak nie je cas zo servera alebo licencny kluc, vrati false.
	 *
	 * @return Vrati true, ak licencia neexpirovala
	 */
	private boolean hasLicense() {
		// A server time of -1 means none has been received yet; without it or a stored key, the
		// label is left as it is and false is returned.
		boolean hasServerTime = (MyAppUtils.getServerTime() != -1);
		boolean hasLicenseKey = (MyAppUtils.getLicenseKey() != null);
		if (!hasServerTime || !hasLicenseKey)
			return false;

		// The license is checked against the server's time, not the device clock.
		MyApp.mEncryption.setActualDate(MyAppUtils.getServerTime());

		boolean isDateExpired = false;
		try {
			MyApp.mEncryption.decrypt(MyAppUtils.getIMEI(), MyAppUtils.getLicenseKey());
			String time;
			// A remaining time of 0 shows either "invalid key" or "expired" as reported by
			// isLicenseValid. A value of -1 shows "unlimited", and any other value is formatted by
			// MyAppUtils.getAge.
			if (MyApp.mEncryption.getTimeRemaining() == 0)  // invalid license key
			{
				if (!MyApp.mEncryption.isLicenseValid())
					time = getText(R.string.license_key_invalid).toString();
				else
					time = getText(R.string.license_expired).toString(); //expirovana servisna
			} else if (MyApp.mEncryption.getTimeRemaining() == -1)
				time = getText(R.string.license_unlimited).toString();
			else
				time = MyAppUtils.getAge(MyApp.mEncryption.getTimeRemaining());

			txtLicense.setText(getText(R.string.license) + ": " + time);
			isDateExpired = MyApp.mEncryption.isDateExpired();
		} catch (Exception ex) {
			MyApp.mLog.writeln(ex.getMessage(), MyLog.ERROR);
			return false;
		}
		return !isDateExpired;
	}


	private final BroadcastReceiver receiverUpdateDriversList = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			refreshDrivers();
			// Clearing the flag here allows the next getAllLists call to send a request. Drivers
			// and cars arrive as separate events, and each one clears it.
			isGettingListInProgress = false;
			setLoginVisibility();
			txtDriver.setText(getText(R.string.driver) + " - " + getText(R.string.updated));
			MyToast.makeText(LoginActivity.this, MyApp.MyMessage.MESSAGE_29).show();
		}
	};

	private final BroadcastReceiver receiverUpdateCarsList = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			refreshCars();
			isGettingListInProgress = false;
			setLoginVisibility();
			txtCar.setText(getText(R.string.car) + " - " + getText(R.string.updated));
			MyToast.makeText(LoginActivity.this, MyApp.MyMessage.MESSAGE_30).show();
		}
	};

	private final BroadcastReceiver receiverDeviceAccepted = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Sends the request held back because the device had not yet been accepted; if none is
			// pending, nothing is sent.
			if (isListsRequest)
				getAllLists();
		}
	};

	private final BroadcastReceiver receiverServerTimeUpdated = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The server time changes the outcome of hasLicense, so the button visibility is
			// computed again.
			setLoginVisibility();
		}
	};

	private final BroadcastReceiver receiverForceLogout = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// When the device id has changed, all stored drivers and cars are deleted. Then the
			// screen finishes and the service is stopped.
			boolean deviceIdChanged = intent.getExtras().getBoolean("device_id_changed");
			if (deviceIdChanged) { //Update IMEI
				MyApp.mDbHelper.deleteAll("drivers");
				MyApp.mDbHelper.deleteAll("cars");
			}
			finish();
			serviceWrapper.stopSelf();
		}
	};


	/*
	 * Poziada server o vsetky zoznamy, ak je pripojeny a zariadenie akceptovane
	 */
	public void getAllLists() {
		// The flag stays set on every early return below, so the request is sent again after the
		// server connects and the device is accepted.
		isListsRequest = true;
		// Without a server connection, the service is only asked to connect and no lists are
		// requested yet.
		if (!LocalService.isServerConnected()) { //ak je pripojeny klient, potrebujem pripojit service na server
			serviceWrapper.connectServer();
			return;
		}

		// A request already in progress is not sent twice; it ends when a list update broadcast
		// arrives.
		if (!LocalService.isDeviceAccepted() || isGettingListInProgress)
			return;

		isGettingListInProgress = true;
		isListsRequest = false;
		// The false flag differs from the true passed with the stands request in
		// onServiceIsConnected.
		serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageGetAllLists(), false);
	}

	/**
	 * Vytvori dialog na zadavanie licencneho kluca
	 */
	public AlertDialog createDialogLicenseKey() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View textEntryView = layoutInflater.inflate(R.layout.dialog_license, null);
		final EditText txtLicenseKey = textEntryView.findViewById(R.id.txtLicenseKey);
		TextView txtImei = textEntryView.findViewById(R.id.txtImei);
		TextView txtInfo = textEntryView.findViewById(R.id.txtInfo);
		// The IMEI is shown because hasLicense decrypts the key against it.
		txtImei.setText(MyAppUtils.getIMEI());

		if (MyAppUtils.getLicenseKey() != null) {
			txtLicenseKey.setText(MyAppUtils.getLicenseKey().toUpperCase());
			// The key is shown in upper case with the cursor placed after it.
			txtLicenseKey.setSelection(MyAppUtils.getLicenseKey().length());
			String text = getText(R.string.license_contains) + ":\n";
			try {
				// Reads the shared MyApp.mEncryption, the same object hasLicense passes the stored
				// key to. Each hasPermission argument is a single bit, from 1 to 1024, and every
				// set bit adds one line to the lists.
				if (MyApp.mEncryption.isLicenseValid()) {
					text += "\n" + getText(R.string.menu) + ":\n";
					if (MyApp.mEncryption.hasPermission(1L))
						text += "- " + getText(R.string.preferences) + "\n";
					if (MyApp.mEncryption.hasPermission(2L))
						text += "- " + getText(R.string.jobs) + "\n";
					if (MyApp.mEncryption.hasPermission(4L))
						text += "- " + getText(R.string.navigation) + "\n";
					if (MyApp.mEncryption.hasPermission(8L))
						text += "- " + getText(R.string.busy) + "\n";
					if (MyApp.mEncryption.hasPermission(16L))
						text += "- " + getText(R.string.dispatchers) + "\n";
					if (MyApp.mEncryption.hasPermission(32L))
						text += "- " + getText(R.string.stands) + "\n";
					if (MyApp.mEncryption.hasPermission(64L))
						text += "- " + getText(R.string.messages) + "\n";
					if (MyApp.mEncryption.hasPermission(128L))
						text += "- " + getText(R.string.orders) + "\n";
					text += "\n" + getText(R.string.functions) + ":\n";
					if (MyApp.mEncryption.hasPermission(1024L))
						text += "- " + getText(R.string.compose_new_message) + "\n";
					if (MyApp.mEncryption.hasPermission(512L))
						text += "- " + getText(R.string.receive_messages) + "\n";
					if (MyApp.mEncryption.hasPermission(256L))
						text += "- " + getText(R.string.tts) + "\n";
					text += "\n" + getText(R.string.license) + ": ";

					// Remaining time -1 means unlimited, matching hasLicense; any other value is
					// reported as limited.
					if (MyApp.mEncryption.getTimeRemaining() == -1)
						text += getText(R.string.license_unlimited);
					else
						text += getText(R.string.license_limited);
				} else
					text += getText(R.string.license_key_invalid);
			} catch (Exception ex) {
				// If an exception occurs, the text built up to that point is still shown.
				ex.printStackTrace();
			}
			txtInfo.setText(text);
		} else {
			txtLicenseKey.setText("");
			txtInfo.setText("");
		}

		MyDialog licenseDialog = new MyDialog(this, null, R.string.license_key, R.drawable.ic_key, -1);
		licenseDialog.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The trimmed key is saved as typed, and setLoginVisibility checks it again at
				// once through hasLicense.
				MyAppUtils.saveLicenseKey(txtLicenseKey.getText().toString().trim());
				setLoginVisibility();
			}
		}).setNegativeButton(getText(R.string.cancel), null);
		licenseDialog.setView(textEntryView);

		return licenseDialog;
	}

	/**
	 * Generate Trial License Key
	 */
	@SuppressWarnings("unused")
	private void generateTrialLicenseKey() {
		Date actualDate = new Date(MyAppUtils.getServerTime() + (86400 * 1000 * 7)); //7 dni od teraz
		Encryption encryption = new Encryption(MyAppUtils.getServerTime());
		try {
			MyAppUtils.saveLicenseKey(encryption.encrypt(MyAppUtils.getIMEI(), actualDate, 2047L));
		} catch (Exception ex) {
			MyApp.mLog.writeln(ex.getMessage(), MyLog.ERROR);
		}
	}
}

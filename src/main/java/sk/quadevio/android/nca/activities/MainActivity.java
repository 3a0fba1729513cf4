/*
 * Runs the driver's main screen after login: a ViewPager of pages managed by MyPagerAdapter, with
 * the current position tracked by MyPageTitle, and mPageMenu always kept at hand because openPage
 * and closePage switch its icons. onCreate builds or restores the page list, registers the local
 * broadcast receivers and starts the idle dimming loop. onServiceIsConnected, called by
 * BindServiceActivity once serviceWrapper is bound, attaches every page to the service and sends
 * the login message the first time in a login. Each receiver turns a service event about jobs,
 * orders, messages, stands or the server into a page switch, dialog, sound or call on pages that
 * implement IOrderEvents. onDestroy unregisters the receivers and tears down the pager.
 */
package sk.quadevio.android.nca.activities;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import sk.quadevio.android.nca.IGpsDisplay;
import sk.quadevio.android.nca.IMainActivity;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppSoundUtils;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyPageTitle;
import sk.quadevio.android.nca.MyPagerAdapter;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.PreferenceUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.domain.Adress;
import sk.quadevio.android.nca.domain.Navigation;
import sk.quadevio.android.nca.domain.StandOrder;
import sk.quadevio.android.nca.messages.MyDateUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;
import sk.quadevio.android.nca.pages.IOrderEvents;
import sk.quadevio.android.nca.pages.MyPage;
import sk.quadevio.android.nca.pages.PageBusy;
import sk.quadevio.android.nca.pages.PageComposeMessage;
import sk.quadevio.android.nca.pages.PageDispatchers;
import sk.quadevio.android.nca.pages.PageJobs;
import sk.quadevio.android.nca.pages.PageLog;
import sk.quadevio.android.nca.pages.PageMenu;
import sk.quadevio.android.nca.pages.PageMessages;
import sk.quadevio.android.nca.pages.PageOrders;
import sk.quadevio.android.nca.pages.PagePreferences;
import sk.quadevio.android.nca.pages.PageStands;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;

public class MainActivity extends BindServiceActivity implements IMainActivity, IGpsDisplay, PopupMenu.OnMenuItemClickListener {
	/**
	 * Extra keys on the launching intent: a non-blank EXTRA_MESSAGE is shown once in a dialog of
	 * type EXTRA_MESSAGE_TYPE (info by default), and the two boolean keys are read by
	 * receiverForceLogout.
	 */
	public static final String EXTRA_MESSAGE = "extra_message";
	public static final String EXTRA_MESSAGE_TYPE = "extra_message_type";
	public static final String EXTRA_DEVICE_ID_CHANGED = "device_id_changed";
	public static final String EXTRA_STOP_IMEDIATELLY = "stop_imediatelly";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate: the per-page state
	 * Bundles, the ids of the open pages in pager order, and the index of the current page.
	 */
	private static final String SAVED_OPENED_PAGES_DATA = "opened_pages_data";
	private static final String SAVED_OPENED_PAGES = "opened_pages";
	private static final String SAVED_ACTUAL_PAGE = "actual_page";

	/**
	 * REQUEST_OPEN_PAGE_JOBS is handled directly in onActivityResult; results for any other
	 * request code are passed to the pager adapter.
	 */
	private static final int REQUEST_OPEN_PAGE_JOBS = 1;
	private static final int REQUEST_ENABLE_BLUETOOTH = 30;
	public static final int REQUEST_GET_DISPATCHERS = 20;

	/**
	 * Ids for showDialog. onCreateDialog builds five of them itself (navigation not found, quit,
	 * providers disabled, stand reject job, server disconnected) and asks the pager adapter for
	 * every other id.
	 */
	public static final int DIALOG_NAVIGATION_NOT_FOUND = 1;
	public static final int DIALOG_QUIT_APPLICATION = 2;
	public static final int DIALOG_PROVIDERS_NOT_FOUND = 3;
	public static final int DIALOG_JOB_FOUND = 4;
	public static final int DIALOG_SENT_MESSAGE_PREVIEW = 5;
	public static final int DIALOG_BUSY_CANCEL_QUESTION = 6;

	public static final int DIALOG_PASSWORD = 8;
	public static final int DIALOG_CHANGE_PASSWORD1 = 9;
	public static final int DIALOG_CHANGE_PASSWORD2 = 10;
	public static final int DIALOG_STAND_REJECT_JOB = 11;
	public static final int DIALOG_MESSAGE_TEMPLATES = 12;
	public static final int DIALOG_WARNING_SERVER_DISCONNECTED = 13;
	public static final int DIALOG_BREAKTIME_START = 14;
	public static final int DIALOG_BREAKTIME_STOP = 15;
	public static final int DIALOG_HELP = 16;
	public static final int DIALOG_JOB_DONE = 17;
	public static final int DIALOG_BUSY_DONE = 18;
	public static final int DIALOG_ACCEPT_ORDER = 19;

	/**
	 * Kept in its own field because openPage and closePage switch its icons and several receivers
	 * refresh its titles; it is set both on a fresh start and when a saved page list contains
	 * PAGE_MENU.
	 */
	private PageMenu mPageMenu;
	private ViewPager mViewPager;
	/**
	 * Saved per-page state Bundles; null on a fresh start or when the saved array is not a
	 * Bundle[]. It is handed to the adapter before createPages.
	 */
	private Bundle[] mPagesData;

	private ImageView imgLocker;
	private TextView txtGps;
	private Button btnStatus;
	private Button btnAutoAcceptance;
	private Button btnStandArrival;
	private MyPagerAdapter mPagerAdapter;
	private MyPageTitle mPageTitle;
	/**
	 * Page id to open at the next onStart instead of during onCreate; onStart clears it after use,
	 * so it acts only once.
	 */
	private Integer requestOpenPageId = null;
	/**
	 * Replaced on every OrderOnStand broadcast after the previous instance is dismissed, so at
	 * most one such dialog is open.
	 */
	private MyDialog dialogOrderOnStand;
	/**
	 * Built by createDialogPositionStatus each time the service connects, so it stays null until
	 * the first connection; the receivers check for null before using it.
	 */
	private MyDialog dialogPositionStatus;
	/**
	 * Time in ms of the last user interaction. It starts at construction time, so the screen is
	 * not treated as idle in the first minute.
	 */
	private long lastInteraction = MyAppUtils.now();

	/**
	 * Exit button: on the menu page a busy car is sent to the busy page with the cancel-busy
	 * question instead of being offered logout; on the busy page only that question is asked; on
	 * any other page the current page is closed.
	 */
	private final View.OnClickListener mOnExitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (mPagerAdapter.getPage(mPageTitle.getActualPage()).getId()) {
			case MyPage.PAGE_MENU: // Menu
				// ak je vozidlo obsadene, neponukame mu moznost odhlasenia, ale rovno obsadenost.
				if (MyAppUtils.isCarBusy()) {
					// obsaden
					openPage(MyPage.PAGE_BUSY, null);
					showDialog(DIALOG_BUSY_CANCEL_QUESTION, null);
				} else {
					// nie je obsadeny, moze sa odhlasit
					showDialog(DIALOG_QUIT_APPLICATION, null);
				}
				break;
			case MyPage.PAGE_BUSY: // obsadenost
				showDialog(DIALOG_BUSY_CANCEL_QUESTION, null);
				break;
			default:
				// The page is looked up again by the current index and closed by its id, because
				// closePage works on ids, not positions.
				MyPage page = mPagerAdapter.getPage(mPageTitle.getActualPage());
				closePage(page.getId());
				break;
			}
		}
	};

	private final View.OnClickListener mOnPrevPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing happens on the first page (index 0); otherwise it scrolls one page left with
			// animation.
			if (mPageTitle.getActualPage() > 0) {
				mViewPager.setCurrentItem(mPageTitle.getActualPage() - 1, true);
			}
		}
	};

	private final View.OnClickListener mOnNextPageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Scrolls one page right with animation while the current index is below the page
			// count.
			if (mPageTitle.getActualPage() < mPagerAdapter.getCount()) {
				mViewPager.setCurrentItem(mPageTitle.getActualPage() + 1, true);
			}
		}
	};

	/**
	 * Sends a system-wide broadcast, not a LocalBroadcastManager one, with fixed values: id 1,
	 * price 25.0, distance 10.0.
	 */
	private final View.OnClickListener mOnTestClickListener = (View v) -> {
		final Intent intent = new Intent("sk.quadevio.android.nca.CUSTOMER_PAYMENT");
		intent.putExtra("id", 1L);
		intent.putExtra("price", 25.0);
		intent.putExtra("distance", 10.0);
		sendBroadcast(intent);
	};

	/**
	 * Registered in onCreate only when call blocking is switched on. While ringing it logs a
	 * warning, then reaches the telephony service's getITelephony method by reflection and calls
	 * endCall on the object it returns.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				MyApp.mLog.writeln("Prichadzajuci hovor - blokovany", MyLog.WARNING);
				try {
					TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					Class<?> c = Class.forName(telephonyService.getClass().getName());
					Method m = c.getDeclaredMethod("getITelephony");
					m.setAccessible(true);
					Object iTelephony = m.invoke(telephonyService);
					iTelephony.getClass().getMethod("endCall").invoke(iTelephony);
				} catch (Exception e) {
					MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
				}
			}
		}
	};

	/**
	 * Brings the main intent to the front unless a call is in progress, then shows the
	 * server-disconnected warning. receiverDeviceAccepted removes that dialog with removeDialog,
	 * so a later warning builds a new one.
	 */
	private final BroadcastReceiver receiverWarningServerDisconnected = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu napiname hlavnu aktivitu, ktora sa vzdy zobrazy v plnej velkosti
			if (!MyAppUtils.isCallActive()) {
				MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
			}
			showDialog(DIALOG_WARNING_SERVER_DISCONNECTED, null);
		}
	};

	private final BroadcastReceiver receiverServerTimeUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The license check is run against server time, not device time. A date past expiry,
			// or any exception while decrypting with the IMEI and license key, logs the driver out
			// without stopping the service immediately.
			MyApp.mEncryption.setActualDate(MyAppUtils.getServerTime());
			try {
				MyApp.mEncryption.decrypt(MyAppUtils.getIMEI(), MyAppUtils.getLicenseKey());
				if (MyApp.mEncryption.isDateExpired()) {
					onLogout(false);
				}
			} catch (Exception e) {
				MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
				onLogout(false);
			}
		}
	};

	private final BroadcastReceiver receiverProvidersDisabled = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showDialog(DIALOG_PROVIDERS_NOT_FOUND, null);
		}
	};

	private final BroadcastReceiver receiverStandRejectJob = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showDialog(DIALOG_STAND_REJECT_JOB, null);
		}
	};

	private final BroadcastReceiver receiverDeviceAccepted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// removeDialog both dismisses the managed disconnected warning and drops its cached
			// instance.
			removeDialog(DIALOG_WARNING_SERVER_DISCONNECTED);
		}
	};

	private final BroadcastReceiver receiverDeviceNotAccepted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The OK button logs out through serviceWrapper with stopImmediately true and
			// finishes, without the Bluetooth, call-listener and config steps that onLogout
			// performs.
			MyAppSoundUtils.playSound(MyApp.Sound.LOGIN_DENIED);
			MyDialog dialog = MyAppUtils.createLoginDeniedDialog(MainActivity.this);
			dialog.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					serviceWrapper.onLogout(true);
					finish();
				}
			});
			dialog.show();
		}
	};

	private final BroadcastReceiver receiverNewMessage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu testujeme, ci je vodic prihlaseny.
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// pre istotu napiname hlavnu aktivitu, ktora sa vzdy zobrazy v plnej velkosti
			if (!MyAppUtils.isCallActive()) {
				MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
			}

			// SINGLE_TOP together with REORDER_TO_FRONT reuses a running MessagePreviewActivity
			// instead of stacking a second one.
			Intent dialog = new Intent(MainActivity.this, MessagePreviewActivity.class);
			dialog.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(dialog);
		}
	};

	private final BroadcastReceiver receiverSentMessageDelivered = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// Builds the toast text as the delivered label, the dispatcher name in parentheses,
			// then the message, e.g. "<label> (D1) : ok". The shared MESSAGE_24 constant is
			// updated before each toast, so its text is whatever arrived last.
			String message = intent.getExtras().getString("message");
			String name = intent.getExtras().getString("name");

			String text = getText(R.string.delivered_to_dispatcher) + " (" + name + ") : " + message;

			MyApp.MyMessage.MESSAGE_24.setMessage(text);

			MyToast.makeText(context, MyApp.MyMessage.MESSAGE_24).show();
		}
	};

	private final BroadcastReceiver receiverNewJob = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyApp.mLog.writeln("Prisla udalost: 'NOVA ZAKAZKA'", MyLog.WARNING);

			// pre istotu testujeme, ci je vodic prihlaseny.
			if (!LocalService.isLoggedIn()) {
				MyApp.mLog.writeln("Vozidlo nie je prihlasene, preto zakazku ignorujeme.", MyLog.WARNING);
				return;
			}

			// pre istotu napiname hlavnu aktivitu, ktora sa vzdy zobrazy v plnej velkosti
			if (!MyAppUtils.isCallActive()) {
				MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
			}

			// The speech-recognition variant of the confirmation screen is used when the speech
			// recognizer preference is on.
			Class<?> cls = JobConfirmationActivity.class;
			if (MyAppUtils.isSpeechRecognizerOn()) {
				cls = JobConfirmationActivitySTT.class;
			}

			// In test mode a TestTask handles the job with the service wrapper and the original
			// intent, and no confirmation screen opens. Otherwise the screen's result comes back
			// as REQUEST_OPEN_PAGE_JOBS, and onActivityResult then opens jobs or orders.
			if (MyAppUtils.isTestOn()) {
				TestTask task = new TestTask(MainActivity.this, MainActivity.this.serviceWrapper, intent);
				task.start();
			} else {
				Intent dialog = new Intent(MainActivity.this, cls);
				dialog.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				dialog.putExtras(intent.getExtras());
				startActivityForResult(dialog, REQUEST_OPEN_PAGE_JOBS);
			}
		}
	};

	private final BroadcastReceiver receiverJobCanceled = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!LocalService.isLoggedIn()) {
				return;
			}

			long serverId = intent.getExtras().getLong("server_id");
			// Tells the server the car is free only when no job remains after the cancellation.
			if (!MyAppUtils.hasJob()) {
				MainActivity.this.serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEvent(OutgoingMessageUtils.EVENT_CAR_IS_FREE), true);
			}

			mPageMenu.refreshJobsTitle(); // upravuj label zakazok

			// The toast depends on whether the canceled server id equals the active job id:
			// MESSAGE_6 if it does, MESSAGE_5 otherwise.
			if (serverId == MyAppUtils.getActiveJobId()) {
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_6).show();
			} else {
				MyToast.makeText(MyApp.mContext, MyApp.MyMessage.MESSAGE_5).show();
			}

			// After any cancellation the position status is set to stand-out, and the status
			// button is redrawn to match.
			MainActivity.this.serviceWrapper.setStatusPosition(LocalService.POS_STATUS_STAND_OUT);
			MainActivity.this.refreshStatus();
		}
	};

	private final BroadcastReceiver receiverJobReserved = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs the reserved id and redraws the status; no page is opened.
			long serverId = intent.getExtras().getLong("server_id");
			MyApp.mLog.writeln("Zakazka rezervovana, serverId:" + serverId, MyLog.DEBUG);

			MainActivity.this.refreshStatus();

		}
	};

	private final BroadcastReceiver receiverJobAccepted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu napiname hlavnu aktivitu, ktora sa vzdy zobrazy v plnej velkosti
			if (!MyAppUtils.isCallActive()) {
				MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
			}

			// The jobs title and status button are refreshed on every acceptance, but the jobs
			// page opens only when the intent says the job was accepted automatically.
			mPageMenu.refreshJobsTitle();

			MainActivity.this.refreshStatus();

			// pri automatickom prijme zakazky otvor hned okno zakazok
			if (intent.getBooleanExtra("autoAcceptance", false)) {
				openPage(MyPage.PAGE_JOBS, null);
			}

			// The current ride is stopped before a new one starts from the last known location, so
			// the previous ride does not stay open.
			LocalService.mRide.stop();// vopred ukoncim aktualnu jazdu
			LocalService.mRide.start(MyAppUtils.getLastLocation());
		}
	};

	private final BroadcastReceiver receiverForceLogout = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pokial vodic nie je prihlaseny, staci to ignorovat.
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// A changed device id clears the drivers and cars tables before logout. finish is
			// called here, and onLogout calls it again at its end.
			boolean deviceIdChanged = intent.getExtras().getBoolean(EXTRA_DEVICE_ID_CHANGED);
			boolean stopImmediately = intent.getExtras().getBoolean(EXTRA_STOP_IMEDIATELLY);
			if (deviceIdChanged) {
				MyApp.mDbHelper.deleteAll("drivers");
				MyApp.mDbHelper.deleteAll("cars");
			}
			MainActivity.this.finish();
			onLogout(stopImmediately);
		}
	};

	private final BroadcastReceiver receiverNewOrder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu testujeme, ci je vodic prihlaseny.
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// pre istotu napiname hlavnu aktivitu, ktora sa vzdy zobrazy v plnej velkosti
			if (!MyAppUtils.isCallActive()) {
				MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
			}

			// Sets screen brightness to half when a new order arrives.
			setBrightness(0.5f);

			// A missing server id gives -1, which only affects the audio file name: id 42
			// downloads to "42.mp3", a missing id to "-1.mp3".
			long serverId = intent.getLongExtra("server_id", -1L);
			String placeFrom = intent.getStringExtra("place_from");

			final Adress adress = new Adress(placeFrom);
			// Download Text-To-Speech mp3 file
			if (adress.containsUrl()) {
				new DownloadTask(adress.getUrl(), serverId + ".mp3") {
					@Override
					protected void onDone(File file) {
						super.onDone(file);
						// prehraj zvuk
						MyAppSoundUtils.playSound(MyApp.Sound.NEW_ORDER);
						if (file != null) {
							// prehraj stiahnuty subor
							MyAppSoundUtils.playSound(file.getAbsolutePath());
						} else {
							MyApp.mLog.writeln("Nepodarilo sa stiahnut subor " + adress.getUrl(), MyLog.WARNING);
							MyToast.makeText(MainActivity.this, R.string.error).show();
						}
					}
				}.execute();
			} else {
				// prehraj zvuk
				MyAppSoundUtils.playSound(MyApp.Sound.NEW_ORDER);
				// prehraj hlasovu spravu
				MyAppSoundUtils.speak(adress.getTTS(), 3000L);
			}

			// tooglni page s ikonou na menu
			mPageMenu.refreshOrdersTitle();
			// rovno otvor aj stranku objednavok
			openPage(MyPage.PAGE_ORDERS, null);
			// Pages are told about the order only once the service is bound and the adapter has
			// its pages, since they rely on the bound service.
			if (isServiceConnected() && mPagerAdapter.isInitialized()) {
				for (MyPage page : mPagerAdapter.getPages()) {
					if (page instanceof IOrderEvents) {
						((IOrderEvents) page).onNewOrder();
					}
				}
			}
		}
	};

	private final BroadcastReceiver receiverNewOrders = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu testujeme, ci je vodic prihlaseny.
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// pre istotu napiname hlavnu aktivitu, ktora sa vzdy zobrazy v plnej velkosti
			if (!MyAppUtils.isCallActive()) {
				MyApp.mContext.startActivity(MyAppUtils.getMainIntent());
			}

			// Same flow as a single new order, but with the orders-refresh sound and no address
			// audio; pages receive onNewOrders.
			setBrightness(0.5f);

			// prehraj zvuk
			MyAppSoundUtils.playSound(MyApp.Sound.ORDERS_REFRESH);
			// tooglni page s ikonou na menu
			mPageMenu.refreshOrdersTitle();
			// rovno otvor aj stranku objednavok
			openPage(MyPage.PAGE_ORDERS, null);
			if (isServiceConnected() && mPagerAdapter.isInitialized()) {
				for (MyPage page : mPagerAdapter.getPages()) {
					if (page instanceof IOrderEvents) {
						((IOrderEvents) page).onNewOrders();
					}
				}
			}
		}
	};

	private final BroadcastReceiver receiverOrderReserved = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu testujeme, ci je vodic prihlaseny.
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// Refreshes the orders label and forwards the reserved server id to order-aware pages,
			// using 0 when the extra is missing.
			mPageMenu.refreshOrdersTitle(); // upravuj label objednavok

			if (isServiceConnected() && mPagerAdapter.isInitialized()) {
				for (MyPage page : mPagerAdapter.getPages()) {
					if (page instanceof IOrderEvents) {
						((IOrderEvents) page).onOrderReserved(intent.getLongExtra("server_id", 0L));
					}
				}
			}
		}
	};

	private final BroadcastReceiver receiverOrderAccepted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu testujeme, ci je vodic prihlaseny.
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// Forwards the accepted order's server id (0 if missing) to every page that implements
			// IOrderEvents.
			if (isServiceConnected() && mPagerAdapter.isInitialized()) {
				for (MyPage page : mPagerAdapter.getPages()) {
					if (page instanceof IOrderEvents) {
						((IOrderEvents) page).onOrderAccepted(intent.getLongExtra("server_id", 0L));
					}
				}
			}
		}
	};

	private final BroadcastReceiver receiverOrderDeleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu testujeme, ci je vodic prihlaseny.
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// Every order-aware page is told to drop its orders; no id is passed.
			if (isServiceConnected() && mPagerAdapter.isInitialized()) {
				for (MyPage page : mPagerAdapter.getPages()) {
					if (page instanceof IOrderEvents) {
						((IOrderEvents) page).onOrdersDeleted();
					}
				}
			}
		}
	};

	private final BroadcastReceiver receiverOrderCanceled = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pre istotu testujeme, ci je vodic prihlaseny.
			if (!LocalService.isLoggedIn()) {
				return;
			}

			// Refreshes the orders label, then forwards the canceled server id (0 if missing) to
			// order-aware pages.
			mPageMenu.refreshOrdersTitle();

			if (isServiceConnected() && mPagerAdapter.isInitialized()) {
				for (MyPage page : mPagerAdapter.getPages()) {
					if (page instanceof IOrderEvents) {
						((IOrderEvents) page).onOrderCanceled(intent.getLongExtra("server_id", 0L));
					}
				}
			}
		}
	};

	private final BroadcastReceiver receiverOrderOnStand = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each StandOrder becomes one line of "<order>. <car name><br>"; two entries give "1.
			// A<br>2. B<br>".
			ArrayList<Parcelable> standOrders = intent.getParcelableArrayListExtra("sk.quadevio.nca.messages.StandOrder");
			String text = "";
			for (Parcelable parcelable : standOrders) {
				StandOrder so = (StandOrder) parcelable;
				text += so.getOrder() + ". " + so.getCarName() + "<br>";
			}
			if (dialogOrderOnStand != null) {
				dialogOrderOnStand.dismiss();
			}
			dialogOrderOnStand = new MyDialog(MainActivity.this, text, MyDialog.TYPE_INFO);
			dialogOrderOnStand.show();
			// Calling onUserInteraction resets the idle timer and restores full brightness so the
			// queue dialog is readable.
			onUserInteraction();
		}
	};

	/**
	 * Udalost pri prichode hovoru
	 */
	private final BroadcastReceiver receiverCallReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Opens the location screen for the calling number carried in the broadcast.
			Intent location = new Intent(MainActivity.this, LocationActivity.class);
			location.putExtra("number", intent.getStringExtra("number"));
			startActivity(location);
		}
	};

	private final BroadcastReceiver receiverEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The event code is read but not used; every event plays the MESSAGE_15 sound.
			intent.getIntExtra("EVENT_CODE", 0);
			MyAppSoundUtils.playSound(MyApp.MyMessage.MESSAGE_15);
		}
	};

	private final BroadcastReceiver receiverPositionStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra("status", 0);
			if (status == LocalService.POS_STATUS_STAND_IN) {
				// vozidlo je pri stanovisku
				if (serviceWrapper != null && serviceWrapper.getActiveStand() != null) {
					// The dialog title gets the stand name plus the current time, and the arrival
					// button label is rebuilt from the stand_arrival pattern with the stand name.
					if (dialogPositionStatus != null) {
						dialogPositionStatus.setTitle(serviceWrapper.getActiveStand().getName() + " "
								+ MyDateUtils.dateFormatTime.format(new Date()));
					}
					btnStandArrival.setText(MessageFormat.format(getText(R.string.stand_arrival).toString(),
							serviceWrapper.getActiveStand().getName()));
				}
				refreshStatus();
				// The stand dialog is shown only when the sender asks for it, after waking the
				// screen through onUserInteraction.
				if (intent.getBooleanExtra("showDialog", false)) {
					onUserInteraction();
					if (dialogPositionStatus != null) {
						dialogPositionStatus.show();
					}
				}
			} else if (status == LocalService.POS_STATUS_STAND_OUT) {
				if (dialogPositionStatus != null) {
					dialogPositionStatus.dismiss();
				}
				refreshStatus();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// prevencia proti spusteniu dalsej instancie hlavnej aktivity
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			MyApp.mLog.writeln("Prevencia proti spusteniu dalsej instancie", MyLog.WARNING);
			finish();
			return;
		}

		memoryInfo();

		setContentView(R.layout.main);
		// mScreenOrientation comes from the base activity and is used here only for the log line.
		MyApp.mLog.writeln("MainActivity: onCreate (" + (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait") + ")",
				MyLog.DEBUG);

		imgLocker = findViewById(R.id.imgLocker);
		// Haptic feedback is turned off on the lock icon; its long-press handler vibrates for 1000
		// ms on its own.
		imgLocker.setHapticFeedbackEnabled(false);

		ImageView imgOptions = findViewById(R.id.imgOptions);
		imgOptions.setOnClickListener((View v) -> {
			showPopup(v);
		});

		txtGps = findViewById(R.id.txtGps);
		btnStatus = findViewById(R.id.btnStatus);
		btnAutoAcceptance = findViewById(R.id.btnAutoAcceptance);
		Button btnExit = findViewById(R.id.btnExit);
		Button btnPrev = findViewById(R.id.btnPrev);
		View btnNext = findViewById(R.id.btnNext);
		Button btnTest = findViewById(R.id.btnTest);

		btnExit.setOnClickListener(mOnExitClickListener);
		btnPrev.setOnClickListener(mOnPrevPageClickListener);
		btnNext.setOnClickListener(mOnNextPageClickListener);
		btnTest.setOnClickListener(mOnTestClickListener);
		btnStatus.setOnClickListener((View v) -> {
			// ak je treba potvrdit postavenie na stanovisko
			if (serviceWrapper.getCarStatus() == LocalService.CAR_STATUS_FREE && serviceWrapper.getActiveStand() != null && !dialogPositionStatus.isShowing()) {
				dialogPositionStatus.show();
			}
		});

		int page = 0;
		mPagerAdapter = new MyPagerAdapter();
		if (savedInstanceState != null) {
			// Pages are recreated in their saved order, so the saved index points to the same page
			// as before.
			page = savedInstanceState.getInt(SAVED_ACTUAL_PAGE);
			int[] pageIds = savedInstanceState.getIntArray(SAVED_OPENED_PAGES);
			for (int i = 0; i < pageIds.length; i++) {
				MyPage restoredPage = createPage(pageIds[i]);
				// PageMenu si uchovavame zvlast
				if (pageIds[i] == MyPage.PAGE_MENU) {
					mPageMenu = (PageMenu) restoredPage;
				}

				mPagerAdapter.addPage(restoredPage);
			}

			// The instanceof test is also false for null, so mPagesData stays null when nothing
			// usable was saved.
			if (savedInstanceState.getParcelableArray(SAVED_OPENED_PAGES_DATA) instanceof Bundle[]) {
				mPagesData = (Bundle[]) savedInstanceState.getParcelableArray(SAVED_OPENED_PAGES_DATA);
			}
		} else {
			// pre istotu pridame PageMenu
			PageMenu menu = (PageMenu) createPage(MyPage.PAGE_MENU);
			mPageMenu = menu;
			mPagerAdapter.addPage(menu);
		}

		mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mPageTitle = new MyPageTitle(mViewPager, this);
		mPageTitle.setActualPage(page);

		// The page state must be given to the adapter before createPages, which builds the pages
		// from it.
		mPagerAdapter.setPagesData(mPagesData);
		mPagerAdapter.createPages();

		// A one-shot static flag, cleared before the help dialog is shown, so help appears once
		// and not on every recreation.
		if (MyAppUtils.showHelp) {
			MyAppUtils.showHelp = false;
			showDialog(DIALOG_HELP, null);
		}

		// Hlavna aktivita si zaregistruje Local BroadcastReceivers
		if (MyApp.mEncryption.hasPermission(512L)) {
			LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewMessage,
					new IntentFilter("sk.quadevio.nca.messages.NewMessage"));
		}
		// Every receiver registered here has a matching unregisterReceiver call in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverDeviceAccepted,
				new IntentFilter("sk.quadevio.nca.messages.DeviceAccepted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverDeviceNotAccepted,
				new IntentFilter("sk.quadevio.nca.messages.DeviceNotAccepted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverProvidersDisabled,
				new IntentFilter("sk.quadevio.nca.service.ProvidersDisabled"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobAccepted,
				new IntentFilter("sk.quadevio.nca.messages.JobAccepted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobCanceled,
				new IntentFilter("sk.quadevio.nca.messages.JobCanceled"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverJobReserved,
				new IntentFilter("sk.quadevio.nca.messages.JobReserved"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewJob,
				new IntentFilter("sk.quadevio.nca.messages.NewJob"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewOrder,
				new IntentFilter("sk.quadevio.nca.messages.NewOrder"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverNewOrders,
				new IntentFilter("sk.quadevio.nca.messages.NewOrders"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverSentMessageDelivered,
				new IntentFilter("sk.quadevio.nca.messages.SentMessageReceived"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverServerTimeUpdated,
				new IntentFilter("sk.quadevio.nca.messages.ServerTimeUpdated"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverStandRejectJob,
				new IntentFilter("sk.quadevio.nca.messages.StandRejectJob"));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiverForceLogout,
				new IntentFilter("sk.quadevio.nca.messages.ForceLogout"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverOrderReserved,
				new IntentFilter("sk.quadevio.nca.messages.OrderReserved"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverOrderAccepted,
				new IntentFilter("sk.quadevio.nca.messages.OrderAccepted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverOrderDeleted,
				new IntentFilter("sk.quadevio.nca.messages.OrdersDeleted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverOrderCanceled,
				new IntentFilter("sk.quadevio.nca.messages.OrderCanceled"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverWarningServerDisconnected,
				new IntentFilter("sk.quadevio.nca.service.WarningServerDisconnectedEvent"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverPositionStatus,
				new IntentFilter("sk.quadevio.nca.messages.PositionStatus"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverOrderOnStand,
				new IntentFilter("sk.quadevio.nca.messages.OrderOnStand"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverCallReceived,
				new IntentFilter("sk.quadevio.android.nca.CALL_RECEIVED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverEvent,
				new IntentFilter("sk.quadevio.nca.messages.Event"));

		MyApp.mLog.writeln("Udalosti hlavnej aktivity zaregistrovane", MyLog.DEBUG);

		// The listener is registered only when call blocking is switched on. onLogout and onDestroy
		// remove it.
		if (MyAppUtils.isBlockingIncommingCallsOn()) {
			try {
				// blokuj prichadzajuce hovory
				TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				telephonyService.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (Exception e) {
				MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			}
		}

		// pri prihlaseni zapni pokial treba bluetooth
		if (MyAppUtils.isBluetoothOnStartup()) {
			// Bluetooth is turned on only when the preference is set and the connect permission is
			// granted; without the permission the step is skipped silently.
			if (MyAppUtils.hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT)) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				mBluetoothAdapter.enable();
			}
		}

		// ak nejaka chyba, zobraz okno
		if (getIntent().getStringExtra(EXTRA_MESSAGE) != null && !getIntent().getStringExtra(EXTRA_MESSAGE).trim().isEmpty()) {
			MyDialog dialog = new MyDialog(this, getIntent().getStringExtra(EXTRA_MESSAGE), getIntent().getIntExtra(EXTRA_MESSAGE_TYPE, MyDialog.TYPE_INFO));
			getIntent().putExtra(EXTRA_MESSAGE, "");
			dialog.show();
		}

		// ak nie je zakazka, ale su objednavky, otvor rovno objednavky
		if (!MyAppUtils.hasJob() && MyAppUtils.hasOrder()) {
			requestOpenPageId = MyPage.PAGE_ORDERS;
		}

		// Starts the idle loop, which re-posts itself every 10 s until onDestroy removes it.
		mHandler.post(idleTask);
	}

	@Override
	protected void onDestroy() {
		MyApp.mLog.writeln("MainActivity: onDestroy", MyLog.DEBUG);
		// Open dialogs are dismissed so they are not left attached to a destroyed window.
		if (dialogPositionStatus != null) {
			dialogPositionStatus.dismiss();
		}
		if (dialogOrderOnStand != null) {
			dialogOrderOnStand.dismiss();
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDeviceAccepted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDeviceNotAccepted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverProvidersDisabled);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobAccepted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobCanceled);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverJobReserved);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewJob);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewOrder);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewOrders);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSentMessageDelivered);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverServerTimeUpdated);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverStandRejectJob);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverForceLogout);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverOrderAccepted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverOrderDeleted);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverOrderReserved);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverOrderCanceled);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverWarningServerDisconnected);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverPositionStatus);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverOrderOnStand);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCallReceived);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverEvent);

		// Uses the same permission check as onCreate, so the new-message receiver is unregistered
		// only in the case where it was registered.
		if (MyApp.mEncryption.hasPermission(512L)) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverNewMessage);
		}

		MyApp.mLog.writeln("Udalosti hlavnej aktivity odregistrovane", MyLog.DEBUG);

		// odblokuj prichadzajuce hovory aj bez odhlasenia
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		mHandler.removeCallbacks(idleTask);

		// The pager and its pages are torn down before super.onDestroy, once every receiver is
		// unregistered. A second instance finished in onCreate has none.
		if (mPagerAdapter != null) {
			mPagerAdapter.finish();
			mPagerAdapter = null;
			mViewPager.removeAllViews();
			mViewPager.destroyDrawingCache();
			mViewPager = null;
		}
		mPageMenu = null;

		super.onDestroy();
		// zapisem do logu
		MyApp.mLog.writeln("Aplikacia ukoncena", MyLog.INFO);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Preference brightness is divided by 20, so a stored 10 gives 0.5 and 20 gives full
		// brightness 1.0.
		setBrightness(MyAppUtils.getBrightness() / 20f);
		super.onResume();
	}

	@Override
	protected void onStart() {
		MyApp.mLog.writeln("App: onStart", MyLog.DEBUG);
		// Text-to-speech is built again if an earlier attempt left it null.
		if (MyApp.mTTS == null) {
			// znovu sa pokus vytvorit TTS
			MyApp.getInstance().createTTS();
		}

		// A pending page request replaces the plain title refresh and is used only once.
		if (requestOpenPageId != null) {
			openPage(requestOpenPageId.intValue(), null);
			requestOpenPageId = null;
		} else {
			mPageTitle.refresh();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		MyApp.mLog.writeln("App: onStop", MyLog.DEBUG);
		super.onStop();
	}

	@Override
	protected void onServiceIsConnected() {
		super.onServiceIsConnected();

		// This activity receives location updates through showGpsData and clearGpsData.
		serviceWrapper.addGpsDisplay(this);

		// Connects to the server only when data networking is on and no server connection exists.
		if (MyAppUtils.isDataNetworkOn() && !LocalService.isServerConnected()) {
			serviceWrapper.connectServer();
		}

		// Each existing page gets the bound service, its connected callback and its receiver
		// registration. Pages opened later get the same three steps in openPage.
		if (mPagerAdapter != null) {
			for (MyPage page : mPagerAdapter.getPages()) {
				page.setBoundService(serviceWrapper);
				page.onServiceIsConnected();
				page.onRegisterReceivers();
			}

			// ak je vozidlo obsadene, otvor obsadenost
			if (MyAppUtils.isCarBusy()) {
				openPage(MyPage.PAGE_BUSY, null);
			}
		}

		// pokial mame neprecitane spravy, otvor okno spravy
		if (MyApp.mEncryption != null && MyApp.mEncryption.hasPermission(512L)) {
			if (MyApp.mDbHelper.getTableInbox().getUnreadMessageCount() > 0) {
				Intent intent = new Intent(this, MessagePreviewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		}

		// dlhe podrzanie zamku posle serveru event
		imgLocker.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				MainActivity.this.serviceWrapper
						.sendMessage(OutgoingMessageUtils.getMessageEventWithTime(OutgoingMessageUtils.EVENT_SOS), true);
				return true;
			}
		});

		MyApp.mLog.writeln("Parameter: isMainActivityRunning = " + (MyAppUtils.isMainActivityRunning() ? "ANO" : "NIE"), MyLog.INFO);
		// The persisted running flag is false right after login, since onLogout clears it; only
		// then is the login message sent and its id saved. Setting the flag to true afterwards
		// stops later reconnects from logging in again.
		if (!MyAppUtils.isMainActivityRunning()) {
			MyApp.mLog.writeln("Hlavne okno bolo spustene prihlasovacim oknom.", MyLog.INFO);
			String message = OutgoingMessageUtils.getMessageLogin(MyAppUtils.getLoggedInDriver(), MyAppUtils.getLoggedInCar());
			MyAppUtils.saveLoginMessageId(this.serviceWrapper.sendMessage(message, true, "Prihlasenie", null));
		}
		// nastavime ze bola spustena hlavna aktivita
		MyAppUtils.saveMainActivityRunning(true);

		// A disabled GPS provider shows the warning and also reports the event to the server.
		if (!serviceWrapper.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showDialog(DIALOG_PROVIDERS_NOT_FOUND, null);
			MyApp.mLog.writeln("GPS PROVIDER JE VYPNUTY.", MyLog.ERROR);
			serviceWrapper.sendMessage(OutgoingMessageUtils.getMessageEventWithTime(OutgoingMessageUtils.EVENT_GPS_DISABLED_BY_USER), true);
		}

		// The stand dialog is rebuilt on every connection, so its buttons hold the current
		// serviceWrapper.
		createDialogPositionStatus();

		refreshStatus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MyApp.mLog.writeln("App: onSaveInstanceState", MyLog.DEBUG);
		// The adapter first collects each page's state, and those Bundles are saved next to the
		// page ids and the current index that onCreate reads back.
		mPagerAdapter.onSaveInstanceState();
		mPagesData = mPagerAdapter.getPagesData();

		// ukladame otvorene stranky
		outState.putIntArray(SAVED_OPENED_PAGES, mPagerAdapter.getPagesId());
		outState.putParcelableArray(SAVED_OPENED_PAGES_DATA, mPagesData);
		// ukladame aktualnu stranku
		outState.putInt(SAVED_ACTUAL_PAGE, mPageTitle.getActualPage());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Back on the menu page works like the exit button, except the screen orientation is
		// locked before the quit dialog; that dialog's No button unlocks it.
		MyPage page = mPagerAdapter.getPage(mPageTitle.getActualPage());
		switch (page.getId()) {
		case MyPage.PAGE_MENU:
			if (MyAppUtils.isCarBusy()) {
				openPage(MyPage.PAGE_BUSY, null);
				showDialog(DIALOG_BUSY_CANCEL_QUESTION, null);
			} else {
				super.lockScreenOrientation();
				showDialog(DIALOG_QUIT_APPLICATION, null);
			}
			break;
		case MyPage.PAGE_COMPOSE_MESSAGE:
			// From the compose page, back returns to the messages page if it is open, otherwise to
			// position 0 (the menu).
			if (mPagerAdapter.getPositionOfPage(MyPage.PAGE_MESSAGES) >= 0) {
				// vratim sa na stranku sprav
				openPage(MyPage.PAGE_MESSAGES, null);
			} else {
				// vratim sa na menu
				mViewPager.setCurrentItem(0, true);
			}
			break;
		default:
			// Other pages are not closed; back only scrolls to position 0.
			mViewPager.setCurrentItem(0, true);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Activity caches each managed dialog per id after the first showDialog, so text computed
		// here, such as the quit question, is fixed until removeDialog.
		Dialog dialog = null;
		String message;
		switch (id) {
		case DIALOG_STAND_REJECT_JOB:
			message = getText(R.string.stand_reject_job).toString();
			dialog = new MyDialog(this, message, MyDialog.TYPE_INFO);
			break;
		case DIALOG_QUIT_APPLICATION:
			dialog = createDialogQuitApplication();
			break;
		case DIALOG_PROVIDERS_NOT_FOUND:
			dialog = createDialogProvidersDisabled();
			break;
		case DIALOG_NAVIGATION_NOT_FOUND:
			message = getText(R.string.navigation_not_found).toString();
			dialog = new MyDialog(this, message, MyDialog.TYPE_WARNING);
			break;
		case DIALOG_WARNING_SERVER_DISCONNECTED:
			message = getText(R.string.check_data_connection).toString();
			dialog = new MyDialog(this, message, MyDialog.TYPE_WARNING);
			break;
		default:
			// ostatne dialogy vytvaraju stranky
			dialog = mPagerAdapter.createDialog(id, args);
			break;
		}
		return dialog;
	}

	public void showPopup(View v) {

		PopupMenu popup = new PopupMenu(this, v);
		// This activity implements OnMenuItemClickListener
		popup.setOnMenuItemClickListener(this);
		// The current page fills the popup. If it adds no items, the preferences page opens
		// directly instead of showing an empty menu.
		mPagerAdapter.getPage(mPageTitle.getActualPage()).onPrepareOptionsMenu(popup.getMenu());

		// ak je zoznam menu prazdny, otvor rovno nastavenia
		if (popup.getMenu().size() == 0) {
			openPage(MyPage.PAGE_PREFERENCES, null);
		} else {
			popup.show();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result = mPagerAdapter.getPage(mPageTitle.getActualPage()).onOptionsItemSelected(item);
		// The pager is notified only when the page reports that it handled the item.
		if (result) {
			mPagerAdapter.notifyDataSetChanged();
		}
		return result;
	}

	@Override
	public void refreshTitle() {
		mPageTitle.refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case MainActivity.REQUEST_OPEN_PAGE_JOBS:
			// po potvrdeni zakazky otvor zakazky, inak objednavky
			if (MyAppUtils.hasJob()) {
				openPage(MyPage.PAGE_JOBS, null);
			} else if (MyAppUtils.hasOrder()) {
				openPage(MyPage.PAGE_ORDERS, null);
			}
			break;
		default:
			mPagerAdapter.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	public PageMenu getPageMenu() {
		return mPageMenu;
	}

	private void createDialogPositionStatus() {
		// ak dialog uz existuje resp. je zobrazeny?
		if (dialogPositionStatus != null) {
			dialogPositionStatus.dismiss();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_stand_arrival, null);

		// Stored in a field so receiverPositionStatus can later relabel the arrival button with
		// the stand name.
		btnStandArrival = (Button) layout.findViewById(R.id.btnStandArrival);
		Button btnStandOrder = (Button) layout.findViewById(R.id.btnStandOrder);
		btnStandArrival.setOnLongClickListener((View v) -> {
			MyApp.mLog.writeln("Vodic potvrdil, ze je na stanovisku", MyLog.DEBUG);
			if (serviceWrapper.getActiveStand() != null) {
				String message = OutgoingMessageUtils.getMessageStandEnter(serviceWrapper.getActiveStand().getServerId());
				serviceWrapper.sendMessage(message, true);
				// uloz si ho
				MyAppUtils.saveStandId(serviceWrapper.getActiveStand().getServerId());
			}
			serviceWrapper.setStatusPosition(LocalService.POS_STATUS_STAND_IN);
			MainActivity.this.refreshStatus();
			dialogPositionStatus.dismiss();
			return true;
		});

		// A single click asks the server for the car's place in the stand queue and closes the
		// dialog.
		btnStandOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp.mLog.writeln("Vodic poziadal o poradie na stavisku", MyLog.DEBUG);
				if (serviceWrapper.getActiveStand() != null) {
					String message = OutgoingMessageUtils.getMessageStandOrder(serviceWrapper.getActiveStand().getServerId());
					serviceWrapper.sendMessage(message, true);
				}
				dialogPositionStatus.dismiss();
			}
		});

		dialogPositionStatus = new MyDialog(this, layout);
		dialogPositionStatus.setNegativeButton(getResources().getString(R.string.cancel), (DialogInterface dialog, int which) -> {
			// nic nerob len zavri dialog
			dialog.dismiss();
		});

		// The stand name goes into the title and the arrival label only when a stand is already
		// active; otherwise receiverPositionStatus fills them in later.
		if (serviceWrapper != null && serviceWrapper.getActiveStand() != null) {
			// nastav caption s nazvom stanoviska
			dialogPositionStatus.setTitle(serviceWrapper.getActiveStand().getName());
			btnStandArrival.setText(MessageFormat.format(getText(R.string.stand_arrival).toString(), serviceWrapper.getActiveStand().getName()));
		}
	}

	private Dialog createDialogProvidersDisabled() {
		// A warning dialog with only a positive button, titled with the warning string.
		MyDialog dialog = new MyDialog(this, getText(R.string.question_gps_provider_disabled).toString(), MyDialog.TYPE_WARNING, DialogInterface.BUTTON_POSITIVE);
		dialog.setTitle(getText(R.string.warning));
		return dialog;
	}

	private Dialog createDialogQuitApplication() {
		String msg = getText(R.string.question_end_app).toString();

		// Each later check overwrites the message, so an active job beats a pending job, which
		// beats an active ride. A ride plus a pending job shows the job_found text.
		boolean hasJob = MyAppUtils.hasJob();
		boolean rideActive = MyAppUtils.isRideActive();
		boolean jobActive = MyAppUtils.isJobActive();

		if (rideActive) {
			msg = getText(R.string.ride_is_active) + " !\n" + getText(R.string.question_end_app_ride);
		}

		if (hasJob) {
			msg = getText(R.string.job_found) + " !\n" + getText(R.string.question_end_app);
		}

		// aktivna zakazka ma prednost
		if (jobActive) {
			msg = getText(R.string.job_is_active) + " !\n" + getText(R.string.question_end_app);
		}

		MyDialog dialog = new MyDialog(this, msg, MyDialog.TYPE_QUESTION, DialogInterface.BUTTON_NEGATIVE).setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onLogout(false);
			}
		}).setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.unlockScreenOrientation();
			}
		});
		dialog.setTitle(getText(R.string.quit));
		// The warning icon replaces the question icon when any of the three conditions holds.
		dialog.setIcon((rideActive || jobActive || hasJob) ? R.drawable.ic_warning : R.drawable.ic_ask);
		// The dialog cannot be dismissed by back, so the driver must answer; No restores the
		// orientation that onBackPressed locked.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Logs out in a fixed order: auto acceptance off, logout sounds, running flag cleared so the
	 * next login sends a login message, optional Bluetooth off, call blocking stopped, stop
	 * broadcasts and a config backup, then logout through the service and finish.
	 */
	public void onLogout(boolean stopImmediately) {

		// zapises do logu
		MyApp.mLog.writeln("Odhlasenie, vodic:" + MyAppUtils.getLoggedInDriver() + ", vozidlo:" + MyAppUtils.getLoggedInCar() + ", id:" + MyAppUtils.getLoggedInDevice(),
				MyLog.DEBUG);
		MyAppUtils.saveAutoAcceptance(false);

		MyAppSoundUtils.playSound(MyApp.Sound.BACKGROUND);
		MyAppSoundUtils.playSound(MyApp.Sound.LOGOUT);

		MyAppUtils.saveMainActivityRunning(false);

		// pri odhlaseni vypni bluetooth
		if (MyAppUtils.isBluetoothOffAfterFinish()) {
			// Bluetooth is turned off only when the preference is set and the connect permission
			// is granted.
			if (MyAppUtils.hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT)) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				mBluetoothAdapter.disable();
			}
		}

		try {
			// odblokuj prichadzajuce hovory
			TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyService.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
		}

		// pri odhlaseni povypinaj snooper servicy
		sendBroadcast(new Intent("sk.tdcs.snooper.STOP_SERVICE_TAKE_PICTURE"));
		sendBroadcast(new Intent("sk.tdcs.snooper.STOP_SERVICE_UPLOAD"));
		// uloz si nastavenia
		PreferenceUtils.saveAppConfig("backup.cfg");

		serviceWrapper.onLogout(stopImmediately);
		finish();
	}

	private MyPage createPage(int id) {
		// Returns null for any id not listed here, including PAGE_NAVIGATION, which openPage
		// handles before calling this method.
		MyPage createdPage = null;
		switch (id) {
		case MyPage.PAGE_MENU:
			createdPage = new PageMenu(getText(R.string.menu).toString(), this);
			break;
		case MyPage.PAGE_PREFERENCES:
			createdPage = new PagePreferences(getText(R.string.preferences).toString(), this);
			break;
		case MyPage.PAGE_JOBS:
			createdPage = new PageJobs(getText(R.string.jobs).toString(), this);
			break;
		case MyPage.PAGE_STANDS:
			createdPage = new PageStands(getText(R.string.stands).toString(), this);
			break;
		case MyPage.PAGE_LOG:
			// The log page is titled with the log file name instead of a string resource.
			createdPage = new PageLog(MyApp.mLog.getFileName(), this);
			break;
		case MyPage.PAGE_BUSY:
			createdPage = new PageBusy(getText(R.string.busy).toString(), this);
			break;
		case MyPage.PAGE_DISPATCHERS:
			createdPage = new PageDispatchers(getText(R.string.dispatchers).toString(), this);
			break;
		case MyPage.PAGE_MESSAGES:
			createdPage = new PageMessages(getText(R.string.messages).toString(), this);
			break;
		case MyPage.PAGE_COMPOSE_MESSAGE:
			createdPage = new PageComposeMessage(getText(R.string.new_message).toString(), this);
			break;
		case MyPage.PAGE_ORDERS:
			createdPage = new PageOrders(getText(R.string.orders).toString(), this);
			break;
		}
		return createdPage;
	}

	// Prepinanie/Zatvaranie stranok
	@Override
	public MyPage openPage(int id, Bundle data) {
		// The menu icon is switched on before the navigation check, so navigation also marks its
		// icon. Navigation has no page: it starts free navigation and returns null.
		mPageMenu.setIconOn(id);
		// navigacia nema vlastnu stranku
		if (id == MyPage.PAGE_NAVIGATION) {
			MyApp.mNavigation.freeNavigate(this, null);
			return null;
		}

		int position = mPagerAdapter.getPositionOfPage(id);
		MyPage page;
		// ak strana este nie je nacitana, najprv sa vytvori
		if (position == MyPagerAdapter.PAGE_NEW) {
			page = createPage(id);
			page.setData(data);
			page.onCreatePage();
			// pridaj nove okno na koniec
			mPagerAdapter.addPage(page);
			position = mPagerAdapter.getCount() - 1;
			// ak je sluzba pripojena, pripoj k nej aj novu stranku
			if (isServiceConnected()) {
				page.setBoundService(serviceWrapper);
				page.onServiceIsConnected();
				// stranku treba zaregistrovat, aby na prichodzie spravy mohla reagovat
				page.onRegisterReceivers();
			}
		} else {
			// okno existuje, vyvola sa refresh okna
			page = mPagerAdapter.getPage(position);
			// An open page keeps its old data when null is passed, and is then refreshed.
			if (data != null) {
				page.setData(data);
			}
			page.onRefreshPage();
		}
		mPagerAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(position, true);
		return page;
	}

	@Override
	public void closePage(int id) {
		// After removal, the page now at the current index is told it is selected and the title is
		// redrawn.
		mPagerAdapter.removePage(id);
		mPageMenu.setIconOff(id);
		// zrefreshuj zobrazovanie aktualnej stranky
		mPagerAdapter.getPage(mPageTitle.getActualPage()).onPageSelected();
		mPageTitle.refresh();
		mPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public MyPagerAdapter getPagerAdapter() {
		return mPagerAdapter;
	}

	@Override
	public void onUserInteraction() {
		// Every touch records the time for isIdle and restores the preference brightness at once.
		super.onUserInteraction();
		lastInteraction = MyAppUtils.now();
		setBrightness(MyAppUtils.getBrightness() / 20f);
	}

	private boolean isIdle() {
		// Idle means more than 60000 ms (one minute) since the last interaction; exactly 60000 ms
		// is not idle.
		return MyAppUtils.now() - lastInteraction > 60000;
	}

	/**
	 * Every 10 s the screen drops to 0.05 brightness while idle, or returns to the preference
	 * brightness otherwise.
	 */
	private final Runnable idleTask = new Runnable() {
		@Override
		public void run() {
			// skus nastavit sporiaci rezim
			if (isIdle()) {
				setBrightness(0.05f);
			} else {
				setBrightness(MyAppUtils.getBrightness() / 20f);
			}
			mHandler.postDelayed(this, 10 * 1000);
		}
	};

	@Override
	public void refreshStatus() {

		// Without a bound service the status icon is left as it is. A free car shows the stand
		// icon when a stand is active and the free icon otherwise, a busy car shows the busy icon,
		// and other statuses keep the current icon.
		if (serviceWrapper != null) {
			switch (serviceWrapper.getCarStatus()) {
			case LocalService.CAR_STATUS_FREE:
				// ak je vozidlo na stanovisku
				if (serviceWrapper.getActiveStand() == null) {
					btnStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_free_48, 0, 0, 0);
				} else {
					btnStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_stand_96, 0, 0, 0);
				}
				break;
			case LocalService.CAR_STATUS_BUSY:
				btnStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_busy_48, 0, 0, 0);
				break;
			}
		}

		// je aktivny AUTOMATICKY PRIJEM ZAKAZOK
		btnAutoAcceptance.setVisibility(MyAppUtils.isAutoAcceptance() ? Button.VISIBLE : Button.INVISIBLE);
		if (MyAppUtils.isAutoAcceptance()) {
			btnAutoAcceptance.startAnimation(MyApp.getInstance().blinkAnimation);
		} else {
			btnAutoAcceptance.clearAnimation();
		}
	}

	private void memoryInfo() {
		// Byte counts are divided by 1048576 to get megabytes: 3145728 bytes gives 3, formatted by
		// decimalFormat_2.
		String nativeMemory = MyAppUtils.decimalFormat_2.format(Debug.getNativeHeapAllocatedSize() / 1048576d);
		String maxNativeMemory = MyAppUtils.decimalFormat_2.format(Debug.getNativeHeapSize() / 1048576d);
		String freeNativeMemory = MyAppUtils.decimalFormat_2.format(Debug.getNativeHeapFreeSize() / 1048576d);
		String dalvikMemory = MyAppUtils.decimalFormat_2.format(Runtime.getRuntime().totalMemory() / 1048576d);
		String maxDalvikMemory = MyAppUtils.decimalFormat_2.format(Runtime.getRuntime().maxMemory() / 1048576d);
		String freeDalvikMemory = MyAppUtils.decimalFormat_2.format(Runtime.getRuntime().freeMemory() / 1048576d);

		MyApp.mLog.writeln("=====================================", MyLog.INFO);
		MyApp.mLog.writeln("Heap alokovana: " + nativeMemory + "MB z " + maxNativeMemory + "MB (" + freeNativeMemory + "MB volnych)", MyLog.NOTE);
		MyApp.mLog.writeln("Pamat alokovana: " + dalvikMemory + "MB of " + maxDalvikMemory + "MB (" + freeDalvikMemory + "MB free)", MyLog.NOTE);
		MyApp.mLog.writeln("=====================================", MyLog.INFO);
	}

	@Override
	public void showGpsData(Location location, Bundle locationStatus) {
		// sirka, dlzka a presnost polohy
		String dms = "\u0160:" + Navigation.convertDecimalToDMS(location.getLatitude());
		dms += ", D:" + Navigation.convertDecimalToDMS(location.getLongitude());
		dms += ", " + MyAppUtils.decimalFormat_2.format(location.getAccuracy()) + "m";
		txtGps.setText(dms);
	}

	@Override
	public void clearGpsData() {
		// Clears the GPS line when there is no position to show.
		txtGps.setText("");
	}
}

/*
 * Application subclass that builds the process-wide state other code reads through static fields:
 * storage paths under the external files directory, two MyLog instances, notifications, database,
 * navigation, encryption and the version name. onCreate fills these in a fixed order and starts
 * text-to-speech; the asynchronous onInit callback then copies assets, builds a SoundPool, applies
 * per-message sound settings from messages.nca to MyMessage and registers earcons with the TTS
 * engine. The Sound and MyMessage enums hold the resulting sound ids, file paths and earcon names,
 * and MyMessage also carries resource text with ?n placeholders.
 */
package sk.quadevio.android.nca;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import sk.quadevio.android.nca.domain.Navigation;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.service.db.DatabaseHelper;
import sk.quadevio.encryption.Encryption;

public class MyApp extends Application implements TextToSpeech.OnInitListener {

	/**
	 * Subdirectory names ending in a slash; DIRECTORY_LOG and DIRECTORY_SOUNDS are appended to
	 * PATH_APP_DIR here, giving for example <external files dir>/nca/log/.
	 */
	public static final String DIRECTORY_LOG = "log/";
	public static final String DIRECTORY_DATA = "data/";
	public static final String DIRECTORY_SOUNDS = "sounds/";

	/**
	 * Intent action strings for broadcasts between components; MsgXmlParser sends
	 * APP_EVENT_FORCE_LOGOUT through LocalBroadcastManager with a stop_imediatelly extra.
	 */
	public static final String APP_EVENT_EVENT = "sk.quadevio.nca.messages.Event";

	public static final String APP_EVENT_NEW_MESSAGE = "sk.quadevio.nca.messages.NewMessage";
	public static final String APP_EVENT_SENT_MESSAGE_RECEIVED = "sk.quadevio.nca.messages.SentMessageReceived";

	public static final String APP_EVENT_JOB_ACCEPTED = "sk.quadevio.nca.messages.JobAccepted";
	public static final String APP_EVENT_JOB_RESERVED = "sk.quadevio.nca.messages.JobReserved";
	public static final String APP_EVENT_JOB_CANCELED = "sk.quadevio.nca.messages.JobCanceled";

	public static final String APP_EVENT_ORDER_ACCEPTED = "sk.quadevio.nca.messages.OrderAccepted";
	public static final String APP_EVENT_ORDER_RESERVED = "sk.quadevio.nca.messages.OrderReserved";
	public static final String APP_EVENT_ORDER_CANCELED = "sk.quadevio.nca.messages.OrderCanceled";
	public static final String APP_EVENT_ORDERS_DELETED = "sk.quadevio.nca.messages.OrdersDeleted";
	public static final String APP_EVENT_STAND_REJECT_JOB = "sk.quadevio.nca.messages.StandRejectJob";

	public static final String APP_EVENT_FORCE_LOGOUT = "sk.quadevio.nca.messages.ForceLogout";
	public static final String APP_EVENT_CALL_RECEIVED = "sk.quadevio.android.nca.CALL_RECEIVED";

	public static final String EXTERNAL_APP_EVENT_CUSTOMER_PAYMENT = "sk.quadevio.android.nca.CUSTOMER_PAYMENT";
	public static final String EXTERNAL_APP_EVENT_CUSTOMER_GOTON = "sk.quadevio.android.nca.CUSTOMER_GOTON";
	public static final String APP_EVENT_CALL_JOB_RESULT = "sk.quadevio.android.nca.CALL_JOB_RESULT";

	public static final String APP_EVENT_UPDATE_CARS_LIST = "sk.quadevio.nca.messages.UpdatCarsListEvent";
	public static final String APP_EVENT_UPDATE_DRIVERS_LIST = "sk.quadevio.nca.messages.UpdateDriversListEvent";
	public static final String APP_EVENT_UPDATE_ONLINE_DISPATCHERS = "sk.quadevio.nca.messages.UpdateOnlineDispatchersEvent";

	public static final String APP_EVENT_SERVER_TIME_UPDATED = "sk.quadevio.nca.messages.ServerTimeUpdated";

	public static final String APP_EVENT_DEVICE_NOT_ACCEPTED = "sk.quadevio.nca.messages.DeviceNotAccepted";
	public static final String APP_EVENT_DEVICE_ACCEPTED = "sk.quadevio.nca.messages.DeviceAccepted";
	public static final String APP_EVENT_NEW_JOB = "sk.quadevio.nca.messages.NewJob";
	public static final String APP_EVENT_LOGIN_SUCCESFUL = "sk.quadevio.nca.messages.LoginSuccesfulEvent";
	public static final String APP_EVENT_UPDATE_STANDS = "sk.quadevio.nca.messages.UpdateStands";
	public static final String APP_EVENT_ORDER_ON_STAND = "sk.quadevio.nca.messages.OrderOnStand";
	public static final String APP_EVENT_NEW_ORDERS = "sk.quadevio.nca.messages.NewOrders";
	public static final String APP_EVENT_NEW_ORDER = "sk.quadevio.nca.messages.NewOrder";
	public static final String APP_EVENT_RECREATE = "sk.quadevio.android.nca.RECREATE";
	public static final String APP_EVENT_NEW_LOG_MESSAGE = "sk.quadevio.nca.messages.NewLogMessage";
	public static final String APP_EVENT_POSITION_STATUS = "sk.quadevio.nca.messages.PositionStatus";

	/**
	 * Set in onCreate, so they are null until then; PATH_APP_DIR ends in /nca/ and every path
	 * built on it relies on that trailing slash.
	 */
	public static String PATH_APP_DIR;
	public static String PATH_DOWNLOADS;
	/**
	 * Kept relative, e.g. data/answers, without the PATH_APP_DIR prefix.
	 */
	public static String FILE_ANSWERS;
	public static String FILE_TEMPLATES;

	public static final String BACKUP_CONFIG_FILE = "backup.cfg";

	public static MyNotificationHelper mNotificationHelper;

	public static final int NOTIFICATION_NEW_MESSAGE = 1;
	public static final int PERMISSION_LEVEL_USER = 0;
	public static final int PERMISSION_LEVEL_ADMIN_1 = 1;
	public static final int PERMISSION_LEVEL_ADMIN_2 = 2;

	public static long mTimeCorrection;
	public static int mPermissionLevel;

	public static Encryption mEncryption;
	public static MyLog mLog;
	public static MyLog mLogConn;

	/**
	 * Set as the first step of onCreate, so getInstance returns null before the application object
	 * is created.
	 */
	private static MyApp instance;

	/**
	 * Volatile since onInit may clear it to null after a failed start; readers should check for
	 * null.
	 */
	public static volatile TextToSpeech mTTS;

	public static Context mContext;

	public static Navigation mNavigation;

	public static DatabaseHelper mDbHelper;

	public static String VersionName;

	/**
	 * Built in onInit only after TTS starts successfully, so it stays null if TTS fails;
	 * MyMessage.parse loads into it.
	 */
	public static SoundPool mSoundPool;

	// blikanie
	public AlphaAnimation blinkAnimation;

	public static MyApp getInstance() {
		return instance;
	}

	/**
	 * Loads a sound file into the given pool at priority 1 and returns the pool's id, or logs a
	 * warning and returns -1 if the file is absent; callers treat -1 as no sound.
	 */
	public static int loadSound(String filepath, SoundPool soundPool) {
		if (new File(filepath).exists()) {
			return soundPool.load(filepath, 1);
		} else {
			MyApp.mLog.writeln("Subor " + filepath + " neexistuje", MyLog.WARNING);
		}

		return -1;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before anything else so other code reaching getInstance during startup sees this
		// object.
		instance = this;

		// The directory's string form has no trailing slash, hence the leading one; paths must be
		// set before the log cleanup task and the sound paths use them.
		PATH_APP_DIR = this.getExternalFilesDir(null) + "/nca/";
		PATH_DOWNLOADS = PATH_APP_DIR + "downloads/";

		FILE_ANSWERS = MyApp.DIRECTORY_DATA + "answers";
		FILE_TEMPLATES = MyApp.DIRECTORY_DATA + "templates";

		// mContext must be set before the MyMessage enum is first loaded, because its constructors
		// read string resources through it.
		mContext = getApplicationContext();

		// The main log is created before createTTS below because onInit writes to it.
		mLog = new MyLog("html");

		// Text to Speech
		createTTS();

		createAnims();

		// zmazat udaje v adresari log
		DeleteLogsAsyncTask task = new DeleteLogsAsyncTask();
		// Old log files are removed on a background thread while startup continues.
		task.execute();

		mLogConn = new MyLog("txt");

		mNotificationHelper = new MyNotificationHelper();

		// otvorenie databazy
		mDbHelper = new DatabaseHelper(mContext);

		// navigation
		mNavigation = new Navigation();

		// inicializacia sifrovania
		mEncryption = new Encryption(MyAppUtils.getServerTime());
		// A failed decrypt is only logged; startup goes on with mEncryption still set.
		try {
			mEncryption.decrypt(MyAppUtils.getIMEI(), MyAppUtils.getLicenseKey());
		} catch (Exception e) {
			mLog.writeln(e.getMessage(), MyLog.ERROR);
		}

		//version info
		try {
			// If the package lookup fails, VersionName stays null.
			VersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mLog.writeln("Aplikacia spustena", MyLog.NOTE);

		//pridame informacie o verzii sdk a android
		mLog.writeln("Verzia SDK:" + android.os.Build.VERSION.SDK_INT + ", android:" + android.os.Build.VERSION.RELEASE, MyLog.NOTE);

		//pridame infrmacie o modely telefon
		mLog.writeln("Telefon:" + android.os.Build.MANUFACTURER + ", model:" + android.os.Build.MODEL, MyLog.NOTE);
	}

	public void createTTS() {
		// Passing this as the listener routes the engine's start result to onInit.
		mTTS = new TextToSpeech(this, this);
	}

	private void initializeMessages() {
		ArrayList<String> imported = MyAppUtils.loadListFromSdCard(DIRECTORY_DATA + "messages.nca", false, "*");

		for (MyMessage value : MyMessage.values()) {
			loop: for (String line : imported) {
				String[] values = line.split("\\|");
				// Spaces around the id are trimmed before it is compared with the enum id.
				if (values.length > 0 && Integer.valueOf(values[0].trim()) == value.id) {
					value.parse(values);
					// Stops at the first match, so a later duplicate id in the file is ignored.
					break loop;
				}
			}
		}
	}

	@Override
	public final void onInit(int status) {
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		if (status == TextToSpeech.SUCCESS && mTTS != null) {
			// use the default locale as the TTS language
			int result = mTTS.setLanguage(Locale.getDefault());
			// tts does not support the set laguage/ missing files
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// An unsupported default language is only logged; initialization continues.
				MyApp.mLog.writeln("TTS " + Locale.getDefault().getISO3Country() + " nie je podporovane.", MyLog.DEBUG);
			}

			// Asset copying, SoundPool creation, message parsing and earcon registration run in
			// this order, and only when TTS started: createSoundPool and parse load only files
			// that already exist, and parse needs mSoundPool.
			mLog.writeln("Inicializujem zvuky aplikacie", MyLog.DEBUG);

			// skopirovanie assets
			MyAppUtils.copyAssets(MyApp.DIRECTORY_DATA, "nca");
			MyAppUtils.copyAssets(MyApp.DIRECTORY_DATA, "txt");
			MyAppUtils.copyAssets(MyApp.DIRECTORY_SOUNDS, "mp3");
			MyAppUtils.copyAssets(MyApp.DIRECTORY_SOUNDS + "slk", "mp3");
			MyAppUtils.copyAssets(MyApp.DIRECTORY_SOUNDS + "eng", "mp3");

			// Do startup initialization, open and prepare SoundPool instance
			mSoundPool = createSoundPool();

			// Must follow createSoundPool because MyMessage.parse loads into mSoundPool.
			initializeMessages();

			// Only entries whose file was found have a non-null earcon, so only they are
			// registered with TTS, under their bracketed name such as [bell.mp3].
			for (Sound sound : Sound.values()) {
				if (sound.getEarcon() != null) {
					mTTS.addEarcon(sound.getEarcon(), sound.getFilePath());
				}
			}
			for (MyMessage sound : MyMessage.values()) {
				if (sound.getEarcon() != null) {
					mTTS.addEarcon(sound.getEarcon(), sound.getFilePath());
				}
			}
		} else if (status == TextToSpeech.ERROR) {
			// After a failed start mTTS is null, and mSoundPool and the message sounds stay unset.
			mTTS = null;

			mLog.writeln("Nepodarilo sa inicializovat Text-To-Speech", MyLog.ERROR);
		}
	}

	private void createAnims() {
		// Fades from 5% to full opacity over 1000 ms after a 20 ms delay, then reverses and
		// repeats forever, so one full blink cycle lasts two seconds.
		this.blinkAnimation = new AlphaAnimation(0.05f, 1.0f);
		this.blinkAnimation.setDuration(1000);
		this.blinkAnimation.setStartOffset(20);
		this.blinkAnimation.setRepeatMode(Animation.REVERSE);
		this.blinkAnimation.setRepeatCount(Animation.INFINITE);
	}

	private SoundPool createSoundPool() {
		// Up to 10 streams can play at once, on the music stream.
		SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		for (Sound sound : Sound.values()) {
			sound.soundId = loadSound(sound.filePath, soundPool);
			// Only sounds that loaded get an earcon, e.g. bell.mp3 becomes [bell.mp3]; failed
			// loads keep soundId -1 and a null earcon.
			if (sound.soundId > -1) {
				sound.earcon = "[" + sound.fileName + "]";
			}
		}

		return soundPool;
	}

	/**
	 * Built-in sounds with fixed file names; the flag says whether the file sits in a per-language
	 * subfolder.
	 */
	public static enum Sound implements ISound {
		BELL("bell.mp3", false),
		BEEP("beep.mp3", false),
		BACKGROUND("background.mp3", false),
		LOGIN("login.mp3", true),
		LOGIN_DENIED("login_denied.mp3", true),
		LOGOUT("logout.mp3", true),
		NEW_JOB("new_job.mp3", true),
		NEW_ORDER("new_order.mp3", true),
		ORDERS_REFRESH("orders_refresh.mp3", true),
		NEW_MESSAGE("new_message.mp3", true);

		private final String fileName;
		private final boolean localized;
		private String filePath, earcon = null;
		private int soundId = -1;

		Sound(String fileName, boolean localized) {
			this.fileName = fileName;
			this.localized = localized;
			// The path is fixed when the enum class is first loaded, using PATH_APP_DIR and the
			// default locale at that moment; e.g. with an English locale LOGIN resolves to
			// .../nca/sounds/eng/login.mp3.
			filePath = PATH_APP_DIR + DIRECTORY_SOUNDS;
			if (localized) {
				filePath += Locale.getDefault().getISO3Language() + "/";
			}
			filePath += fileName;
		}

		public boolean isLocalized() {
			return localized;
		}

		@Override
		public int getSoundId() {
			return soundId;
		}

		@Override
		public String getEarcon() {
			return earcon;
		}

		public String getFilePath() {
			return filePath;
		}
	}

	/**
	 * Numbered app messages whose ids match the first field of messages.nca lines; each carries
	 * resource text plus optional sound settings filled in by parse.
	 */
	public static enum MyMessage implements ISound, Serializable {

		/**
		 * MESSAGE_DEFAULT has no resource id, so its text stays empty until setMessage.
		 */
		MESSAGE_DEFAULT(0),
		MESSAGE_2(2, R.string.sd_card_not_mounted),
		MESSAGE_3(3, R.string.job_is_accepted),
		MESSAGE_4(4, R.string.job_is_reserved),
		MESSAGE_5(5, R.string.job_is_canceled),
		MESSAGE_6(6, R.string.active_job_canceled),
		MESSAGE_7(7, R.string.order_is_accepted),
		MESSAGE_8(8, R.string.order_is_reserved),
		MESSAGE_9(9, R.string.order_is_canceled),
		MESSAGE_10(10, R.string.done),
		MESSAGE_11(11, R.string.wait_please),
		MESSAGE_12(12, R.string.connecting),
		MESSAGE_13(13, R.string.driver_already_loggedin),
		MESSAGE_14(14, R.string.message_is_empty),
		MESSAGE_15(15, R.string.sent),
		MESSAGE_16(16, R.string.unsent),
		MESSAGE_17(17, R.string.select_dispatcher),
		MESSAGE_18(18, R.string.message_is_empty),
		MESSAGE_19(19, R.string.ok),
		MESSAGE_20(20, R.string.invalid_input),
		MESSAGE_21(21, R.string.wrong_password),
		MESSAGE_22(22, R.string.passenger_boarded),
		MESSAGE_23(23, R.string.network_disconnected),
		MESSAGE_24(24, R.string.delivered_to_dispatcher),
		MESSAGE_25(25, R.string.message_sent),
		MESSAGE_26(26, R.string.ride_start),
		MESSAGE_27(27, R.string.ride_stop),
		MESSAGE_28(28, R.string.job_is_rejected),
		MESSAGE_29(29, R.string.drivers_list_updated),
		MESSAGE_30(30, R.string.cars_list_updated),
		;

		private final int id;
		/**
		 * These defaults mean no sound, no looping and no delay until parse finds a matching line.
		 */
		private int soundId = -1, loop = 0, delay = 0, resId;
		private String message = "", fileName, filePath, earcon = null;
		private boolean localized = false;

		private MyMessage(int id) {
			this.id = id;
		}

		private MyMessage(int id, int text) {
			this.id = id;
			this.resId = text;
			// Reads the resource through mContext, so the enum must not be touched before onCreate
			// sets it.
			this.message = mContext.getText(resId).toString();
		}

		/**
		 * Rebuilds the text from the resource each time, then replaces ?1, ?2 and so on with the
		 * array items in order; e.g. "Car ?1 at ?2" with {"12", "Main"} gives "Car 12 at Main". A
		 * null array leaves the plain resource text.
		 */
		public void setParams(String[] text) {
			message = mContext.getText(resId).toString();
			if (text != null) {
				for (int i = 0; i < text.length;) {
					// ++i runs before text[i - 1] is read, so placeholder ?1 takes text[0].
					message = message.replace("?" + (++i), text[i - 1]);
				}
			}
		}

		@Override
		public int getSoundId() {
			return soundId;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getLoop() {
			return loop;
		}

		public int getDelay() {
			return delay;
		}

		@Override
		public String getEarcon() {
			return earcon;
		}

		public String getFilePath() {
			return filePath;
		}

		/**
		 * values[1] is the file name and values[2] holds localized;loop;delay separated by
		 * semicolons; missing parts keep their current values. The sound path is then built like
		 * Sound's, and the earcon and soundId are set only if that file exists.
		 */
		public void parse(String[] values) {
			if (values.length > 1) {
				this.fileName = values[1];
			}
			if (values.length > 2) {
				String[] params = values[2].split(";");
				// Any text other than true, ignoring case and surrounding spaces, turns
				// localization off.
				if (params.length > 0)
					localized = params[0].trim().equalsIgnoreCase("true");
				if (params.length > 1)
					this.loop = Integer.valueOf(params[1]);
				if (params.length > 2)
					this.delay = Integer.valueOf(params[2]);
			}
			filePath = PATH_APP_DIR + DIRECTORY_SOUNDS;
			if (localized) {
				filePath += Locale.getDefault().getISO3Language() + "/";
			}
			filePath += fileName;
			// Checking existence here keeps the earcon null for a missing file, so onInit skips it
			// when registering earcons.
			if (new File(filePath).exists()) {
				this.earcon = "[" + fileName + "]";
				this.soundId = loadSound(filePath, mSoundPool);
			} else {
				MyApp.mLog.writeln("Subor " + filePath + " neexistuje", MyLog.WARNING);
			}
		}
	};
}

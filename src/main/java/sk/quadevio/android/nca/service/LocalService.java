/*
 * Keeps one TCP connection to a dispatch server open for the driver app, sending position and
 * status messages and acting on the server's replies. A connect starts in connectServer, which
 * runs ConnectionTask to open the socket off the main thread. On success, startCommunication
 * builds the reader and writer, starts IncomingThread and sends the start message. Outgoing text
 * either goes into one of two buffer managers or is written at once by SendMessageTask with a '$'
 * terminator. IncomingThread splits '$'-terminated frames, parses them and runs their actions, and
 * on any read failure calls closeCommunicationSocket, which may schedule a reconnect. The static
 * mSocket, the flags and several main-looper timers (last position, keep-alive, PingChecker,
 * ConnectionChecker) are shared across all of these paths.
 */
package sk.quadevio.android.nca.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import sk.quadevio.android.nca.IOnSendMessageListener;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.MyDialog;
import sk.quadevio.android.nca.MyToast;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.UploadFileAsyncTask;
import sk.quadevio.android.nca.domain.Ride;
import sk.quadevio.android.nca.domain.Stand;
import sk.quadevio.android.nca.messages.ISocketMessage;
import sk.quadevio.android.nca.messages.IncomingMessageUtils;
import sk.quadevio.android.nca.messages.OutgoingMessageUtils;

public class LocalService extends Service {
	
	/**
	 * Bundle keys and action codes read by mConnectionHandler: under ACTION, 2 shows a permanent
	 * notification plus a toast and ACTION_TOAST (3) only a toast, and in both cases the
	 * MyApp.MyMessage is read from MESSAGE.
	 */
	public static final String ACTION = "action";
	public static final int ACTION_TOAST = 3;
	public static final String MESSAGE = "message";
	
	/**
	 * Action strings for local broadcasts; the prebuilt INTENT_* constants below wrap the server
	 * ones so senders reuse the same Intent objects.
	 */
	public static final String APP_EVENT_PROVIDERS_DISABLED = "sk.quadevio.nca.service.ProvidersDisabled";
	public static final String APP_EVENT_SERVER_CONNECTED = "sk.quadevio.nca.service.ServerConnectedEvent";
	public static final String APP_EVENT_SERVER_DISCONNECTED = "sk.quadevio.nca.service.ServerDisconnectedEvent";
	public static final String APP_EVENT_WARNING_SERVER_DISCONNECTED = "sk.quadevio.nca.service.WarningServerDisconnectedEvent";
	
	// connection
	private static Socket mSocket = null;		
	/**
	 * The static mSocket above is the only connection flag: null means disconnected, and
	 * isServerConnected tests nothing else. These streams are set in startCommunication and nulled
	 * in closeCommunicationSocket; IncomingThread loops only while mDataIn is non-null, so nulling
	 * it ends the reader after its current read.
	 */
	private BufferedReader mDataIn;
	private BufferedWriter mDataOut;
    private ConnectionTask mServerConnTask;
    private IncomingThread mIncomingThread;
    
    /**
     * Tells closeCommunicationSocket what to do after closing: nothing, reconnect to the saved
     * server, or switch to the other of the two servers first.
     */
    public enum RECCONECT_TYPE {
    	NO_RECONNECT,
    	RECONNECT_TO_LAST_SERVER,
    	RECONNECT_TO_ANOTHER_SERVER
    };
	
	/**
	 * Both are created in onCreate and nulled in onDestroy; sendMessage with immediatelySend
	 * checks the messages buffer first, then the positions buffer, and queues the text in
	 * whichever one registers its prefix.
	 */
	private AbstractBufferManager mBufferPositions;
	private AbstractBufferManager mBufferMessages;
	public static Ride mRide;
	
	// state
	// ------------
	public static boolean isServiceRunning = false;
	/**
	 * isServiceRunning (static, above) is set in onCreate and cleared first in onDestroy, and the
	 * connect and reconnect paths return early when it is false. isDeviceAccepted is reset on
	 * every socket close. isConnectionInProgress spans a ConnectionTask from onPreExecute to
	 * onPostExecute and blocks a second connect. isShutdownGPRSinProgress blocks connects and
	 * makes PingChecker retry every 5 s.
	 */
	private static boolean isDeviceAccepted = false;
	private boolean isConnectionInProgress = false;
	private boolean isShutdownGPRSinProgress = false;
	private Stand activeStand;
	// position
	public LocationManager mLocationManager;
	/**
	 * Created in onCreate but only registered with mLocationManager in onLogin, when the location
	 * permission is granted.
	 */
	public MyLocationListener mLocationListener;
	private int statusPosition = POS_STATUS_STAND_OUT;
	
	public static final int CAR_STATUS_FREE = 1;
	public static final int CAR_STATUS_BUSY = 2;
	/**
	 * Started in onCreate and nulled in onDestroy; connectServer treats a null mPingChecker as a
	 * stopped service.
	 */
	private PingChecker mPingChecker;
	public static final int POS_STATUS_STAND_IN = 1;
	public static final int POS_STATUS_STAND_OUT = 2;
	
	// TIME INTERVALS
	private final static int LAST_POSITION_INTERVAL  = 60 * 1000;
	/**
	 * Both intervals are in milliseconds: 60 s for the last-position resend and 15 s for
	 * keep-alive.
	 */
	private final static int KEEP_ALIVE_INTERVAL = 15 * 1000; // klasicky keep alive
	/**
	 * Runs on the main looper, so code on other threads can post a Message to it to show toasts
	 * and notifications. Other ACTION values are ignored.
	 */
	public Handler mConnectionHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			// 2 = upozornenie (notifikacia + toast)
			if(msg.getData().getInt(ACTION) == 2){
				final MyApp.MyMessage myMessage = (MyApp.MyMessage) msg.getData().getSerializable(MESSAGE);
				MyApp.mNotificationHelper.showPermanentNotification(0,
						myMessage.getMessage(), false);
				MyToast.makeText(getApplicationContext(), myMessage).show();
			} else if(msg.getData().getInt(ACTION) == ACTION_TOAST){
				final MyApp.MyMessage myMessage = (MyApp.MyMessage) msg.getData().getSerializable(MESSAGE);
				MyToast.makeText(getApplicationContext(), myMessage).show();
			}
		};
	};		

    /**
     * Reacts to changes of the data network state.
     */
    private BroadcastReceiver receiverNetworkInfo = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires on CONNECTIVITY_ACTION. A missing NetworkInfo counts as "network off", so it
			// closes the socket without a reconnect and broadcasts the disconnect.
			if(intent.getExtras() != null) {
				boolean bNetworkIsOn = false;
				
				NetworkInfo ni = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
				if(ni != null) {
					MyApp.mLog.writeln("Zmena stavu siete na: " + ni.getState(), MyLog.DEBUG);
					bNetworkIsOn = (ni.getState() == NetworkInfo.State.CONNECTED);
					// A network that is still CONNECTING is ignored; a later CONNECTED or
					// DISCONNECTED broadcast decides what happens.
					if(ni.getState() == NetworkInfo.State.CONNECTING) { // netreba otravovat, cakame na pripojenie
						return;
					}
				} else {
					MyApp.mLog.writeln("Zmena stavu siete na: NEZNAMY", MyLog.DEBUG);
				}

				if(bNetworkIsOn) {
					MyApp.mLog.writeln("Datova siet je dostupna (" + ni.getTypeName() + ")", MyLog.DEBUG);
					MyApp.mNotificationHelper.showPermanentNotification(0, 
							getText(R.string.network_connected) + " (" + ni.getTypeName() + ")", false);
					connectServer();
				} else {
					closeCommunicationSocket(RECCONECT_TYPE.NO_RECONNECT);
					MyApp.mLog.writeln("Datova siet nie je dostupna", MyLog.WARNING);
					MyApp.mNotificationHelper.showPermanentNotification(0, 
							getText(R.string.network_disconnected), false);
					LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_DISCONNECTED);
				}
			}
		}
	};
	
	/**
	 * Runs when the server accepts the device: it restarts the message buffer after 1000 ms (only
	 * for a logged-in driver) and the position buffer after 500 ms, and stops the
	 * disconnect-warning timer because the server is answering.
	 */
	private BroadcastReceiver receiverDeviceAccepted = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(isLoggedIn()) {
				mBufferMessages.restart(1000L);
			}
			
			mBufferPositions.restart(500L);
			if(mConnectionChecker != null) {
				mConnectionChecker.stop();
			}
		}
	};
	
	private ConnectionChecker mConnectionChecker;
	
	
	private final IBinder mBinder = new LocalBinder();
	
	
	/**
	 * Every 60 s, when connected and logged in, it fills lastLocation from MyAppUtils.initLocation
	 * and queues it as a position message with its accuracy and age as log info. SendMessageTask
	 * pushes this task back by a full interval after every successful write, so it fires only
	 * after 60 s with no outgoing traffic.
	 */
	private final Runnable mLastPositionTask = new Runnable() {
        // A single Location object reused on each run and overwritten by initLocation, so no new
        // one is created per tick.
        private final Location lastLocation = new Location("me");
        
		@Override
		public void run() {
            if (isServerConnected() && isLoggedIn()) {
            	MyAppUtils.initLocation(0, lastLocation);
				long iAge = MyAppUtils.now() - lastLocation.getTime();
				String sInfo = "(posledna pozicia:" + lastLocation.getAccuracy() + "m) " + MyAppUtils.getAge(iAge);
				sendMessage(OutgoingMessageUtils.getMessagePosition(lastLocation), true, sInfo, null);
				mHandler.postDelayed(this, LAST_POSITION_INTERVAL);
            } else {
            	mHandler.postDelayed(this, LAST_POSITION_INTERVAL);
            }
		}
    };
    
    /**
     * Sent directly (not buffered) every 15 s while a socket exists; it reschedules itself even
     * when disconnected, so it resumes by itself after a reconnect.
     */
    private final Runnable mKeepAliveTask = new Runnable() {
        
        @Override
        public void run() {
            if (isServerConnected()) {
            	sendMessage(OutgoingMessageUtils.getMessageKeepAlive(), false);
            }
            mHandler.postDelayed(this, KEEP_ALIVE_INTERVAL);
        }
    };

	/**
	 * A static main-looper handler shared by the two periodic tasks and by SendMessageTask;
	 * onDestroy removes both periodic tasks from it.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper());

	public static final Intent INTENT_SERVER_DISCONNECTED = new Intent(APP_EVENT_SERVER_DISCONNECTED);
	public static final Intent INTENT_SERVER_CONNECTED = new Intent(APP_EVENT_SERVER_CONNECTED);
	public static final Intent INTENT_WARNING_SERVER_DISCONNECTED = new Intent(APP_EVENT_WARNING_SERVER_DISCONNECTED);
	
	/**
	 * This is a static synchronized method, so it locks LocalService.class rather than the service
	 * instance that the instance-level synchronized methods lock.
	 */
	public synchronized static boolean isServerConnected() {
		return mSocket != null;
	}
	
	/**
	 * Login state is persisted through MyAppUtils, so it survives a service restart; onCreate
	 * relies on this to log the driver back in.
	 */
	public static boolean isLoggedIn() {
		return MyAppUtils.isLoggedIn();
	}
	
	private static void setLoggedIn(boolean loggedIn) {
		Log.w("setLoggedIn", loggedIn ? "true" : "false");
		MyAppUtils.saveLoggedIn(loggedIn);
	}
	
	public static boolean isDeviceAccepted() {
		return isDeviceAccepted;
	}
	public static void setDeviceAccepted(boolean accepted) {
		isDeviceAccepted = accepted;
	}
	
	public static boolean isStopMode() {
		return MyAppUtils.isStopMode();
	}
	
	public void setStopMode(boolean value) {
		MyAppUtils.saveStopMode(value);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Returned by onBind, so clients in the same process get direct access to the running service
	 * object.
	 */
	public class LocalBinder extends Binder {
		public LocalService getService() {
			return LocalService.this;
		}
	}

	/**
	 * Buffers, ride, checkers and the location listener are built before the receivers are
	 * registered and the timers are posted, because the receivers call connectServer (which needs
	 * mPingChecker) and use the buffers.
	 */
	@Override
	public void onCreate() {
		setServiceRunning(true);
		mBufferPositions = new BufferManagerPositions(this);
		mBufferMessages = new BufferManagerMessages(this);
		mRide = new Ride(this);
		mConnectionChecker = new ConnectionChecker();
		mLocationListener = new MyLocationListener(this);
		mPingChecker = new PingChecker();
		
		mPingChecker.start();
		// network connected/disconnected
		registerReceiver(receiverNetworkInfo, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Local broadcast only; it is received from within this app's process, not from the
		// system.
		LocalBroadcastManager.getInstance(MyApp.mContext).registerReceiver(receiverDeviceAccepted, 
				 new IntentFilter("sk.quadevio.nca.messages.DeviceAccepted"));
		// The first last-position run comes 60 s after creation and the first keep-alive 15 s
		// after it.
		mHandler.postDelayed(mLastPositionTask, LAST_POSITION_INTERVAL);
		mHandler.postDelayed(mKeepAliveTask, KEEP_ALIVE_INTERVAL);
		
		MyApp.mLog.writeln("Sluzba spustena", MyLog.INFO);
		// If the main activity is flagged as running while the service is being created, the
		// previous run was not ended by the user. The service then saves logcat, uploads logs if
		// enabled, logs the stored driver and car back in, and opens the main screen with
		// login=false and a crash warning.
		if(MyAppUtils.isMainActivityRunning()) {
			MyApp.mLog.saveLogCat();
			if(MyAppUtils.isFtpLogUploadOn()) {
				new UploadFileAsyncTask().execute();
			}
			MyApp.mLog.writeln("Aplikacia nebola ukoncena uzivatelom", MyLog.ERROR);
			// prihlas vodica s polohou
			onLogin(MyAppUtils.getLoggedInDriver(), MyAppUtils.getLoggedInCar(), 
					MyAppUtils.getLoggedInDriverName(), MyAppUtils.getLoggedInCarName());
			
			Intent mainIntent = MyAppUtils.getMainIntent();
			mainIntent.putExtra("login", false);
			mainIntent.putExtra("extra_message", getText(R.string.application_crash));
			mainIntent.putExtra("extra_message_type", MyDialog.TYPE_WARNING);
	        startActivity(mainIntent);
		}
	}
	
	private void setServiceRunning(boolean isServiceRunning) {
		LocalService.isServiceRunning = isServiceRunning;
	}

	/**
	 * Persists the login and driver/car data first, then starts location updates (GPS always,
	 * NETWORK only when its provider is enabled, both with a 0 ms, 1 m minimum) and restarts the
	 * buffers for a logged-in driver.
	 */
	public void onLogin(long driver, long car, String sDriver, String sCar) {
		setLoggedIn(true);
		
		MyAppUtils.saveLoginPreferences(driver, car, sDriver, sCar);
		
		// position
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Without fine location permission no updates are requested, but the login and buffer
		// restart still happen.
		if(MyAppUtils.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					0L, 1.0F, mLocationListener);
			// Network
			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
						0L, 1.0F, mLocationListener);
			}
		}	
		// false here and true in onLogout's stop mode; the flag is passed on to the positions
		// buffer, which reads it itself.
		mBufferPositions.setAllDrivers(false);
		mBufferMessages.restart(1000L);
	}
	
	/**
	 * Clears the login, stops location updates, ends the ride or sends a final position, and
	 * leaves any stand. With backToMain the service stops itself and onDestroy does the rest.
	 * Otherwise it enters stop mode, where the position buffer keeps running with
	 * setAllDrivers(true).
	 */
	public void onLogout(boolean backToMain) {
		setLoggedIn(false);
		MyApp.mNotificationHelper.showPermanentNotification(0, 
				getText(R.string.user_logged_off), false);
		// remove location
		if(mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
		}
		// reset celej prevadzky
		if(mRide.isActive()) {
			// An active ride is stopped; only when there is none does a final "(logout)" position
			// go into the buffer from here.
			mRide.stop();
		} else {
			sendMessage(OutgoingMessageUtils.getMessagePosition(MyAppUtils.getLastLocation()), 
					true, "(logout)", null);
		}
		// poloha stanovisko (OUT)
		if(MyAppUtils.getStandId() > 0) {
			// A stand exit is queued only when a stand id above 0 is stored; the stored id is then
			// reset to 0 and the active stand cleared.
			sendMessage(OutgoingMessageUtils.getMessageStandExit(MyAppUtils.getStandId()), true);
		}
		setActiveStand(null);
		MyAppUtils.saveStandId(0L);

		if(backToMain) {
			stopSelf();
		} else {
			// stop mode
			setStopMode(true);
			mBufferPositions.setAllDrivers(true);
			mBufferPositions.restart(500L);
			
			// The logout message is queued only while connected; when offline the message buffer
			// is stopped instead of left retrying.
			if(isServerConnected()) {
				sendMessage(OutgoingMessageUtils.getMessageLogout(), true, "(logout)", null);
				mBufferMessages.restart(1000L);
			} else {
				mBufferMessages.stop();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
	
	@Override
	public void onDestroy() {
		// Clearing this first makes connectServer, startCommunication and the reconnect branch of
		// closeCommunicationSocket return early while the rest of the teardown runs.
		setServiceRunning(false);
		mHandler.removeCallbacks(mLastPositionTask);
		mHandler.removeCallbacks(mKeepAliveTask);
		
		Log.i("LocalService", "1. odregistrujem mIntentNetworkReceiver");
			unregisterReceiver(receiverNetworkInfo);
			receiverNetworkInfo = null;	
			
			LocalBroadcastManager.getInstance(MyApp.mContext).unregisterReceiver(receiverDeviceAccepted);
			receiverDeviceAccepted = null;
		
		if(mPingChecker != null) {
			mPingChecker.stop();
			mPingChecker = null;
		}
		
		if(mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager = null;
			mLocationListener = null;
		}
		if(mBufferPositions != null) {
			mBufferPositions.stop();
			mBufferPositions = null;
		}
		if(mBufferMessages != null) {
			mBufferMessages.stop();
			mBufferMessages = null;
		}
		
		Log.i("LocalService","2. zastavime vlakno mServerConnTask");
		// A connect attempt still running is cancelled with interrupt; a finished or pending task
		// is just dropped.
		if(mServerConnTask != null) {
			if(mServerConnTask.getStatus() == AsyncTask.Status.RUNNING) {
				mServerConnTask.cancel(true);
			}
		}
		mServerConnTask = null;
	
		Log.i("LocalService","3. zastavime vlakno mConnectionChecker");
		if(mConnectionChecker != null) {
			mConnectionChecker.stop();
		}
		mConnectionChecker = null;
		
		Log.i("LocalService","4. ukoncim socket,streami,vlakno");
		// The reader thread blocked in read gets an exception once the socket closes and then
		// calls closeCommunicationSocket with RECONNECT_TO_LAST_SERVER; that reconnect is skipped
		// because isServiceRunning is already false.
		closeCommunicationSocket(RECCONECT_TYPE.NO_RECONNECT);
		// Only the reference is dropped here; the thread itself ends on its own once its read
		// fails or mDataIn is null.
		if(mIncomingThread != null) {
			mIncomingThread = null;
		}
		MyApp.mDbHelper.close();
		// Mobile data is switched off at exit only when it is on and the setting asks for it.
		if(MyAppUtils.isDataNetworkOn() && MyAppUtils.isGprsOffAfterFinish()) {
			MyAppUtils.setDataNetworkEnabled(false, true);
		}

		MyApp.mLog.writeln("Cakam 5s", MyLog.DEBUG);
		// The wait runs on the main looper, so the screen does not freeze meanwhile.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A service started again meanwhile keeps the TTS and its notification.
				if(isServiceRunning)
					return;
				MyApp.mLog.writeln("TTS je zastavene", MyLog.DEBUG);
				if(MyApp.mTTS != null) {
					MyApp.mTTS.shutdown();
					MyApp.mTTS = null;
				}
				
				MyApp.mLog.writeln("Sluzba je zastavena", MyLog.DEBUG);
				MyApp.mNotificationHelper.showTemporaryNotification(0, getText(R.string.local_service_stopped), false);
			}
		}, 5000);
	}

	/**
	 * Called from ConnectionTask.onPostExecute on the main thread right after a successful
	 * connect. Any failure while building the streams or starting the reader drops the socket and
	 * switches to the other server.
	 */
	private synchronized void startCommunication() {
		if(!isServiceRunning)
			return;
		MyApp.mLog.writeln("ZACIATOK KOMUNIKACIE", MyLog.INFO);
		try {
			// Incoming bytes are decoded as UTF-8; the writer below is built without a charset.
			mDataIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
			mDataOut = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
			mIncomingThread = null;
			mIncomingThread = new IncomingThread();
			mIncomingThread.start();
			// reset zasobnika sprav
			BufferManagerMessages.clean();
			// posli uvodnu spravu (s vodicom, ked je prihlasany)
			if(isLoggedIn()) {
				// Sent directly rather than buffered; a logged-in driver's start message comes
				// from the stored login, otherwise driver and car ids 0 are sent.
				sendMessage(OutgoingMessageUtils.getMessageStart(), false);
			} else {
				sendMessage(OutgoingMessageUtils.getMessageStart(0L, 0L), false);
			}
			return;
		} catch (IOException e) {
			MyApp.mLog.writeln("startCommunication(1)" + e.getMessage(), MyLog.ERROR);
		} catch (Exception e) {
			MyApp.mLog.writeln("startCommunication(2)" + e.getMessage(), MyLog.ERROR);
		} 
		
		// Reached only when an exception skipped the return above.
		closeCommunicationSocket(RECCONECT_TYPE.RECONNECT_TO_ANOTHER_SERVER);
	}
	
	/**
	 * Two-argument form with no log info and no listener; true sends to a buffer, false sends
	 * directly.
	 */
	private Long sendMessage(String message, boolean rememberSend) {
		return sendMessage(message, rememberSend, null, null);
	}
	
	/**
	 * With immediatelySend true the text is queued in the buffer that registers its prefix, and
	 * the buffer's Long result is returned; an unregistered message is only logged and dropped,
	 * returning null. With false, SendMessageTask writes it now and returns null; the listener is
	 * used only on this direct path.
	 */
	public synchronized Long sendMessage(String message, boolean immediatelySend, String sInfo, IOnSendMessageListener onSendMessageListener){
		if(immediatelySend) {
			if(mBufferMessages != null && mBufferMessages.isRegisteredMessage(message)) {
				return mBufferMessages.addMessageToBuffer(message, sInfo);
			}else if(mBufferPositions != null && mBufferPositions.isRegisteredMessage(message)) {
				return mBufferPositions.addMessageToBuffer(message, sInfo);
			} else {
				MyApp.mLog.writeln("Sprava:" + IncomingMessageUtils.parsePrefix(message) 
							+ " nie je registrovana pre buffer!", MyLog.WARNING);
			}
		} else {
			new SendMessageTask(message, sInfo, onSendMessageListener).execute();
		}
		
		return null;
	}

	/**
	 * Clears device acceptance and the streams (which stops IncomingThread's loop), closes the
	 * socket and writes the last known location to the connection log. Then it optionally
	 * reconnects and, for a logged-in driver, starts the disconnect-warning timer.
	 */
	public synchronized void closeCommunicationSocket(RECCONECT_TYPE typeOfReconnection) {
		setDeviceAccepted(false);

		mDataIn = null;
		mDataOut = null;
		if(mSocket != null) {	
			try {
				mSocket.close();
				MyApp.mLog.writeln("Komunikacny socket je uspesne zatvoreny", MyLog.DEBUG);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				mSocket = null;
			}
			System.gc();
		}
		
		// Each close records the last latitude and longitude in the connection log that
		// PingChecker later uploads.
		MyApp.mLogConn.writeln(MyAppUtils.getLastLocation().getLatitude()
				+ "," + MyAppUtils.getLastLocation().getLongitude(), false);
		
		// A reconnect happens only while the service is running; NO_RECONNECT skips straight to
		// the warning timer.
		if (typeOfReconnection != RECCONECT_TYPE.NO_RECONNECT) {
			if (isServiceRunning) {
				MyApp.mNotificationHelper.showPermanentNotification(0,
						getText(R.string.server_disconnected), false);
				
					MyApp.mLog.writeln("Pokus o spojenie so serverom o 2s", MyLog.DEBUG);
					
					try {
						// wait releases this service's monitor for the 2 s, so other synchronized
						// methods can run during the pause. The thread that called the close is
						// held for that time.
						wait(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (typeOfReconnection == RECCONECT_TYPE.RECONNECT_TO_LAST_SERVER) {
						connectServer();
					} else if (typeOfReconnection == RECCONECT_TYPE.RECONNECT_TO_ANOTHER_SERVER) {
						connectToAnotherServer();
					}
			}
		}
		
		
		// ConnectionChecker.start returns when it is already running, so repeated closes do not
		// stack warning timers.
		if(isLoggedIn() && mConnectionChecker != null) {
			mConnectionChecker.start();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	// TIMERS
	class PingChecker implements Runnable {
		/**
		 * Runs every 15 s on the main looper. When no socket exists it runs PingAsyncTask and
		 * counts the failed tick, and on the third failure in a row it switches server and resets
		 * the count; other failures retry the saved server. Every 100th tick uploads the
		 * connection log instead.
		 */
		private final int INTERVAL = 15;
		private final Handler handler = new Handler(Looper.getMainLooper());

		private int iConnectionFailed = 0;
		private int iLogUploadCounter = 0;
		
		PingChecker() {
		}
		
		synchronized void start() {
			iLogUploadCounter = 0;
			handler.postDelayed(this, INTERVAL * 1000);
		}
		
		public void stop() {
			handler.removeCallbacks(this);
		}
		
		@Override
		public void run() {
			// Ticks 1 to 99 do the connection check; tick 100 goes to the upload branch. At 15 s a
			// tick, 100 ticks is 1500 s, the 25 minutes in the note.
			if(++iLogUploadCounter < 100) { // cca 25 minut
				// The upload counter has already been incremented, so these 5 s retries during a
				// GPRS shutdown also count toward the next upload.
				if(isShutdownGPRSinProgress) { // ak prebieha vypinanie GPRS, skus znova o 5s
					handler.postDelayed(this, 5000);
					return;
				}
				
				// A tick with a socket present resets the failure count, so only consecutive
				// failed ticks add up.
				if(!isServerConnected()) {
					new PingAsyncTask().execute();
					
					iConnectionFailed++;
					
					// Example: failed ticks 1 and 2 call connectServer; tick 3 calls
					// connectToAnotherServer and the count goes back to 0.
					if(iConnectionFailed == 3) {
						connectToAnotherServer();
						iConnectionFailed = 0;
					} else {
						connectServer();
					}
                } else {
                	iConnectionFailed = 0;
                }
				
				handler.postDelayed(this, INTERVAL * 1000);
			} else {
				// Prepares the current connection log, starts a new "txt" file for later entries
				// and uploads; checks resume 5 s later with the counter at 0.
				MyApp.mLogConn.prepareToSend();
				MyApp.mLogConn.createNewFile("txt");
				new UploadFileAsyncTask().execute();
				iLogUploadCounter = 0;
	            handler.postDelayed(this, 5000);
			}
		}
	}
	
	/**
	 * A disconnect-warning timer. After 1 minute without stop it broadcasts the warning, then
	 * repeats every 5 minutes until stop is called. The DeviceAccepted receiver and each processed
	 * batch of incoming data stop it; isRunning keeps start from scheduling it twice.
	 */
	class ConnectionChecker implements Runnable {
		private boolean isRunning;
		Handler handler;
		
		ConnectionChecker() {
			handler = new Handler(Looper.getMainLooper());
		}
		
		synchronized void start() {
			if(isRunning) {
				return;
			} else {
				// postDelayed returns false when the looper is quitting; only then does isRunning
				// stay false.
				if(handler.postDelayed(this, 1 * 60 * 1000)) {
					Log.w("ConnectionChcecker", "START 1 min");
					isRunning = true;
				}
			}
		}
		
		synchronized void stop() {
			if(!isRunning) {
				return;
			} else {
				Log.w("ConnectionChcecker", "STOP");
				handler.removeCallbacks(this);
				isRunning = false;
			}
		}
		
		@Override
		public void run() {
			// server disconnected warning
			LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_WARNING_SERVER_DISCONNECTED);
			
			// The run itself reschedules, so the warning keeps repeating until stop removes the
			// callback.
			if(handler.postDelayed(this, 5 * 60 * 1000)) { // 5 min
				Log.w("ConnectionChcecker", "START 5 min");
				isRunning = true;
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////
	
	// CONNECTION ASYNK TASK
	class ConnectionTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Target host and port for one connect attempt; a new task is made for each attempt,
		 * because an AsyncTask can run only once.
		 */
		int dstPort;
		String dstName;
		
		public ConnectionTask(String dstName, int dstPort) {
			this.dstName = dstName;
			this.dstPort = dstPort;
		}
		
		@Override
		protected void onPreExecute() {
			// Set on the main thread before the background connect starts and cleared in
			// onPostExecute, so connectServer and connectToAnotherServer refuse overlapping
			// attempts.
			isConnectionInProgress = true;
		}
		
		@Override
		protected void onPostExecute(Boolean isConnected) {
			// Runs on the main thread. On success it starts the streams and reader, then
			// broadcasts the connect; on failure it broadcasts the disconnect and, for a logged-in
			// driver, starts the warning timer.
			if(isConnected) {
				MyApp.mLog.writeln(dstName + ":" + dstPort + " je pripojene", MyLog.INFO);
				startCommunication();

				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_CONNECTED);
			} else {
				MyApp.mLog.writeln("Server nie je pripojeny", MyLog.WARNING);
				MyApp.mNotificationHelper.showPermanentNotification(0, 
						getText(R.string.server_disconnected), false);
				
				LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_DISCONNECTED);
				
				if(isLoggedIn() && mConnectionChecker != null) {
					mConnectionChecker.start();
				}
			}
			
			isConnectionInProgress = false;
		}
				
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				MyApp.mLog.writeln("Pripajam: " + dstName + ":" + dstPort, MyLog.DEBUG);
				MyApp.mNotificationHelper.showPermanentNotification(0, 
						getText(R.string.connecting) + ": " + dstName + ":" + dstPort, false);
				// mSocket is assigned before connect finishes, so isServerConnected already
				// reports true during the up to 10 s connect; every failure branch below sets it
				// back to null.
				mSocket = new Socket();
				mSocket.connect(new InetSocketAddress(dstName, dstPort), 10 * 1000);
				// A read that gets no data for 70 s throws in IncomingThread, ending the reader
				// and triggering a reconnect to the same server.
				mSocket.setSoTimeout(70 * 1000);
			} catch (SocketException e) {
				MyApp.mLog.writeln("ConnectionTask(SocketException): " + e.getMessage(), MyLog.ERROR);
				mSocket = null;
				return false;
			} catch (UnknownHostException e) {
				MyApp.mLog.writeln("ConnectionTask(UnknownHostException): " + e.getMessage(), MyLog.ERROR);
				mSocket = null;
				return false;
			} catch (IOException e) {
				MyApp.mLog.writeln("ConnectionTask(IOException): " + e.getMessage(), MyLog.ERROR);
				mSocket = null;
				return false;
			} catch (Exception e) {
				MyApp.mLog.writeln("ConnectionTask(Exception): " + e.getMessage(), MyLog.ERROR);
				mSocket = null;
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Writes one message on an AsyncTask worker thread and hands the result to the listener on the
	 * main thread.
	 */
	class SendMessageTask extends AsyncTask<Void, Void, Boolean> {
		String message;
		String sInfo;
		boolean toBuffer;
		IOnSendMessageListener onSendMessageListener;

		public SendMessageTask(String message, String sInfo, IOnSendMessageListener onSendMessageListener) {
			this.message = message;
			this.sInfo = sInfo;
			this.onSendMessageListener = onSendMessageListener;
		}
		
		@Override
		protected void onPreExecute() {}
		
		@Override
		protected void onPostExecute(Boolean sended) {
			if(onSendMessageListener != null) {
				onSendMessageListener.send(sended);
			}
		}
				
		@Override
		protected synchronized Boolean doInBackground(Void... params) {
			boolean sended = false;
			
			// When there is no socket or writer, the message is only logged as a warning and the
			// listener receives false.
			if (isServerConnected() && mDataOut != null) {
				try {
					// '$' ends each frame on the wire; IncomingThread splits server data on the
					// same character.
					mDataOut.write(message + "$");
					mDataOut.flush();
					MyApp.mLog.writeln(message + "$", MyLog.OUTPUT, sInfo);
					// Any successful write counts as recent traffic and pushes the periodic
					// last-position send back by a full 60 s.
					mHandler.removeCallbacks(mLastPositionTask);
					mHandler.postDelayed(mLastPositionTask, LAST_POSITION_INTERVAL);
					sended = true;
				} catch (Exception e) {
					// A write failure drops the socket and switches to the other server; this runs
					// on the task's worker thread, including the 2 s wait before reconnecting.
					closeCommunicationSocket(RECCONECT_TYPE.RECONNECT_TO_ANOTHER_SERVER);
					MyApp.mLog.writeln("sendMessage(Exception): " + e.getMessage(), MyLog.ERROR);
					MyApp.mNotificationHelper.showPermanentNotification(0, 
							getText(R.string.server_disconnected), false);
				}
			} else {
				MyApp.mLog.writeln("out: " + message + "$", MyLog.WARNING);
			}
			
			return sended;
		}
	}
	
	/**
	 * Reads server data, splits it into '$'-terminated messages and handles each in order: parse,
	 * skip a repeat of the last handled message, run its action, send its reply. It ends when a
	 * read throws or mDataIn is cleared, then closes the socket asking to reconnect to the same
	 * server.
	 */
	class IncomingThread extends Thread {
		private char[] buffer = new char[512];
		private final StringBuilder sb = new StringBuilder();
		private String sIncoming;
		private String[] messages;
		private ISocketMessage serverMessage;
		
		public IncomingThread() {
			super("Incoming thread");
		}
		
		@Override
		public void run() {
			MyApp.mLog.writeln("Komunikacne vlakno je spustene", MyLog.DEBUG);
			int iLength;
			
			// The loop ends on a read exception (socket closed or timed out) or when
			// closeCommunicationSocket nulls mDataIn.
			while (mDataIn != null) {
				sIncoming = "";
				sb.setLength(0);
				
				try {
					// citaj, kym neprijde znak $
					Arrays.fill(buffer, ' ');
					iLength = 1;
					while (buffer[iLength-1] != '$' && iLength != -1) {
						if(iLength == -1) {
							MyApp.mLog.writeln("iLength=-1", MyLog.WARNING);
						}
						iLength = mDataIn.read(buffer, 0, buffer.length);
						sb.append(buffer, 0, iLength);
					}
					
					sIncoming = sb.toString();
				} catch (IOException e) {
					MyApp.mLog.writeln("Komunikacne vlakno (IOException): "
							+ e.getMessage(), MyLog.ERROR);
					LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_DISCONNECTED);
					break;
				} catch (Exception e1) {
					MyApp.mLog.writeln("Komunikacne vlakno (Exception): "
							+ e1.getMessage(), MyLog.ERROR);
					// server je offline notifikacia
					LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(INTENT_SERVER_DISCONNECTED);
					break;
				} 
				
				if (mDataIn != null && sIncoming != null) {
					if (sIncoming.trim().isEmpty())
						continue;
					
					// The lookbehind split keeps each '$' on its message: "A$B$" becomes "A$" and
					// "B$".
					messages = sIncoming.split("(?<=[$])");
					
					for (String message : messages) {
						MyApp.mLog.writeln(message, MyLog.INPUT);
						// Returns null for a prefix the protocol does not know; such a message is
						// only logged.
						serverMessage = IncomingMessageUtils.getInstanceOfMessage(message);
						boolean isParsed;

						if (serverMessage != null) {
							isParsed = false;
							
							try {
								isParsed = serverMessage.parse(message);
							} catch (Exception e) {
								MyApp.mLog.writeln("Chyba pri analyzovani spravy!", MyLog.ERROR);
							}
							
							// A message IncomingMessageUtils reports as the last one seen is not
							// acted on again, but its reply is still sent in the else branch.
							if(isParsed && !IncomingMessageUtils.isLast(message)) {
								IncomingMessageUtils.addLastMessage(message);
								
								// Actions flagged for a task run on an AsyncTask background
								// thread, and the reply goes out without waiting for them. Others
								// run inline on this reader thread and reply only when action
								// returns true.
								if(serverMessage.doActionInTask()) {
									new ActionTask(serverMessage).execute();
									
									if(serverMessage.getReply() != null) {
										sendMessage(serverMessage.getReply(), false);
									}
								} else {
									if(serverMessage.action(LocalService.this) && serverMessage.getReply() != null) {
										sendMessage(serverMessage.getReply(), false);
									}
								}	
							} else {
								MyApp.mLog.writeln("Sprava nebola spracovana", MyLog.DEBUG);
								
								// Parse failures and repeated messages still send their reply when
								// the message has one.
								if(serverMessage.getReply() != null) {
									sendMessage(serverMessage.getReply(), false);
								}
							}
						} else {
							MyApp.mLog.writeln("Komunikacny protokol neobsahuje: " 
									+ IncomingMessageUtils.parsePrefix(message), MyLog.WARNING);
						}
					}
					
					// Any processed batch shows the server is alive, so the disconnect warning is
					// cancelled.
					if(mConnectionChecker != null) {
						mConnectionChecker.stop();
					}
				}
			}
			
			buffer = null;
			messages = null;
			serverMessage = null;
			sIncoming = null;
			
			MyApp.mLog.writeln("Komunikacne vlakno je uspesne zastavene", MyLog.DEBUG);
			// Also runs after an outside close with NO_RECONNECT; the reconnect that follows still
			// stops in connectServer when the data network is off or the service is stopped.
			closeCommunicationSocket(RECCONECT_TYPE.RECONNECT_TO_LAST_SERVER);
		}
		
		class ActionTask extends AsyncTask<Void, Void, Void> {
			ISocketMessage message;
	
			public ActionTask(ISocketMessage message) {
				this.message = message;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// The return value of action is ignored here, unlike the inline path.
				if(message != null) {
					message.action(LocalService.this);
				}
				
				return null;
			}		
		}
	}
    
	/**
	 * Does nothing while mobile data is off; otherwise connects to the server IP and port read
	 * from MyAppUtils.
	 */
	public void connectServer() {
		if(!(MyAppUtils.isDataNetworkOn())) {
			MyApp.mLog.writeln("Nepripajam sa na server, pretoze datova siet je vypnuta", false);
			return;
		}
		
		this.connectServer(MyAppUtils.getServerIp(), MyAppUtils.getServerPort());
	}
	
    private synchronized void connectServer(String serverName, int serverPort) {
    	// onDestroy clears mPingChecker: a destroyed service's reader thread does not reconnect
    	// while a new service runs
    	if(!isServiceRunning || mPingChecker == null || serverName == null)
    		return;
    	
		// Starts a connect only with no socket, no attempt in progress and no GPRS shutdown
		// running; any other state is only logged. A logged-in driver gets no "connecting"
		// notification here.
		if(mSocket == null && !isConnectionInProgress && !isShutdownGPRSinProgress()) {
			if(!isLoggedIn()) {
				MyApp.mNotificationHelper.showPermanentNotification(0, getText(R.string.connecting) 
						+ ": " + serverName + ":" + serverPort, false);
			}
			mServerConnTask = null;
			mServerConnTask = new ConnectionTask(serverName, serverPort);
			mServerConnTask.execute();
		} else {
			MyApp.mLog.writeln("Server sa nemeni|Stav pripajania:" + isConnectionInProgress 
					+ ",Stav vypinania GPRS:" + isShutdownGPRSinProgress(), false);
		}
    }
    
   	public void connectToAnotherServer() {
   		MyApp.mLog.writeln("Poziadavka o pripojenie na iny server", false);
   		if(!MyAppUtils.isDataNetworkOn()) {
			MyApp.mLog.writeln("Nepripajam sa na server, pretoze datova siet je vypnuta", false);
			return;
		}
		if(mSocket == null && !isConnectionInProgress && !isShutdownGPRSinProgress()) {
			// Server IDs alternate between two values: 0 becomes 1 and 1 becomes 2, which wraps to
			// 0. Any stored value of 1 or more ends at 0.
			int iServer = MyAppUtils.getServerID();
			iServer++;
			if(iServer > 1) { // ide o dva strediska
				iServer = 0;
			}
			MyApp.mLog.writeln("Zmenil som server ID na:" + iServer, false);
			MyAppUtils.saveServerID(iServer);
			// IP and port are read again after saving the new ID, and the private connectServer
			// still applies the service-running checks.
			connectServer(MyAppUtils.getServerIp(), MyAppUtils.getServerPort());
		} else {
			MyApp.mLog.writeln("Server sa nemeni|Stav pripajania:" + isConnectionInProgress 
					+ ",Stav vypinania GPRS:" + isShutdownGPRSinProgress(), false);
		}
    }
    
	public AbstractBufferManager getBufferPositions() {
		return mBufferPositions;
	}

	public AbstractBufferManager getBufferMessages() {
		return mBufferMessages;
	}
	
	public int getCarStatus() {
		// Free only when there is no job and the car is not marked busy; either one makes it busy.
		return (!MyAppUtils.hasJob() && !MyAppUtils.isCarBusy()) ? CAR_STATUS_FREE : CAR_STATUS_BUSY;
	}

	public int getPositionStatus() {
		return statusPosition;
	}
	
	public void setStatusPosition(int position) {
		this.statusPosition = position;
	}
	
	
	public Stand getActiveStand() {
		return activeStand;
	}
	
	public void setActiveStand(Stand activeStand) {
		this.activeStand = activeStand;
	}

	public boolean isShutdownGPRSinProgress() {
		return isShutdownGPRSinProgress;
	}

	public void setShutdownGPRSinProgress(boolean isShutdownGPRSinProgress) {
		this.isShutdownGPRSinProgress = isShutdownGPRSinProgress;
	}

}

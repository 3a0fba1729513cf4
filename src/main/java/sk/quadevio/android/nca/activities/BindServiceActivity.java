/*
 * Base activity that keeps LocalService bound while the screen is visible: it binds in onStart,
 * unbinds in onStop, and hands the bound service to subclasses through serviceWrapper. Subclasses
 * react through onServiceIsConnected and onRegisterReceivers, called in that order once the
 * service connects, and through onUnregisterReceivers in onStop and onDisconnectedService when the
 * connection drops. The window is set to show over the lock screen, dismiss the keyguard and keep
 * the screen on. Helpers set window brightness and lock or release the screen orientation.
 */
package sk.quadevio.android.nca.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import sk.quadevio.android.nca.IBindServiceActivity;
import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;
import sk.quadevio.android.nca.service.LocalService;
import sk.quadevio.android.nca.service.MyLog;
import sk.quadevio.android.nca.service.ServiceWrapper;

public class BindServiceActivity extends AppCompatActivity implements IBindServiceActivity {
	protected ServiceWrapper serviceWrapper;
	/**
	 * Read once in onCreate; lockScreenOrientation uses this stored value, not the current
	 * configuration.
	 */
	protected int mScreenOrientation;

	private DisplayMetrics mDisplayMetrics;
	/**
	 * Set by onRegisterReceivers and cleared in onStop, so onUnregisterReceivers runs only after a
	 * registration.
	 */
	private boolean hasRegisteredReceivers;
	/**
	 * A single main-thread handler, static and therefore shared by every instance of every
	 * subclass.
	 */
	protected static Handler mHandler = new Handler(Looper.getMainLooper());
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
		// The theme has to be set before super.onCreate, or the views inflated afterwards would
		// not use it.
		setTheme(MyAppUtils.isLightTheme() ? R.style.Light : R.style.Dark);
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();

		// Created before onStart binds, so the connection callback always has a wrapper to store
		// the service in.
		serviceWrapper = new ServiceWrapper();
		mScreenOrientation = getResources().getConfiguration().orientation;
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// While this activity is shown, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    @Override
    protected void onDestroy() {
		serviceWrapper = null;
		mDisplayMetrics = null;
		super.onDestroy();
    }

	@Override
	protected void onStart() {
		super.onStart();
		bindService();
	}

	@Override
	protected void onStop() {
		// Receivers are removed before the service is unbound.
		if (hasRegisteredReceivers)
			onUnregisterReceivers();
		hasRegisteredReceivers = false;
		unbindService();
		super.onStop();
	}

	/**
	 * Overrides must call super; otherwise the flag stays false and onStop skips
	 * onUnregisterReceivers.
	 */
	protected void onRegisterReceivers() {
		// takto poistim nutnost unregistrovat v prepise onUnregisterReceivers()
		hasRegisteredReceivers = true;
	}

	protected void onUnregisterReceivers() {
    }

	private void bindService() {
		bindService(new Intent(this, LocalService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {
			unbindService(mServiceConnection);
	}

	/**
	 * False before the connection callback has set the service and after onDestroy has cleared the
	 * wrapper.
	 */
	public boolean isServiceConnected() {
		return (serviceWrapper != null && serviceWrapper.getService() != null);
	}

	protected void onServiceIsConnected() {

	}

	protected void onDisconnectedService() {

	}

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is stored first so that both hooks called next can use it.
			serviceWrapper.setService(((LocalService.LocalBinder) service).getService());
			onServiceIsConnected();
			onRegisterReceivers();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
			MyApp.mLog.writeln("Spojenie so sluzbou zlyhalo", MyLog.WARNING);
			// The hook runs before the service is cleared, so subclasses can still reach it.
			// Android calls onServiceDisconnected only when the service's process is lost, not on
			// a normal unbindService.
			onDisconnectedService();
			serviceWrapper.setService(null);
        }
    };

	@Override
	public final void setBrightness(float v) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = v;
		getWindow().setAttributes(params);
	}

	@Override
	public DisplayMetrics getDisplayMetrics() {
		return mDisplayMetrics;
	}

	/**
	 * Pins the screen to its current physical orientation. Created in portrait and now at
	 * ROTATION_90, the result is reverse portrait; created in landscape and at ROTATION_270,
	 * reverse landscape; any other orientation value keeps the landscape default.
	 */
	protected void lockScreenOrientation() {
	    System.out.println("Screen orietation: " + getWindowManager().getDefaultDisplay().getRotation());
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int screenOrientaion = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		
		switch (mScreenOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
				screenOrientaion = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else
				screenOrientaion = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			
			break;

		case Configuration.ORIENTATION_LANDSCAPE:		
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
				screenOrientaion = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else
				screenOrientaion = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				
			break;
		
		default:
			break;
		}
		
		setRequestedOrientation(screenOrientaion);
	}

	protected void unlockScreenOrientation() {
		// Gives orientation back to the device sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}

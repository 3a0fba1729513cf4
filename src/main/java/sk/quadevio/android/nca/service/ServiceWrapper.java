/*
 * Null-safe front for a LocalService. Each method forwards to the held service, or to its location
 * listener or location manager, only when those are non-null. Without a service, calls do nothing
 * and queries fall back to null, false or -1, so callers can use the wrapper before a service is
 * given through the constructor or setService.
 */
package sk.quadevio.android.nca.service;

import android.Manifest;
import android.location.LocationManager;

import sk.quadevio.android.nca.IGpsDisplay;
import sk.quadevio.android.nca.IOnSendMessageListener;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.domain.Stand;

public class ServiceWrapper {

	private LocalService service;

	/**
	 * Leaves the service null, so every call is a no-op until setService is called.
	 */
	public ServiceWrapper() {
	}

	public ServiceWrapper(LocalService service) {
		super();
		this.service = service;
	}

	public Long sendMessage(String text, boolean keepOnServer) {
		// Convenience overload that sends with no note and no listener.
		return sendMessage(text, keepOnServer, null, null);
	}

	/**
	 * Only this overload is synchronized, so concurrent sends through one wrapper reach the
	 * service one at a time; returns null when no service is held.
	 */
	public synchronized Long sendMessage(String text, boolean keepOnServer, String note, IOnSendMessageListener sendListener) {
		if (service != null) {
			return service.sendMessage(text, keepOnServer, note, sendListener);
		}
		return null;
	}

	public void connectServer() {
		if (service != null) {
			service.connectServer();
		}
	}

	public LocalService getService() {
		return service;
	}

	public void setService(LocalService service) {
		this.service = service;
	}

	public void onLogout(boolean restart) {
		if (service != null) {
			service.onLogout(restart);
		}
	}

	public int getCarStatus() {
		if (service != null) {
			return service.getCarStatus();
		}
		// -1 is the fallback when no service is held, the same as in getPositionStatus.
		return -1;
	}

	public void addGpsDisplay(IGpsDisplay listener) {
		if (service != null && service.mLocationListener != null) {
			service.mLocationListener.addGpsDisplay(listener);
		}
	}

	public void removeGpsDisplay(IGpsDisplay listener) {
		if (service != null && service.mLocationListener != null) {
			service.mLocationListener.removeGpsDisplay(listener);
		}
	}

	public boolean isProviderEnabled(String provider) {
		if (service != null && service.mLocationManager != null) {
			return service.mLocationManager.isProviderEnabled(provider);
		}
		return false;
	}

	public LocationManager getLocationManager() {
		if (service != null && service.mLocationManager != null) {
			return service.mLocationManager;
		}
		return null;
	}

	public void removeUpdates(MyLocationListener listener) {
		if (service != null && service.mLocationManager != null) {
			service.mLocationManager.removeUpdates(listener);
		}
	}

	public void requestLocationUpdates(String provider, int minTime, int minDistance, MyLocationListener listener) {
		// Updates are requested only when fine location permission is held; otherwise the call
		// silently does nothing.
		if (service != null && service.mLocationManager != null && MyAppUtils.hasPermissions(service, Manifest.permission.ACCESS_FINE_LOCATION)) {
			service.mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}

	public void setStatusPosition(int status) {
		if (service != null) {
			service.setStatusPosition(status);
		}
	}

	public int getPositionStatus() {
		if (service != null) {
			return service.getPositionStatus();
		}
		return -1;
	}

	public Stand getActiveStand() {
		if (service != null) {
			return service.getActiveStand();
		}
		return null;
	}

	public void setActiveStand(Stand stand) {
		if (service != null) {
			service.setActiveStand(stand);
		}
	}

	public void setStopMode(boolean stopMode) {
		if (service != null) {
			service.setStopMode(stopMode);
		}
	}

	public void onLogin(long driver_id, long car_id, String driverName, String carName) {
		if (service != null) {
			service.onLogin(driver_id, car_id, driverName, carName);
		}
	}

	public void restartBufferPositions() {
		// Skipped when the service has no position buffer; 1000L is passed unchanged to restart.
		if (service != null && service.getBufferPositions() != null) {
			service.getBufferPositions().restart(1000L);
		}

	}

	public void stopSelf() {
		if (service != null) {
			service.stopSelf();
		}
	}

}

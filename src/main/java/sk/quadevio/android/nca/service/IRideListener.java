/*
 * Listener notified with a Location when a ride starts.
 */
package sk.quadevio.android.nca.service;

import android.location.Location;

public interface IRideListener {
	void onStart(Location location);
}

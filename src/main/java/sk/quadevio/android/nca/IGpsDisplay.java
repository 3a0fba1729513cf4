/*
 * Contract for a view that shows a location fix with its extras, or clears it.
 */
package sk.quadevio.android.nca;

import android.location.Location;
import android.os.Bundle;

public interface IGpsDisplay {

	void showGpsData(Location loc, Bundle extras);
	
	void clearGpsData();
}

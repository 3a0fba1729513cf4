package sk.quadevio.android.nca.activities;

import sk.quadevio.android.nca.R;

/**
 * Settings screen for pref_ride (GPS, ride and stand zone settings), with the summaries of PrefUIActivity.
 */
public class PrefRideActivity extends PrefUIActivity {

	@Override
	protected int getPreferencesResource() {
		return R.xml.pref_ride;
	}
}

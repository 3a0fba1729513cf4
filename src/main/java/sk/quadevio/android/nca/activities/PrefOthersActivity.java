/*
 * Shows the preferences defined in pref_others and writes each text or list preference's current
 * value into its summary, walking nested groups recursively. A shared-preference listener,
 * registered in onCreate and removed in onDestroy, refreshes a summary whenever its key changes.
 * Some options are enabled only when the permission level is one of the two admin levels.
 */
package sk.quadevio.android.nca.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import sk.quadevio.android.nca.MyApp;
import sk.quadevio.android.nca.MyAppUtils;
import sk.quadevio.android.nca.R;

public class PrefOthersActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setTheme(MyAppUtils.isLightTheme() ? R.style.Light : R.style.Dark);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_others);

		initSummaries(getPreferenceScreen());

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// True only for the two admin permission levels; every other level sees the options below
		// greyed out.
		final boolean stt_enabled = MyApp.mPermissionLevel == MyApp.PERMISSION_LEVEL_ADMIN_1 || MyApp.mPermissionLevel == MyApp.PERMISSION_LEVEL_ADMIN_2;

		findPreference("ui.stt").setEnabled(stt_enabled);
		findPreference("others.stt_positive_answer").setEnabled(stt_enabled);
		findPreference("others.stt_negative_answer").setEnabled(stt_enabled);
		findPreference("others.auto_acceptance_enable").setEnabled(stt_enabled);
		findPreference("orders.locked_timeout").setEnabled(stt_enabled);

		findPreference("job.show_place_to").setEnabled(stt_enabled);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration in onCreate, so a destroyed activity is
		// no longer called back.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void initSummaries(final PreferenceGroup pg) {
		for (int i = 0; i < pg.getPreferenceCount(); ++i) {
			final Preference p = pg.getPreference(i);
			if (p instanceof PreferenceGroup) {
				initSummaries((PreferenceGroup) p); // recursion
			} else {
				setSummary(p);
			}
		}
	}

	private void setSummary(final Preference preference) {
		if (preference instanceof EditTextPreference) {
			final EditTextPreference editTextPref = (EditTextPreference) preference;
			// Shows the stored text, e.g. "<current value> : 15".
			preference.setSummary(getText(R.string.current_value) + " : " + editTextPref.getText());
		} else if (preference instanceof ListPreference) {
			final ListPreference listPref = (ListPreference) preference;
			// getEntry gives the displayed label of the chosen item, not its stored value.
			listPref.setSummary(getText(R.string.current_value) + " : " + listPref.getEntry());
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// findPreference returns null for a key not on this screen; setSummary then does nothing,
		// because null fails both instanceof checks.
		final Preference preference = findPreference(key);
		setSummary(preference);
	}
}

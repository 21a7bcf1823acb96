/*
 * Shows the settings screen built from the prefs XML resource and, while the activity exists,
 * reacts to edits of the period, size or background values by showing a long toast with a summary
 * formatted from the new value. The listener is added in onCreate and removed in onDestroy.
 */
package ru.dorneza.android.wallpaper.radarclockfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class RadarClockFreePreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	// Preference keys are strings that match the android:key attribute
	// of the preferences.
	public static final String PREFERENCE_KEY_BACKGROUND = "preferenceBackground";
	public static final String PREFERENCE_KEY_PERIOD = "seekBarPreferencePeriod";
	public static final String PREFERENCE_KEY_SIZE = "seekBarPreferenceSize";
	public static final String PREFERENCE_KEY_POS_X = "seekBarPreferencePosX";
	public static final String PREFERENCE_KEY_POS_Y = "seekBarPreferencePosY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		// This needs the preference screen that addPreferencesFromResource has just built, so the
		// order of these two steps matters.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	// OnSharedPreferenceChangeListener
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(PREFERENCE_KEY_PERIOD)) {
			int val = sharedPreferences.getInt(PREFERENCE_KEY_PERIOD, 0);
			Toast.makeText(this,
					getString(R.string.summary_period, val), Toast.LENGTH_LONG)
					.show();
		} else if (key.equals(PREFERENCE_KEY_SIZE)) {
			int val = sharedPreferences.getInt(PREFERENCE_KEY_SIZE, 0);
			Toast.makeText(this,
					getString(R.string.summary_size, val), Toast.LENGTH_LONG)
					.show();
		} else if (key.equals(PREFERENCE_KEY_BACKGROUND)) {
			String val = sharedPreferences.getString(PREFERENCE_KEY_BACKGROUND,
					getString(R.string.default_background_list_preference));

			// The list preference stores its choice as a string, so it is parsed to an int before
			// it goes into the summary format; the fallback text comes from a string resource.
			int numval = Integer.parseInt(val);
			Toast.makeText(this,
					getString(R.string.summary_background, numval),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the registration made in onCreate before the activity is torn down.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}

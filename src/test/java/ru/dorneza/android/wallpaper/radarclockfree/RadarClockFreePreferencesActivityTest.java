/*
 * Robolectric tests of the preferences screen: each test builds the activity, opens the period
 * slider by clicking its list row and drives its AlertDialog. They then check what reached
 * SharedPreferences and the latest toast. Button presses idle the main looper so that click
 * handlers and preference listeners run before the assertions.
 */
package ru.dorneza.android.wallpaper.radarclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadarClockFreePreferencesActivityTest {
	/**
	 * Field initialisers run once per test instance, so each test gets a fresh activity and its
	 * preferences.
	 */
	private final RadarClockFreePreferencesActivity activity = Robolectric
			.buildActivity(RadarClockFreePreferencesActivity.class).setup().get();
	private final SharedPreferences prefs = activity.getPreferenceScreen().getSharedPreferences();

	/** Clicks the period slider, the first row of the screen, and returns its dialog. */
	private AlertDialog openPeriodDialog() {
		// Position 0 relies on the period slider being the first row.
		activity.getListView().performItemClick(null, 0, 0);
		return (AlertDialog) ((SeekBarPreference) activity
				.findPreference(RadarClockFreePreferencesActivity.PREFERENCE_KEY_PERIOD)).getDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Without idling, the dialog's click handling and the toast from the change listener may
		// not have run when the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsThreePreferencesAndToastsBackgroundChange() {
		// The screen must hold exactly three preferences.
		assertEquals(3, activity.getPreferenceScreen().getPreferenceCount());

		// The commit alone must produce the toast, formatted with the stored choice as the number
		// 2.
		prefs.edit().putString(RadarClockFreePreferencesActivity.PREFERENCE_KEY_BACKGROUND, "2").commit();
		assertEquals(activity.getString(R.string.summary_background, 2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sliderOkSavesValueAndToastsIt() {
		AlertDialog dialog = openPeriodDialog();
		// With nothing stored the dialog shows the default 6, and the bounds 1 and 60 come from
		// the layout attributes.
		assertEquals("6", text(dialog, R.id.current_value));
		assertEquals("1", text(dialog, R.id.min_value));
		assertEquals("60", text(dialog, R.id.max_value));

		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(9);
		// Progress 9 plus minimum 1 gives 10, shown at once by the change listener.
		assertEquals("10", text(dialog, R.id.current_value));
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals(10, prefs.getInt(RadarClockFreePreferencesActivity.PREFERENCE_KEY_PERIOD, 0));
		assertEquals(activity.getString(R.string.summary_period, 10), ShadowToast.getTextOfLatestToast());
		// Reopening binds the dialog again from value_, so it must show the saved 10.
		assertEquals("10", text(openPeriodDialog(), R.id.current_value));
	}

	@Test
	public void sliderKeepsBoundsAndCancelSavesNothing() {
		AlertDialog dialog = openPeriodDialog();
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(500);
		// The bar clamps 500 to its maximum 59, which shows as 60.
		assertEquals("60", text(dialog, R.id.current_value));
		press(dialog, DialogInterface.BUTTON_NEGATIVE);

		// Cancel must leave the key absent, not merely unchanged.
		assertFalse(prefs.contains(RadarClockFreePreferencesActivity.PREFERENCE_KEY_PERIOD));
	}
}

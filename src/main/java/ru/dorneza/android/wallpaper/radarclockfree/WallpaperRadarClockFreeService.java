/*
 * Provides a live wallpaper whose engine runs one painting thread per surface and feeds it
 * settings read from the default shared preferences. Surface creation makes the thread, pushes the
 * settings and starts it. A surface change reloads the bitmaps and resumes drawing if the
 * wallpaper is visible, and visibility changes pause or resume the loop. Surface destruction stops
 * and joins the thread. Dragging moves the clock, and the final position is saved under the same
 * keys that the settings screen uses.
 */
package ru.dorneza.android.wallpaper.radarclockfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class WallpaperRadarClockFreeService extends WallpaperService {

	/**
	 * The last values read from preferences; they live on the service, so every engine of this
	 * service reads and writes these same fields.
	 */
	public int ROTATE_PERIOD = PERIOD_DEFAULT;
	public int RADAR_SIZE = RADAR_SIZE_DEFAULT;
	public float POS_X = POS_X_DEFAULT;
	public float POS_Y = POS_Y_DEFAULT;
	public int BACKGROUND_INDEX = BACKGROUND_INDEX_DEFAULT;

	public static final int PERIOD_DEFAULT = 6;
	public static final int RADAR_SIZE_DEFAULT = 60;
	public static final float POS_X_DEFAULT = 0.5f;
	public static final float POS_Y_DEFAULT = 0.5f;
	/**
	 * This is 1-based; the painting subtracts one to index its image arrays.
	 */
	public static final int BACKGROUND_INDEX_DEFAULT = 1;

	@Override
	public Engine onCreateEngine() {
		return new WallpaperRadarClockFreeEngine(this);
	}

	private class WallpaperRadarClockFreeEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		private WallpaperRadarClockFreePainting painting = null;
		private SharedPreferences mPrefs;
		private Context context = null;

		public WallpaperRadarClockFreeEngine(Context ctx) {
			super();
			context = ctx;

			mPrefs = PreferenceManager
					.getDefaultSharedPreferences(WallpaperRadarClockFreeService.this);
			if (mPrefs != null)
				mPrefs.registerOnSharedPreferenceChangeListener(this);
		}

		// OnSharedPreferenceChangeListener
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			// onSurfaceCreated calls this with a null key to load everything at once; every key is
			// reread whatever changed.
			if (prefs != null) {
				try {
					// A value stored with another type throws ClassCastException; the default is
					// then written back, and that commit notifies the listeners again, so the next
					// read gets the default.
					ROTATE_PERIOD = prefs
							.getInt("seekBarPreferencePeriod", PERIOD_DEFAULT);
				} catch (ClassCastException e) {
					// Save setting
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("seekBarPreferencePeriod", PERIOD_DEFAULT);
					editor.commit();
				}

				try {
					RADAR_SIZE = prefs.getInt("seekBarPreferenceSize",
							RADAR_SIZE_DEFAULT);
				} catch (ClassCastException e) {
					// Save setting
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("seekBarPreferenceSize", RADAR_SIZE_DEFAULT);
					editor.commit();
				}

				// The list preference stores the index as a string.
				try {
					String val = prefs
							.getString(
									"preferenceBackground",
									context.getString(R.string.default_background_list_preference));

					BACKGROUND_INDEX = Integer.parseInt(val);
				} catch (ClassCastException e) {
					// Save setting
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("preferenceBackground",
							Integer.toString(BACKGROUND_INDEX_DEFAULT));
					editor.commit();
				}

				try {
					POS_X = prefs
							.getFloat("seekBarPreferencePosX", POS_X_DEFAULT);
				} catch (ClassCastException e) {
					// Save setting
					SharedPreferences.Editor editor = prefs.edit();
					editor.putFloat("seekBarPreferencePosX", POS_X_DEFAULT);
					editor.commit();
				}

				try {
					POS_Y = prefs
							.getFloat("seekBarPreferencePosY", POS_Y_DEFAULT);
				} catch (ClassCastException e) {
					// Save setting
					SharedPreferences.Editor editor = prefs.edit();
					editor.putFloat("seekBarPreferencePosY", POS_Y_DEFAULT);
					editor.commit();
				}

				// Before the first surface there is no painting; onSurfaceCreated applies the
				// settings then.
				if (painting != null)
					painting.setSettings(ROTATE_PERIOD, RADAR_SIZE, BACKGROUND_INDEX, POS_X, POS_Y);
			}
		}
		
		// Wallpaper functions
		// ---------------------------------------------------------------------------------
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Android sends no touches to a wallpaper engine until it asks for them.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				if (painting != null)
					painting.resumePainting();
			} else {
				if (painting != null)
					painting.pausePainting();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The thread is not joined here; onSurfaceDestroyed does that.
			if (painting != null)
				painting.stopPainting();
			painting = null;				
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Loads the bitmaps at the real surface size, replacing any that were loaded while the
			// size was still 1.
			if (painting != null)
				painting.setSurfaceSize(width, height, BACKGROUND_INDEX);
			// A surface created again while visible gets no visibility change, so the new painting
			// resumes here, once its bitmaps are loaded.
			if (painting != null && isVisible())
				painting.resumePainting();

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

			// The painting is null on first creation and after each onSurfaceDestroyed. The
			// settings are pushed before start, and the thread stays parked until it is resumed.
			if (painting == null) {
				painting = new WallpaperRadarClockFreePainting(holder, context);
				onSharedPreferenceChanged(mPrefs, null);
			}
			if (painting != null){
				painting.start();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			if (painting != null)
				painting.stopPainting();

			// The join is retried after an interruption until the thread has ended, which happens
			// after its current frame because stopPainting cleared run_ and notified.
			boolean retry = true;
			while (retry) {
				try {
					if (painting != null)
						painting.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A finished thread cannot start again, so onSurfaceCreated makes a new one.
			painting = null;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Touch coordinates in pixels are truncated to int before they are turned into screen
			// fractions.
			int x = (int) event.getX();
			int y = (int) event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (painting != null)
					painting.onMouseDown(x, y);
				break;

			case MotionEvent.ACTION_UP:
				if (painting != null) {
					// onMouseUp folds the drag into the position before it is saved. The commit
					// triggers onSharedPreferenceChanged, which passes the same position back
					// through setSettings.
					painting.onMouseUp(x, y);

					// Save settings
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putFloat("seekBarPreferencePosX",
							painting.getPosX());
					editor.putFloat("seekBarPreferencePosY",
							painting.getPosY());
					editor.commit();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (painting != null)
					painting.onMouseMove(x, y);
				break;
			}
			super.onTouchEvent(event);
		}
	}
}

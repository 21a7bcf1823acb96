/*
 * Tests of the live wallpaper engine run through WallpaperHost. They read pixels of posted frames
 * at angles and radii around the clock centre and compare colours with a tolerance. They change
 * shared preferences, visibility, surface size and touch while the render thread runs, and reach
 * private engine state by reflection. Each test keeps its host in one field so that tearDown can
 * stop the engine even after a failed assertion.
 */
package ru.dorneza.android.wallpaper.radarclockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperRadarClockFreeServiceTest {
	// Colours of the placeholder drawables
	static final int PORTRAIT = Color.rgb(20, 40, 110);
	/**
	 * Used at corner pixels to tell which background, portrait or landscape, was drawn.
	 */
	static final int LANDSCAPE = Color.rgb(30, 90, 40);
	/**
	 * The colour of the face ring, sampled at radius RING.
	 */
	static final int FACE = Color.rgb(190, 190, 200);

	// On a 240x400 portrait surface at size 60 the face ring spans 69 to 80 px from the centre.
	static final int W = 240, H = 400, RING = 75;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The tests write here to change what the running engine draws and stores.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private WallpaperHost host;

	@After
	public void tearDown() {
		if (host != null)
			host.destroy();
	}

	/**
	 * Sums the channel differences and ignores alpha: colours 10 apart in red and 15 in blue give
	 * 25, which passes, while 30 fails.
	 */
	static void assertColor(int expected, int actual) {
		int d = Math.abs(Color.red(expected) - Color.red(actual))
				+ Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual));
		assertTrue(String.format("expected %08x, got %08x", expected, actual), d < 30);
	}

	/** Pixel at radius r from (cx, cy) in the direction a clock hand points at angle degrees. */
	static int at(Bitmap f, int cx, int cy, double degrees, double r) {
		// Angles run clockwise from twelve o'clock: at 90 degrees and r 75 from (120, 200) this
		// reads pixel (195, 200).
		double a = Math.toRadians(degrees);
		return f.getPixel((int) Math.round(cx + r * Math.sin(a)), (int) Math.round(cy - r * Math.cos(a)));
	}

	@Test
	public void drawsClockWithHandsAtLocalTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone with a half-hour offset puts the minute hand 180 degrees away from where a
		// UTC-based drawing would put it.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			host = new WallpaperHost(W, H);
			Bitmap f = host.awaitFrames(3);
			Calendar now = Calendar.getInstance();
			// Calendar.HOUR is 0 to 11, and a hand turns 30 degrees per hour and 6 per minute; at
			// 3:30 the hour hand is at 105 degrees and the minute hand at 180.
			double minute = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60.0;
			double hour = now.get(Calendar.HOUR) + minute / 60.0;

			assertColor(PORTRAIT, f.getPixel(2, 2));
			assertColor(FACE, at(f, W / 2, H / 2, 0, RING));
			// The hour hand is 40 px long, the minute hand 55 px; the sweep may lie over either.
			assertTrue(Color.red(at(f, W / 2, H / 2, hour * 30, 25)) > 100);
			assertTrue(Color.red(at(f, W / 2, H / 2, minute * 6, 48)) > 100);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void hiddenPausesAndVisibleResumes() throws Exception {
		host = new WallpaperHost(W, H);
		host.awaitFrames(2);
		host.engine.onVisibilityChanged(false);
		// The first sleep lets a frame already in progress finish; after it no frame may be posted
		// for 300 ms.
		Thread.sleep(100);
		int posted = host.posted();
		Thread.sleep(300);
		assertEquals(posted, host.posted());

		host.engine.onVisibilityChanged(true);
		host.awaitFrames(2);
	}

	@Test
	public void surfaceChangeToLandscapeLoadsLandscapeBackground() throws Exception {
		host = new WallpaperHost(W, H);
		assertColor(PORTRAIT, host.awaitFrames(2).getPixel(2, 2));
		// Swapping width and height turns the surface to landscape.
		host.resize(H, W);
		assertColor(LANDSCAPE, host.awaitFrames(3).getPixel(2, 2));
	}

	private WallpaperRadarClockFreePainting painting() throws Exception {
		// Reads the engine's private painting field.
		Field field = host.engine.getClass().getDeclaredField("painting");
		field.setAccessible(true);
		return (WallpaperRadarClockFreePainting) field.get(host.engine);
	}

	@Test
	public void surfaceDestroyedEndsThread() throws Exception {
		host = new WallpaperHost(W, H);
		host.awaitFrames(1);
		Thread painting = painting();
		assertTrue(painting.isAlive());

		host.engine.onSurfaceDestroyed(host);
		// Checked straight after the call, so onSurfaceDestroyed must wait for the thread to end.
		assertFalse(painting.isAlive());
	}

	@Test
	public void stopBetweenFramesAfterHideEndsThread() throws Exception {
		host = new WallpaperHost(W, H);
		host.awaitFrames(1);
		WallpaperRadarClockFreePainting painting = painting();
		// Holding the painting's monitor makes hide and stop arrive while the render thread is
		// blocked between frames.
		synchronized (painting) {
			// Meanwhile the render thread has checked run_ and waits for this lock.
			Thread.sleep(50);
			host.engine.onVisibilityChanged(false);
			painting.stopPainting();
		}
		// The thread must still notice the stop after the monitor is released, within two seconds.
		painting.join(2000);
		assertFalse(painting.isAlive());
	}

	@Test
	public void surfaceChangeMidFrameLeavesThatFrameWhole() throws Exception {
		host = new WallpaperHost(W, H);
		host.awaitFrames(1);
		// The resize runs on another thread while lockCanvas holds the frame; the loop waits until
		// lockCanvas has taken the runnable.
		host.duringFrame = () -> host.resize(W, H);
		while (host.duringFrame != null)
			Thread.sleep(5);
		// The frame drawn across the resize must still show the full portrait background.
		assertColor(PORTRAIT, host.awaitFrames(1).getPixel(2, 2));
	}

	@Test
	public void surfaceCreatedAgainDrawsAgain() throws Exception {
		host = new WallpaperHost(W, H);
		host.awaitFrames(1);
		host.engine.onSurfaceDestroyed(host);
		// Android reports no visibility change when the surface comes back while visible.
		Field visible = WallpaperService.Engine.class.getDeclaredField("mReportedVisible");
		visible.setAccessible(true);
		// Marks the engine visible directly, as Android would leave it.
		visible.set(host.engine, true);
		host.engine.onSurfaceCreated(host);
		// A surface change is what supplies the size again after the surface comes back.
		host.resize(W, H);
		assertColor(PORTRAIT, host.awaitFrames(2).getPixel(2, 2));
	}

	@Test
	public void sizeChangeReachesRunningDrawing() throws Exception {
		host = new WallpaperHost(W, H);
		// At the default size, radius 75 to the right of the centre lies on the face ring.
		assertColor(FACE, at(host.awaitFrames(2), W / 2, H / 2, 90, RING));

		prefs.edit().putInt(RadarClockFreePreferencesActivity.PREFERENCE_KEY_SIZE, 30).commit();
		// Size 30 shrinks the ring, so the same point now shows the background.
		assertColor(PORTRAIT, at(host.awaitFrames(3), W / 2, H / 2, 90, RING));
	}

	@Test
	public void wrongTypedValuesAreWrittenBackAsDefaults() {
		host = new WallpaperHost(W, H);
		// The period is stored as a string and the background as an int, both of the wrong type;
		// the engine must replace them with its defaults, an int and the string "1".
		prefs.edit().putString(RadarClockFreePreferencesActivity.PREFERENCE_KEY_PERIOD, "fast")
				.putInt(RadarClockFreePreferencesActivity.PREFERENCE_KEY_BACKGROUND, 2).commit();

		assertEquals(WallpaperRadarClockFreeService.PERIOD_DEFAULT,
				prefs.getInt(RadarClockFreePreferencesActivity.PREFERENCE_KEY_PERIOD, 0));
		assertEquals("1", prefs.getString(RadarClockFreePreferencesActivity.PREFERENCE_KEY_BACKGROUND, null));
	}

	private void drag(int fromX, int fromY, int toX, int toY) {
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		host.engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		// Down, move and up are spaced 10 ms apart.
		host.engine.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void touchesAreOnAndDragMovesClockAndIsRemembered() throws Exception {
		host = new WallpaperHost(W, H);
		Field flags = WallpaperService.Engine.class.getDeclaredField("mWindowFlags");
		flags.setAccessible(true);
		// A cleared FLAG_NOT_TOUCHABLE means the engine receives touches.
		assertEquals(0, (Integer) flags.get(host.engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		host.awaitFrames(1);
		drag(W / 2, H / 2, W / 2, H / 2 + 100);
		assertColor(FACE, at(host.awaitFrames(3), W / 2, H / 2 + 100, 90, RING));
		// Dragging 100 px down moves the centre from 200 to 300 of a 400 px height, stored as 300
		// / 400 = 0.75.
		assertEquals(0.75f, prefs.getFloat(RadarClockFreePreferencesActivity.PREFERENCE_KEY_POS_Y, 0), 1e-6);

		host.destroy();
		// A new engine must read the stored position and draw the clock there at once.
		host = new WallpaperHost(W, H);
		assertColor(FACE, at(host.awaitFrames(2), W / 2, H / 2 + 100, 90, RING));
	}

	@Test
	public void dragPastTheEdgeKeepsClockOnScreen() throws Exception {
		host = new WallpaperHost(W, H);
		host.awaitFrames(1);
		drag(W / 2, H / 2, W / 2 + 1000, H / 2 - 1000);
		// A drag 1000 px past the edges is clamped to fractions 1 for x and 0 for y.
		assertEquals(1f, prefs.getFloat(RadarClockFreePreferencesActivity.PREFERENCE_KEY_POS_X, 0), 1e-6);
		assertEquals(0f, prefs.getFloat(RadarClockFreePreferencesActivity.PREFERENCE_KEY_POS_Y, 1), 1e-6);
	}

	@Test
	public void pickerFindsWallpaperAndItsSettings() throws Exception {
		// Exactly one service must answer the wallpaper intent and require the bind permission.
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(android.Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

		// WallpaperInfo reads the service metadata, which must name the preferences activity as
		// its settings.
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(WallpaperRadarClockFreeService.class.getName(), info.getServiceName());
		assertEquals(RadarClockFreePreferencesActivity.class.getName(), info.getSettingsActivity());
	}
}

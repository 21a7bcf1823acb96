package ru.dorneza.android.wallpaper.radarclockfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;

/**
 * The wallpaper system's part, for the start example and the tests: binds the service, creates an
 * engine, hands it a surface whose canvas draws into a Bitmap and makes it visible. Keeps a copy
 * of each posted frame.
 */
public class WallpaperHost implements SurfaceHolder {
	public final WallpaperService.Engine engine;
	private Bitmap surface_;
	private Bitmap frame_ = null;
	private int posted_ = 0;
	/** Run on another thread once the painting is in lockCanvas, mid-frame, and given 100 ms. */
	public volatile Runnable duringFrame = null;

	public WallpaperHost(int width, int height) {
		engine = Robolectric.setupService(WallpaperRadarClockFreeService.class).onCreateEngine();
		engine.onCreate(this);
		surface_ = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine.onSurfaceCreated(this);
		engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	public void resize(int width, int height) {
		synchronized (this) {
			surface_ = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, width, height);
	}

	/** Waits up to five seconds for count more frames and returns the last one posted. */
	public synchronized Bitmap awaitFrames(int count) throws InterruptedException {
		int target = posted_ + count;
		long end = System.currentTimeMillis() + 5000;
		while (posted_ < target && System.currentTimeMillis() < end)
			wait(100);
		if (posted_ < target)
			throw new AssertionError("no frame posted");
		return frame_;
	}

	public synchronized int posted() {
		return posted_;
	}

	public void destroy() {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(this);
		engine.onDestroy();
	}

	public Canvas lockCanvas() {
		Runnable change = duringFrame;
		duringFrame = null;
		if (change != null) {
			Thread thread = new Thread(change);
			thread.start();
			try {
				thread.join(100);
			} catch (InterruptedException e) {
			}
		}
		synchronized (this) {
			// A locked surface holds no earlier frame, so a frame that fails to draw shows.
			surface_.eraseColor(0);
			return new Canvas(surface_);
		}
	}

	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	public synchronized void unlockCanvasAndPost(Canvas canvas) {
		frame_ = surface_.copy(Bitmap.Config.ARGB_8888, false);
		posted_++;
		notifyAll();
	}

	public synchronized Rect getSurfaceFrame() {
		return new Rect(0, 0, surface_.getWidth(), surface_.getHeight());
	}

	public Surface getSurface() {
		return null;
	}

	public void addCallback(Callback callback) {
	}

	public void removeCallback(Callback callback) {
	}

	public boolean isCreating() {
		return false;
	}

	public void setType(int type) {
	}

	public void setFixedSize(int width, int height) {
	}

	public void setSizeFromLayout() {
	}

	public void setFormat(int format) {
	}

	public void setKeepScreenOn(boolean screenOn) {
	}
}

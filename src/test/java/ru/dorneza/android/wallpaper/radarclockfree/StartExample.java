package ru.dorneza.android.wallpaper.radarclockfree;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the wallpaper as Android would, lets it draw on a 480x800 surface and saves the frame as
 * target/wallpaper.png. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		WallpaperHost host = new WallpaperHost(480, 800);
		Bitmap frame = host.awaitFrames(5);
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		host.destroy();
		System.out.println("Wallpaper frame saved to target/wallpaper.png");
	}
}

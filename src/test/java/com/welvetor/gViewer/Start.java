/*
 * Launches MainActivity with a launcher intent under Robolectric and saves what it shows as
 * target/screen.png. The window is drawn into a bitmap, then the display surface's own bitmap is
 * painted over the video view at its position in the window, since the view tree's drawing does
 * not include it.
 */
package com.welvetor.gViewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The start, not a test: launches MainActivity under Robolectric as a launcher does and writes the
 * screen it shows, the display surface in place, to target/screen.png. mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws IOException {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.welvetor.gViewer", MainActivity.class.getName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		View window = main.getWindow().getDecorView(), video = main.findViewById(R.id.Main);
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		window.draw(canvas);
		// Null when nothing has locked the surface canvas yet, and then only the window drawing is
		// saved.
		Bitmap surface = ((ShadowDisplaySurface) Shadow.extract(video)).getBitmap();
		if (surface != null) {
			int[] at = new int[2];
			video.getLocationInWindow(at);
			canvas.drawBitmap(surface, at[0], at[1], null);
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

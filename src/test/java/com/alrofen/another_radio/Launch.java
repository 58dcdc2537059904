/*
 * Starts the local stream server on its default port, adds the MPEG decoder, creates MainActivity
 * through its full setup and lets the looper run for half a second. It then prints the station
 * label and every tab title, marking the one shown, draws the whole window into a bitmap and
 * writes it out as a PNG. NATIVE graphics mode makes the drawn pixels real, and the qualifiers fix
 * the screen at 411 by 731 dp.
 */
package com.alrofen.another_radio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import radio.stream.server.StreamServer;

/**
 * The app's start under Robolectric as the host: the stream server stand-in on this machine, an
 * MPEG decoder on the device, then MainActivity as the launcher starts it. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launch {

	@Test
	public void start() throws Exception {
		// The server is started but never stopped here, so it runs until the JVM ends.
		new StreamServer(StreamServer.defaultPort()).start();
		Host.addMpegDecoder();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A condition that never holds simply runs the looper for the full 500 ms.
		Host.idleUntil(() -> false, 500);

		System.out.println("Station label: " + ((TextView) activity.findViewById(R.id.station_label)).getText());
		ViewPager pager = activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("Tab " + i + ": " + pager.getAdapter().getPageTitle(i)
					+ (i == pager.getCurrentItem() ? "  (shown)" : ""));
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap is sized from the laid-out decor view; ARGB_8888 keeps full colour in the
		// image.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory of the run, and the target folder must
		// already exist or FileOutputStream fails.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main-screen.png");
	}
}

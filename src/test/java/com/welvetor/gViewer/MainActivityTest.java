package com.welvetor.gViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 8-14: the main screen, against the DVR stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Process dvr;
	private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
	private MainActivity main;
	private boolean connected;

	/** Starts the DVR stand-in on a free loopback port and makes it the current site. */
	private void openWithDvr(String user, String password) throws IOException {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		dvr = new ProcessBuilder(System.getProperty("dvr.binary"), "stubs/dvr.conf", "" + port)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(dvr.getInputStream()));
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					printed.add(line);
			} catch (IOException e) {
			}
		}).start();
		waitFor(() -> !printed.isEmpty());
		Data.Initialize(RuntimeEnvironment.getApplication());
		Data.add("127.0.0.1:" + port, "", user, password, 18083);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void disconnect() {
		if (connected)
			main.findViewById(R.id.CONNECT).performClick();
		if (dvr != null)
			dvr.destroy();
	}

	private void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); SystemClock.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String label(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int background(int id) {
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The colour at x, y of what the display surface shows. */
	private int surface(int x, int y) {
		return ((ShadowDisplaySurface) Shadow.extract(main.findViewById(R.id.Main))).getBitmap().getPixel(x, y);
	}

	private static boolean near(int colour, int r, int g, int b) {
		return Math.abs(Color.red(colour) - r) < 40 && Math.abs(Color.green(colour) - g) < 40
				&& Math.abs(Color.blue(colour) - b) < 40;
	}

	private void connect() {
		main.findViewById(R.id.CONNECT).performClick();
		waitFor(() -> label(R.id.rightLabel).equals("Front Door") && near(surface(5, 5), 255, 0, 0)
				&& label(R.id.leftLabel).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		connected = true;
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void opensTheMainScreenLaidOutForTheDisplay() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AbsoluteLayout.LayoutParams video = (AbsoluteLayout.LayoutParams) main.findViewById(R.id.Main).getLayoutParams();
		assertEquals(480, video.width);
		assertEquals(360, video.height);
		assertEquals(231, video.y);
		AbsoluteLayout.LayoutParams ch16 = (AbsoluteLayout.LayoutParams) main.findViewById(R.id.CH16).getLayoutParams();
		assertEquals(7 * 60, ch16.x);
		assertEquals(77 + 77, ch16.y);
		assertEquals(R.drawable.ch16_disable, background(R.id.CH16));
		assertEquals("1.0.11.0318", label(R.id.leftLabel));
		assertEquals("demo.dvr.example", label(R.id.rightLabel));
		assertEquals("Sample Camera Hub", label(R.id.siteLabel));
		assertTrue(new File(Data.RootDir + "demo.dvr.example.bmp").exists());
	}

	@Test
	public void connectsShowsLiveVideoAndDisconnects() throws IOException {
		openWithDvr("admin", "1234");
		connect();
		assertEquals(R.drawable.ch01_down, background(R.id.CH01));
		assertEquals(R.drawable.ch02_normal, background(R.id.CH02));
		assertEquals(R.drawable.ch04_disable, background(R.id.CH04));
		assertEquals(R.drawable.ch05_normal, background(R.id.CH05));
		assertEquals(R.drawable.ch06_disable, background(R.id.CH06));
		assertEquals("Test Lab DVR", label(R.id.siteLabel));
		assertTrue(printed.contains("login camera 1 user admin: taken"));

		main.findViewById(R.id.CONNECT).performClick();
		connected = false;
		assertEquals(R.drawable.ch01_disable, background(R.id.CH01));
		assertEquals(R.drawable.ch05_disable, background(R.id.CH05));
		assertEquals("1.0.11.0318", label(R.id.leftLabel));
		assertEquals("Test Lab DVR", Data.getCSiteName());
		main.findViewById(R.id.SETTING).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordEndsDisconnected() throws IOException {
		openWithDvr("admin", "wrong");
		main.findViewById(R.id.CONNECT).performClick();
		waitFor(() -> printed.contains("login camera 1 user admin: refused"));
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertEquals(R.drawable.connect,
				shadowOf(((ImageButton) main.findViewById(R.id.CONNECT)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ch01_disable, background(R.id.CH01));
		assertEquals("1.0.11.0318", label(R.id.leftLabel));
		main.findViewById(R.id.SETTING).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}

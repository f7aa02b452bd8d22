/*
 * Drives the main screen under Robolectric against a DVR process started per test on a loopback
 * port and chosen as the current site. Background threads update the views, so every check polls
 * through waitFor, which also runs the main looper's posted work. Views are judged by the drawable
 * resource they were made from, by label text and by pixels read from the display surface bitmap.
 * The DVR's printed lines show which logins and PTZ commands reached it, and disconnect runs after
 * each test to log off and end the process.
 */
package com.welvetor.gViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The main screen, against the DVR stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Null in tests that start no DVR; destroyed after each test.
	 */
	private Process dvr;
	/**
	 * Synchronized because the reader thread adds lines while the test thread searches them.
	 */
	private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/** Starts the DVR stand-in on a free loopback port and makes it the current site. */
	private void openWithDvr(String user, String password) throws Exception {
		int port;
		// Port 0 makes the system pick a free port; the socket is closed at once so the DVR
		// process can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The dvr.binary system property names the executable; errors are merged into the same
		// stream so they also land in printed.
		dvr = new ProcessBuilder(System.getProperty("dvr.binary"), "stubs/dvr.conf", "" + port)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(dvr.getInputStream()));
		// Draining the output keeps the process from blocking on a full pipe and records each line
		// for the assertions.
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					printed.add(line);
			} catch (IOException e) {
			}
		}).start();
		// The first printed line is taken as the sign that the DVR is ready before the app
		// connects.
		waitFor(() -> !printed.isEmpty());
		Data.Initialize(RuntimeEnvironment.getApplication());
		// Adding puts this host first, which makes it the current site the activity opens with.
		Data.add("127.0.0.1:" + port, "", user, password, 18083);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void disconnect() {
		// Posted work runs first so the CONNECT image reflects the last state; connect2 means
		// still connected, and the click logs off before the process is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		if (main != null && connectImage() == R.drawable.connect2)
			click(R.id.CONNECT);
		if (dvr != null)
			dvr.destroy();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
	}

	private void touch(int id, int action, int x, int y) {
		main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private AbsoluteLayout.LayoutParams place(int id) {
		return (AbsoluteLayout.LayoutParams) main.findViewById(id).getLayoutParams();
	}

	private void rotate(String orientation) {
		RuntimeEnvironment.setQualifiers(orientation);
		controller.configurationChange();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 15 s, idling the main looper each round so updates posted
		// from background threads reach the views.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String label(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int connectImage() {
		return shadowOf(((ImageButton) main.findViewById(R.id.CONNECT)).getDrawable()).getCreatedFromResId();
	}

	private int background(int id) {
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The colour at x, y of what the display surface shows, black outside it. */
	private int surface(int x, int y) {
		Bitmap shown = ((ShadowDisplaySurface) Shadow.extract(main.findViewById(R.id.Main))).getBitmap();
		// Points beyond the bitmap count as black, so a colour check there fails instead of
		// throwing.
		return x < shown.getWidth() && y < shown.getHeight() ? shown.getPixel(x, y) : Color.BLACK;
	}

	private static boolean near(int colour, int r, int g, int b) {
		// Each channel must lie within 39 of the target; for example (230, 20, 10) counts as red
		// (255, 0, 0).
		return Math.abs(Color.red(colour) - r) < 40 && Math.abs(Color.green(colour) - g) < 40
				&& Math.abs(Color.blue(colour) - b) < 40;
	}

	private void connect() throws Exception {
		click(R.id.CONNECT);
		// Connected means camera 1's name in the right label, red at the surface's corner and a
		// date in the form 2024/01/31 12:00:00 in the left label.
		waitFor(() -> label(R.id.rightLabel).equals("Front Door") && near(surface(5, 5), 255, 0, 0)
				&& label(R.id.leftLabel).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	/** No camera lit, the version shown, and SETTING opens the sites screen. */
	private void assertDisconnected() {
		assertEquals(R.drawable.connect, connectImage());
		// Camera buttons and their drawables are assumed consecutive, five drawables per camera:
		// camera index 3 is CH04 with ch01_disable + 15.
		for (int camera = 0; camera < 16; camera++)
			assertEquals(R.drawable.ch01_disable + 5 * camera, background(R.id.CH01 + camera));
		assertEquals("1.0.11.0318", label(R.id.leftLabel));
		click(R.id.SETTING);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void opensTheMainScreenLaidOutForTheDisplay() {
		// At 480 by 800 dp the video is 480 wide and 360 high, a 4:3 box, placed at y 231.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AbsoluteLayout.LayoutParams video = (AbsoluteLayout.LayoutParams) main.findViewById(R.id.Main).getLayoutParams();
		assertEquals(480, video.width);
		assertEquals(360, video.height);
		assertEquals(231, video.y);
		AbsoluteLayout.LayoutParams ch16 = (AbsoluteLayout.LayoutParams) main.findViewById(R.id.CH16).getLayoutParams();
		// With buttons 60 apart, CH16 sits in the eighth column, at x 420.
		assertEquals(7 * 60, ch16.x);
		assertEquals(77 + 77, ch16.y);
		assertEquals(R.drawable.ch16_disable, background(R.id.CH16));
		assertEquals("1.0.11.0318", label(R.id.leftLabel));
		assertEquals("demo.dvr.example", label(R.id.rightLabel));
		assertEquals("Sample Camera Hub", label(R.id.siteLabel));
		// Opening the screen writes the current host's icon into Data.RootDir.
		assertTrue(new File(Data.RootDir + "demo.dvr.example.bmp").exists());
	}

	@Test
	public void connectsShowsLiveVideoAndDisconnects() throws Exception {
		openWithDvr("admin", "1234");
		connect();
		// Camera 1 is shown; indexes 1, 2 and 4 are selectable, index 3 and 5 to 15 are disabled.
		assertEquals(R.drawable.ch01_down, background(R.id.CH01));
		for (int camera : new int[] {1, 2, 4})
			assertEquals(R.drawable.ch01_normal + 5 * camera, background(R.id.CH01 + camera));
		for (int camera = 5; camera < 16; camera++)
			assertEquals(R.drawable.ch01_disable + 5 * camera, background(R.id.CH01 + camera));
		assertEquals(R.drawable.ch04_disable, background(R.id.CH04));
		// The site label takes the name the DVR reports, and Data keeps it after the disconnect
		// below.
		assertEquals("Test Lab DVR", label(R.id.siteLabel));
		assertTrue(printed.contains("login camera 1 user admin: taken"));

		click(R.id.CONNECT);
		assertEquals("Test Lab DVR", Data.getCSiteName());
		assertDisconnected();
	}

	@Test
	public void wrongPasswordEndsDisconnected() throws Exception {
		openWithDvr("admin", "wrong");
		click(R.id.CONNECT);
		waitFor(() -> printed.contains("login camera 1 user admin: refused"));
		// The newest dialog is the progress dialog; its positive button must close it and leave
		// the screen disconnected.
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertDisconnected();
	}

	@Test
	public void cameraButtonAndSwipeSwitchTheShownCamera() throws Exception {
		openWithDvr("admin", "1234");
		connect();
		click(R.id.CH03);
		waitFor(() -> label(R.id.rightLabel).equals("Yard") && near(surface(5, 5), 0, 0, 255));
		assertEquals(R.drawable.ch03_down, background(R.id.CH03));
		assertEquals(R.drawable.ch01_normal, background(R.id.CH01));
		// A leftward drag of 100 px across the video switches from Yard to Lobby.
		touch(R.id.Main, MotionEvent.ACTION_DOWN, 200, 100);
		touch(R.id.Main, MotionEvent.ACTION_UP, 100, 100);
		waitFor(() -> label(R.id.rightLabel).equals("Lobby") && near(surface(5, 5), 255, 255, 0));
	}

	@Test
	public void splitShowsTheGroupAndATapOpensOneCamera() throws Exception {
		openWithDvr("admin", "1234");
		connect();
		click(R.id.SPLIT);
		// In split view the 320 by 240 surface holds quarters of 160 by 120, so (165, 5) lies in
		// camera 2's quarter and (5, 125) in camera 3's.
		waitFor(() -> near(surface(5, 5), 255, 0, 0) && near(surface(165, 5), 0, 192, 0)
				&& near(surface(5, 125), 0, 0, 255));
		assertEquals(R.drawable.split1, background(R.id.SPLIT));
		// Tapping camera 2's quarter shows it alone; green at (310, 230) proves it fills the whole
		// surface.
		touch(R.id.Main, MotionEvent.ACTION_DOWN, 165, 5);
		touch(R.id.Main, MotionEvent.ACTION_UP, 165, 5);
		waitFor(() -> label(R.id.rightLabel).equals("Garage") && near(surface(5, 5), 0, 192, 0)
				&& near(surface(310, 230), 0, 192, 0));
		assertEquals(R.drawable.split4, background(R.id.SPLIT));
	}

	@Test
	public void snapshotWritesTheHostIconAndAJpeg() throws Exception {
		openWithDvr("admin", "1234");
		connect();
		String host = Data.getCHost();
		File folder = new File("/sdcard/gViewer/" + host.replace(':', '_'));
		for (File old : folder.listFiles())
			old.delete();
		click(R.id.SNAPSHOT);
		// The button stays down while the snapshot is saved and returns to normal when it is done.
		assertEquals(R.drawable.snapshot_down, background(R.id.SNAPSHOT));
		waitFor(() -> background(R.id.SNAPSHOT) == R.drawable.snapshot_normal);
		File[] jpegs = folder.listFiles();
		assertEquals(1, jpegs.length);
		assertTrue(jpegs[0].getName(), jpegs[0].getName().matches("CH01_\\d{8}_\\d{6}\\.jpg"));
		assertTrue(near(BitmapFactory.decodeFile(jpegs[0].getPath()).getPixel(2, 2), 255, 0, 0));
		// The snapshot also rewrites the host's icon from the same frame.
		assertTrue(near(BitmapFactory.decodeFile(Data.RootDir + host + ".bmp").getPixel(2, 2), 255, 0, 0));
	}

	@Test
	public void ptzOverlayOnlyForPtzCamerasSendsTheTouchedCommand() throws Exception {
		openWithDvr("admin", "1234");
		connect();
		// Camera 1 has no PTZ, so the overlay stays at y 470 or below and the touch sends nothing,
		// as the final check confirms.
		click(R.id.PTZ);
		assertTrue(place(R.id.ptzViewL).y >= 470);
		touch(R.id.ptzViewL, MotionEvent.ACTION_DOWN, 157, 10);
		click(R.id.CH02);
		waitFor(() -> label(R.id.rightLabel).equals("Garage"));
		click(R.id.PTZ);
		// On camera 2 the overlay moves into view and touches at its top and left edge send UP and
		// LEFT.
		assertTrue(place(R.id.ptzViewL).y < 470);
		touch(R.id.ptzViewL, MotionEvent.ACTION_DOWN, 157, 10);
		touch(R.id.ptzViewL, MotionEvent.ACTION_DOWN, 10, 58);
		waitFor(() -> printed.contains("PTZ camera 2: UP") && printed.contains("PTZ camera 2: LEFT"));

		rotate("+land");
		assertTrue(place(R.id.ptzViewH).y < 320);
		// In landscape a long press on the video hides the overlay at y 470 and a second one shows
		// it again.
		main.findViewById(R.id.Main).performLongClick();
		assertEquals(470, place(R.id.ptzViewH).y);
		main.findViewById(R.id.Main).performLongClick();
		touch(R.id.ptzViewH, MotionEvent.ACTION_DOWN, 400, 75);
		waitFor(() -> printed.contains("PTZ camera 2: RIGHT"));
		assertFalse(printed.stream().anyMatch(line -> line.startsWith("PTZ camera 1")));
	}

	@Test
	public void rotatingLaysTheVideoOutFullScreenAndBack() throws Exception {
		openWithDvr("admin", "1234");
		connect();
		// Landscape gives the video the whole 470 by 320 area at y 0; red near its far corner
		// proves frames are drawn at the new size.
		rotate("+land");
		assertEquals(470, place(R.id.Main).width);
		assertEquals(320, place(R.id.Main).height);
		assertEquals(0, place(R.id.Main).y);
		waitFor(() -> near(surface(460, 310), 255, 0, 0));
		rotate("+port");
		assertEquals(320, place(R.id.Main).width);
		assertEquals(240, place(R.id.Main).height);
		assertEquals(111, place(R.id.Main).y);
	}

	@Test
	public void homeKeyAndLongPressWhileDisconnectedReleaseTheWakeLock() {
		// No DVR here: the wake lock is held while the screen is resumed, dropped on stop, taken
		// again on resume, and a long press while disconnected drops it and finishes the activity.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.restart().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		main.findViewById(R.id.Main).performLongClick();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(main.isFinishing());
	}
}

/*
 * Checks the sites screen, which is opened through the main screen's SETTING button with a second
 * site, Warehouse, added first. The list shows the sites newest first; a tap selects or deselects
 * a row, the left button confirms or saves, and the right button switches between editing the
 * selected site and a delete mode. Saving an edit replaces the site at the front of Data.seq, and
 * choosing a site moves it to the front so the main screen shows it on resume.
 */
package com.welvetor.gViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sites screen, opened from the main screen's SETTING button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private ActivityController<MainActivity> main;
	private SettingsActivity sites;

	@Before
	public void openSites() {
		SettingsActivity.selected = -1; // static: a fresh process starts with no row chosen
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Added after setup, so Warehouse becomes row 0 and the current host while
		// demo.dvr.example moves to row 1.
		Data.add("cam.example:9000", "Warehouse", "", "", 18083);
		main.get().findViewById(R.id.SETTING).performClick();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		// Paused as the launcher does when the sites screen opens over it;
		// choosingASiteMakesItTheCurrentHost resumes it.
		main.pause();
		sites = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
	}

	private ListView list() {
		// The list is the only child placed in the content view.
		return (ListView) ((ViewGroup) sites.findViewById(android.R.id.content)).getChildAt(0);
	}

	private View row(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts visible children, so the first visible position is subtracted; idling
		// first lets adapter changes be laid out.
		return list().getChildAt(position - list().getFirstVisiblePosition());
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private int rowColour(int position) {
		return ((ColorDrawable) row(position).findViewById(R.id.backv).getBackground()).getColor();
	}

	private void tap(int position) {
		// The position is passed as the row id as well.
		list().performItemClick(row(position), position, position);
	}

	private void click(int id) {
		sites.findViewById(id).performClick();
	}

	private void type(int id, String s) {
		((EditText) sites.findViewById(id)).setText(s);
	}

	@Test
	public void listsSitesNewestFirstWithIconsAndRowColours() {
		assertEquals(2, list().getCount());
		assertEquals("Warehouse", text(row(0), R.id.text1));
		assertEquals("cam.example:9000", text(row(0), R.id.text2));
		assertEquals("Sample Camera Hub", text(row(1), R.id.text1));
		assertEquals("demo.dvr.example", text(row(1), R.id.text2));
		// Only row 1 has an icon; icon2, the delete button, is hidden outside delete mode.
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.icon1).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.icon1).getVisibility());
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.icon2).getVisibility());
		// The current host's row is light blue, others white, and a selected row turns grey.
		assertEquals(0xffe5f3ff, rowColour(0));
		assertEquals(0xffffffff, rowColour(1));
		tap(1);
		assertEquals(0xffc0c0c0, rowColour(1));
	}

	@Test
	public void choosingASiteMakesItTheCurrentHost() {
		tap(1);
		// A second tap on the same row clears the selection, so a third is needed before
		// confirming.
		tap(1);
		assertEquals(0xffffffff, rowColour(1));
		tap(1);
		click(R.id.LeftButton);
		assertTrue(sites.isFinishing());
		main.resume();
		assertEquals("demo.dvr.example", ((TextView) main.get().findViewById(R.id.rightLabel)).getText().toString());
		assertEquals("Sample Camera Hub", ((TextView) main.get().findViewById(R.id.siteLabel)).getText().toString());
		// Confirming moved demo.dvr.example to the front, pushing Warehouse to index 1.
		assertEquals("cam.example:9000", Data.seq[1]);
	}

	@Test
	public void editingTheHostReplacesTheSite() {
		tap(1);
		// With a row selected the right button opens that site in the editor; guest is checked
		// because its user and password are empty.
		click(R.id.RightButton);
		assertEquals("demo.dvr.example", ((EditText) sites.findViewById(R.id.host)).getText().toString());
		assertEquals("Sample Camera Hub", ((TextView) sites.findViewById(R.id.titletxt)).getText().toString());
		assertTrue(((CheckBox) sites.findViewById(R.id.guest)).isChecked());
		type(R.id.host, "dvr.lan:8000");
		type(R.id.username, "admin");
		type(R.id.password, "1234");
		click(R.id.LeftButton);
		// The edited host replaces demo.dvr.example at the front instead of adding a third row.
		assertEquals(2, list().getCount());
		assertEquals("dvr.lan:8000", text(row(0), R.id.text2));
		assertEquals("cam.example:9000", text(row(1), R.id.text2));
		assertEquals("admin", Data.getUserName("dvr.lan:8000"));
		assertEquals("1234", Data.getPassword("dvr.lan:8000"));
	}

	@Test
	public void addingASiteReturnsToDeleteModeAndIgnoresAnEmptyHost() {
		// With no row selected the right button enters delete mode, where the left button opens an
		// empty editor.
		click(R.id.RightButton);
		click(R.id.LeftButton);
		assertEquals("", ((EditText) sites.findViewById(R.id.host)).getText().toString());
		type(R.id.host, "new.cam");
		click(R.id.LeftButton);
		assertEquals(3, list().getCount());
		assertEquals("new.cam", text(row(0), R.id.text2));
		// After saving, the list is back in delete mode, as the visible delete button shows.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.icon2).getVisibility());
		click(R.id.LeftButton);
		// Saving with an empty host adds nothing, so the count stays 3.
		click(R.id.LeftButton);
		assertEquals(3, list().getCount());
	}

	@Test
	public void deleteModeRemovesARow() {
		click(R.id.RightButton);
		// Deleting row 0 removes Warehouse and leaves only demo.dvr.example.
		row(0).findViewById(R.id.icon2).performClick();
		assertEquals(1, list().getCount());
		assertEquals("demo.dvr.example", text(row(0), R.id.text2));
		click(R.id.RightButton);
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.icon2).getVisibility());
	}

	@Test
	public void guestBoxEnterKeyAndBack() {
		click(R.id.RightButton);
		click(R.id.LeftButton);
		CheckBox guest = (CheckBox) sites.findViewById(R.id.guest);
		type(R.id.username, "bob");
		type(R.id.password, "pw");
		assertFalse(guest.isChecked());
		// Checking guest clears the user and password already typed.
		guest.performClick();
		assertEquals("", ((EditText) sites.findViewById(R.id.username)).getText().toString());
		assertEquals("", ((EditText) sites.findViewById(R.id.password)).getText().toString());
		assertTrue(guest.isChecked());
		View host = sites.findViewById(R.id.host);
		// Enter moves focus from host to username, then to password.
		host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(sites.findViewById(R.id.username).isFocused());
		sites.findViewById(R.id.username).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(sites.findViewById(R.id.password).isFocused());
		// Back while the editor is open does not finish the screen.
		sites.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		sites.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(sites.isFinishing());
	}
}

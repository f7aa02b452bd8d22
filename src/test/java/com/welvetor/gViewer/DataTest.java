/*
 * Checks the rules of the static sites list in Data under Robolectric. Each test first reseeds
 * Data from the application, then checks joining and splitting of host strings, the order add
 * gives, and what remove and a fresh Initialize keep.
 */
package com.welvetor.gViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the sites list rests on. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@Before
	public void seed() {
		Data.Initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void joinDropsEmptiesAndRepeats() {
		// The empty entry and the repeated a are both dropped, so four entries give a two-entry
		// string.
		assertEquals("a\nb", Data.join(new String[] {"a", "", "b", "a"}, "\n"));
		assertEquals(0, Data.ssplit("", "\n").length);
	}

	@Test
	public void addPutsNewKeysFirstMovesKnownOnesFirstAndRemoveDrops() {
		Data.add("b", "B", "", "", 18083);
		Data.add("c", "C", "", "", 18083);
		assertArrayEquals(new String[] {"c", "b", "demo.dvr.example"}, Data.seq);
		Data.add("demo.dvr.example", "Renamed", "u", "p", 18083);
		assertArrayEquals(new String[] {"demo.dvr.example", "c", "b"}, Data.seq);
		assertEquals(3, Data.getCount());
		assertEquals("Renamed", Data.getCSiteName());
		// In the order demo.dvr.example, c, b this drops c; index 7 is past the end and changes
		// nothing.
		Data.remove(1);
		Data.remove(7);
		// Reseeding must still give the changed order and the new user name.
		Data.Initialize(RuntimeEnvironment.getApplication());
		assertArrayEquals(new String[] {"demo.dvr.example", "b"}, Data.seq);
		assertEquals("u", Data.getCUserName());
	}
}

/*
 * Checks that the right soft key during track loading exits the program and that loading stops
 * before all 400 songs are read.
 */
package com.sonyericsson.musicquiz;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 14: the right soft key leaves the loading dialog, and the loading stops. */
public class ExitTest {

	@Test
	public void rightSoftKeyExitsWhileLoadingAndLoadingStops() throws Exception {
		File home = Phone.phoneWithSongs(400);
		Phone.start(home, "en-GB", false);
		Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.screen().isLoadingTracks() && Library.loadedCount > 0;
			}
		}, 30);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.awaitExit();
		int loaded = Library.loadedCount;
		// An unchanged count half a second after the exit shows that nothing is still adding
		// tracks.
		Thread.sleep(500);
		assertEquals(loaded, Library.loadedCount);
		assertTrue(loaded < 400);
	}
}

/*
 * Starts the emulated phone with 300 songs and polls its state and private fields, checking in
 * order for the splash progress, the loading dialog and the main menu. At the menu, fewer than all
 * tracks must be loaded and the counter must be shown. A game then starts, and the loaded count
 * must nearly stop growing during it. After Back and Select end the game, the test waits for all
 * 300 tracks and reads the first statistic.
 */
package com.sonyericsson.musicquiz;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 1: splash with progress, loading dialog, then the main menu while the rest loads, paused by a game. */
public class StartupTest {

	@Test
	public void splashThenLoadingThenMenuWithCounterWhileTheRestLoads() throws Exception {
		File home = Phone.phoneWithSongs(300);
		Phone.start(home, "en-GB", false);
		Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.state() == 0 && Phone.getInt(Phone.screen(), "m_progress") >= 50;
			}
		}, 10);
		Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.state() == 1 && Phone.screen().isLoadingTracks();
			}
		}, 10);
		Phone.awaitMenu();
		int loadedAtMenu = Library.loadedCount;
		assertTrue("the menu comes before all tracks are loaded: " + loadedAtMenu, loadedAtMenu < 300);
		assertEquals(Boolean.TRUE, Phone.get(Phone.menu(), "showCounter"));
		// a game pauses the loading, and its end resumes it
		Phone.key(Phone.SELECT);
		Phone.awaitPhase(0);
		int loadedInGame = Library.loadedCount;
		// After a second at most one more track may have loaded, so loading has paused rather than
		// finished.
		Thread.sleep(1000);
		assertTrue(loadedInGame < 300);
		assertTrue(Library.loadedCount <= loadedInGame + 1);
		Phone.keys(Phone.RIGHT_SOFT, Phone.SELECT);
		Phone.awaitLoaded();
		assertEquals(300, Library.loadedCount);
		assertEquals(300, Library.trackCount);
		Phone.keys(Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(5, Phone.menu().getScreen());
		assertEquals(300, ((int[]) Phone.get(Phone.menu(), "stats"))[0]);
	}
}

package com.sonyericsson.musicquiz;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 1: splash with progress, loading dialog, then the main menu while the rest loads. */
public class StartupTest {

	@Test
	public void splashThenLoadingThenMenuWithCounterWhileTheRestLoads() throws Exception {
		File home = Phone.phoneWithSongs(100);
		Phone.start(home, "en-GB", false);
		Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.state() == 0 && Phone.getInt(Phone.screen(), "m_progress") >= 50;
			}
		}, 10);
		Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.state() == 1 && Phone.screen().inSettingsLoad();
			}
		}, 10);
		Phone.awaitMenu();
		int loadedAtMenu = Library.loadedCount;
		assertTrue("the menu comes before all tracks are loaded: " + loadedAtMenu, loadedAtMenu < 100);
		assertEquals(Boolean.TRUE, Phone.get(Phone.menu(), "showCounter"));
		Phone.awaitLoaded();
		assertEquals(100, Library.loadedCount);
		assertEquals(100, Library.trackCount);
		Phone.keys(Phone.UP, Phone.UP, Phone.SELECT);
		assertEquals(5, Phone.menu().getScreen());
		assertEquals(100, ((int[]) Phone.get(Phone.menu(), "stats"))[0]);
	}
}

package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 12: tracks that cannot be played are reported, skipped and dropped; too few left stop the game. */
public class UnplayableTest {

	static File music;

	static void broken(String name, String title, String year) throws Exception {
		// tagged, but without an MPEG audio frame
		Music.write(new File(music, name), Music.id3v2(3, 0, new String[] { "TIT2", "TYER" }, Music.latin1(title, year)), new byte[5000]);
	}

	static void playFromMenu() throws Exception {
		for (int i = getInt(menu(), "cursor"); i > 0; i--) key(UP);
		key(SELECT);
	}

	/** Plays one game of 3 questions, closing each message; returns the file names that it reported. */
	static String play() throws Exception {
		String reported = "";
		playFromMenu();
		while (state() == 2) {
			await(new Callable<Boolean>() {
				public Boolean call() {
					int phase = getInt(game(), "phase");
					return state() != 2 || message() != null || phase == 0 && !((Boolean) get(game(), "transitioning")).booleanValue()
							|| phase == 2 && getInt(game(), "roundNumber") == -1;
				}
			}, 30);
			if (message() != null) {
				reported += message();
				key(SELECT);
			} else if (state() == 2 && getInt(game(), "phase") == 0) {
				key(SELECT);
				awaitPlaying();
				key(0x31 + rightChoice());
				awaitPhase(2);
			} else if (state() == 2) {
				key(SELECT);
			}
		}
		return reported;
	}

	@Test
	public void unplayableTracksAreReportedSkippedAndDropped() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		music = new File(root(home, "c:"), "Music");
		for (int i = 0; i < 10; i++) Music.mp3(new File(music, "good" + i + ".mp3"), "Good " + i, null, null, "200" + i);
		for (int i = 0; i < 5; i++) broken("bad" + i + ".mp3", "Bad " + i, "201" + i);
		start(home, "en-GB", false);
		awaitMenu();
		awaitLoaded();
		keys(DOWN, SELECT, DOWN, DOWN, LEFT, LEFT, RIGHT_SOFT);
		String reported = "";
		for (int game = 0; game < 10 && reported.length() == 0; game++) reported = play();
		assertTrue(reported, reported.matches("(Cannot play: bad[0-4]\\.mp3)+"));
		int dropped = 0;
		for (Track t : Library.getTracks()) {
			if (t == null) dropped++;
			else assertFalse(t.getPath() + " was reported", reported.contains(t.getPath().substring(t.getPath().lastIndexOf('/') + 1)));
		}
		assertTrue(dropped > 0);
		assertEquals(15 - dropped, Library.loadedCount);
		assertEquals(15 - dropped, Library.trackCount);

		// every file becomes unplayable while the first question plays: too few are left
		playFromMenu();
		awaitPhase(0);
		key(SELECT);
		awaitPlaying();
		for (Track t : Library.getTracks()) {
			if (t != null) {
				String name = t.getPath().substring(t.getPath().lastIndexOf('/') + 1);
				broken(name, t.getMetadata(0), t.getMetadata(3));
			}
		}
		key(0x31 + rightChoice());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return state() == 1 && message() != null;
			}
		}, 30);
		assertTrue(message(), message().contains("Cannot play: "));
		// the failed tracks are dropped and the settings fitted again: six titles are too few, six years are not
		assertEquals(6, Library.loadedCount);
		assertEquals(2, menu().getScreen());
		assertFalse(game().isFilterEnabled(0));
		assertTrue(game().isFilterEnabled(3) && game().hasEnoughTracks());
	}
}

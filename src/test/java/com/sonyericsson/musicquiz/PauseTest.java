/*
 * Loads 150 songs and hides the screen behind a form, as a call would, then checks that loading
 * almost stops and finishes once the screen is shown again. It then starts a question and hides
 * again. While hidden, the player must be closed and the elapsed time frozen. Once shown, playback
 * resumes from the saved position.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 13: hidden, the program pauses the song and the loading; shown again, both go on from there. */
public class PauseTest {

	@Test
	public void hiddenProgramPausesLoadingAndTheSongThenGoesOn() throws Exception {
		File home = phoneWithSongs(150);
		start(home, "en-GB", false);
		awaitMenu();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return Library.loadedCount > 30;
			}
		}, 30);
		hide();
		int loaded = Library.loadedCount;
		Thread.sleep(1000);
		// One track may still be loading when the screen is hidden.
		assertTrue(Library.loadedCount <= loaded + 1);
		show();
		awaitLoaded();
		assertEquals(150, Library.loadedCount);

		keys(SELECT);
		awaitPhase(0);
		key(SELECT);
		awaitPlaying();
		Thread.sleep(1000);
		hide();
		int elapsed = getInt(game(), "elapsedMs");
		long position = ((Long) get(game(), "resumePosition")).longValue();
		// Media time is in microseconds, so 900000 is 0.9 s of the one second played.
		assertTrue(position >= 900000);
		assertEquals(Player.CLOSED, ((Player) get(game(), "player")).getState());
		Thread.sleep(2000);
		assertEquals(elapsed, getInt(game(), "elapsedMs"));
		show();
		awaitPlaying();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !((Boolean) get(game(), "interrupted")).booleanValue();
			}
		}, 10);
		Player player = (Player) get(game(), "player");
		assertEquals(Player.STARTED, player.getState());
		assertTrue(player.getMediaTime() >= position);
		int after = getInt(game(), "elapsedMs");
		assertTrue(after + " after " + elapsed, after >= elapsed && after < elapsed + 1000);
	}
}

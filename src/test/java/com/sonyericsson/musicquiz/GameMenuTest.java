package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 11: the in-game menu: Back goes on, time that runs out meanwhile ends the question, Select stops. */
public class GameMenuTest {

	@Test
	public void menuClosesOrStopsTheGame() throws Exception {
		File home = phoneWithSongs(12);
		start(home, "en-GB", false);
		awaitMenu();
		// 3 questions of 5 seconds
		keys(DOWN, SELECT, DOWN, LEFT, DOWN, LEFT, LEFT, RIGHT_SOFT, UP, SELECT);
		awaitPhase(0);
		key(SELECT);
		awaitPlaying();
		key(RIGHT_SOFT);
		assertTrue(game().isMenuOpen());
		assertEquals("Stop the game?", LanguageSettings.s_texts[14]);
		assertEquals(4, getInt(screen(), "m_leftKeyLabel"));
		key(RIGHT_SOFT);
		assertFalse(game().isMenuOpen());
		assertEquals(Player.STARTED, ((Player) get(game(), "player")).getState());
		// the time runs out while the menu is open: the question ends when it closes
		key(RIGHT_SOFT);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ((Boolean) get(game(), "resumeAfterWait")).booleanValue();
			}
		}, 10);
		assertEquals(1, getInt(game(), "phase"));
		key(RIGHT_SOFT);
		awaitPhase(2);
		assertEquals(0, getInt(game(), "pointsEarned"));
		assertEquals(1, ((int[]) get(game(), "missedCounts"))[0]);
		// Select in the menu stops the game
		awaitPhase(0);
		key(SELECT);
		awaitPlaying();
		keys(RIGHT_SOFT, SELECT);
		assertEquals(1, state());
		assertEquals(0, menu().getScreen());
		assertEquals(Player.CLOSED, ((Player) get(game(), "player")).getState());
	}
}

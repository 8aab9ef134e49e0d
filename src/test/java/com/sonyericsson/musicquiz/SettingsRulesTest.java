/*
 * Starts the MIDlet once on 20 songs and builds QuizGame objects straight from six-byte settings
 * records. It checks the limits the library sets on players, questions and categories, how a
 * setting step falls back when a value does not fit, and that a record comes back unchanged from
 * Library. Byte 0 holds the players, byte 2 the question index and byte 3 the category bits.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the settings rest on: what fits the library, the category modes, the settings record. */
public class SettingsRulesTest {

	@BeforeClass
	public static void library() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// 20 titles, 6 artists, 4 albums, 20 years of which 5 differ
		for (int i = 0; i < 20; i++) Music.mp3(new File(root(home, "c:"), "Music/s" + i + ".mp3"), "Song " + i, "A" + i % 6, "B" + i % 4, "200" + i % 5);
		start(home, "en-GB", false);
		awaitLoaded();
	}

	/**
	 * Runs loadCategories so that the limits read below reflect the loaded library.
	 */
	static QuizGame fresh(int players, int questionIndex, int filters) {
		QuizGame game = new QuizGame(screen(), new byte[] { (byte) players, 1, (byte) questionIndex, (byte) filters, 0, 1 });
		game.loadCategories();
		return game;
	}

	@Test
	public void playableTracksKeepFourTitlesBackAndLimitPlayersAndQuestions() {
		QuizGame titles = fresh(1, 2, 0x1);
		// 16 playable: 2 players of 7 questions fit, 3 do not; 10 questions fit one player
		assertEquals(2, titles.getMaxPlayers());
		assertEquals(4, titles.getMaxQuestionIndex());
		// With one player, question index 2 stands for 7 questions.
		assertEquals(7, titles.getRequiredTracks());
		// Five distinct years are enough for five choices, so years limit players the way titles
		// do.
		QuizGame years = fresh(1, 2, 0x8);
		assertEquals(2, years.getMaxPlayers());
		// albums have four values, too few for five choices
		QuizGame albums = fresh(1, 0, 0x4);
		assertFalse(albums.hasEnoughTracks());
		assertEquals(0, albums.getMaxPlayers());
	}

	@Test
	public void stepsFallBackWhenTheLibraryIsTooSmall() {
		QuizGame game = fresh(2, 2, 0x1);
		// Three players of 7 questions would need 21 of the 16 playable tracks, so the step goes
		// back to one player.
		game.nextSetting(0);
		assertEquals("1", game.getSettingText(0));
		game.setSetting(0, 1);
		// With two players no count above 7 fits, so the step wraps to the first value, 3;
		// stepping back from it lands on the largest count that fits, 7.
		game.nextSetting(2);
		assertEquals("3", game.getSettingText(2));
		game.previousSetting(2);
		assertEquals("7", game.getSettingText(2));
		game.previousSetting(0);
		assertEquals("1", game.getSettingText(0));
		// Below one player the step wraps to the most players that fit, two.
		game.previousSetting(0);
		assertEquals("2", game.getSettingText(0));
		game.nextSetting(1);
		assertArrayEquals(new byte[] { 2, 2, 2, 1, 0, 1 }, game.getSettings());
	}

	@Test
	public void categoryModesStepOverCategoriesWithTooFewSongs() {
		QuizGame game = fresh(1, 0, 0x1);
		game.nextSetting(3);
		assertEquals("Artist", game.getSettingText(3));
		// album is skipped; year fits
		game.nextSetting(3);
		assertEquals("Year", game.getSettingText(3));
		game.nextSetting(3);
		assertEquals("Custom", game.getSettingText(3));
		// Custom stores all four category bits.
		assertEquals(0xF, game.getSettings()[3]);
		game.nextSetting(3);
		assertEquals("Title", game.getSettingText(3));
		game.previousSetting(3);
		assertEquals("Custom", game.getSettingText(3));
		game.previousSetting(3);
		assertEquals("Year", game.getSettingText(3));
	}

	@Test
	public void settingsRecordHoldsSixBytes() {
		// Two category bits (0x6) read as Custom; byte 4 set to 1 reads Random, and byte 5 set to
		// 0 reads Off.
		byte[] record = { 3, 4, 1, 0x6, 1, 0 };
		QuizGame game = new QuizGame(screen(), record);
		assertArrayEquals(record, game.getSettings());
		assertEquals("Custom", game.getSettingText(3));
		assertEquals("Random", game.getSettingText(4));
		assertEquals("Off", game.getSettingText(5));
		assertEquals("Album", new QuizGame(screen(), new byte[] { 1, 1, 2, 0x4, 0, 1 }).getSettingText(3));
		// no category byte: title alone
		assertEquals(1, new QuizGame(screen(), new byte[] { 1, 1, 2, 0, 0, 1 }).getSettings()[3]);
		// Saves the record through Library and expects the same six bytes back.
		Library.saveGameSettings(record);
		assertArrayEquals(record, Library.loadGameSettings());
	}
}

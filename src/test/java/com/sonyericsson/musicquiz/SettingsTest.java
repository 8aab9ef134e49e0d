package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 6: the settings screen, its option lists and the category list, kept between starts. */
public class SettingsTest {

	@Test
	public void settingsFitTheLibraryAndAreKept() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// 12 titles and artists, 3 albums (too few for a question), no years
		for (int i = 0; i < 12; i++) Music.mp3(new File(root(home, "c:"), "Music/s" + i + ".mp3"), "Song " + i, "A" + i, "B" + i % 3, null);
		// first start: 3 questions, 2 players, 10 seconds, random start, hints off; Back saves them
		runBefore(home, "en-GB", "menu", "" + DOWN, "" + SELECT, "" + DOWN, "" + DOWN, "" + LEFT, "" + LEFT, "" + UP, "" + UP, "" + RIGHT,
				"" + DOWN, "" + RIGHT, "" + DOWN, "" + DOWN, "" + DOWN, "" + RIGHT, "" + DOWN, "" + RIGHT, "" + RIGHT_SOFT, "screen:0");
		start(home, "en-GB", true);
		awaitMenu();
		assertArrayEquals(new byte[] { 2, 2, 0, 1, 1, 0 }, game().getSettings());
		keys(DOWN, SELECT);
		assertEquals(2, menu().getScreen());
		// 3 players need 9 of the 8 playable tracks (four titles are kept back for the wrong choices)
		key(RIGHT);
		assertEquals("1", game().getSettingText(0));
		// the option list greys what does not fit: the cursor wraps below 2 players
		key(SELECT);
		assertEquals(6, menu().getScreen());
		assertEquals(2, getInt(menu(), "enabledCount"));
		keys(DOWN, DOWN);
		assertEquals(0, getInt(menu(), "cursor"));
		keys(UP, SELECT);
		assertEquals("2", game().getSettingText(0));
		// fewer questions step down past what does not fit
		keys(DOWN, DOWN, LEFT);
		assertEquals("3", game().getSettingText(2));
		// the category list: album alone has too few songs, and the mix is refused
		keys(DOWN, SELECT, DOWN, DOWN, RIGHT, UP, UP, LEFT);
		assertTrue(game().isFilterEnabled(2) && !game().isFilterEnabled(0));
		key(SELECT);
		assertEquals("Not enough songs in these categories.", message());
		assertTrue(game().isFilterEnabled(0) && !game().isFilterEnabled(2));
		assertEquals("Title", game().getSettingText(3));
		assertArrayEquals(new byte[] { 2, 2, 0, 1, 1, 0 }, game().getSettings());
		key(SELECT);
		assertNull(message());
		// title and artist make a custom mix
		keys(SELECT, DOWN, RIGHT, SELECT);
		assertEquals("Custom", game().getSettingText(3));
		// Back leaves the list unchanged
		keys(SELECT, DOWN, DOWN, RIGHT, RIGHT_SOFT);
		assertFalse(game().isFilterEnabled(2));
		assertEquals("Custom", game().getSettingText(3));
		key(RIGHT_SOFT);
		assertEquals(0, menu().getScreen());
		assertArrayEquals(new byte[] { 2, 2, 0, 3, 1, 0 }, Library.loadGameSettings());
	}
}

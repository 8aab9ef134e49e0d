package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 9 and 5: the library statistics, then Back on the main menu exits. */
public class StatisticsTest {

	@Test
	public void countsTracksTagsAndDistinctValues() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		File music = new File(root(home, "c:"), "Music");
		for (int i = 0; i < 10; i++) Music.mp3(new File(music, "s" + i + ".mp3"), "Song " + i, i < 6 ? "Band" + i % 3 : null, "Album " + i % 2, null);
		Music.mp3(new File(music, "x.mp3"), null, "BAND0", null, "1999");
		Music.mp3(new File(music, "y.mp3"), "Y", "band1", "album 1", "2001");
		start(home, "en-GB", false);
		awaitLoaded();
		keys(UP, UP, SELECT);
		assertEquals(5, menu().getScreen());
		// tracks, with title, with artist, artists, with album, albums, with year, years (case ignored)
		assertArrayEquals(new int[] { 12, 11, 8, 3, 11, 2, 2, 2 }, (int[]) get(menu(), "stats"));
		keys(RIGHT_SOFT, RIGHT_SOFT);
		awaitExit();
	}
}

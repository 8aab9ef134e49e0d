/*
 * Starts the MIDlet on a phone with twelve songs and walks the main menu. Items 1 to 4 each open
 * menu screen item + 1, and the right soft key returns to screen 0 with the cursor still on that
 * item. Play opens the game, Back and Select return to the menu, and Exit ends the program.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Jobs 5 and 14: the main menu opens each screen, Back returns to it, and Exit leaves the program. */
public class MenuTest {

	@Test
	public void eachItemOpensItsScreenAndExitLeaves() throws Exception {
		File home = phoneWithSongs(12);
		start(home, "en-GB", false);
		awaitMenu();
		assertArrayEquals(new String[] { "Play", "Settings", "Instructions", "Language", "Statistics", "Exit" }, LanguageSettings.mainMenuItems);
		for (int item = 1; item <= 4; item++) {
			key(DOWN);
			key(SELECT);
			assertEquals(item + 1, menu().getScreen());
			key(RIGHT_SOFT);
			assertEquals(0, menu().getScreen());
			assertEquals(item, getInt(menu(), "cursor"));
		}
		keys(UP, UP, UP, UP, SELECT);
		awaitPhase(0);
		keys(RIGHT_SOFT, SELECT);
		assertEquals(1, state());
		assertEquals(0, menu().getScreen());
		keys(UP, SELECT);
		awaitExit();
	}
}

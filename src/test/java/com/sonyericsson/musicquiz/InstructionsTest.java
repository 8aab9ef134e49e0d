/*
 * Opens the instructions from the menu and, for each of the three topics, checks that the wrapped
 * lines fit the width, hold at least three headings marked by '#', and scroll so that the top line
 * stops at the line count less the visible lines.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Job 7: three topics, each a scrolling page of wrapped help text with headings. */
public class InstructionsTest {

	@Test
	public void eachTopicIsAScrollingPageWithHeadings() throws Exception {
		File home = phoneWithSongs(12);
		start(home, "en-GB", false);
		awaitMenu();
		keys(DOWN, DOWN, SELECT);
		assertEquals(3, menu().getScreen());
		assertEquals(3, LanguageSettings.instructionTopics.length);
		int width = 214 - screen().m_imgSoftkeys.getHeight();
		// a word wider than a line is cut over several lines
		String word = "Musikquizweltmeisterschaftsendrundenteilnehmerinnen";
		String[] help = LanguageSettings.firstHelpText;
		// Adding an overlong word to the first topic checks that it is cut over several lines;
		// joined back together, the lines end with the word.
		LanguageSettings.firstHelpText = Arrays.copyOf(help, help.length + 1);
		LanguageSettings.firstHelpText[help.length] = word;
		for (int topic = 0; topic < 3; topic++) {
			key(SELECT);
			Vector lines = (Vector) get(menu(), "instrLines");
			int headings = 0;
			String text = "";
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				if (line.startsWith("#")) headings++;
				text += line;
				assertTrue(line, screen().m_fontSmall.stringWidth(line) <= width);
			}
			assertTrue(headings >= 3);
			if (topic == 0) assertTrue(text.endsWith(word));
			int visible = getInt(menu(), "visibleLines");
			assertTrue("the page is longer than the screen", lines.size() > visible);
			// One Down per line is more than enough to reach the bottom, where scrolling must
			// stop.
			for (int i = 0; i < lines.size(); i++) key(DOWN);
			assertEquals(lines.size() - visible, getInt(menu(), "instructionsTop"));
			key(UP);
			assertEquals(lines.size() - visible - 1, getInt(menu(), "instructionsTop"));
			// Back returns to the topic list, and Down moves to the next topic.
			keys(RIGHT_SOFT, DOWN);
		}
		key(RIGHT_SOFT);
		assertEquals(0, menu().getScreen());
	}
}

package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** Job 8: the language chosen in the menu switches every text, Chinese wraps by character, and it is kept. */
public class LanguageTest {

	@Test
	public void chosenLanguageSwitchesTextsAndIsRestored() throws Exception {
		File home = phoneWithSongs(12);
		// English phone; Simplified Chinese chosen in the Language screen
		runBefore(home, "en-GB", "menu", "" + DOWN, "" + DOWN, "" + DOWN, "" + SELECT, "screen:4", "" + DOWN, "" + SELECT, "screen:0");
		start(home, "en-GB", true);
		awaitMenu();
		assertEquals(1, LanguageSettings.getInstance().getLanguage());
		assertEquals("设置", LanguageSettings.mainMenuItems[1]);
		assertEquals("返回", LanguageSettings.s_softKeyLabels[1]);
		assertEquals("歌名", game().getSettingText(3));
		// the help text has no spaces to break at: a long paragraph is cut between characters
		keys(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
		Vector lines = (Vector) get(menu(), "instrLines");
		String paragraph = LanguageSettings.thirdHelpText[7];
		int at = lines.indexOf("#类别") + 1;
		String line = (String) lines.elementAt(at), next = (String) lines.elementAt(at + 1);
		assertTrue(line.length() < paragraph.length() && paragraph.startsWith(line + next));
		assertTrue(screen().m_fontSmall.stringWidth(line) <= 214 - screen().m_imgSoftkeys.getHeight());
		// back to English
		keys(RIGHT_SOFT, RIGHT_SOFT, DOWN, SELECT);
		assertEquals(1, getInt(menu(), "cursor"));
		keys(UP, SELECT);
		assertEquals(0, LanguageSettings.getInstance().getLanguage());
		assertEquals("Settings", LanguageSettings.mainMenuItems[1]);
		assertEquals("Title", game().getSettingText(3));
	}
}

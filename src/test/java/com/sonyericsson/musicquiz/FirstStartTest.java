package com.sonyericsson.musicquiz;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Jobs 2 and 8: with an unknown locale the language list comes first, once; the choice is kept. */
public class FirstStartTest {

	@Test
	public void languageListComesFirstAtTheFirstStartOnly() throws Exception {
		File home = Phone.phoneWithSongs(12);
		// first start: the language list, then Simplified Chinese, then the splash, loading and the menu
		Phone.runBefore(home, null, "screen:4", "" + Phone.DOWN, "" + Phone.SELECT, "menu");
		Phone.start(home, null, true);
		Phone.awaitMenu();
		assertEquals(1, LanguageSettings.getInstance().getLanguage());
		assertEquals("开始游戏", LanguageSettings.mainMenuItems[0]);
	}
}

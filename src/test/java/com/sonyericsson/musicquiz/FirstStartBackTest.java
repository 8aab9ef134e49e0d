package com.sonyericsson.musicquiz;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 2: Back on the first language list leaves the program. */
public class FirstStartBackTest {

	@Test
	public void backOnTheFirstLanguageListExits() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		Phone.start(home, null, false);
		Phone.awaitScreen(4);
		assertEquals(0, Library.loadedCount);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.awaitExit();
	}
}

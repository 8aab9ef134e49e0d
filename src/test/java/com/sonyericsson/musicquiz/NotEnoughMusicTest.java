package com.sonyericsson.musicquiz;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 4 and 14: too little music gives a message, and closing it exits. */
public class NotEnoughMusicTest {

	@Test
	public void tooFewTracksShowAMessageThatExitsWhenClosed() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		for (int i = 0; i < 4; i++) Music.mp3(new File(Phone.root(home, "c:"), "Music/s" + i + ".mp3"), "Song " + i, "A", "B", "2000");
		Phone.start(home, "en-GB", false);
		Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.message() != null;
			}
		}, 30);
		assertEquals("Not enough music was found. Please add music to the phone.", Phone.message());
		Phone.key(Phone.SELECT);
		assertTrue(Phone.exited());
	}
}

package com.sonyericsson.musicquiz;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 4 and 14: too little music gives a message, and closing it exits. */
public class NotEnoughMusicTest {

	@Test
	public void tooFewTracksShowAMessageThatExitsWhenClosed() throws Exception {
		File home = Phone.phoneWithSongs(4);
		Phone.start(home, "en-GB", false);
		Phone.await(new Callable<Boolean>() {
			public Boolean call() {
				// the loading thread turns input on just after it shows the message
				return Phone.message() != null && (Boolean) Phone.get(Phone.screen(), "m_inputEnabled");
			}
		}, 30);
		assertEquals("Not enough music was found. Please add music to the phone.", Phone.message());
		Phone.key(Phone.SELECT);
		Phone.awaitExit();
	}
}

/*
 * Points the phone's music folder at c:/Tunes and places tagged files on both roots, then checks
 * which titles the scan finds. Tunes is read on the phone and on the card, and so is the card's
 * Sounds folder; c:/Music, a ringtones folder and the card root are not. A copy of the descriptor
 * with supportGB2312 set to Y makes a GB2312 title read as Chinese.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Job 3: the phone's own music folder and its twin on the card, and GB2312 tags when the descriptor enables them. */
public class ScanFoldersTest {

	@Test
	public void phoneMusicFolderItsCardTwinAndGb2312() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		File c = root(home, "c:"), e = root(home, "e:");
		for (int i = 0; i < 6; i++) Music.mp3(new File(c, "Tunes/t" + i + ".mp3"), "Tune " + i, null, null, null);
		Music.mp3(new File(c, "Music/elsewhere.mp3"), "Elsewhere", null, null, null);
		Music.mp3(new File(e, "Tunes/card.mp3"), "Card", null, null, null);
		Music.mp3(new File(e, "Tunes/ringtones/ring.mp3"), "Ring", null, null, null);
		Music.mp3(new File(e, "Sounds/sound.mp3"), "Sound", null, null, null);
		Music.mp3(new File(e, "root.mp3"), "Root", null, null, null);
		byte[] chinese = "中文歌".getBytes(Charset.forName("GB2312"));
		// Encoding byte 0, followed by the GB2312 bytes of the title.
		Music.write(new File(c, "Tunes/gb.mp3"), Music.id3v2(3, 0, new String[] { "TIT2" }, new byte[][] { Music.cat(new byte[1], chinese) }), Music.audio(1));
		File jad = new File(home, "gb.jad");
		Files.write(jad.toPath(), new String(Files.readAllBytes(descriptor.toPath()), "UTF-8").replace("supportGB2312: N", "supportGB2312: Y").getBytes("UTF-8"));
		// descriptor is static, so any later start in this JVM also reads the changed copy.
		descriptor = jad;
		System.setProperty("fileconn.dir.music", "file:///c:/Tunes/");
		start(home, "en-GB", false);
		awaitLoaded();
		Set<String> titles = new TreeSet<String>();
		for (Track t : Library.getTracks()) titles.add(t.getMetadata(0));
		assertTrue(titles.toString(), titles.contains("中文歌"));
		titles.remove("中文歌");
		assertEquals("[Card, Sound, Tune 0, Tune 1, Tune 2, Tune 3, Tune 4, Tune 5]", titles.toString());
	}
}

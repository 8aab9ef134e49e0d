/*
 * Writes one phone folder of small music files, each made to test one case of the folder scan or
 * of a tag reader, then starts the MIDlet once and waits until every track has loaded. The static
 * folders and the loaded library are shared by all the tests, which only read them. Each test
 * looks a file up by name through tags and compares its four metadata fields, which the assertions
 * show to be title, artist, album and year.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Music.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the music scan of the phone and card folders, and the tag readers on files of each kind. */
public class LibraryTest {


	/**
	 * c is the phone's Music folder and e the card's root, both under the temporary home.
	 */
	static File c, e;

	@BeforeClass
	public static void loadLibrary() throws Exception {
		File home = java.nio.file.Files.createTempDirectory("phone").toFile();
		c = new File(Phone.root(home, "c:"), "Music");
		e = Phone.root(home, "e:");
		// Eight ID3v2.3 files with Latin-1 frames; the year is "199" + i, so plain3 gets "1993".
		for (int i = 0; i < 8; i++) mp3(new File(c, "plain" + i + ".mp3"), "Plain " + i, "Band " + i, "Record " + i, "199" + i);
		// Version 2.2 uses three-letter frame IDs and three-byte frame sizes, as frame() writes
		// them.
		write(new File(c, "sub/v22.mp3"), id3v2(2, 0, new String[] { "TT2", "TP1", "TAL", "TYE" }, latin1("Old", "Elder", "Vinyl", "1977")), audio(1));
		// Encoding byte 3 is UTF-8; the artist carries a trailing zero, and the year is a full
		// date of which only "2004" is expected back; no album frame is written, so that field
		// stays null.
		write(new File(c, "sub/deeper/utf8.mp3"), id3v2(4, 0, new String[] { "TIT2", "TPE1", "TDRC" },
				new byte[][] { cat(new byte[] { 3 }, "Café".getBytes(UTF8)), cat(new byte[] { 3 }, "Zoë".getBytes(UTF8), new byte[1]), cat(new byte[] { 3 }, "2004-05-12".getBytes(UTF8)) }), audio(1));
		// Encoding 1 with a little-endian and then a big-endian byte-order mark, and encoding 2,
		// big-endian without a mark; no year frame, so the year is null.
		write(new File(c, "utf16.mp3"), id3v2(4, 0, new String[] { "TIT2", "TPE1", "TALB" },
				new byte[][] { cat(new byte[] { 1, (byte) 0xFF, (byte) 0xFE }, "Über".getBytes(UTF16LE)), cat(new byte[] { 1, (byte) 0xFE, (byte) 0xFF }, "Ørsted".getBytes(UTF16BE)),
						cat(new byte[] { 2 }, "Ångström".getBytes(UTF16BE)) }), audio(1));
		// A 2.3 frame in UTF-16 that ends in a two-byte terminator.
		write(new File(c, "v23utf16.mp3"), id3v2(3, 0, new String[] { "TIT2" }, new byte[][] { cat(new byte[] { 1, (byte) 0xFF, (byte) 0xFE }, "Wide".getBytes(UTF16LE), new byte[2]) }), audio(1));
		// extended headers: 2.3 counts its size without itself, 2.4 with itself and in 7-bit bytes
		write(new File(c, "ext23.mp3"), tag(3, 0x40, cat(be(6), new byte[6], frame(3, "TIT2", 0, latin1("Extended 3")[0]), frame(3, "TPE1", 0, latin1("Ext")[0]))), audio(1));
		// In 2.4 the syncsafe size 6 counts its own four bytes, then one byte giving the number of
		// flag bytes and one flag byte.
		write(new File(c, "ext24.mp3"), tag(4, 0x40, cat(syncsafe(6), new byte[] { 1, 0 }, frame(4, "TIT2", 0, latin1("Extended 4")[0]), frame(4, "TPE1", 0, latin1("Ext")[0]))), audio(1));
		// unsynchronisation: a 00 after each FF is dropped, for the whole tag or for one 2.4 frame
		write(new File(c, "unsync23.mp3"), tag(3, 0x80, frame(3, "TIT2", 0, new byte[] { 0, 'A', (byte) 0xFF, 0, 'B' })), audio(1));
		// Frame flags 0x03 mark this 2.4 frame as unsynchronised with a data-length indicator, so
		// the four bytes of be(4) come before the text.
		write(new File(c, "unsync24.mp3"), tag(4, 0, frame(4, "TIT2", 0x03, cat(be(4), new byte[] { 0, 'C', (byte) 0xFF, 0, 'D' }))), audio(1));
		// The ID3v1 tag follows the audio and fills the file's last 128 bytes.
		write(new File(c, "v1.mp3"), audio(1), id3v1("Tail", "Ender", "Last", "1984"));
		// A v1 tag whose fields are all empty; this file is left out of the expected names.
		write(new File(c, "blank.mp3"), audio(1), id3v1("", "", "", ""));
		write(new File(c, "untagged.mp3"), audio(1));
		// Only a genre frame and none of the four fields, so this file is not expected among the
		// tracks.
		write(new File(c, "nowanted.mp3"), id3v2(3, 0, new String[] { "TCON" }, latin1("Rock")), audio(1));
		// Songs under a ringtones folder are not expected.
		mp3(new File(c, "ringtones/ring.mp3"), "Ring", "Bell", "Tones", "2000");
		write(new File(c, "notes.txt"), latin1("Not music")[0]);
		write(new File(c, "song.wma"), asf("Windows", "Media", "Player", "2001"));
		write(new File(c, "ilst.m4a"), mp4("smhd", box("udta", fullBox("meta", fullBox("hdlr", new byte[21]), box("ilst", item("nam", "Apple"), item("ART", "Tree"), item("alb", "Orchard"), item("day", "2008-01-01"))))));
		// 3GP string boxes; the yrrc body 0x07D6 is the big-endian number 2006.
		write(new File(c, "clip.3gp"), mp4("smhd", box("udta", gppString("titl", "Phone"), gppString("perf", "Caller"), gppString("albm", "Calls"), fullBox("yrrc", new byte[] { 0x07, (byte) 0xD6 }))));
		// An ID32 box wraps a whole ID3v2.4 tag after its version, flags and language bytes.
		write(new File(c, "id32.mp4"), mp4("smhd", fullBox("meta", fullBox("ID32", new byte[] { 0x15, (byte) 0xC7 }, id3v2(4, 0, new String[] { "TIT2", "TPE1" }, latin1("Embedded", "Inside"))))));
		// a box with a 64-bit size before moov
		byte[] m4a = mp4("smhd", box("udta", fullBox("meta", fullBox("hdlr", new byte[21]), box("ilst", item("nam", "Large"), item("ART", "Box")))));
		// The first 16 bytes are the ftyp box. A free box follows with size field 1, so its real
		// size comes from the 64-bit field after the type: 0 and 116, that is 4 + 4 + 8 + 100
		// bytes. The reader must skip all of it to reach moov.
		write(new File(c, "large.m4a"), Arrays.copyOf(m4a, 16), be(1), "free".getBytes(LATIN1), be(0), be(116), new byte[100], Arrays.copyOfRange(m4a, 16, m4a.length));
		// A track with vmhd instead of smhd is not expected in the library.
		write(new File(c, "video.mp4"), mp4("vmhd", box("udta", fullBox("meta", box("ilst", item("nam", "Movie"))))));
		mp3(new File(e, "Music/card.mp3"), "Card", "Memory", "Stick", "2006");
		// The card's Sounds folder is expected as well as its Music folder.
		mp3(new File(e, "Sounds/sound.mp3"), "Sound", "Noise", "Effects", "2007");
		Phone.start(home, "en-GB", false);
		Phone.awaitLoaded();
	}

	/**
	 * Returns the four fields of the first track whose path ends in /name, skipping null slots, or
	 * null when no track matches.
	 */
	static String[] tags(String name) {
		for (Track t : Library.getTracks()) {
			if (t != null && t.getPath().endsWith("/" + name))
				return new String[] { t.getMetadata(0), t.getMetadata(1), t.getMetadata(2), t.getMetadata(3) };
		}
		return null;
	}

	@Test
	public void scansPhoneAndCardFoldersAndSubfoldersButNotRingtonesOrOtherFiles() {
		Set<String> names = new TreeSet<String>();
		for (Track t : Library.getTracks()) if (t != null) names.add(t.getPath().substring(t.getPath().lastIndexOf('/') + 1));
		Set<String> expected = new TreeSet<String>(Arrays.asList("v22.mp3", "utf8.mp3", "utf16.mp3", "v23utf16.mp3", "ext23.mp3", "ext24.mp3",
				"unsync23.mp3", "unsync24.mp3", "v1.mp3", "song.wma", "ilst.m4a", "large.m4a", "clip.3gp", "id32.mp4", "card.mp3", "sound.mp3"));
		for (int i = 0; i < 8; i++) expected.add("plain" + i + ".mp3");
		assertEquals(expected, names);
		assertEquals(expected.size(), Library.loadedCount);
		assertEquals("untagged and unreadable files are not counted", expected.size(), Library.trackCount);
		assertTrue(tags("card.mp3")[0] != null && tags("sound.mp3")[0] != null);
	}

	@Test
	public void readsId3v2TextInEachEncoding() {
		assertArrayEquals(new String[] { "Plain 3", "Band 3", "Record 3", "1993" }, tags("plain3.mp3"));
		assertArrayEquals(new String[] { "Old", "Elder", "Vinyl", "1977" }, tags("v22.mp3"));
		assertArrayEquals(new String[] { "Café", "Zoë", null, "2004" }, tags("utf8.mp3"));
		assertArrayEquals(new String[] { "Über", "Ørsted", "Ångström", null }, tags("utf16.mp3"));
		assertEquals("Wide", tags("v23utf16.mp3")[0]);
	}

	@Test
	public void skipsExtendedHeadersAndRemovesUnsynchronisation() {
		assertArrayEquals(new String[] { "Extended 3", "Ext", null, null }, tags("ext23.mp3"));
		assertArrayEquals(new String[] { "Extended 4", "Ext", null, null }, tags("ext24.mp3"));
		assertEquals("A\u00FFB", tags("unsync23.mp3")[0]);
		assertEquals("C\u00FFD", tags("unsync24.mp3")[0]);
	}

	@Test
	public void readsId3v1WmaAndMp4Tags() {
		assertArrayEquals(new String[] { "Tail", "Ender", "Last", "1984" }, tags("v1.mp3"));
		assertArrayEquals(new String[] { "Windows", "Media", "Player", "2001" }, tags("song.wma"));
		assertArrayEquals(new String[] { "Apple", "Tree", "Orchard", "2008" }, tags("ilst.m4a"));
		assertArrayEquals(new String[] { "Phone", "Caller", "Calls", "2006" }, tags("clip.3gp"));
		assertArrayEquals(new String[] { "Large", "Box", null, null }, tags("large.m4a"));
		assertArrayEquals(new String[] { "Embedded", "Inside", null, null }, tags("id32.mp4"));
	}
}

package com.sonyericsson.musicquiz;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/** Makes small music files with tags, the way phone software writes them. */
final class Music {

	static final Charset LATIN1 = Charset.forName("ISO-8859-1"), UTF8 = Charset.forName("UTF-8"),
			UTF16LE = Charset.forName("UTF-16LE"), UTF16BE = Charset.forName("UTF-16BE");

	/** MPEG-1 layer III frames, 32 kbit/s at 32 kHz: 144 bytes each, 4000 bytes a second. */
	static byte[] audio(int seconds) {
		byte[] frames = new byte[seconds * 4000 / 144 * 144];
		for (int i = 0; i < frames.length; i += 144) {
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = 0x18;
			frames[i + 3] = (byte) 0xC0;
		}
		return frames;
	}

	static void write(File file, byte[]... parts) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		for (byte[] part : parts) out.write(part);
		out.close();
	}

	/** An MP3 file of 30 seconds with an ID3v2.3 tag of Latin-1 text frames (null values left out). */
	static void mp3(File file, String title, String artist, String album, String year) throws IOException {
		write(file, id3v2(3, 0, new String[] { "TIT2", "TPE1", "TALB", "TYER" }, latin1(title, artist, album, year)), audio(30));
	}

	static byte[][] latin1(String... values) {
		byte[][] bodies = new byte[values.length][];
		for (int i = 0; i < values.length; i++)
			if (values[i] != null) bodies[i] = cat(new byte[] { 0 }, values[i].getBytes(LATIN1));
		return bodies;
	}

	/** An ID3v2 tag of version 2, 3 or 4 with the given header flags; frames whose body is null are left out. */
	static byte[] id3v2(int version, int flags, String[] ids, byte[][] bodies) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < ids.length; i++) {
			if (bodies[i] != null) write(frames, frame(version, ids[i], 0, bodies[i]));
		}
		return tag(version, flags, frames.toByteArray());
	}

	/** One ID3v2 frame: its ID, its body's size (7-bit bytes in version 4), its flags (from version 3), its body. */
	static byte[] frame(int version, String id, int flags, byte[] body) {
		int n = body.length;
		byte[] size = version == 2 ? new byte[] { (byte) (n >> 16), (byte) (n >> 8), (byte) n }
				: cat(version == 3 ? be(n) : syncsafe(n), new byte[] { (byte) (flags >> 8), (byte) flags });
		return cat(id.getBytes(LATIN1), size, body);
	}

	static byte[] tag(int version, int flags, byte[] content) {
		return cat(new byte[] { 'I', 'D', '3', (byte) version, 0, (byte) flags }, syncsafe(content.length), content);
	}

	static byte[] syncsafe(int n) {
		return new byte[] { (byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F) };
	}

	/** The 128-byte ID3v1 tag at the end of a file. */
	static byte[] id3v1(String title, String artist, String album, String year) {
		byte[] tag = new byte[128];
		put(tag, 0, "TAG");
		put(tag, 3, title);
		put(tag, 33, artist);
		put(tag, 63, album);
		put(tag, 93, year);
		return tag;
	}

	/** A WMA (ASF) header: title and artist in the content description, album and year in the extended one. */
	static byte[] asf(String title, String artist, String album, String year) {
		byte[] t = utf16z(title), a = utf16z(artist);
		ByteArrayOutputStream cd = new ByteArrayOutputStream();
		write(cd, le(t.length, 2), le(a.length, 2), le(0, 2), le(0, 2), le(0, 2), t, a);
		ByteArrayOutputStream ext = new ByteArrayOutputStream();
		write(ext, le(3, 2));
		String[][] descriptors = { { "WM/Genre", "Pop" }, { "WM/AlbumTitle", album }, { "WM/Year", year } };
		for (String[] d : descriptors) {
			byte[] name = utf16z(d[0]), value = utf16z(d[1]);
			write(ext, le(name.length, 2), name, le(0, 2), le(value.length, 2), value);
		}
		byte[] objects = cat(object(0x33, cd.toByteArray()), object(0x40, ext.toByteArray()), object(0x99, new byte[10]));
		byte[] head = { 0x30, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11, (byte) 0xA6, (byte) 0xD9, 0x00,
				(byte) 0xAA, 0x00, 0x62, (byte) 0xCE, 0x6C };
		return cat(head, le(30 + objects.length, 8), le(3, 4), new byte[] { 1, 2 }, objects, new byte[2000]);
	}

	private static byte[] object(int kind, byte[] body) {
		byte[] guid = kind == 0x33
				? new byte[] { 0x33, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11, (byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA, 0x00, 0x62, (byte) 0xCE, 0x6C }
				: kind == 0x40
				? new byte[] { 0x40, (byte) 0xA4, (byte) 0xD0, (byte) 0xD2, 0x07, (byte) 0xE3, (byte) 0xD2, 0x11, (byte) 0x97, (byte) 0xF0, 0x00, (byte) 0xA0, (byte) 0xC9, 0x5E, (byte) 0xA8, 0x50 }
				: new byte[16];
		return cat(guid, le(24 + body.length, 8), body);
	}

	static byte[] utf16z(String s) {
		return cat(s.getBytes(UTF16LE), new byte[2]);
	}

	/** An MP4 box. */
	static byte[] box(String type, byte[]... content) {
		byte[] body = cat(content);
		return cat(be(8 + body.length), type.getBytes(LATIN1), body);
	}

	/** A full box: version and flags before the content. */
	static byte[] fullBox(String type, byte[]... content) {
		return box(type, cat(new byte[4], cat(content)));
	}

	/** An MP4/M4A/3GP file: ftyp, then moov with one track of the given media header (smhd or vmhd) and the given boxes. */
	static byte[] mp4(String mediaHeader, byte[]... moovBoxes) {
		byte[] trak = box("trak", box("mdia", box("mdhd", new byte[24]), box("minf", fullBox(mediaHeader, new byte[4]))));
		return cat(box("ftyp", "M4A ".getBytes(LATIN1), new byte[4]), box("moov", cat(fullBox("mvhd", new byte[96]), trak, cat(moovBoxes))),
				box("mdat", new byte[3000]));
	}

	/** An iTunes-style item of an ilst list. */
	static byte[] item(String type, String value) {
		return cat(be(24 + value.getBytes(UTF8).length), new byte[] { (byte) 0xA9 }, type.getBytes(LATIN1), box("data", be(1), new byte[4], value.getBytes(UTF8)));
	}

	/** A 3GPP udta string box: version and flags, a language, then the text. */
	static byte[] gppString(String type, String value) {
		return fullBox(type, new byte[] { 0x15, (byte) 0xC7 }, value.getBytes(UTF8), new byte[1]);
	}

	static byte[] be(int n) {
		return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	static byte[] le(long n, int bytes) {
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++) b[i] = (byte) (n >> (8 * i));
		return b;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, (Object[]) parts);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, Object... parts) {
		for (Object part : parts) {
			if (part instanceof byte[]) out.write((byte[]) part, 0, ((byte[]) part).length);
			else out.write(((Integer) part).intValue());
		}
	}

	private static void put(byte[] tag, int at, String value) {
		byte[] b = value.getBytes(LATIN1);
		System.arraycopy(b, 0, tag, at, b.length);
	}
}

package com.sonyericsson.musicquiz;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Music library scanning and tag reading class
 */

//All files assumed to be local files
//Handles ID3v2 tag versions 2.2.0, 2.3.0 and 2.4.0,
//ID3v1 tags, ASF metadata and MP4 metadata
//If reading fails, the track will not be added
public final class Library {
	
	//Library
	//variables
	private static Track[] tracks = null;
	/**
	 * tracks and loaded are parallel to trackPaths. Slot i always describes
	 * trackPaths.elementAt(i), even after tracks are discarded.
	 */
	private static boolean[] loaded = null;
	private static boolean cancelled = false;
	private static boolean paused = false;
	public static boolean settingsLoaded = false;
	/**
	 * trackCount starts as the number of paths found and is lowered for files that fail to load,
	 * so it can fall below tracks.length.
	 */
	public static int trackCount = 0;
	public static int loadedCount = 0;
	public static boolean[] supportedFormats = null;
	private static String ringtoneDir;
	private static Vector trackPaths = null;
	/**
	 * When set, Latin-1 tag text that passes the GB2312 byte check is decoded as GB2312 instead.
	 * Big5 below works the same way and is tried after GB2312.
	 */
	public static boolean gb2312Enabled = false; //for Chinese characters
	public static boolean big5Enabled = false; //for Chinese characters
	//asf content description object guid
	private static byte[] asfContentDescriptionId = {(byte) 0x33, (byte) 0x26, (byte) 0xB2, (byte) 0x75,
										 (byte) 0x8E, (byte) 0x66, (byte) 0xCF, (byte) 0x11,
										 (byte) 0xA6, (byte) 0xD9, (byte) 0x00, (byte) 0xAA,
										 (byte) 0x00, (byte) 0x62, (byte) 0xCE, (byte) 0x6C};
	//asf extended content description object guid
	private static byte[] asfExtendedContentDescriptionId = {(byte) 0x40, (byte) 0xA4, (byte) 0xD0, (byte) 0xD2,
										 (byte) 0x07, (byte) 0xE3, (byte) 0xD2, (byte) 0x11,
										 (byte) 0x97, (byte) 0xF0, (byte) 0x00, (byte) 0xA0,
										 (byte) 0xC9, (byte) 0x5E, (byte) 0xA8, (byte) 0x50};
	
	/**
	 * Scans the file system for music
	 */
	public static void scanStorage() {

		// The format table is built once per run. Slots: 0 mp3, 1 wma, 2 3gp, 3 3g2, 4 mp4/m4a.
		// scanFolder accepts an extension only when its slot is true.
		if (supportedFormats == null) {
			supportedFormats = new boolean[5];
			supportedFormats[4] = 
				supportedFormats[3] = 
				supportedFormats[2] = 
				supportedFormats[1] = 
				supportedFormats[0] = false;
			String[] formats = Manager.getSupportedContentTypes(null);
			for (int i = 0; i < formats.length; i++) {
				if (!supportedFormats[0] && formats[i].equalsIgnoreCase("audio/mpeg")) {
					supportedFormats[0] = true;
				} else if (!supportedFormats[1] && formats[i].equalsIgnoreCase("audio/x-ms-wma")) {
					supportedFormats[1] = true;
				} else if (!supportedFormats[2] && formats[i].equalsIgnoreCase("audio/3gpp")) {
					supportedFormats[2] = true;
				} else if (!supportedFormats[3] && formats[i].equalsIgnoreCase("audio/3gpp2")) {
					supportedFormats[3] = true;
				} else if (!supportedFormats[4] && formats[i].equalsIgnoreCase("audio/mp4")) {
					supportedFormats[4] = true;
				}
			}
		}
		
		String deviceDir = "file://";
		String cfDir = null;
		String sdDir1 = null;
		String sdDir2 = null;
		
		FileConnection fc = null;
		try {
			// With EMULATE set to true in the application properties, only the emulator root is
			// scanned and MP4 and ID3v1 files are reported unreadable.
			String environment = MusicQuiz.instance.getAppProperty("EMULATE"); //for emulator testing
			if ((environment != null) && (environment.equalsIgnoreCase("true"))) {
				fc = (FileConnection) Connector.open("file:///root1/");
				System.out.println("EMULATE");
			} else {
				String dir = System.getProperty("fileconn.dir.music");
				System.out.println(dir);
				if (dir != null) {
					//use Music directory
					fc = (FileConnection) Connector.open(dir);
				} else {
					//try C:/Music first, if not available try C:/Sounds, if not available, try C:/
					fc = (FileConnection) Connector.open("file:///c:/Music/");
					if (!fc.exists()) {						
						fc.close();
						fc = null;
						fc = (FileConnection) Connector.open("file:///c:/Sounds/");
						if (!fc.exists()) {
							fc.close();
							fc = null;
							fc = (FileConnection) Connector.open("file:///c:/");
						}
					}
				}
			}
			
			//phone memory
			deviceDir += fc.getPath();
			deviceDir += fc.getName();
			fc.close();
			fc = null;
			
			//memory card
			boolean externalAvailable = false;
			fc = (FileConnection) Connector.open("file:///e:/");
			if (fc.exists()) externalAvailable = true;
			if (externalAvailable) {
				fc.close();
				//memory card is assumed to be E:/
				
				//if the same directory exists on the card, try it first
				cfDir = "file:///e:/" + deviceDir.substring(11);
				fc = (FileConnection) Connector.open(cfDir);
				// When the phone folder is the drive root the suffix is empty and no mirror is
				// used. The card root is then scanned only if neither Music nor Sounds exists on
				// the card.
				if (!fc.exists() || (deviceDir.substring(11).length() == 0)) cfDir = null;
				fc.close();
				fc = null;
				
				//try Music, if available
				if (cfDir == null || !cfDir.equalsIgnoreCase("file:///e:/Music/")) {
					// Skipped when the mirror already is e:/Music/, so the same folder is not
					// scanned twice. The Sounds check below follows the same rule.
					fc = (FileConnection) Connector.open("file:///e:/Music/");
					if (fc.exists()) sdDir1 = "file:///e:/Music/";
					fc.close();
					fc = null;
				}
				
				//try Sounds, if available
				if (cfDir == null || !cfDir.equalsIgnoreCase("file:///e:/Sounds/")) {
					fc = (FileConnection) Connector.open("file:///e:/Sounds/");
					if (fc.exists()) sdDir2 = "file:///e:/Sounds/";
					fc.close();
					fc = null;
				}
				
				//if none of the above, default
				if (cfDir == null && sdDir1 == null && sdDir2 == null) {
					cfDir = "file:///e:/";
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { if (fc != null) fc.close(); } catch (Exception ex) { }
		}
		
		//set list
		trackPaths = new Vector(100,100);
		trackCount = 0;
		// Before each root is scanned, ringtoneDir is set to that root's ringtones/ subfolder so
		// scanFolder can skip it.
		ringtoneDir = new StringBuffer().append(deviceDir).append("ringtones/").toString();
		if (!cancelled) scanFolder(deviceDir);

		if (!cancelled && cfDir != null) {
			ringtoneDir = new StringBuffer().append(cfDir).append("ringtones/").toString();
			scanFolder(cfDir);
		}
		if (!cancelled && sdDir1 != null) {
			ringtoneDir = new StringBuffer().append(sdDir1).append("ringtones/").toString();
			scanFolder(sdDir1);
		}
		if (!cancelled && sdDir2 != null) {
			ringtoneDir = new StringBuffer().append(sdDir2).append("ringtones/").toString();
			scanFolder(sdDir2);
		}
		System.gc();
	}
	
	/**
	 * Scan the specified folder for music
	 * @param path The file path to folder
	 */
	private static void scanFolder(String path) {
		
		if (cancelled) return;

		//don't try to read the ringtones folder
		if ((ringtoneDir != null) && (ringtoneDir.equalsIgnoreCase(path))) {
			// Cleared on the first match, so the ringtone folder is skipped at most once per root.
			ringtoneDir = null;
			return;
		}
		
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(path);
			final Enumeration list = fc.list();
			// The listing is taken before the connection closes, so no connection stays open
			// during recursion into subfolders.
			fc.close();
			while (list.hasMoreElements() && !cancelled) {
				Thread.yield();
				String filename = (String) list.nextElement();
				String extension = null;
				// The extension is the last four characters. Names of four characters or fewer,
				// and folder entries ending in "/", never get one.
				if (!filename.endsWith("/") && filename.length() > 4) extension = filename.substring(filename.length() - 4);
				if (filename.endsWith("/")) scanFolder(new StringBuffer().append(path).append(filename).toString());
				else if ((extension != null) && (
						 (supportedFormats[0] && extension.equalsIgnoreCase(".mp3")) ||
						 (supportedFormats[1] && extension.equalsIgnoreCase(".wma")) ||
						 (supportedFormats[2] && extension.equalsIgnoreCase(".3gp")) ||
						 (supportedFormats[3] && extension.equalsIgnoreCase(".3g2")) ||
						 (supportedFormats[4] && (extension.equalsIgnoreCase(".m4a") || extension.equalsIgnoreCase(".mp4"))))) {					 
					// The order of additions fixes each track's index in tracks[] and loaded[].
					trackPaths.addElement(new StringBuffer().append(path).append(filename).toString());
					trackCount++;
				}
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { if (fc != null) fc.close(); } catch (Exception ex) { }
		}
		
	}
	
	/**
	 * Allocates memory for all tracks to be found
	 */
	public static void allocateTracks() {

		// Must run after scanStorage and before loadTracks. It does nothing until a scan has built
		// trackPaths.
		if (trackPaths != null) {
			tracks = null;
			loaded = null;
			tracks = new Track[trackCount];
			loaded = new boolean[trackCount];			
			for (int i = 0; i < trackCount; i++) {
				tracks[i] = null;
				loaded[i] = false;
			}
			loadedCount = 0;
		}
	}
	
	/**
	 * Loads all tracks found
	 * @param lock Object to wait on while paused, or null
	 * @param screen Screen to wait on while paused and to update while loading, used if lock is null
	 */
	public static void loadTracks(LoadLock lock, QuizScreen screen) {
		
		// The limit is the number of paths found, because loadTrack lowers trackCount on several
		// failure paths. Looping on trackCount directly would stop early and leave the last paths
		// unread.
		int limit = tracks.length;
		if (lock != null) {
			for (int i = 0; i < limit; i++) {
				synchronized(lock) {
					// Pausing takes effect only between tracks. A track already being parsed
					// always finishes first.
					while(paused) {
						try {
							lock.wait();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				if (cancelled) return;

				// loaded[i] marks a path as attempted whether or not it parsed. A later call after
				// a pause or early break resumes with the untried paths and never retries
				// failures.
				if ((tracks[i] == null) && (!loaded[i])) {
					Thread.yield();
					if (loadTrack((String) trackPaths.elementAt(i), i)) loadedCount++;
					loaded[i] = true;
				}
			}
		} else {
			for (int i = 0; i < limit; i++) {
				synchronized(screen) {
					while(paused) {
						try {
							screen.wait();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						System.out.println("escaped from pause");
					}
				}
				if (cancelled) return;

				if ((tracks[i] == null) && (!loaded[i])) {
					Thread.yield();
					if (loadTrack((String) trackPaths.elementAt(i), i)) {
						loadedCount++;
						if (loadedCount % 10 == 0) {  
							screen.redraw();
							// Every tenth successful track the screen is redrawn and may take
							// over. loaded[i] is set here because the break skips the assignment
							// at the end of the loop body.
							if (screen.hasPlayableGame()) {
								loaded[i] = true;
								break;
							}
						}
					}
					loaded[i] = true;
				}
			}
		}
		
		// On the screen path trackPaths is kept so loading can continue later. Only the lock path
		// frees it once every track has been tried.
		if ((!cancelled) && (screen != null)) screen.loadingFinished();
		else if (lock != null) {
			trackPaths = null;
			System.gc();
		}

		// The flag is cleared on exit so a pause requested during a cancel or break does not block
		// the next call.
		paused = false;
	}
	
	/**
	 * Load a track with the specified path
	 * @param path The file path and name
	 * @param index The location in the library
	 * @return true if the track loaded successfully
	 */
	private static boolean loadTrack(String path, int index) {
		
		boolean result = false;
		int countBefore = trackCount;
		
		FileConnection fc = null;
		InputStream is = null;
		// The slot is cleared first so a failed parse never leaves an earlier Track in place.
		tracks[index] = null;
		try {				
			fc = (FileConnection) Connector.open(path);
			if (!fc.exists()) {
				trackCount--; 
				System.out.println("Not found: " + path);
			} else {
				is = fc.openInputStream();
				byte[] header = new byte[10];
				is.read(header);
				// The ten bytes read here pick the parser: "ID3" plus a major version byte for
				// ID3v2, the first ten bytes of the ASF header object GUID for ASF, or "ftyp" at
				// offset 4 for MP4. Anything else is checked for an ID3v1 tag at the end of the
				// file.
				if ((header[0] == (byte) 'I') &&
					(header[1] == (byte) 'D') &&
					(header[2] == (byte) '3')) {
					
					if (header[3] == (byte) 0x02) { //ID3v2 version 2.2.0
						result = parseId3v22(is, header, path, index);
					} else if (header[3] == (byte) 0x03) { //ID3v2 version 2.3.0
						result = parseId3v23(is, header, path, index);
					} else if (header[3] == (byte) 0x04) { //ID3v2 version 2.4.0
						result = parseId3v24(is, header, path, index);
					} else {
						trackCount--;
						System.out.println("Can't read: " + path);
					}
					
				} else if (
					(header[0] == (byte) 0x30) && (header[1] == (byte) 0x26) &&
					(header[2] == (byte) 0xB2) && (header[3] == (byte) 0x75) &&
					(header[4] == (byte) 0x8E) && (header[5] == (byte) 0x66) &&
					(header[6] == (byte) 0xCF) && (header[7] == (byte) 0x11) &&
					(header[8] == (byte) 0xA6) && (header[9] == (byte) 0xD9)) {
					// parseAsf reads and checks the remaining six GUID bytes itself.
					result = parseAsf(is, header, path, index);
				} else if ((header[4] == (byte) 'f') && (header[5] == (byte) 't') &&
						   (header[6] == (byte) 'y') && (header[7] == (byte) 'p')) { //MP4
					// The character three from the end is 'm' for both .m4a and .mp4 names and '3'
					// for .3gp and .3g2, so isM4a is true for every MP4-family name except the
					// 3GPP ones.
					char last = path.charAt(path.length() - 3);
					boolean isM4a = last == 'm' || last == 'M';
					result = parseMp4(is, header, path, index, fc.fileSize(), isM4a);
				} else {
					//check if running from an emulator
					String environment = MusicQuiz.instance.getAppProperty("EMULATE"); //for emulator testing
					if ((environment != null) && (environment.equalsIgnoreCase("true"))) {
						trackCount--;
						System.out.println("Can't read in emulator: " + path);
					} else {
						//try to read an ID3v1 tag at the end of the file
						byte[] tag = new byte[128];
						// Ten bytes have already been read, so skipping size - 138 leaves exactly
						// the last 128 bytes. For a 5000-byte file: 10 + 4862 + 128 = 5000.
						is.skip(fc.fileSize() - 138);
						is.read(tag);
						if ((tag[0] == (byte) 'T') && (tag[1] == (byte) 'A') && (tag[2] == (byte) 'G')) {
							result = parseId3v1(tag, path, index);
							// A tag whose four text fields are all blank counts as unreadable even
							// though parseId3v1 succeeded.
							if ((tracks[index] != null) &&
								(tracks[index].getMetadata(0) == null) &&
								(tracks[index].getMetadata(1) == null) &&
								(tracks[index].getMetadata(2) == null) &&
								(tracks[index].getMetadata(3) == null)) {
										
								result = false;
								tracks[index] = null;
								trackCount--;
								System.out.println("Contains no data: " + path);
							}
						} else {
							trackCount--;
							System.out.println("Can't read: " + path);
						}
					}
				}
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
			trackCount--;
			System.out.println("Can't read: " + path);
		} finally {
			try {
				if (fc != null) fc.close();
				if (is != null) is.close();
			} catch (Exception ex) { }
		}
		
		// a file that a parser rejected is not counted either
		if (!result && trackCount == countBefore) trackCount--;
		System.gc();
		return result;
	}
	
	/**
	 * Returns the tracks found in the music library
	 * @return The tracks
	 */
	public static Track[] getTracks() {
		return tracks;
	}
	
	/**
	 * Returns an open inputstream for the specified track
	 * @param track The position of the track
	 * @return The inputstream
	 */
	public static InputStream openTrackStream(int track) {
			
		// Returns null when the slot is empty, the file is gone, or opening fails.
		if (tracks[track] == null) return null;

		FileConnection fc = null;
		InputStream is = null;
		try {
			fc = (FileConnection) Connector.open(tracks[track].getPath());
			if (fc.exists()) {
				is = fc.openInputStream();
			} else {
				fc.close();
				fc = null;
			}
			
		} catch (Exception ex) {
			is = null;
		} finally {
			try {
				// Only the connection is closed here. The returned stream stays open and the
				// caller must close it.
				if (fc != null) fc.close();
			} catch (Exception ex) { }
		}
		
		return is;
	}
	
	/**
	 * Takes in a list of unused tracks (found in the library but not on the device) and
	 * discards the track info
	 * @param unusedTracks The unused positions
	 */
	public static void discardTracks(Vector unusedTracks) {
		
		int ut;
		for (int track = 0; track < unusedTracks.size(); track++) {
			ut = ((Integer) unusedTracks.elementAt(track)).intValue();
			// Counts drop only for slots that still hold a track, so a duplicate index in the list
			// is counted once.
			if (tracks[ut] != null) {
				trackCount--;
				loadedCount--;
			}
			tracks[ut] = null;
		}
	}
	
	/**
	 * Loads all stored settings having to do with language
	 */
	public static void loadLanguageSettings() {
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("QuizLanguageSettings", false);
		} catch (RecordStoreNotFoundException ex) {
			return; //saved settings not found
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		
		try {
			// Record 1 holds a single byte, the language number.
			byte[] record = rs.getRecord(1);
			LanguageSettings.getInstance().setLanguage(record[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Saves all the language settings
	 */
	public static void saveLanguageSettings() {

		RecordStore rs = null;
		try {
			// Opened with creation allowed and private access, so a first save creates the store.
			rs = RecordStore.openRecordStore("QuizLanguageSettings", true, 0, false);
			byte[] record = new byte[1]; 
			record[0] = (byte) LanguageSettings.getInstance().getLanguage();
			// The first addRecord in a new store gets ID 1, so later saves overwrite that same
			// record.
			if (rs.getNumRecords() > 0) rs.setRecord(1, record, 0, record.length);
			else rs.addRecord(record, 0, record.length);
			
		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
	
	/**
	 * Saves all the game settings
	 * @param record Data to store
	 */
	public static void saveGameSettings(byte[] record) {
		
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("QuizGameSettings", true, 0, false);
			// Exactly the first six bytes are stored, so record must hold at least six.
			if (rs.getNumRecords() > 0) rs.setRecord(1, record, 0, 6);
			else rs.addRecord(record, 0, 6);

		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads all stored settings having to do with the game
	 * @return The stored data
	 */
	public static byte[] loadGameSettings() {
		
		// Six default bytes, matching what saveGameSettings writes.
		byte[] record = {1, 1, 2, 1, 0, 1}; //defaults if settings not found
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("QuizGameSettings", false);
		} catch (RecordStoreNotFoundException ex) {
			return record; //return the defaults
		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}

		// Set whenever the store exists, even if reading record 1 then fails and the defaults are
		// returned.
		settingsLoaded = true;
		try {
			record = rs.getRecord(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try { rs.closeRecordStore(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		
		return record;
	}
	
	/**
	 * Cancels loading
	 */
	public static void cancelLoading() {
		// Nothing in this class clears this flag, so once set, every later scan and load returns
		// at its first check.
		cancelled = true;
	}
	
	/**
	 * Pause loading
	 */
	public static void pauseLoading() {
		paused = true;
	}
	
	/**
	 * Resume loading
	 */
	public static void resumeLoading() {
		// The flag is cleared before notifying, so a woken loader sees it false when its while
		// loop re-tests it.
		paused = false;
		if ((QuizScreen.s_loadlock != null) && !QuizScreen.s_loadlock.done) {
			synchronized(QuizScreen.s_loadlock) {
				QuizScreen.s_loadlock.notify();
			}
		}
	}
	
	/**
	 * Parse and interpret an ID3 version 1 tag block
	 * @param tag The tag buffer
	 * @param path Path of file
	 * @param index Select the track index to use
	 * @return True if the parse was sucessful
	 */
	private static boolean parseId3v1(byte[] tag, String path, int index) {
		
		try {
			// ID3v1 fixed layout: "TAG" at 0, title 3..32, artist 33..62, album 63..92, year
			// 93..96, each padded with spaces or NULs.
			String[] metadata = new String[4];
			metadata[3] = metadata[2] = metadata[1] = metadata[0] = null;
			
			//title 
			int i = 32; while (i > 2 && (tag[i] == (byte) 0x20 || tag[i] == (byte) 0x00)) i--; //find actual string length
			// Trailing spaces and NULs are trimmed by walking back from the last byte of the
			// field. A title "AB" at bytes 3 and 4 stops at i = 4, giving length i - 2 = 2. All
			// padding gives i = 2 and the field stays null.
			if (i > 2) {
				// GB2312 is tried before Big5, and either one is used only when enabled and the
				// bytes pass its check. Otherwise the field is read as Latin-1.
				if (gb2312Enabled && isGb2312(tag, 3, i - 2)) metadata[0] = new String(tag, 3, i - 2, "GB2312");
				else if (big5Enabled && isBig5(tag, 3, i - 2)) metadata[0] = new String(tag, 3, i - 2, "Big5");
				else metadata[0] = new String(tag, 3, i - 2, "ISO-8859-1");
			}
			
			//artist
			i = 62; while (i > 32 && (tag[i] == (byte) 0x20 || tag[i] == (byte) 0x00)) i--; //find actual string length
			if (i > 32) {
				if (gb2312Enabled && isGb2312(tag, 33, i - 32)) metadata[1] = new String(tag, 33, i - 32, "GB2312");
				else if (big5Enabled && isBig5(tag, 33, i - 32)) metadata[1] = new String(tag, 33, i - 32, "Big5");
				else metadata[1] = new String(tag, 33, i - 32, "ISO-8859-1");
			}
			
			//album
			i = 92; while (i > 62 && (tag[i] == (byte) 0x20 || tag[i] == (byte) 0x00)) i--; //find actual string length
			if (i > 62) {
				if (gb2312Enabled && isGb2312(tag, 63, i - 62)) metadata[2] = new String(tag, 63, i - 62, "GB2312");
				else if (big5Enabled && isBig5(tag, 63, i - 62)) metadata[2] = new String(tag, 63, i - 62, "Big5");
				else metadata[2] = new String(tag, 63, i - 62, "ISO-8859-1");
			}
			
			//year
			if ((tag[93] != (byte) 0x00) && (tag[93] != (byte) 0x20)) {
				// A first byte below 0x0A is taken as a year stored as four raw digit values.
				// Bytes 2,0,0,4 give "2004".
				if (tag[93] < 0x0A) { //1 byte
					metadata[3] = new StringBuffer().append(Integer.toString(tag[93]))
													.append(Integer.toString(tag[94]))
													.append(Integer.toString(tag[95]))
													.append(Integer.toString(tag[96])).toString();
				} else metadata[3] = new String(tag, 93, 4, "ISO-8859-1");
			}
			
			tracks[index] = null;
			tracks[index] = new Track(path);
			tracks[index].setMetadata(metadata);

		} catch (Exception ex) {
			ex.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + path);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parse and interpret an ID3 version 2.2.0 tag block
	 * @param is Inputstream
	 * @param header The tag header
	 * @param path Path of file
	 * @param index Select the track index to use
	 * @return True if the parse was sucessful
	 */
	//FRAME IDs
	//TT2 (Title)
	//TP1 (Artist)
	//TAL (Album)
	//TYE (Year)
	private static boolean parseId3v22(InputStream is, byte[] header, String path, int index) {
		
		try {
			String[] metadata = new String[4];
			metadata[3] = metadata[2] = metadata[1] = metadata[0] = null;
			
			//tag size in 7 bit bytes
			long ts = 0;
			// ID3v2 tag size is four 7-bit groups, most significant first. Bytes 00 00 02 01 give
			// 2*128 + 1 = 257. The size excludes the 10-byte header already read.
			for (int i = 6; i <= 9; i++) { 
				ts = (ts << 7) + ((header[i] < 0) ? (long) header[i] + 256 : (long) header[i]); 
			}
			long totalSize = ts;
			
			//global unsynch
			boolean unsynch = false;
			// Header flag 0x80 means the whole tag is unsynchronised, so every frame body must
			// have its stuffed bytes removed.
			if ((header[5] & 0x80) == 0x80) unsynch = true;
			
			int metaIndex = -1;
			int filled = 4;
			int size = 0;
			header = new byte[6];
			// size counts frame header plus body bytes consumed. The loop ends at the tag end, at
			// padding (a NUL where a frame ID should start), or once four wanted frames have been
			// read.
			while (size < totalSize && filled != 0) {
				is.read(header);
				if (header[0] == (byte) 0x00) break;

				// ID3v2.2 frame header: three ID bytes, then a three-byte big-endian size.
				size += 6;

				//frame size
				ts = ((header[5] < 0) ? (int) header[5] + 256 : (int) header[5])
					+ (((header[4] < 0) ? (int) header[4] + 256 : (int) header[4]) << 8)
					+ (((header[3] < 0) ? (int) header[3] + 256 : (int) header[3]) << 16);
				size += ts;

				if ((header[0] == (byte) 'T') &&
					(header[1] == (byte) 'T') &&
					(header[2] == (byte) '2')) {
					metaIndex = 0; //title
				} else if (
					(header[0] == (byte) 'T') &&
					(header[1] == (byte) 'P') &&
					(header[2] == (byte) '1')) {
					metaIndex = 1; //artist
				} else if (
					(header[0] == (byte) 'T') &&
					(header[1] == (byte) 'A') &&
					(header[2] == (byte) 'L')) {
					metaIndex = 2; //album
				} else if (
					(header[0] == (byte) 'T') &&
					(header[1] == (byte) 'Y') &&
					(header[2] == (byte) 'E')) {
					metaIndex = 3; //year
				} 

				if (metaIndex > -1) {
					
					byte[] frame = null;
					frame = new byte[(int) ts];
					is.read(frame);
					
					//remove the unsynchronisation bytes
					if (unsynch) {
						// Drops each 0x00 that follows 0xFF by shifting the rest left, and lowers
						// ts so later reads ignore the stale tail.
						for (int i = 2; i < ts; i++) {
							if ((frame[i - 1] == (byte) 0xFF) && (frame[i] == (byte) 0x00)) {
								for (int j = i + 1; j < ts; j++) frame[j - 1] = frame[j];
								ts--;
							}
						}
					}

					// Encoding byte 0 means Latin-1, which may be reinterpreted as GB2312 or Big5.
					// Otherwise the text is UTF-16 only when a byte order mark follows the
					// encoding byte, and any other form leaves the field null.
					if (frame[0] == (byte) 0x00) {
						if (gb2312Enabled && isGb2312(frame, 1, -1)) metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "GB2312");
						else if (big5Enabled && isBig5(frame, 1, -1)) metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "Big5");
						else metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "ISO8859_1");
						// Latin-1 text is cut at its first NUL, dropping a terminator or any
						// padding.
						if (metadata[metaIndex].indexOf((byte) 0x00) != -1) metadata[metaIndex] = metadata[metaIndex].substring(0, metadata[metaIndex].indexOf((byte) 0x00));
					} else if ((frame[1] == (byte) 0xFF) && (frame[2] == (byte) 0xFE)) {
						metadata[metaIndex] = decodeUtf16(frame, 3, (int) ts - 3, false);
					} else if ((frame[1] == (byte) 0xFE) && (frame[2] == (byte) 0xFF)) {
						metadata[metaIndex] = decodeUtf16(frame, 3, (int) ts - 3, true);
					} else metadata[metaIndex] = null;

					metaIndex = -1;
					// A frame counts toward the four even when its text decoded to null, and a
					// repeated frame ID counts again.
					filled--;
				} else is.skip(ts);
			}
			
			// No wanted frame at all rejects the file, so it is not added to the library.
			if (filled == 4) {
				System.out.println("Contains no data: " + path);
				tracks[index] = null;
				return false;
			}
			
			tracks[index] = null;
			tracks[index] = new Track(path);
			tracks[index].setMetadata(metadata);

		} catch (Exception ex) {
			ex.printStackTrace();
			tracks[index] = null;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parse and interpret an ID3 version 2.3.0 tag block
	 * @param is Inputstream
	 * @param header The tag header
	 * @param path Path of file
	 * @param index Select the track index to use
	 * @return True if the parse was sucessful
	 */
	//FRAME IDs
	//TIT2 (Title)
	//TPE1 (Artist)
	//TALB (Album)
	//TYER (Year)
	private static boolean parseId3v23(InputStream is, byte[] header, String path, int index) {
		
		try {
			String[] metadata = new String[4];
			metadata[3] = metadata[2] = metadata[1] = metadata[0] = null;
			
			//tag size in 7 bit bytes
			long ts = 0;
			for (int i = 6; i <= 9; i++) { 
				ts = (ts << 7) + ((header[i] < 0) ? (long) header[i] + 256 : (long) header[i]); 
			}
			long totalSize = ts;
			
			//global unsynch
			boolean unsynch = false;
			if ((header[5] & 0x80) == 0x80) unsynch = true;
			
			int metaIndex = -1;
			int filled = 4;
			int size = 0;
			
			//if extended header exists, skip it
			if ((header[5] & 0x40) == 0x40) { 
				// ID3v2.3 extended header: a four-byte size that excludes itself. Only its last
				// byte is read, and size is advanced past the whole header so the frame loop still
				// ends at the tag end.
				is.skip(3);
				ts = (int) is.read(); //last byte of the extended header size
				size += ts + 4;
				is.skip(ts);
			}
			
			while (size < totalSize && filled != 0) {
				// The 10-byte header array is reused for each frame header: four ID bytes, four
				// big-endian size bytes, two flag bytes.
				is.read(header);
				if (header[0] == (byte) 0x00) break;

				size += 10;
				
				//frame size
				ts = ((header[7] < 0) ? (int) header[7] + 256 : (int) header[7])
					+ (((header[6] < 0) ? (int) header[6] + 256 : (int) header[6]) << 8)
					+ (((header[5] < 0) ? (int) header[5] + 256 : (int) header[5]) << 16)
					+ (((header[4] < 0) ? (int) header[4] + 256 : (int) header[4]) << 24);
				size += ts;

				if ((header[0] == (byte) 'T') &&
					(header[1] == (byte) 'I') &&
					(header[2] == (byte) 'T') &&
					(header[3] == (byte) '2')) {
					metaIndex = 0; //title
				} else if (
					(header[0] == (byte) 'T') &&
					(header[1] == (byte) 'P') &&
					(header[2] == (byte) 'E') &&
					(header[3] == (byte) '1')) {
					metaIndex = 1; //artist
				} else if (
					(header[0] == (byte) 'T') &&
					(header[1] == (byte) 'A') &&
					(header[2] == (byte) 'L') &&
					(header[3] == (byte) 'B')) {
					metaIndex = 2; //album
				} else if (
					(header[0] == (byte) 'T') &&
					(header[1] == (byte) 'Y') &&
					(header[2] == (byte) 'E') &&
					(header[3] == (byte) 'R')) {
					metaIndex = 3; //year
				} 

				// The extra bytes these flags add to the frame body are skipped, and ts is lowered
				// to match so the body read or skip stays aligned.
				if ((header[9] & 0x80) == 0x80) { //compressed
					is.skip(4); //skip decompressed size bytes
					ts = ts - 4;
				}
				if ((header[9] & 0x40) == 0x40) { //encrypted
					is.skip(1); //skip encryption scheme byte
					ts = ts - 1;
				}
				if ((header[9] & 0x20) == 0x20) { //grouped
					is.skip(1); //skip group byte
					ts = ts - 1;
				}
				if (metaIndex > -1) {
					
					byte[] frame = null;
					frame = new byte[(int) ts];
					is.read(frame);
					if (unsynch) {
						for (int i = 2; i < ts; i++) {
							if ((frame[i - 1] == (byte) 0xFF) && (frame[i] == (byte) 0x00)) {
								for (int j = i + 1; j < ts; j++) frame[j - 1] = frame[j];
								ts--;
							}
						}
					}

					if (frame[0] == (byte) 0x00) {
						if (gb2312Enabled && isGb2312(frame, 1, -1)) metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "GB2312");
						else if (big5Enabled && isBig5(frame, 1, -1)) metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "Big5");
						else metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "ISO8859_1");
						if (metadata[metaIndex].indexOf((byte) 0x00) != -1) metadata[metaIndex] = metadata[metaIndex].substring(0, metadata[metaIndex].indexOf((byte) 0x00));
					} else if ((frame[1] == (byte) 0xFF) && (frame[2] == (byte) 0xFE)) {
						metadata[metaIndex] = decodeUtf16(frame, 3, (int) ts - 3, false);
					} else if ((frame[1] == (byte) 0xFE) && (frame[2] == (byte) 0xFF)) {
						metadata[metaIndex] = decodeUtf16(frame, 3, (int) ts - 3, true);
					} else metadata[metaIndex] = null;

					metaIndex = -1;
					filled--;
				} else is.skip(ts);
			}
			
			if (filled == 4) {
				System.out.println("Contains no data: " + path);
				tracks[index] = null;
				return false;
			}
			
			tracks[index] = null;
			tracks[index] = new Track(path);
			tracks[index].setMetadata(metadata);

		} catch (Exception ex) {
			ex.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + path);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parse and interpret an ID3 version 2.4.0 tag block
	 * @param is Inputstream
	 * @param header The tag header
	 * @param path Path of file
	 * @param index Select the track index to use
	 * @return True if the parse was sucessful
	 */
	//FRAME IDs
	//TIT2 (Title)
	//TPE1 (Artist)
	//TALB (Album)
	//TDRC (Year as ID3v2.4)
	private static boolean parseId3v24(InputStream is, byte[] header, String path, int index) {
		
		try {
			String[] metadata = new String[4];
			metadata[3] = metadata[2] = metadata[1] = metadata[0] = null;
			
			//tag size in 7 bit bytes
			long ts = 0;
			for (int i = 6; i <= 9; i++) { 
				ts = (ts << 7) + ((header[i] < 0) ? (long) header[i] + 256 : (long) header[i]); 
			}
			long totalSize = ts;
			
			//global unsynch
			boolean unsynch = false;
			if ((header[5] & 0x80) == 0x80) unsynch = true;
			
			int metaIndex = -1;
			int filled = 4;
			int size = 0;
			
			//if extended header exists, skip it
			if ((header[5] & 0x40) == 0x40) { 
				int[] temp = new int[4]; 
				temp[0] = is.read();
				temp[0] = (temp[0] < 0) ? temp[0] + 256 : temp[0]; temp[0] = temp[0] << 21;
				temp[1] = is.read();
				temp[1] = (temp[1] < 0) ? temp[1] + 256 : temp[1]; temp[1] = temp[1] << 14;
				temp[2] = is.read();
				temp[2] = (temp[2] < 0) ? temp[2] + 256 : temp[2]; temp[2] = temp[2] << 7;
				temp[3] = is.read();
				temp[3] = (temp[3] < 0) ? temp[3] + 256 : temp[3];
				
				//the size counts its own four bytes, and the extended header is part of the tag
				size += temp[0] + temp[1] + temp[2] + temp[3];
				ts = temp[0] + temp[1] + temp[2] + temp[3] - 4;
				is.skip(ts);
			}
			
			while (size < totalSize && filled != 0) {
				is.read(header);
				if (header[0] == (byte) 0x00) break;

				size += 10;

				//frame size in 7 bit bytes
				ts = ((header[7] < 0) ? (int) header[7] + 256 : (int) header[7])
					+ (((header[6] < 0) ? (int) header[6] + 256 : (int) header[6]) << 7)
					+ (((header[5] < 0) ? (int) header[5] + 256 : (int) header[5]) << 14)
					+ (((header[4] < 0) ? (int) header[4] + 256 : (int) header[4]) << 21);
				// In ID3v2.4 frame sizes are 7-bit groups like the tag size, unlike the plain
				// 8-bit sizes of version 2.3.
				size += ts;

				if (
					(header[0] == ((byte) 0x54)) &&
					(header[1] == ((byte) 0x49)) &&
					(header[2] == ((byte) 0x54)) &&
					(header[3] == ((byte) 0x32))) {
					metaIndex = 0; //title
				} else if (
					(header[0] == ((byte) 0x54)) &&
					(header[1] == ((byte) 0x50)) &&
					(header[2] == ((byte) 0x45)) &&
					(header[3] == ((byte) 0x31))) {
					metaIndex = 1; //artist
				} else if (
					(header[0] == ((byte) 0x54)) &&
					(header[1] == ((byte) 0x41)) &&
					(header[2] == ((byte) 0x4C)) &&
					(header[3] == ((byte) 0x42))) {
					metaIndex = 2; //album
				} else if (
					(header[0] == ((byte) 0x54)) &&
					(header[1] == ((byte) 0x44)) &&
					(header[2] == ((byte) 0x52)) &&
					(header[3] == ((byte) 0x43))) {
					metaIndex = 3; //year
				} 
				
				if ((header[9] & 0x40) == 0x40) { //grouped
					is.skip(1); //skip group byte
					ts = ts - 1;
				}
				if ((header[9] & 0x04) == 0x04) { //encrypted
					is.skip(1); //skip encryption byte
					ts = ts - 1;
				}
				boolean unsync = false;
				if ((header[9] & 0x02) == 0x02) { //unsynched
					unsync = true;
				}
				// Flag order matters: the group byte, encryption byte and four-byte data length
				// come in this order ahead of the frame text.
				if ((header[9] & 0x01) == 0x01) { //frame has data length indicator
					is.skip(4);
					ts = ts - 4; //skip the next 4 bytes
				}
				if (metaIndex > -1) {
					
					byte[] frame = null;
					frame = new byte[(int) ts];
					is.read(frame);
					// Unsynchronisation applies when either the tag-wide flag or this frame's own
					// flag is set.
					if (unsynch || unsync) {
						for (int i = 2; i < ts; i++) {
							if ((frame[i - 1] == (byte) 0xFF) && (frame[i] == (byte) 0x00)) {
								for (int j = i + 1; j < ts; j++) frame[j - 1] = frame[j];
								ts--;
							}
						}
						// In the last frame of the tag a trailing FF 00 pair loses its 00 as well.
						if (size >= totalSize && frame[(int) ts - 1] == ((byte) 0x00) && frame[(int) ts - 2] == ((byte) 0xFF)) ts--;
					} 

					if (frame[0] == (byte) 0x00) {
						if (gb2312Enabled && isGb2312(frame, 1, -1)) metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "GB2312");
						else if (big5Enabled && isBig5(frame, 1, -1)) metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "Big5");
						else metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "ISO8859_1");
						if (metadata[metaIndex].indexOf((byte) 0x00) != -1) metadata[metaIndex] = metadata[metaIndex].substring(0, metadata[metaIndex].indexOf((byte) 0x00));
					} else if (frame[0] == (byte) 0x03) {
						// Encoding 3 is UTF-8 and 2 is UTF-16 big-endian without a byte order
						// mark. Encoding 1 falls to the BOM checks below.
						metadata[metaIndex] = new String(frame, 1, (int) ts - 1, "UTF8");
						if (metadata[metaIndex].indexOf((byte) 0x00) != -1) metadata[metaIndex] = metadata[metaIndex].substring(0, metadata[metaIndex].indexOf((byte) 0x00));
					} else if (frame[0] == (byte) 0x02) {
						metadata[metaIndex] = decodeUtf16(frame, 1, (int) ts - 1, true);
					} else if ((frame[1] == (byte) 0xFF) && (frame[2] == (byte) 0xFE)) {
						metadata[metaIndex] = decodeUtf16(frame, 3, (int) ts - 3, false);
					} else if ((frame[1] == (byte) 0xFE) && (frame[2] == (byte) 0xFF)) {
						metadata[metaIndex] = decodeUtf16(frame, 3, (int) ts - 3, true);
					} else metadata[metaIndex] = null;
					// TDRC holds a full timestamp. Only the year is kept, so "2004-05-12" becomes
					// "2004". A value shorter than four characters, or one that decoded to null,
					// throws and the catch rejects the whole tag.
					if (metaIndex == 3) metadata[metaIndex] = metadata[metaIndex].substring(0, 4);

					metaIndex = -1;
					filled--;
				} else is.skip(ts);
			}
			
			if (filled == 4) {
				System.out.println("Contains no data: " + path);
				tracks[index] = null;
				return false;
			}
			
			tracks[index] = null;
			tracks[index] = new Track(path);
			tracks[index].setMetadata(metadata);

		} catch (Exception ex) {
			ex.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + path);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parse and interpret an asf metadata list
	 * @param is Inputstream
	 * @param header The tag header
	 * @param path Path of file
	 * @param index Select the track index to use
	 * @return True if the parse was sucessful
	 */
	private static boolean parseAsf(InputStream is, byte[] header, String path, int index) {
		
		try {
			String[] metadata = new String[4];
			metadata[3] = metadata[2] = metadata[1] = metadata[0] = null;

			//remaining 6 bytes of the asf header object GUID
			byte[] objectHeader = new byte[20];
			//8 bytes object size (64-bit)
			//4 bytes number of header objects (32-bit)
			//2 bytes reserved
			is.read(objectHeader);
			// The 20 bytes read: the last six GUID bytes, an 8-byte object size, a 4-byte
			// little-endian object count, and 2 reserved bytes.
			if ((objectHeader[0] != (byte) 0x00) || (objectHeader[1] != (byte) 0xAA) ||
				(objectHeader[2] != (byte) 0x00) || (objectHeader[3] != (byte) 0x62) ||
				(objectHeader[4] != (byte) 0xCE) || (objectHeader[5] != (byte) 0x6C)) {
				tracks[index] = null;
				System.out.println("Can't read: " + path);
				return false;
			}
			
			//number of header objects
			int objectsLength = (objectHeader[17] < 0) ? (int) objectHeader[17] + 256 : (int) objectHeader[17];
			objectsLength = objectsLength << 8;
			objectsLength += (objectHeader[16] < 0) ? (int) objectHeader[16] + 256 : (int) objectHeader[16];
			objectsLength = objectsLength << 8;
			objectsLength += (objectHeader[15] < 0) ? (int) objectHeader[15] + 256 : (int) objectHeader[15];
			objectsLength = objectsLength << 8;
			objectsLength += (objectHeader[14] < 0) ? (int) objectHeader[14] + 256 : (int) objectHeader[14];
			
			// done counts the two wanted objects, content description and extended content
			// description, and ends the walk once both are read.
			int done = 0;
			objectHeader = new byte[24];
			for (int i = 0; i < objectsLength && done != 2; i++) {
				is.read(objectHeader);
				
				//object size including guid and size header
				long length = objectHeader[23] < 0 ? objectHeader[23] + 256 : objectHeader[23];
				// Each object header is a 16-byte GUID followed by an 8-byte little-endian size
				// that includes these 24 bytes.
				length = length << 8;
				length += objectHeader[22] < 0 ? objectHeader[22] + 256 : objectHeader[22];
				length = length << 8;
				length += objectHeader[21] < 0 ? objectHeader[21] + 256 : objectHeader[21];
				length = length << 8;
				length += objectHeader[20] < 0 ? objectHeader[20] + 256 : objectHeader[20];
				length = length << 8;
				length += objectHeader[19] < 0 ? objectHeader[19] + 256 : objectHeader[19];
				length = length << 8;
				length += objectHeader[18] < 0 ? objectHeader[18] + 256 : objectHeader[18];
				length = length << 8;
				length += objectHeader[17] < 0 ? objectHeader[17] + 256 : objectHeader[17];
				length = length << 8;
				length += objectHeader[16] < 0 ? objectHeader[16] + 256 : objectHeader[16];

				if (matchesId(objectHeader, asfContentDescriptionId)) {
					byte[] data = new byte[10];
					is.read(data);
					int titleLength = data[1] < 0 ? (int) data[1] + 256 : (int) data[1];
					titleLength = titleLength << 8;
					titleLength += data[0] < 0 ? (int) data[0] + 256 : (int) data[0];
					int artistLength = data[3] < 0 ? (int) data[3] + 256 : (int) data[3];
					artistLength = artistLength << 8;
					artistLength += data[2] < 0 ? (int) data[2] + 256 : (int) data[2];
					
					data = new byte[titleLength + artistLength];
					is.read(data);
					metadata[0] = decodeUtf16(data, 0, titleLength, false);
					metadata[1] = decodeUtf16(data, titleLength, artistLength, false);
					done++;
					// Skips the other three strings. A 100-byte object with a 20-byte title and a
					// 10-byte artist skips 100 - 24 - 10 - 20 - 10 = 36 bytes.
					is.skip(length - 24 - 10 - titleLength - artistLength); //skip the rest
					
				} else if (matchesId(objectHeader, asfExtendedContentDescriptionId)) {
					byte[] data = new byte[2]; //2 bytes number of descriptors
					is.read(data); 
					int numberOfDescriptors = data[1] < 0 ? (int) data[1] + 256 : (int) data[1];
					numberOfDescriptors = numberOfDescriptors << 8;
					numberOfDescriptors += data[0] < 0 ? (int) data[0] + 256 : (int) data[0];
					
					int index2 = 0;
					int done2 = 0;
					String temp;
					// Each descriptor: 2-byte name length, UTF-16LE name, 2-byte value type,
					// 2-byte value length, value. The loop stops once album and year have both
					// been seen.
					for (int i2 = 0; i2 < numberOfDescriptors && done2 != 2; i2++) {
						data = new byte[2];
						is.read(data); //read name length
						int namelength = data[1] < 0 ? (int) data[1] + 256 : (int) data[1];
						namelength = namelength << 8;
						namelength += data[0] < 0 ? (int) data[0] + 256 : (int) data[0];
						data = new byte[namelength];
						is.read(data); //read actual name
						temp = decodeUtf16(data, 0, namelength, false);
						
						//check for tags
						if (temp.equalsIgnoreCase("WM/AlbumTitle")) index2 = 2; //Album
						else if (temp.equalsIgnoreCase("WM/Year")) index2 = 3; //Year
						else index2 = -1; //not a tag we want

						data = new byte[4];
						is.read(data); //presumably type followed by value length, reading the latter
						int datalength = data[3] < 0 ? (int) data[3] + 256 : (int) data[3];
						datalength = datalength << 8;
						datalength += data[2] < 0 ? (int) data[2] + 256 : (int) data[2];

						if (index2 == -1) {
							is.skip(datalength); //skip value if no tag
						} else {
							// A wanted descriptor counts as done even when its value type is not a
							// string and is skipped.
							done2++;
							if (data[0] == (byte) 0x00) { //only string values are read
								data = new byte[datalength];
								is.read(data); //read the value
								metadata[index2] = decodeUtf16(data, 0, datalength, false);
							} else is.skip(datalength);
						}
					}
					done++;
					
				} else is.skip(length - 24); //skip whatever it was
			}
			
			// Only an all-null result rejects the file. Title alone is enough to add the track.
			if (metadata[0] == null && metadata[1] == null && metadata[2] == null && metadata[3] == null) {
				System.out.println("Contains no data: " + path);
				tracks[index] = null;
				return false;
			}
	
			tracks[index] = null;
			tracks[index] = new Track(path);
			tracks[index].setMetadata(metadata);
		
		} catch (Exception ex) {
			ex.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + path);
			return false;
		}
	
		return true;
	}

	/**
	 * Parse and interpret an MP4/M4A metadata list
	 * @param is Inputstream
	 * @param header The tag header
	 * @param path Path of file
	 * @param index Select the track index to use
	 * @param fileLength Length of the file
	 * @param isM4a File name has an extension starting with m
	 * @return True if the parse was sucessful
	 */
	private static boolean parseMp4(InputStream is, byte[] header, String path, int index, long fileLength, boolean isM4a) {
		
		String environment = MusicQuiz.instance.getAppProperty("EMULATE"); //for emulator testing
		if ((environment != null) && (environment.equalsIgnoreCase("true"))) {
			tracks[index] = null;
			System.out.println("Can't read in emulator: " + path);
			return false;
		}
		
		try {
			String[] metadata = new String[4];
			metadata[3] = metadata[2] = metadata[1] = metadata[0] = null;
			byte[] id32Tag = null; //contents of the ID32 atom
			
			//size of the first box
			long ts = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
			ts = ts << 8;
			ts += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
			ts = ts << 8;
			ts += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
			ts = ts << 8;
			ts += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];

			if (ts == 0) return false; //invalid
			
			// bytesLeft tracks the bytes after the boxes passed so far. It sizes a moov box of
			// size 0 and the search after moov.
			long bytesLeft = fileLength - ts; //bytes of the file after the boxes passed so far
			
			// loadTrack has already read ten bytes of this first box, so only the remainder is
			// skipped.
			is.skip(ts - 10);
			header = new byte[8];
			is.read(header);
			boolean userdataFound = false;
			boolean noVideo = true;
			boolean idv3Found = false; //true if the ID32 atom has been found and read
			boolean metaFound = false; //true if a top level meta atom has been found
			
			//top level boxes before moov
			while (header[4] != (byte) 'm' || header[5] != (byte) 'o' ||
				   header[6] != (byte) 'o' || header[7] != (byte) 'v') {
				
				ts = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
				ts = ts << 8;
				ts += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
				ts = ts << 8;
				ts += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
				ts = ts << 8;
				ts += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];

				if (ts == 0) return false; //invalid

				if ((header[4] == (byte) 'm') && (header[5] == (byte) 'e') &&
				 	(header[6] == (byte) 't') && (header[7] == (byte) 'a')) {
					
					metaFound = true;
					is.skip(4);
					// meta is a full box: 8 header bytes plus 4 version/flag bytes precede its
					// children.
					long metaLeft = ts - 12;
					while (!idv3Found && metaLeft > 0) {
						is.read(header);
						long subSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
						subSize = subSize << 8;
						subSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
						subSize = subSize << 8;
						subSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
						subSize = subSize << 8;
						subSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
						// A child size of 0 means the child runs to the end of its parent. The
						// same rule is applied at every level below.
						if (subSize == 0) subSize = metaLeft;
						metaLeft -= subSize;

						if ((header[4] == (byte) 'I') && (header[5] == (byte) 'D') &&
							(header[6] == (byte) '3') && (header[7] == (byte) '2')) {
							is.skip(6);
							idv3Found = true;
							// The ID32 box has 8 header bytes, 4 version/flag bytes and 2 language
							// bytes before the embedded ID3v2 tag. A 120-byte box holds a 106-byte
							// tag.
							id32Tag = new byte[(int) subSize - 14];
							is.read(id32Tag);
						} else is.skip(subSize - 8);
					}
					// Whatever part of meta was not walked is skipped, so the next read lands on a
					// top-level box header.
					if (metaLeft > 0) is.skip(metaLeft);
					bytesLeft -= ts;
					is.read(header);
					
				} else if (ts == 1) { //64-bit size
					// Size 1 means a 64-bit size follows the type. With 16 header bytes read, the
					// box body is ts - 16.
					is.read(header);
					ts = (header[3] < 0 ? (long) header[3] + 256 : (long) header[3]) << 32;
					ts += (header[2] < 0 ? (long) header[2] + 256 : (long) header[2]) << 40;
					ts += (header[1] < 0 ? (long) header[1] + 256 : (long) header[1]) << 48;
					ts += (header[0] < 0 ? (long) header[0] + 256 : (long) header[0]) << 56;
					ts += (header[4] < 0 ? (long) header[4] + 256 : (long) header[4]) << 24;
					ts += (header[5] < 0 ? (long) header[5] + 256 : (long) header[5]) << 16;
					ts += (header[6] < 0 ? (long) header[6] + 256 : (long) header[6]) << 8;
					ts += header[7] < 0 ? (long) header[7] + 256 : (long) header[7];

					bytesLeft -= ts;
					is.skip(ts - 16);

					is.read(header);
				} else { //normal
					bytesLeft -= ts;
					is.skip(ts - 8);
					is.read(header);
				}
			}
			if ((header[4] == (byte) 'm') && (header[5] == (byte) 'o') &&
				(header[6] == (byte) 'o') && (header[7] == (byte) 'v')) {
				
				byte[] userdata = null;

				ts = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
				ts = ts << 8;
				ts += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
				ts = ts << 8;
				ts += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
				ts = ts << 8;
				ts += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];

				long moovLeft;
				// A moov size of 0 makes it run to the end of the file.
				if (ts == 0) moovLeft = bytesLeft - 8;
				else moovLeft = ts - 8;
				// Bytes after moov. For a 5000-byte file with a 24-byte ftyp and a 3000-byte moov:
				// bytesLeft 4976, moovLeft 2992, afterMoov 1976.
				long afterMoov = bytesLeft - (moovLeft + 8);
				
				//check the moov children for udta, meta and the track media types
				while (noVideo && moovLeft > 0) {
					
					is.read(header);
					long boxSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
					boxSize = boxSize << 8;
					boxSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
					boxSize = boxSize << 8;
					boxSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
					boxSize = boxSize << 8;
					boxSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
					if (boxSize == 0) boxSize = moovLeft;
					long contentSize = boxSize - 8;
					moovLeft -= boxSize;

					// Only the first udta found, in moov or in a trak, is kept, and it is kept
					// whole for the udta and meta parsers.
					if (!userdataFound && (header[4] == (byte) 'u') && (header[5] == (byte) 'd') &&
					 	(header[6] == (byte) 't') && (header[7] == (byte) 'a')) {
						
						userdataFound = true;
						userdata = new byte[(int) contentSize];
						is.read(userdata);

					} else if (!idv3Found && (header[4] == (byte) 'm') && (header[5] == (byte) 'e') &&
								(header[6] == (byte) 't') && (header[7] == (byte) 'a')) {
						
						is.skip(4);
						long metaLeft = contentSize - 4;
						while (!idv3Found && metaLeft > 0) {
							is.read(header);
							long subSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
							subSize = subSize << 8;
							subSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
							subSize = subSize << 8;
							subSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
							subSize = subSize << 8;
							subSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
							if (subSize == 0) subSize = metaLeft;
							metaLeft -= subSize;
							
							if ((header[4] == (byte) 'I') && (header[5] == (byte) 'D') &&
								(header[6] == (byte) '3') && (header[7] == (byte) '2')) {
								is.skip(6);
								idv3Found = true;
								id32Tag = new byte[(int) subSize - 14];
								is.read(id32Tag);
							} else is.skip(subSize - 8);
						}
						if (metaLeft > 0) is.skip(metaLeft);
						
					} else if ((header[4] == (byte) 't') && (header[5] == (byte) 'r') &&
							 (header[6] == (byte) 'a') && (header[7] == (byte) 'k')) {

						boolean mhdFound = false;
						// The trak walk ends once its media header has been seen and an ID32 tag
						// has been read, or when the trak's children run out.
						while ((!mhdFound || !idv3Found) && contentSize > 0) {
							is.read(header);
							long trakBoxSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
							trakBoxSize = trakBoxSize << 8;
							trakBoxSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
							trakBoxSize = trakBoxSize << 8;
							trakBoxSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
							trakBoxSize = trakBoxSize << 8;
							trakBoxSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
							if (trakBoxSize == 0) trakBoxSize = contentSize;
							long trakContentSize = trakBoxSize - 8;
							contentSize -= trakBoxSize;
							
							if (!userdataFound && (header[4] == (byte) 'u') && (header[5] == (byte) 'd') &&
							 	(header[6] == (byte) 't') && (header[7] == (byte) 'a')) {
								
								userdataFound = true;
								userdata = new byte[(int) trakContentSize];
								is.read(userdata);

							} else if (!idv3Found && (header[4] == (byte) 'm') && (header[5] == (byte) 'e') &&
										(header[6] == (byte) 't') && (header[7] == (byte) 'a')) {
								
								is.skip(4);
								long metaLeft = trakContentSize - 4;
								while (!idv3Found && metaLeft > 0) {
									is.read(header);
									long subSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
									subSize = subSize << 8;
									subSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
									subSize = subSize << 8;
									subSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
									subSize = subSize << 8;
									subSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
									if (subSize == 0) subSize = metaLeft;
									metaLeft -= subSize;
									
									if ((header[4] == (byte) 'I') && (header[5] == (byte) 'D') &&
										(header[6] == (byte) '3') && (header[7] == (byte) '2')) {
										is.skip(6);
										idv3Found = true;
										id32Tag = new byte[(int) subSize - 14];
										is.read(id32Tag);
									} else is.skip(subSize - 8);
								}
								if (metaLeft > 0) is.skip(metaLeft);
								
							} else if ((header[4] == (byte) 'm') && (header[5] == (byte) 'd') &&
										(header[6] == (byte) 'i') && (header[7] == (byte) 'a')) {
									
								while (!mhdFound && trakContentSize > 0) {
									is.read(header);
									long mdiaChildSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
									mdiaChildSize = mdiaChildSize << 8;
									mdiaChildSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
									mdiaChildSize = mdiaChildSize << 8;
									mdiaChildSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
									mdiaChildSize = mdiaChildSize << 8;
									mdiaChildSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
									if (mdiaChildSize == 0) mdiaChildSize = trakContentSize;
									long mdiaChildContent = mdiaChildSize - 8;
									trakContentSize -= mdiaChildSize;
									
									if ((header[4] == (byte) 'm') && (header[5] == (byte) 'i') &&
										(header[6] == (byte) 'n') && (header[7] == (byte) 'f')) {
										
										while (!mhdFound && mdiaChildContent > 0) {
											is.read(header);
											long minfChildSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
											minfChildSize = minfChildSize << 8;
											minfChildSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
											minfChildSize = minfChildSize << 8;
											minfChildSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
											minfChildSize = minfChildSize << 8;
											minfChildSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
											if (minfChildSize == 0) minfChildSize = mdiaChildContent;
											long minfChildContent = minfChildSize - 8;
											mdiaChildContent -= minfChildSize;
											
											//media header: smhd (sound), hmhd (hint) and nmhd (null) mean no video
											if ((header[5] == (byte) 'm') && (header[6] == (byte) 'h') &&
												(header[7] == (byte) 'd')) {
												// smhd, hmhd and nmhd share the "mhd" ending. Any
												// other media header, such as vmhd, marks the file
												// as video and ends the moov walk.
												mhdFound = true;
												if (!((header[4] == (byte) 's') || (header[4] == (byte) 'h') ||
													  (header[4] == (byte) 'n'))) noVideo = false; 
											} 
											is.skip(minfChildContent);
										}
										if (mdiaChildContent > 0) is.skip(mdiaChildContent);
										
									} else is.skip(mdiaChildContent);
								}
								if (trakContentSize > 0) is.skip(trakContentSize);
								
							} else is.skip(trakContentSize);
						}
						if (contentSize > 0) is.skip(contentSize);
						
					} else {
						is.skip(contentSize);
					}
				}
				// Unwalked moov bytes are skipped only when a search after moov will follow.
				if (!metaFound && moovLeft > 0) is.skip(moovLeft);
				
				//look for a meta box after the moov box
				while (!metaFound && afterMoov > 0) {
					
					is.read(header);
					long boxSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
					boxSize = boxSize << 8;
					boxSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
					boxSize = boxSize << 8;
					boxSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
					boxSize = boxSize << 8;
					boxSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
					// The search after moov runs only when no top-level meta came before moov, and
					// stops at the first one.
					if (boxSize == 0) boxSize = afterMoov;
					afterMoov -= boxSize;
					
					if ((header[4] == (byte) 'm') && (header[5] == (byte) 'e') &&
					 	(header[6] == (byte) 't') && (header[7] == (byte) 'a')) {
						
						metaFound = true;
						is.skip(4);
						long metaLeft = boxSize - 12;
						while (!idv3Found && metaLeft > 0) {
							is.read(header);
							long subSize = header[0] < 0 ? (long) header[0] + 256 : (long) header[0];
							subSize = subSize << 8;
							subSize += header[1] < 0 ? (long) header[1] + 256 : (long) header[1];
							subSize = subSize << 8;
							subSize += header[2] < 0 ? (long) header[2] + 256 : (long) header[2];
							subSize = subSize << 8;
							subSize += header[3] < 0 ? (long) header[3] + 256 : (long) header[3];
							if (subSize == 0) subSize = metaLeft;
							metaLeft -= subSize;
							
							if ((header[4] == (byte) 'I') && (header[5] == (byte) 'D') &&
								(header[6] == (byte) '3') && (header[7] == (byte) '2')) {
								is.skip(6);
								idv3Found = true;
								id32Tag = new byte[(int) subSize - 14];
								is.read(id32Tag);
							} else is.skip(subSize - 8);
						}
					} else if (afterMoov != 0) is.skip(boxSize - 8);
				}
				
				// A file is added only when no video track was seen and at least one metadata
				// source exists.
				if (noVideo && (userdataFound || idv3Found)) {
					
					int result = 0;
					if (idv3Found) { //if an ID32 atom was read, use that info first
							
						ByteArrayInputStream bais = new ByteArrayInputStream(id32Tag);
						header = new byte[10];
						bais.read(header);
						
						boolean ok = false;
						if ((header[0] == (byte) 'I') &&
							(header[1] == (byte) 'D') &&
							(header[2] == (byte) '3')) {
							
							if (header[3] == (byte) 0x02) { //ID3v2 version 2.2.0
								ok = parseId3v22(bais, header, path, index);
							} else if (header[3] == (byte) 0x03) { //ID3v2 version 2.3.0
								ok = parseId3v23(bais, header, path, index);
							} else if (header[3] == (byte) 0x04) { //ID3v2 version 2.4.0
								ok = parseId3v24(bais, header, path, index);
							}
						}
						
						// The ID3 parsers store the track themselves. Their result is final unless
						// they failed and a udta box can still be tried.
						if (ok || !userdataFound) return ok;
					}
					
					//try parsing the userdata instead
					if (!isM4a) result = parseMp4Udta(userdata, metadata);
					// Non-M4A names try the 3GPP-style udta boxes first and fall back to the ilst
					// list only when none were found. M4A names use the ilst list directly.
					if (isM4a || (result == 0)) result = parseMp4Meta(userdata, metadata);
					
					if (result == 0) {
						tracks[index] = null;
						System.out.println("Contains no data: " + path);
						return false;
					}
					
					tracks[index] = null;
					tracks[index] = new Track(path);
					tracks[index].setMetadata(metadata);
					return true;
				}
			}
			
			// Reached with no moov, with video, or with neither udta nor ID32 present.
			tracks[index] = null;
			if (noVideo) {
				System.out.println("Contains no data: " + path);
				return false;
			}
			System.out.println("Not a music file: " + path);
			return false;
		
		} catch (Exception ex) {
			ex.printStackTrace();
			tracks[index] = null;
			System.out.println("Can't read: " + path);
			return false;
		}

	}
	
	/**
	 * Find and interpret MP4 metadata in udta format
	 * @param data byte buffer to search
	 * @param metadata String array to fill
	 * @return Number of metadata elements found
	 */
	private static int parseMp4Udta(byte[] data, String[] metadata) {
		
		int boxsize = 0;
		int metapos = 0;
		int found = 0;
		int ilstBoxLength = data.length;
		int metaIndex = -1;
		
		try {
			// Each box is a 4-byte big-endian size that includes its 8-byte header, then a 4-byte
			// type. Only slots still null are filled.
			while ((found < 4) && (metapos < ilstBoxLength)) { 
				boxsize = data[metapos + 0] < 0 ? (int) data[metapos + 0] + 256 : (int) data[metapos + 0];
				boxsize = boxsize << 8;
				boxsize += data[metapos + 1] < 0 ? (int) data[metapos + 1] + 256 : (int) data[metapos + 1];
				boxsize = boxsize << 8;
				boxsize += data[metapos + 2] < 0 ? (int) data[metapos + 2] + 256 : (int) data[metapos + 2];
				boxsize = boxsize << 8;
				boxsize += data[metapos + 3] < 0 ? (int) data[metapos + 3] + 256 : (int) data[metapos + 3];
				boxsize = boxsize - 8; //skip user header
				
				if ((metadata[0] == null) && (data[metapos + 4] == (byte) 't') &&
					(data[metapos + 5] == (byte) 'i') && (data[metapos + 6] == (byte) 't') && 
					(data[metapos + 7] == (byte) 'l')) {
					metaIndex = 0; //title
				} else if ((metadata[1] == null) && (data[metapos + 4] == (byte) 'p') &&
					(data[metapos + 5] == (byte) 'e') && (data[metapos + 6] == (byte) 'r') && 
					(data[metapos + 7] == (byte) 'f')) {
					metaIndex = 1; //artist
				} else if ((metadata[2] == null) && (data[metapos + 4] == (byte) 'a') &&
					(data[metapos + 5] == (byte) 'l') && (data[metapos + 6] == (byte) 'b') && 
					(data[metapos + 7] == (byte) 'm')) {
					metaIndex = 2; //album
				} else if ((metadata[3] == null) && (data[metapos + 4] == (byte) 'y') &&
					(data[metapos + 5] == (byte) 'r') && (data[metapos + 6] == (byte) 'r') && 
					(data[metapos + 7] == (byte) 'c')) {
					metaIndex = 3; //date
				} else metaIndex = -1;
				
				metapos += 8;
				if (metaIndex > -1) {
					found++;
					if (metaIndex == 3) { //year is a 16 bit number
						// yrrc content: 4 version/flag bytes, then a 16-bit big-endian year. Bytes
						// 07 D4 give 2004.
						int ts = data[metapos + 5] < 0 ? (int) data[metapos + 5] + 256 : (int) data[metapos + 5];
						ts += (data[metapos + 4] < 0 ? (int) data[metapos + 4] + 256 : (int) data[metapos + 4]) << 8;
						metadata[metaIndex] = Integer.toString(ts);
					} else {
						int datalength = boxsize;
						// String boxes start with 4 version/flag bytes and 2 packed language
						// bytes, so the text is boxsize - 6 bytes from offset 6.
						datalength = datalength - 6; //length and type
						// A FE FF mark right after the language bytes means UTF-16 big-endian. Two
						// more bytes are then dropped from the length.
						if ((data[metapos + 6] == (byte) 0xFE) && (data[metapos + 7] == (byte) 0xFF)) { //utf16 byte order mark
							datalength = datalength - 2;

							//convert
							metadata[metaIndex] = decodeUtf16(data, metapos + 8, datalength, true);
						} else { //utf8
							//leave out trailing zero bytes
							if (data[metapos + boxsize - 2] == 0) datalength = datalength - 2;
							else if (data[metapos + boxsize - 1] == 0) datalength = datalength - 1;

							metadata[metaIndex] = new String(data, metapos + 6, datalength, "UTF8");
						}
					}
				}
				metapos += boxsize;
			}

		} catch (Exception ex) {
			return 0;
		}
	
		return found;
	}
	
	/**
	 * Find and interpret MP4 metadata in meta box list format
	 * @param data byte buffer to search
	 * @param metadata String array to fill
	 * @return Number of metadata elements found
	 */
	private static int parseMp4Meta(byte[] data, String[] metadata) {
		
		int boxsize = 0;
		int metapos = 0;
		int found = 0;
		int metaDone = 0; //true if 'meta' atom in udta has been found
		int ilstBoxFound = 0; //true when inside of ilst box
		int ilstBoxEnd = 0; //the pointer position of the maximum end of the ilst box (inclusive of header)
		int ilstBoxLength = data.length;
		int metaIndex = -1;
		int dataLength = -1;
		
		try {
			// The data searched is the udta content. Only its first meta child is examined, and
			// then only that meta's first ilst child.
			while (metaDone == 0 && metapos < ilstBoxLength) { 
				boxsize = data[metapos + 0] < 0 ? (int) data[metapos + 0] + 256 : (int) data[metapos + 0];
				boxsize = boxsize << 8;
				boxsize += data[metapos + 1] < 0 ? (int) data[metapos + 1] + 256 : (int) data[metapos + 1];
				boxsize = boxsize << 8;
				boxsize += data[metapos + 2] < 0 ? (int) data[metapos + 2] + 256 : (int) data[metapos + 2];
				boxsize = boxsize << 8;
				boxsize += data[metapos + 3] < 0 ? (int) data[metapos + 3] + 256 : (int) data[metapos + 3];
				
				if ((data[metapos + 4] == (byte) 'm') && (data[metapos + 5] == (byte) 'e') &&
					(data[metapos + 6] == (byte) 't') && (data[metapos + 7] == (byte) 'a')) {
					// Skips meta's 8-byte header and its 4 version/flag bytes.
					metapos += 12;
					metaDone = 1; //found
					while (ilstBoxFound == 0 && metapos < ilstBoxLength) {
						boxsize = data[metapos + 0] < 0 ? (int) data[metapos + 0] + 256 : (int) data[metapos + 0];
						boxsize = boxsize << 8;
						boxsize += data[metapos + 1] < 0 ? (int) data[metapos + 1] + 256 : (int) data[metapos + 1];
						boxsize = boxsize << 8;
						boxsize += data[metapos + 2] < 0 ? (int) data[metapos + 2] + 256 : (int) data[metapos + 2];
						boxsize = boxsize << 8;
						boxsize += data[metapos + 3] < 0 ? (int) data[metapos + 3] + 256 : (int) data[metapos + 3];
						
						if ((data[metapos + 4] == (byte) 'i') && (data[metapos + 5] == (byte) 'l') &&
							(data[metapos + 6] == (byte) 's') && (data[metapos + 7] == (byte) 't')) {
							// Items are read only up to the end of ilst, including its 8-byte
							// header.
							ilstBoxEnd = metapos + boxsize; //inclusive of header
							metapos += 8;
							ilstBoxFound = 1; //found
							while (found < 4 && metapos < ilstBoxEnd) { 
								boxsize = data[metapos + 0] < 0 ? (int) data[metapos + 0] + 256 : (int) data[metapos + 0];
								boxsize = boxsize << 8;
								boxsize += data[metapos + 1] < 0 ? (int) data[metapos + 1] + 256 : (int) data[metapos + 1];
								boxsize = boxsize << 8;
								boxsize += data[metapos + 2] < 0 ? (int) data[metapos + 2] + 256 : (int) data[metapos + 2];
								boxsize = boxsize << 8;
								boxsize += data[metapos + 3] < 0 ? (int) data[metapos + 3] + 256 : (int) data[metapos + 3];
								boxsize = boxsize - 8; //skip the box header
								
								if ((metadata[0] == null) && (data[metapos + 4] == (byte) 0xA9) &&
									(data[metapos + 5] == (byte) 'n') && (data[metapos + 6] == (byte) 'a') && 
									(data[metapos + 7] == (byte) 'm')) {
									metaIndex = 0; //title
								} else if ((metadata[1] == null) && (data[metapos + 4] == (byte) 0xA9) &&
									(data[metapos + 5] == (byte) 'a') && (data[metapos + 6] == (byte) 'r') && 
									(data[metapos + 7] == (byte) 't')) {
									// Both ©art and ©ART fill the artist slot. Whichever comes
									// first in the list wins.
									metaIndex = 1; //artist info
								} else if ((metadata[1] == null) && (data[metapos + 4] == (byte) 0xA9) &&
									(data[metapos + 5] == (byte) 'A') && (data[metapos + 6] == (byte) 'R') && 
									(data[metapos + 7] == (byte) 'T')) {
									metaIndex = 1; //artist
								} else if ((metadata[2] == null) && (data[metapos + 4] == (byte) 0xA9) &&
									(data[metapos + 5] == (byte) 'a') && (data[metapos + 6] == (byte) 'l') && 
									(data[metapos + 7] == (byte) 'b')) {
									metaIndex = 2; //album
								} else if ((metadata[3] == null) && (data[metapos + 4] == (byte) 0xA9) &&
									(data[metapos + 5] == (byte) 'd') && (data[metapos + 6] == (byte) 'a') && 
									(data[metapos + 7] == (byte) 'y')) {
									metaIndex = 3; //date
								} else metaIndex = -1;
								
								metapos += 8;
								if (metaIndex > -1) {
									found++;
									//the value starts 16 bytes into the box contents
									if (metaIndex == 3) { //year only
										// Only the first four characters of ©day are kept, so
										// "2004-01-01" gives "2004".
										metadata[metaIndex] = new String(data, metapos + 16, 4, "UTF8");
									} else {
										// The value follows the child data box's 8-byte header, a
										// 4-byte type and a 4-byte locale. The text is boxsize -
										// 16 bytes.
										dataLength = boxsize - 16;
										metadata[metaIndex] = new String(data, metapos + 16, dataLength, "UTF8");
									}
								} 
								metapos += boxsize;
							}
						} else metapos += boxsize;
					}
				} else metapos += boxsize;
			}

		} catch (Exception ex) {
			// Truncated or oversized boxes end in an index exception, and then nothing from this
			// list counts.
			return 0;
		}
	
		return found;
	} 
	
	/**
	 * Check if 2 guids match
	 * @param a first guid
	 * @param b second guid
	 * @return true if match
	 */
	private static boolean matchesId(byte[] a, byte[] b) {
		
		// Compares the first 16 bytes, which in an ASF object header are the GUID.
		for (int i = 0; i < 16; i++) {
			if (a[i] != b[i]) return false;
		}
		
		return true;
	}
	
	/**
	 * Change a UTF16 byte sequence into a string by way of UTF8
	 * @param data byte buffer as source
	 * @param offset array position to start reading from
	 * @param length number of bytes to read
	 * @param bigEndian true if UTF16BE
	 * @return String containing the unicode characters
	 */
	private static String decodeUtf16(byte[] data, int offset, int length, boolean bigEndian) {
		
		int[] unicodes = new int[length / 2]; //2 bytes each
		int unilength = 0;
		int byteLength = 0;
		int high = (bigEndian) ? 0 : 1;
		int low = (bigEndian) ? 1 : 0;
		
		int i;
		// Reads whole two-byte units, ignoring an odd trailing byte. A 0x0000 unit ends the string
		// early.
		for (i = offset; i + 1 < length + offset; i += 2) {
			unicodes[unilength] = 0;
			if (((data[i + high] & 0xFF) >> 2) == 54) { //leading surrogate check
				int leading, trailing;
				unicodes[unilength] = 0x10000;
				leading = data[i + high]; if (leading < 0) leading += 256;
				unicodes[unilength] += (leading - 216) << 18;
				leading = data[i + low]; if (leading < 0) leading += 256;
				unicodes[unilength] += leading << 10;
				i += 2;
				trailing = data[i + high]; if (trailing < 0) trailing += 256;
				unicodes[unilength] += (trailing - 220) << 8;
				trailing = data[i + low]; if (trailing < 0) trailing += 256;
				unicodes[unilength] += trailing;
				byteLength += 4;
				unilength++;
			} else if (data[i] == 0 && data[i + 1] == 0) break;
			else {
				int bit = data[i + high]; if (bit < 0) bit += 256;
				unicodes[unilength] += bit << 8;
				bit = data[i + low]; if (bit < 0) bit += 256;
				unicodes[unilength] += bit;
				
				// byteLength is the UTF-8 size: 1 byte below 0x80, 2 below 0x800, otherwise 3.
				++byteLength;
				if (unicodes[unilength] > 0x007F) { //must be 2 bytes
					++byteLength;
					if (unicodes[unilength] > 0x07FF) { //must be 3 bytes
						++byteLength;
					}
				}
				unilength++;
			}
		}
	
		// An empty string, or one that starts with a terminator, gives null rather than "".
		if (byteLength == 0) return null;
		byte[] ascii = new byte[byteLength];
		int asciiIndex = 0;
		for (i = 0; i < unilength; i++) {
			if (unicodes[i] < 0x0080) {
				ascii[asciiIndex] = (byte) unicodes[i]; //1 byte
				++asciiIndex;
			} else if (unicodes[i] < 0x0800) {
				// 2-byte form: é (0xE9) becomes 0xC0 + 3 = C3 and 0x80 + 0x29 = A9.
				ascii[asciiIndex] = (byte) (0xC0 + (unicodes[i] >> 6)); //2 bytes
				++asciiIndex;
				ascii[asciiIndex] = (byte) (0x80 + (unicodes[i] & 0x3F));
				++asciiIndex;
			} else if (unicodes[i] < 0x10000) {
				ascii[asciiIndex] = (byte) (0xE0 + (unicodes[i] >> 12)); //3 bytes
				++asciiIndex;
				ascii[asciiIndex] = (byte) (0x80 + ((unicodes[i] & 0xFC0) >> 6));
				++asciiIndex;
				ascii[asciiIndex] = (byte) (0x80 + (unicodes[i] & 0x3F));
				++asciiIndex;
			} else {
				ascii[asciiIndex] = (byte) (0xF0 + (unicodes[i] >> 18)); //4 bytes
				++asciiIndex;
				ascii[asciiIndex] = (byte) (0x80 + ((unicodes[i] & 0x3F000) >> 12));
				++asciiIndex;
				ascii[asciiIndex] = (byte) (0x80 + ((unicodes[i] & 0xFC0) >> 6));
				++asciiIndex;
				ascii[asciiIndex] = (byte) (0x80 + (unicodes[i] & 0x3F));
				++asciiIndex;
			}
		}
		
		String result = null;
		try {
			result = new String(ascii, "UTF8");
		} catch (Exception ex) { ex.printStackTrace(); }
		return result;
	}
	
	/**
	 * Check if character encoding is proper GB2312
	 * @param data Byte buffer
	 * @param offset Where in the buffer to start
	 * @param count Number of bytes to check
	 * @return True if is GB2312
	 */
	private static boolean isGb2312(byte[] data, int offset, int count) {
		// A count of -1 checks from offset to the end of the array.
		if (count == -1) count = data.length - offset;
		int[] array = new int[count];
		int index = 0;
		for (int i = offset, end = count + offset; i < end; i++, index++) {
			array[index] = data[i];
			if (array[index] < 0) array[index] += 256;
		}
		boolean twoBytes = false;
		for (int i = 0; i < count; i++) {
			// Bytes 0x8E, 0x8F and 0xA0 reject the text anywhere. A byte above 0xA0 must be
			// followed by one of at least 0xA1: A1 B0 passes, A1 41 fails. A lone lead byte at the
			// end passes.
			if (array[i] == 0x8e || array[i] == 0x8f || array[i] == 0xa0) return false;
			if (twoBytes == true) {
				if (array[i] < 0xa1) return false;
				twoBytes = false;
			} else if (array[i] > 0xa0) twoBytes = true;
		}
		return true;
	}
	
	/**
	 * Check if character encoding is proper Big5
	 * @param data Byte buffer
	 * @param offset Where in the buffer to start
	 * @param count Number of bytes to check
	 * @return True if is Big5
	 */
	private static boolean isBig5(byte[] data, int offset, int count) {
		if (count == -1) count = data.length - offset;
		int[] array = new int[count];
		int index = 0;
		for (int i = offset, end = count + offset; i < end; i++, index++) {
			array[index] = data[i];
			if (array[index] < 0) array[index] += 256;
		}
		boolean twoBytes = false;
		for (int i = 0; i < count; i++) {
			if (twoBytes == true) {
				// A lead byte above 0x80 needs a trail byte in 0x40..0x7E or 0xA1..0xFE. Bytes
				// 0x80 and below stand alone.
				if (array[i] < 0x40 || array[i] == 0xff || array[i] > 0x7e && array[i] < 0xa1) return false;
				twoBytes = false;
			} else if (array[i] > 0x80) twoBytes = true;
		}
		return true;
	}
}

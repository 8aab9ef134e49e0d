/*
 * Stand-in for the phone's media device (MicroEmulator's own Manager reports no content types and
 * this machine has no sound device). It is put on the class path ahead of microemu-midp.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager {

	// the audio types of the phone
	private static final String[] TYPES = { "audio/mpeg", "audio/x-ms-wma", "audio/3gpp", "audio/3gpp2", "audio/mp4" };

	public static String[] getSupportedContentTypes(String protocol) {
		return (String[]) TYPES.clone();
	}

	public static Player createPlayer(InputStream stream, String type) {
		return new SilentPlayer(stream, type);
	}
}

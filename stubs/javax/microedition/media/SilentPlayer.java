/*
 * Stand-in for the phone's media device: a player that plays nothing. prefetch() reads the stream,
 * and its media time runs with the clock while it is started.
 */
package javax.microedition.media;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

final class SilentPlayer implements Player {

	private final InputStream stream;
	private final String type;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private long duration = TIME_UNKNOWN;
	private long mediaTime = 0;
	private long startedAt;

	SilentPlayer(InputStream stream, String type) {
		this.stream = stream;
		this.type = type;
	}

	public void realize() {
		if (state == UNREALIZED) state = REALIZED;
	}

	public void prefetch() throws MediaException {
		if (state >= PREFETCHED) return;
		if (type.equals("audio/mpeg")) {
			// counts what is read, so that read + available is the length of the stream
			final long[] read = new long[1];
			InputStream counting = new FilterInputStream(stream) {
				public int read() throws IOException {
					int b = super.read();
					if (b >= 0) read[0]++;
					return b;
				}
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n > 0) read[0] += n;
					return n;
				}
			};
			Header header;
			try {
				header = new Bitstream(counting).readFrame();
				if (header != null) duration = (read[0] + stream.available()) * 8000000L / header.bitrate();
			} catch (Exception e) {
				throw new MediaException(e.toString());
			}
			if (header == null) throw new MediaException("no MPEG audio frame");
		}
		state = PREFETCHED;
	}

	public void start() throws MediaException {
		if (state == CLOSED) throw new IllegalStateException();
		prefetch();
		if (state == STARTED) return;
		startedAt = System.currentTimeMillis();
		state = STARTED;
		send(PlayerListener.STARTED, new Long(mediaTime));
	}

	public void stop() {
		if (state != STARTED) return;
		mediaTime = getMediaTime();
		state = PREFETCHED;
		send(PlayerListener.STOPPED, new Long(mediaTime));
	}

	public void deallocate() {
		stop();
	}

	/**
	 * In this stub no CLOSED event goes to the listeners, while a real MMAPI player sends one on
	 * close.
	 */
	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		mediaTime = Math.max(0, now);
		startedAt = System.currentTimeMillis();
		return mediaTime;
	}

	public long getMediaTime() {
		// This media time keeps growing past the duration and END_OF_MEDIA is never sent, unlike a
		// real player, which stops at the end and reports it.
		if (state == STARTED) return mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
		return mediaTime;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	/**
	 * The loop count is ignored here, so media never repeats as a real player would.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String controlType) {
		return null;
	}

	private void send(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}
}

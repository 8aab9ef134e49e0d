package com.sonyericsson.musicquiz;

/**
 * Loads the rest of the tracks in its own thread. Library.loadTracks waits on this lock while
 * loading is paused, and done turns true when loading has ended.
 */
public final class LoadLock implements Runnable
{
	public volatile boolean done = false;

	public LoadLock()
	{
		new Thread(this).start();
	}

	public void run()
	{
		Library.loadTracks(this, null);
		done = true;
	}
}

package com.sonyericsson.musicquiz;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the quiz screen and passes the life cycle on to it.
 */
public final class MusicQuiz extends MIDlet
{
	public static MusicQuiz instance = null;

	// set only once begin() has returned, so that showNotify() inside setCurrent() starts no thread
	private QuizScreen m_screen = null;

	public MusicQuiz()
	{
		instance = this;
	}

	protected void startApp()
	{
		if (m_screen == null)
		{
			QuizScreen screen = new QuizScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			screen.begin();
			m_screen = screen;
		}
		m_screen.startThread();
	}

	public void pauseApp()
	{
		if (m_screen != null)
			m_screen.pause();
	}

	public void resumeApp()
	{
		if (m_screen != null)
			m_screen.startThread();
	}

	public void destroyApp(boolean unconditional)
	{
		if (m_screen != null)
			m_screen.stop();
	}
}

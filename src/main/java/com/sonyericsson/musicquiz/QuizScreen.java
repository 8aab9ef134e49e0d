package com.sonyericsson.musicquiz;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class QuizScreen extends GameCanvas implements Runnable
{
	private static boolean s_paradigmKeys = true;

	private int m_elapsedTicks; // initialized to 0
	private int m_progress; // initialized to 0

	/* Used on Sony Ericsson devices with a flip, see the system property
	 * "com.sonyericsson.flipopen" and the flip check in the run() method. */
	private boolean m_flipOpen;
	private char m_flipState = '1';

	private Thread m_thread;
	private boolean m_paused;
	private boolean m_stopped;
	private boolean m_inputEnabled;
	private boolean m_redrawPending;
	private boolean m_ready;
	
	private boolean m_messageShown;
	private String m_message = "";
	private int m_state = 0; // 0 = splash screen, 1 = menu, 2 = game
	
	private boolean m_needsLocale;
	
	// true while the tracks are being loaded
	private boolean m_loadingTracks;
	
	// true once the loading of the tracks has finished
	private boolean m_tracksLoaded;	
	
	private int m_leftKeyLabel, m_rightKeyLabel; // indexes of the soft key labels currently shown
	private int m_leftKeyLabelBackup, m_rightKeyLabelBackup; // soft keys to restore when an info message is closed
	private boolean m_quitOnClose; // quit the application when the shown message is closed

	private QuizGame m_quizTop = null;
	private QuizMenuCanvas m_quizMenuTop = null;
	private MusicQuiz m_midlet;

	public static LoadLock s_loadlock = null;
	private Graphics m_graphics;
	public static int s_canvasWidth;
	// fonts used in the menu and game screens
	public Font m_fontSmall, m_fontSoftKey, m_fontMedium, m_fontMediumBold, m_fontLarge;
	private Image m_splashBase, m_splashHole;
	public Image m_imgBackground, m_imgTopBorder, m_imgBottomBorder;
	public Image m_imgSmallDialog;
	private Image m_imgLargeDialog;
	public Image m_imgOverlay, m_imgSoftkeys, m_imgLeft, m_imgRight;	
	private int m_iSoftKeyTextOffset;

	public QuizScreen(MusicQuiz aMidlet)
	{
		super(false);
		setFullScreenMode(true);

		m_elapsedTicks = 0;
		m_flipOpen = false;
		m_ready = false;
		m_needsLocale = false;
		m_redrawPending = false;
		m_progress = 0;
		m_loadingTracks = m_tracksLoaded = false;
		m_leftKeyLabel = m_rightKeyLabel = -1;
		m_quitOnClose = false;
		
		// the flip property is only present on devices which have a flip
		if (System.getProperty("com.sonyericsson.flipopen") != null &&
			System.getProperty("com.sonyericsson.flipopen").compareTo("-1") != 0)
			m_flipOpen = true;

		m_midlet = aMidlet;

		// selects the soft key layout and graphics
		String paradigmKeys = m_midlet.getAppProperty("SEMC-2SK-PARADIGM");
		// These attributes must be present in the application descriptor, since equalsIgnoreCase
		// on a null property throws.
		s_paradigmKeys = (paradigmKeys.equalsIgnoreCase("Y") ? true : false);
		
		/* Control for supporting the Chinese character sets, whose text is
		 * wrapped differently. */
		String gb2312 = m_midlet.getAppProperty("supportGB2312"); // Simplified Chinese
		String big5 = m_midlet.getAppProperty("supportBIG5");     // Traditional Chinese
		Library.gb2312Enabled = gb2312.equalsIgnoreCase("Y") ? true : false;
		Library.big5Enabled = big5.equalsIgnoreCase("Y") ? true : false;

		// these are used for all text on non-game screens and within games
		m_fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		m_fontSoftKey = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL); // soft key labels and dialog text
		m_fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		m_fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		m_fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		
		// prefabricated elements of the user interface
		try
		{
			// arrow icons
			m_imgRight = Image.createImage("/right.gif");
			m_imgLeft = Image.createImage("/left.gif");
		
			m_splashBase = Image.createImage("/splash_base.png");
			m_splashHole = Image.createImage("/splash_progress_hole.png");			
			
			if (s_paradigmKeys)
				m_imgSoftkeys = Image.createImage("/softkeys.png");
			else m_imgSoftkeys = Image.createImage("/softkeys3.png");
			
			// prepare color images which are the basis for all dialog boxes
			
			// alpha-blended corner of the dialogs
			Image dialogCorner = Image.createImage("/corner_80.png");
			int[] iDialogCorner = new int[ 6*6 ];
			dialogCorner.getRGB(iDialogCorner, 0, 6, 0, 0, 6, 6);

			int dialog_width = 160, dialog_height = 80;
			int[] smallDialog = new int[ dialog_width*dialog_height ];			
			
			for (int i=0; i < smallDialog.length; i++) // base translucent frame
				smallDialog[i] = 0xCCFFFFFF;
			// Corner start indexes for the 160x80 frame: top-right is 159 (row 0, last column),
			// bottom-right is 160*80-1 = 12799 and bottom-left is 160*79 = 12640. The same 6x6
			// tile is written four times, each copy turned to face its own corner.
			int tl = 0, tr = 159, br = 12799, bl = 12640;
			for (int i=0; i < 6*6; i++) // four corners, each one the corner tile turned to its own side
			{
				smallDialog[ bl ] = smallDialog[ br ] = smallDialog[ tr ] = smallDialog[ tl ] = iDialogCorner[i]; 

				// top-left moves right, top-right moves down, bottom-right moves left, bottom-left moves up
				tl++;
				tr += 160;
				br--;
				bl -= 160;
				// when a row of the corner tile is done
				if (i%6 == 5)
				{
					tl += 160; // next row
					tl -= 6;   // back to the first column
					// The top-right corner walks down a column, so after 6 pixels it has moved
					// 6*160 = 960 down. This undoes that and steps one column left for the next
					// tile row.
					tr -= 960; // back up 6 rows
					tr--;      // one column to the left
					br += 6;   // back 6 columns
					br -= 160; // one row up
					bl += 960; // back down 6 rows
					bl++;      // one column to the right
				}
			}

			m_imgSmallDialog = Image.createRGBImage(smallDialog, dialog_width, dialog_height, true);

			int l_dialog_width = 180, l_dialog_height = 240;			
			int[] largeDialog = new int[ l_dialog_width*l_dialog_height ];
			
			for (int i=0; i < largeDialog.length; i++) // base translucent frame
				largeDialog[i] = 0xCCFFFFFF;
			tl = 0;
			tr = 179;
			br = l_dialog_width*l_dialog_height-1;
			bl = l_dialog_width*(l_dialog_height-1);
			for (int i=0; i < 6*6; i++) // four corners
			{
				largeDialog[ bl ] = largeDialog[ br ] = largeDialog[ tr ] = largeDialog[ tl ] = iDialogCorner[i]; 

				// top-left moves right, top-right moves down, bottom-right moves left, bottom-left moves up
				tl++;
				tr += l_dialog_width;
				br--;
				bl -= l_dialog_width;
				// when a row of the corner tile is done
				if (i%6 == 5)
				{
					tl += l_dialog_width; // next row
					tl -= 6;   // back to the first column
					tr -= 6*l_dialog_width; // back up 6 rows
					tr--;      // one column to the left
					br += 6;   // back 6 columns
					br -= l_dialog_width; // one row up
					bl += 6*l_dialog_width; // back down 6 rows
					bl++;      // one column to the right
				}
			}
			
			m_imgLargeDialog = Image.createRGBImage(largeDialog, l_dialog_width, l_dialog_height, true);
			
			// semi-transparent region for the space around the dialog boxes
			int[] messageOverlay = new int[ 16*(320-m_imgSoftkeys.getHeight()) ];			
			for (int i=0; i < messageOverlay.length; i++)
				messageOverlay[i] = 0x60000000;
			m_imgOverlay = Image.createRGBImage(messageOverlay, 16, 320-m_imgSoftkeys.getHeight(), true);

			m_imgBackground = Image.createImage("/main_bg.png");
			s_canvasWidth = 180;

			// top and bottom bars
			int[] l_screenOffset = new int[ s_canvasWidth*6 ];

			for (int i=0; i < l_screenOffset.length; i++)
				l_screenOffset[i] = 0xFFFB9300; // orange background color
			
			// now, just add corners
			Image l_corner = Image.createImage("/menu_corner.gif"); // 6 x 6 pixels
			int[] l_cornerData = new int[ 6*6 ];
			l_corner.getRGB(l_cornerData, 0, 6, 0, 0, 6, 6);
				
			// grid for adding in corners
			int l_topLeft = 0, l_topRight = s_canvasWidth-1;
			for (int i=0; i < 6*6; i++) // top bar
			{				
				l_screenOffset[ l_topLeft ] = l_screenOffset[ l_topRight ] = l_cornerData[i];
		
				// top-left moves right, top-right moves down
				l_topLeft += 1;
				l_topRight += s_canvasWidth;
				// when a row of the corner tile is done
				if (i%6 == 5)
				{
					l_topLeft -= 6;
					l_topLeft += s_canvasWidth;
					l_topRight--;
					l_topRight -= 6*s_canvasWidth;
				} //if
			}  // for

			m_imgTopBorder = Image.createRGBImage(l_screenOffset, s_canvasWidth, 6, true);

			// and grid starting at lower right, for bottom bar			
			l_topLeft = l_screenOffset.length-1; l_topRight = l_screenOffset.length-s_canvasWidth;
			for (int i=0; i < 6*6; i++) // bottom bar
			{
				l_screenOffset[ l_topLeft ] = l_screenOffset[ l_topRight ] = l_cornerData[i];

				// bottom-right moves left, bottom-left moves up
				l_topLeft -= 1;
				l_topRight -= s_canvasWidth;
				// when a row of the corner tile is done
				if (i%6 == 5)
				{
					l_topLeft += 6;
					l_topLeft -= s_canvasWidth;
					l_topRight++;
					l_topRight += 6*s_canvasWidth;
				} //if
			} //for

			m_imgBottomBorder = Image.createRGBImage(l_screenOffset, s_canvasWidth, 6, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		int iWholeSoftkeyPane = m_imgSoftkeys.getHeight();
		m_iSoftKeyTextOffset = (iWholeSoftkeyPane - m_fontSoftKey.getHeight())/2; // place text around the middle of the pane
		
		m_graphics = getGraphics();
	}
	
	public final void begin()
	{
		Library.loadLanguageSettings();

		// choose the language from the system locale if none has been chosen yet
		LanguageSettings l_languageSettings = LanguageSettings.getInstance();
		if (l_languageSettings.getLanguage() == -1)
		{
			boolean foundLanguage = false;
			String l_system_locale = System.getProperty("microedition.locale");
			if (l_system_locale != null)
			{
				for (int i=0; i < LanguageSettings.s_locales.length; i++)
				{				
					if (l_system_locale.compareTo(LanguageSettings.s_locales[i]) == 0)
					{
						foundLanguage = true;
						LanguageSettings.getInstance().setLanguage(i);
						break;
					}
					// also accept a locale which matches only the language part
					else if (l_system_locale.compareTo(LanguageSettings.s_locales[i].substring(0, 2)) == 0)
					{
						foundLanguage = true;
						LanguageSettings.getInstance().setLanguage(i);
						break;						
					} //else if
				} //for
			} //if
			
			// unknown locale: use the first language and let the user choose
			if (!foundLanguage)
			{
				m_needsLocale = true;
				LanguageSettings.getInstance().setLanguage(0);
			}
		} //if

		// The menu and the game share one QuizGame, and redraw() and the key handlers use
		// whichever one matches m_state.
		m_quizMenuTop = new QuizMenuCanvas(m_quizTop = new QuizGame(this, 
			Library.loadGameSettings()), this);
		if (m_needsLocale)
			setState(1);
		else showSplash();		
	} //begin()

	private void showSplash()
	{
		setSoftKeyLabels(0, 0);

		m_state = 0;
		redraw();
		m_ready = true;

		try
		{
			// advance the progress bar until it is full or a key leaves the splash screen
			while (m_progress < 100 && m_state == 0)
			{
				Thread.sleep(50);
				m_progress += 10;
				redraw();
			}	
		} catch (Exception e) {e.printStackTrace();}
		
		setState(1);
		redraw();
	} //showSplash

	public final synchronized void keyReleased(int keyCode)
	{
		if (!m_inputEnabled)
			return;
		
		// only the release of key -11 is passed on
		if (keyCode == -11)
		{
			switch (m_state)
			{
				case 1:
					m_quizMenuTop.handleKey(keyCode);
				return;
				case 2:
					m_quizTop.keyPressed(keyCode);
				break;
				default: break;
			} //switch
		} //if
	} //keyReleased

	public final synchronized void keyRepeated(int keyCode)
	{
		// only the direction keys (-1 to -4) repeat
		if (keyCode < 0 && keyCode > -5)
			keyPressed(keyCode);
	}

	public final synchronized void keyPressed(int keyCode)
	{
		// any key leaves the splash screen
		if (m_state == 0)
		{
			setState(1);
			return;
		}

		// the right soft key quits while loading or on menu screen 4 before the startup is done
		if (keyCode == -7 && (m_loadingTracks ||
			m_state == 1 && m_quizMenuTop.getScreen() == 4 && !m_ready))
		{
			m_midlet.destroyApp(true);
			m_midlet.notifyDestroyed();			
			
			return;
		} //if		
		
		if (!m_inputEnabled)
			return;

		if (m_messageShown)
		{
			// these keys close the shown message
			if (keyCode == -11 || keyCode == -5 || s_paradigmKeys && keyCode == -6)
			{
				hideMessage(true);
				// m_quitOnClose is set when no playable game can be found, so closing that message
				// quits.
				if (m_quitOnClose)
				{
					m_midlet.destroyApp(true);
					m_midlet.notifyDestroyed();
					return;
				}					
			}
		} //if
		else if (keyCode != -11)
		{
			switch (m_state)
			{
				case 1:
					m_quizMenuTop.handleKey(remapSoftKey(keyCode));
				return;
				case 2:
					m_quizTop.keyPressed(remapSoftKey(keyCode));
				break;
				default: break;
			} //switch
		} //else if
	} // keyPressed

	// maps the soft keys to the keys of their labeled actions
	private int remapSoftKey(int keyCode)
	{
		// A soft key is remapped only while it shows a label. The left key is remapped only with
		// the paradigm layout.
		if (keyCode == -6 && m_leftKeyLabel > -1 && s_paradigmKeys)
			return -5;
		if (keyCode == -7 && m_rightKeyLabel > -1)
			return -11;
		return keyCode;
	}

	// The screen is flushed without holding this object's lock: the emulator flushes through the
	// event thread, which needs the lock for the keys.
	public final void redraw()
	{
		draw();
		flushGraphics();
	}

	private synchronized void draw()
	{
		switch (m_state)
		{
			case 0: // splash screen with progress bar
				m_graphics.drawImage(m_splashBase, 0, 0, 0);
				m_graphics.setColor(255, 255, 255); // pure white
				// The white fill grows with m_progress from 0 to the full width of the hole image,
				// which is drawn over it.
				m_graphics.fillRect(20+6, 203, (m_splashHole.getWidth()*m_progress)/100, m_splashHole.getHeight());
				m_graphics.drawImage(m_splashHole, 20+6, 203, 0);
			break;
			case 1: // the main menu is a separate object (see QuizMenuCanvas.java)
				m_quizMenuTop.paint(m_graphics);
			break;
			case 2:
				m_quizTop.paint(m_graphics);
			break;
			default: break;
		} //switch
		
		if (m_messageShown)
			drawMessage(m_graphics, null);
		
		// loading message with a progress bar
		if (m_loadingTracks)
		{
			drawMessage(m_graphics, LanguageSettings.s_texts[10]);

			int progress = 0, maxProgress = m_imgSmallDialog.getWidth()-10;
			// The first half of the bar follows m_progress, which reaches 50 before loading
			// starts. The second half follows the loaded tracks. With the 160-pixel dialog,
			// maxProgress is 150: at m_progress 50 with all needed tracks loaded, this gives 75 +
			// 75 = 150. getRequiredTracks() must not be 0 here.
			progress = (maxProgress*m_progress)/100 + (maxProgress*Library.loadedCount)/(2*m_quizTop.getRequiredTracks());
			
			m_graphics.setColor(0, 0, 0);
			// With the 160x80 dialog the bar sits at x = 45, y = 377/2-15 = 173.
			m_graphics.drawRect( ((240-m_imgSmallDialog.getWidth())/2)+5,
				(297+m_imgSmallDialog.getHeight())/2-15, m_imgSmallDialog.getWidth()-10, 10);
			m_graphics.fillRect( ((240-m_imgSmallDialog.getWidth())/2)+5,
				(297+m_imgSmallDialog.getHeight())/2-15, Math.min(maxProgress, progress), 10);
		}
		
		if (m_state != 0)
		{
			// soft key areas at the bottom of the screen
			m_graphics.drawImage(m_imgSoftkeys, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			
			m_graphics.setColor(0, 0, 0);
			
			// soft key text
			if (s_paradigmKeys)
			{
				m_graphics.setFont(m_fontSoftKey);
				if (m_leftKeyLabel > -1)
					m_graphics.drawString(LanguageSettings.s_softKeyLabels[m_leftKeyLabel],
							2, 320-m_iSoftKeyTextOffset, Graphics.BOTTOM | Graphics.LEFT);
			} //if
			else
			{
				m_graphics.setFont(m_fontSoftKey);
				if (m_leftKeyLabel > -1)
					m_graphics.drawString(LanguageSettings.s_softKeyLabels[m_leftKeyLabel],
							120, 320-m_iSoftKeyTextOffset, Graphics.BOTTOM | Graphics.HCENTER);
				// restore default font
				m_graphics.setFont(m_fontSmall);
			} //else
	
			if (m_rightKeyLabel > -1)
				m_graphics.drawString(LanguageSettings.s_softKeyLabels[m_rightKeyLabel],
						220+18, 320-m_iSoftKeyTextOffset, Graphics.BOTTOM | Graphics.RIGHT);
		} //if
	} //draw

	// the animation engine
	public final void run()
	{
		// first, block until the thread is unblocked...
		while (!m_ready)
		{
			synchronized(this)
			{
				try
				{
					wait();
				} catch (Exception e) {e.printStackTrace();}
			} //synchronized

			// do we need to start the splash screen?
			if (m_redrawPending)
				showSplash();
		} //while

		// load the tracks once
		if (!m_tracksLoaded && !m_loadingTracks)
		{
			m_loadingTracks = true;
			m_inputEnabled = false;
			
			setSoftKeyLabels(0, 2);
				
			m_progress = 0;
			redraw();
			Library.scanStorage();
			m_progress = 25;
			redraw();
			Library.allocateTracks();
			m_progress = 50;
			redraw();
			Library.loadTracks(null, this);
		} //if		
		
		while (!m_stopped)
		{
			synchronized(this)
			{
				while (m_paused && !m_stopped)
				{
					try
					{
						wait();
					} catch (Exception e) {e.printStackTrace();}
				} //while

				// check the flip while looping
				if (m_flipOpen)
				{
					// Only the first character of the property is read. The value "0" means the
					// flip is closed.
					m_flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
					
					// the flip is closed
					while (m_flipState == '0')
					{
						if (!m_paused)
							m_midlet.pauseApp();
						try
						{
							// rest for half a second
							wait(500);
						} catch (Exception e) {e.printStackTrace();}
						
						// check it again
						m_flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
					} //while
					if (m_paused)
						m_midlet.resumeApp();
				} //if
			} //synchronized
				
			try
			{
				if (m_state == 2)
				{
					Thread.sleep(50);
					m_quizTop.tick();
					redraw();
					++m_elapsedTicks;
				} //if
				else // the main menu
				{
					// Both branches add 20 ticks per second: 1 tick every 50 ms in the game, 20
					// ticks every 1000 ms here.
					m_elapsedTicks += 20;
					Thread.sleep(1000);
					
					// keep the menu up to date while tracks are being loaded
					if (m_ready && s_loadlock != null)
					{
						if (m_quizMenuTop.getScreen() == 5)
						{
							m_quizMenuTop.computeStats();
						}
						else if (m_quizMenuTop.getScreen() == 2 || m_quizMenuTop.getScreen() == 6)
						{
							m_quizTop.loadCategories();
							m_quizMenuTop.updateEnabledCount();
						}
						
						// so at this point, are we done loading tracks?
						if (s_loadlock.done)
						{
							m_quizMenuTop.hideCounter(true);
							m_quizTop.loadCategories();
							m_quizMenuTop.updateEnabledCount();
							m_quizMenuTop.computeStats();
							// Clearing the lock stops these per-second refreshes after the final
							// one.
							s_loadlock = null;
						} //if
						
						redraw();
					} //if
				} //else
			} catch (Exception e) {e.printStackTrace();}
			
			System.gc();
		} //while

		m_thread = null;
	} //run()
	
	public final boolean isMessageShown() { return m_messageShown; }
	
	/**
	* Show message.
	* @param iNotice text to be displayed
	* @param showSoftKeys whether the message can be closed with a soft key; otherwise input is disabled
	*/
	public final void showMessage(String iNotice, boolean showSoftKeys)
	{
		// 1. enable text
		m_message = iNotice;
		m_messageShown = true;
		
		// 2. enable buttons
		if (showSoftKeys)
			setSoftKeysIfReady(2, 0, true);
		else
		{
			// fully disable inputs
			setSoftKeysIfReady(0, 0, true);
			// Only hideMessage() or setInputEnabled() turns input back on.
			m_inputEnabled = false;
		} //else
		
		// 3. stop game
		if (m_state == 2)
			m_quizTop.pause();

		// 4. draw
		redraw();
	} //showMessage

	public final void hideMessage(boolean restoreSoftKeys)
	{
		// restore the soft keys that were replaced by the message
		if (restoreSoftKeys)
			setSoftKeysIfReady(m_leftKeyLabelBackup, m_rightKeyLabelBackup, true);

		m_messageShown = false;

		m_quizTop.resume();
		m_inputEnabled = true;
		
		redraw();
	} //hideMessage
	
	public final void setState(int iState)
	{
		// When no locale matched, the splash is skipped, and the first state change asks for the
		// language instead.
		if (m_needsLocale)
		{
			m_quizMenuTop.askLanguage();
			m_needsLocale = false;
			
			m_state = iState;
			redraw();
			return;
		} //if
		// Before the splash has run, the requested state is dropped. Only the pending flag is set,
		// and run() is woken so it calls showSplash(), which ends in state 1.
		if (!m_ready) // let the thread show the splash screen first
		{
			m_redrawPending = true;
			
			synchronized(this)
			{
				notify();
			} //synchronized
		} //if
		else
		{
			m_state = iState;
			redraw();
		} //else
	} //setState

	// called when loading the tracks has finished
	public final void loadingFinished()
	{
		setSoftKeyLabels(1, 4);

		if (!hasPlayableGame())
		{
			m_quizTop.loadCategories();
			// When no playable settings exist, the message stays up with input enabled, and
			// closing it quits the application.
			if (!searchSolution(true))
			{
				m_quitOnClose = true;
				m_loadingTracks = false;
				m_tracksLoaded = true;
				showMessage(LanguageSettings.s_texts[11] + " " + LanguageSettings.s_texts[12], true);
				m_inputEnabled = true;
				return;
			}
			if (Library.settingsLoaded)
				m_quizMenuTop.setScreen(2);
			else Library.saveGameSettings(m_quizTop.getSettings());
		} //if
		
		m_loadingTracks = false;
		m_tracksLoaded = true;
		m_inputEnabled = true;
		// run() polls this lock every second in the menu until the loading reports done.
		s_loadlock = new LoadLock();
		redraw();
	} //loadingFinished

	public final void handleTooFewTracks()
	{
		if (searchSolution(true))
		{
			m_quizMenuTop.setScreen(2);
			return;
		} //if
		m_quitOnClose = true;
		showMessage(LanguageSettings.s_texts[13], true);
	} //handleTooFewTracks

	/** Determine whether enough tracks have been loaded and the current
	 * settings give a playable game.
	 */
	public final boolean hasPlayableGame()
	{
		// False until every needed track has been loaded.
		if (Library.loadedCount >= m_quizTop.getRequiredTracks())
		{
			m_quizTop.loadCategories();
			m_quizTop.countPlayable();
			return m_quizTop.hasEnoughTracks();
		} //if
		return false;
	} //hasPlayableGame

	public final boolean isLoadingTracks()
	{
		return m_loadingTracks;
	}

	/** Try settings which make the game playable with the loaded tracks.
	 * @param initializing whether the categories may be switched on as well
	 * @return true if playable settings were found, false if the
	 * original settings were restored.
	 */
	public final boolean searchSolution(boolean initializing)
	{
		// At least 5 loaded tracks are needed before any settings are tried.
		if (Library.loadedCount < 5)
			return false;

		boolean []iBackupCategories = new boolean[4];
		
		int iBackupFilterMode = m_quizTop.getSettingIndex(0),
			iBackupResultDisplay = m_quizTop.getSettingIndex(2);

		iBackupCategories[0] = m_quizTop.isFilterEnabled(0);
		iBackupCategories[1] = m_quizTop.isFilterEnabled(1);
		iBackupCategories[2] = m_quizTop.isFilterEnabled(2);
		iBackupCategories[3] = m_quizTop.isFilterEnabled(3);
		
		// One pass normally. While initializing there are three: the current categories, then all
		// categories, then all categories with category 0 toggled again. Options 0 and 2 are
		// restored at the end of each failed pass.
		for (int i=0; i < (initializing ? 3 : 1); i++)
		{
			if (i == 1) // second pass --> turn all categories on
			{
				boolean tracksDisabled = false;
				if (!iBackupCategories[0])
				{
					m_quizTop.toggleFilter(0);
					tracksDisabled = true;
				}
				if (!iBackupCategories[1])
				{
					m_quizTop.toggleFilter(1);
					tracksDisabled = true;
				}
				if (!iBackupCategories[2])
				{
					m_quizTop.toggleFilter(2);
					tracksDisabled = true;
				}
				if (!iBackupCategories[3])
				{
					m_quizTop.toggleFilter(3);
					tracksDisabled = true;
				}
				// nothing changed, so this pass would be the same as the first
				if (!tracksDisabled) continue;
			} //if
			else if (i == 2) // third pass --> toggle the first category
				m_quizTop.toggleFilter(0);
			m_quizTop.countPlayable();
			// good enough, we're done!
			if (m_quizTop.hasEnoughTracks())
			{
				m_quizTop.updateFilterMode();
				return true;
			} //if

			// step both options down until the game becomes playable
			while (m_quizTop.getSettingIndex(0) > 0)
			{
				// Option 2 is stepped down to 0 for each value of option 0, and then reset to its
				// saved value before option 0 steps down again.
				while (m_quizTop.getSettingIndex(2) > 0)
				{
					m_quizTop.previousSetting(2);
					if (m_quizTop.hasEnoughTracks())
					{
						m_quizTop.updateFilterMode();
						return true;
					} //if
				} //while
				m_quizTop.previousSetting(0);
				m_quizTop.setSetting(2, iBackupResultDisplay);
				if (m_quizTop.hasEnoughTracks())
				{
					m_quizTop.updateFilterMode();
					return true;
				} //if
			} //while
			while (m_quizTop.getSettingIndex(2) > 0)
			{
				m_quizTop.previousSetting(2);
				if (m_quizTop.hasEnoughTracks())
				{
					m_quizTop.updateFilterMode();
					return true;
				} //if
			} //while
			m_quizTop.setSetting(0, iBackupFilterMode);
			m_quizTop.setSetting(2, iBackupResultDisplay);
		} //for

		// restore category state
		for (int i=0; i < 4; i++)
			if (iBackupCategories[i] != m_quizTop.isFilterEnabled(i))
				m_quizTop.toggleFilter(i);

		return false;
	} // searchSolution

	public final void setInputEnabled(boolean inputEnabled) { m_inputEnabled = inputEnabled; }
	
	// sets the soft keys only if the flag matches the message state, or the game menu state while in the game
	public final void setSoftKeysIfReady(int iLeft, int iRight, boolean applyAnyway)
	{
		// Labels are applied only when applyAnyway matches m_messageShown, or, in the game, when
		// it matches the open state of the game menu. showMessage() sets m_messageShown first so
		// its own keys pass this check.
		if (applyAnyway != m_messageShown && (m_state != 2 || applyAnyway != m_quizTop.isMenuOpen()))
			return;
		setSoftKeyLabels(iLeft, iRight);
	} //setSoftKeysIfReady

	// remember the soft keys so that they can be restored when a message is closed
	public final void setSoftKeyLabels(int iLeft, int iRight)
	{
		// While a message is shown, its own soft keys must not replace the keys that hideMessage()
		// restores.
		if (!m_messageShown)
		{
			m_leftKeyLabelBackup = iLeft;
			m_rightKeyLabelBackup = iRight;
		} //if
		
		// map the soft key ids to label indexes
		if (iLeft == 0)
			m_leftKeyLabel = -1;
		else if (iLeft == 1)
			m_leftKeyLabel = 0;
		else if (iLeft == 2)
			m_leftKeyLabel = 2;
		else if (iLeft == 3)
			m_leftKeyLabel = 4;

		// Ids without a mapping leave the current label unchanged.
		if (iRight == 0)
			m_rightKeyLabel = -1;
		else if (iRight == 1)
			m_rightKeyLabel = 1;
		else if (iRight == 2)
			m_rightKeyLabel = 3;
		else if (iRight == 3)
			m_rightKeyLabel = 5;
		else if (iRight == 4)
			m_rightKeyLabel = 6;
	} //setSoftKeyLabels

	protected final void showNotify()
	{
		m_midlet.resumeApp();
	}

	protected final void hideNotify()
	{
		m_midlet.pauseApp();
	}

	public final synchronized void pause()
	{
		m_paused = true;
		if (m_state == 2)
			m_quizTop.pause();
		else Library.pauseLoading();
	}

	private synchronized void resume()
	{
		m_paused = false;
		if (m_state == 2)
		{
			if (m_quizTop != null) m_quizTop.resume();
		}
		else Library.resumeLoading();
		// Wakes run() from its wait while paused.
		notify();
	} //pause, resume

	public final void startThread()
	{		
		if (m_thread == null)
		{
			// Created only once. Later calls only wake a paused thread.
			m_thread = new Thread(this);
			m_thread.setPriority(Thread.MAX_PRIORITY);
			m_thread.start();
		} //if
		else if (m_paused)
			resume();
	} //startThread(..)

	public final void stop()
	{
		m_stopped = true;
		Library.cancelLoading();
		Library.resumeLoading(); // let the loading thread terminate
		if (m_quizTop != null) m_quizTop.stop();
		// Wakes run() from its wait while paused, so that the thread ends.
		synchronized (this)
		{
			notify();
		}
	} //stop

	public final void drawMessage(Graphics g, String text)
	{
		// darken the screen around the dialog
		for (int i=0; i < 240; i += 16)
			g.drawImage(m_imgOverlay, i, 0, 0);

		int iTextX = 0, iTextY = 0, iTextWidth = 0, iTextHeight = 0;

		int shiftText = 5;
		int baseY = 148; // vertical center of the dialog
		// long messages, and all messages in "z" languages, use the large dialog if at least 28 characters long
		if ((m_message.length() >= 50 ||
			LanguageSettings.s_locales[
				LanguageSettings.getInstance().getLanguage()].startsWith("z")) &&
			m_message.length() >= 28)
		{
			iTextX = ((240-m_imgLargeDialog.getWidth())/2)+shiftText;
			// With the small dialog this is (297-80)/2 = 108, and the text width is 160-10 = 150.
			iTextY = ((297-m_imgLargeDialog.getHeight())/2);
			iTextWidth = m_imgLargeDialog.getWidth()-2*shiftText;
			iTextHeight = m_imgLargeDialog.getHeight();
			g.drawImage(m_imgLargeDialog, 120, baseY, Graphics.HCENTER | Graphics.VCENTER);
		} //if
		else // small dialog box
		{
			iTextX = ((240-m_imgSmallDialog.getWidth())/2)+shiftText;
			iTextY = ((297-m_imgSmallDialog.getHeight())/2);
			iTextWidth = m_imgSmallDialog.getWidth()-2*shiftText;
			iTextHeight = m_imgSmallDialog.getHeight();
			g.drawImage(m_imgSmallDialog, 120, baseY, Graphics.HCENTER | Graphics.VCENTER);
		} //else

		Font dialogFont = m_fontSoftKey;
		g.setFont(dialogFont);
		g.setColor(0, 0, 0);
		
		Vector lines = new Vector();
		
		int lineHeight = dialogFont.getHeight();
		// One line is given up when less than 10 pixels remain below the last full line. Example:
		// 80 pixels with 16-pixel lines gives 4 lines, not 5. Lines beyond this count are not
		// drawn.
		int maxLineCount = iTextHeight/lineHeight;
		if (iTextHeight%lineHeight < 10)
			--maxLineCount;

		int textCenter = iTextX+iTextWidth/2;
		String[] l_languages = LanguageSettings.s_locales;
		
		// Chinese text is wrapped at any character
		if (l_languages[ LanguageSettings.getInstance().getLanguage() ].startsWith("zh"))
		{
			int seekPos = 0;
			if (text == null) text = m_message;
			String newLine = "";
			for (; seekPos < text.length(); )
			{
				// One character at a time, so a line breaks before the character that would
				// overflow it.
				String newChar = text.substring(seekPos, ++seekPos);
				if (dialogFont.stringWidth(newLine) + dialogFont.stringWidth(newChar) > iTextWidth)
					{lines.addElement(newLine); newLine = "";}
				newLine = newLine + newChar;
			} //for
			if (newLine.length() != 0) // leftover
				lines.addElement(newLine);
			
			int extraHeight;
			if ((extraHeight = iTextHeight - (lines.size() * lineHeight)) > 0)
				iTextY += extraHeight/2;
			else iTextY += shiftText;

			if (m_loadingTracks)
				iTextY -= 7; // leave room for the progress bar

			for (int i=0; i < lines.size() && maxLineCount > 0; i++, --maxLineCount)
			{
				g.drawString((String)lines.elementAt(i), textCenter, iTextY, Graphics.HCENTER | Graphics.TOP);
				iTextY += lineHeight;
			}
			return;
		} //if

		String message = text;
		if (message == null)
			message = m_message;
		
		// other languages are wrapped at spaces
		while (message.length() > 0)
		{
			String line = "";
			int lastwhitespace = -1;
			int len = message.length();
			
			// add whole words while the line fits
			while (dialogFont.stringWidth(line) <= iTextWidth)
			{
				if (lastwhitespace != -1)
					message = message.substring(lastwhitespace+1);

				lastwhitespace = message.indexOf(" ");

				// last word of the message
				if (lastwhitespace == -1)
				{
					line = line + message.substring(0);
					break;
				}
			
				// The word is kept with its trailing space. The loop runs until the line is too
				// wide, so the last word added is the one that has to be dropped again below.
				line = line + message.substring(0, lastwhitespace+1);
			} //while

			// a single word which is too wide: break it up
			if (len == message.length() && dialogFont.stringWidth(line) > iTextWidth)
			{
				while (dialogFont.stringWidth(line) > iTextWidth)
				{
					String lastChar = line.substring(line.length()-1);
					line = line.substring(0, line.length()-1);
					message = lastChar + message;
				} //while
			}
			else if (lastwhitespace == -1)
			{
				// the rest of the message fits
				if (dialogFont.stringWidth(line) <= iTextWidth)
					message = "";
				// otherwise drop the last word
				else line = line.substring(0, line.length()-message.length());
			} //else if
			else line = line.substring(0, line.length()-lastwhitespace-1); // drop the last word

			// trim spaces at both ends
			while (line.length() > 1 && " ".equals(line.substring(0, 1)))
				line = line.substring(1);
			while (line.length() > 1 && " ".equals(line.substring(line.length()-1)))
				line = line.substring(0, line.length()-1);
			lines.addElement(line);
		} //while
		
		int extraHeight = iTextHeight-lines.size()*lineHeight;
		iTextY += (extraHeight > 0 ? extraHeight/2 : shiftText);

		if (m_loadingTracks)
			iTextY -= 7; // leave room for the progress bar
		
		for (int i=0; i < lines.size() && maxLineCount > 0; i++, --maxLineCount)
		{
			g.drawString((String)lines.elementAt(i), textCenter, iTextY, Graphics.HCENTER | Graphics.TOP);
			iTextY += lineHeight;
		} //for
	} //drawMessage
}

/*
 * Drives the quiz's menu screens on a 240-pixel-wide canvas. The `screen` number picks both the
 * menu that handleKey answers and the layout that paint draws. handleKey moves `cursor` or
 * switches screens and then asks `ui` to redraw, and paint reads the same fields back. Screen
 * changes go through setScreen, which sets the soft-key labels and does per-screen setup such as
 * recounting playable tracks, resetting the instructions view or filling `stats`. Help text is
 * wrapped into lines once, when a topic is chosen, and is then scrolled from `instructionsTop`.
 */
package com.sonyericsson.musicquiz;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class QuizMenuCanvas {

	private QuizScreen ui;
	private QuizGame game;

	/**
	 * 0 is the main menu, 2 game settings, 3 instructions, 4 languages, 5 statistics and 6 the
	 * option list of one setting; main-menu rows 1 to 4 open screens 2 to 5 through cursor + 1.
	 */
	private int screen = 0; 
	/**
	 * Highlighted row on the current screen; its valid range depends on `screen` (6 rows on menus
	 * 0 and 2, 3 instruction topics, languageCount, or enabledCount on screen 6).
	 */
	private int cursor = 0;
	/**
	 * Main-menu row remembered while a submenu is open, so leaving the submenu puts the highlight
	 * back on the row that opened it.
	 */
	private int savedCursor = 0;
	
	/**
	 * [0] counts tracks and [1] tracks with metadata 0; for j = 1..3, [2j] counts tracks with
	 * metadata j and [2j+1] its distinct values, compared case-insensitively.
	 */
	private int[] stats;

	/**
	 * Both images are white with alpha falling by one per pixel from left to right; highlightRow
	 * is one bold line high, and highlightTall covers a label line plus a value line on the
	 * settings screen.
	 */
	private Image highlightRow;
	private Image highlightTall;
	/**
	 * Left x that centres the border image on the 240-pixel screen, e.g. a 200-pixel border gives
	 * (240 - 200) / 2 = 20.
	 */
	private int centerX;
	/**
	 * Vertical shift that centres an arrow image on a small-font line.
	 */
	private int arrowOffset;

	/**
	 * Number of selectable options on screen 6; options at or past it are drawn grey and the
	 * cursor wraps before reaching them.
	 */
	private int enabledCount = -1;

	/**
	 * Settings row (0 to 5) whose options screen 6 lists; category 3 is the filter list, with two
	 * columns and toggling.
	 */
	private int category;
	private String[] items;

	/**
	 * 0 shows the topic list; 1 to 3 show the wrapped text of the chosen topic.
	 */
	private int instructionsPage = 0;
	private Vector instrLines;

	/**
	 * True only during the startup language prompt opened by askLanguage: confirming there moves
	 * the UI to state 1, and back exits the application.
	 */
	private boolean loading = false;

	/**
	 * Small-font lines that fit in the instruction text box, e.g. a 28-pixel soft-key bar and
	 * 18-pixel lines give (298 - 28) / 18 = 15.
	 */
	private int visibleLines;

	public QuizMenuCanvas(QuizGame game, QuizScreen ui) {
		this.ui = ui;
		this.game = game;
		int w = ui.m_imgBottomBorder.getWidth();
		centerX = (240 - w) / 2;

		instrLines = new Vector();

		visibleLines = (298 - ui.m_imgSoftkeys.getHeight()) / ui.m_fontSmall.getHeight();
		arrowOffset = (ui.m_fontSmall.getHeight() - ui.m_imgRight.getHeight()) / 2;

		try {
			// One buffer sized for the taller image serves both images, since every row is
			// identical and createRGBImage reads only the first width × height entries.
			int[] tmp = new int[(ui.m_fontSoftKey.getHeight() + ui.m_fontSmall.getHeight()) * w];
			for (int i = 0; i < tmp.length; i++) {
				// Alpha is w minus the column, so the left edge is most opaque; a 200-pixel row
				// fades from alpha 200 down to 1.
				tmp[i] = ((w - (i % w)) << 24) | 0x00FFFFFF;
			}
			highlightRow = Image.createRGBImage(tmp, w, ui.m_fontMediumBold.getHeight(), true);
			highlightTall = Image.createRGBImage(tmp, w, ui.m_fontSoftKey.getHeight() + ui.m_fontSmall.getHeight(), true);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		stats = new int[8];
	}

	// Key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -11 back
	public final void handleKey(int key) {
		// Keys a screen ignores clear this to skip the redraw; screens 5 and 6 never clear it, so
		// any key redraws them.
		boolean refresh = true;
		switch (screen) {
		case 0:	// Main Menu
			if (key == -5) {
				// Row 0 starts a game, row 5 exits, and rows 1 to 4 open screens 2 to 5.
				if (cursor == 5) {
					// exit
					MusicQuiz.instance.destroyApp(true);
					MusicQuiz.instance.notifyDestroyed();
				} else if (cursor == 0) {
					// play
					ui.showMessage(LanguageSettings.s_texts[5], false);
					// Settings are saved and background loading paused before the track check, and
					// categories are loaded only when the load lock object exists.
					Library.saveGameSettings(game.getSettings());
					Library.pauseLoading();
					if (QuizScreen.s_loadlock != null) {
						game.loadCategories();
					}
					if (!game.hasEnoughTracks()) {

						// Without enough playable tracks, the settings screen opens at its first
						// row and loading resumes, so the counts can change while the user edits
						// settings.
						this.setScreen(2);
						savedCursor = 0;
						cursor = 0;
						ui.showMessage(LanguageSettings.s_texts[2], true);
						Library.resumeLoading();
						
					} else {
						// Start the game
						game.startQuiz();
						ui.setState(2);
						Library.pauseLoading();
						ui.hideMessage(false);
						

					}
					// Input is re-enabled on both paths, after the message calls made above.
					ui.setInputEnabled(true);
										

				} else {
					// The row number maps to its screen, and each submenu starts at row 0, except
					// the language list, which starts on the language in use.
					savedCursor = cursor;
					setScreen(cursor + 1);
					cursor = 0;
					if (screen == 4) {
						cursor = LanguageSettings.getInstance().getLanguage();
					}
				}
			} else if (key == -11) {
				// exit
				MusicQuiz.instance.destroyApp(true);
				MusicQuiz.instance.notifyDestroyed();
			} else if (key == -1) {
				// Up from row 0 wraps to row 5, and down from 5 wraps to 0.
				cursor--;
				if (cursor < 0) {
					cursor = 5;
				}
			} else if (key == -2) {
				cursor++;
				if (cursor > 5) {
					cursor = 0;
				}
			} else {
				refresh = false;
			}
			
			break;

		case 2:	// Game Settings	
			if (key == -5) {
				if (cursor == 3) {
					// The filters are saved before the filter list opens, so back on screen 6 can
					// restore them with restoreFilters.
					game.saveFilters();
				}
				category = cursor;
				setScreen(6);
				items = QuizGame.getSettingOptions(category);
				// All options are enabled unless the row is players (0) or questions (2), which
				// the game caps; e.g. five player options with a maximum of 3 grey out options 3
				// and 4.
				enabledCount = items.length;
				if (cursor == 0) {
					enabledCount = game.getMaxPlayers();
				} else if (cursor == 2) {
					enabledCount = game.getMaxQuestionIndex();
				}
				// The option list opens with the cursor on the value currently chosen for that
				// setting.
				cursor = game.getSettingIndex(category);
			} else if (key == -1) {
				cursor--;
				if (cursor < 0) {
					cursor = 5;
				}
			} else if (key == -2) {
				cursor++;
				if (cursor > 5) {
					cursor = 0;
				}
			} else if (key == -3) {
				// Left and right change the highlighted setting in place, without opening its
				// list, and recount the playable tracks.
				game.previousSetting(cursor);
				game.countPlayable();
			} else if (key == -4) {
				game.nextSetting(cursor);
				game.countPlayable();
			} else if (key == -11) {
				// Back saves the settings and restores the main-menu row.
				cursor = savedCursor;
				Library.saveGameSettings(game.getSettings());
				setScreen(0);
			} else {
				refresh = false;
			}
			
			break;

		case 3:	// Instructions
			if (key == -1) {
				if (instructionsPage == 0) {
					cursor--;
					if (cursor < 0) {
						cursor = 2;
					}
					
				} else {
					// instructionsTop is the index of the first wrapped line shown; up and down
					// scroll only on a text page, and on the topic list they move the cursor.
					if (instructionsTop > 0) {
						instructionsTop--;
					}
				}
			} else if (key == -2) {
				if (instructionsPage == 0) {
					cursor++;
					if (cursor > 2) {
						cursor = 0;
					}

				} else {
					// Scrolling stops once the last line sits at the bottom, e.g. 20 lines with 15
					// visible allow tops 0 to 5; with fewer lines than visibleLines the bound is
					// negative and nothing scrolls.
					if (instructionsTop < instrLines.size() - visibleLines) {
						instructionsTop++;
					}
				}
			} else if (key == -5) {
				if (instructionsPage == 0) {
					// Topic rows 0 to 2 map to pages 1 to 3, and the page's help text is wrapped
					// once here rather than on every paint.
					instructionsPage = cursor + 1;
					instructionsTop = 0;
					instrLines = null;
					ui.setSoftKeyLabels(0, 1);
					if (instructionsPage == 1) {
						instrLines = wrapText(LanguageSettings.firstHelpText,
								ui.m_fontSmall, 214 - ui.m_imgSoftkeys.getHeight());
					} else if (instructionsPage == 2) {
						instrLines = wrapText(LanguageSettings.secondHelpText,
								ui.m_fontSmall, 214 - ui.m_imgSoftkeys.getHeight());
					} else {
						instrLines = wrapText(LanguageSettings.thirdHelpText,
								ui.m_fontSmall, 214 - ui.m_imgSoftkeys.getHeight());
					}
				}
			} else if (key == -11) {
				if (instructionsPage == 0) {
					cursor = savedCursor;
					setScreen(0);
				} else {
					// Back from a text page returns to the topic list with the cursor still on the
					// topic that was read.
					instructionsPage = 0;
					ui.setSoftKeyLabels(1, 1);
				}
			} else {
				refresh = false;
			}
			
			break;

		case 4:	// Languages
			if (key == -1) {
				cursor--;
				if (cursor < 0) {
					cursor = LanguageSettings.languageCount - 1;
				}
			} else if (key == -2) {
				cursor++;
				if (cursor >= LanguageSettings.languageCount) {
					cursor = 0;
				}
			} else if (key == -5) {
				// A new language is saved and the game re-measures its labels, since label widths
				// depend on the texts; an unchanged choice is saved only during the startup
				// prompt, so that first choice is stored.
				if (cursor != LanguageSettings.getInstance().getLanguage()) {
					LanguageSettings.getInstance().setLanguage(cursor);
					Library.saveLanguageSettings();
					game.measureLabels();
				} else {
					if (loading) {
						Library.saveLanguageSettings();
					}
				}
				setScreen(0);
				cursor = savedCursor;
				// During the startup prompt, confirming disables input, leaves loading mode and
				// switches the UI to state 1.
				if (loading) {
					ui.setInputEnabled(false);
					loading = false;
					ui.setState(1);
				}
			} else if (key == -11) {
				// Back closes the language list normally, but during the startup prompt it exits
				// the application.
				if (!loading) {
					setScreen(0);
					cursor = savedCursor;
				} else {
					MusicQuiz.instance.destroyApp(true);
					MusicQuiz.instance.notifyDestroyed();
				}
			} else {
				refresh = false;
			}
			break;

		case 5://Statistics 
			if(key==-11){
				setScreen(0);
				cursor = savedCursor;
			}
			break;
			
			
		case 6: // Settings option list
			// Up and down wrap within the enabled options only.
			if (key == -1) {
				cursor--;
				if (cursor < 0) {
					cursor = enabledCount - 1;
				}
			} else if (key == -2) {
				cursor++;
				if (cursor == enabledCount) {
					cursor = 0;
				}
			} else if (key == -5) {
				// Select stores the option for the category and returns to the settings screen
				// with that category's row highlighted.
				game.setSetting(category, cursor);
				setScreen(2);
				cursor = category;
			} else if (key == -3) {
				// On the filter list, left turns the highlighted filter off only if it is on, and
				// right turns it on only if it is off, moving the item between the two columns.
				if(category == 3 && game.isFilterEnabled(cursor)) {
					game.toggleFilter(cursor);
				}
			} else if (key == -4) {
				if (category == 3 && !game.isFilterEnabled(cursor)) {
					game.toggleFilter(cursor);
				}
			} else if (key == -11) {
				// Back discards filter toggles by restoring the copy saved on entry; other
				// categories change only on select, so back leaves them as they were.
				if (category == 3) {
					game.restoreFilters();
				}
				setScreen(2);
				cursor = category;
				// Set here even when setScreen(2) skipped the labels because a message was shown.
				ui.setSoftKeyLabels(1, 1);
			}
			break;

		default:
			break;
		}
		if (refresh) {
			ui.redraw();
		}
	}
	
	private int instructionsTop = 0;

	/**
	 * Each menu is a box of N rows centred in 297 pixels at y = (297 - N × row height) / 2, with
	 * the top border above y, the bottom border below the last row, an orange fill, a highlight
	 * image at the cursor row and black text centred on x = 120.
	 */
	public final void paint(Graphics g) {
		g.drawImage(ui.m_imgBackground, 0, 0, 0);
		g.setFont(ui.m_fontMediumBold);

		switch (screen) {
		case 0:
			// With 20-pixel bold lines, six rows give y = (297 - 120) / 2 = 88.
			int y = (297 - 6 * ui.m_fontMediumBold.getHeight()) / 2;
			g.drawImage(ui.m_imgTopBorder, centerX, y, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(ui.m_imgBottomBorder, centerX, y + 6 * ui.m_fontMediumBold.getHeight(), 0);
			g.setColor(0x00FB9300);
			g.fillRect(centerX, y, QuizScreen.s_canvasWidth, 6 * ui.m_fontMediumBold.getHeight());
			g.drawImage(highlightRow, centerX, y + cursor * ui.m_fontMediumBold.getHeight(), 0);
			
			g.setColor(0x00000000);
			// The box and highlight stay while a message is shown, but the item texts are left
			// out.
			if (!ui.isMessageShown()) {
				for (int i = 0; i < 6; i++) {
					g.drawString(LanguageSettings.mainMenuItems[i], 120, y + i * ui.m_fontMediumBold.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
				}
			}

			break;

		case 2:
			// Each settings entry is two lines high: a soft-key-font label above a small-font
			// value.
			y = (297 - 6 * (ui.m_fontSoftKey.getHeight() + ui.m_fontSmall.getHeight())) / 2;
			g.drawImage(ui.m_imgTopBorder, centerX, y, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(ui.m_imgBottomBorder, centerX, y + 6 * (ui.m_fontSoftKey.getHeight() + ui.m_fontSmall.getHeight()), 0);
			g.setColor(0x00FB9300);
			g.fillRect(centerX, y, QuizScreen.s_canvasWidth, 6 * (ui.m_fontSoftKey.getHeight() + ui.m_fontSmall.getHeight()));
			g.drawImage(highlightTall, centerX, y + cursor * (ui.m_fontSoftKey.getHeight() + ui.m_fontSmall.getHeight()), 0);
			g.setColor(0x00000000);
			String label;
			int w, h, c;
			for (int i = 0; i < 6; i++) {
				g.setFont(ui.m_fontSoftKey);
				g.drawString(LanguageSettings.settingsLabels[i], 120,
						y + i * (ui.m_fontSoftKey.getHeight() + ui.m_fontSmall.getHeight()), Graphics.TOP | Graphics.HCENTER);
				g.setFont(ui.m_fontSmall);
				label = game.getSettingText(i);
				// Arrows flank the current value at half its width plus 10 pixels, e.g. a 60-pixel
				// value puts the left arrow's right edge at 80 and the right arrow's left edge at
				// 160.
				if (i == cursor) {
					w = game.getLabelWidth(i) / 2;
					c = 10;
					g.drawImage(ui.m_imgLeft, 120 - w - c,
							y + (i + 1) * ui.m_fontSoftKey.getHeight() + i * ui.m_fontSmall.getHeight()
									+ arrowOffset, Graphics.TOP | Graphics.RIGHT);
					g.drawImage(ui.m_imgRight, 120 + w + c,
							y + (i + 1) * ui.m_fontSoftKey.getHeight() + i * ui.m_fontSmall.getHeight()
									+ arrowOffset, 0);

				}
				g.drawString(label, 120, y + (i + 1) * ui.m_fontSoftKey.getHeight() + i * ui.m_fontSmall.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
			}

			break;
		case 3://instructions
			// Topics wider than the canvas width less 4 are split over two rows, and skip counts
			// those extra rows so the box grows to fit.
			int skip = 0;
			
			if(instructionsPage==0){
				int w_ff = ui.m_fontMediumBold.stringWidth(LanguageSettings.instructionTopics[0]);
				int w_ss = ui.m_fontMediumBold.stringWidth(LanguageSettings.instructionTopics[1]);
				int w_tt = ui.m_fontMediumBold.stringWidth(LanguageSettings.instructionTopics[2]);
				
				boolean isff = false;
				boolean isss = false;
				boolean istt = false;
				
				skip = 0;
				if(w_ff>QuizScreen.s_canvasWidth - 4){
					skip++;
					isff = true;
				}
				if(w_ss>QuizScreen.s_canvasWidth - 4){
					skip++;
					isss = true;
				}
				if(w_tt>QuizScreen.s_canvasWidth - 4){
					skip++;
					istt = true;
				}
				
			
				y = (297 - (3+skip) * ui.m_fontMediumBold.getHeight()) / 2;
				g.drawImage(ui.m_imgTopBorder, centerX, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(ui.m_imgBottomBorder, centerX, y + (3+skip) * ui.m_fontMediumBold.getHeight(), 0);
				g.setColor(0x00FB9300);
				g.fillRect(centerX, y, QuizScreen.s_canvasWidth, (3+skip) * ui.m_fontMediumBold.getHeight());
				// Reset because the highlight loop reuses skip to count split topics above the
				// cursor; e.g. with topic 0 split and cursor 1, the highlight lands on row 2.
				skip = 0;
				for (int i = 0; i < 3+skip; i++) {
					if (i == cursor) {
						
						g.drawImage(highlightRow, centerX, y + (i+skip) * ui.m_fontMediumBold.getHeight(), 0);
						// A split topic under the cursor gets a second highlight over its second
						// row.
						if((cursor==0 && isff)||(cursor==1 && isss)||(cursor==2 && istt)){
							g.drawImage(highlightRow, centerX, y + (i+skip+1) * ui.m_fontMediumBold.getHeight(), 0);
						}
						
						break;
					}
					if((i==0 && isff)||(i==1 && isss)||(i==2 && istt)){
						skip++;
					}
					
				}
				g.setColor(0x00000000);
				skip=0;
				// From here skip is the running output row for the topic texts.
				for (int i = 0; i < 3; i++) {
					
					if((i==0 && isff)||(i==1 && isss)||(i==2 && istt)){	
						// A split topic puts the text before its first space on one row and the
						// rest on the next.
						int index = LanguageSettings.instructionTopics[i].indexOf(" ");
						g.drawString(LanguageSettings.instructionTopics[i].substring(0,index), 120,
								y + skip * ui.m_fontMediumBold.getHeight(), Graphics.TOP | Graphics.HCENTER);						
						skip++;
						g.drawString(LanguageSettings.instructionTopics[i].substring(index+1), 120,
								y + skip * ui.m_fontMediumBold.getHeight(), Graphics.TOP | Graphics.HCENTER);							
						skip++;
					}
					else {						
						g.drawString(LanguageSettings.instructionTopics[i], 120, y+skip * ui.m_fontMediumBold.getHeight(),
								Graphics.TOP | Graphics.HCENTER);
						skip++;
					}
					
				}

			}
			else{
				// Draw border
				g.drawImage(ui.m_imgTopBorder, 6, 11, Graphics.BOTTOM | Graphics.LEFT);
				// One copy of each border is anchored at x = 6 and one right-aligned at x = 234,
				// so the frame spans the 228-pixel text box whatever the image width.
				g.drawImage(ui.m_imgTopBorder, 234, 11, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(ui.m_imgBottomBorder, 6, 11 + visibleLines * ui.m_fontSmall.getHeight(),
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(ui.m_imgBottomBorder, 234, 11 + visibleLines * ui.m_fontSmall.getHeight(),
						Graphics.TOP | Graphics.RIGHT);
				g.setColor(0x00FB9300);
				g.fillRect(6, 11, 228, visibleLines * ui.m_fontSmall.getHeight());
				
				// There are more lines below
				if (instructionsTop < instrLines.size() - visibleLines) {

					// The left arrow is turned to point down here, and up at the top below.
					g.drawRegion(ui.m_imgLeft, 0, 0, ui.m_imgLeft.getWidth(),
							ui.m_imgLeft.getHeight(), Sprite.TRANS_ROT270, 232,
							11 + visibleLines * ui.m_fontSmall.getHeight(), Graphics.BOTTOM
							| Graphics.RIGHT);
				}

				// There are more above
				if (instructionsTop > 0) {
					g.drawRegion(ui.m_imgLeft, 0, 0, ui.m_imgLeft.getWidth(), ui.m_imgLeft.getHeight(), Sprite.TRANS_ROT90, 232,
							11, Graphics.TOP | Graphics.RIGHT);
				}
				// Draw the text
				g.setColor(0);
				g.setFont(ui.m_fontSmall);
				// Drawing stops at the end of the list or after visibleLines rows, whichever comes
				// first; j is the screen row.
				int lastLine = Math.min(instrLines.size() ,	instructionsTop + visibleLines);
				int j = 0;
				for (int i = instructionsTop; i < lastLine; i++) {
					// A wrapped line starting with "#" is a heading, drawn in the soft-key font
					// without the "#".
					if (((String) instrLines.elementAt(i)).startsWith("#")) {
						g.setFont(ui.m_fontSoftKey);
						g.drawString(((String) instrLines.elementAt(i)).substring(1), 15,
								11 + j * ui.m_fontSmall.getHeight(), 0);
					} else {
						g.setFont(ui.m_fontSmall);
						g.drawString((String) instrLines.elementAt(i), 15, 11 + j * ui.m_fontSmall.getHeight(),
								0);
						
					}
					j++;
				}
				// Puts back the bold font set at the start of paint.
				g.setFont(ui.m_fontMediumBold);
			} 
			break;

		case 4://languages
			y = (297 - LanguageSettings.languageCount * ui.m_fontMediumBold.getHeight()) / 2;
			g.drawImage(ui.m_imgTopBorder, centerX, y, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(ui.m_imgBottomBorder, centerX, y + LanguageSettings.languageCount * ui.m_fontMediumBold.getHeight(), 0);
			g.setColor(0x00FB9300);
			g.fillRect(centerX, y, QuizScreen.s_canvasWidth, LanguageSettings.languageCount * ui.m_fontMediumBold.getHeight());

			g.drawImage(highlightRow, centerX, y + cursor * ui.m_fontMediumBold.getHeight(), 0);
			g.setColor(0x00000000);
			for (int i = 0; i < LanguageSettings.languageCount; i++) {
				g.drawString(LanguageSettings.languageNames[i], 120, y + i * ui.m_fontMediumBold.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
			}

			break;
			
		case 5://statistics
			// Nine bold rows: title, column heading, four labels with three sub-labels between
			// them.
			y = (297 - ui.m_fontMediumBold.getHeight()*9) / 2;
			g.drawImage(ui.m_imgTopBorder, 5, y, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(ui.m_imgTopBorder, 235, y, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(ui.m_imgBottomBorder, 5, y + 9 * ui.m_fontMediumBold.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(ui.m_imgBottomBorder, 235, y + 9* ui.m_fontMediumBold.getHeight(), Graphics.TOP | Graphics.RIGHT);
			
			g.setColor(0x00FB9300);
			g.fillRect(5, y, 230, 9 * ui.m_fontMediumBold.getHeight());
			
			g.setColor(0x00000000);
			g.setFont(ui.m_fontMediumBold);			
					
			// Title and column heading
			g.drawString(LanguageSettings.mainMenuItems[4], 120, y, Graphics.TOP | Graphics.HCENTER);	
			y += ui.m_fontMediumBold.getHeight();
			
			g.drawString(LanguageSettings.statLabels[0], 8, y, 0);
			y += ui.m_fontMediumBold.getHeight();
			// With no tracks counted, only "0" is drawn, at the top of the screen.
			if(stats[0]>0)
			{			
				//Stats menu	
				for (int i = 1; i < 5; i++) {
					// Label 1 takes one row and labels 2 to 4 take two each, leaving a row under
					// each for sub-labels 5 to 7.
					g.drawString(LanguageSettings.statLabels[i], 13,	y, 0);
					y += (i == 1) ? ui.m_fontMediumBold.getHeight() : (ui.m_fontMediumBold.getHeight()<<1);
				}
				
				//Draw the sub-labels
				g.setFont(ui.m_fontMedium);
				// With 20-pixel rows the box starts at 58, so labels 1 to 4 fall at 98, 118, 158
				// and 198, and these sub-labels at 138, 178 and 218.
				y = (297 - ui.m_fontMediumBold.getHeight()) / 2;
				for (int i = 5; i < 8; i++) {
					g.drawString(LanguageSettings.statLabels[i], 18, y, 0);
					y += ui.m_fontMediumBold.getHeight()<<1;			
				}
				
				//Draw the stats
				y = (297 - ui.m_fontMediumBold.getHeight() * 7) / 2;	
				// Values start at (297 - 140) / 2 = 78, the heading row, so stats 0 to 7 land on
				// the rows at 78, 98, … 218, each beside its label or sub-label.
				String statStr;
				for (int i = 0; i < 8; i++) {
					statStr = Integer.toString(stats[i]);	
					// Counts 1, 2, 4 and 6 are prefixed with a truncated share of all tracks, e.g.
					// 40 of 50 tracks gives "(80%) 40".
					if ((i == 1 || i == 2 || i == 4 || i == 6) && stats[0] != 0) {
						statStr = "(" + Integer.toString((100 * stats[i]) / stats[0]) + "%) " + statStr;
					}					
					g.drawString(statStr,232, y, Graphics.TOP | Graphics.RIGHT);
					y += ui.m_fontMediumBold.getHeight();
				}				
			}
			else
			{
				g.setFont(ui.m_fontMedium);
				g.drawString("0", 120, 5, 0);
			}
			
			break;	

		case 6:
			// Rows are the title, a column-heading row for filters, then one row per option.
			int clip = 0;
			h = 1;
			if (category == 3) {
				h++;
			}
			h += items.length;
			// When the title plus 6 pixels is wider than the canvas, w becomes the left x of a
			// wider centred box, e.g. a 250-pixel title gives w = -5, and borders are drawn at
			// both sides.
			if (( w = ui.m_fontMediumBold.stringWidth(LanguageSettings.settingsLabels[category]) + 6) > QuizScreen.s_canvasWidth ) {				
				clip = 1;
				w = (240 - w) / 2;
			}
			y = (297 - h * ui.m_fontMediumBold.getHeight()) / 2;
			if (clip != 0) {
				g.drawImage(ui.m_imgTopBorder, w, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(ui.m_imgBottomBorder, w, y + h * ui.m_fontMediumBold.getHeight(), 0);
				g.drawImage(ui.m_imgTopBorder, 240 - w, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(ui.m_imgBottomBorder, 240 - w, y + h * ui.m_fontMediumBold.getHeight(),
						Graphics.TOP | Graphics.RIGHT);
				g.setColor(0x00FB9300);
				g.fillRect(w, y, 240 - w * 2, h * ui.m_fontMediumBold.getHeight());
			} else {								
				g.drawImage(ui.m_imgTopBorder, centerX, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(ui.m_imgBottomBorder, centerX, y + h * ui.m_fontMediumBold.getHeight(), 0);
				g.setColor(0x00FB9300);
				g.fillRect(centerX, y, QuizScreen.s_canvasWidth, h * ui.m_fontMediumBold.getHeight());				
			}			
			
			g.setColor(0x00000000);
			g.setFont(ui.m_fontMediumBold);
			g.drawString(LanguageSettings.settingsLabels[category], 120, y,
					Graphics.TOP | Graphics.HCENTER);
			
			y += ui.m_fontMediumBold.getHeight();
			if (category == 3) {
				g.setFont(ui.m_fontSmall);
				// Headings for the two filter columns: disabled items are drawn around x = 80,
				// enabled ones around x = 160.
				g.drawString(LanguageSettings.settingsLabels[7], 75, y + 2, Graphics.TOP | Graphics.HCENTER);
				g.drawString(LanguageSettings.settingsLabels[6], 165, y + 2, Graphics.TOP | Graphics.HCENTER);
				y += ui.m_fontMediumBold.getHeight();
			}
			// The highlight steps by medium-font height, the font the options are drawn in, while
			// the rows above step by the bold height.
			g.drawImage(highlightRow, clip != 0 ? w : centerX, y + ui.m_fontMedium.getHeight() * cursor, 0);

			g.setFont(ui.m_fontMedium);
			for (int i = 0; i < items.length; i++) {
				if (category != 3) {
					// Disabled options are the trailing ones, so switching to grey once covers
					// every option after the first disabled one.
					if (i >= enabledCount) {
						g.setColor(0x00808080);
					}
					g.drawString(items[i], 120, y + i * ui.m_fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
				} else {
					// Each arrow points toward the other column: a right arrow beside an off
					// filter, a left arrow beside an on one.
					if (!game.isFilterEnabled(i)) {
						int x = 80;
						g.drawString(items[i], x, y + i * ui.m_fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
						if (cursor == i) {
							w = game.getLabelWidth(3) / 2;
							c = 10;
							g.drawImage(ui.m_imgRight, x + w + c, y + i * ui.m_fontMedium.getHeight()
											+ arrowOffset, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						int x = 160;
						g.drawString(items[i], x, y + i * ui.m_fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
						if (cursor == i) {
							w = game.getLabelWidth(3) / 2;
							c = 10;
							g.drawImage(ui.m_imgLeft, x - w - c,
									y + i * ui.m_fontMedium.getHeight() + arrowOffset, Graphics.TOP | Graphics.HCENTER);
						}
					}
				}
			}
			break;
		} // End switch
		
		// The white loaded/total track counter at the bottom is hidden by hideCounter(true),
		// during the startup language prompt and while the UI reports loading tracks.
		if (showCounter && !loading && !ui.isLoadingTracks()) {
			g.setColor(255, 255, 255);
			g.setFont(ui.m_fontSmall);
			g.drawString(Integer.toString(Library.loadedCount) + "/"
							+ Integer.toString(Library.trackCount),
					120, 297,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
	
	/**
	 * loading is set before setScreen(4) so that setScreen picks the startup soft-key labels (1,
	 * 2) for the language list.
	 */
	public final void askLanguage() {
		ui.setSoftKeyLabels(1, 0);
		ui.setInputEnabled(true);
		loading = true;
		setScreen(4);
	}

	/**
	 * Only the screen and its setup change here; callers set cursor afterwards, since the setup
	 * does not touch it.
	 */
	public final void setScreen(int newScreen) {
		screen = newScreen;

		switch (screen) {
		case 0:
			ui.setSoftKeyLabels(1, 4);
			break;
		case 2:
			// Entering the settings screen recounts playable tracks, and the labels are left alone
			// while a message is shown.
			game.countPlayable();
			if (!ui.isMessageShown()) {
				ui.setSoftKeyLabels(1, 1);
			}
			break;
		case 3:
			instructionsPage = 0;
			instructionsTop = 0;
			ui.setSoftKeyLabels(1, 1);
			break;
		case 4:
			if (loading) {
				ui.setSoftKeyLabels(1, 2);
			} else {
				ui.setSoftKeyLabels(1, 1);
			}
			break;
		case 5://statistics
			// Stats are filled on the first visit and kept afterwards; with zero tracks they are
			// recomputed on every visit.
			if(stats[0]==0)computeStats();			
			ui.setSoftKeyLabels(0, 1);			
			break;		
		case 6:
			if (category == 3) {
				ui.setSoftKeyLabels(2, 1);
			} else {
				ui.setSoftKeyLabels(1, 1);
			}
			break;
		}
	}

	private boolean showCounter = true;
	
	/**
	 * Controls only the loaded/total counter drawn at the end of paint.
	 */
	public final void hideCounter(boolean hide) {
		showCounter = !hide;
	}

	public final int getScreen() {
		return screen;
	}

	/**
	 * Re-reads the caps for players and questions while their option list is open; it has no
	 * effect on other screens or categories.
	 */
	public final void updateEnabledCount() {
		if (screen == 6) {
			if (category == 0) {
				enabledCount = game.getMaxPlayers();
			} else if (category == 2) {
				enabledCount = game.getMaxQuestionIndex();
			}
		}
	}

	/**
	 * Counts are rebuilt from zero on each call; null entries in the track array are skipped.
	 */
	public final void computeStats() {
		for (int i = 0; i < 8; i++) {
			stats[i] = 0;
		}

		Track[] tl = Library.getTracks();
		if (tl != null) {
			// Distinct values for each metadata kind are kept in arrays as long as the track list,
			// found by linear search; e.g. metadata 2 values "Rock", "rock" and "Pop" give
			// stats[4] = 3 and stats[5] = 2.
			String[][] distinctValues = new String[3][tl.length];
			int[] distinctCounts = new int[3];
			distinctCounts[0] = 0;
			distinctCounts[1] = 0;
			distinctCounts[2] = 0;
			String value;
			boolean found;
			for (int i = 0; i < tl.length; i++) {
				if (tl[i] != null) {
					stats[0]++;
					if ((value = tl[i].getMetadata(0)) != null) {
						stats[1]++;
					}
					for (int j = 1; j < 4; j++) {
						if ((value = tl[i].getMetadata(j)) != null) {
							stats[2 * j]++;
							found = true;
							for (int k = 0; k < distinctCounts[j - 1]; k++) {
								// found ends false when a case-insensitive match exists, so true
								// means the value is new and gets appended.
								if (value.equalsIgnoreCase(distinctValues[j - 1][k])) {
									found = false;
									break;
								}
							}
							if (found) {
								distinctValues[j - 1][distinctCounts[j - 1]] = value;
								distinctCounts[j - 1]++;
							}
						}
					}
				}
			}
			stats[3] = distinctCounts[0];
			stats[5] = distinctCounts[1];
			stats[7] = distinctCounts[2];
		}
		// Frees the temporary distinct-value arrays.
		System.gc();
	}
	
	/**
	 * Returns display lines no wider than width; an empty input string yields an empty line, which
	 * paint draws as a blank row.
	 */
	private static Vector wrapText(String[] text, Font font, int width) {
		Vector lines = new Vector();

		String language = (LanguageSettings.s_locales)[LanguageSettings.getInstance()
				.getLanguage()];
		// Chinese locales break between characters, and every other locale breaks at spaces.
		if (language.startsWith("zh")) {
			String line, input;
			int i;
			for (i = 0; i < text.length; i++) {
				if (text[i].compareTo("") == 0) {
					lines.addElement("");
				} else {
					line = "";
					input = text[i];
					// A character that would overflow closes the current line and starts the next,
					// e.g. 12-pixel characters in 100 pixels give 8 per line.
					for (int k = 0; k < input.length(); k++) {
						if (font.stringWidth(line)
								+ font.stringWidth(input.substring(k, k + 1)) > width) {
							lines.addElement(line);
							line = "";
						}
						line += input.substring(k, k + 1);
					}
					if (line.length() != 0) {
						lines.addElement(line);
					}

				}
			}
		} else {
			// dump holds the text not yet emitted, and each pass of the inner while builds one
			// output line in `in`.
			String dump = "";
			String in;
			for (int i = 0; i < text.length; i++) {
				if (text[i].compareTo("") == 0) {
					lines.addElement("");
				} else {
					dump = text[i];
					while (dump.length() > 0) {
						in = "";
						int offset = -1;
						int oldLength = dump.length();
						// Whole words with their trailing space are appended until the line
						// overflows or no space is left; dump drops a word only when the next pass
						// begins, so it still starts with the word last added.
						while (font.stringWidth(in) <= width) {
							if (offset != -1) {
								dump = dump.substring(offset + 1);
							}
							offset = dump.indexOf(" ");

							if (offset == -1) {
								in += dump;
								break;
							} else {
								in += dump.substring(0, offset + 1);
							}
						}
						if (oldLength == dump.length() && font.stringWidth(in) > width) {
							// The first word alone is too wide: it is cut, and what does not fit
							// goes back to dump in place of the whole word.
							dump = dump.substring(in.length());
							// Characters move from the end of in back to the front of dump one at
							// a time until in fits.
							String last = "";
							while (font.stringWidth(in) > width) {
								last = in.substring(in.length() - 1);
								in = in.substring(0, in.length() - 1);
								dump = last + dump;
							}
						} else if (offset == -1){
							if (font.stringWidth(in) <= width) {
								dump = "";
							} else {
								in = in.substring(0, in.length()- dump.length());
							}
						} else {
							in = in.substring(0, in.length() - offset - 1);
						}

						// Leading and then trailing spaces are trimmed, but at least one character
						// is always kept.
						while (in.length() > 1) {
							if (!in.substring(0, 1).equals(" ")) {
								break;
							} else {
								in = in.substring(1);
							}
						}
						while (in.length() > 1) {
							if (!in.substring(in.length() - 1).equals(" ")) {
								break;
							} else {
								in = in.substring(0, in.length() - 1);
							}
						}

						// Each pass emits exactly one line, even when trimming leaves a single
						// space.
						lines.addElement(in);
					}
				}
			}
		}
		// Frees the many temporary substrings built while wrapping.
		System.gc();
		return lines;
	}
}

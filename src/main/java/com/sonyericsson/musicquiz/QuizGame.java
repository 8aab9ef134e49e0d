/*
 * Runs a multiple-choice music quiz on the MIDP canvas: it builds per-category track lists from
 * Library, picks a track and five answer choices for each question, plays the track through an
 * MMAPI Player, times and scores each answer, and draws the title, question and results screens.
 * Settings arrive as a byte array in the constructor and go back out through getSettings.
 * loadCategories and countPlayable must run before startQuiz, which resets the stats and prepares
 * the first question through nextQuestion. From then on, tick, keyPressed and the playerUpdate
 * callback move the shared phase, transitioning, interrupted and delayFrames flags. endQuestion
 * scores an answer and prepares the next track while the result is shown.
 */
package com.sonyericsson.musicquiz;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class QuizGame implements PlayerListener {
    /**
     * Number of tick calls left before the next screen change. startQuiz sets it to 1 and
     * endQuestion to 20; when it reaches zero, tick shows the title screen or builds the final
     * ranking.
     */
    private int delayFrames = 0;
    /**
     * Set by endQuestion and stopQuiz so that tick stops advancing elapsedMs. The STARTED player
     * event clears it again.
     */
    private boolean stopped = false;
    /**
     * Set when the player confirms on the title screen; the next tick calls player.start and
     * clears it.
     */
    private boolean startPending = false;
    /**
     * Set by pause. While true, keyPressed and tick do nothing. The next STARTED event back-dates
     * startTime by elapsedMs so the countdown continues where it stopped.
     */
    private boolean interrupted = false;
    private int phase = -1;                 // -1 = not started
                                            //  0 = title screen
                                            //  1 = question
                                            //  2 = results
    private int lastLoadedCount = -1;       // Library load count at the last loadCategories() call
    
    /**
     * Toggled by the right soft key. While it is open, only the confirm key acts, and it ends the
     * game.
     */
    private boolean menuOpen = false;

    private int scrollPos = 0;              // Scrollbar state, for results screen
    /**
     * -1 means not yet computed; the first paint of the final summary sets it.
     */
    private int maxScroll = -1;
    
    private boolean transitioning = false;  // Key input is ignored while true
    
    /**
     * Set 250 ms after each STARTED event; closeSong blocks until this moment has passed.
     */
    private long minStartTime;              // Earliest time at which the player may be closed
    /**
     * Set by pause and cleared by resume; resume checks it again after its one-second wait and
     * gives up if another pause came in meanwhile.
     */
    private boolean suspended = false;


    private QuizScreen screen;

    // Music resources
    private Random random;
    /**
     * One Player per question, created in nextQuestion and recreated by resume after a pause;
     * closeSong and pause close it.
     */
    private Player player;
    /**
     * Stays open across a pause so that resume can build a new Player on the same stream;
     * closeSong closes it and sets it to null.
     */
    private InputStream stream;

    // Configurable settings
    private static final int[] timeLimits = {5000, 7000, 10000, 15000, 30000, -1};
    /**
     * Questions per player, that is, the number of rounds in a game; questionCountIndex selects
     * the entry.
     */
    private static final int[] questionCounts = {3, 5, 7, 10, 20, 30, 40, 50};
    /**
     * Player slots per round, 1 to 5. currentPlayer cycles through them.
     */
    private int playerCount = 1;
    /**
     * Index into questionCounts; the constructor overwrites this default from the saved settings.
     */
    private int questionCountIndex = 2;
    /**
     * Index into timeLimits; the last entry, -1, makes nextQuestion pick a random limit for each
     * question.
     */
    private int timeLimitIndex = 1;
    /**
     * 0 to 3 means only that one category is enabled; 4 means the multi-category combination that
     * is kept in filterBackup.
     */
    private int filterMode = 0;
    /**
     * Which of the four metadata categories questions may be asked about; indices match
     * Track.getMetadata.
     */
    private boolean[] filterEnabled;
    /**
     * Combination that the filter cycle restores when it reaches mode 4, and that it saves again
     * when it leaves mode 4.
     */
    private boolean[] filterBackup;
    /**
     * Snapshot taken by saveFilters; restoreFilters and setSetting read it back.
     */
    private boolean[] filterSaved;
    private int filterModeSaved;
    /**
     * When true, nextQuestion seeks to a random point of tracks that are long enough, instead of
     * starting at the beginning.
     */
    private boolean seekRandomly = false;
    /**
     * When true, each wrong pick doubles penalty and so halves the points still possible.
     */
    private boolean hintsEnabled = true;


    // Game state
    private int currentPlayer = 1;
    /**
     * Counts rounds from 1. It passes questionCounts[questionCountIndex] after the last round, and
     * tick then sets it to -1 to mark the final summary.
     */
    private int roundNumber = 1;
    /**
     * Index into Library.getTracks() of the track being played.
     */
    private int currentSong;
    /**
     * Milliseconds since the player started, capped at durationMs by tick.
     */
    private int elapsedMs = 0;
    /**
     * Time limit of the current question in milliseconds, from timeLimits or random.
     */
    private int durationMs = 0;
    /**
     * Start position in microseconds, the unit that Player.setMediaTime uses.
     */
    private long seekOffset = 0;
    /**
     * Wrong picks in the current question. After three, the next pick ends the question either
     * way, and a fourth wrong pick scores zero.
     */
    private int skipsUsed = 0;
    /**
     * Category (0 to 3) the current question asks about.
     */
    private int currentField;
    /**
     * Accumulated points, indexed by player number minus one.
     */
    private int[] playerScores;
    /**
     * Player indices ordered from highest to lowest score, filled by tick at the end of a game; -1
     * marks an unfilled place.
     */
    private int[] ranking;
    /**
     * Points of the last answered question, shown on the result screen.
     */
    private int pointsEarned = 0;
    /**
     * 0 until the STARTED event arrives; paint and tick skip question work while it is 0.
     */
    private long startTime = 0;
    /**
     * Highlighted choice row, 0 to 4; it always rests on an active choice.
     */
    private int selectedChoice = 0;
    /**
     * Row, 0 to 4, that holds the right answer.
     */
    private int correctChoice = 0;
    /**
     * Divisor of the points formula: 1 at the start of a question, doubled per wrong pick when
     * hints are on (1, 2, 4, 8).
     */
    private int penalty = 1;


    private int labelWidths[]; // Widths of the setting values
    
    /**
     * Tracks that could not be opened or prefetched in this game; subtracted from playableCount
     * when checking whether the game can go on.
     */
    private int failedCount;
    /**
     * Integer track indices handed to Library.discardTracks by stopQuiz.
     */
    private Vector failedSongs;


    // Stats
    private int missedCounts[];
    /**
     * Wrong picks per player across the game.
     */
    private int skipCounts[];
    /**
     * Fastest single answer in milliseconds; startQuiz sets it to 999999 so that the first answer
     * replaces it.
     */
    private int bestTime;
    private int bestRound; // Round of the fastest answer
    /**
     * Sum of answer times per player in milliseconds.
     */
    private int totalTimes[];
    /**
     * Highest points of a single question; -1 before the first answer.
     */
    private int bestPoints;
    private int bestPointsRound; // Round number of the best points

    
    private String roundTitle; // Correct answer, shown after each question
    /**
     * Row of the correct answer, used to draw it on the result screen.
     */
    private int titleIndex;

    
    // Library state
    private int[][] categoryRoundSongs; // All tracks that have a value in the category, indexed by category
    private boolean[] categoryPlayable; // True if enough tracks exist in the category to create a question
    private int playableCount; // Amount of tracks that fulfill the current filter criteria
    /**
     * Per category, the tracks with a value there under the current filter; category 0 is four
     * lower (see countPlayable).
     */
    private int[] categoryCounts;
    private int categoryUsed[]; // Amount of used songs in each category
    private int[][] categorySongIdx; // One track per distinct value in the category, used for the choices
    private boolean songUsed[]; // Indicates whether a song has been used or not
    /**
     * Holds positions in categorySongIdx[currentField], not track indices; -1 marks a slot that is
     * not yet filled.
     */
    private int[] choiceIdx; // Store the songs that are possible choices
    private boolean[] choiceActive; // For skipping
    /**
     * Display text of each choice, already trimmed to 196 pixels in the medium font.
     */
    private String[] choiceTitles;
    

    // Images
    private Image backgroundImage;
    private Image highlightImage;
    private Image titleBarImage;
    private Image holeBigImage;
    private Image timeBarImage;
    private Image blankImage; // Semitransparent overlay for the results background
    /**
     * Digits 1 to 5 drawn beside the choice rows.
     */
    private Image[] numberImages;
    /**
     * Vertical offset that centres a digit image on a highlight row.
     */
    private int numberYOffset;
    
    // Resuming 
    private boolean resumeAfterWait = false;
    /**
     * Media time saved by pause and restored by resume.
     */
    private long resumePosition = 0;

    // MIME type, stored for reopening songs on program resume
    private String mimeType;
    

    /**
     * defaultSettings has the layout that getSettings writes: [0] player count, [1] time limit
     * index, [2] question count index, [3] filter bit mask with bit i for category i, [4] random
     * seek flag, [5] hints flag. A mask of 0 keeps the default of category 0 only. A single bit
     * picks mode 0 to 3. Any other mask becomes mode 4 and is also copied into filterBackup; for
     * example 0x5 enables categories 0 and 2 with filterMode 4.
     */
    public QuizGame(QuizScreen quizScreen, byte[] defaultSettings) {
        this.screen = quizScreen;

        // Seeded from the current time, so question order differs between runs.
        random = new Random((new Date()).getTime());

        labelWidths = new int[6];
        // measureLabels reads screen.m_fontMedium, so screen must be assigned before this call.
        measureLabels();

        missedCounts = new int[5];
        skipCounts = new int[5];
        totalTimes = new int[5];

        choiceIdx = new int[5];
        choiceActive = new boolean[5];

        filterEnabled = new boolean[4];
        filterSaved = new boolean[4];
        filterBackup = new boolean[4];
        // Default filter combination
        filterBackup[0] = filterBackup[1] = filterBackup[2] = filterBackup[3] = true;

        categoryCounts = new int[4];
        categoryUsed = new int[4];
        categoryPlayable = new boolean[4];

        filterEnabled[0] = true;
        filterEnabled[1] = filterEnabled[2] = filterEnabled[3] = false;

        playerScores = new int[5];
        ranking = new int[5];

        choiceTitles = new String[5];

        failedSongs = new Vector(8, 8);

        // Load settings
        playerCount = defaultSettings[0];
        timeLimitIndex = defaultSettings[1];
        questionCountIndex = defaultSettings[2];
        // Example: a value of 0x4 enables only category 2 and sets filterMode to 2.
        if (defaultSettings[3] != 0) {
            filterEnabled[0] = (defaultSettings[3] & 0x1) != 0;
            filterEnabled[1] = (defaultSettings[3] & 0x2) != 0;
            filterEnabled[2] = (defaultSettings[3] & 0x4) != 0;
            filterEnabled[3] = (defaultSettings[3] & 0x8) != 0;

            if (defaultSettings[3] == 0x1) {
                filterMode = 0;
            } else if (defaultSettings[3] == 0x2) {
                filterMode = 1;
            } else if (defaultSettings[3] == 0x4) {
                filterMode = 2;
            } else if (defaultSettings[3] == 0x8) {
                filterMode = 3;
            } else {
                // The saved combination becomes the backup, so cycling the filter setting back to
                // mode 4 restores it.
                filterBackup[0] = filterEnabled[0];
                filterBackup[1] = filterEnabled[1];
                filterBackup[2] = filterEnabled[2];
                filterBackup[3] = filterEnabled[3];

                filterMode = 4;
            }
        }
        seekRandomly = (defaultSettings[4] == 1);
        hintsEnabled = (defaultSettings[5] == 1);

        // A failure is only printed; the images that follow the failing one stay null.
        try {
            backgroundImage = Image.createImage("/game_bg.png");
            highlightImage = Image.createImage("/highlight.png");
            titleBarImage = Image.createImage("/titlebar.png");
            holeBigImage = Image.createImage("/hole_big.png");
            timeBarImage = Image.createImage("/hole_time.png");

            numberImages = new Image[5];
            for (int i = 0; i < 5; i++) {
                // Loads /1.png to /5.png into indices 0 to 4.
                numberImages[i] = Image.createImage("/" + (i + 1) + ".png");
            }
            numberYOffset = (highlightImage.getHeight() - numberImages[0].getHeight()) / 2;

            // 320 pixels fill one 16x20 tile; alpha 0x80 makes it about half transparent.
            int[] pixels = new int[320];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0x80ffffff;
            }
            // Create 16x20 image initialized to semitransparent white
            blankImage = Image.createRGBImage(pixels, 16, 20, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Build the per-category track lists
    public final void loadCategories() {
        // Rebuilds categorySongIdx, categoryRoundSongs and songUsed from the Library tracks, then
        // refreshes the counts. A null track list leaves everything as it was.
        Track[] tracks = Library.getTracks();
        // Failures counted in an earlier game no longer apply to the rebuilt lists.
        if(failedCount > 0) {
            failedCount = 0;
        }
        if (tracks == null) return;
        // Skips the rebuild when Library reports the same loaded count as at the last build; the
        // initial -1 makes sure the first call with tracks builds.
        if (Library.loadedCount == lastLoadedCount) return;
        lastLoadedCount = Library.loadedCount;

        categorySongIdx = null;
        categorySongIdx = new int[4][];
        categoryRoundSongs = null;
        categoryRoundSongs = new int[4][];
        songUsed = null;
        songUsed = new boolean[tracks.length];

        // Calculate playable tracks
        for (int i = 0; i < 4; i++) {
            int songCount = 0;
            int validSongCount = 0;
            int[] singleValidTracks = new int[tracks.length];
            int[] validTracks = new int[tracks.length];
            for (int j = 0; j < tracks.length; j++) {
                if (tracks[j] == null || tracks[j].getMetadata(i) == null) continue;
                validTracks[validSongCount] = j;
                validSongCount++;
                boolean singleValid = true;
                for (int k = 0; k < songCount; k++) {
                    if (tracks[j].getMetadata(i).equalsIgnoreCase(tracks[singleValidTracks[k]].getMetadata(i))) {
                        singleValid = false;
                        break;
                    }
                }
                if (singleValid) {
                    singleValidTracks[songCount] = j;
                    songCount++;
                }
            }
            // A question needs five distinct values as choices, so a category with fewer stays
            // unplayable and its arrays stay null.
            if (songCount < 5) {
                categoryPlayable[i] = false;
            } else {
                categorySongIdx[i] = new int[songCount];
                categoryRoundSongs[i] = new int[validSongCount];
                for (int j = 0; j < songCount; j++) {
                    categorySongIdx[i][j] = singleValidTracks[j];
                }
                for (int j = 0; j < validSongCount; j++) {
                    categoryRoundSongs[i][j] = validTracks[j];
                }
                categoryPlayable[i] = true;
            }
        }

        // Hints the VM to reclaim the temporary arrays and the lists that were replaced.
        System.gc();

        // Counts depend on categoryPlayable, which was just recomputed.
        countPlayable();
    }

    // Calculate playable tracks
    public final void countPlayable() {
        // Counts the non-null tracks that have a value in at least one enabled, playable category,
        // and counts each category separately. A track with values in two such categories counts
        // once in playableCount and once in each category.
        Track[] tracks = Library.getTracks();
        playableCount = 0;
        categoryCounts[0] = categoryCounts[1] = categoryCounts[2] = categoryCounts[3] = 0;
        if (tracks == null) return;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == null) continue;
            boolean validSong = false;
            for (int j = 0; j < 4; j++) {
                if (filterEnabled[j] == true && categoryPlayable[j] && tracks[i].getMetadata(j) != null) {
                    validSong = true;
                    categoryCounts[j]++;
                }
            }
            if (validSong) {
                playableCount++;
            }
        }

        // Four category 0 tracks are taken off both counts. This matches nextQuestion, which for
        // category 0 takes wrong choices only from tracks not yet used.
        if (filterEnabled[0] && categoryPlayable[0]) {
            playableCount -= 4;
            categoryCounts[0] -= 4;
        }
    }

    // Check if there are enough tracks for the current settings
    public final boolean hasEnoughTracks() {
        // Each player answers questionCounts[questionCountIndex] questions on distinct tracks; for
        // example 2 players with 7 questions need 14 playable tracks.
        if (playableCount >= playerCount * questionCounts[questionCountIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Returns the largest player count whose question total fits. With 20 playable tracks and 7
     * questions: 1 player needs 7 and 2 need 14, both fit, 3 need 21, so it returns 2. The result
     * is 0 when not even one player fits.
     */
    public final int getMaxPlayers() {
        for (int i = 0; i < 5; i++) {
            if (playableCount < (i + 1) * questionCounts[questionCountIndex]) {
                return i;
            }
        }
        return 5;
    }

    /**
     * Returns the first question count index that does not fit, so all lower indices are usable.
     * With 2 players and 20 tracks, 3, 5, 7 and 10 questions need 6, 10, 14 and 20 and fit, 20
     * questions need 40, so it returns 4.
     */
    public final int getMaxQuestionIndex() {
        for (int i = 0; i < questionCounts.length; i++) {
            if (playableCount < playerCount * questionCounts[i]) {
                return i;
            }
        }
        return questionCounts.length;
    }

    public final int getRequiredTracks() {
        return playerCount * questionCounts[questionCountIndex];
    }

    // Start quiz
    public final void startQuiz() {
        // -1 makes paint draw nothing until tick switches to the title screen. songUsed must
        // already exist, so loadCategories has to have run.
        phase = -1;

        startPending = false;
        stopped = false;
        menuOpen = false;

        resumeAfterWait = false;

        for (int i = 0; i < songUsed.length; i++) {
            songUsed[i] = false;
        }
        categoryUsed[3] = categoryUsed[2] = categoryUsed[1] = categoryUsed[0] = 0;

        // Only the first playerCount ranking slots are reset, and tick reads only those.
        for (int i = 0; i < playerCount; i++) {
            playerScores[i] = 0;
            ranking[i] = -1;
        }
        scrollPos = 0;

        maxScroll = -1;

        missedCounts[4] = missedCounts[3] = missedCounts[2] = missedCounts[1] = missedCounts[0] = 0;
        skipCounts[4] = skipCounts[3] = skipCounts[2] = skipCounts[1] = skipCounts[0] = 0;
        // Sentinels that the first real values replace.
        bestTime = 999999;
        bestRound = -1;

        totalTimes[4] = totalTimes[3] = totalTimes[2] = totalTimes[1] = totalTimes[0] = 0;
        bestPoints = -1;
        bestPointsRound = -1;

        roundNumber = 1;
        currentPlayer = 1;
        // The first track is opened and prefetched before the title screen shows; delayFrames 1
        // makes the next tick show that screen.
        nextQuestion();
        delayFrames = 1;

        // transitioning blocks keys until tick reaches the title screen.
        screen.setSoftKeyLabels(0, 0);
        transitioning = true;
    }

    /**
     * Key codes: -11 is the right soft key, -5 confirms, -1 and -2 move up and down, and the
     * number keys pick a choice directly. Each branch returns the UI to the quiz or the menu
     * screen through QuizScreen.
     */
    public final void keyPressed(int keyCode) {
        if (interrupted || transitioning) return;

        // Cleared by branches that need no repaint; otherwise the screen is redrawn at the end.
        boolean stateChanged = true;
        if (keyCode == -11) {
            // Right soft key
            if (menuOpen) {
                if (phase == 1) {
                    // Resume gameplay
                    if (resumeAfterWait) {
                        resumeAfterWait = false;
                        endQuestion();
                    } else {
                        // Set soft key labels
                        screen.setSoftKeyLabels(1, 2);
                    }
                } else if (phase == 0) {
                    // Set soft key labels
                    screen.setSoftKeyLabels(2, 2);
                }
                menuOpen = false;
            } else {
                // On the final summary the right soft key leaves the game, just as confirm does.
                if (phase == 2 && roundNumber == -1) {
                    screen.setSoftKeyLabels(1, 4);
                    screen.setState(1);
                    stopQuiz();
                    Library.resumeLoading();
                } else {
                    // Show the menu
                    menuOpen = true;

                    screen.setSoftKeysIfReady(3, 3, true);
                }
            }
        } else if (menuOpen) {
            // With the menu open only confirm acts, and it ends the game.
            if (keyCode == -5) {
                // Stop game
                if (resumeAfterWait) {
                    endQuestion();
                    resumeAfterWait = false;
                }
                menuOpen = false;
                interrupted = false;

                screen.setSoftKeyLabels(1, 4);
                screen.setState(1);
                stopQuiz();
                Library.resumeLoading();
            }
        } else if (phase == 0 && keyCode == -5) {
            // Start the question
            transitioning = true;
            screen.setSoftKeyLabels(1, 2);
            phase = 1;
            startPending = true;
            stateChanged = false;
        } else if (phase == 2 && roundNumber == -1) {
            if (keyCode == -5) {
                screen.setSoftKeyLabels(1, 4);
                screen.setState(1);
                stopQuiz();
                Library.resumeLoading();
            } else if (keyCode == -1) {
                if (scrollPos > 0) scrollPos--;
            } else if (keyCode == -2) {
                if (scrollPos < maxScroll) scrollPos++;
            }
        } else if (phase == 1) {
            switch (keyCode) {
                default:
                    stateChanged = false;
                    break;
                case -5:
                    // A right pick, or any pick after three wrong ones, ends the question; a wrong
                    // fourth pick makes skipsUsed 4, which endQuestion scores as zero. An earlier
                    // wrong pick disables that row and, with hints on, doubles penalty, so
                    // possible points go from full to half to a quarter.
                    if (selectedChoice == correctChoice || skipsUsed == 3) {
                        if (selectedChoice != correctChoice) {
                            skipsUsed++;
                            skipCounts[currentPlayer - 1]++;
                        }
                        endQuestion();
                    } else {
                        skipsUsed++;
                        skipCounts[currentPlayer - 1]++;
                        if (hintsEnabled) penalty <<= 1;
                        choiceActive[selectedChoice] = false;
                        // Select next active choice
                        while (!choiceActive[selectedChoice]) {
                            selectedChoice++;
                            if (selectedChoice > 4) selectedChoice = 0;
                        }
                    }
                    break;
                // Scroll up
                case -1:
                    selectedChoice--;
                    if (selectedChoice < 0) selectedChoice = 4;
                    while (!choiceActive[selectedChoice]) {
                        selectedChoice--;
                        if (selectedChoice < 0) selectedChoice = 4;
                    }
                    break;
                // Scroll down
                case -2:
                    selectedChoice++;
                    if (selectedChoice > 4) selectedChoice = 0;
                    while (!choiceActive[selectedChoice]) {
                        selectedChoice++;
                        if (selectedChoice > 4) selectedChoice = 0;
                    }
                    break;
                // Number keys
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                    // MIDP defines KEY_NUM1 to KEY_NUM5 as consecutive codes, so this gives rows 0
                    // to 4. A press on a disabled row is ignored.
                    int choice = keyCode - Canvas.KEY_NUM1;
                    if (choiceActive[choice]) {
                        if (choice == correctChoice || skipsUsed == 3) {
                            if (choice != correctChoice) {
                                skipsUsed++;
                                skipCounts[currentPlayer - 1]++;
                            }
                            endQuestion();
                        } else {
                            skipsUsed++;
                            skipCounts[currentPlayer - 1]++;
                            if (hintsEnabled) penalty <<= 1;
                            choiceActive[choice] = false;
                            // Select next active choice
                            while (!choiceActive[selectedChoice]) {
                                selectedChoice++;
                                if (selectedChoice > 4) selectedChoice = 0;
                            }
                        }
                    }
                    break;
            }
        } else {
            stateChanged = false;
        }

        if (stateChanged) {
            screen.redraw();
        }
    }

    /**
     * Draws the screen for the current phase, with the menu message on top when it is open.
     * Nothing is drawn while QuizScreen shows a message.
     */
    public final void paint(Graphics g) {
        if (screen.isMessageShown()) return;
        // Centres content of canvas width inside the 240-pixel-wide layout that the coordinates
        // below assume.
        int xOffset = (240 - QuizScreen.s_canvasWidth) / 2;
        switch (phase) {
            // Draw title screen
            case 0: {
                g.drawImage(screen.m_imgBackground, 0, 0, 0);

                g.setFont(screen.m_fontMediumBold);
                // This works out to three font lines of popup height. With a 20-pixel font, the
                // popup is 60 pixels high and starts at (320 - 60) / 2 = 130.
                int lines = 2 * screen.m_fontMediumBold.getHeight();
                int lineCount = lines / screen.m_fontMediumBold.getHeight();
                int lineIncrement = lineCount + 1; // Calculate the amount of text lines in the popup

                int yOffset = (320 - lineIncrement * screen.m_fontMediumBold.getHeight()) / 2;

                g.drawImage(screen.m_imgTopBorder, xOffset, yOffset, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(screen.m_imgBottomBorder, xOffset, yOffset + (lineIncrement * screen.m_fontMediumBold.getHeight()), 0);

                g.setColor(0xFB9300);
                g.fillRect(xOffset, yOffset, QuizScreen.s_canvasWidth, lineIncrement * screen.m_fontMediumBold.getHeight());
                g.setColor(0, 0, 0);
                // With more than one player, the label is numbered by currentPlayer, which cycles
                // 1..playerCount within a round.
                g.drawString(playerCount > 1 ? LanguageSettings.gameTexts[0] + " " + Integer.toString(currentPlayer) : LanguageSettings.gameTexts[3], 120, 160 - screen.m_fontMediumBold.getHeight(), Graphics.TOP | Graphics.HCENTER);
                // gameTexts[5 + currentField] names the category being asked, the same texts used
                // for the filter settings.
                g.drawString(LanguageSettings.gameTexts[10] + " " + LanguageSettings.gameTexts[5 + currentField], 120, 160, Graphics.TOP | Graphics.HCENTER);
                break;
            }

            // Draw question
            case 1: {
                // Nothing is drawn until the STARTED event has set startTime.
                if (startTime == 0) break;

                int bigHoleStart = 39 + titleBarImage.getHeight();

                int hintStart = bigHoleStart + 7;

                g.drawImage(backgroundImage, 0, 0, 0);
                g.drawImage(titleBarImage, 11, 38, 0);
                // Choice rows are 25 pixels apart, starting just below the title bar.
                g.drawImage(highlightImage, 11, hintStart + (selectedChoice * 25), 0);
                g.drawImage(holeBigImage, 11, 38, 0);
                for (int i = 0; i < 5; i++) {
                    if (choiceActive[i]) g.drawImage(numberImages[i], 6, hintStart + numberYOffset + i * 25, 0);
                }

                g.setColor(0, 0, 0);
                g.setFont(screen.m_fontMedium);
                for (int i = 0; i < 5; i++) {
                    if (choiceActive[i]) g.drawString(choiceTitles[i], 20, hintStart + 3 + i * 25, 0);
                }

                g.setColor(255, 255, 255);
                int systemBarHeight = 216;
                // The bar shrinks in proportion to the time left: with a 200-pixel image, a 7000
                // ms limit and 3500 ms elapsed it is 100 pixels wide.
                int systemBarWidth = (timeBarImage.getWidth() * (durationMs - elapsedMs)) / durationMs;
                g.fillRect(11, systemBarHeight, systemBarWidth, timeBarImage.getHeight());
                g.drawImage(timeBarImage, 11, systemBarHeight, 0);

                g.drawString("- " + LanguageSettings.gameTexts[10] + " " + LanguageSettings.gameTexts[5 + currentField] + " -", 117, 43, Graphics.TOP | Graphics.HCENTER);

                g.setFont(screen.m_fontMediumBold);
                // Shows the points an answer would earn now, with the same formula as endQuestion:
                // 7000 ms limit, 1750 ms elapsed and penalty 2 give 1000 * 5250 / 14000 = 375.
                g.drawString(String.valueOf(Math.max((1000 * (durationMs - elapsedMs)) / (durationMs * penalty), 0)), 230, systemBarHeight + (timeBarImage.getHeight() - screen.m_fontMediumBold.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);

                // Both labels start at one x, far enough left of the right edge to fit the wider
                // label, 10 pixels and a five-digit number.
                int tempX = 230 - screen.m_fontMediumBold.stringWidth(":");
                tempX -= (Math.max(screen.m_fontMediumBold.stringWidth(LanguageSettings.gameTexts[1]), screen.m_fontMediumBold.stringWidth(LanguageSettings.gameTexts[2])) + 10 + screen.m_fontMediumBold.stringWidth("00000"));
                g.drawString(LanguageSettings.gameTexts[1] + ":", tempX, 240, 0);
                g.drawString(LanguageSettings.gameTexts[2] + ":", tempX, 240 + screen.m_fontMediumBold.getHeight(), 0);
                g.setColor(0, 0, 0);
                g.drawString(String.valueOf(roundNumber), 230, 240, Graphics.TOP | Graphics.RIGHT);
                g.drawString(String.valueOf(playerScores[currentPlayer - 1]), 230, 240 + screen.m_fontMediumBold.getHeight(), Graphics.TOP | Graphics.RIGHT);
                break;
            }

            // Draw results
            case 2: {
                // roundNumber -1 marks the final summary; any other value in phase 2 is the result
                // screen between questions.
                if (roundNumber == -1) {
                    String SCORE_SEPARATOR = " . ";

                    // Eight stat rows exist; with one player rows 1, 5 and 7 are skipped, which
                    // leaves five.
                    int possibleItems = 5;
                    if (playerCount > 1) {
                        possibleItems = 8;
                    }

                    int linesShown = possibleItems + 1;
                    int totalTextHeight = linesShown * screen.m_fontMedium.getHeight() + playerCount * screen.m_fontMediumBold.getHeight() + 10;

                    boolean pastFirstPass = false;

                    // maxScroll is computed only on the first summary paint, since startQuiz
                    // resets it to -1. The first pass only sets pastFirstPass and removes no
                    // line, so maxScroll ends one higher than the number of list lines removed.
                    // possibleItems - maxScroll stat rows are drawn.
                    if (maxScroll == -1) {
                        maxScroll = 0;
                        while (totalTextHeight > 320 - screen.m_imgSoftkeys.getHeight()) {
                            maxScroll++;
                            if (pastFirstPass) {
                                totalTextHeight -= screen.m_fontMedium.getHeight();
                            } else {
                                pastFirstPass = true;
                            }
                        }
                    } else {
                        while (totalTextHeight > 320 - screen.m_imgSoftkeys.getHeight()) {
                            if (pastFirstPass) {
                                totalTextHeight -= screen.m_fontMedium.getHeight();
                            } else {
                                pastFirstPass = true;
                            }
                        }
                    }

                    // Centres the text block in the area above the soft keys.
                    int yStart = (320 - screen.m_imgSoftkeys.getHeight() - totalTextHeight) / 2;

                    // Draw background
                    g.drawImage(screen.m_imgBackground, 0, 0, 0);
                    // Tiles the 16x20 overlay 15 by 16 times to cover 240x320.
                    for (int i = 0; i < 15; i++) {
                        for (int j = 0; j < 16; j++) {
                            g.drawImage(blankImage, i * 16, j * 20, 0);
                        }
                    }

                    // This colour is replaced at once by black on the next line.
                    g.setColor(251, 147, 0);
                    g.setColor(0, 0, 0);


                    g.setFont(screen.m_fontMediumBold);
                    if (playerCount > 1) {
                        for (int i = 0; i < playerCount; i++) {
                            // ranking is sorted by score, so the lines run from best to worst
                            // and show the player number ranking[i] + 1.
                            g.drawString(LanguageSettings.gameTexts[0] + " " + Integer.toString(ranking[i] + 1) + ":  " + playerScores[ranking[i]], 120, yStart + i * screen.m_fontMediumBold.getHeight(), Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        g.drawString(LanguageSettings.gameTexts[2] + ":  " + playerScores[ranking[0]], 120, yStart, Graphics.TOP | Graphics.HCENTER);
                    }
                    yStart += playerCount * screen.m_fontMediumBold.getHeight();

                    // Centres the arrow image within one text row.
                    int scrollOffset = (screen.m_fontMedium.getHeight() - screen.m_imgLeft.getWidth()) / 2;

                    if (scrollPos > 0) {
                        g.drawRegion(screen.m_imgLeft, 0, 0, screen.m_imgLeft.getWidth(), screen.m_imgLeft.getHeight(), Sprite.TRANS_ROT90, 120, yStart + scrollOffset, Graphics.TOP | Graphics.HCENTER);
                    }

                    // Draw stats
                    int labelStart = yStart + screen.m_fontMedium.getHeight();
                    // The down arrow goes just below the last visible stat row and shows only
                    // while rows remain below.
                    scrollOffset += (possibleItems - maxScroll) * screen.m_fontMedium.getHeight();
                    if (maxScroll > scrollPos) {
                        g.drawRegion(screen.m_imgLeft, 0, 0, screen.m_imgLeft.getWidth(), screen.m_imgLeft.getHeight(), Sprite.TRANS_ROT270, 120, labelStart + scrollOffset, Graphics.TOP | Graphics.HCENTER);
                    }
                    g.setFont(screen.m_fontMedium);
                    int curLine = 0;
                    int r = 0;
                    int i = 0;

                    // curLine counts applicable rows. Only rows in the window from scrollPos to
                    // scrollPos + possibleItems - maxScroll are drawn, and r places them from the
                    // top.
                    for (int j = 0; j < 8; j++) {
                        if (playerCount <= 1 && (j == 1 || j == 5 || j == 7)) continue;
                        if (curLine < scrollPos || curLine - scrollPos >= (possibleItems - maxScroll)) {
                            curLine++;
                            continue;
                        }
                        curLine++;
                        g.drawString(LanguageSettings.statTexts[j], 5, labelStart + r * screen.m_fontMedium.getHeight(), 0);
                        String tempStr = null;
                        switch (j) {
                            // Total time
                            case 0: {
                                // Rounds the millisecond part to hundredths: 12345 ms gives 345,
                                // whose last digit 5 rounds up to 355, then 35, shown as "12 . 35"
                                // plus the unit label.
                                int msTotal = totalTimes[0] + totalTimes[1] + totalTimes[2] + totalTimes[3] + totalTimes[4];
                                int hundredths = msTotal % 1000;
                                if ((hundredths % 10) > 4) {
                                    hundredths += 10;
                                }
                                hundredths /= 10;
                                String hundredthsStr = Integer.toString(hundredths);
                                if (hundredthsStr.length() == 1) hundredthsStr = "0" + hundredthsStr;
                                tempStr = Integer.toString(msTotal / 1000) + SCORE_SEPARATOR + hundredthsStr;
                                tempStr += LanguageSettings.settingsLabels[8];
                                g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                break;
                            }
                            // Fastest time
                            case 1: {
                                // Finds the player with the lowest total answer time; the small
                                // label shows that player's number.
                                int bestTotal = 999999;
                                int bestRound = 0;
                                for (i = 0; i < playerCount; i++) {
                                    if (totalTimes[i] < bestTotal) {
                                        bestTotal = totalTimes[i];
                                        bestRound = i + 1;
                                    }
                                }
                                // Truncates to hundredths without rounding: 1234 ms gives "234",
                                // then "23", shown as "1 . 23".
                                String tempStr2 = Integer.toString(bestTotal % 1000);
                                while (tempStr2.length() < 3) {
                                    tempStr2 = "0" + tempStr2;
                                }
                                tempStr2 = tempStr2.substring(0, 2);
                                tempStr = Integer.toString(bestTotal / 1000) + SCORE_SEPARATOR + tempStr2;
                                tempStr += LanguageSettings.settingsLabels[8];
                                g.setFont(screen.m_fontSmall);
                                g.drawString(LanguageSettings.gameTexts[12] + bestRound, 150, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
                                g.setFont(screen.m_fontMedium);
                                g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                break;
                            }
                            // Best answer time
                            case 2: {
                                // bestTime and the field bestRound come from endQuestion: the
                                // fastest single answer and the player who gave it.
                                String tempStr2 = Integer.toString(bestTime % 1000);
                                while (tempStr2.length() < 3) {
                                    tempStr2 = "0" + tempStr2;
                                }
                                tempStr2 = tempStr2.substring(0, 2);
                                tempStr = Integer.toString(bestTime / 1000) + SCORE_SEPARATOR + tempStr2;
                                if (playerCount > 1) {
                                    g.setFont(screen.m_fontSmall);
                                    g.drawString(LanguageSettings.gameTexts[12] + bestRound, 150, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
                                    g.setFont(screen.m_fontMedium);
                                }
                                tempStr += LanguageSettings.settingsLabels[8];
                                g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                break;
                            }
                            case 3: {
                                // Single best question points
                                tempStr = Integer.toString(bestPoints);
                                if (playerCount > 1) {
                                    g.setFont(screen.m_fontSmall);
                                    g.drawString(LanguageSettings.gameTexts[12] + bestPointsRound, 150, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
                                    g.setFont(screen.m_fontMedium);
                                }
                                g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                break;
                            }
                            // Total missed questions
                            case 4: {
                                tempStr = Integer.toString(missedCounts[0] + missedCounts[1] + missedCounts[2] + missedCounts[3] + missedCounts[4]);
                                g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                break;
                            }
                            // Most missed questions in one round
                            case 5: {
                                // Finds the player with the most zero-point questions, the first
                                // one on ties; zero shows "-" and no player label.
                                int mostMissed = -1;
                                int bestRound = 0;
                                for (i = 0; i < playerCount; i++) {
                                    if (missedCounts[i] > mostMissed) {
                                        mostMissed = missedCounts[i];
                                        bestRound = i + 1;
                                    }
                                }
                                if (mostMissed == 0) {
                                    tempStr = "-";
                                } else {
                                    tempStr = Integer.toString(mostMissed);
                                    g.setFont(screen.m_fontSmall);
                                    g.drawString(LanguageSettings.gameTexts[12] + bestRound, 150, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
                                    g.setFont(screen.m_fontMedium);
                                }
                                g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                break;
                            }
                            // Total skips
                            case 6: {
                                tempStr = Integer.toString(skipCounts[0] + skipCounts[1] + skipCounts[2] + skipCounts[3] + skipCounts[4]);
                                g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                break;
                            }
                            // Most skips in one round
                            case 7: {
                                // The same search over skipCounts; zero wrong picks shows "-".
                                int bestSkips = -1;
                                int bestRound = 0;
                                for (i = 0; i < playerCount; i++) {
                                    if (skipCounts[i] > bestSkips) {
                                        bestSkips = skipCounts[i];
                                        bestRound = i + 1;
                                    }
                                }
                                if (bestSkips == 0) {
                                    tempStr = "-";
                                    g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                } else {
                                    tempStr = Integer.toString(bestSkips);
                                    g.setFont(screen.m_fontSmall);
                                    g.drawString(LanguageSettings.gameTexts[12] + bestRound, 150, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.HCENTER);
                                    g.setFont(screen.m_fontMedium);
                                    g.drawString(tempStr, 235, labelStart + r * screen.m_fontMedium.getHeight(), Graphics.TOP | Graphics.RIGHT);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        r++;
                    }

                    break;
                }

                // Between questions: the correct answer is shown in white in its own row, and the
                // points earned appear in the small dialog.
                int bigHoleStart = 39 + titleBarImage.getHeight();

                int hintStart = bigHoleStart + 7;

                // Draw background
                g.drawImage(backgroundImage, 0, 0, 0);
                g.drawImage(titleBarImage, 11, 38, 0);
                g.drawImage(holeBigImage, 11, 38, 0);
                g.drawImage(timeBarImage, 11, 216, 0);
                for (int i = 0; i < 240; i += 16) {
                    g.drawImage(screen.m_imgOverlay, i, 0, 0);
                }

                // Draw numbers + other stuff
                g.drawImage(numberImages[titleIndex], 6, hintStart + (titleIndex * 25) + numberYOffset, 0);
                g.setFont(screen.m_fontMedium);
                g.setColor(0xffffff);
                g.drawString(roundTitle, 20, hintStart + 3 + (titleIndex * 25), 0);

                g.setColor(0);
                g.drawImage(screen.m_imgSmallDialog, 120, 211, Graphics.TOP | Graphics.HCENTER);
                g.setFont(screen.m_fontLarge);
                g.drawString(Integer.toString(pointsEarned), 120, 211 + (screen.m_imgSmallDialog.getHeight() - screen.m_fontLarge.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
        }

        // Draw menu
        if (menuOpen) {
            screen.drawMessage(g, LanguageSettings.s_texts[14]);
        }
    }

    /**
     * Drives timing. It counts down delayFrames and then shows the title or builds the ranking,
     * starts the player when startPending is set, advances elapsedMs, and ends the question on
     * timeout. Nothing happens while a message is shown or while paused.
     */
    public final void tick() {
        if (screen.isMessageShown()) return;
        if (interrupted) return;
        if (delayFrames > 0) {
            delayFrames--;
            if (delayFrames == 0) {
                // Once the last round is past, players are put into ranking by repeated
                // selection: each pass picks the highest-scoring player not yet placed.
                if (roundNumber > questionCounts[questionCountIndex]) {
                    int r, j;
                    for (int i = 0; i < playerCount; i++) {
                        int bestRound = -1;
                        int bestScore = -1;
                        for (j = 0; j < playerCount; j++) {
                            boolean assigned = false;
                            for (r = 0; r < playerCount; r++) {
                                // Only the first playerCount entries are checked. startQuiz resets
                                // them to -1, so placings from an earlier game cannot block a
                                // player.
                                if (ranking[r] == j) {
                                    assigned = true;
                                    break;
                                }
                            }
                            if (playerScores[j] > bestScore && !assigned) {
                                bestScore = playerScores[j];
                                bestRound = j;
                            }
                        }
                        ranking[i] = bestRound;
                    }
                    // roundNumber -1 switches paint and keyPressed to the final summary.
                    screen.setSoftKeyLabels(2, 0);
                    roundNumber = -1;
                    return;
                }
                // Set soft key labels
                screen.setSoftKeysIfReady(2, 2, false);
                phase = 0;
                transitioning = false;
            }
            return;
        }
        // The player was prefetched in nextQuestion; a failed start ends the game with an error
        // message.
        if (startPending) {
            startPending = false;
            try {
                player.start();
            } catch (Exception e) {
                System.out.println("Failed: " + choiceTitles[correctChoice]);
                e.printStackTrace();
                screen.setSoftKeyLabels(1, 4);
                screen.setState(1);
                stopQuiz();
                if (!screen.isMessageShown()) {
                    screen.showMessage(LanguageSettings.s_texts[6], true);
                }
                Library.resumeLoading();
                return;
            }
        }
        // Time advances only in a started, running question.
        if (startTime == 0 || phase != 1 || stopped) return;
        if (elapsedMs < durationMs) {
            // Measured from the wall clock, so the time limit holds no matter how often tick runs.
            elapsedMs = (int) (System.currentTimeMillis() - startTime);
        } else if (elapsedMs >= durationMs) {
            // elapsedMs can overshoot durationMs by up to one tick, or meet it exactly. It is
            // clamped here so the bar and the points reach exactly zero before endQuestion runs.
            elapsedMs = durationMs;
            // Time ran out while the menu was open: the song stops now, and resumeAfterWait makes
            // keyPressed call endQuestion once the menu closes.
            if (menuOpen) {
                // Time ran out while menu was open
                try {
                    closeSong();
                    resumeAfterWait = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                endQuestion();
            }
        }

        // Repaints on every running tick so the time bar and the points move.
        screen.redraw();
    }
    
    /**
     * Player listener callback. STARTED begins the timing, or continues it after a pause, and
     * unblocks keys. ERROR ends the game with a message and resumes library loading.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        System.out.println(event);
        if (event.equalsIgnoreCase(PlayerListener.STARTED)) {
            // Earliest time at which the song may be closed again
            minStartTime = System.currentTimeMillis() + 250;
            if (interrupted) {
                // After a pause, the start time is moved back by the time already used, so
                // elapsedMs continues instead of restarting.
                startTime = (System.currentTimeMillis() - elapsedMs);
                interrupted = false;
            } else {
                startTime = System.currentTimeMillis();
            }
            stopped = false;
            transitioning = false;
        } else if (event.equalsIgnoreCase(PlayerListener.ERROR)) {
            screen.setSoftKeyLabels(1, 4);
            screen.setState(1);
            stopQuiz();
            if (!screen.isMessageShown()) {
                screen.showMessage(LanguageSettings.s_texts[6], true);
            }
            Library.resumeLoading();
        }
    }

    public final boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Prepares the next question. It picks a category and an unused track, builds five distinct
     * choices with the right one at a random row, opens and prefetches the track, and chooses the
     * time limit and start position. When a track fails to open, it either ends the game or calls
     * itself again with another track.
     */
    private void nextQuestion() {
        System.out.println("Generating question");
        Track[] tracks = Library.getTracks();
        int i, k;
        boolean dupe;
        int tempSong;
        // startTime 0 keeps paint and tick idle until the STARTED event.
        startTime = 0;
        selectedChoice = 0;
        skipsUsed = 0;
        elapsedMs = 0;

        for (i = 0; i < 5; i++) {
            choiceIdx[i] = -1;
            choiceActive[i] = true;
        }

        // Draws categories at random until one is enabled, playable and not used up; categoryUsed
        // is compared against the per-category count from countPlayable.
        currentField = Math.abs(random.nextInt()) % 4;

        while (filterEnabled[currentField] == false || categoryPlayable[currentField] == false || categoryUsed[currentField] >= categoryCounts[currentField]) {
            currentField = Math.abs(random.nextInt()) % 4;
        }

        // Draws random tracks that have a value in the category until one not yet used appears.
        do {
            i = Math.abs(random.nextInt()) % categoryRoundSongs[currentField].length;
        } while (songUsed[categoryRoundSongs[currentField][i]] == true);
        currentSong = categoryRoundSongs[currentField][i];
        songUsed[currentSong] = true;

        // A track is used only once per game, so it counts as used in every playable category in
        // which it has a value.
        for (i = 0; i < 4; i++) {
            if (categoryPlayable[i] && tracks[currentSong].getMetadata(i) != null) {
                categoryUsed[i]++;
            }
        }

        // Finds the position in categorySongIdx of the current track's value, either the same
        // track or the same text without case; both lists come from one loadCategories pass. The
        // i++ before break makes i one past the match, so tempSong = i - 1 is that position; a
        // match at 3 gives i = 4 and tempSong 3.
        for (i = 0; i < categorySongIdx[currentField].length; i++) {
            if (categorySongIdx[currentField][i] == currentSong) {
                dupe = true;
            } else {
                dupe = tracks[categorySongIdx[currentField][i]].getMetadata(currentField).equalsIgnoreCase(tracks[currentSong].getMetadata(currentField));
            }
            if (dupe) {
                i++;
                break;
            }
        }

        correctChoice = Math.abs(random.nextInt()) % 5;
        tempSong = i - 1;
        choiceIdx[correctChoice] = tempSong;
        // Each empty slot gets a random position not yet taken. Positions stand for distinct
        // values, so the five choices differ. For category 0, positions whose track is already
        // used are also refused.
        for (i = 0; i < 5; i++) {
            if (choiceIdx[i] == -1) {
                boolean used = true;
                while (used) {
                    tempSong = Math.abs(random.nextInt()) % categorySongIdx[currentField].length;
                    used = false;
                    for (k = 0; k < 5; k++) {
                        if (choiceIdx[k] == tempSong) {
                            used = true;
                            break;
                        }
                    }
                    if (currentField == 0 && songUsed[categorySongIdx[currentField][tempSong]]) {
                        used = true;
                    }
                }
                choiceIdx[i] = tempSong;
            }
        }
        for (i = 0; i < 5; i++) {
            choiceTitles[i] = tracks[categorySongIdx[currentField][choiceIdx[i]]].getMetadata(currentField);
            // Trims one character at a time until the text fits 196 pixels.
            while (screen.m_fontMedium.stringWidth(choiceTitles[i]) > 196) {
                choiceTitles[i] = choiceTitles[i].substring(0, choiceTitles[i].length() - 1);
            }
        }

        // A track that fails to open is recorded. If the remaining tracks can still cover the
        // whole game, a message is shown and another track is tried; otherwise the game ends.
        // Example: 15 playable tracks with 2 players and 7 questions need 14, so the first failure
        // is tolerated and the second ends the game.
        stream = Library.openTrackStream(currentSong);
        if (stream == null) {
            failedCount++;
            failedSongs.addElement(new Integer(currentSong));
            if ((playableCount - failedCount) < playerCount * questionCounts[questionCountIndex]) {
                screen.setSoftKeyLabels(1, 4);
                screen.setState(1);
                stopQuiz();
                if (!screen.isMessageShown()) {
                    screen.showMessage(LanguageSettings.s_texts[13] + " " + LanguageSettings.s_texts[0] + tracks[currentSong].getPath().substring(tracks[currentSong].getPath().lastIndexOf('/') + 1), true);
                }
                Library.resumeLoading();
                return;
            }
            screen.showMessage(LanguageSettings.s_texts[0] + tracks[currentSong].getPath().substring(tracks[currentSong].getPath().lastIndexOf('/') + 1), true);
            nextQuestion();
            return;
        } else {
            String path = tracks[currentSong].getPath();
            // The MIME type comes from the last four characters of the path and the
            // Library.supportedFormats flags; anything else is opened as audio/mp4.
            String ext = path.substring(path.length() - 4);
            if (Library.supportedFormats[0] && ext.equalsIgnoreCase(".mp3")) {
                mimeType = "audio/mpeg";
            } else if (Library.supportedFormats[1] && ext.equalsIgnoreCase(".wma")) {
                mimeType = "audio/x-ms-wma";
            } else if (Library.supportedFormats[2] && ext.equalsIgnoreCase(".3gp")) {
                mimeType = "audio/3gpp";
            } else if (Library.supportedFormats[3] && ext.equalsIgnoreCase(".3g2")) {
                mimeType = "audio/3gpp2";
            } else {
                mimeType = "audio/mp4";
            }

            try {
                // Prefetching here keeps the later start in tick quick; failure is handled like a
                // stream that does not open.
                player = Manager.createPlayer(stream, mimeType);
                player.prefetch();
            } catch (Exception e) {
                e.printStackTrace();
                failedCount++;
                failedSongs.addElement(new Integer(currentSong));
                if ((playableCount - failedCount) < playerCount * questionCounts[questionCountIndex]) {
                    screen.setSoftKeyLabels(1, 4);
                    screen.setState(1);
                    stopQuiz();
                    if (!screen.isMessageShown()) {
                        screen.showMessage(LanguageSettings.s_texts[13] + " " + LanguageSettings.s_texts[1] + tracks[currentSong].getPath().substring(tracks[currentSong].getPath().lastIndexOf('/') + 1), true);
                    }
                    Library.resumeLoading();
                    return;
                }
                screen.showMessage(LanguageSettings.s_texts[1] + tracks[currentSong].getPath().substring(tracks[currentSong].getPath().lastIndexOf('/') + 1), true);
                nextQuestion();
                return;
            }
        }

        durationMs = timeLimits[timeLimitIndex];
        if (timeLimits[timeLimitIndex] == -1) {
            // Random limit: the remainder of nextInt by 11 is -10 to 10, its absolute value 0 to
            // 10, plus 5 gives 5 to 15 seconds.
            durationMs = (Math.abs(random.nextInt() % 11) + 5) * 1000;
        }

        try {
            seekOffset = 0;
            // Media time is in microseconds. Random seeking applies only to tracks at least twice
            // the limit plus 2 s long. The offset then lies from 1 s up to 1 s before the point
            // where the clip would run past the end: a 180 s track with a 10 s limit starts
            // between 1 s and 169 s.
            if ((player.getDuration() >= ((2 * durationMs + 2000) * 1000)) && seekRandomly) {
                seekOffset = Math.abs(random.nextLong() % (player.getDuration() - (durationMs * 1000) - (2000 * 1000))) + (1000 * 1000);
            }
            player.setMediaTime(seekOffset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The listener is attached here; STARTED then arrives after tick calls start.
            player.addPlayerListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        penalty = 1;
        System.gc();
    }

    /**
     * Scores the question, updates the per-player stats, moves to the next player or round, and
     * shows the result screen. If more rounds remain and no menu timeout is pending, it prepares
     * the next question at once; the title screen follows after 20 ticks.
     */
    private void endQuestion() {
        transitioning = true;
        stopped = true;
        roundTitle = choiceTitles[correctChoice];
        titleIndex = correctChoice;
        // Four wrong presses or a timeout score zero. missedCounts counts these zero-point
        // questions per player.
        if (skipsUsed >= 4 || elapsedMs >= durationMs) {
            pointsEarned = 0;
            missedCounts[currentPlayer - 1]++;
        } else {
            // Points fall in a straight line with time: a 10000 ms limit answered at 2500 ms gives
            // 750 with penalty 1 and 187 with penalty 4.
            pointsEarned = Math.max(0, (1000 * (durationMs - elapsedMs)) / (durationMs * penalty));
        }

        // Score, time and count arrays are indexed by currentPlayer - 1, so they hold one slot
        // per player.
        playerScores[currentPlayer - 1] += pointsEarned;
        totalTimes[currentPlayer - 1] += elapsedMs;
        if (pointsEarned > bestPoints) {
            bestPoints = pointsEarned;
            bestPointsRound = currentPlayer;
        }
        if (elapsedMs < bestTime) {
            bestTime = elapsedMs;
            bestRound = currentPlayer;
        }
        elapsedMs = 0;
        startTime = 0;
        // With playerCount 3, currentPlayer goes 1, 2, 3, then back to 1 as roundNumber increases
        // by one.
        currentPlayer++;
        if (currentPlayer > playerCount) {
            currentPlayer = 1;
            roundNumber++;
        }

        // Set soft key labels
        screen.setSoftKeyLabels(0, 0);
        // The result screen is drawn before closeSong, which can block for up to 250 ms after the
        // song started.
        phase = 2;
        screen.redraw();
        closeSong();
        // The next track is opened while the result is visible. After the last round, or with the
        // menu timeout pending, keys are released instead.
        if (roundNumber <= questionCounts[questionCountIndex] && !resumeAfterWait) {
            nextQuestion();
        } else {
            transitioning = false;
        }
        delayFrames = 20;
    }

    /**
     * Stores, per setting row (same index as currentItem), the width of its widest possible value
     * text in the medium font: the player count, the time limit (where "20" stands in for
     * numbers), the question count, the filter names, the seek texts and the hint labels.
     */
    public final void measureLabels() {
        Font mf = screen.m_fontMedium;
        labelWidths[0] = mf.stringWidth("5");
        labelWidths[1] = mf.stringWidth(LanguageSettings.gameTexts[4]);
        labelWidths[2] = mf.stringWidth("20");
        labelWidths[3] = mf.stringWidth(LanguageSettings.gameTexts[5]);
        labelWidths[3] = Math.max(labelWidths[3], mf.stringWidth(LanguageSettings.gameTexts[6]));
        labelWidths[3] = Math.max(labelWidths[3], mf.stringWidth(LanguageSettings.gameTexts[7]));
        labelWidths[3] = Math.max(labelWidths[3], mf.stringWidth(LanguageSettings.gameTexts[8]));
        labelWidths[3] = Math.max(labelWidths[3], mf.stringWidth(LanguageSettings.gameTexts[11]));
        labelWidths[4] = mf.stringWidth(LanguageSettings.gameTexts[9]);
        labelWidths[4] = Math.max(labelWidths[4], mf.stringWidth(LanguageSettings.gameTexts[4]));
        labelWidths[5] = mf.stringWidth(LanguageSettings.settingsLabels[6]);
        labelWidths[5] = Math.max(labelWidths[5], mf.stringWidth(LanguageSettings.settingsLabels[7]));
    }

    /**
     * Steps a setting forward: 0 players, 1 time limit, 2 question count, 3 filter mode, 4 random
     * seek, 5 hints. Time, seek and hints do not change how many tracks are needed and return at
     * once. The others are recounted, and a value that needs more tracks than are playable is
     * corrected.
     */
    public final void nextSetting(int currentItem) {
        switch (currentItem) {
            default: {
                break;
            }
            case 0: {
                playerCount++;
                if (playerCount > 5) playerCount = 1;
                break;
            }
            case 1: {
                timeLimitIndex++;
                if (timeLimitIndex == timeLimits.length) timeLimitIndex = 0;
                return;
            }
            case 2: {
                questionCountIndex++;
                if (questionCountIndex == questionCounts.length) questionCountIndex = 0;
                break;
            }
            case 3: {
                // Filter cycle 0, 1, 2, 3 moves the single enabled category. 3 to 4 restores the
                // saved combination. 4 to 0 first saves the current combination into filterBackup
                // and then enables category 0 alone.
                filterMode++;
                if (filterMode < 4) {
                    filterEnabled[filterMode] = true;
                    filterEnabled[filterMode - 1] = false;
                } else if (filterMode > 4) {
                    filterMode = 0;
                    for (int i = 0; i < 4; i++) {
                        filterBackup[i] = filterEnabled[i];
                    }
                    filterEnabled[0] = true;
                    filterEnabled[1] = filterEnabled[2] = filterEnabled[3] = false;
                } else {
                    for (int i = 0; i < 4; i++) {
                        filterEnabled[i] = filterBackup[i];
                    }
                }
                break;
            }
            case 4: {
                seekRandomly = !seekRandomly;
                return;
            }
            case 5: {
                hintsEnabled = !hintsEnabled;
                return;
            }
        }
        countPlayable();
        if (!hasEnoughTracks()) {
            // Too few tracks: player count falls back to 1, question count to the smallest entry,
            // and the filter steps on to its next mode through a recursive call.
            switch (currentItem) {
                case 0: {
                    playerCount = 1;
                }
                return;
                case 2: {
                    questionCountIndex = 0;
                }
                return;
                case 3: {
                    nextSetting(currentItem);
                    break;
                }
                // No default
            }
        }
    }

    /**
     * Steps a setting backward, with the same items as nextSetting. When too few tracks remain, it
     * keeps stepping back until the value fits, stopping at 1 player or the smallest question
     * count. With 20 tracks and 7 questions, going back from 4 players, 3 needs 21 and is passed
     * over, so 2 players are chosen.
     */
    public final void previousSetting(int currentItem) {
        switch (currentItem) {
            default: {
                break;
            }
            case 0: {
                playerCount--;
                if (playerCount < 1) playerCount = 5;
                break;
            }
            case 1: {
                timeLimitIndex--;
                if (timeLimitIndex < 0) timeLimitIndex = timeLimits.length - 1;
                return;
            }
            case 2: {
                questionCountIndex--;
                if (questionCountIndex < 0) questionCountIndex = questionCounts.length - 1;
                break;
            }
            case 3: {
                // Reverse cycle: 0 wraps to 4 and restores the saved combination. 4 to 3 saves the
                // combination and enables category 3 alone. Lower steps move the single enabled
                // category down.
                filterMode--;
                if (filterMode < 0) {
                    filterMode = 4;
                    for (int i = 0; i < 4; i++) {
                        filterEnabled[i] = filterBackup[i];
                    }
                } else if (filterMode < 3) {
                    filterEnabled[filterMode] = true;
                    filterEnabled[filterMode + 1] = false;
                } else {
                    for (int i = 0; i < 4; i++) {
                        filterBackup[i] = filterEnabled[i];
                    }
                    filterEnabled[3] = true;
                    filterEnabled[1] = filterEnabled[2] = filterEnabled[0] = false;
                }
                break;
            }
            case 4: {
                seekRandomly = !seekRandomly;
                return;
            }
            case 5: {
                hintsEnabled = !hintsEnabled;
                return;
            }
        }
        countPlayable();
        if (!hasEnoughTracks()) {
            switch (currentItem) {
                case 0: {
                    if (playerCount > 1) {
                        break;
                    }
                    return;
                }
                case 2: {
                    if (questionCountIndex > 0) {
                        break;
                    }
                    return;
                }
                case 3: {
                    break;
                }
                default: {
                    return;
                }
            }
            previousSetting(currentItem);
        }
    }

    /**
     * Returns the display text of the current value of a setting row; unknown rows give null.
     */
    public final String getSettingText(int currentItem) {
        String tmpString = null;
        switch (currentItem) {
            case 0: {
                tmpString = Integer.toString(playerCount);
                break;
            }
            case 1: {
                if (timeLimits[timeLimitIndex] == -1) {
                    tmpString = LanguageSettings.gameTexts[4];
                } else {
                    tmpString = Integer.toString(timeLimits[timeLimitIndex] / 1000);
                }
                break;
            }
            case 2: {
                tmpString = Integer.toString(questionCounts[questionCountIndex]);
                break;
            }
            case 3: {
                if (filterMode == 0) {
                    tmpString = LanguageSettings.gameTexts[5];
                } else if (filterMode == 1) {
                    tmpString = LanguageSettings.gameTexts[6];
                } else if (filterMode == 2) {
                    tmpString = LanguageSettings.gameTexts[7];
                } else if (filterMode == 3) {
                    tmpString = LanguageSettings.gameTexts[8];
                } else {
                    tmpString = LanguageSettings.gameTexts[11];
                }
                break;
            }
            case 4: {
                tmpString = LanguageSettings.gameTexts[seekRandomly ? 4 : 9];
                break;
            }
            case 5: {
                tmpString = LanguageSettings.settingsLabels[hintsEnabled ? 6 : 7];
                break;
            }
        }
        return tmpString;
    }

    /**
     * Returns the option texts of a setting row, in the index order that getSettingIndex returns
     * and setSetting accepts; unknown rows give null.
     */
    public static String[] getSettingOptions(int currentItem) {
        if (currentItem == 0) {
            String[] tmpStrings = new String[5];

            for (int i = 0; i < 5; i++) {
                tmpStrings[i] = Integer.toString(i + 1);
            }
            return tmpStrings;
        } else if (currentItem == 1) {
            String[] tmpStrings = new String[timeLimits.length];

            for (int i = 0; i < timeLimits.length; i++) {
                if (timeLimits[i] == -1) {
                    tmpStrings[i] = LanguageSettings.gameTexts[4];
                } else {
                    tmpStrings[i] = Integer.toString(timeLimits[i] / 1000);
                }
            }
            return tmpStrings;
        } else if (currentItem == 2) {
            String[] tmpStrings = new String[questionCounts.length];

            for (int i = 0; i < questionCounts.length; i++) {
                tmpStrings[i] = Integer.toString(questionCounts[i]);
            }
            return tmpStrings;
        } else if (currentItem == 3) {
            return new String[]{LanguageSettings.gameTexts[5], LanguageSettings.gameTexts[6], LanguageSettings.gameTexts[7], LanguageSettings.gameTexts[8]};
        } else if (currentItem == 4) {
            return new String[]{LanguageSettings.gameTexts[9], LanguageSettings.gameTexts[4]};
        } else if (currentItem == 5) {
            return new String[]{LanguageSettings.settingsLabels[6], LanguageSettings.settingsLabels[7]};
        }
        return null;
    }

    /**
     * Applies a choice index from getSettingOptions. For the filter row the index is ignored: the
     * categories already toggled through toggleFilter are checked, reset to saved ones if
     * QuizScreen.searchSolution fails, and then mapped to a filter mode.
     */
    public final void setSetting(int currentItem, int selection) {
        switch (currentItem) {
            default: {
                return;
            }
            case 0: {
                playerCount = selection + 1;
                return;
            }
            case 1: {
                timeLimitIndex = selection;
                return;
            }
            case 2: {
                questionCountIndex = selection;
                return;
            }
            case 3: {
                break;
            }
            case 4: {
                seekRandomly = (selection == 1);
                return;
            }
            case 5: {
                hintsEnabled = (selection == 0);
                return;
            }
        }

        int enabledCount = 0;
        for (int i = 0; i < 4; i++) {
            if (filterEnabled[i]) {
                enabledCount++;
            }
        }
        // At least one category must stay enabled, so category 0 is turned on when none are.
        if (enabledCount == 0) {
            filterEnabled[0] = true;
        }

        if (!screen.searchSolution(false)) {
            restoreFilters();

            screen.setSoftKeyLabels(1, 1);
            screen.showMessage(LanguageSettings.s_texts[7], true);
            return;
        }

        // One enabled category maps to its mode. Leaving mode 4 this way sets filterBackup to the
        // combination from saveFilters, so cycling back to mode 4 brings it back. Two or more
        // enabled give mode 4.
        if (enabledCount < 2) {
            if (filterMode == 4) {
                for (int i = 0; i < 4; i++) {
                    filterBackup[i] = filterSaved[i];
                }
            }
            if (filterEnabled[1]) {
                filterMode = 1;
            } else if (filterEnabled[2]) {
                filterMode = 2;
            } else if (filterEnabled[3]) {
                filterMode = 3;
            } else {
                filterMode = 0;
            }
        } else {
            filterMode = 4;
        }
    }

    /**
     * Recomputes filterMode from filterEnabled without any checks: exactly one enabled gives that
     * category's mode, and any other count, including none, gives 4.
     */
    public final void updateFilterMode() {
        int enabledCount = 0;
        for (int i = 0; i < 4; i++) {
            if (filterEnabled[i]) {
                enabledCount++;
            }
        }
        if (enabledCount == 1) {
            if (filterEnabled[1]) {
                filterMode = 1;
            } else if (filterEnabled[2]) {
                filterMode = 2;
            } else if (filterEnabled[3]) {
                filterMode = 3;
            } else {
                filterMode = 0;
            }
        } else {
            filterMode = 4;
        }
    }

    public final boolean isFilterEnabled(int currentItem) {
        return filterEnabled[currentItem];
    }

    /**
     * Pairs with restoreFilters to undo a filter edit.
     */
    public final void saveFilters() {
        for (int i = 0; i < 4; i++) {
            filterSaved[i] = filterEnabled[i];
        }
        filterModeSaved = filterMode;
    }

    public final void restoreFilters() {
        for (int i = 0; i < 4; i++) {
            filterEnabled[i] = filterSaved[i];
        }
        filterMode = filterModeSaved;
    }

    public final void toggleFilter(int currentItem) {
        filterEnabled[currentItem] = !filterEnabled[currentItem];
    }

    public final int getLabelWidth(int currentItem) {
        return labelWidths[currentItem];
    }

    public final int getSettingIndex(int currentItem) {
        switch (currentItem) {
            case 0: {
                return playerCount - 1;
            }
            case 1: {
                return timeLimitIndex;
            }
            case 2: {
                return questionCountIndex;
            }
            case 3: {
                return 0;
            }
            case 4: {
                return seekRandomly ? 1 : 0;
            }
            case 5: {
                return hintsEnabled ? 0 : 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Packs the settings into the layout the constructor reads. The filter byte has bit i for each
     * enabled category i, so categories 0 and 3 give 1 + 8 = 9.
     */
    public final byte[] getSettings() {
        byte cfilterMode = 0;
        for (int i = 0; i < 4; i++) {
            if (filterEnabled[i]) {
                cfilterMode += 1 << i;
            }
        }
        byte[] data = new byte[]{(byte) playerCount, (byte) timeLimitIndex, (byte) questionCountIndex, cfilterMode, (byte) (seekRandomly ? 1 : 0), (byte) (hintsEnabled ? 1 : 0)};
        return data;
    }

    /**
     * Ends the game. It freezes the timer, closes any song, and removes tracks that failed to open
     * from Library. It then rebuilds the categories and tells the screen when the game settings
     * can no longer be met.
     */
    private void stopQuiz() {
        stopped = true;
        phase = 2;
        interrupted = false;
        if (player != null) {
            closeSong();
        }
        if (failedCount > 0) {
            Library.discardTracks(failedSongs);

            failedCount = 0;
            failedSongs.removeAllElements();

            loadCategories();
            if (!hasEnoughTracks()) {
                screen.handleTooFewTracks();
            }
        }
        System.gc();
    }

    // Close song
    private void closeSong() {
        // A song is closed no earlier than 250 ms after it started. Waiting on this object with a
        // timeout serves as a sleep, and an interrupt is ignored.
        if (minStartTime > System.currentTimeMillis()) {
            synchronized (this) {
                try {
                    this.wait(minStartTime - System.currentTimeMillis());
                } catch (Exception e) {
                }
            }
        }
        try {
            // Skips a second close; the stream is then closed as well, so the song cannot be
            // reopened.
            if (player.getState() != Player.CLOSED) {
                player.removePlayerListener(this);
                player.close();
            }
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point that ends the quiz through stopQuiz.
     */
    public final void stop() {
        stopQuiz();
    }

    /**
     * Freezes the game for an interruption. A song still within its time limit has its position
     * saved and its player closed, while the stream stays open for resume.
     */
    public final void pause() {
        suspended = true;
        interrupted = true;
        // Song still playing, stop it
        if (phase == 1 && elapsedMs < durationMs) {
            try {
                if (player.getState() != Player.CLOSED) {
                    resumePosition = player.getMediaTime();
                    player.removePlayerListener(this);

                    player.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Waits one second, gives up if another pause arrived meanwhile, then rebuilds the player on
     * the same stream and continues from the saved position. The STARTED event then clears
     * interrupted and continues the timer. Outside a running question the game is unfrozen at
     * once.
     */
    public final void resume() {
        suspended = false;
        if (phase == 1 && elapsedMs < durationMs) {
            try {
                synchronized (this) {
                    this.wait(1000);
                }

                if (suspended) return;
                player = Manager.createPlayer(stream, mimeType);
                player.prefetch();
                player.addPlayerListener(this);
                player.setMediaTime(resumePosition);
                player.start();

            } catch (Exception e) {
                // On failure, keys are unblocked; interrupted stays set, so tick and keyPressed
                // remain frozen.
                System.out.println("Failed to restart song");
                transitioning = false;
            }
            // Will be set to false after receiving player started event
        } else {
            interrupted = false;
        }
    }
}

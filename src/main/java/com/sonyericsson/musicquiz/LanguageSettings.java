/*
 * Each string table is a two-row array, with row 0 in English and row 1 in Chinese. The public
 * static arrays expose whichever row is active. A single lazily created instance records the
 * chosen index, and setLanguage repoints every public array in one call. Callers then read entries
 * by fixed index. The public arrays are null until setLanguage first runs, and index i matches
 * s_locales[i] and languageNames[i].
 */
package com.sonyericsson.musicquiz;

/**
 * The texts of every screen in each language. setLanguage points the public arrays at the texts
 * of the chosen language.
 */
public final class LanguageSettings
{
	// locale codes as microedition.locale gives them, and the names shown in the language list
	public static final String[] s_locales = { "en-GB", "zh-CN" };
	public static final String[] languageNames = { "English", "中文" };
	/**
	 * Derived from s_locales, so it is 2 here. Every table below needs that many rows, or
	 * setLanguage fails for the missing index.
	 */
	public static final int languageCount = s_locales.length;

	/**
	 * Each of these holds a row of a table below and stays null until the first setLanguage call.
	 */
	public static String[] s_softKeyLabels;
	public static String[] s_texts;
	public static String[] gameTexts;
	public static String[] statTexts;
	public static String[] settingsLabels;
	public static String[] mainMenuItems;
	public static String[] instructionTopics;
	public static String[] firstHelpText;
	public static String[] secondHelpText;
	public static String[] thirdHelpText;
	public static String[] statLabels;

	/**
	 * Both rows keep the same seven positions, so one index names the same key label in either
	 * language.
	 */
	private static final String[][] SOFT_KEY_LABELS = {
		{ "Select", "Back", "OK", "Exit", "Yes", "No", "Quit" },
		{ "选择", "返回", "确定", "退出", "是", "否", "退出" }
	};

	/**
	 * Callers depend on these positions: 0 and 1 prefix a file name, 6 is the playback failure, 13
	 * too few playable songs and 14 the stop prompt. The empty entries hold places so later
	 * entries keep their indexes.
	 */
	private static final String[][] TEXTS = {
		{ "Cannot find: ", "Cannot play: ", "Not enough songs for these settings.", "", "",
		  "Please wait...", "The song could not be played.", "Not enough songs in these categories.", "", "",
		  "Loading music...", "Not enough music was found.", "Please add music to the phone.",
		  "Not enough playable songs are left.", "Stop the game?" },
		{ "找不到：", "无法播放：", "歌曲不足，无法使用这些设置。", "", "",
		  "请稍候……", "无法播放这首歌曲。", "这些类别中的歌曲不足。", "", "",
		  "正在载入音乐……", "找到的音乐不足。", "请在手机中添加音乐。",
		  "剩下可播放的歌曲不足。", "停止游戏吗？" }
	};

	/**
	 * Entries 5 to 8 are the four categories in category order, so category c is shown as entry 5
	 * + c. Entry 12 prefixes a player number in the statistics.
	 */
	private static final String[][] GAME_TEXTS = {
		{ "Player", "Round", "Score", "Get ready!", "Random", "Title", "Artist", "Album", "Year",
		  "From start", "Guess the", "Custom", "P" },
		{ "玩家", "回合", "得分", "准备好！", "随机", "歌名", "歌手", "专辑", "年份",
		  "从头开始", "猜", "自定义", "P" }
	};

	/**
	 * The order matches the eight stat rows of the final summary, row j showing entry j.
	 */
	private static final String[][] STAT_TEXTS = {
		{ "Total time", "Fastest", "Best time", "Best points", "Missed", "Most missed", "Skips",
		  "Most skips" },
		{ "总时间", "最快", "最佳时间", "最高分", "答错", "答错最多", "跳过", "跳过最多" }
	};

	/**
	 * Entry 8 is appended directly after a number of seconds, so the English form carries its own
	 * leading space. Entries 6 and 7 are On and Off.
	 */
	private static final String[][] SETTINGS_LABELS = {
		{ "Players", "Time limit", "Questions", "Categories", "Start position", "Hints", "On", "Off",
		  " s" },
		{ "玩家人数", "时间限制", "题目数量", "类别", "开始位置", "提示", "开", "关", "秒" }
	};

	private static final String[][] MAIN_MENU_ITEMS = {
		{ "Play", "Settings", "Instructions", "Language", "Statistics", "Exit" },
		{ "开始游戏", "设置", "说明", "语言", "统计", "退出" }
	};

	private static final String[][] INSTRUCTION_TOPICS = {
		{ "How to play", "Scoring", "Settings" },
		{ "游戏方法", "计分", "设置" }
	};

	/**
	 * Both rows have the same number of lines in the same order, so line i in one language
	 * translates line i in the other. The same holds for the next two help tables.
	 */
	private static final String[][] FIRST_HELP_TEXTS = {
		{ "#The game",
		  "Music Quiz plays the songs on your phone. Listen and guess the title, the artist, the album or the year of the song.",
		  "",
		  "#A question",
		  "The title screen shows whose turn it is and what to guess. Press Select to start the song.",
		  "Five choices are shown. Move with Up and Down and press Select, or press the keys 1 to 5.",
		  "",
		  "#Players",
		  "Up to five players can play on one phone. They take turns, one question each.",
		  "",
		  "#Menu",
		  "The right soft key opens the game menu. Choose Yes to stop the game or No to go on." },
		{ "#游戏",
		  "音乐问答播放手机中的歌曲。请听歌并猜出歌名、歌手、专辑或年份。",
		  "",
		  "#题目",
		  "标题画面显示轮到哪位玩家以及要猜的内容。按选择键开始播放歌曲。",
		  "屏幕上有五个选项。用上下键移动并按选择键，或直接按数字键1至5。",
		  "",
		  "#玩家",
		  "最多五位玩家可以在一部手机上轮流游戏，每人每次回答一题。",
		  "",
		  "#菜单",
		  "按右软键打开游戏菜单。选择“是”停止游戏，选择“否”继续。" }
	};

	private static final String[][] SECOND_HELP_TEXTS = {
		{ "#Points",
		  "The faster you answer, the more points you get, up to 1000 for each question. The points run down with the time bar.",
		  "",
		  "#Wrong answers",
		  "A wrong choice is struck out and you can guess again. With hints on, each wrong choice halves the points.",
		  "When the time runs out, the question scores nothing.",
		  "",
		  "#Results",
		  "After the last question the players are ranked by their scores, followed by the statistics of the game.",
		  "",
		  "#Statistics",
		  "The summary shows the total time, the fastest player, the best answer time and points, and the missed questions and the wrong choices of the game.",
		  "",
		  "#Example",
		  "With a 10 second limit, an answer after 4 seconds scores 600 points, or 300 after one wrong choice with hints on." },
		{ "#分数",
		  "回答越快，得分越高，每题最多1000分。分数随时间条减少。",
		  "",
		  "#答错",
		  "答错的选项会被划掉，您可以再猜一次。打开提示时，每答错一次分数减半。",
		  "时间用完时，该题不得分。",
		  "",
		  "#结果",
		  "最后一题结束后，按得分排列玩家名次，并显示本局的统计。",
		  "",
		  "#统计",
		  "结果画面显示总时间、最快的玩家、最佳答题时间和分数，以及本局答错的题目和选错的次数。",
		  "",
		  "#举例",
		  "时间限制为10秒时，4秒后答对得600分；打开提示并选错一次后得300分。" }
	};

	private static final String[][] THIRD_HELP_TEXTS = {
		{ "#Players", "The number of players, 1 to 5.",
		  "#Time limit", "The seconds to answer each question, or a random limit.",
		  "#Questions", "The number of questions for each player.",
		  "#Categories",
		  "What to guess: the title, the artist, the album, the year, or a custom mix. In the list, Left and Right move a category between Off and On.",
		  "#Start position", "Each song plays from the start or from a random position.",
		  "#Hints", "With hints on, wrong choices halve the points.",
		  "",
		  "Values that need more songs than the phone holds are greyed out." },
		{ "#玩家人数", "玩家的人数，1至5人。",
		  "#时间限制", "回答每题的秒数，或随机的时间。",
		  "#题目数量", "每位玩家的题目数量。",
		  "#类别",
		  "要猜的内容：歌名、歌手、专辑、年份或自定义组合。在列表中用左右键在“关”和“开”之间移动类别。",
		  "#开始位置", "歌曲从头播放或从随机位置播放。",
		  "#提示", "打开提示时，答错的选项使分数减半。",
		  "",
		  "需要的歌曲比手机中的多时，该选项显示为灰色。" }
	};

	/**
	 * Entries 1 to 4 follow the category order used by gameTexts 5 to 8.
	 */
	private static final String[][] STAT_LABELS = {
		{ "Tracks", "With title", "With artist", "With album", "With year", "Artists", "Albums",
		  "Years" },
		{ "歌曲", "有歌名", "有歌手", "有专辑", "有年份", "不同歌手", "不同专辑", "不同年份" }
	};

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static LanguageSettings s_instance = null;

	/**
	 * Stays -1 until setLanguage runs, so getLanguage reports -1 before a language is chosen.
	 */
	private int m_language = -1;

	private LanguageSettings()
	{
	}

	public static LanguageSettings getInstance()
	{
		if (s_instance == null)
			s_instance = new LanguageSettings();
		return s_instance;
	}

	public int getLanguage()
	{
		return m_language;
	}

	/**
	 * language must be below languageCount, and nothing checks it. With 2, m_language is already 2
	 * when the first table lookup throws, and the arrays keep their previous rows.
	 */
	public void setLanguage(int language)
	{
		m_language = language;
		// Every table is switched in the same call, so no screen mixes texts from two languages
		// once this returns.
		s_softKeyLabels = SOFT_KEY_LABELS[language];
		s_texts = TEXTS[language];
		gameTexts = GAME_TEXTS[language];
		statTexts = STAT_TEXTS[language];
		settingsLabels = SETTINGS_LABELS[language];
		mainMenuItems = MAIN_MENU_ITEMS[language];
		instructionTopics = INSTRUCTION_TOPICS[language];
		firstHelpText = FIRST_HELP_TEXTS[language];
		secondHelpText = SECOND_HELP_TEXTS[language];
		thirdHelpText = THIRD_HELP_TEXTS[language];
		statLabels = STAT_LABELS[language];
	}
}

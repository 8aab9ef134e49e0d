package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The rules of a game: points from time and penalty, misses and skips, ranking, the choices. */
public class GameRulesTest {

	/**
	 * Strikes out wrong choices, then presses the right one, or (after three) a last wrong one when
	 * right is false; returns what the points were divided by before that last press.
	 */
	static int answer(int wrongFirst, boolean right) throws Exception {
		awaitPhase(0);
		key(SELECT);
		awaitPlaying();
		int answer = rightChoice();
		String[] choices = (String[]) get(game(), "choiceTitles");
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < i; j++) assertFalse("distinct choices", choices[i].equalsIgnoreCase(choices[j]));
		for (int i = 1; i <= wrongFirst; i++) key(0x31 + (answer + i) % 5);
		int penalty = getInt(game(), "penalty");
		key(0x31 + (right ? answer : (answer + 4) % 5));
		awaitPhase(2);
		return penalty;
	}

	static void awaitSummary() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return getInt(game(), "roundNumber") == -1;
			}
		}, 10);
	}

	@Test
	public void pointsMissesSkipsAndRanking() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// titles that differ only in case count once
		for (int i = 0; i < 14; i++) Music.mp3(new File(root(home, "c:"), "Music/s" + i + ".mp3"), i < 12 ? "Song " + i : "SONG " + (i - 12), "A", "B", "2000");
		start(home, "en-GB", false);
		awaitMenu();
		game().loadCategories();
		assertEquals(12, ((int[][]) get(game(), "categorySongIdx"))[0].length);
		assertEquals(14, ((int[][]) get(game(), "categoryRoundSongs"))[0].length);
		keys(DOWN, SELECT, DOWN, DOWN, LEFT, LEFT, RIGHT_SOFT, UP, SELECT);

		// three wrong choices halve the points three times; a wrong fourth press scores nothing
		assertEquals(8, answer(3, false));
		assertEquals(0, getInt(game(), "pointsEarned"));
		int[] skips = (int[]) get(game(), "skipCounts"), missed = (int[]) get(game(), "missedCounts"), times = (int[]) get(game(), "totalTimes");
		assertEquals(4, skips[0]);
		assertEquals(1, missed[0]);
		// two wrong choices: a quarter of the points for the time left
		int before = times[0];
		assertEquals(4, answer(2, true));
		int elapsed = times[0] - before, limit = 7000;
		assertEquals(1000 * (limit - elapsed) / (limit * 4), getInt(game(), "pointsEarned"));
		before = times[0];
		answer(0, true);
		elapsed = times[0] - before;
		int last = getInt(game(), "pointsEarned");
		assertEquals(1000 * (limit - elapsed) / limit, last);
		awaitSummary();
		assertEquals(6, skips[0]);
		assertEquals(1, missed[0]);
		assertEquals(last, getInt(game(), "bestPoints"));
		key(SELECT);

		// hints off: a wrong choice costs nothing; then two players with equal scores keep their order
		keys(DOWN, SELECT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT_SOFT, UP, SELECT);
		assertEquals(1, answer(1, true));
		for (int question = 1; question < 6; question++) answer(3, false);
		awaitSummary();
		int[] scores = (int[]) get(game(), "playerScores"), ranking = (int[]) get(game(), "ranking");
		assertTrue(scores[0] > 0 && scores[1] == 0);
		assertArrayEquals(new int[] { 0, 1 }, new int[] { ranking[0], ranking[1] });
		assertEquals(2, missed[0]);
		assertEquals(3, missed[1]);
		keys(SELECT, SELECT);
		for (int question = 0; question < 6; question++) answer(3, false);
		awaitSummary();
		ranking = (int[]) get(game(), "ranking");
		assertArrayEquals(new int[] { 0, 1 }, new int[] { ranking[0], ranking[1] });
	}
}

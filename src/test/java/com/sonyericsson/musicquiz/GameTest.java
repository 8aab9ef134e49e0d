/*
 * Drives whole quizzes by key presses: a three-question game for one player, then a six-question
 * game for two. The test reads the game's private fields to check rounds, timing, struck-out
 * choices, penalty, points, skips and the final ranking. Each question takes the same steps: wait
 * for phase 0, press Select, wait for playback, answer, then wait for phase 2. A roundNumber of -1
 * marks the summary.
 */
package com.sonyericsson.musicquiz;

import static com.sonyericsson.musicquiz.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Job 10: a quiz played from the menu to the final summary, by one player and by two. */
public class GameTest {

	@Test
	public void onePlayerThenTwoPlayersPlayToTheSummary() throws Exception {
		File home = phoneWithSongs(12);
		start(home, "en-GB", false);
		awaitMenu();
		// 3 questions
		keys(DOWN, SELECT, DOWN, DOWN, LEFT, LEFT, RIGHT_SOFT, UP, SELECT);
		int total = 0;
		for (int question = 1; question <= 3; question++) {
			awaitPhase(0);
			assertEquals(question, getInt(game(), "roundNumber"));
			key(SELECT);
			awaitPlaying();
			// The pause lets the question clock run before elapsedMs is read.
			Thread.sleep(300);
			assertTrue("the time runs", getInt(game(), "elapsedMs") > 0);
			int right = rightChoice();
			if (question == 1) {
				// a wrong choice is struck out and, with hints on, halves the points
				int wrong = (right + 1) % 5;
				// Keys 0x31 to 0x35 pick choices 1 to 5, so choice index i is key 0x31 + i.
				key(0x31 + wrong);
				assertFalse(((boolean[]) get(game(), "choiceActive"))[wrong]);
				assertEquals(2, getInt(game(), "penalty"));
				key(0x31 + right);
			} else {
				for (int i = 0; i < right; i++) key(DOWN);
				key(SELECT);
			}
			awaitPhase(2);
			int points = getInt(game(), "pointsEarned");
			// The first question's one halving caps it at 500 points, and the others at 1000.
			assertTrue(points > 0 && points <= (question == 1 ? 500 : 1000));
			total += points;
		}
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return getInt(game(), "roundNumber") == -1;
			}
		}, 10);
		assertEquals(total, ((int[]) get(game(), "playerScores"))[0]);
		assertEquals(1, ((int[]) get(game(), "skipCounts"))[0]);
		key(SELECT);
		assertEquals(1, state());
		assertEquals(0, menu().getScreen());

		// two players take turns, songs start at a random point; the second never misses and ranks first
		keys(DOWN, SELECT, RIGHT, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT_SOFT, UP, SELECT);
		for (int question = 0; question < 6; question++) {
			awaitPhase(0);
			int player = getInt(game(), "currentPlayer");
			// Turns alternate from player 1, so questions 0, 2 and 4 go to player 1 and questions
			// 1, 3 and 5 to player 2.
			assertEquals(question % 2 + 1, player);
			key(SELECT);
			awaitPlaying();
			long start = ((Long) get(game(), "seekOffset")).longValue();
			// Media time is in microseconds, so the song starts at least one second in, and
			// playback has reached that point.
			assertTrue(start >= 1000000 && ((javax.microedition.media.Player) get(game(), "player")).getMediaTime() >= start);
			int right = rightChoice();
			// Player 1 always strikes one wrong choice first, so player 2 should earn more and
			// rank first.
			if (player == 1) key(0x31 + (right + 1) % 5);
			key(0x31 + right);
			awaitPhase(2);
		}
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return getInt(game(), "roundNumber") == -1;
			}
		}, 10);
		int[] ranking = (int[]) get(game(), "ranking");
		assertEquals(1, ranking[0]);
		assertEquals(0, ranking[1]);
		key(SELECT);
		assertEquals(1, state());
	}
}

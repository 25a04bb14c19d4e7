/*
 * Drives the Game singleton card by card through touchedCard and checks its rules. A listener
 * writes each callback as a string, so every test compares the exact order of opens, closes,
 * pairs, bonuses, points and the finish. The last test does the same for the Scores table of 11
 * best scores.
 */
package com.rennenia.memorycars;

import static org.junit.Assert.*;

import com.rennenia.memorycars.db.Scores;
import com.rennenia.memorycars.logic.Game;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's rules and the best scores, as the screens use them. */
public class RulesTest extends AppTest {
    /**
     * Filled by the listener set in listen(); touch() clears it first and returns a copy, so later
     * callbacks cannot change a list a test already holds.
     */
    private final List<String> events = new ArrayList<>();
    private Game game;

    @Before
    public void listen() {
        // A listener is set again before every test, so each test records into this instance's
        // list.
        game = Game.getInstance();
        game.setGameListener(new Game.GameListener() {
            public void onCardOpen(int id) { events.add("open " + id); }
            public void onCardClose(int id, boolean now) { events.add("close " + id + (now ? " now" : "")); }
            public void onPairCorrect(int first, int second) { events.add("pair " + first + " " + second); }
            public void onBonus(int ms) { events.add("bonus " + ms); }
            public void onPointsChange(int p1, int p2, boolean turn, int left) { events.add("points " + p1 + " " + p2 + " " + turn + " " + left); }
            public void onLevelFinish() { events.add("finish"); }
            public void onShowToast(int image, int name) { events.add("car " + name); }
        });
    }

    private List<String> touch(int... cards) {
        events.clear();
        for (int card : cards)
            game.touchedCard(card);
        return new ArrayList<>(events);
    }

    /**
     * Maps a card to the index its toast reports; for example an image named car_07 gives "07"
     * after the first four characters, then 7 − 1 = 6.
     */
    private int car(int card) {
        // car_01 is the first of car_names.
        return Integer.parseInt(context.getResources().getResourceEntryName(game.getBoard()[card].getImageID()).substring(4)) - 1;
    }

    @Test
    public void pairsScoreAndTakeNoMoreTouchesAndCombosAddTimeAndPoints() {
        Game.Card[] board = game.getBoard();
        assertEquals(12, board.length);
        int second = card(0, true);
        // Touching card 0 twice gives one "open" only, so a touch on an already open card is
        // ignored, and the first pair is worth 10 points with 10 cards left.
        assertEquals(Arrays.asList("open 0", "pair 0 " + second, "car " + car(0), "points 10 0 false 10"), touch(0, 0, second));
        // Cards already paired take no more touches and send no events.
        assertEquals(Arrays.asList(), touch(0, second));
        int first = firstLeft();
        second = card(first, true);
        // A second pair in a row adds a 3000 ms bonus and 15 points (10 to 25), leaving 8 cards.
        assertEquals(Arrays.asList("open " + first, "pair " + first + " " + second, "car " + car(first), "bonus 3000",
                "points 25 0 false 8"), touch(first, second));
        // getCorrectCnt counts pairs in a row; a miss sets it back to 0, as the next test shows.
        assertEquals(2, game.getCorrectCnt());
    }

    @Test
    public void missClosesBothEndsTheComboAndPassesTheTurn() {
        // Mode 1 has two players, so the points event carries a second score and a turn flag.
        game.setGameMode((byte) 1);
        touch(0, card(0, true));
        int first = firstLeft(), other = card(first, false);
        // After a miss both cards are opened, then closed without "now", and the turn flag becomes
        // true with no points given.
        assertEquals(Arrays.asList("open " + first, "open " + other, "close " + first, "close " + other,
                "points 10 0 true 10"), touch(first, other));
        assertEquals(0, game.getCorrectCnt());
        int next = card(first, true);
        // A new touch while the missed cards still lie open closes them at once ("now") before the
        // touched card opens.
        assertEquals(Arrays.asList("close " + first + " now", "close " + other + " now", "open " + next), touch(next));
        // Index 2 is the points event after open and pair, and it shows the second player's 10
        // points with 8 cards left.
        assertEquals("points 10 10 true 8", touch(card(next, true)).get(2));
    }

    @Test
    public void levelEndsWhenNoCardIsLeft() {
        game.getBoard();
        // Pairs are made until one pair is left, so the finish event can be checked on the very
        // last touch.
        while (game.getCardsLeft() > 2)
            touch(firstLeft(), card(firstLeft(), true));
        List<String> at_end = touch(firstLeft(), card(firstLeft(), true));
        assertEquals("finish", at_end.get(at_end.size() - 1));
        assertEquals(0, game.getCardsLeft());
    }

    @Test
    public void levelsRestartAndNextWithOrWithoutReset() {
        game.setGameMode((byte) 2);
        assertEquals(Arrays.asList("3x4", "4x4", "4x5", "4x6", "5x6", "6x6", "6x7", "7x8", "8x9"), Arrays.asList(game.getLevels()));
        touch(0, card(0, true));
        // On level 1 of the challenge the level time is 30 000 ms, and setting 4 000 ms as time
        // left raises it to 34 000.
        assertEquals(30_000, game.getLevelTime());
        game.setTimeLeft(4_000);
        assertEquals(34_000, game.getLevelTime());
        // Without reset the level's 10 points are kept, and with reset (below) they go back to 0.
        game.nextLevel(false);
        assertEquals(2, game.getCurrentLevel());
        assertEquals(10, game.getPlayer1Points());
        assertEquals(44_000, game.getLevelTime());
        assertEquals(16, game.getBoard().length);
        game.nextLevel(true);
        assertEquals(3, game.getCurrentLevel());
        assertEquals(0, game.getPlayer1Points());
        assertEquals(50_000, game.getLevelTime());
        Game.Card[] board = game.getBoard();
        touch(0, card(0, true));
        game.restartLevel();
        assertEquals(3, game.getCurrentLevel());
        assertEquals(0, game.getPlayer1Points());
        // restartLevel keeps the level and points but deals a new board array.
        assertNotSame(board, game.getBoard());
        game.setGameSize(7);
        assertTrue(game.hasNext());
        game.nextLevel(true);
        assertFalse(game.hasNext());
        // A game built with 9 as its first argument still has a next level, but one built with 10
        // has none.
        assertTrue(Game.getInstance(9, 0, false, true, 0, 0).hasNext());
        assertFalse(Game.getInstance(10, 0, false, true, 0, 0).hasNext());
    }

    @Test
    public void scoresAreSeededUpdatedAndCleared() {
        Scores scores = Scores.getInstance(context);
        // There are 11 score slots, 0 to 10, and all start at 0.
        assertArrayEquals(new int[11], scores.getScores());
        scores.updateScore(3, 70);
        scores.updateScore(3, 80);
        // Slot 11 is out of range, and the expected array shows it changes nothing and throws
        // nothing.
        scores.updateScore(11, 5);
        int[] expected = new int[11];
        expected[3] = 80;
        assertArrayEquals(expected, scores.getScores());
        assertEquals(80, scores.getScore(3));
        scores.clearScores();
        assertArrayEquals(new int[11], scores.getScores());
    }
}

/*
 * Drives the game screen through the menus of AppTest and checks scoring, turns, clocks, pausing
 * and saving against the Game rules. Cards are touched through their views, so each touch passes
 * through the screen into Game.touchedCard and back out through the listener to the views and
 * texts that are asserted. The helpers board, pair and clearBoard read the live Game instance,
 * which getBoard fills on first use. again pauses and stops the screen, can overwrite the stored
 * clock, drops the static instances and rebuilds the screen, so a restored game can only come from
 * what the screen stored.
 */
package com.rennenia.memorycars;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.memorycars.activity.GameActivity;
import com.rennenia.memorycars.activity.ModeSelectionActivity;
import com.rennenia.memorycars.db.Scores;
import com.rennenia.memorycars.logic.Game;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.stream.Collectors;

public class GameTest extends AppTest {
    private static final int SINGLE = R.id.layout_mode_list_singleButton;
    private static final int TWO = R.id.layout_mode_list_multiButton;
    private static final int LADDER = R.id.layout_mode_list_challengeButton;
    private final SharedPreferences prefs = Settings.getPrefs(context);

    private Game.Card[] board() {
        return Game.getInstance().getBoard();
    }

    /**
     * Clicks each card's view in order, so two ids make one turn: the first opens a card, and the
     * second either matches it or misses.
     */
    private void touch(int... cards) {
        for (int card : cards)
            board()[card].view.performClick();
    }

    /**
     * Takes the first card still on the board and another card of the same car, so the turn always
     * scores a pair.
     */
    private void pair() {
        int first = firstLeft();
        touch(first, card(first, true));
    }

    /**
     * Scores pairs until no card is left, so every pair after the first in the run earns the
     * combo; the 600 ms idle gives the screen time to show the result before anything is asserted.
     */
    private void clearBoard() {
        while (Game.getInstance().getCardsLeft() > 0)
            pair();
        idle(600);
    }

    /**
     * A card is face up when its view shows the car's image rather than the back.
     */
    private boolean faceUp(int card) {
        return shown(board()[card].view) == board()[card].getImageID();
    }

    private int visible(Activity game, int id) {
        return game.findViewById(id).getVisibility();
    }

    /** The game comes back as after its process was gone, from the state it stored on leaving. */
    private Activity again(int save_time) throws Exception {
        // Pausing and stopping makes the screen store its state; a nonzero save_time then
        // overwrites the stored clock in milliseconds, as the -75_000 case shows by reading
        // -01:15.
        last.pause().stop();
        if (save_time != 0)
            prefs.edit().putInt("save_state_time", save_time).commit();
        // Without this the static Game would still hold the board, and the restore would go
        // untested.
        forgetInstances();
        return start(new Intent(context, GameActivity.class));
    }

    /** Lets the game's clock, which runs on wall time, tick. */
    private void tick() throws InterruptedException {
        Thread.sleep(300);
        // idle(0) then runs what the clock posted to the main looper.
        idle(0);
    }

    @Test
    public void singlePlayerPlaysToItsResult() {
        Activity game = game(SINGLE, 0);
        TableLayout grid = game.findViewById(R.id.game_board_grid);
        // Level index 0 is 3x4, three rows of four cards; 6 pairs at 5000 ms each start the clock
        // at 30 s, which reads 00:30 or 00:29 once it ticks.
        assertEquals(3, grid.getChildCount());
        assertEquals(4, ((TableRow) grid.getChildAt(0)).getChildCount());
        assertTrue(text(game, R.id.text3_1).matches("00:(29|30)"));
        int first = 0, second = card(0, true);
        touch(first);
        assertTrue(faceUp(first));
        touch(second);
        assertEquals("10 ", text(game, R.id.text2_1));
        assertEquals("10 ", text(game, R.id.text2_2));
        assertNotNull(ShadowToast.getLatestToast());
        // Game marks the matched pair removed at once; the short idle lets the screen hide their
        // views.
        idle(300);
        assertEquals(View.INVISIBLE, board()[first].view.getVisibility());
        first = firstLeft();
        int other = card(first, false);
        touch(first, other);
        assertTrue(faceUp(first) && faceUp(other));
        // A miss closes both cards after the 700 ms close delay, so one second later neither shows
        // its car.
        idle(1000);
        assertFalse(faceUp(first) || faceUp(other));
        pair();
        pair();
        // The combo image shows while its animation runs.
        assertNotNull(game.findViewById(R.id.combo_image).getAnimation());
        // The miss reset the combo, so the score is 10 for the first pair, 10 for the next, and 10
        // plus the 5 combo points for the one after: 35.
        assertEquals("35 ", text(game, R.id.text2_1));
        clearBoard();
        assertEquals(View.VISIBLE, visible(game, R.id.game_result_toast));
        int points = Game.getInstance().getPlayer1Points();
        int best = Scores.getInstance(context).getScore(1);
        // The score saved for the level is larger than the pair points alone.
        assertTrue(best > points);
        assertEquals("Points: " + best + " ", text(game, R.id.result_text1));
        assertTrue(text(game, R.id.result_text3).startsWith("Time: 00:"));

        // Reverse replays level 1 from zero points; next moves on to level 2, a 4x4 board of 16
        // cards.
        click(game, R.id.button_result_reverse);
        game = follow(game);
        assertEquals(1, Game.getInstance().getCurrentLevel());
        assertEquals("0 ", text(game, R.id.text2_1));
        clearBoard();
        click(game, R.id.button_result_next);
        game = follow(game);
        assertEquals(2, Game.getInstance().getCurrentLevel());
        assertEquals(16, board().length);
        clearBoard();
        click(game, R.id.button_result_exit);
        assertTrue(follow(game) instanceof ModeSelectionActivity);
    }

    @Test
    public void popupsOffShowNoCar() {
        prefs.edit().putBoolean("popup_enabled", false).commit();
        game(SINGLE, 0);
        pair();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void twoPlayersTakeTurns() {
        Activity game = game(TWO, 0);
        // In two-player mode there is no clock, and the label of the player who moves is red.
        assertEquals(View.INVISIBLE, visible(game, R.id.text3_1));
        assertEquals(Color.RED, ((TextView) game.findViewById(R.id.text1_1)).getCurrentTextColor());
        int first = firstLeft();
        // Player 1 misses, which passes the turn in this mode, and player 2 then clears all six
        // pairs: 10 for the first plus 15 for each of the five combos gives 85.
        touch(first, card(first, false));
        assertEquals(Color.RED, ((TextView) game.findViewById(R.id.text1_2)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) game.findViewById(R.id.text1_1)).getCurrentTextColor());
        clearBoard();
        assertEquals("Player 1 0 ", text(game, R.id.result_text1));
        assertEquals("Player 2 85 ", text(game, R.id.result_text2));
        assertEquals("Player 2 wins!", text(game, R.id.result_text4).trim());
    }

    @Test
    public void ladderCarriesTimeAndPointsAndEndsWhenTimeRunsOut() throws Exception {
        Activity game = game(LADDER, 0);
        // The ladder offers no replay of the level.
        assertEquals(View.INVISIBLE, visible(game, R.id.button_result_reverse));
        pair();
        pair();
        // The second pair of a streak adds the 3000 ms combo bonus to the 30 s clock, and the
        // moments of play since then bring it to 00:32.
        assertEquals("00:32", text(game, R.id.text3_1));
        clearBoard();
        int points = Game.getInstance().getPlayer1Points();
        // The ladder's running points are stored in score slot 0 when the level ends.
        assertEquals(points, Scores.getInstance(context).getScore(0));
        assertEquals("Go to level 2", text(game, R.id.result_text4));
        // Back on the result screen asks whether to leave, and No keeps the game.
        game.onBackPressed();
        assertEquals(View.VISIBLE, visible(game, R.id.game_ask_toast));
        click(game, R.id.toastNo);
        click(game, R.id.button_result_next);
        game = follow(game);
        assertEquals(2, Game.getInstance().getCurrentLevel());
        assertEquals(points + " ", text(game, R.id.text2_2));
        // Level 2 starts with 8 pairs at 5 s each, 40 s, plus the time carried over: the 30 s of
        // level 1 plus 15 s from five combos, less the time played, which stays above 01:10.
        assertTrue(text(game, R.id.text3_1).compareTo("01:10") > 0);

        // The restored clock holds 200 ms, which a 300 ms tick uses up, so the ladder ends with no
        // next level.
        game = again(200);
        click(game, R.id.toastResume);
        tick();
        idle(600);
        assertEquals("Time: 00:00 ", text(game, R.id.result_text2));
        assertEquals(View.INVISIBLE, visible(game, R.id.button_result_next));
        click(game, R.id.button_result_exit);
        assertTrue(follow(game) instanceof ModeSelectionActivity);
    }

    @Test
    public void ladderQuitMidLevelAsksAndStoresThePoints() {
        Activity game = game(LADDER, 0);
        clearBoard();
        click(game, R.id.button_result_next);
        game = follow(game);
        pair();
        // Back and then Exit asks for confirmation; Yes stores 85 from level 1 plus 10 for the new
        // pair, 95, because the new board resets the combo.
        game.onBackPressed();
        click(game, R.id.toastExit);
        assertEquals(View.VISIBLE, visible(game, R.id.game_ask_toast));
        click(game, R.id.toastYes);
        assertEquals(95, Scores.getInstance(context).getScore(0));
        assertTrue(follow(game) instanceof ModeSelectionActivity);
    }

    @Test
    public void pauseStopsTheClockAndExitKeepsTheBest() throws Exception {
        Activity game = game(SINGLE, 0);
        pair();
        game.onBackPressed();
        // Back pauses the game, and while the pause panel shows, a touch opens no card.
        assertEquals(View.VISIBLE, visible(game, R.id.game_board_pause_toast));
        String clock = text(game, R.id.text3_1);
        touch(firstLeft());
        assertFalse(faceUp(firstLeft()));
        click(game, R.id.toastResume);
        assertEquals(View.INVISIBLE, visible(game, R.id.game_board_pause_toast));
        // Losing window focus pauses the game as well, and a real 300 ms wait leaves the clock
        // text unchanged.
        game.onWindowFocusChanged(false);
        assertEquals(View.VISIBLE, visible(game, R.id.game_board_pause_toast));
        tick();
        assertEquals(clock, text(game, R.id.text3_1));
        click(game, R.id.toastExit);
        // Exit keeps the single pair's 10 points as the best in slot 1.
        assertEquals(10, Scores.getInstance(context).getScore(1));
        assertTrue(follow(game) instanceof ModeSelectionActivity);
    }

    @Test
    public void leftGameComesBackPausedWithItsCards() throws Exception {
        // Level index 8 is 8x9, 72 cards.
        game(SINGLE, 8);
        assertEquals(72, board().length);
        int beyond = card(70, true);
        touch(70, beyond);
        idle(300);
        // Records each card's car, with 0 for removed cards, for comparison after the restore.
        int[] cars = new int[72];
        for (int i = 0; i < 72; i++)
            cars[i] = board()[i].isRemoved() ? 0 : board()[i].getImageID();
        // The stored clock is set to 20.5 s, which shows as 00:20; the expected 70 is the 72 cards
        // less the removed pair.
        Activity game = again(20_500);
        assertEquals(View.VISIBLE, visible(game, R.id.game_board_pause_toast));
        assertEquals(9, Game.getInstance().getCurrentLevel());
        assertEquals("10 ", text(game, R.id.text2_1));
        assertEquals("70 ", text(game, R.id.text2_2));
        assertEquals("00:20", text(game, R.id.text3_1));
        // Each card comes back with its car and its removal, and removed cards stay hidden.
        for (int i = 0; i < 72; i++) {
            assertEquals(cars[i], board()[i].isRemoved() ? 0 : board()[i].getImageID());
            assertEquals(cars[i] == 0 ? View.INVISIBLE : View.VISIBLE, board()[i].view.getVisibility());
        }
    }

    @Test
    public void finishedLevelComesBackWithItsResult() throws Exception {
        Activity game = game(SINGLE, 0);
        clearBoard();
        String result = text(game, R.id.result_text1);
        // A save time of 0 keeps the stored clock; the result panel and its text return once the
        // screen settles.
        game = again(0);
        idle(600);
        assertEquals(View.VISIBLE, visible(game, R.id.game_result_toast));
        assertEquals(result, text(game, R.id.result_text1));
    }

    @Test
    public void restoredTwoPlayerGamePassesTheTurn() throws Exception {
        game(TWO, 0);
        // The restored game keeps two-player mode, so a miss still passes the turn to player 2.
        Activity game = again(0);
        click(game, R.id.toastResume);
        int first = firstLeft();
        touch(first, card(first, false));
        assertEquals(Color.RED, ((TextView) game.findViewById(R.id.text1_2)).getCurrentTextColor());
    }

    private Set<Thread> clocks() {
        // Matches threads whose names start with Timer, the prefix java.util.Timer gives its
        // threads by default.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer")).collect(Collectors.toSet());
    }

    @Test
    public void leftGameStopsItsClock() throws Exception {
        // Threads that were alive before the game are excluded, so only the game's own clock
        // thread remains.
        Set<Thread> before = clocks();
        game(SINGLE, 0);
        Set<Thread> clocks = clocks();
        clocks.removeAll(before);
        assertEquals(1, clocks.size());
        // Destroying the screen must end that thread within 200 ms.
        last.pause().stop().destroy();
        Thread.sleep(200);
        assertFalse(clocks.iterator().next().isAlive());
    }

    @Test
    public void unreadableSavedGameReturnsToTheModes() {
        // A saved-state flag paired with a packed game value that the screen cannot read makes it
        // finish and open the mode selection.
        prefs.edit().putBoolean("saved_state", true).putInt("save_state_game", 31 << 5).commit();
        Activity game = start(new Intent(context, GameActivity.class));
        assertTrue(game.isFinishing());
        assertTrue(follow(game) instanceof ModeSelectionActivity);
    }

    @Test
    public void overtimeShowsNegativeTimeAndCostsAPointEachTenSeconds() throws Exception {
        game(SINGLE, 0);
        pair();
        // A negative clock means overtime and shows with a minus sign: -75 s reads -01:15.
        Activity game = again(-75_000);
        assertEquals("-01:15", text(game, R.id.text3_1));
        // At -10.05 s one ten-second mark has passed, so the 10 points drop to 9 on the first
        // tick; the next tick stays short of -20 s and costs nothing more.
        game = again(-10_050);
        click(game, R.id.toastResume);
        tick();
        assertEquals("9 ", text(game, R.id.text2_1));
        tick();
        assertEquals("9 ", text(game, R.id.text2_1));
    }
}

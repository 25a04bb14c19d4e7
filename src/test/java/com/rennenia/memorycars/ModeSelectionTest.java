/*
 * Checks the mode-selection screen through its views, with best scores seeded first. The main
 * label and the level-grid cells show those scores, and the single-player button flips to the
 * level grid. Choosing a grid cell, or the challenge button, opens GameActivity with a set level
 * and mode. Back steps from the grid to the mode list and from the list to MainActivity, and help
 * comes back to this screen.
 */
package com.rennenia.memorycars;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rennenia.memorycars.activity.GameActivity;
import com.rennenia.memorycars.activity.HelpActivity;
import com.rennenia.memorycars.activity.MainActivity;
import com.rennenia.memorycars.activity.ModeSelectionActivity;
import com.rennenia.memorycars.db.Scores;
import com.rennenia.memorycars.logic.Game;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ModeSelectionTest extends AppTest {

    /**
     * Builds a fresh cell through the grid's adapter, passing no view to reuse, and reads its
     * score label, so no layout pass is needed.
     */
    private String cellScore(Activity modes, int position) {
        GridView grid = modes.findViewById(R.id.level_select_grid);
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.textSCORE)).getText().toString();
    }

    @Test
    public void modesShowTheirGridsAndStartGames() {
        // Score slot 0 feeds the screen's own label, while slot 3 belongs to level 3, which grid
        // position 2 shows (see the 4x5 cell below).
        Scores.getInstance(context).updateScore(0, 99);
        Scores.getInstance(context).updateScore(3, 42);
        Activity modes = modes();
        // The two score formats differ in spacing, "HI: 99 " here and "HI:42 " in a cell, so each
        // string is compared exactly.
        assertEquals("HI: 99 ", text(modes, R.id.textScore));
        assertEquals(View.GONE, modes.findViewById(R.id.large_level_button).getVisibility());
        ViewFlipper flipper = modes.findViewById(R.id.mode_selection_flipper);
        click(modes, R.id.layout_mode_list_singleButton);
        // Child 1 of the flipper is the level grid, and child 0 is the mode list.
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("HI:42 ", cellScore(modes, 2));
        // Back first flips the grid away instead of leaving the screen, and only a second back, as
        // at the end of this test, leaves for MainActivity.
        modes.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
        click(modes, R.id.layout_mode_list_multiButton);
        // Entered through the multiplayer button, the same cell shows no score at all.
        assertEquals("", cellScore(modes, 2));
        GridView grid = modes.findViewById(R.id.level_select_grid);
        View cell = grid.getAdapter().getView(2, null, grid);
        assertEquals("4x5", text(cell, R.id.levelButton));
        cell.findViewById(R.id.levelButton).performClick();
        assertTrue(follow(modes) instanceof GameActivity);
        assertEquals(3, Game.getInstance().getCurrentLevel());
        // Mode 1 is the multiplayer game and mode 2, below, is the challenge, which skips the grid
        // and always starts at level 1.
        assertEquals(1, Game.getInstance().getGameMode());

        modes = modes();
        click(modes, R.id.layout_mode_list_challengeButton);
        assertTrue(follow(modes) instanceof GameActivity);
        assertEquals(1, Game.getInstance().getCurrentLevel());
        assertEquals(2, Game.getInstance().getGameMode());

        modes = modes();
        modes.onBackPressed();
        assertTrue(follow(modes) instanceof MainActivity);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The large qualifier is what makes the extra 10x10 button appear, and it starts level 10 with
     * 100 cards.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreensOfferTenByTen() {
        Scores.getInstance(context).updateScore(10, 7);
        Activity modes = modes();
        click(modes, R.id.layout_mode_list_singleButton);
        assertEquals(View.VISIBLE, modes.findViewById(R.id.large_level_button).getVisibility());
        assertEquals("10x10", text(modes, R.id.large_level_button));
        click(modes, R.id.large_level_button);
        follow(modes);
        assertEquals(10, Game.getInstance().getCurrentLevel());
        assertEquals(100, Game.getInstance().getBoard().length);
    }

    @Test
    public void helpOpensAndBackReturns() {
        Activity modes = modes();
        click(modes, R.id.button_help);
        Activity help = follow(modes);
        assertTrue(help instanceof HelpActivity);
        help.onBackPressed();
        assertTrue(follow(help) instanceof ModeSelectionActivity);
    }
}

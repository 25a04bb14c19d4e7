/*
 * Opens the settings screen from the main menu's config button and checks each control there. The
 * checkboxes and the melody spinner write the shared preferences and switch the background track
 * at once. Reset asks first, and the winter toggle only shows in December. A hidden run of touch
 * gestures turns on cheat mode, seen as every card shown face up in the next game.
 */
package com.rennenia.memorycars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.rennenia.applib.logic.Settings;
import com.rennenia.memorycars.db.Scores;
import com.rennenia.memorycars.logic.Game;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    /**
     * The same preference store that Settings reads, so keys written by the screen can be checked
     * directly.
     */
    private final SharedPreferences prefs = Settings.getPrefs(context);
    private Activity menu;

    private Activity settings() {
        menu = launch();
        click(menu, R.id.button_config);
        return follow(menu);
    }

    @Test
    public void checkboxesAndMelodyAreStoredAndTakeEffect() {
        Activity settings = settings();
        CheckBox music = settings.findViewById(R.id.checkBoxMusic);
        // Music is on when no choice is stored, as isSoundBGOn defaults to true.
        assertTrue(music.isChecked());
        music.performClick();
        assertFalse(Settings.isSoundBGOn(context));
        assertFalse(playing(R.raw.gameloop1));
        music.performClick();
        assertTrue(playing(R.raw.gameloop1));
        settings.findViewById(R.id.checkBoxSound).performClick();
        assertFalse(Settings.isSoundFXOn(context));
        Spinner melody = settings.findViewById(R.id.spinnerMelody);
        assertEquals(3, melody.getCount());
        melody.setSelection(2);
        // A spinner reports a new selection through a posted message, so the looper must run
        // before the stored value and the track change.
        idle(0);
        // Spinner position 2 is stored as MELODY_ID 2 and plays gameloop3, the third track.
        assertEquals(2, prefs.getInt("MELODY_ID", 0));
        assertTrue(playing(R.raw.gameloop3));
        settings.findViewById(R.id.analytics_toggle).performClick();
        // The default passed is true, so reading false proves a false value was stored.
        assertFalse(Settings.isAnalyticsOn(context, true));
        settings.findViewById(R.id.popup_toggle).performClick();
        assertFalse(prefs.getBoolean("popup_enabled", true));
    }

    @Test
    public void resetAsksFirst() {
        Scores.getInstance(context).updateScore(2, 50);
        Activity settings = settings();
        // The help_toast view serves as the yes/no box for reset.
        View ask = settings.findViewById(R.id.help_toast);
        click(settings, R.id.buttonReset);
        assertEquals(View.VISIBLE, ask.getVisibility());
        ask.findViewById(R.id.toastNo).performClick();
        // No only hides the box (INVISIBLE, not GONE) and leaves the stored score of 50 untouched.
        assertEquals(View.INVISIBLE, ask.getVisibility());
        assertEquals(50, Scores.getInstance(context).getScore(2));
        click(settings, R.id.buttonReset);
        ask.findViewById(R.id.toastYes).performClick();
        assertArrayEquals(new int[11], Scores.getInstance(context).getScores());
    }

    @Test
    public void winterToggleShowsInDecemberOnly() {
        Activity settings = settings();
        // DECEMBER comes from the base class, so both the shown and the hidden case are checked.
        assertEquals(DECEMBER ? View.VISIBLE : View.GONE, settings.findViewById(R.id.winter_settings).getVisibility());
        assertWinter(settings, R.id.imageViewLogo, DECEMBER);
        if (DECEMBER) {
            CheckBox winter = settings.findViewById(R.id.christmas_toggle);
            assertTrue(winter.isChecked());
            winter.performClick();
            assertWinter(settings, R.id.imageViewLogo, false);
            // Turning winter off is stored, so a freshly launched main menu also shows the plain
            // logo.
            assertWinter(launch(), R.id.layout_main_logo, false);
        }
    }

    /**
     * Sends a MotionEvent straight to the activity's onTouchEvent at height 300 with no meta
     * state, and all events of one gesture share the same down time.
     */
    private void touch(Activity screen, int action, float x, long down) {
        screen.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 300, 0));
    }

    private void longPress(Activity screen) {
        long down = SystemClock.uptimeMillis();
        touch(screen, MotionEvent.ACTION_DOWN, 200, down);
        // The wait falls between down and up, which sets a long press apart from tap(), whose wait
        // comes after up.
        idle(1000);
        touch(screen, MotionEvent.ACTION_UP, 200, down);
    }

    private void drag(Activity screen, float by) {
        long down = SystemClock.uptimeMillis();
        touch(screen, MotionEvent.ACTION_DOWN, 200, down);
        // Moves by `by` pixels along x from 200, so a positive value drags right and a negative
        // one drags left.
        touch(screen, MotionEvent.ACTION_MOVE, 200 + by, down);
        touch(screen, MotionEvent.ACTION_UP, 200 + by, down);
        idle(1000);
    }

    private void tap(Activity screen) {
        long down = SystemClock.uptimeMillis();
        touch(screen, MotionEvent.ACTION_DOWN, 200, down);
        touch(screen, MotionEvent.ACTION_UP, 200, down);
        idle(1000);
    }

    /**
     * Starts a single-player game at grid position 0 and checks that each card's view already
     * shows its face image.
     */
    private boolean gameShowsEveryCard() {
        Activity game = game(R.id.layout_mode_list_singleButton, 0);
        for (Game.Card card : Game.getInstance().getBoard())
            if (shown(card.view) != card.getImageID())
                return false;
        return true;
    }

    @Test
    public void hiddenGestureTurnsOnCheatModeForTheNextGame() {
        Activity settings = settings();
        // The order is long press, drag right, tap, drag left, long press; only this order gives
        // the "Cheat Mode" toast.
        longPress(settings);
        drag(settings, 100);
        tap(settings);
        drag(settings, -100);
        longPress(settings);
        assertEquals("Cheat Mode", ShadowToast.getTextOfLatestToast());
        assertTrue(gameShowsEveryCard());
    }

    @Test
    public void gestureOutOfOrderDoesNothing() {
        // The same kinds of gestures in other orders, with extra ones mixed in, show no toast and
        // leave the cards hidden.
        Activity settings = settings();
        tap(settings);
        longPress(settings);
        drag(settings, -100);
        tap(settings);
        drag(settings, 100);
        longPress(settings);
        drag(settings, 100);
        drag(settings, -100);
        longPress(settings);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(gameShowsEveryCard());
    }
}

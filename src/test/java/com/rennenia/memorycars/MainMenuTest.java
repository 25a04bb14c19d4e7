/*
 * Launches the main menu and checks what its buttons start, how it counts launches before asking
 * for a rating, its sound switch, and its theme and music across screens. Each test starts from
 * the launch intent through AppTest. Results are read from the stored preferences, from the
 * intents the menu started, and from Robolectric's shadows of dialogs, toasts and the media
 * player. Preference keys imported from MainActivityBase are written before a launch to put the
 * menu into a given state.
 */
package com.rennenia.memorycars;

import static com.rennenia.memorycars.activityhelper.MainActivityBase.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.memorycars.activity.MainActivity;
import com.rennenia.memorycars.activity.ModeSelectionActivity;
import com.rennenia.memorycars.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class MainMenuTest extends AppTest {
    private static final String STORE_LINK = "market://details?id=com.rennenia.memorycars";

    /** The README's start command: prints what the main menu shows. */
    @Test
    public void launchShowsTheMenu() {
        Activity menu = launch();
        StringBuilder texts = new StringBuilder("Main menu:");
        // Walks the whole view tree from the decor view, so buttons inside nested layouts are
        // listed too.
        printButtons(menu.getWindow().getDecorView(), texts);
        System.out.println(texts);
        assertTrue(menu instanceof MainActivity);
        SharedPreferences prefs = Settings.getPrefs(context);
        // The first launch stamps its time; later launches keep that time and count the opens.
        long first = prefs.getLong(APP_FIRST_ENTER_TIME, 0);
        assertNotEquals(0, first);
        launch();
        assertEquals(2, prefs.getInt(APP_OPEN_TIME, 0));
        assertEquals(first, prefs.getLong(APP_FIRST_ENTER_TIME, 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Moving the first launch 21 hours back makes the next launch ask for a rating, and
        // RATE_US_SHOWN then records that it asked.
        prefs.edit().putLong(APP_FIRST_ENTER_TIME, first - TimeUnit.HOURS.toMillis(21)).commit();
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(prefs.getBoolean(RATE_US_SHOWN, false));
        // Reset clears the remembered dialog, so the null check proves that a later launch does
        // not ask again.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Appends each button's text in brackets, depth first in view order.
     */
    private void printButtons(View view, StringBuilder texts) {
        if (view instanceof Button)
            texts.append(" [").append(((Button) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printButtons(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void soundButtonTurnsMusicAndEffectsBothOffThenOn() {
        // Effects start off while music is on, so the test sees the button switch both from a
        // mixed state.
        Settings.setSoundFXOn(context, false);
        Activity menu = launch();
        assertTrue(playing(R.raw.gameloop1));
        View sound = menu.findViewById(R.id.button_main_sound);
        sound.performClick();
        assertFalse(Settings.isSoundBGOn(context) || Settings.isSoundFXOn(context));
        assertFalse(playing(R.raw.gameloop1));
        // The button's background selector follows the sound state.
        assertEquals(R.drawable.button_music_off_selector, shown(sound));
        sound.performClick();
        assertTrue(Settings.isSoundBGOn(context) && Settings.isSoundFXOn(context));
        assertTrue(playing(R.raw.gameloop1));
        assertEquals(R.drawable.button_music_on_selector, shown(sound));
    }

    @Test
    public void aboutShowsTheVersionAndMailsSupport() {
        Activity menu = launch();
        click(menu, R.id.button_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.58.3", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_email_exa).performClick();
        // The chooser wraps the mail intent in EXTRA_INTENT, and the mail body ends with the app
        // line and the device's release and model.
        Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nApp: Memory game v.1.58\nVersion: "
                + Build.VERSION.RELEASE + "\nModel: " + Build.MODEL));
        about.findViewById(R.id.about_us_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void startOpensModeSelectionAndConfigOpensSettings() {
        Activity menu = launch();
        click(menu, R.id.button_config);
        Activity settings = follow(menu);
        assertTrue(settings instanceof SettingsActivity);
        // Back from settings finishes only that screen; start then opens the mode selection and
        // finishes the menu.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertFalse(menu.isFinishing());
        click(menu, R.id.button_start);
        assertTrue(follow(menu) instanceof ModeSelectionActivity);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void shareLikeOtherAppsShopAndBack() {
        Activity menu = launch();
        click(menu, R.id.button_share);
        // Share goes through a chooser whose inner intent carries the store link as its text.
        Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(STORE_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
        for (int id : new int[]{R.id.button_facebook, R.id.button_ourapps}) {
            click(menu, id);
            Intent page = shadowOf(menu).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(STORE_LINK, page.getDataString());
        }
        // The shop button only shows a toast and stays visible.
        click(menu, R.id.main_shop_button);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.main_shop_button).getVisibility());
        // The first back leaves the menu open, and only the second back finishes it.
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void paidUserHasNoShopAndIsNotAskedToRate() {
        // A paid user, even with a first launch long past, sees no shop button and gets no rating
        // request.
        Settings.getPrefs(context).edit().putBoolean("PREMIUM_VERSION", true).putLong(APP_FIRST_ENTER_TIME, 1).commit();
        Activity menu = launch();
        assertEquals(View.GONE, menu.findViewById(R.id.main_shop_button).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decemberThemeOnMenuAndModeSelection() {
        // The winter look follows the current month unless the WINTER_IS_COMMING preference turns
        // it off.
        assertWinter(launch(), R.id.layout_main_logo, DECEMBER);
        assertWinter(modes(), R.id.layout_main_logo, DECEMBER);
        Settings.getPrefs(context).edit().putBoolean("WINTER_IS_COMMING", false).commit();
        assertWinter(launch(), R.id.layout_main_logo, false);
    }

    @Test
    public void musicGoesOnAcrossScreensAndStopsWhenTheAppIsLeft() {
        // MELODY_ID 1 selects the second loop track.
        Settings.getPrefs(context).edit().putInt("MELODY_ID", 1).commit();
        Activity menu = launch();
        ActivityController<? extends Activity> menu_screen = last;
        MediaPlayer music = player;
        assertTrue(playing(R.raw.gameloop2));
        click(menu, R.id.button_start);
        follow(menu);
        // The menu screen is destroyed, yet the same player keeps playing; pausing the new screen
        // then stops it.
        menu_screen.pause().stop().destroy();
        assertSame(music, player);
        assertTrue(playing(R.raw.gameloop2));
        last.pause();
        assertFalse(playing(R.raw.gameloop2));
    }
}

// Stand-in for the maker's shared library (applib), which no registry serves. Settings and music
// are real; there is no analytics service, and billing always answers unpaid.
package com.rennenia.applib.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

/**
 * Stored settings shared by every screen, and the one background music player.
 */
public class Settings {

    private static final String SOUND_BG = "SOUND_BG_ON";
    private static final String SOUND_FX = "SOUND_FX_ON";
    private static final String ANALYTICS = "ANALYTICS_ON";
    private static final String PREMIUM = "PREMIUM_VERSION";
    private static final String TRIGGER_ON = "_trigger_on";
    private static final String TRIGGER_COUNT = "_trigger_count";

    private static MediaPlayer player;
    private static int playing_id;

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isSoundBGOn(Context context) {
        return getPrefs(context).getBoolean(SOUND_BG, true);
    }

    public static boolean isSoundFXOn(Context context) {
        return getPrefs(context).getBoolean(SOUND_FX, true);
    }

    public static void setSoundFXOn(Context context, boolean on) {
        getPrefs(context).edit().putBoolean(SOUND_FX, on).commit();
    }

    /**
     * Stores the choice, then starts the given track or stops the music.
     */
    public static void setSoundBGOn(Context context, boolean on, int soundID) {
        getPrefs(context).edit().putBoolean(SOUND_BG, on).commit();
        if (on) {
            startSoundBGIfIsON(context, soundID);
        } else {
            stopSoundBG();
        }
    }

    /**
     * Plays the track in a loop while music is on; the same track already playing goes on, another
     * is stopped first.
     */
    public static void startSoundBGIfIsON(Context context, int soundID) {
        if (!isSoundBGOn(context) || (player != null && playing_id == soundID)) {
            return;
        }
        stopSoundBG();
        player = MediaPlayer.create(context.getApplicationContext(), soundID);
        if (player != null) {
            playing_id = soundID;
            player.setLooping(true);
            player.start();
        }
    }

    public static void stopSoundBG() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public static boolean isAnalyticsOn(Context context, boolean default_value) {
        return getPrefs(context).getBoolean(ANALYTICS, default_value);
    }

    public static void setAnalyticsOn(Context context, boolean on) {
        getPrefs(context).edit().putBoolean(ANALYTICS, on).commit();
    }

    /**
     * Turns the trigger on or off and starts its count again.
     */
    public static void setCountingTriggerOn(Context context, String key, boolean on) {
        getPrefs(context).edit().putBoolean(key + TRIGGER_ON, on).putInt(key + TRIGGER_COUNT, 0).commit();
    }

    /**
     * Counts one ask while the trigger is on; true once more than n asks were counted.
     */
    public static boolean countingTrigger(Context context, String key, int n) {
        SharedPreferences prefs = getPrefs(context);
        if (!prefs.getBoolean(key + TRIGGER_ON, false)) {
            return false;
        }
        int count = prefs.getInt(key + TRIGGER_COUNT, 0) + 1;
        prefs.edit().putInt(key + TRIGGER_COUNT, count).commit();
        return count > n;
    }

    /**
     * Billing stand-in: there is no store, so this reads a flag that no app code writes.
     */
    public static boolean isPremiumVersion(Context context) {
        return getPrefs(context).getBoolean(PREMIUM, false);
    }
}

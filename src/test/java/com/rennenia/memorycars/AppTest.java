package com.rennenia.memorycars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.rennenia.applib.logic.Settings;
import com.rennenia.memorycars.db.Scores;
import com.rennenia.memorycars.logic.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * Host set-up for the app's tests: the app starts from its launch intent and moves from screen to
 * screen by the intents that the screens start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    /** The newest background music player that the app made. */
    protected MediaPlayer player;

    @Before
    public void setUpHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // Game and Scores keep static instances, which outlive a test in the sandbox.
        for (Class<?> c : new Class<?>[]{Game.class, Scores.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopMusic() {
        Settings.stopSoundBG();
    }

    protected Activity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Builds the screen that the given screen started last. */
    protected Activity follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    protected Activity start(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    protected boolean playing() {
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }
}

package com.rennenia.memorycars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.memorycars.db.Scores;
import com.rennenia.memorycars.logic.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

/**
 * Host set-up for the app's tests: the app starts from its launch intent and moves from screen to
 * screen by the intents that the screens start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final boolean DECEMBER = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
    protected final Context context = RuntimeEnvironment.getApplication();
    /** The newest background music player that the app made. */
    protected MediaPlayer player;
    /** The screen built last, to drive its lifecycle. */
    protected ActivityController<? extends Activity> last;

    @Before
    public void setUpHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        forgetInstances();
    }

    /** Game and Scores keep static instances, which outlive a test (or a process) in the sandbox. */
    protected void forgetInstances() throws Exception {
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
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Builds the screen that the given screen started last. */
    protected Activity follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    protected Activity start(Intent intent) {
        try {
            last = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            return last.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected Activity modes() {
        Activity menu = launch();
        click(menu, R.id.button_start);
        return follow(menu);
    }

    /** Opens a game from the menu: mode button, then the grid's level unless it is the ladder. */
    protected Activity game(int mode_button, int size) {
        Activity modes = modes();
        click(modes, mode_button);
        if (mode_button != R.id.layout_mode_list_challengeButton) {
            GridView grid = modes.findViewById(R.id.level_select_grid);
            grid.getAdapter().getView(size, null, grid).findViewById(R.id.levelButton).performClick();
        }
        return follow(modes);
    }

    /** Another card still on the board, of the same car or of another. */
    protected int card(int of, boolean same) {
        Game.Card[] board = Game.getInstance().getBoard();
        for (int i = 0; i < board.length; i++)
            if (i != of && !board[i].isRemoved() && (board[i].getImageID() == board[of].getImageID()) == same)
                return i;
        throw new AssertionError("no card");
    }

    protected int firstLeft() {
        int i = 0;
        while (Game.getInstance().getBoard()[i].isRemoved())
            i++;
        return i;
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int shown(View view) {
        return shadowOf(view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    protected void assertWinter(Activity screen, int logo_id, boolean winter) {
        assertEquals(winter ? R.drawable.logo_christmas : R.drawable.logo, shown(screen.findViewById(logo_id)));
        assertEquals(winter ? View.VISIBLE : View.INVISIBLE, screen.findViewById(R.id.image_snow).getVisibility());
    }

    /** The background music plays the given raw track. */
    protected boolean playing(int track) {
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                && shadowOf(player).getDataSource().equals(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + track));
    }
}

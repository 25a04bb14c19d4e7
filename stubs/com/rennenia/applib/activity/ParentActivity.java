// Stand-in for the maker's shared library (applib), which no registry serves. Music is played for
// real; there is no ad network, so the ad calls show nothing.
package com.rennenia.applib.activity;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.rennenia.applib.logic.Settings;

/**
 * Base of every screen. Music runs on across moves inside the app (each move clears stop_sound
 * first) and stops when the app is left.
 */
public class ParentActivity extends Activity {

    protected boolean stop_sound = true;

    @Override
    protected void onResume() {
        super.onResume();
        stop_sound = true;
        if (this instanceof IBackgroundSoundActivity) {
            Settings.startSoundBGIfIsON(this, ((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (stop_sound) {
            Settings.stopSoundBG();
        }
    }

    protected void showLoader() {
    }

    protected void hideLoader() {
    }

    /**
     * The banner-ad setting; the stand-in shows no banner either way.
     */
    protected boolean hideBannerOffline() {
        return false;
    }

    /**
     * Ad stand-in: with no ad network no interstitial starts, so the listener is never called.
     */
    protected boolean interstitial(int place, boolean force, AdListener listener) {
        return false;
    }
}

// Stand-in for the maker's shared library (applib), which no registry serves.
package com.rennenia.applib.activity;

/**
 * A screen with background music: ParentActivity plays this track on resume.
 */
public interface IBackgroundSoundActivity {
    /**
     * The raw resource id of the screen's music.
     */
    int getBackgroundSoundID();
}

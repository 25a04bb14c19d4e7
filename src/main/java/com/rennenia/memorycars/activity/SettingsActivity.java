/*
 * Settings screen that adds nothing to SettingsActivityBase and inherits all of its behavior.
 */
package com.rennenia.memorycars.activity;

import com.rennenia.memorycars.activityhelper.SettingsActivityBase;

public class SettingsActivity extends SettingsActivityBase{

    
    
}

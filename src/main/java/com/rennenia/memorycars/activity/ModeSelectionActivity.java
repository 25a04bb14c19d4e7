/*
 * Mode selection screen that adds nothing to ModeSelectionActivityBase and inherits all of its
 * behavior.
 */
package com.rennenia.memorycars.activity;

import com.rennenia.memorycars.activityhelper.ModeSelectionActivityBase;

public class ModeSelectionActivity extends ModeSelectionActivityBase{


}

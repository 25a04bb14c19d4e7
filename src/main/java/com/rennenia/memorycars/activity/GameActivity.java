/*
 * Game screen that adds nothing to GameActivityBase and inherits all of its behavior.
 */
package com.rennenia.memorycars.activity;

import com.rennenia.memorycars.activityhelper.GameActivityBase;

public class GameActivity extends GameActivityBase{


}

/*
 * Help screen that adds nothing to HelpActivityBase and inherits all of its behavior.
 */
package com.rennenia.memorycars.activity;

import com.rennenia.memorycars.activityhelper.HelpActivityBase;

public class HelpActivity extends HelpActivityBase{
}

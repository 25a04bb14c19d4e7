/*
 * Main menu screen that adds nothing to MainActivityBase and inherits all of its behavior.
 */
package com.rennenia.memorycars.activity;

import com.rennenia.memorycars.activityhelper.MainActivityBase;

public class MainActivity extends MainActivityBase{
    
    
    
}

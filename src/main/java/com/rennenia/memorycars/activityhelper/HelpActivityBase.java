/*
 * Shows the help layout and gives its text views and buttons custom asset fonts unless the device
 * locale is Russian. Back sends the user to mode selection instead of the previous screen. For
 * background music it picks one of three loops by a melody index kept in the default shared
 * preferences, under the same key the other menu activities read.
 */
package com.rennenia.memorycars.activityhelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.memorycars.R;
import com.rennenia.memorycars.activity.ModeSelectionActivity;

public class HelpActivityBase extends ParentActivity implements IBackgroundSoundActivity{
    
    private String MELODY = "MELODY_ID";
    
    private SharedPreferences prefs;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
    }
    @Override
    protected boolean hideBannerOffline(){
        return true;
    }
    
    private void initViews() {
        // The check is a substring match on the locale string, so "ru_RU" and "ru" both count. In
        // that case every view keeps the typeface from its layout.
        boolean ru = getResources().getConfiguration().locale.toString().contains("ru") ;
        if(!ru){
            // Text views get kabeln.TTF, and the three mode buttons below get kabelu.TTF.
            Typeface font = Typeface.createFromAsset(getAssets(),"kabeln.TTF");
            ((TextView)findViewById(R.id.textView1)).setTypeface(font);
            ((TextView)findViewById(R.id.textView2)).setTypeface(font);
            ((TextView)findViewById(R.id.textView3)).setTypeface(font);
            ((TextView)findViewById(R.id.textView4)).setTypeface(font);
            font = Typeface.createFromAsset(getAssets(),"kabelu.TTF");
            ((Button)findViewById(R.id.layout_help_list_singleButton)).setTypeface(font);
            ((Button)findViewById(R.id.layout_help_list_multiButton)).setTypeface(font);
            ((Button)findViewById(R.id.layout_help_list_challengeButton)).setTypeface(font);
        }
    }

    @Override
    public void onBackPressed() {
        // Mode selection is opened explicitly and this screen is finished, so it does not stay on
        // the back stack.
        startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
        stop_sound = false;
        finish();        
    }
    /**
     * The preferences are loaded on first use and then cached in prefs. When no melody has been
     * stored yet, the index defaults to 0, which is gameloop1.
     */
    private int getMelodyId(){
        if(prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return prefs.getInt(MELODY, 0);
    }
    
    @Override
    public int getBackgroundSoundID(){
        int m=getMelodyId();
        
        int[] tabM = {
                R.raw.gameloop1,
                R.raw.gameloop2,
                R.raw.gameloop3
            };
        
        // The stored index must be 0 to 2. For example, 2 selects gameloop3, and any other value
        // makes this array lookup throw.
        return tabM[m];
    }

}

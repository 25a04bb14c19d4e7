/*
 * Main menu that counts how often the app is opened, records when it was first opened, and shows a
 * one-time rate prompt once enough time has passed. Its buttons open mode selection, open
 * settings, show an about dialog, or toggle background and effect sound together. The shop, share,
 * Facebook and other-apps button ids are handed to EasyMainActivity through overridden getters. On
 * every resume it updates the sound icon and, in December, switches the logo to a Christmas
 * version with snow. Two preference stores are used: Settings.getPrefs for the launch counters,
 * and the default shared preferences, cached in prefs, for the melody and winter flags.
 */
package com.rennenia.memorycars.activityhelper;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.activity.EasyMainActivity;
import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorycars.R;
import com.rennenia.memorycars.activity.ModeSelectionActivity;
import com.rennenia.memorycars.activity.SettingsActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MainActivityBase extends EasyMainActivity implements IBackgroundSoundActivity{
    
    /**
     * Keys kept in Settings.getPrefs: the timestamp of the first opening, a count of openings, and
     * a flag that becomes true once the rate prompt has been shown.
     */
    public static final String APP_FIRST_ENTER_TIME = "APP_FIRST_ENTER_TIME";
    public static final String APP_OPEN_TIME = "APP_OPEN_TIME";
    public static final String RATE_US_SHOWN = "RATE_US_SHOWN";
    
    /**
     * This key string is also used in HelpActivityBase and ModeSelectionActivityBase, so all three
     * read the same stored melody index.
     */
    private String MELODY = "MELODY_ID";
    private Typeface font;
    private View music_button;
    private SharedPreferences prefs;

    /**
     * When this key is absent, isWinterComming treats it as true, so the December decoration
     * appears unless false has been stored.
     */
    private static String WINTER= "WINTER_IS_COMMING";
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        
        super.onCreate(savedInstanceState, 885, 0, 0);
        setContentView(R.layout.activity_main);
        
        initViews();
        
        // Each creation of this activity reads the stored count, with 0 when absent, adds one and
        // writes it back. The first creation stores 1 and the third stores 3.
        Settings.getPrefs(this).edit().putInt(APP_OPEN_TIME, Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0)+1).apply();

        // The timestamp is written only while the stored value is still 0, so it keeps the time of
        // the first creation and later launches never move it.
        if(Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0)==0){
            Settings.getPrefs(this).edit().putLong(APP_FIRST_ENTER_TIME, System.currentTimeMillis()).apply();
        }
        
        // This runs after both counters are written, so its checks read the values just stored.
        showRateUs();
    
    }
    
    @Override
    protected void adBlockBought(){
        super.adBlockBought();
        // Once the ad block has been bought, the shop button is hidden after the base class has
        // finished its own handling.
        findViewById(R.id.main_shop_button).setVisibility(View.GONE);
    }

    private void showRateUs() {
        // Every condition must hold: not premium, a first-entry time recorded, more than 20 hours
        // (72,000,000 ms) since then, at least one opening counted, the alert enabled, and no
        // earlier showing. For example, with a first entry at time T, an opening at T+19h shows
        // nothing, while one at T+21h shows the prompt.
        if(!Settings.isPremiumVersion(this)
                && Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0)!=0
                && System.currentTimeMillis() - Settings.getPrefs(this).getLong(APP_FIRST_ENTER_TIME, 0)>TimeUnit.HOURS.toMillis(20)
                && Settings.getPrefs(this).getInt(APP_OPEN_TIME, 0)>0
                && isRateUsAlertEnabled()
                && !Settings.getPrefs(this).getBoolean(RATE_US_SHOWN, false)){
            
            rateUs();
            // The flag is stored right after the prompt, so later launches fail the last condition
            // and the prompt appears at most once.
            Settings.getPrefs(this).edit().putBoolean(RATE_US_SHOWN, true).apply();
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // The icon is refreshed here as well as in initViews because SettingsActivity is started
        // without finishing this screen. On return the sound state may have changed while only
        // onResume runs.
        refreshMusicButton();
        
        // Checked on every resume, so the logo changes in either direction when the month changes.
        checkChristmas();
    }
    
    @Override
    protected void onPause(){
        super.onPause();

    }
    
    /**
     * These overrides supply layout ids to EasyMainActivity; this class attaches no listeners to
     * the shop, share, Facebook or other-apps buttons.
     */
    @Override
    protected int getShopButtonID(){
        return R.id.main_shop_button;
    }
    @Override
    protected int getShareButtonID(){
        return R.id.button_share;
    }
    
    @Override
    protected int getFacebookLikeButtonID(){
        return R.id.button_facebook;
    }
    
    @Override
    protected int getOtherAppsButtonID(){
        return R.id.button_ourapps;
    }
    
    /**
     * The preferences are cached on first use. isWinterComming shares the same prefs field and
     * lazy setup.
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
        
        // Only stored indices 0 to 2 select a loop. For example, 0 gives gameloop1, and any other
        // value makes the lookup throw.
        return tabM[m];
    }
    
    private void initViews() {
        Button button;
        // The font is loaded for every locale but applied only when the locale string does not
        // contain "ru".
        font = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
        
        boolean ru = getResources().getConfiguration().locale.toString()
                .contains("ru");
        button = (Button)findViewById(R.id.button_start);
        button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Mode selection replaces this menu: stop_sound is cleared and the menu is
                // finished.
                startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
                stop_sound = false;
                finish();
            }
        });
        if (!ru) {
            button.setTypeface(font);
        }
        // The share button and, further down, the other-apps button only get the font here. Their
        // ids reach the base class through the getters above.
        if (!ru) {
            button = (Button)findViewById(R.id.button_share);
            button.setTypeface(font);
        }
        button = (Button)findViewById(R.id.button_config);
        button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // This screen is not finished here, so back from settings returns to it and
                // onResume runs again.
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                stop_sound = false;
            }
        });
        if (!ru) {
            button.setTypeface(font);
        }
        button = (Button)findViewById(R.id.button_about);
        button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showAboutUs();
            }
        });
        
        if (!ru) {
            button.setTypeface(font);
        }
        if (!ru) {
            button = (Button)findViewById(R.id.button_ourapps);
            button.setTypeface(font);
        }
        
        music_button = findViewById(R.id.button_main_sound); 
        music_button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The combined state counts as on if either background or effect sound is on, and
                // both are then set to the opposite. For example, background on with effects off
                // reads as on, so both are switched off, and the next press switches both on.
                boolean currentState=Settings.isSoundBGOn(getApplicationContext())||Settings.isSoundFXOn(getApplicationContext());
                // The current track id is passed with the background setting so Settings gets the
                // loop for the selected melody.
                Settings.setSoundBGOn(getApplicationContext(), !currentState, getBackgroundSoundID());
                Settings.setSoundFXOn(getApplicationContext(), !currentState);
                refreshMusicButton();
            }
        });
        
        
        
        // Called once here so the icon matches the stored state before any click or resume.
        refreshMusicButton();
    }
    
    private void refreshMusicButton() {
        // The on icon is shown when at least one of the two sound flags is on; otherwise the off
        // icon is shown.
        music_button.setBackgroundResource(Settings.isSoundBGOn(getApplicationContext())||Settings.isSoundFXOn(getApplicationContext())?R.drawable.button_music_on_selector:R.drawable.button_music_off_selector);   
        
    }
    @Override
    protected boolean hideBannerOffline(){
        return true;
    }
    
    @Override
    protected boolean showBackPressAgainMessage(){
        return true;
    }
    
    /**
     * Builds a fullscreen dialog with a transparent window background, so only the alert_aboutus
     * layout is visible.
     */
    protected void showAboutUs(){
        final Dialog dialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.alert_aboutus);
            
            try{
                PackageInfo pInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                
                // The version line is the version label, the package versionName, a dot, and the
                // applib_version integer. For example, versionName "1.58" and integer 3 give the
                // label followed by "1.58.3".
                String ver_infos = getString(R.string.applib_version_nr)
                        + " " + pInfo.versionName + "."
                        + getResources().getInteger(R.integer.applib_version);
                
                ((TextView)dialog.findViewById(R.id.about_version))
                        .setText(ver_infos);
            }
            catch(PackageManager.NameNotFoundException e1){
                // If the package lookup fails, the version view keeps its layout text and the
                // dialog is still shown.
                e1.printStackTrace();
            }
            
            TextView close = (TextView)dialog
                    .findViewById(R.id.about_us_close);
            close.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0){
                    dialog.dismiss();
                }
            });
            
            dialog.findViewById(R.id.about_email_exa).setOnClickListener(
                    new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v){
                            // The mail body starts with two empty lines, then a dashed line and
                            // the app, Android version and device model lines.
                            String dash_line = "--------------------------------------------------";
                            String app_info = "App: "
                                    + getString(R.string.app_name);
                            String android_info = "Version: "
                                    + Build.VERSION.RELEASE;
                            String model_info = "Model: " + Build.MODEL;
                            
                            try{
                                PackageInfo pInfo = getPackageManager()
                                        .getPackageInfo(getPackageName(), 0);
                                
                                // The app version is appended only when the lookup succeeds. On
                                // failure the line stays "App: " plus the app name, and the mail
                                // is still sent.
                                app_info += " v." + pInfo.versionName;
                            }
                            catch(Exception e2){
                                
                            }
                            final Intent emailIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/html");
                            // The recipient comes from the mail_addr string resource and the
                            // subject is the app name.
                            emailIntent.putExtra(
                                    android.content.Intent.EXTRA_EMAIL,
                                    new String[] { getResources().getString(
                                            R.string.mail_addr) });
                            emailIntent.putExtra(
                                    android.content.Intent.EXTRA_SUBJECT,
                                    getString(R.string.app_name));
                            emailIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    "\n\n" + dash_line + "\n" + app_info
                                            + "\n" + android_info + "\n"
                                            + model_info);
                            // The user chooses a mail app from a chooser whose title is empty.
                            startActivity(Intent.createChooser(emailIntent, ""));
                            
                        }
                    });
            
            dialog.show();
        }
    
    /**
     * Both branches set the logo and the snow visibility, so leaving December puts the normal logo
     * back on the next resume.
     */
    private void checkChristmas(){
        
        if(isWinterComming()){
            ((ImageView)findViewById(R.id.layout_main_logo)).setImageResource(R.drawable.logo_christmas);
            findViewById(R.id.image_snow).setVisibility(View.VISIBLE);
        }else{
            ((ImageView)findViewById(R.id.layout_main_logo)).setImageResource(R.drawable.logo);
            findViewById(R.id.image_snow).setVisibility(View.INVISIBLE);
        }
    }
    
    private boolean isWinterComming(){
        // Calendar.MONTH is zero-based, so it is compared with the DECEMBER constant rather than
        // 12. Every other month returns false without touching preferences.
        if (Calendar.getInstance().get(Calendar.MONTH) != Calendar.DECEMBER) {
            return false;
        }
        
        if(prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        
        // An absent key counts as true, so the decoration is shown for all of December unless
        // false has been stored.
        return prefs.getBoolean(WINTER, true);
    }
}

/*
 * Builds the settings screen: it reads the stored options, shows them in checkboxes and a melody
 * spinner, and writes each change back as soon as the user makes it. Sound and analytics flags go
 * through the shared Settings helper, while the melody, popup and winter flags live in the default
 * SharedPreferences, held in one lazily cached prefs field that all their getters and setters
 * share. A confirmation panel stands between the reset button and clearing the scores. A sequence
 * of gestures, tracked in the gesture field, sets a cheat trigger.
 */
package com.rennenia.memorycars.activityhelper;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorycars.R;
import com.rennenia.memorycars.db.Scores;

import java.util.ArrayList;
import java.util.Calendar;

public class SettingsActivityBase extends ParentActivity implements IBackgroundSoundActivity {
	
	/**
	 * Both flags come from the locale string; when isRussian is true the custom font is not
	 * applied, so that text keeps the default typeface.
	 */
	private boolean isRussian;
	private boolean isSpanish;
	private Typeface font;

	/**
	 * Step reached in the gesture sequence: 1 after a long press, 2 after a rightward scroll, 3
	 * after a tap and 4 after a leftward scroll. A long press at any step other than 4 restarts
	 * the sequence at 1.
	 */
	protected int gesture;
	private GestureDetector gestureScanner;
	private View helpToast;
	private CheckBox winterCheck;
	private Spinner spinnerMelody;
	/**
	 * Null until the first preference getter or setter runs, which then fills it for all later
	 * calls.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Keys for the values this screen stores itself in the default SharedPreferences rather than
	 * through Settings.
	 */
	private String MELODY = "MELODY_ID";
	private static String POPUP_ENABLED = "popup_enabled";
	private static String WINTER = "WINTER_IS_COMMING";
	private CheckBox checkPopup;
	CheckBox checkMusic;
    CheckBox checkSoundFX;
    CheckBox checkAnalytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because every findViewById there depends on it.
		setContentView(R.layout.activity_config);
        initViews();
        initGestures();
        checkChristmas();
    }
	
	@Override
	protected boolean hideBannerOffline(){
		return true;
	}
	
    private void initViews(){
    	isRussian = this.getResources().getConfiguration().locale.toString().contains("ru");
    	isSpanish = this.getResources().getConfiguration().locale.toString().contains("es");
    	font=Typeface.createFromAsset(getAssets(), "kabelu.TTF");

    	helpToast = findViewById(R.id.help_toast);
    	if(!isRussian)((TextView) helpToast.findViewById(R.id.toast_title)).setTypeface(font);
    	TextView askText = ((TextView) helpToast.findViewById(R.id.toast_ask));
    	if(!isRussian) askText.setTypeface(font);
    	askText.setText(R.string.toast_clear_scores);
    	
    	spinnerMelody = (Spinner)findViewById(R.id.spinnerMelody);
    	String[] arr = getResources().getStringArray(R.array.melody_names);
    	final ArrayList<String> list = new ArrayList<String>();
    	// Only the first three names are offered, one for each of the three loops in
    	// getBackgroundSoundID, so the spinner position is the stored melody index.
    	list.add(arr[0]);
    	list.add(arr[1]);
    	list.add(arr[2]);
    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
    	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerMelody.setAdapter(dataAdapter);
    	// Restores the saved index, which is 0 when nothing has been stored yet.
    	spinnerMelody.setSelection(getMelodyId());
    	spinnerMelody.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The index is saved before the restart because getBackgroundSoundID reads it back
				// from prefs. Music is restarted only when it is already on.
				setMelodyId(position);
				if(Settings.isSoundBGOn(SettingsActivityBase.this)){
					Settings.stopSoundBG();
					Settings.startSoundBGIfIsON(SettingsActivityBase.this, getBackgroundSoundID());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
    		
    	});
    	
    	Button yesButton = (Button) helpToast.findViewById(R.id.toastYes);
    	if(!isRussian) yesButton.setTypeface(font);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Scores are cleared only from this confirmation button, and then the panel is
            	// hidden again.
            	Scores.getInstance(getApplicationContext()).clearScores();
            	helpToast.setVisibility(View.INVISIBLE);
            }  
        });
        Button noButton = (Button)helpToast.findViewById(R.id.toastNo);
        if(!isRussian)noButton.setTypeface(font);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	helpToast.setVisibility(View.INVISIBLE);
            }  
        });

        checkMusic = (CheckBox)findViewById(R.id.checkBoxMusic);
        // Each checkbox is set from its stored value before its listener is attached, so this
        // first setChecked does not write the value back.
        checkMusic.setChecked(Settings.isSoundBGOn(getApplicationContext()));
        checkMusic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
 
         @Override
         public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        	 // The current melody is passed in so that turning music on plays the chosen loop.
        	 Settings.setSoundBGOn(getApplicationContext(), isChecked, getBackgroundSoundID());
         }
        });

    	checkSoundFX = (CheckBox)findViewById(R.id.checkBoxSound);
    	checkSoundFX.setChecked(Settings.isSoundFXOn(getApplicationContext()));
    	checkSoundFX.setOnCheckedChangeListener(new OnCheckedChangeListener() {
 
         @Override
         public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
             Settings.setSoundFXOn(getApplicationContext(), isChecked);
         }
        });
    	
    	checkAnalytics = (CheckBox)findViewById(R.id.analytics_toggle);
    	// Analytics counts as on when no value has been stored yet.
    	checkAnalytics.setChecked(Settings.isAnalyticsOn(getApplicationContext(),true));
    	checkAnalytics.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				Settings.setAnalyticsOn(getApplicationContext(), isChecked);
			}
    		
    	});
    	
    	checkPopup = (CheckBox)findViewById(R.id.popup_toggle);
    	checkPopup.setChecked(isPopupEnabled());
    	checkPopup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				setPopupEnabled(isChecked);
			}
    	});

        Button resetButton = (Button)findViewById(R.id.buttonReset);
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The reset button only reveals the confirmation panel.
            	helpToast.setVisibility(View.VISIBLE);
            }  
        });
        
        // This button keeps the default typeface for Spanish as well as Russian.
        if(!isRussian && !isSpanish) resetButton.setTypeface(font);
    }
    
    // Long press, scroll right, tap, scroll left, long press unlocks cheat mode.
    private void initGestures(){    
        gestureScanner =  new GestureDetector(SettingsActivityBase.this, new GestureDetector.OnGestureListener (){
        	
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Only a long press that completes the sequence sets the trigger, and it then resets
			// the counter to 0.
			if(gesture == 4){
				Settings.setCountingTriggerOn(getApplicationContext(), GameActivityBase.CHEAT_MODE_TRIGGER, true);
				Toast toast = Toast.makeText(getApplicationContext(), "Cheat Mode", Toast.LENGTH_LONG);
				toast.show();
				gesture = 0;
			}else gesture = 1;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// distanceX is the previous x minus the current x, so a negative value is a rightward
			// move. The 10-pixel margin ignores small jitter, and a scroll in the wrong direction
			// leaves the step unchanged.
			if(gesture == 1 && distanceX < -10) gesture = 2;
			else if(gesture == 3 && distanceX > 10) gesture = 4;
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(gesture == 2) gesture = 3;
			return true;
		}});
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// The sound flags are re-read after the parent handles the item. Because the listeners are
    	// already attached, a box that changes state here calls Settings again with the value just
    	// read.
    	boolean handled = super.onMenuItemSelected(featureId, item);
    	checkMusic.setChecked(Settings.isSoundBGOn(getApplicationContext()));
    	checkSoundFX.setChecked(Settings.isSoundFXOn(getApplicationContext()));
    	return handled;
    }
    
    @Override
    public void onBackPressed() {
		stop_sound = false;
    	super.onBackPressed();
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent me) {		
		// Every touch on the activity is routed to the detector, whose result becomes this
		// method's return value.
		return gestureScanner.onTouchEvent(me);
	}
    
	@Override
	public int getBackgroundSoundID() {
		// Maps the stored index to a loop: for example, 0 gives gameloop1 and 2 gives gameloop3.
		// An index outside 0 to 2 would throw ArrayIndexOutOfBoundsException.
		int id = getMelodyId();
		int[] ids = new int[]{R.raw.gameloop1, R.raw.gameloop2, R.raw.gameloop3};
		return ids[id];
	}

	/**
	 * The toggle is wired only in December. updateChristmasTheme still runs every time, so the
	 * plain logo is set outside December.
	 */
	private void checkChristmas() {
		// The toggle is shown only in December.
		if(Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER){
			findViewById(R.id.winter_settings).setVisibility(View.VISIBLE);
			winterCheck = (CheckBox)findViewById(R.id.christmas_toggle);
			winterCheck.setChecked(isWinterComming());
			winterCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						setWinterComming(isChecked);
						updateChristmasTheme();
				}
			});
		}
		updateChristmasTheme();		
	}

	private void updateChristmasTheme() {
		// The winter flag defaults to true, so December shows the festive logo and snow until the
		// user turns it off.
		if(Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER && isWinterComming()){
			((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.logo_christmas);
			findViewById(R.id.image_snow).setVisibility(View.VISIBLE);
		}else{
			((ImageView)findViewById(R.id.imageViewLogo)).setImageResource(R.drawable.logo);
			findViewById(R.id.image_snow).setVisibility(View.INVISIBLE);	
		}
	}
	
	private boolean isWinterComming(){
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return prefs.getBoolean(WINTER, true);
	}
	
	private void setWinterComming(boolean winter){
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		Editor editor = prefs.edit();
		editor.putBoolean(WINTER, winter);
		// commit writes synchronously, so the value is already stored when later code reads it.
		editor.commit();
	}
	
	private int getMelodyId(){
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		// Default 0 selects the first melody.
		return prefs.getInt(MELODY, 0);
	}

	private void setMelodyId(int melody){
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		Editor editor = prefs.edit();
		editor.putInt(MELODY, melody);
		editor.commit();
	}

	private boolean isPopupEnabled(){
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return prefs.getBoolean(POPUP_ENABLED, true);
	}
	
	private void setPopupEnabled(boolean enabled){
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		Editor editor = prefs.edit();
		editor.putBoolean(POPUP_ENABLED, enabled);
		editor.commit();
	}
}

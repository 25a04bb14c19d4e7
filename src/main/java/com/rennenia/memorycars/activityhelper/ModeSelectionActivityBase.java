/*
 * Screen where the player picks a game mode and then a board size. Scores come from the Scores
 * singleton and level names from the shared Game singleton, which is cleared on entry. A
 * ViewFlipper holds the mode list as child 0 and a level grid as child 1. Single and multi mode
 * flip to the grid, while challenge starts a game at once. Starting a game stores the mode and
 * size on the shared Game, resets the "saved_state" preference, launches GameActivity and finishes
 * this screen. Best scores are shown only in single mode, with scores[0] in the score label next
 * to the mode list and level i using scores[i + 1].
 */
package com.rennenia.memorycars.activityhelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.memorycars.R;
import com.rennenia.memorycars.activity.GameActivity;
import com.rennenia.memorycars.activity.HelpActivity;
import com.rennenia.memorycars.activity.MainActivity;
import com.rennenia.memorycars.db.Scores;
import com.rennenia.memorycars.logic.Game;

import java.lang.reflect.Field;
import java.util.Calendar;

public class ModeSelectionActivityBase extends ParentActivity implements IBackgroundSoundActivity{

    /**
     * Child 0 is the mode list and child 1 is the level grid, as onBackPressed relies on.
     */
    ViewFlipper flipper;
    /**
     * Index 0 feeds the textScore label, and index i + 1 holds the best score for grid level i.
     * The large 10x10 level, which is size 9, uses index 10.
     */
    private int [] scores;
    /**
     * Sized to the number of levels in initViews. The adapter fills an entry only for views it
     * creates while mode is 0.
     */
    private TextView [] hi_scores;
    private String []levels;
    
    private String MELODY = "MELODY_ID";
    
    /**
     * 0 means single and 1 means multi, as set by the mode buttons. The adapter reads it when it
     * creates a cell, to decide whether to show best scores.
     */
    private byte mode = 0;
    private Typeface font;
    private Game game_handler;
    
    private SharedPreferences prefs;
    boolean ru;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_selection);
        scores = Scores.getInstance(getApplicationContext()).getScores();
        // Game is a shared singleton. The level names are read before clear() is called, and the
        // mode and size set later in this activity are stored on it.
        game_handler = Game.getInstance();
        levels= game_handler.getLevels();
        game_handler.clear();
        initViews();
    }
    @Override
    protected boolean hideBannerOffline(){
        return true;
    }
    
    @Override
    public void onBackPressed(){
        // On the level grid, back returns to the mode list. On the mode list, back opens the main
        // menu and finishes this screen.
        if(flipper.getDisplayedChild() == 1){
            flipper.showPrevious();
        }
        else{
            stop_sound = false;
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    
    }
    
    private void initViews(){
        ru = getResources().getConfiguration().locale.toString().contains("ru") ;
        
        font = Typeface.createFromAsset(getAssets(),"kabelu.TTF");
        
        flipper = (ViewFlipper)findViewById(R.id.mode_selection_flipper);
        Button button = (Button)findViewById(R.id.layout_mode_list_singleButton);
        button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Single mode shows the large-level score text before flipping to the grid.
                game_handler.setGameMode((byte)0);
                mode = 0;
                findViewById(R.id.large_level_text).setVisibility(View.VISIBLE);
                flipper.showNext();
            
            }
            
        });
        if(!ru){
            button.setTypeface(font);
        }
        TextView text = (TextView)findViewById(R.id.textScore);
        if(!ru){
            text.setTypeface(font);
        }
        // For example, scores[0] = 120 gives "HI: 120 ".
        text.setText("HI: "+scores[0]+" ");
        
        hi_scores = new TextView[levels.length];
        button = (Button)findViewById(R.id.button_help);
        button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                stop_sound = false;
                finish();
            }
            
        });
        if (!ru) {
            button.setTypeface(font);
        }
        
        button = (Button)findViewById(R.id.layout_mode_list_multiButton);
        button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                game_handler.setGameMode((byte)1);
                mode = 1;
                // Multi mode hides the large-level score text, so no best score is shown for the
                // 10x10 button.
                findViewById(R.id.large_level_text).setVisibility(View.INVISIBLE);
                flipper.showNext();
            
            }
            
        });
        if(!ru){
            button.setTypeface(font);
        }
        button = (Button)findViewById(R.id.layout_mode_list_challengeButton);
        button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                game_handler.setGameMode((byte)2);
                // Challenge skips the level grid and starts with size index 0.
                startGame(0);
            }
        });
        if(!ru){
            button.setTypeface(font);
        }
        GridView grid = (GridView)findViewById(R.id.level_select_grid);
        grid.setAdapter(new GridViewAdapter());
        
        // Only large or extra-large screens get the extra 10x10 button. It starts size index 9,
        // one past the grid, and its best score is scores[10].
        if(largeScreen()){
            button = (Button)findViewById(R.id.large_level_button);
            
            if(!ru){
                button.setTypeface(font);
            }
            button.setText("10x10");
            button.setVisibility(View.VISIBLE);
            
            button.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startGame(9);
                }
            });
            
            // This runs during onCreate, while mode still holds its initial 0, so the large-level
            // score text is filled in here.
            if(mode == 0){
                text = (TextView)findViewById(R.id.large_level_text);
                if(!ru){
                    text.setTypeface(font);
                }
                text.setText("HI:"+scores[10]+" ");
            }
        }
        
        checkChristmas();
    }
    
    private void startGame(int lvl){
        
        // The flag is cleared with commit, which writes synchronously, so it is stored before the
        // launch. startActivity returns before GameActivity is created, so setGameSize below still
        // takes effect before the new screen starts.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("saved_state", false).commit();
        startActivity(new Intent(getApplicationContext(), GameActivity.class));
        stop_sound = false;
        game_handler.setGameSize(lvl);
        finish();
    }
    
    /**
     * Reads Configuration.screenLayout by reflection and masks out the size bits; large and
     * extra-large count as large. Any reflection failure makes the method return false.
     */
    private boolean largeScreen(){
        Configuration conf = getResources().getConfiguration();
        
        try{
            Field field = conf.getClass().getDeclaredField("screenLayout");
            int size = field.getInt(conf) & Configuration.SCREENLAYOUT_SIZE_MASK;
            if(size == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || size== Configuration.SCREENLAYOUT_SIZE_XLARGE){
                return true;
            }
            else{
                return false;
            }
        }
        catch(Exception e){
            return false;
        }
        
    }
    /**
     * One grid cell per level name, with the position in the list as the item id.
     */
    class GridViewAdapter extends BaseAdapter{
        
        @Override
        public int getCount(){
            
            return levels.length;
        }
        
        @Override
        public Object getItem(int index){
            
            return levels[index];
        }
        
        @Override
        public long getItemId(int position){
            
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            
            View view = getLayoutInflater().inflate(
                    R.layout.layout_element_level, null);
            Button button = ((Button)view.findViewById(R.id.levelButton));
            button.setText(levels[position]);
            if(!ru){
                button.setTypeface(font);
            }
            button.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The grid position is the size index passed to the game, so the first cell
                    // starts size 0.
                    startGame(position);
                }
            });
            
            // Cells created in single mode show the best score for the next scores index. For
            // example, position 0 shows scores[1] and position 3 shows scores[4]. Cells created in
            // multi mode leave the score view as inflated.
            if(mode == 0){
                hi_scores[position] = ((TextView)view
                        .findViewById(R.id.textSCORE));
                if(!ru){
                    hi_scores[position].setTypeface(font);
                }
                hi_scores[position].setText("HI:"
                        + scores[position + 1] + " ");
            }
            return view;
        }
        
    }
    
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
        
        // Only stored indices 0 to 2 select a loop. For example, 1 gives gameloop2, and any other
        // value makes the lookup throw.
        return tabM[m];
    }

    
    private static String WINTER= "WINTER_IS_COMMING";
    
    /**
     * Runs once from initViews and only switches to the Christmas logo and snow. Outside December
     * the layout's own logo and snow settings stay unchanged.
     */
    private void checkChristmas(){
        
        if(isWinterComming()){
            ((ImageView)findViewById(R.id.layout_main_logo)).setImageResource(R.drawable.logo_christmas);
            findViewById(R.id.image_snow).setVisibility(View.VISIBLE);
        }
    }
    
    private boolean isWinterComming(){
        // Calendar.MONTH is zero-based, so it is compared with the DECEMBER constant.
        if (Calendar.getInstance().get(Calendar.MONTH) != Calendar.DECEMBER) {
            return false;
        }
        
        if(prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        
        // An absent key counts as true, matching the same check in MainActivityBase.
        return prefs.getBoolean(WINTER, true);
    }

}

/*
 * Runs one round of a card-matching game on screen. It builds a grid of card image views from the
 * board held by a Game object, passes taps to that object, and reacts to its listener callbacks by
 * opening and removing cards, updating score labels and showing result overlays. An inner MyTimer
 * counts down. Its TimerTask refreshes the time label on the UI thread every 100 ms and ends or
 * penalises timed rounds. onPause packs the game into default shared preferences. onCreate unpacks
 * it when the SAVE_STATE flag is set and rebuilds Game, timer and board. The mode byte switches
 * labels, scoring and buttons between single, two-player and ladder play.
 */
package com.rennenia.memorycars.activityhelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.IBackgroundSoundActivity;
import com.rennenia.applib.activity.ParentActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.memorycars.R;
import com.rennenia.memorycars.activity.GameActivity;
import com.rennenia.memorycars.activity.ModeSelectionActivity;
import com.rennenia.memorycars.db.Scores;
import com.rennenia.memorycars.logic.Game;
import com.google.android.gms.ads.AdListener;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity class handling playing single memory game instance.
 */
public class GameActivityBase extends ParentActivity implements IBackgroundSoundActivity, Game.GameListener {
	/**
	 * Preference key passed to Settings.countingTrigger in onResume; when that reports true, the
	 * trigger is switched off and every card is opened.
	 */
	public static final String CHEAT_MODE_TRIGGER = "cheatModeTriggerr";
	/**
	 * Milliseconds used twice: the delay before a matched pair is removed, and the remaining-time
	 * threshold below which the timer task treats the clock as run out.
	 */
	private static final int OPEN_TIME = 300;


	/**
	 * Default shared preferences, holding both the saved-state flag and the packed snapshot
	 * written by saveGameState.
	 */
	private SharedPreferences save_state = null;
	/**
	 * SAVE_STATE is the boolean flag marking a waiting snapshot. BOARD and BOARD_PART2 hold
	 * bitmasks of cards not yet removed. GAME holds the packed status int, P1 and P2 the points,
	 * and TIME the remaining milliseconds. C_ID plus a card index holds that card's image id.
	 */
	private static final String SAVE_STATE = "saved_state";
	private static final String SAVE_STATE_BOARD = "save_state_board";
	private static final String SAVE_STATE_BOARD_PART2 = "save_state_board_part2";
	private static final String SAVE_STATE_GAME = "save_state_game";
	private static final String SAVE_STATE_P2 = "save_state_player2";
	private static final String SAVE_STATE_P1 = "save_state_player1";
	private static final String SAVE_STATE_TIME = "save_state_time";
	private static final String SAVE_STATE_C_ID = "save_state_idCard_";

	/**
	 * Created on the UI thread in onCreate, so runnables posted to it, such as delayed pair
	 * removal, run on that thread.
	 */
	private Handler ui_handler;
	private MyTimer timer;

	/**
	 * Holds two sound effects; attentionPoolLoaded turns true when any sample reports loading
	 * done, and play calls are skipped until then.
	 */
	private SoundPool attentionPool;
	private int attentionID;
	private int cardOpenID;
	protected boolean attentionPoolLoaded;
	/**
	 * Static so the static MyToast.show can check it; each onCreate reassigns it.
	 */
	private static View loader;
	private static String POPUP_ENABLED = "popup_enabled";

	private View ask_layout;
	private View result_layout;
	private View pause_layout;
	private boolean level_finished;
	/**
	 * Whole-second value, negative in overtime, at which the last one-point penalty was taken in
	 * single mode. Starting at 1 keeps it from matching any negative second; it is saved in bits
	 * 17 and up of the packed state.
	 */
	private int last_minus_point = 1;
	private TextView text_left,text_right, val_left ,val_right, time;

	/**
	 * Indexed row * columns + column; each card view's id equals its index, which the tap listener
	 * uses to tell Game which card was touched.
	 */
	private Game.Card[] board;
	private Game game_handler;
	private byte mode = 0; //game mode 0 - single, 1- 2 player, 2 - ladder
	private AlphaAnimation combo_animation;
	private ImageView combo;
	private Scores scores_repo;
	private boolean win = false;
	/**
	 * Set to false before leaving by exit, restart or next level, so onPause does not write a
	 * snapshot of a game being left.
	 */
	private boolean save_the_state;
	/**
	 * True from the end of a level until the result dialog is shown; onBackPressed is ignored
	 * meanwhile.
	 */
	private boolean interstitial_started = false;
	private Typeface font;
	private String MELODY = "MELODY_ID";
	private SharedPreferences prefs;
	private int height,width;
	/**
	 * popup_checked records that the popup preference has been read once; ru and es are set from
	 * the locale in initViews and keep the default typeface on some views.
	 */
	boolean popup_checked;
	boolean ru,es,popup_enabled;
	private String[] car_names;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		// Re-enables saving for this instance; only the exit, restart and next-level paths turn it
		// off.
		save_the_state = true;
		scores_repo = Scores.getInstance(getApplicationContext());
		ui_handler = new Handler();
		timer = new MyTimer();


		loader = findViewById(R.id.loader);

		save_state = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(save_state.getBoolean(SAVE_STATE,false)){
			// Any exception while unpacking abandons the game and goes back to mode selection,
			// skipping the rest of onCreate.
			try{restoreGameState();}catch (Exception e){exitGame(); return;}
			// Clearing the flag at once keeps the same snapshot from being restored again by a
			// later start.
			save_state.edit().putBoolean(SAVE_STATE, false).commit();

			// Card views exist only after initViews, so cards restored as removed get remove()
			// called here afterwards.
			initViews();
			for(Game.Card c : board){
				if(c.isRemoved())
						c.remove();
			}
			// For a restored finished level, cards left is set to 0 or 1 so that onLevelFinish,
			// which tests cardsLeft == 0, works out the same win value and shows the result again;
			// an unfinished level opens on the pause overlay.
			if(level_finished){
				timer.stop();
				if(win)
					game_handler.setCardsLeft(0);
				else{
					game_handler.setCardsLeft(1);
				}
				onLevelFinish();
			}
			else
				pauseGame();

		}else {
			// Fresh start: uses the Game instance already prepared elsewhere and registers this
			// activity for its callbacks.
			Log.i("SAVE_STATE","No_State_to_read");
			game_handler=	Game.getInstance();
			game_handler.setGameListener(this);
			board = game_handler.getBoard();
			mode = game_handler.getGameMode();

			initViews();
            // Two-player mode has no clock; the other modes count down from the level time.
            if(mode != 1)
				timer.start(game_handler.getLevelTime());
		}

		// The hardware volume keys then control the music stream, the same stream the sound
		// effects use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		attentionPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		attentionPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				attentionPoolLoaded = true;
			}
		});
		attentionID = attentionPool.load(this, R.raw.thecorrectanswer, 1);
		cardOpenID = attentionPool.load(this, R.raw.click, 1);
		car_names = getResources().getStringArray(R.array.car_names);
	}

	@Override
	protected void showLoader() {
		if(loader != null)
			loader.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideLoader() {
		if(loader != null)
			loader.setVisibility(View.GONE);
	}

	@Override
	protected boolean hideBannerOffline() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Resume","MSG");
		save_the_state = true;
		// The trigger is read on every resume, so opening all cards can also happen partway
		// through a round.
		boolean cheat_mode_detected = Settings.countingTrigger(getApplicationContext(),CHEAT_MODE_TRIGGER,0);
		if(cheat_mode_detected){
			Log.i("Cheat MODE", "MSG");
			Settings.setCountingTriggerOn(getApplicationContext(),CHEAT_MODE_TRIGGER,false);
			openAll();
		}
		// Clears the flag whenever the screen comes back, so a snapshot written by onPause is read
		// only by an onCreate that runs before the next onResume.
		save_state.edit().putBoolean(SAVE_STATE, false).commit();
		Log.i("SAVE_STATE","State_clear_on_resume");
	}


	@Override
	protected void onPause() {
		Log.i("SAVE_STATE","save_State_on_pause");
		if(save_the_state){
			saveGameState();

		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		timer.stop();
		if(attentionPool != null)
			attentionPool.release();
		// A snapshot still flagged when the activity is destroyed is discarded by clearing its
		// flag.
		if(save_state.getBoolean(SAVE_STATE,false)){
			save_state.edit().putBoolean(SAVE_STATE, false).commit();
			Log.i("SAVE_STATE","State_clear_on_destroy");
		}
		else{
			Log.i("SAVE_STATE","no_State_to_clear_on_destroy");

		}
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		// Ignored while the loader shows or an ad is pending. A running clock leads to the pause
		// overlay. With the clock stopped, a won ladder level with levels ahead asks first, and
		// any other finished level exits.
		if(loader.getVisibility() != View.VISIBLE && !interstitial_started){
			if(! timer.isStopped())
				pauseGame();
			else{
				if ( mode == 2 && win && game_handler.hasNext()){
					ask_layout.setVisibility(View.VISIBLE);
					ask_layout.bringToFront();
				}else if(level_finished){
					exitGame();
				}
			}
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing window focus mid-round pauses the clock and covers the board.
		if(!hasFocus && ! timer.isStopped())
					pauseGame();
		super.onWindowFocusChanged(hasFocus);
	}

	private void initViews(){
		// The font is loaded from assets on each call; Russian locales keep the default typeface
		// everywhere, and Spanish ones for the ask texts and the two-player verdict.
		font = Typeface.createFromAsset(getAssets() , "kabelu.TTF");
		ru = getResources().getConfiguration().locale.toString().contains("ru");
		es = getResources().getConfiguration().locale.toString().contains("es");
		time = (TextView) findViewById(R.id.text3_1);
		if(!ru)
			time.setTypeface(font);
		// INVISIBLE rather than GONE keeps the label's space in the layout.
		time.setVisibility( mode!=1 ? View.VISIBLE : View.INVISIBLE);
		text_left = (TextView) findViewById(R.id.text1_1);
		text_right = (TextView) findViewById(R.id.text1_2);
		val_left = (TextView) findViewById(R.id.text2_1);
		val_right = (TextView) findViewById(R.id.text2_2);
		if(!ru){
			text_left.setTypeface(font);
			text_right.setTypeface(font);
			val_left.setTypeface(font);
			val_right.setTypeface(font);

		}
		if(!ru)
			((TextView)findViewById(R.id.text_game_paused)).setTypeface(font);

		pause_layout = findViewById(R.id.game_board_pause_toast);
		result_layout = findViewById(R.id.game_result_toast);
		ask_layout = findViewById(R.id.game_ask_toast);
		if (!ru && !es)
			((TextView)ask_layout.findViewById(R.id.toast_title)).setTypeface(font);
		if(!ru && !es)
			((TextView)ask_layout.findViewById(R.id.toast_ask)).setTypeface(font);


		Button yes_button = (Button) ask_layout.findViewById(R.id.toastYes);
		if(!ru)
			yes_button.setTypeface(font);
		yes_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes on the ask overlay: in ladder mode before the level ends, the current points
				// become the best for score slot 0 if higher; then the game exits.
				if(!level_finished && mode == 2){
					int pts = game_handler.getPlayer1Points();
					int top = scores_repo.getScore(0);
					if(top < pts)
						scores_repo.updateScore(0,pts);

				}
				pause_layout.setVisibility(View.INVISIBLE);
				exitGame();
				ask_layout.setVisibility(View.INVISIBLE);
			}
		});
		Button no_button = (Button) ask_layout.findViewById(R.id.toastNo);
		if(!ru)
			no_button.setTypeface(font);
		no_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ask_layout.setVisibility(View.INVISIBLE);
			}
		});

		// On a won ladder level with more levels ahead, exiting first shows the ask overlay, whose
		// yes button exits; otherwise it leaves at once.
		findViewById(R.id.button_result_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mode == 2 && win && game_handler.hasNext()){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ask_layout.setVisibility(View.VISIBLE);
							ask_layout.bringToFront();
						}
					});

			}else
					exitGame();
			}
		});

		Button restart_button = (Button) findViewById(R.id.button_result_reverse);
		restart_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside a won ladder level, Game restarts the level and a new GameActivity is
				// launched. save_the_state is false so this finishing instance writes no snapshot.
				if( mode == 2 && win ){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ask_layout.setVisibility(View.VISIBLE);
							ask_layout.bringToFront();
						}
					});
				}else{
					game_handler.restartLevel();
					save_the_state = false;
					startActivity(new Intent(getApplicationContext(),GameActivity.class));
					stop_sound = false;
					finish();
				}
			}
		});
		// Restart is never offered in ladder mode.
		restart_button.setVisibility( mode==2 ? View.INVISIBLE : View.VISIBLE);

		findViewById(R.id.button_result_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// nextLevel gets true in single and two-player modes and false in ladder mode; the
				// relaunch follows the same no-snapshot pattern as restart.
				game_handler.nextLevel(mode!=2);
				save_the_state = false;
				startActivity(new Intent(getApplicationContext(), GameActivity.class));
				stop_sound = false;
				finish();
			}
		});

		Button resume_button = (Button) findViewById(R.id.toastResume);
		resume_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumeGame();
			}
		});
		if(!ru)
			resume_button.setTypeface(font);
		Button exit_button = (Button) findViewById(R.id.toastExit);
		exit_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exit from the pause overlay: ladder mode asks first. Single mode stores the
				// current points as the level's best if higher before exiting; two-player exits
				// directly.
				if( mode==2){
					ask_layout.setVisibility(View.VISIBLE);
				}else{
					if(mode==0 && !level_finished ){
						int pts = game_handler.getPlayer1Points();
						int lvl = game_handler.getCurrentLevel();
						int top = scores_repo.getScore(lvl);
						if( top < pts )
							scores_repo.updateScore(lvl,pts);
					}
					exitGame();

				}
			}
		});
		if(!ru)
			exit_button.setTypeface(font);
		Resources res = getResources();
		// Alpha 1 to 1 changes nothing visible; the animation only acts as a 500 ms timer whose
		// start and end callbacks show and hide the combo image.
		combo_animation = new AlphaAnimation(1.0f,1.0f);
		combo_animation.setDuration(500);
		combo_animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				combo.setVisibility(View.VISIBLE);
				combo.invalidate();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				combo.setVisibility(View.INVISIBLE);
				combo.invalidate();
			}
		});
		// Assigned after the listener is attached; the listener reads the field only when the
		// animation runs.
		combo = (ImageView) findViewById(R.id.combo_image);
		// Single mode shows points left and cards right. Two-player shows both players with player
		// 1 in red for the first turn. Ladder swaps to cards left and points right. In restored
		// games the timer is paused, so the label shows the saved time.
		if(mode == 0){
			text_left.setText(res.getString(R.string.text_points) +" ");
			text_right.setText(res.getString(R.string.text_cards_left) + " ");
			val_left.setText(game_handler.getPlayer1Points()+" ");
			val_right.setText(game_handler.getCardsLeft()+" ");
			combo.setImageResource(R.drawable.combo);
			time.setText(timer.getTimeLeft());
			time.invalidate();

		}else if(mode == 1){
			text_left.setText(res.getString(R.string.text_player1) +" ");
			text_right.setText(res.getString(R.string.text_player2) + " ");
			val_left.setText(game_handler.getPlayer1Points()+" ");
			val_right.setText(game_handler.getPlayer2Points()+" ");
			text_left.setTextColor(Color.RED);
			val_left.setTextColor(Color.RED);
			combo.setImageResource(R.drawable.combo);

		}else{
			text_left.setText(res.getString(R.string.text_cards_left) +" ");
			text_right.setText(res.getString(R.string.text_points) + " ");
			val_left.setText(game_handler.getCardsLeft()+" ");
			val_right.setText(game_handler.getPlayer1Points()+" ");
			combo.setImageResource(R.drawable.combo_2);
			time.setText(timer.getTimeLeft());
			time.invalidate();
		}

		// Needs game_handler and board set, which both onCreate branches do before initViews.
		createBoard();
	}

	/**
	 * Reads the popup preference (default true) on the first call only and returns the cached
	 * value afterwards.
	 */
	private boolean isPopupEnabled(){
		boolean res;
		if (popup_checked)
			res = popup_enabled;
		else {
			if(prefs==null)
				prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			popup_checked = true;
			res = prefs.getBoolean(POPUP_ENABLED, true);
			popup_enabled = res;
		}
		return res;
	}

	/**
	 * The overlay is shown even when the clock was not running, as in two-player mode.
	 */
	private void pauseGame(){
		if(timer.isRunning())
			timer.pause();

		pause_layout.setVisibility(View.VISIBLE);

	}

	private void resumeGame(){
		if(timer.isPaused())
			timer.resume();

		pause_layout.setVisibility(View.INVISIBLE);
	}
	private void stopGame(){
		if(timer.isRunning())
			timer.stop();
	}

	/**
	 * Stops the clock, clears Game, disables saving and returns to mode selection; used by every
	 * path that abandons the round.
	 */
	private void exitGame(){
		timer.stop();
		if(game_handler != null)
			game_handler.clear();
		save_the_state = false;
		startActivity(new Intent(getApplicationContext(), ModeSelectionActivity.class));
		stop_sound=false;
		finish();
	}

	/**
	 * Cells share the screen width minus 20 px and 68% of its height. Example: 480x800 with 4
	 * columns and 5 rows gives width 460/4=115 and height 544/5=108. With 20 cards (<35), 115*65 >
	 * 108*50, so the cell is too wide for 1:1.3 and width becomes (int)(108*0.7692308)=83.
	 */
	private void createBoard(){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int rows  = game_handler.getRows();
		int cols = game_handler.getColumns();
		if(rows>0 && cols > 0){
			width = (displaymetrics.widthPixels- 20) /cols;
			height = (int) (displaymetrics.heightPixels * 0.68f) / rows;

			// The test width*65 > height*50 compares width/height with 1/1.3. Boards of 35 or more
			// cards keep the unadjusted cell size.
			if(rows*cols < 35){
				if(width*65 > height*50)
					width = (int) (height * 0.7692308f);
				else
					height = (int) (width * 1.3f);
			}
			TableLayout tl = (TableLayout) findViewById(R.id.game_board_grid);
			for(int i = 0 ; i < rows ;i++)
				tl.addView(createRow(i,rows,cols));
		}
	}

	/**
	 * Card indices run row by row, so row y holds y*cols through y*cols+cols-1.
	 */
	private TableRow createRow(int y , int rows, int cols){
		TableRow row = new TableRow(this);
		row.setHorizontalGravity(Gravity.CENTER);
		int x;
		for(x = 0; x < cols; x++) {
			View temp = createCard(y * cols + x);
			row.addView(temp);
			// Layout params exist only after addView, so the size is set after adding the view to
			// the row.
			temp.getLayoutParams().height = height;
			temp.getLayoutParams().width = width;


		}
		return  row;
	}

	private View createCard(int id){
		board[id].view = new ImageView(this);
		board[id].view.setBackgroundResource(R.drawable.card);
		board[id].view.setId(id);
		board[id].view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A timer never started counts as running, since neither stopped nor paused is
				// set, so taps work in two-player mode; a paused or stopped clock blocks them.
				if (timer.isRunning())
					game_handler.touchedCard(v.getId());
			}
		});
		return board[id].view;
	}

	@Override
	public void onCardOpen(int card_id) {
		board[card_id].open();
		if(attentionPoolLoaded && Settings.isSoundFXOn(getApplicationContext()))
			attentionPool.play(cardOpenID, 1, 1, 1, 0, 1.0f);
	}

	@Override
	public void onCardClose(int card_id, boolean immediately) {
		board[card_id].close(immediately);
	}

	/**
	 * The second card of a pair is opened here with its click. The correct-answer sound follows,
	 * and both cards are removed OPEN_TIME ms later so the match is briefly visible.
	 */
	@Override
	public void onPairCorrect(final int first_card_id, final int second_card_id) {
		onCardOpen(second_card_id);
		if(attentionPoolLoaded && Settings.isSoundFXOn(getApplicationContext()))
			attentionPool.play(attentionID, 1, 1, 1, 0, 1.0f);

		ui_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				board[first_card_id].remove();
				board[second_card_id].remove();
				}
		},OPEN_TIME);
	}

	/**
	 * Only ladder mode turns the bonus into time: delta ms are added to the end time and the label
	 * updated at once. The combo image flashes in every mode.
	 */
	@Override
	public void onBonus(int delta) {
		if(mode==2){
			timer.changeTimeMillis(delta);
			time.setText(timer.getTimeLeft());
			time.invalidate();
		}
		combo.startAnimation(combo_animation);
	}

	/**
	 * In two-player mode, turn false highlights player 1 in red and true player 2. The ladder
	 * branch also covers any mode value other than 0 and 1.
	 */
	@Override
	public void onPointsChange(int p1_pts, int p2_pts,boolean turn,int cards_left) {
		if(mode==1){
			if(!turn){
				text_left.setTextColor(Color.RED);
				val_left.setTextColor(Color.RED);
				text_right.setTextColor(Color.BLACK);
				val_right.setTextColor(Color.BLACK);
			}else{
				text_left.setTextColor(Color.BLACK);
				val_left.setTextColor(Color.BLACK);
				text_right.setTextColor(Color.RED);
				val_right.setTextColor(Color.RED);
			}
			val_left.setText(p1_pts+" ");
			val_right.setText(p2_pts+" ");

		}
		else if (mode==0){
			val_left.setText(p1_pts+" ");
			val_right.setText(cards_left+" ");
		}else {
			val_right.setText(p1_pts+" ");
			val_left.setText(cards_left+" ");
		}

	}

	@Override
	public void onLevelFinish() {
		level_finished = true;
		stopGame();
		// A level counts as won only when no cards remain.
		win = game_handler.getCardsLeft() == 0;
		// Blocks the back button until the result dialog is on screen.
		interstitial_started = true;
		MyToast.cancel();
		Handler handler = new Handler();
		// After 500 ms the result texts are filled. If interstitialMediation returns true, the
		// loader is shown and the dialog waits for the listener. Closing the ad or leaving the app
		// is routed into onAdFailedToLoad with -101, so each outcome shows the dialog and hides
		// the loader. A false return shows the dialog at once.
		handler.postDelayed(new Runnable() {
			public void run() {
				finishGame();
				if(interstitialMediation(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						onAdFailedToLoad(-101);
					}

					@Override
					public void onAdFailedToLoad(int i) {
						super.onAdFailedToLoad(i);
						showResultDialog();
						hideLoader();

						interstitial_started = false;
					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						onAdFailedToLoad(-101);
					}
				})) {
					showLoader();

				}else{
					showResultDialog();

					interstitial_started = false;
				}
			}
		},500);


	}
	void showResultDialog(){
		result_layout.bringToFront();
		result_layout.setVisibility(View.VISIBLE);
		result_layout.bringToFront();
	}



	private void finishGame(){
		findViewById(R.id.layout_result_back).setBackgroundResource(win ? R.drawable.level_complete : R.drawable.level_failed);
		int bonus_pts;
		Resources res = getResources();
		boolean has_next = game_handler.hasNext();
		int pts,top;
		TextView temp ;
		TextView temp1;
		TextView temp2;
		TextView temp3;
		if(!has_next){
			findViewById(R.id.button_result_next).setVisibility(View.INVISIBLE);
		}
		// Single mode adds one bonus point per whole second left, with overtime giving none.
		// Example: 12,345 ms left gives 12, and -3,000 ms gives 0. The total becomes the level's
		// best if higher.
		if(mode == 0){
			bonus_pts = timer.getTimeLeftVal()/1000;
			bonus_pts = bonus_pts > 0 ? bonus_pts : 0;
			pts= game_handler.getPlayer1Points() + bonus_pts;
			temp = (TextView) findViewById(R.id.result_text1);
			temp.setText(res.getString(R.string.text_points) + " " + pts  + " ");
			if(!ru)
				temp.setTypeface(font);
			temp1 = (TextView) findViewById(R.id.result_text3);
			temp1.setText(res.getString(R.string.text_time) + " " +timer.getTimeLeft() + " ");
			if(!ru)
				temp1.setTypeface(font);
			int lvl = game_handler.getCurrentLevel();
			top = scores_repo.getScore(lvl);
			if( top < pts )
				scores_repo.updateScore(lvl,pts);
		}else if(mode == 1){
			// Equal points show the draw text; otherwise the player with more points is named with
			// the win text.
			int p1 = game_handler.getPlayer1Points();
			int p2 = game_handler.getPlayer2Points();
			temp = (TextView) findViewById(R.id.result_text1);
			temp.setText(res.getString(R.string.text_player1) + " " + p1 + " ");
			if(!ru)
				temp.setTypeface(font);
			temp1 = (TextView) findViewById(R.id.result_text2);
			temp1.setText(res.getString(R.string.text_player2) + " " + p2 + " ");
			if(!ru)
				temp1.setTypeface(font);
			String s = (p1 == p2) ? res.getString(R.string.text_draw) : ((p1 > p2) ? res.getString(R.string.text_player1) + " " : res.getString(R.string.text_player2)+ " ") + res.getString(R.string.text_win) + " ";
			temp2 = (TextView) findViewById(R.id.result_text4);
			temp2.setText(s + " ");
			if(!ru && !es)
				temp2.setTypeface(font);
			temp2.setGravity(Gravity.CENTER_HORIZONTAL);
		}else{
			// Ladder mode also hides next on a loss. The total is checked against score slot 0.
			pts = game_handler.getPlayer1Points();
			top = scores_repo.getScore(0);
			if(!win || !has_next){
				findViewById(R.id.button_result_next).setVisibility(View.INVISIBLE);
			}
			temp = (TextView) findViewById(R.id.result_text1);
			temp.setText(res.getString(R.string.text_level)+ " " +  game_handler.getCurrentLevel() + " ");
			// With the clock stopped or paused its getters return time_left, so setting it to 0
			// makes a lost ladder level show 00:00.
			if(mode==2 && !win)
				timer.time_left = 0;
			if(!ru)
				temp.setTypeface(font);
			temp1 = (TextView) findViewById(R.id.result_text2);
			temp1.setText(res.getString(R.string.text_time) +" "+ timer.getTimeLeft() + " ");
			if(!ru)
				temp1.setTypeface(font);
			temp2 = (TextView) findViewById(R.id.result_text3);
			temp2.setText(res.getString(R.string.text_total)+ " " + pts + " ");
			if(!ru)
				temp2.setTypeface(font);
			temp3 = (TextView) findViewById(R.id.result_text4);
			temp3.setText(win && has_next ? res.getString(R.string.text_go) + " " + (game_handler.getCurrentLevel()+1) : "");
			if(!ru)
				temp3.setTypeface(font);
			// Remaining time is handed to Game, with a lost level passing 0.
			game_handler.setTimeLeft(timer.getTimeLeftVal());
			if( top < pts )
				scores_repo.updateScore(0,pts);
		}
	}

	private void openAll(){
		for(Game.Card c : board)
			c.open();
	}

	private void saveGameState(){
		SharedPreferences.Editor edit = save_state.edit();
		edit.putBoolean(SAVE_STATE,true);
		int curr = game_handler.getCurrentLevel();
		int game_state = 0;
		// Bit 0 holds win, bit 1 level_finished, bit 2 turn, bits 3-4 mode, bits 5-8 level, bits
		// 9-16 correct count and bits 17+ last_minus_point; fields are ORed, so each value is kept
		// within its range. Example: win, finished, turn false, mode 2, level 3, correct 4, mark 1
		// gives 1+2+16+96+2048+131072=133235.
		game_state = game_state | (win ? 1 : 0);
		game_state = game_state | ((level_finished ? 1 : 0) << 1);
		game_state = game_state | ((game_handler.getTurn() ? 1 : 0) << 2);
		game_state = game_state | (mode << 3);
		game_state = game_state | (curr << 5);
		game_state = game_state | (game_handler.getCorrectCnt() << 9);
		game_state = game_state | (last_minus_point << 17);
		edit.putInt(SAVE_STATE_GAME,game_state);
		edit.putInt(SAVE_STATE_P1,game_handler.getPlayer1Points());
		edit.putInt(SAVE_STATE_P2,game_handler.getPlayer2Points());
		edit.putInt(SAVE_STATE_TIME,timer.getTimeLeftVal());
		Log.i("SAVE_STATE","saving_time:"+timer.getTimeLeftVal());
		// Above level 8, two masks are written: bit i of the first is card i for i 0-62, and bit i
		// of the second is card 63+i. Otherwise one mask covers the whole board with bit i for
		// card i. Image ids are stored only for cards not removed.
		if(curr > 8 ) {
			long board_state = 0;
			long board_state_2 = 0;
			long mask = 0x1;
			int j = 63;
			for (int i = 0; i < 63; i++, mask = mask << 1, j++) {
				if (!board[i].isRemoved()) {
					board_state = board_state | mask;
					edit.putInt(SAVE_STATE_C_ID + i , board[i].getImageID());
				}
				if (j < board.length && !board[j].isRemoved()) {
					board_state_2 = board_state_2 | mask;
					edit.putInt(SAVE_STATE_C_ID + j , board[j].getImageID());
				}
			}
			edit.putLong(SAVE_STATE_BOARD, board_state);
			edit.putLong(SAVE_STATE_BOARD_PART2, board_state_2);
		}else {

			long board_state = 0;
			long mask = 1;
			for (int i = 0; i < board.length; i++, mask = mask << 1) {
				if (!board[i].isRemoved()) {
					board_state = board_state | mask;
					edit.putInt(SAVE_STATE_C_ID + i , board[i].getImageID());
				}
			}
			edit.putLong(SAVE_STATE_BOARD, board_state);
		}
		edit.commit();
	}

	private void restoreGameState(){
		int game_state = save_state.getInt(SAVE_STATE_GAME,-1);
		int p1_points  = save_state.getInt(SAVE_STATE_P1,-1);
		int p2_points = save_state.getInt(SAVE_STATE_P2,-1);
		int time = save_state.getInt(SAVE_STATE_TIME, 0);
		boolean large_screen = largeScreen();
		// Fields are taken from the top down: each is shifted out and then subtracted, so the next
		// shift sees only lower bits. 133235 gives mark 1, leaving 2163; correct 4, leaving 115;
		// level 3, leaving 19; mode 2, leaving 3; turn false; finished true, leaving 1; win true.
		// The arithmetic shift keeps a negative mark negative.
		last_minus_point = game_state >> 17;
		game_state -= last_minus_point << 17;
		int correct_cnt = game_state >> 9;
		game_state -= correct_cnt << 9;
		int curr = game_state >> 5;
		game_state -= curr << 5;
		mode = (byte) (game_state >> 3);
		game_state -= mode << 3;
		boolean turn =game_state >>2 == 1;
		game_state -= turn ? 4 : 0;
		level_finished = game_state >>1 == 1;
		game_state -= level_finished ? 2 : 0;
		win = game_state == 1;
		// Game is rebuilt from the unpacked level, correct count, turn, screen size class and both
		// point totals before the board is refilled.
		game_handler = Game.getInstance(curr,correct_cnt,turn,large_screen,p1_points,p2_points);
		game_handler.setGameMode(mode);
		game_handler.setGameListener(this);
		// The timer from onCreate is replaced. In clocked modes the new one starts from the saved
		// milliseconds and is paused at once, so labels show the saved value and the tick task
		// does nothing until resume.
		timer.stop();
		timer = new MyTimer();
		if(mode != 1) {
			timer.start(time);
			timer.pause();
		}
		Log.i("SAVE_STATE","restoring_time:"+time);
		int rows = game_handler.getRows(), cols = game_handler.getColumns();
		// The board is rebuilt from the masks with the same index layout saveGameState used.
		// Removed cards get image id 0, and each set bit adds one to the cards-left count handed
		// to setBoardState.
		board = new Game.Card[rows*cols];
		long mask = 0x1;
		int im_id,cards_left_cnt = 0;
		boolean not_removed;
		if(curr > 8) {
			long board_state = save_state.getLong(SAVE_STATE_BOARD, 0);
			long board_state_2 = save_state.getLong(SAVE_STATE_BOARD_PART2, 0);
			int j = 63;
			for (int i = 0; i < 63; i++, mask = mask << 1, j++) {
				not_removed = (board_state & mask) > 0;
				if (not_removed) {
					cards_left_cnt++;
					im_id = save_state.getInt(SAVE_STATE_C_ID + i ,0 );
				}else{
					im_id = 0;
				}
				board[i] = game_handler.new Card(im_id, not_removed);
				if (j < board.length) {
					not_removed = (board_state_2 & mask) > 0;
					if (not_removed) {
						cards_left_cnt++;
						im_id = save_state.getInt(SAVE_STATE_C_ID + j, 0);
					}else {
						im_id = 0;
					}
					board[j] = game_handler.new Card(im_id, not_removed);
				}
			}
		}else {
			long board_state = save_state.getLong(SAVE_STATE_BOARD, 0);
			for (int i = 0; i < rows*cols; i++, mask = mask << 1) {
				not_removed = (board_state & mask) > 0;
				if (not_removed) {
					cards_left_cnt++;
					im_id = save_state.getInt(SAVE_STATE_C_ID + i ,0 );
				}else{
					im_id = 0;
				}
				board[i] = game_handler.new Card(im_id, not_removed);
			}
		}
		game_handler.setBoardState(board , cards_left_cnt);
	}

	/**
	 * Reads Configuration.screenLayout by reflection and reports true only for the large and
	 * xlarge size classes; any exception leaves the result false.
	 */
	private boolean largeScreen(){
		boolean large = false;
		Configuration conf = getResources().getConfiguration();
		try {
			Field field = conf.getClass().getDeclaredField("screenLayout");
			int size = field.getInt(conf) & Configuration.SCREENLAYOUT_SIZE_MASK;
			if(size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				large = true;
		} catch (Exception e) {}
		return large;
	}

	/**
	 * Index into the three-entry melody array of getBackgroundSoundID, defaulting to 0.
	 */
	private int getMelodyId(){
		if(prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return prefs.getInt(MELODY,0);
	}
	/**
	 * Runs on the java.util.Timer thread every 100 ms and moves its work to the UI thread; nothing
	 * happens while the clock is paused or stopped.
	 */
	private class Task	extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(timer.isRunning()) {
						time.setText(timer.getTimeLeft());
						time.invalidate();
						int t_m = timer.getTimeLeftVal();
						// Below OPEN_TIME ms, ladder mode ends the level once, guarded by
						// level_finished. Single mode lets the clock run on into negative time.
						if(t_m < OPEN_TIME){
							if(mode == 2 && !level_finished){
								onLevelFinish();
							}else if( mode == 0 ){
								// Integer division truncates toward zero, so -999 ms becomes 0 and
								// costs nothing. From -10,000 to -10,999 ms, t_m is -10: the first
								// tick takes one point and stores -10, and later ticks in that
								// second skip. The next penalty comes at -20.
								t_m = t_m/1000;
								if(t_m < 0 && last_minus_point != t_m && (t_m%10 == 0) ){
									game_handler.addPlayer1Points(-1);
									last_minus_point = t_m;
								}
							}
						}
					}
				}
			});
		}
	}

	@Override
	public int getBackgroundSoundID() {
		int id = getMelodyId();
		// The stored melody index picks one of three game loops.
		int melody_IDs[] = {R.raw.gameloop1,R.raw.gameloop2,R.raw.gameloop3};
		return melody_IDs[id];
	}

	@Override
	public void onShowToast(int imageID, int textID) {
		// textID indexes the car names array loaded in onCreate.
		if(isPopupEnabled())
			MyToast.show(this,imageID,car_names[textID],false);
	}

	protected boolean interstitialMediation(AdListener listener){
		return interstitial(1, false, listener);
	}

	/**
	 * Keeps a single static Toast. Each show cancels the previous one, and nothing is shown while
	 * the loader is visible.
	 */
	public static class MyToast{
		static Toast toast;

		public static void show(Context context, int icon , String text, boolean longer){
			cancel();
			if(loader.getVisibility() != View.VISIBLE) {
				View layout = LayoutInflater.from(context).inflate(R.layout.layout_country_toast, null);
				ImageView image = (ImageView) layout.findViewById(R.id.toastFlag);
				image.setImageResource(icon);
				TextView textV = (TextView) layout.findViewById(R.id.toastCountry);
				textV.setText(text);
				toast = new Toast(context);

				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 15);
				toast.setView(layout);
				toast.show();
				// The runnable reads the static field when it runs after 1000 ms, so it cancels
				// whichever toast is current then.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						toast.cancel();
					}
				},1000);
			}
		}

		public static void cancel(){
			if(toast!=null)
				toast.cancel();
		}

	}

	/**
	 * Wall-clock countdown: end_time is absolute, and pause or stop freezes the remainder in
	 * time_left, which every getter then returns. stopped is never cleared, which is why
	 * restoreGameState builds a fresh instance.
	 */
	class MyTimer{
		private long time_left;
		private long end_time = 0;
		private Timer inside_timer = new Timer();
		private boolean started = false;
		private boolean paused = false;
		private boolean stopped = false;

		/**
		 * Only the first call on an instance takes effect; the tick task starts at once and
		 * repeats every 100 ms.
		 */
		private void start(int time_amount_millis){
			if(!started) {
				started = true;
				paused = false;
				end_time = System.currentTimeMillis() + time_amount_millis;
				inside_timer.scheduleAtFixedRate(new Task(), 0, 100);
			}
		}

		private void pause(){
			if(isStarted() && ! paused){
				this.time_left = getTimeLeftVal();
				paused = true;
				Log.i("TIMER_","pause_time_left: " + time_left);
			}
		}

		/**
		 * Unlike pause, this does not check started; it freezes the remainder and cancels the
		 * Timer's scheduled tasks.
		 */
		private void stop(){
			this.time_left = getTimeLeftVal();
			stopped = true;
			inside_timer.cancel();
			inside_timer.purge();

		}

		/**
		 * The countdown continues from the frozen remainder by placing end_time that far ahead of
		 * now.
		 */
		private void resume(){
			if(paused) {
				end_time = System.currentTimeMillis() + time_left;
				paused = false;
			}
		}
		/**
		 * Only end_time moves, so while paused the frozen remainder and the displayed time are
		 * unchanged.
		 */
		private void changeTimeMillis(int time_delta){
			end_time = end_time + time_delta;
		}
		/**
		 * Formats mm:ss, with overtime shown as negative. 125,000 ms gives 02:05, -65,000 ms gives
		 * seconds -5 and minutes -1, so -01:05, and -5,000 ms gives -00:05.
		 */
		public String getTimeLeft(){
			long time = paused || stopped ? time_left :end_time - System.currentTimeMillis();
			int seconds = (int) (time / 1000);
			int minutes = seconds / 60;
			seconds   = seconds % 60;
			String min_str , sec_str;
			sec_str = seconds > 9 ? "" + seconds : seconds >= 0 ? "0" + seconds : seconds > -10 ? "0" + seconds*-1 : ""+seconds*-1;
			min_str = minutes > 9 ? "" + minutes : minutes > 0 ? "0" + minutes : minutes == 0 && seconds >= 0 ? "0" + minutes : minutes > -10 ? "-0" + minutes*-1: ""+minutes;
			return  min_str + ":" + sec_str;
		}
		/**
		 * Milliseconds left as an int; negative in overtime.
		 */
		public int getTimeLeftVal(){
			return (paused || stopped ? (int) time_left : (int) (end_time - System.currentTimeMillis()));
		}
		public boolean isPaused(){
			return paused;
		}
		public boolean isStarted(){
			return started;
		}
		public boolean isStopped(){return stopped ;}
		/**
		 * True for a timer never started as well as a started, unpaused one.
		 */
		public boolean isRunning(){return !stopped && !paused;}

	}
}

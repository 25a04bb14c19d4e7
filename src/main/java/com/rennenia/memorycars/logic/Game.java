package com.rennenia.memorycars.logic;

import android.view.View;
import android.widget.ImageView;

import com.rennenia.memorycars.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The memory game's rules: levels, the board, points, turns and combos. There is one game for all
 * screens; the game screen draws what the listener reports.
 */
public class Game {

	public interface GameListener {
		void onCardOpen(int card_id);
		void onCardClose(int card_id, boolean immediately);
		void onPairCorrect(int first_card_id, int second_card_id);
		void onBonus(int delta);
		void onPointsChange(int p1_pts, int p2_pts, boolean turn, int cards_left);
		void onLevelFinish();
		void onShowToast(int imageID, int textID);
	}

	/**
	 * Car images, in the order of the car_names array, so a car's index is its name's index.
	 */
	private static final int[] CARS = {
			R.drawable.car_01, R.drawable.car_02, R.drawable.car_03, R.drawable.car_04,
			R.drawable.car_05, R.drawable.car_06, R.drawable.car_07, R.drawable.car_08,
			R.drawable.car_09, R.drawable.car_10, R.drawable.car_11, R.drawable.car_12,
			R.drawable.car_13, R.drawable.car_14, R.drawable.car_15, R.drawable.car_16,
			R.drawable.car_17, R.drawable.car_18, R.drawable.car_19, R.drawable.car_20,
			R.drawable.car_21, R.drawable.car_22, R.drawable.car_23, R.drawable.car_24
	};

	/**
	 * Rows and columns of sizes 0 to 9. Levels 1 to 8 hold at most 63 cards and levels 9 and 10 at
	 * most 126, as saveGameState packs them. Size 9 is the 10x10 board of large screens.
	 */
	private static final int[][] SIZES = {
			{3, 4}, {4, 4}, {4, 5}, {4, 6}, {5, 6}, {6, 6}, {6, 7}, {7, 8}, {8, 9}, {10, 10}
	};
	private static final int GRID_LEVELS = 9;
	private static final int PAIR_POINTS = 10;
	private static final int COMBO_POINTS = 5;
	private static final int COMBO_TIME = 3000;
	private static final int PAIR_TIME = 5000;
	private static final int CLOSE_TIME = 700;
	// The save format keeps the combo count in 8 bits.
	private static final int MAX_CORRECT_CNT = 255;

	private static Game instance = null;

	private GameListener listener;
	private byte mode = 0;
	private int size = 0;
	private boolean large_screen = false;
	private Card[] board;
	private int cards_left;
	private int p1_points, p2_points;
	private boolean turn;
	private int correct_cnt;
	private int time_left;
	private int open_card = -1;
	private int missed_first = -1, missed_second = -1;

	public static Game getInstance() {
		if (instance == null)
			instance = new Game();
		return instance;
	}

	/**
	 * The game set to a saved state; the caller then hands in the cards with setBoardState.
	 */
	public static Game getInstance(int level, int correct_cnt, boolean turn, boolean large_screen, int p1_points, int p2_points) {
		Game game = getInstance();
		game.size = level - 1;
		game.correct_cnt = correct_cnt;
		game.turn = turn;
		game.large_screen = large_screen;
		game.p1_points = p1_points;
		game.p2_points = p2_points;
		game.board = null;
		return game;
	}

	public void setGameListener(GameListener listener) {
		this.listener = listener;
	}

	public void setGameMode(byte mode) {
		this.mode = mode;
	}

	public byte getGameMode() {
		return mode;
	}

	public void setGameSize(int size) {
		this.size = size;
		board = null;
	}

	public String[] getLevels() {
		String[] levels = new String[GRID_LEVELS];
		for (int i = 0; i < GRID_LEVELS; i++)
			levels[i] = SIZES[i][0] + "x" + SIZES[i][1];
		return levels;
	}

	public int getCurrentLevel() {
		return size + 1;
	}

	public int getRows() {
		return SIZES[size][0];
	}

	public int getColumns() {
		return SIZES[size][1];
	}

	public boolean hasNext() {
		return getCurrentLevel() < (large_screen ? SIZES.length : GRID_LEVELS);
	}

	/**
	 * The clock's start grows with the board; the ladder adds the time carried from the level
	 * before.
	 */
	public int getLevelTime() {
		return getRows() * getColumns() / 2 * PAIR_TIME + (mode == 2 ? time_left : 0);
	}

	public void setTimeLeft(int time_left) {
		this.time_left = time_left;
	}

	public void clear() {
		p1_points = 0;
		p2_points = 0;
		turn = false;
		correct_cnt = 0;
		time_left = 0;
		board = null;
	}

	public void restartLevel() {
		clear();
	}

	/**
	 * reset starts the points again (single, two players); the ladder keeps them and the carried
	 * time.
	 */
	public void nextLevel(boolean reset) {
		size++;
		if (reset)
			clear();
		else
			board = null;
	}

	public Card[] getBoard() {
		if (board == null) {
			ArrayList<Integer> images = new ArrayList<Integer>();
			int count = getRows() * getColumns();
			for (int i = 0; i < count; i++)
				images.add(CARS[(i / 2) % CARS.length]);
			Collections.shuffle(images);
			Card[] cards = new Card[count];
			for (int i = 0; i < count; i++)
				cards[i] = new Card(images.get(i), true);
			setBoardState(cards, count);
			correct_cnt = 0;
		}
		return board;
	}

	public void setBoardState(Card[] board, int cards_left) {
		this.board = board;
		this.cards_left = cards_left;
		open_card = -1;
		missed_first = -1;
		missed_second = -1;
	}

	public void touchedCard(int id) {
		Card card = board[id];
		if (card.isRemoved() || id == open_card)
			return;
		// A missed pair that still shows is closed at once.
		if (missed_first != -1) {
			listener.onCardClose(missed_first, true);
			listener.onCardClose(missed_second, true);
			missed_first = -1;
			missed_second = -1;
		}
		if (open_card == -1) {
			open_card = id;
			listener.onCardOpen(id);
			return;
		}
		int first = open_card;
		open_card = -1;
		if (board[first].getImageID() == card.getImageID()) {
			// Marked at once, so the pair takes no touch before the screen removes it.
			board[first].removed = true;
			card.removed = true;
			cards_left -= 2;
			if (correct_cnt < MAX_CORRECT_CNT)
				correct_cnt++;
			int points = PAIR_POINTS + (correct_cnt > 1 ? COMBO_POINTS : 0);
			if (turn)
				p2_points += points;
			else
				p1_points += points;
			listener.onPairCorrect(first, id);
			listener.onShowToast(card.getImageID(), carIndex(card.getImageID()));
			if (correct_cnt > 1)
				listener.onBonus(COMBO_TIME);
			listener.onPointsChange(p1_points, p2_points, turn, cards_left);
			if (cards_left == 0)
				listener.onLevelFinish();
		} else {
			listener.onCardOpen(id);
			listener.onCardClose(first, false);
			listener.onCardClose(id, false);
			missed_first = first;
			missed_second = id;
			correct_cnt = 0;
			if (mode == 1)
				turn = !turn;
			listener.onPointsChange(p1_points, p2_points, turn, cards_left);
		}
	}

	private int carIndex(int imageID) {
		for (int i = 0; i < CARS.length; i++)
			if (CARS[i] == imageID)
				return i;
		return 0;
	}

	public void addPlayer1Points(int points) {
		p1_points += points;
		listener.onPointsChange(p1_points, p2_points, turn, cards_left);
	}

	public int getPlayer1Points() {
		return p1_points;
	}

	public int getPlayer2Points() {
		return p2_points;
	}

	public int getCardsLeft() {
		return cards_left;
	}

	public void setCardsLeft(int cards_left) {
		this.cards_left = cards_left;
	}

	/**
	 * false while player 1 moves.
	 */
	public boolean getTurn() {
		return turn;
	}

	public int getCorrectCnt() {
		return correct_cnt;
	}

	public class Card {
		public ImageView view;
		private final int image_id;
		private boolean removed;
		private final Runnable closer = new Runnable() {
			@Override
			public void run() {
				view.setBackgroundResource(R.drawable.card);
			}
		};

		public Card(int imageID, boolean notRemoved) {
			image_id = imageID;
			removed = !notRemoved;
		}

		public void open() {
			view.removeCallbacks(closer);
			view.setBackgroundResource(image_id);
		}

		/**
		 * Shows the back at once or after a short look; opening again cancels a pending close.
		 */
		public void close(boolean immediately) {
			view.removeCallbacks(closer);
			if (immediately)
				closer.run();
			else
				view.postDelayed(closer, CLOSE_TIME);
		}

		public void remove() {
			removed = true;
			view.setVisibility(View.INVISIBLE);
		}

		public boolean isRemoved() {
			return removed;
		}

		public int getImageID() {
			return image_id;
		}
	}
}

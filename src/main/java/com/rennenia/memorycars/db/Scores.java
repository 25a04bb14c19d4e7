/*
 * Stores the score for each level in a SQLite table through one shared instance returned by
 * getInstance. Creating the database and clearScores both drop and rebuild the table, then insert
 * a zero row for each level id from 0 to 10. Each read or update opens the database, works on the
 * row or rows and closes the database again.
 */
package com.rennenia.memorycars.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Scores extends SQLiteOpenHelper implements HighScoresTable{
	
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "memorygame_db";
	
	private static Scores instance = null;
	
	public static Scores getInstance(Context context) {
		if (instance != null) {
			return instance;
		} else {
			instance = new Scores(context);
			return instance;
		}
	}
	
	
	private Scores(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	    // The table is dropped first so that creating it cannot collide with an existing table.
	    db.execSQL(DELETE_SCORES);
	    db.execSQL(CREATE_TABLE_SCORES);
	    for(int i = 0; i < LEVELS_COUNT; i++){
	    	// For example, i = 3 runs "INSERT INTO Scores VALUES (3, 0);".
	    	db.execSQL(ADD_SCORE + "(" + i + ", 0);");
	    }
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void clearScores(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(DELETE_SCORES);
		db.execSQL(CREATE_TABLE_SCORES);
		for(int i = 0; i < LEVELS_COUNT; i++){
	    	db.execSQL(ADD_SCORE + "(" + i + ", 0);");
	    }
	}
	
	public int getScore(int level_id){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(SELECT_SCORE_BY_ID, new String[]{String.valueOf(level_id)});
		int score = 0;
		if(c != null){
			c.moveToFirst();
			score = c.getInt(0);
		}
		c.close();
		db.close();
		return score;
	}
	
	public int[] getScores(){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(SELECT_SCORES, new String[]{});
		int[] scores = new int[LEVELS_COUNT];
		if(c != null){
			// The array length follows the actual row count rather than LEVELS_COUNT.
			scores = new int[c.getCount()];
			c.moveToFirst();
			for(int i = 0; i < scores.length; i++){
				if(c.isAfterLast()) break;
				scores[i] = c.getInt(0);
				c.moveToNext();
			}
		}
		c.close();
		db.close();
		return scores;
	}
	
	public void updateScore(int level_id, int new_score){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues val = new ContentValues();
		val.put(COLUMN_SCORE_VALUE, new_score);
		// This only changes an existing row, and it replaces the score whether the new value is
		// higher or lower.
		db.update(TABLE_SCORES, val, COLUMN_SCORE_ID + " = ?", new String[]{String.valueOf(level_id)});
		db.close();
	}
}

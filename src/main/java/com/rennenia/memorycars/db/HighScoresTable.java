/*
 * Holds the table name, column names and SQL text for the scores table, which has one integer
 * score per level keyed by level number. LEVELS_COUNT (11) fixes the number of rows that Scores
 * builds.
 */
package com.rennenia.memorycars.db;

public interface HighScoresTable {
	public static final String TABLE_SCORES = "Scores";

	/**
	 * The statement ends before the value list, so callers append text such as "(3, 0);".
	 */
	public static final String ADD_SCORE = "INSERT INTO " + TABLE_SCORES + " VALUES ";

	public static final String COLUMN_SCORE_ID = "LevelID";

	public static final String COLUMN_SCORE_VALUE = "Score";

	public static final String CREATE_TABLE_SCORES = 
		"CREATE TABLE " + TABLE_SCORES + " ("
			+ COLUMN_SCORE_ID		+ " integer primary key, "
			+ COLUMN_SCORE_VALUE	+ " integer not null);";

	public static final String DELETE_SCORES = 
		"DROP TABLE IF EXISTS " + TABLE_SCORES + "";	
	
	public static final String SELECT_SCORES = "SELECT " + COLUMN_SCORE_VALUE + " FROM " + TABLE_SCORES;
	public static final String SELECT_SCORE_BY_ID = "SELECT " + COLUMN_SCORE_VALUE + " FROM " + TABLE_SCORES + " WHERE " + COLUMN_SCORE_ID + " = ?";
	
	public static final int LEVELS_COUNT = 11;
}

/*
 * Holds shared constants, implicitly public static final: four string keys and one integer code.
 */
package com.rennenia.memorycars.logic;

public interface Values {
    String CHEAT_MODE_TRIGGER = "cheat_mode";
    String FIRST_NAME = "FIRST_NAME";
    String SECOND_NAME = "SECOND_NAME";
    String RESULT = "RESULT";
    int MARKET_REQUEST = 12345;
}

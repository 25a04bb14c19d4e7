package com.rennenia.memorycars;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;

import com.rennenia.memorycars.activity.MainActivity;

import org.junit.Test;

public class MainMenuTest extends AppTest {

    @Test
    public void launchShowsTheMenu() {
        Activity menu = launch();
        assertTrue(menu instanceof MainActivity);
        StringBuilder texts = new StringBuilder("Main menu:");
        printButtons(menu.getWindow().getDecorView(), texts);
        System.out.println(texts);
        assertTrue(playing());
    }

    private void printButtons(android.view.View view, StringBuilder texts) {
        if (view instanceof Button) texts.append(" [").append(((Button) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i), texts);
    }
}

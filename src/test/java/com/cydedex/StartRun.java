package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.cydedex.R;
import com.cydedex.ui.login.Splash;
import com.cydedex.ui.login.StartActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run: starts the cloud stand-in and the launcher (Splash), follows the screens the app
 * opens, prints the one that shows with its visible texts and saves its picture under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    @Test
    public void startsOnTheStartPageWithoutStoredLogin() throws Exception {
        AppRunner.cloud();
        Activity shown = AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        System.out.println("Showing: " + shown.getClass().getName());
        System.out.println("Texts: " + AppRunner.visibleTexts(shown));
        AppRunner.screenshot(shown, new File("target/start.png"));
        assertEquals(StartActivity.class, shown.getClass());
        // the Login and Register buttons with their words, and none of the panels they open
        java.util.List<String> texts = AppRunner.visibleTexts(shown);
        assertEquals(texts.toString(), java.util.Arrays.asList(shown.getString(R.string.title_start_login),
                shown.getString(R.string.title_start_register)), texts.subList(0, 2));
        assertFalse(texts.toString(), texts.contains("Cancel") || texts.contains("Email") || texts.contains("Personal"));
    }
}

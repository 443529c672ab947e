/*
 * Starts the app through AppStart.launch and checks that the manifest's application class and the
 * main page activity come up. It then saves a screenshot and prints its path and the visible texts
 * for a reader. Native graphics mode runs real drawing, so the screenshot shows the rendered
 * window.
 */
package com.mobile.myeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mobile.myeye.mainpage.menu.view.MainPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Boots the app through its start; the README's start command runs this test alone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsOnTheMainPage() throws Exception {
        Activity activity = AppStart.launch();
        assertTrue(activity.getApplication() instanceof MyEyeApplication);
        assertEquals(MainPageActivity.class, activity.getClass());
        File png = AppStart.screenshot(activity, "screen");
        assertTrue(png.length() > 0);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Visible texts: " + AppStart.visibleTexts(activity));
    }
}

package com.drariren.nojavan;

import android.app.Activity;
import android.content.Intent;

import com.drariren.nojavan.activities.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start on these machines (README): the launcher IntroActivity under Robolectric, against the
 * replacement server; prints the visible text of each screen it reaches and saves a PNG of it in target/screens.
 * Not a test of its own: run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Screens.server();
        Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        for (int n = 1; activity != null && n <= 5; n++) {
            Screens.idleFor(4000);
            Intent next = Screens.waitForStarted(5000);
            String name = activity.getClass().getSimpleName();
            File png = Screens.screenshot(activity, new File("target/screens/" + n + "-" + name + ".png"));
            System.out.println("=== " + name + " (" + png + ")\n" + Screens.text(activity));
            activity = next == null ? null : Screens.launch(next);
        }
    }
}

package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.drariren.nojavan.activities.IntroActivity;
import com.drariren.nojavan.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Test
    public void withNoSessionTheIntroOpensLogin() {
        Screens.server();
        Robolectric.buildActivity(IntroActivity.class).setup();
        Screens.idleFor(3600);
        Intent next = Screens.waitForStarted(10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}

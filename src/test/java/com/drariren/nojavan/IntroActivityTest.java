/*
 * Starts the intro screen in three cases, with no session, with a stored session the server
 * accepts and with one it rejects, lets its main looper run 3.6 s, and checks which screen it
 * opens next. An accepted session must lead to main and store the name from the server's profile;
 * a rejected one must show the wrong-login toast and keep the intro open.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.drariren.nojavan.activities.IntroActivity;
import com.drariren.nojavan.activities.LoginActivity;
import com.drariren.nojavan.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Test
    public void withNoSessionTheIntroOpensLogin() {
        Screens.server();
        Robolectric.buildActivity(IntroActivity.class).setup();
        // The main looper is advanced 3.6 s before the test looks for a started screen.
        Screens.idleFor(3600);
        // Without a session, no request is needed before login opens, so 10 s is given, less than
        // the 15 s for a re-login.
        Intent next = Screens.waitForStarted(10000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withAStoredSessionTheIntroLogsInAgainAndOpensMain() {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234");
        Robolectric.buildActivity(IntroActivity.class).setup();
        Screens.idleFor(3600);
        Intent next = Screens.waitForStarted(15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Only the name is checked: it is replaced by the value from the server's profile reply.
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("session", 0);
        assertEquals("2LnZhNuM", session.getString("name", "")); // the server's profile, Base64 of its name
    }

    @Test
    public void aStoredSessionTheServerRejectsStaysOnTheIntroWithItsToast() {
        Screens.server();
        // The stored password differs from account 1's, so the server rejects the re-login.
        Screens.signIn(1, "09120000001", "9999");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Screens.idleFor(3600);
        assertTrue(Screens.waitFor(() -> "اطلاعات ورود صحیح نمی باشد.".equals(Screens.toast())));
        // A rejected session starts no screen and does not finish the intro.
        assertNull(Screens.nextStarted());
        assertFalse(intro.isFinishing());
    }
}

/*
 * Robolectric tests, run against the stub server, for the application data MainActivity loads at
 * start: a seeded ad dialog, a forced-update dialog and a message dialog that blocks the app. Each
 * test first sets what the server will send, then calls main(). main() signs in, marks the help
 * tour as seen and clears readApi, so the reply's handling can be detected when that key is
 * written again. dialog() then takes the newest dialog and checks that it is new and holds the
 * expected view. The ad test also opens the screen a second time and expects no further dialog.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.drariren.nojavan.activities.FolderContentActivity;
import com.drariren.nojavan.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** J7 app config: MainActivity's getAppData, once the help tour was seen, and its three outcomes. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    private SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("session", 0);
    }

    private MainActivity activity;

    /** Opens MainActivity of account 1 after the help tour and waits for getAppData's reply to be handled. */
    private void main() {
        Screens.signIn(1, "09120000001", "1234");
        // help set to true skips the tour so the app-data request runs. readApi is removed because
        // main() runs twice per test, and a key left from the first run would end the wait below
        // at once.
        session().edit().putBoolean("help", true).remove("readApi").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // readApi coming back marks the reply as handled, and the short idle then lets the dialog
        // it opens be shown.
        assertTrue(Screens.waitFor(() -> session().contains("readApi")));
        Screens.idleFor(100);
    }

    /** The dialog getAppData showed: the latest one, other than before, holding the view. */
    private Dialog dialog(Dialog before, int viewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Passing the previous dialog as before makes the check fail when no new dialog was
        // opened, even if the old one is still showing.
        assertTrue(d != null && d != before && d.isShowing() && d.findViewById(viewId) != null);
        return d;
    }

    @Test
    public void theServersAdShowsAndOpensItsFolder() {
        Screens.server(); // the seed's ad: picture /files/ad.jpg, id 9001, folder 1
        main();
        Dialog ad = dialog(null, R.id.adsPic);
        // The ad id is stored in the session, and that session is still in place when main() runs
        // again, when no ad dialog may be opened.
        assertEquals("9001", session().getString("adsFeId", ""));
        ad.findViewById(R.id.adsPic).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(FolderContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
        assertFalse(ad.isShowing());

        main(); // the same ad is not shown again
        // assertSame on the latest dialog proves that no dialog was created at all, not merely
        // that none is showing.
        assertSame(ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerMinimumBuildAsksForTheUpdateAndAMessageBlocksTheApp() {
        Screens.server();
        // A minimum build of 60 is newer than the installed build, so the reply leads to the
        // update dialog with the plzUpdate text.
        StubServer.setting("min", 60);
        main();
        Dialog update = dialog(null, R.id.update);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.plzUpdate),
                ((TextView) update.findViewById(R.id.text)).getText().toString());
        update.findViewById(R.id.update).performClick();
        Intent web = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The update button opens the server address with /app appended, as a plain view intent.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_address) + "/app", web.getDataString());

        // The minimum is reset to 0 so the second start reaches only the message branch. The
        // message dialog uses the same layout with its update button hidden.
        StubServer.setting("min", 0);
        StubServer.setting("message", "سرور در حال به روز رسانی است.");
        main();
        Dialog message = dialog(update, R.id.update);
        assertEquals("سرور در حال به روز رسانی است.", ((TextView) message.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, message.findViewById(R.id.update).getVisibility());
        message.findViewById(R.id.cancel).performClick();
        // Cancelling the message finishes MainActivity, which is how a message blocks the app.
        assertTrue(activity.isFinishing());
    }
}

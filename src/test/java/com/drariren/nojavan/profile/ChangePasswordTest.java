/*
 * Tests of the change-password dialog in the profile editor, opened after Profiles.login with
 * account 1's number. change fills the dialog's three fields and taps accept. The tests then read
 * the toast and SessionManager.getPass(false) to see whether the stored password moved, and
 * whether the dialog closed.
 */
package com.drariren.nojavan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.Tools.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    /** Fills the change-password dialog of the editor and accepts it. */
    static Dialog change(Activity editor, String old, String fresh, String repeat) {
        // The click opens the dialog and getLatestDialog picks it up, so no other dialog may open
        // between the two calls.
        editor.findViewById(R.id.changePass).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.pass)).setText(old);
        ((EditText) d.findViewById(R.id.newPass)).setText(fresh);
        ((EditText) d.findViewById(R.id.rePass)).setText(repeat);
        d.findViewById(R.id.accept).performClick();
        // The dialog is returned so callers can check whether accepting closed it.
        return d;
    }

    @Test
    public void theRightOldPasswordChangesItAndTheNextRequestUsesTheNewOne() throws Exception {
        Screens.server();
        Profiles.login("09120000001", "1234");
        Activity a = EditProfileTest.editor();
        String ok = a.getString(R.string.changeOk);
        Dialog d = change(a, "1234", "4321", "4321");
        // The reply arrives asynchronously, so the success toast is polled; after it the dialog is
        // closed and the session holds "4321".
        assertTrue(Screens.waitFor(() -> ok.equals(Profiles.toast())));
        assertFalse(d.isShowing());
        assertEquals("4321", SessionManager.getPass(false));

        // the next request authenticates with the new password
        ShadowToast.reset();
        // "4321" is now the old password; this change succeeds only if the request sends the newly
        // stored password.
        change(a, "4321", "5555", "5555");
        assertTrue(Screens.waitFor(() -> ok.equals(Profiles.toast())));
        assertEquals("5555", SessionManager.getPass(false));
    }

    @Test
    public void aWrongOldPasswordOrAMismatchedRepeatIsRefused() throws Exception {
        Screens.server();
        Profiles.login("09120000001", "1234");
        Activity a = EditProfileTest.editor();
        Dialog d = change(a, "9999", "4321", "4321");
        // Read without any wait, so the refusal of a wrong old password appears as soon as accept
        // is tapped.
        assertEquals("رمز عبور صحیح نمی باشد.", Profiles.toast());
        change(a, "1234", "4321", "4322");
        assertEquals("رمز عبور و تکرار آن یکسان نمی باشد.", Profiles.toast());
        Screens.idleFor(500);
        // After idling, the dialog is still open and the stored password is still "1234", so
        // neither refusal changed anything.
        assertTrue(d.isShowing());
        assertEquals("1234", SessionManager.getPass(false));
    }
}

/*
 * Drives LoginActivity against the stub server: login() starts the server, builds the screen and
 * fills both fields, and each test then clicks the login button or the forgot-password label and
 * checks the started screen, the toasts, the field errors, the label's text and the "session"
 * preferences. StubServer.setting changes a server behaviour, such as the login status or the
 * text-message outcome, and must come before the click it is meant for; StubServer.lastCode reads
 * the password the server last sent by text message to a phone.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.drariren.nojavan.activities.LoginActivity;
import com.drariren.nojavan.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** J2 log in and J3 forgot password, on LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The toast shown when the server rejects the phone and password.
     */
    private static final String WRONG = "اطلاعات ورود صحیح نمی باشد.";

    /**
     * Only fills the fields; each test decides whether and what to click.
     */
    private LoginActivity login(String phone, String pass) {
        Screens.server();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.phoneE)).setText(phone);
        ((EditText) a.findViewById(R.id.passE)).setText(pass);
        return a;
    }

    @Test
    public void aRightPhoneAndPasswordOpenMainWithTheSessionStored() {
        LoginActivity a = login("09120000001", "1234");
        a.findViewById(R.id.loginB).performClick();
        Intent next = Screens.waitForStarted(15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences session = a.getSharedPreferences("session", 0);
        // The session keeps id, password and phone in encoded form, so they are compared as
        // stored, not as typed.
        assertEquals("MQ==", session.getString("id", ""));
        assertEquals("MTIzNA==", session.getString("pass", ""));
        assertEquals("MDkxMjAwMDAwMDE=", session.getString("phone", ""));
    }

    @Test
    public void aWrongPasswordShowsItsToastAndStoresNoSession() {
        LoginActivity a = login("09120000001", "4321");
        a.findViewById(R.id.loginB).performClick();
        assertTrue(Screens.waitFor(() -> WRONG.equals(Screens.toast())));
        assertNull(Screens.nextStarted());
        // A session is judged absent when the "id" key is missing.
        assertFalse(a.getSharedPreferences("session", 0).contains("id"));
    }

    @Test
    public void aPhoneNotOf11DigitsOrAnEmptyPasswordIsRefusedBeforeAnyRequest() {
        // Ten digits, one short of the 11 required, so the phone field gets the error.
        LoginActivity a = login("0912000000", "1234");
        a.findViewById(R.id.loginB).performClick();
        assertEquals("شماره وارد شده صحیح نمی باشد.", ((EditText) a.findViewById(R.id.phoneE)).getError().toString());

        ((EditText) a.findViewById(R.id.phoneE)).setText("09120000001");
        ((EditText) a.findViewById(R.id.passE)).setText("");
        a.findViewById(R.id.loginB).performClick();
        assertEquals("رمز عبور را وارد نمایید.", ((EditText) a.findViewById(R.id.passE)).getError().toString());

        // The condition never holds, so this just lets the looper run for 1 s, giving any request
        // time to show itself.
        Screens.waitFor(() -> false, 1000);
        // No dialog and no toast after that second show that no request was sent.
        assertNull(ShadowDialog.getLatestDialog()); // the loading dialog never showed: nothing was sent
        assertNull(Screens.toast());
        assertNull(Screens.nextStarted());
    }

    @Test
    public void aServerErrorStatusEndsTheWaitWithTheServerErrorToast() {
        LoginActivity a = login("09120000001", "1234");
        // Set before the click, so the login request gets a 500 status.
        StubServer.setting("loginStatus", 500);
        a.findViewById(R.id.loginB).performClick();
        // The login dialog's 12 s timer ends the wait unless a new login starts it again.
        assertTrue(Screens.waitFor(() -> {
            Screens.idleFor(1000);
            return a.getString(R.string.serverError).equals(Screens.toast());
        }));
        // The loading dialog must be closed once the error toast shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Screens.nextStarted());
    }

    /**
     * Clicks the label, idles briefly so the confirm dialog shows, checks its message and accepts
     * it.
     */
    private void forgetPass(LoginActivity a) {
        a.findViewById(R.id.forgetPass).performClick();
        Screens.idleFor(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.forgetPassText), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void forgotPasswordOnAKnownPhoneSendsThePassword() throws Exception {
        LoginActivity a = login("09120000001", "");
        forgetPass(a);
        TextView label = a.findViewById(R.id.forgetPass);
        // The label's text changes to the sent message once the server replies.
        assertTrue(Screens.waitFor(() -> a.getString(R.string.PassSended).equals(label.getText().toString())));
        // The password goes by text message only, and it logs in; the reply carries just a status.
        ((EditText) a.findViewById(R.id.passE)).setText(StubServer.lastCode("09120000001"));
        a.findViewById(R.id.loginB).performClick();
        assertEquals(MainActivity.class.getName(), Screens.waitForStarted(15000).getComponent().getClassName());
        // The same request is made directly with the encoded phone to check that the reply does
        // not carry the code.
        String reply = Screens.serverGet("api/v2/sendPass/MDkxMjAwMDAwMDE=");
        assertFalse(reply, reply.contains(StubServer.lastCode("09120000001")));
    }

    @Test
    public void forgotPasswordWhoseTextMessageFailedSaysSo() {
        LoginActivity a = login("09120000001", "");
        // Makes the server report that the text message failed.
        StubServer.setting("sms", false);
        forgetPass(a);
        TextView label = a.findViewById(R.id.forgetPass);
        // Waits until the label's background is removed, then checks its text for the failure
        // message.
        assertTrue(Screens.waitFor(() -> label.getBackground() == null));
        assertEquals(a.getString(R.string.PassNotSended), label.getText().toString());
    }

    @Test
    public void forgotPasswordOnAnUnknownOrEmptyPhone() {
        LoginActivity a = login("09129999999", "");
        forgetPass(a);
        TextView label = a.findViewById(R.id.forgetPass);
        assertTrue(Screens.waitFor(() -> a.getString(R.string.phoneNotFound).equals(label.getText().toString())));

        // With an empty phone, the phone field gets the enter-number error.
        LoginActivity b = login("", "");
        forgetPass(b);
        Screens.idleFor(100);
        assertEquals(b.getString(R.string.enterNum), ((EditText) b.findViewById(R.id.phoneE)).getError().toString());
    }
}

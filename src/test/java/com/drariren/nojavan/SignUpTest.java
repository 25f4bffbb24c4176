/*
 * Drives the sign-up wizard under Robolectric against the stub server, from LoginActivity's
 * sign-up button to MainActivity. numberStep starts the server, opens the wizard and accepts the
 * terms. sendNumber and submitCode then move it to the code step and the password step. Each
 * helper waits until the next step's field exists. The tests read the issued codes from
 * StubServer.lastCode, so a code is never taken from what the app shows. The cases cover a refused
 * password, numbers refused locally and by the server, wrong and resent codes, a reply that must
 * not carry the code, and a screen recreated mid-wizard.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drariren.nojavan.activities.LoginActivity;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.SignUpActivity;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** J4 sign up: SignUpActivity's wizard from LoginActivity's sign-up button to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Error text set on the code field when the server rejects a code; both wrong-code tests
     * compare against it.
     */
    private static final String BAD_CODE = "کد وارد شده صحیح نمی باشد.";

    /** Login's sign-up button, then the terms accepted: the number step. */
    private ActivityController<SignUpActivity> numberStep() {
        // The server is started before any screen is built, so the wizard's requests have
        // something to answer them.
        Screens.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The click only records an intent; the wizard is built from that same intent on the next
        // line, so it receives whatever extras the login screen put in it.
        login.findViewById(R.id.signUpB).performClick();
        ActivityController<SignUpActivity> c = Robolectric.buildActivity(SignUpActivity.class, Screens.nextStarted()).setup();
        c.get().findViewById(R.id.acceptB).performClick();
        // Advances the main looper by 100 ms so the switch to the number step after accepting has
        // run before callers look up phoneN.
        Screens.idleFor(100);
        return c;
    }

    /** Types the number and confirms it in the dialog: the code step once the server sent a code. */
    private void sendNumber(SignUpActivity s, String phone) {
        ((EditText) s.findViewById(R.id.phoneN)).setText(phone);
        s.findViewById(R.id.getCodeB).performClick();
        // The confirm dialog appears asynchronously, so this polls for it; assertTrue fails the
        // test if it never shows.
        assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button sends the number; verificationC exists only once the server has
        // answered, which the next line waits for.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(() -> s.findViewById(R.id.verificationC) != null));
    }

    /**
     * Plain setText on an EditText looked up by id; it throws ClassCastException if the id is not
     * an EditText.
     */
    private void type(SignUpActivity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    /** Types the code and submits it: the password step once the server accepted it. */
    private void submitCode(SignUpActivity s, String code) {
        // submitCode needs the code step to be showing already, because verificationC must exist;
        // sendNumber guarantees that.
        type(s, R.id.verificationC, code);
        s.findViewById(R.id.submitCode).performClick();
        // pass appears only after the server accepted the code; the wrong-code tests rely on its
        // absence to show the step did not advance.
        assertTrue(Screens.waitFor(() -> s.findViewById(R.id.pass) != null));
    }

    @Test
    public void theWizardCreatesTheAccountAfterAPasswordTheServerRefusedAndOpensMain() throws Exception {
        // Number 09120000009 is used only by this test, so the later session checks see this
        // account and no other.
        SignUpActivity s = numberStep().get();
        sendNumber(s, "09120000009");
        submitCode(s, StubServer.lastCode("09120000009"));
        type(s, R.id.pass, "123");
        type(s, R.id.dpass, "123");
        View create = s.findViewById(R.id.createAcc);
        create.performClick();
        // The server refuses "123" and the app reports it with a toast; the wizard stays on the
        // password step with the same button.
        assertTrue(Screens.toasted(R.string.sign_up_invalid_password));
        type(s, R.id.pass, "4321");
        type(s, R.id.dpass, "4321");
        // A finger's tap, which a button made unclickable ignores.
        long t = SystemClock.uptimeMillis();
        // A real touch, down then up 50 ms later at (1,1) inside the view, goes through the view's
        // clickable and enabled checks, unlike performClick. A button left unclickable after the
        // refusal would therefore never start MainActivity.
        create.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        create.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Waits up to 15000 ms for the next started activity; the account creation round-trip runs
        // before it.
        Intent next = Screens.waitForStarted(15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The "session" preferences hold id, phone and password as strings, compared here in the
        // stored form; "" is the default when a key is missing.
        SharedPreferences session = s.getSharedPreferences("session", 0);
        assertEquals("NA==", session.getString("id", "")); // the server's new account 4
        assertEquals("MDkxMjAwMDAwMDk=", session.getString("phone", ""));
        assertEquals("NDMyMQ==", session.getString("pass", ""));
    }

    @Test
    public void aShortOrAlreadyRegisteredNumberIsRefused() throws Exception {
        SignUpActivity s = numberStep().get();
        EditText phone = s.findViewById(R.id.phoneN);
        // Ten digits, one fewer than the other numbers, so the check happens locally and the error
        // is set at once, without waiting.
        phone.setText("0912000000");
        s.findViewById(R.id.getCodeB).performClick();
        assertEquals("شماره وارد شده صحیح نمی باشد.", phone.getError().toString());

        // This number already has an account on the stub server (TicketsTest signs in account 2
        // with it), so the refusal comes from the server and needs waitFor.
        phone.setText("09120000002");
        s.findViewById(R.id.getCodeB).performClick();
        String registered = "قبلا برای این شماره همراه حساب کاربری ثبت شده است.";
        assertTrue(Screens.waitFor(() -> phone.getError() != null && registered.equals(phone.getError().toString())));
        // The server refused before any confirm dialog, and lastCode returning "" shows no code
        // was issued for the number.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", StubServer.lastCode("09120000002"));
    }

    @Test
    public void aWrongCodeAndAnUnrepeatedPasswordAreRefusedAndAfterAMinuteTheCodeIsSentAgain() throws Exception {
        SignUpActivity s = numberStep().get();
        sendNumber(s, "09120000008");
        String first = StubServer.lastCode("09120000008");
        EditText code = s.findViewById(R.id.verificationC);
        // A leading "0" makes the submitted code differ from the issued one.
        code.setText("0" + first);
        Button submit = s.findViewById(R.id.submitCode);
        submit.performClick();
        assertTrue(Screens.waitFor(() -> code.getError() != null));
        assertEquals(BAD_CODE, code.getError().toString());
        // pass is still absent, so the wizard stayed on the code step.
        assertNull(s.findViewById(R.id.pass));

        // After 60000 ms of looper time, the submit button's label turns into resend. Clicking it
        // asks for a new code, and the label returns to submit once the server has answered.
        Screens.idleFor(60000);
        assertEquals(s.getString(R.string.resend), submit.getText().toString());
        submit.performClick();
        assertTrue(Screens.waitFor(() -> s.getString(R.string.submit).equals(submit.getText().toString())));
        // lastCode now returns the code issued by the resend, which the server accepts.
        submitCode(s, StubServer.lastCode("09120000008"));
        EditText pass = s.findViewById(R.id.pass), repeat = s.findViewById(R.id.dpass);
        assertNotNull(pass);

        // Empty password: refused locally with an error on pass and no request.
        s.findViewById(R.id.createAcc).performClick();
        assertEquals("رمز عبور را وارد نمایید.", pass.getError().toString());
        pass.setText("4321");
        // "4321" against "4322": the repeat field gets the mismatch error.
        repeat.setText("4322");
        s.findViewById(R.id.createAcc).performClick();
        assertEquals("تکرار رمز عبور یکسان نمی باشد.", repeat.getError().toString());
        // The condition never holds, so this only waits 1000 ms, giving any stray request time to
        // start an activity, which the next line rules out.
        Screens.waitFor(() -> false, 1000);
        assertNull(Screens.nextStarted());
    }

    @Test
    public void theServerChecksTheCodeItSentAndNeverSendsItBack() throws Exception {
        SignUpActivity s = numberStep().get();
        sendNumber(s, "09120000007");
        String first = StubServer.lastCode("09120000007");
        // A second request for a code, as the app sends it: the reply carries the new code in no form.
        String reply = Screens.serverGet("api/v2/sendCode/MDkxMjAwMDAwMDc="), sent = StubServer.lastCode("09120000007");
        // The reply must hold neither the plain code nor its Base64 form; the reply itself is the
        // failure message.
        assertFalse(reply, reply.contains(sent) || reply.contains(Base64.getEncoder().encodeToString(sent.getBytes())));
        EditText code = s.findViewById(R.id.verificationC);
        // The first code was replaced by the second request, so the server now rejects it with
        // BAD_CODE.
        code.setText(first);
        s.findViewById(R.id.submitCode).performClick();
        assertTrue(Screens.waitFor(() -> code.getError() != null));
        assertEquals(BAD_CODE, code.getError().toString());
        assertNull(s.findViewById(R.id.pass));
        // Only the newest code moves the wizard on.
        submitCode(s, StubServer.lastCode("09120000007"));
    }

    @Test
    public void aTurnOnTheCodeAndPasswordStepsKeepsTheStepAndTheNumber() throws Exception {
        ActivityController<SignUpActivity> c = numberStep();
        sendNumber(c.get(), "09120000006");
        // recreate destroys the activity and builds a new instance, as on a configuration change;
        // c.get() must be called again afterwards.
        c.recreate();
        SignUpActivity s = c.get();
        TextView label = s.findViewById(R.id.label);
        // The label shows the code-step prompt after recreation, so the step survived the rebuild.
        assertEquals(s.getString(R.string.enterVerifyCode), label.getText().toString());
        submitCode(s, StubServer.lastCode("09120000006"));
        c.recreate();
        SignUpActivity t = c.get();
        // Same check on the password step after a second recreation.
        assertEquals(t.getString(R.string.choicePass), ((TextView) t.findViewById(R.id.label)).getText().toString());
        type(t, R.id.pass, "4321");
        type(t, R.id.dpass, "4321");
        t.findViewById(R.id.createAcc).performClick();
        Intent next = Screens.waitForStarted(15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The stored phone matches the number typed before both recreations, so the number
        // survived them too.
        assertEquals("MDkxMjAwMDAwMDY=", t.getSharedPreferences("session", 0).getString("phone", ""));
    }
}

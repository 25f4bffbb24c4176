package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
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

import com.drariren.nojavan.activities.LoginActivity;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** J4 sign up: SignUpActivity's wizard from LoginActivity's sign-up button to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private static final String BAD_CODE = "کد وارد شده صحیح نمی باشد.";

    /** Login's sign-up button, then the terms accepted: the number step. */
    private SignUpActivity numberStep() throws Exception {
        Screens.server();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signUpB).performClick();
        SignUpActivity s = Screens.launch(Screens.nextStarted());
        s.findViewById(R.id.acceptB).performClick();
        Screens.idleFor(100);
        return s;
    }

    /** Types the number and confirms it in the dialog: the code step once the server sent a code. */
    private void sendNumber(SignUpActivity s, String phone) {
        ((EditText) s.findViewById(R.id.phoneN)).setText(phone);
        s.findViewById(R.id.getCodeB).performClick();
        assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(() -> s.findViewById(R.id.verificationC) != null));
    }

    private void type(SignUpActivity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    @Test
    public void theWizardCreatesTheAccountAfterAPasswordTheServerRefusedAndOpensMain() throws Exception {
        SignUpActivity s = numberStep();
        sendNumber(s, "09120000009");
        type(s, R.id.verificationC, StubServer.lastCode("09120000009"));
        s.findViewById(R.id.submitCode).performClick();
        Screens.idleFor(100);
        type(s, R.id.pass, "123");
        type(s, R.id.dpass, "123");
        View create = s.findViewById(R.id.createAcc);
        create.performClick();
        assertTrue(Screens.toasted(R.string.sign_up_invalid_password));
        type(s, R.id.pass, "4321");
        type(s, R.id.dpass, "4321");
        // A finger's tap, which a button made unclickable ignores.
        long t = SystemClock.uptimeMillis();
        create.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        create.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent next = Screens.waitForStarted(15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences session = s.getSharedPreferences("session", 0);
        assertEquals("NA==", session.getString("id", "")); // the server's new account 4
        assertEquals("MDkxMjAwMDAwMDk=", session.getString("phone", ""));
        assertEquals("NDMyMQ==", session.getString("pass", ""));
    }

    @Test
    public void aShortOrAlreadyRegisteredNumberIsRefused() throws Exception {
        SignUpActivity s = numberStep();
        EditText phone = s.findViewById(R.id.phoneN);
        phone.setText("0912000000");
        s.findViewById(R.id.getCodeB).performClick();
        assertEquals("شماره وارد شده صحیح نمی باشد.", phone.getError().toString());

        phone.setText("09120000002");
        s.findViewById(R.id.getCodeB).performClick();
        String registered = "قبلا برای این شماره همراه حساب کاربری ثبت شده است.";
        assertTrue(Screens.waitFor(() -> phone.getError() != null && registered.equals(phone.getError().toString())));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", StubServer.lastCode("09120000002"));
    }

    @Test
    public void aWrongCodeAndAnUnrepeatedPasswordAreRefusedAndAfterAMinuteTheCodeIsSentAgain() throws Exception {
        SignUpActivity s = numberStep();
        sendNumber(s, "09120000008");
        String first = StubServer.lastCode("09120000008");
        EditText code = s.findViewById(R.id.verificationC);
        code.setText("0" + first);
        Button submit = s.findViewById(R.id.submitCode);
        submit.performClick();
        assertEquals(BAD_CODE, code.getError().toString());
        assertNull(s.findViewById(R.id.pass));

        Screens.idleFor(60000);
        assertEquals(s.getString(R.string.resend), submit.getText().toString());
        submit.performClick();
        assertTrue(Screens.waitFor(() -> s.getString(R.string.submit).equals(submit.getText().toString())));
        String second = StubServer.lastCode("09120000008");
        code.setText(second);
        submit.performClick();
        Screens.idleFor(100);
        EditText pass = s.findViewById(R.id.pass), repeat = s.findViewById(R.id.dpass);
        assertNotNull(pass);

        s.findViewById(R.id.createAcc).performClick();
        assertEquals("رمز عبور را وارد نمایید.", pass.getError().toString());
        pass.setText("4321");
        repeat.setText("4322");
        s.findViewById(R.id.createAcc).performClick();
        assertEquals("تکرار رمز عبور یکسان نمی باشد.", repeat.getError().toString());
        Screens.waitFor(() -> false, 1000);
        assertNull(Screens.nextStarted());
    }
}

/*
 * Drives the profile editor as a user would: editor() reaches it from the me tab that
 * MeTabTest.meTab() builds, type and choose fill its fields, and the send button submits the form.
 * The first test follows a full edit, including an avatar that arrives as a content Uri and goes
 * through the crop dialog. It then checks the values SessionManager keeps, the me tab's text, and
 * the editor reopened with the same choices. The second test checks that a bad national code, an
 * impossible date and a taken user name each stop the send and leave the stored name unchanged.
 * Each test calls Screens.server() and then Profiles.login before it opens anything.
 */
package com.drariren.nojavan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.Tools.PersianCalendar;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.activities.EditProfileActivity;
import com.drariren.nojavan.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    static EditProfileActivity editor() throws Exception {
        Activity main = MeTabTest.meTab();
        // The edit button is found through a wait rather than at once. If it never appears,
        // waitFor's false result fails the assert.
        assertTrue(Screens.waitFor(() -> main.findViewById(R.id.prEditProfile) != null));
        main.findViewById(R.id.prEditProfile).performClick();
        // Under Robolectric the click only records the started intent. Screens.launch is what
        // builds the editor from that intent.
        return Screens.launch(Screens.nextStarted());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the province or city list of the editor and taps the named row. */
    static void choose(Activity a, int button, String name) {
        a.findViewById(button).performClick();
        Screens.idleFor(100);
        // The list comes from the latest dialog, so the click must have opened one within the idle
        // time. Otherwise this reads null or an older dialog.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listC);
        // Robolectric creates no row views without a layout pass. populateItems makes them from
        // the adapter, and without it getChildCount would be 0 and every name would fall through
        // to the error.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched on the exact text of their name view.
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Reached when no row matches, including when the list is empty.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void anEditedProfileWithACroppedAvatarIsSentAndShown() throws Exception {
        Screens.server();
        Profiles.login("09120000001", "1234");
        EditProfileActivity a = editor();
        type(a, R.id.name, "رضا");
        type(a, R.id.family, "کریمی");
        type(a, R.id.userNameE, "reza");
        type(a, R.id.nationalCode, "0012345679");
        type(a, R.id.bio, "عکاس");
        Spinner year = a.findViewById(R.id.yearSpinner);
        // These are positions, not values. The asserts below expect month position 7 to mean month
        // 7 and day position 15 to mean day 15, but the year is checked through its displayed
        // text.
        year.setSelection(5);
        ((Spinner) a.findViewById(R.id.mounthSpinner)).setSelection(7);
        ((Spinner) a.findViewById(R.id.daySpinner)).setSelection(15);
        Screens.idleFor(100);
        // The year is read as text once the spinners have idled. The same string is compared with
        // the saved birth date and with the reopened spinner.
        String picked = (String) year.getSelectedItem();
        choose(a, R.id.stateB, "اصفهان");
        choose(a, R.id.cityB, "کاشان");

        // the picker's result, a content Uri, goes through the crop dialog
        a.findViewById(R.id.changePic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker start is also taken off through Screens.nextStarted(), so the waitForStarted
        // call after sending is not handed this intent.
        Screens.nextStarted();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The Uri opens only because a stream from a JPEG on disk is registered for it. It has to
        // be registered before receiveResult, which leads the app to read it.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new FileInputStream("stubs/server/files/pic_green.jpg"));
        // This delivers RESULT_OK for the picker request with the Uri as data. The app answers by
        // showing the crop dialog taken next.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Dialog crop = ShadowDialog.getLatestDialog();
        crop.findViewById(R.id.crop).performClick();
        assertTrue(!crop.isShowing());

        a.findViewById(R.id.sendButton).performClick();
        // The send is allowed up to 15000 ms to start the next screen. The test expects that
        // screen to be MainActivity, together with the editProOk toast.
        Intent next = Screens.waitForStarted(15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(a.getString(R.string.editProOk), Profiles.toast());

        // what the server stored, as it replied
        Date born = new Date(SessionManager.getBirthDate());
        assertEquals(picked, String.valueOf(PersianCalendar.getPersianYear(born)));
        assertEquals(7, PersianCalendar.getPersianMonth(born));
        assertEquals(15, PersianCalendar.getPersianDayOfMonth(born));
        // Picking Kashan under Isfahan is expected to store city code 5.
        assertEquals("5", SessionManager.getCityCode(false));
        assertEquals("0012345679", SessionManager.getNationalCode(false));
        // A path under /files/u/ shows that the server accepted an uploaded avatar.
        assertTrue(SessionManager.getAvatar(false).startsWith("/files/u/"));

        Activity main = Screens.launch(next);
        main.findViewById(R.id.me).performClick();
        Screens.idleFor(100);
        // The me tab shows name and family joined by one space.
        assertTrue(Screens.waitFor(() -> Screens.text(main).contains("رضا کریمی") && Screens.text(main).contains("عکاس")));

        // the editor again shows what was picked
        main.findViewById(R.id.prEditProfile).performClick();
        EditProfileActivity again = Screens.launch(Screens.nextStarted());
        Screens.idleFor(100);
        // Reopening must restore the spinner positions and show the chosen city as the city
        // button's label.
        assertEquals(picked, ((Spinner) again.findViewById(R.id.yearSpinner)).getSelectedItem());
        assertEquals(7, ((Spinner) again.findViewById(R.id.mounthSpinner)).getSelectedItemPosition());
        assertEquals(15, ((Spinner) again.findViewById(R.id.daySpinner)).getSelectedItemPosition());
        assertEquals("کاشان", ((Button) again.findViewById(R.id.cityB)).getText().toString());
        assertEquals("رضا", ((EditText) again.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void badFieldsAndATakenUserNameAreRefused() throws Exception {
        Screens.server();
        Profiles.login("09120000001", "1234");
        EditProfileActivity a = editor();
        ((Spinner) a.findViewById(R.id.yearSpinner)).setSelection(3);
        ((Spinner) a.findViewById(R.id.mounthSpinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.daySpinner)).setSelection(2);
        Screens.idleFor(100);
        choose(a, R.id.stateB, "تهران");
        EditText code = a.findViewById(R.id.nationalCode);

        type(a, R.id.nationalCode, "0012345678"); // wrong check digit
        a.findViewById(R.id.sendButton).performClick();
        // A single refused send is expected to set the field's error and also show the checkError
        // toast.
        assertNotNull(code.getError());
        assertEquals(a.getString(R.string.checkError), Profiles.toast());

        // An empty national code is not refused here. The next refusal is for the date: month
        // position 8 with day 31, and the eighth Persian month has only 30 days.
        type(a, R.id.nationalCode, "");
        ((Spinner) a.findViewById(R.id.mounthSpinner)).setSelection(8);
        ((Spinner) a.findViewById(R.id.daySpinner)).setSelection(31);
        Screens.idleFor(100);
        a.findViewById(R.id.sendButton).performClick();
        // shown looks through every custom toast shown in the test, so a later toast cannot hide
        // this one.
        assertTrue(Profiles.shown(a.getString(R.string.birthDateError)));

        ((Spinner) a.findViewById(R.id.daySpinner)).setSelection(30);
        type(a, R.id.userNameE, "maryam");
        Screens.idleFor(100);
        a.findViewById(R.id.sendButton).performClick();
        EditText userName = a.findViewById(R.id.userNameE);
        // The user name check depends on a reply, so its error is polled for rather than read at
        // once.
        assertTrue(Screens.waitFor(() -> userName.getError() != null));
        assertEquals(a.getString(R.string.userNameError), userName.getError().toString());
        Screens.idleFor(500);
        // No screen started and the stored name is still the account's old one, so nothing from
        // this form was saved.
        assertNull(Screens.nextStarted());
        assertEquals("علی", SessionManager.getName(false));
    }
}

/*
 * Creates and edits a group through CreateGroupActivity, reached from MainActivity's groups tab
 * through the Groups helpers, and checks the results on the stub server. pickAndCropAvatar writes
 * a 600x400 JPEG in memory and serves it from a registered content uri. It then answers the image
 * picker with that uri and confirms the crop dialog. managedGroup and Groups.api read server state
 * directly, and the avatar is fetched back to check its size. The second test covers a name
 * refused locally and a creation refused by the server for a level-2 account.
 */
package com.drariren.nojavan.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.CreateGroupActivity;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.ViewGroupActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** J46: create a group with a name, a bio and a cropped avatar, then edit it; an empty name is refused. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupActivityTest {
    /**
     * Sets text on any TextView, EditText included, looked up by id.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** The system picker returns a content Uri of a 600x400 JPEG; the crop dialog then crops it. */
    private static void pickAndCropAvatar(CreateGroupActivity a) throws Exception {
        // A blank image; only its 600x400 size matters for the crop.
        BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpg);
        Uri uri = Uri.parse("content://media/external/images/media/77");
        // Each open of the uri gets a fresh stream over the same JPEG bytes, so the app may read
        // it more than once.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpg.toByteArray()));

        a.findViewById(R.id.groupAvatar).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The crop dialog is shown after the result is handled; idling 50 ms lets that run.
        Screens.idleFor(50);
        Dialog crop = ShadowDialog.getLatestDialog();
        assertTrue(crop.isShowing());
        // Confirming the crop closes the dialog, which the next lines check after another short
        // idle.
        crop.findViewById(R.id.crop).performClick();
        Screens.idleFor(50);
        assertFalse(crop.isShowing());
    }

    private static JSONObject managedGroup(String name) throws Exception {
        // Fetches account 1's managed groups and returns the first with this exact name, or null.
        // A null makes the callers' getString fail.
        JSONArray l = new JSONObject(Groups.api("getMyManagedGroups", 1, "1234")).getJSONArray("groups");
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getString("name").equals(name)) return l.getJSONObject(i);
        return null;
    }

    @Test
    public void createAGroupWithNameBioAndCroppedAvatarThenEditIt() throws Exception {
        Screens.server();
        MainActivity main = Groups.groupsTab(1, "1234");
        Screens.nextStarted();
        main.findViewById(R.id.btnCreateGroup).performClick();
        CreateGroupActivity create = Screens.launch(Screens.waitForStarted(5000));
        assertEquals("ایجاد گروه", ((TextView) create.findViewById(R.id.btnCreate)).getText().toString());
        type(create, R.id.groupName, "گروه نجوم");
        type(create, R.id.groupBio, "رصد آسمان شب");
        pickAndCropAvatar(create);
        create.findViewById(R.id.btnCreate).performClick();
        // Creation finishes the screen once the server has answered; Groups.until polls for it.
        assertTrue(Groups.until(create::isFinishing));
        assertEquals("گروه با موفقیت ایجاد شد", Screens.toast());

        // On the server: the group with its bio and an uploaded JPEG avatar, cropped square (a 320 px side of 600x400).
        JSONObject g = managedGroup("گروه نجوم");
        // The new group got a nonzero feId on the server.
        assertNotEquals("0", g.getString("feId"));
        // The avatar path is relative to server_address. The stored image is 320x320, a square
        // crop of the 600x400 source.
        BufferedImage avatar = ImageIO.read(new URL(create.getString(R.string.server_address) + g.getString("avatar")));
        assertEquals(320, avatar.getWidth());
        assertEquals(320, avatar.getHeight());

        // It shows in the tab after a refresh; opening it and its edit button loads it into the form.
        Groups.pullToRefresh(main);
        ViewGroup managed = main.findViewById(R.id.myManagedGroupsRecycler);
        assertTrue(Groups.until(() -> Groups.row(managed, "گروه نجوم") != null));
        Groups.row(managed, "گروه نجوم").performClick();
        ViewGroupActivity view = Screens.launch(Screens.waitForStarted(5000));
        assertTrue(Groups.until(() -> Screens.text(view).contains("رصد آسمان شب")));
        view.findViewById(R.id.btnEditGroup).performClick();
        CreateGroupActivity edit = Screens.launch(Screens.waitForStarted(5000));
        // The edit form loads the group asynchronously, so the test waits for the name before
        // checking the bio.
        assertTrue(Groups.until(() -> ((TextView) edit.findViewById(R.id.groupName)).getText().toString().equals("گروه نجوم")));
        assertEquals("رصد آسمان شب", ((TextView) edit.findViewById(R.id.groupBio)).getText().toString());
        assertEquals("ذخیره تغییرات", ((TextView) edit.findViewById(R.id.btnCreate)).getText().toString());

        type(edit, R.id.groupName, "گروه نجوم و کیهان");
        edit.findViewById(R.id.btnCreate).performClick();
        assertTrue(Groups.until(edit::isFinishing));
        assertEquals("تغییرات با موفقیت ذخیره شد", Screens.toast());
        JSONObject edited = managedGroup("گروه نجوم و کیهان");
        // teamworkId and feId are unchanged, so saving updated the same group instead of creating
        // another.
        assertEquals(g.getString("teamworkId"), edited.getString("teamworkId"));
        assertEquals(g.getString("feId"), edited.getString("feId"));
    }

    @Test
    public void anEmptyNameIsRefusedBeforeAnyRequestAndTheServersRefusalIsShown() throws Exception {
        Screens.server();
        MainActivity main = Groups.groupsTab(2, "5678");
        Screens.nextStarted();
        main.findViewById(R.id.btnCreateGroup).performClick();
        CreateGroupActivity create = Screens.launch(Screens.waitForStarted(5000));
        // A name of spaces only counts as empty; the error is set on the TextInputLayout before
        // any request is made.
        type(create, R.id.groupName, "   ");
        type(create, R.id.groupBio, "بدون نام");
        create.findViewById(R.id.btnCreate).performClick();
        assertEquals("نام گروه الزامی است", String.valueOf(((TextInputLayout) create.findViewById(R.id.nameLayout)).getError()));
        // Half a second in which a request, had one been sent, could have finished the screen.
        Screens.idleFor(500);
        assertFalse(create.isFinishing());

        // Level 2 may not create groups: the server refuses and its message is shown; the screen stays.
        type(create, R.id.groupName, "گروه من");
        create.findViewById(R.id.btnCreate).performClick();
        // Account 2 is refused by the server, whose message is shown as a toast; the screen stays.
        assertTrue(Groups.until(() -> "ساخت گروه از سطح ۴ ممکن است".equals(Screens.toast())));
        assertFalse(create.isFinishing());
        // Account 2's best-groups list still holds two groups, so the refused request added none.
        assertEquals(2, new JSONObject(Groups.api("getBestGroups", 2, "5678", "10")).getJSONArray("groups").length());
    }
}

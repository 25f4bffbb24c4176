/*
 * Checks PostPicViewActivity on post 2 from three signed-in accounts: a plain viewer who rates,
 * favourites and reports it, the admin who deletes it with a reason, and the owner who edits and
 * deletes it. Each test signs in through Screens, opens the activity with the id extra and waits
 * for the post text. It then clicks buttons and dialog rows and checks the result both by toast
 * and by reading the post back from the fake server. The text and video tests reuse
 * unfavouriteAndFavouriteAgain and reportTwice on their own activities.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.activities.PostPicViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J39: a picture post (post 2 of account 2, two images) seen by a viewer, the admin and its owner. */
@RunWith(RobolectricTestRunner.class)
public class PostPicViewActivityTest {
    /**
     * Returns only once the expected text is on screen, so callers never press buttons on an
     * unfilled page; the test fails if the text never appears.
     */
    static PostPicViewActivity open(String content) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostPicViewActivity.class).putExtra("id", "2");
        PostPicViewActivity a = Robolectric.buildActivity(PostPicViewActivity.class, i).setup().get();
        assertTrue(Screens.waitFor(() -> Screens.text(a).contains(content)));
        return a;
    }

    /** Post 2 as its owner (account 2) reads it from the server. */
    static JSONObject serverPost() throws Exception {
        // The path segments are fixed, so this reads the server's current record of post 2
        // whatever account the test is signed in as.
        return new JSONObject(Screens.serverGet("api/getPostContent/Mg==/NTY3OA==/2"));
    }

    /** Un-favourites the open post, then, once the heart takes taps again, favourites it again. */
    static void unfavouriteAndFavouriteAgain(Activity a) {
        ImageView fav = a.findViewById(R.id.addToFav);
        fav.performClick();
        // Waits for isClickable so the second tap is not sent while the heart is disabled. Success
        // is judged by the heart's drawable switching to ic_fav_button_e.
        assertTrue(Screens.waitFor(fav::isClickable));
        fav.performClick();
        assertTrue(Screens.waitFor(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.ic_fav_button_e));
    }

    /** Reports the open post twice: the first is sent, the second is refused as already reported. */
    static void reportTwice(Activity a) {
        // Each pass pairs a report1 tap with the toast it must raise: sendReportOk the first time,
        // reportError the second.
        for (int shown : new int[]{R.string.sendReportOk, R.string.reportError}) { // the second: already reported
            a.findViewById(R.id.reportB).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.report1).performClick();
            assertTrue(Screens.toasted(shown));
        }
    }

    @Test
    public void aViewerRatesFavouritesAndReportsAPicturePost() throws Exception {
        Screens.server();
        Screens.signIn(3, "09120000003", "1111", "");
        PostPicViewActivity a = open("دو عکس از سفر");
        assertTrue(Screens.text(a).contains("مریم احمدی\n"));
        assertTrue(Screens.text(a).contains("هنر\n1 / 2\n"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.postImagesPager).getVisibility());
        // This viewer is neither owner nor admin, so the delete button is hidden while the image
        // pager shows.
        assertEquals(View.GONE, a.findViewById(R.id.deleteP).getVisibility());

        a.findViewById(R.id.rateB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.happyFace).performClick();
        assertTrue(Screens.toasted(R.string.reteAdded));
        // After the happyFace rating, the shown score is 4.5, given the ratings the fake server
        // already holds.
        assertEquals("4.5", ((TextView) a.findViewById(R.id.rateT)).getText().toString());

        a.findViewById(R.id.addToFav).performClick();
        assertTrue(Screens.toasted(R.string.favOk));
        // Confirms the favourite on the server, read with this viewer's path segments, and not
        // only by the toast.
        assertTrue(new JSONObject(Screens.serverGet("api/getPostContent/Mw==/MTExMQ==/2")).getBoolean("fav"));
        unfavouriteAndFavouriteAgain(a);

        a.findViewById(R.id.reportB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report2).performClick();
        assertTrue(Screens.toasted(R.string.sendReportOk));
        a.findViewById(R.id.reportB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report1).performClick();
        // Picking another reason row does not lift the limit: a second report of the same post is
        // refused.
        assertTrue(Screens.toasted(R.string.reportError)); // already reported
    }

    @Test
    public void theAdminDeletesAPicturePostWithAReason() throws Exception {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234", "علی");
        PostPicViewActivity a = open("دو عکس از سفر");
        a.findViewById(R.id.reportB).performClick();
        // For the admin, the report button opens a dialog with a reason box. report3 submits it,
        // and the server then holds status 3 and the reason after its prefix.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.causeDelete)).setText("تصویر نامناسب");
        d.findViewById(R.id.report3).performClick();
        assertTrue(Screens.toasted(R.string.requestOk));
        assertTrue(a.isFinishing());
        JSONObject post = serverPost();
        assertEquals(3, post.getInt("status"));
        assertEquals("حذف شده: تصویر نامناسب", post.getString("statusDesc"));
    }

    @Test
    public void theOwnerEditsAndDeletesAPicturePostButNotToAnEmptyText() throws Exception {
        Screens.server();
        Screens.signIn(2, "09120000002", "5678", "مریم");
        PostPicViewActivity a = open("دو عکس از سفر");
        assertEquals(View.VISIBLE, a.findViewById(R.id.editP).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.reportP).getVisibility());

        a.findViewById(R.id.editP).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("دو عکس از سفر", ((EditText) d.findViewById(R.id.content)).getText().toString());
        ((EditText) d.findViewById(R.id.content)).setText("");
        d.findViewById(R.id.update).performClick();
        assertTrue(Screens.toasted(R.string.serverError));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.editP).performClick();
        d = ShadowDialog.getLatestDialog();
        // Its Base64 holds a "/", which the path carries as it is.
        ((EditText) d.findViewById(R.id.content)).setText("دو عکس تازه از سفر");
        d.findViewById(R.id.update).performClick();
        assertTrue(Screens.toasted(R.string.editOk));
        assertTrue(a.isFinishing());
        // The server stores the content encoded, so it is passed through Coding.DecodeV before
        // comparing.
        assertEquals("دو عکس تازه از سفر", Coding.DecodeV(serverPost().getString("content")));

        // A new activity is opened because the edit finished the first one; it must show the new
        // text before delete is pressed.
        PostPicViewActivity b = open("دو عکس تازه از سفر");
        b.findViewById(R.id.deleteP).performClick();
        // Confirms through the alert's positive button; after that, the server's record of post 2
        // has no content field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.toasted(R.string.deleteOk));
        assertTrue(b.isFinishing());
        assertFalse(serverPost().has("content"));
    }
}

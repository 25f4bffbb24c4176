/*
 * Runs PostTextViewActivity against post 5, which is awaiting approval, and post 1, which the
 * admin account owns. start only builds the activity, while open also waits for the given text;
 * this lets the first test check a screen that must stay empty. Favouriting and reporting reuse
 * the helpers of PostPicViewActivityTest.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J41: text posts: post 5 of account 2 still pending approval, and post 1 of account 1. */
@RunWith(RobolectricTestRunner.class)
public class PostTextViewActivityTest {
    static PostTextViewActivity start(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostTextViewActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(PostTextViewActivity.class, i).setup().get();
    }

    static PostTextViewActivity open(String id, String content) {
        PostTextViewActivity a = start(id);
        assertTrue(Screens.waitFor(() -> Screens.text(a).contains(content)));
        return a;
    }

    @Test
    public void aPendingTextPostIsShownToOthersOnlyOnceTheAdminApprovesIt() throws Exception {
        Screens.server();
        Screens.signIn(3, "09120000003", "1111", "");
        PostTextViewActivity hidden = start("5");
        // The condition is never true, so this call simply waits the full 3000 and its result is
        // ignored. Afterwards the pending text must be absent and the rate button must have no
        // listener.
        Screens.waitFor(() -> false, 3000);
        assertFalse(Screens.text(hidden).contains("پستی در انتظار تایید"));
        assertFalse(hidden.findViewById(R.id.rateB).hasOnClickListeners());

        Screens.signIn(1, "09120000001", "1234", "علی");
        PostTextViewActivity admin = open("5", "پستی در انتظار تایید");
        // On this pending post, the admin's report1 row raises requestOk and finishes the
        // activity. After that, the viewer can open the post.
        admin.findViewById(R.id.reportB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report1).performClick();
        assertTrue(Screens.toasted(R.string.requestOk));
        assertTrue(admin.isFinishing());

        Screens.signIn(3, "09120000003", "1111", "");
        PostTextViewActivity a = open("5", "پستی در انتظار تایید");
        assertTrue(Screens.text(a).contains("مریم احمدی\n"));
        a.findViewById(R.id.rateB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sadFace).performClick();
        assertTrue(Screens.toasted(R.string.reteAdded));
        // After the sadFace rating, the shown score is 2, given the ratings held by the fake
        // server.
        assertEquals("2", ((TextView) a.findViewById(R.id.rateT)).getText().toString());
        a.findViewById(R.id.addToFav).performClick();
        assertTrue(Screens.toasted(R.string.favOk));
        PostPicViewActivityTest.unfavouriteAndFavouriteAgain(a);
        PostPicViewActivityTest.reportTwice(a);
    }

    @Test
    public void theOwnerDeletesHisTextPost() throws Exception {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234", "علی");
        PostTextViewActivity a = open("1", "اولین پست متنی من");
        assertEquals(View.GONE, a.findViewById(R.id.reportP).getVisibility());
        a.findViewById(R.id.deleteP).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.toasted(R.string.deleteOk));
        assertTrue(a.isFinishing());
        // A plain contains check: once the post is deleted, the server's answer must not contain
        // the word content anywhere.
        assertFalse(Screens.serverGet("api/getPostContent/MQ==/MTIzNA==/1").contains("content"));
    }
}

/*
 * Robolectric tests for an item's comments (CommentsActivity, reached from a text viewer's comment
 * button) and for the public comment wall (PublicCommentActivity), run against the stub server
 * while signed in as account 1. Comments go through the screen itself: send() types the text,
 * clicks send and expects the activity to finish with the sendOk toast. Because the screen is
 * finished after a send, each check of the stored result launches it again through open(), which
 * waits until the list holds the expected number of comments. Other tests cover an empty comment
 * refused before any request, a comment the server refuses, and a reply that must appear only once
 * after scrolling.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.activities.CommentsActivity;
import com.drariren.nojavan.activities.PublicCommentActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J31 (an item's comments, with replies) and J32 (the public comments wall). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Before
    public void setUp() {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234");
    }

    @Test
    public void anItemsCommentsListSendAndReply() throws Exception {
        Activity viewer = ContentButtonTest.viewer(TextContentViewActivity.class, "104");
        viewer.findViewById(R.id.commentB).performClick();
        Intent toComments = Screens.nextStarted();
        assertEquals(CommentsActivity.class.getName(), toComments.getComponent().getClassName());

        // Zero makes open() skip the count wait, because item 104 starts with no comments, as the
        // count of 1 after one send shows.
        Activity c = open(toComments, 0);
        send(c, "نوشته ای خواندنی بود");

        // The send finished the screen, so the same intent is launched again to read the stored
        // comment.
        c = open(toComments, 1);
        assertTrue(Screens.text(c).contains("نوشته ای خواندنی بود"));
        RecyclerView list = c.findViewById(R.id.commentRecycler);
        // The first row's reply button sets the hint to the inReplayTo text with the commenter's
        // name, which marks the next send as a reply.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.replay).performClick();
        assertEquals(c.getString(R.string.inReplayTo, "علی رضایی"),
                ((EditText) c.findViewById(R.id.commentText)).getHint().toString());
        send(c, "ممنون از نظرت");

        c = open(toComments, 1);
        String shown = Screens.text(c);
        // The count is still 1 after the reply, so the reply is shown with its inReplayTo label
        // inside its parent's row, not as a new row.
        assertTrue(shown, shown.contains("ممنون از نظرت") && shown.contains(c.getString(R.string.inReplayTo, "علی رضایی")));
    }

    @Test
    public void thePublicWallListsAndSendsComments() throws Exception {
        Activity c = Robolectric.buildActivity(PublicCommentActivity.class).setup().get();
        // The wall's seed gives one row, yet both seed texts must appear on screen.
        assertTrue(Screens.waitFor(() -> count(c) == 1));
        Screens.idleFor(500);
        String shown = Screens.text(c);
        assertTrue(shown, shown.contains("سلام به همه دوستان") && shown.contains("سلام، خوش آمدید"));
        RecyclerView list = c.findViewById(R.id.commentRecycler);
        // Rows on the public wall hide their reply button.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.replay).getVisibility());

        send(c, "سلام از طرف من");
        // The posted text is checked in the server's wall listing, because send() leaves the
        // activity finished.
        assertTrue(Screens.serverGet("api/getPublicComment/MQ==/MTIzNA==/0/40").contains("سلام از طرف من"));
    }

    @Test
    public void anEmptyCommentIsRefusedBeforeAnyRequest() throws Exception {
        Activity c = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("id", "101"), 1);
        // The text box is left empty before the click.
        c.findViewById(R.id.sendB).performClick();
        assertEquals(c.getString(R.string.enterCommentText), Screens.toast());
        Screens.idleFor(500);
        assertFalse(c.isFinishing());
        // The absence of any dialog shows the empty text was refused before a loading dialog or a
        // request began.
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog()); // no loading dialog, no request
    }

    @Test
    public void aCommentsReplyIsShownOnceHoweverTheListIsScrolled() throws Exception {
        // 14 comments "x" on item 101, and a reply "y" to its seed comment 3, which becomes the oldest of 15
        for (int i = 0; i < 14; i++) Screens.serverGet("api/addContentComment/MQ==/MTIzNA==/101/0?q=eA==");
        // This reply is added after the 14 new comments, yet it must be shown under its parent in
        // the last row, position 14.
        Screens.serverGet("api/addContentComment/MQ==/MTIzNA==/101/3?q=eQ==");
        Activity c = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("id", "101"), 15);
        RecyclerView list = c.findViewById(R.id.commentRecycler);
        // Scrolling to both ends and back binds row 14 more than once before it is checked.
        for (int dy : new int[]{-99999, 99999, -99999}) list.scrollBy(0, dy); // to the oldest, the newest and back
        assertTrue(Screens.waitFor(() -> list.findViewHolderForAdapterPosition(14) != null));
        // reps holds one child per reply shown, so exactly one child proves the repeated binding
        // did not add the reply again.
        assertEquals(1, ((ViewGroup) list.findViewHolderForAdapterPosition(14).itemView.findViewById(R.id.reps)).getChildCount());
    }

    @Test
    public void aCommentTheServerRefusesLeavesTheWallOpenToTryAgain() throws Exception {
        Activity c = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PublicCommentActivity.class), 1);
        ((EditText) c.findViewById(R.id.commentText)).setText("   "); // spaces alone, which the server refuses
        c.findViewById(R.id.sendB).performClick();
        // A refused send shows sendError, closes the loading dialog and keeps the screen open, so
        // a second send with real text can still succeed.
        assertTrue(Screens.toasted(R.string.sendError));
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(c.isFinishing());
        send(c, "سلام دوباره");
    }

    /**
     * Launches the screen. When comments is above zero it waits for the adapter to reach that
     * count, then idles 500 ms so late binds settle.
     */
    private static Activity open(Intent intent, int comments) throws Exception {
        Activity c = Screens.launch(intent);
        if (comments > 0) assertTrue(Screens.waitFor(() -> count(c) == comments));
        Screens.idleFor(500);
        return c;
    }

    /**
     * Assumes a successful send finishes the activity and toasts sendOk, so a refused send makes
     * this helper fail.
     */
    private static void send(Activity c, String text) {
        ((EditText) c.findViewById(R.id.commentText)).setText(text);
        c.findViewById(R.id.sendB).performClick();
        assertTrue(Screens.waitFor(c::isFinishing));
        assertEquals(c.getString(R.string.sendOk), Screens.toast());
    }

    private static int count(Activity c) {
        RecyclerView list = c.findViewById(R.id.commentRecycler);
        // Returns 0 until an adapter is attached, so waits can poll this from the moment the
        // screen opens.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}

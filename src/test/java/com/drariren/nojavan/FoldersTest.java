/*
 * Opens the folder list, waits until the seeded folders show, taps the first folder card, and
 * launches the screen that the tap started. That screen must show the folder's title, its contents
 * and an HTML lead loaded with the server address as base URL, and its first content card must
 * start the video player for content 101. card() finds the clickable cardView inside a bound
 * RecyclerView row, and the test uses it for both lists.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.activities.FolderActivity;
import com.drariren.nojavan.activities.FolderContentActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** J14: folders and a folder's content. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    @Test
    public void aFolderOpensWithItsLeadAndItsContents() throws Exception {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234");
        FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
        // The folders load asynchronously, so the test waits until both titles are shown.
        assertTrue(Screens.waitFor(() -> Screens.text(folders).contains("پرونده بهار")
                && Screens.text(folders).contains("پرونده هنر")));
        card(folders, R.id.folderRecyclerView, 0).performClick();
        Intent open = Screens.nextStarted();
        assertEquals(FolderContentActivity.class.getName(), open.getComponent().getClassName());

        FolderContentActivity folder = Screens.launch(open);
        assertTrue(Screens.waitFor(() -> Screens.text(folder).contains("طبیعت بهاری")));
        String shown = Screens.text(folder);
        assertTrue(shown.contains("پرونده بهار"));
        assertTrue(shown.contains("مستند طبیعت") && shown.contains("درباره کتاب خوانی") && shown.contains("طبیعت بهاری"));
        // The lead is HTML loaded with a base URL; with the server address as base, relative
        // references in it resolve against the server.
        ShadowWebView.LoadDataWithBaseURL lead = shadowOf((WebView) folder.findViewById(R.id.lead)).getLastLoadDataWithBaseURL();
        assertEquals(folder.getString(R.string.server_address), lead.baseUrl);
        assertTrue(lead.data.contains("گزیده ای از محتوای بهاری."));

        card(folder, R.id.recyclerView, 0).performClick();
        Intent watch = Screens.nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), watch.getComponent().getClassName());
        // The content id travels as a String extra, not as an int.
        assertEquals("101", watch.getStringExtra("contentId"));
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
     * must already be bound or this throws NullPointerException.
     */
    static android.view.View card(Activity a, int recycler, int position) {
        RecyclerView r = a.findViewById(recycler);
        return r.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardView);
    }
}

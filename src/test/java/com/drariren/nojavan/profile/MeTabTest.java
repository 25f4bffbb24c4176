/*
 * Tests the me tab of MainActivity. meTab() builds the activity through Robolectric, taps the me
 * button and idles, and EditProfileTest and RewardsTest reuse it. The first test checks the
 * header, post count, level dialog, medals and paging for an account that is given 11 extra posts
 * first. The second checks that an account with no stored name gets only a button to the editor
 * and no post list.
 */
package com.drariren.nojavan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.EditProfileActivity;
import com.drariren.nojavan.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    static Activity meTab() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.me).performClick();
        Screens.idleFor(100);
        return main;
    }

    @Test
    public void theMeTabShowsProfileLevelRewardsAndPagedPosts() throws Exception {
        Screens.server();
        Profiles.login("09120000002", "5678");
        // The posts are added before the tab opens, so its first load counts them.
        Profiles.addTextPosts(11);
        Activity main = meTab();
        TextView name = main.findViewById(R.id.name);
        RecyclerView posts = main.findViewById(R.id.postRecycler);
        // Twelve children means the first page is full.
        assertTrue(Screens.waitFor(() -> "مریم احمدی".equals(name.getText().toString()) && posts.getChildCount() == 12));

        // 3 seed posts (one pending) + 11 new ones, 12 to a page
        assertEquals("۱۴", ((TextView) main.findViewById(R.id.postCount)).getText().toString());
        assertEquals("در انتظار تایید", Profiles.texts(posts, R.id.name).get(0)); // the newest post's status
        assertEquals("سطح فعلی: فعال", ((TextView) main.findViewById(R.id.txtLevelTitle)).getText().toString());
        main.findViewById(R.id.btnLevelDetails).performClick();
        Screens.idleFor(100);
        String details = Profiles.dialogText();
        assertTrue(details, details.contains("سطح فعلی: فعال") && details.contains("سطح بعدی: پرتلاش"));
        // Dismissed so the open level dialog does not remain the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // the one medal owned, with its bundled art; no gift yet
        RecyclerView medals = main.findViewById(R.id.badgesRecycler);
        assertEquals(1, medals.getChildCount());
        assertEquals("مدال برنز", ((TextView) medals.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // getCreatedFromResId tells which drawable resource the medal image was made from, here
        // the earned art of the first medal.
        assertEquals(R.drawable.pr_medal_01_earned,
                shadowOf(((ImageView) medals.getChildAt(0).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.pr_gifts_empty), ((TextView) main.findViewById(R.id.txtNoGifts)).getText().toString());

        View more = main.findViewById(R.id.showMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // The second page adds the remaining 2 posts.
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 14));
        Screens.idleFor(100);
        // The idle lets visibility update after the last page arrives. With nothing left to load,
        // showMore is gone.
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(14, posts.getAdapter().getItemCount());
    }

    @Test
    public void withNoNameStoredTheMeTabOnlyLeadsToTheProfileEditor() throws Exception {
        Screens.server();
        Profiles.login("09120000003", "1111");
        Activity main = meTab();
        main.findViewById(R.id.completeProB).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        // For an account with no name, no view with the postRecycler id exists in the tab's
        // hierarchy.
        assertEquals(null, main.findViewById(R.id.postRecycler));
    }
}

/*
 * Opens ViewProfileActivity directly with an id extra while logged in as another account. The
 * first test checks another user's name, bio, stats and approved posts. The second checks that the
 * ids "0", "1a" and the empty string each finish the activity with the vp_invalid_user toast.
 */
package com.drariren.nojavan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.ViewProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewProfileTest {
    /**
     * The id is passed as a String extra. setup() builds the activity, so any refusal happens
     * during its creation.
     */
    static Activity open(String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewProfileActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(ViewProfileActivity.class, i).setup().get();
    }

    @Test
    public void anotherUsersProfileAndPostsShow() throws Exception {
        Screens.server();
        Profiles.login("09120000002", "5678");
        Activity a = open("1");
        RecyclerView posts = a.findViewById(R.id.postRecycler);
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 2
                && "علی رضایی".equals(((TextView) a.findViewById(R.id.name)).getText().toString())));
        String shown = Screens.text(a);
        assertTrue(shown, shown.contains("عاشق کتاب و عکاسی") && shown.contains("استاد") && shown.contains("1200"));
        assertEquals("2", ((TextView) a.findViewById(R.id.vpStatsPostCount)).getText().toString());
        // only the approved posts, newest first
        assertEquals(Arrays.asList("هنر", "خاطره"), Profiles.texts(posts, R.id.title));
        assertEquals(View.GONE, a.findViewById(R.id.showMore).getVisibility());
    }

    @Test
    public void anInvalidIdIsRefused() throws Exception {
        Screens.server();
        Profiles.login("09120000002", "5678");
        for (String id : new String[]{"0", "1a", ""}) {
            Activity a = open(id);
            // isFinishing is true when finish() was called during setup.
            assertTrue(id, a.isFinishing());
            assertEquals(a.getString(R.string.vp_invalid_user), Profiles.toast());
        }
    }
}

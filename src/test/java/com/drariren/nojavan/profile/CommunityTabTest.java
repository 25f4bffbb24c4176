package com.drariren.nojavan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.ViewProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommunityTabTest {
    @Test
    public void theCommunityTabPagesFiltersAndOpensABestUser() throws Exception {
        Screens.server();
        Profiles.login("09120000001", "1234");
        Profiles.addTextPosts(8); // 13 posts in all; the admin also sees those waiting
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.other).performClick();
        Screens.idleFor(100);
        RecyclerView posts = main.findViewById(R.id.postRecycler);
        RecyclerView users = main.findViewById(R.id.bestRecycler);
        RecyclerView subjects = main.findViewById(R.id.postCategoryRecycler);
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 12 && users.getChildCount() == 2));
        assertEquals(Arrays.asList("همه", "خاطره", "هنر"), Profiles.texts(subjects, R.id.name));
        assertEquals(Arrays.asList("علی رضایی", "مریم احمدی"), Profiles.texts(users, R.id.name));
        // favourites first: the liked and rated picture post leads
        assertEquals("هنر", Profiles.texts(posts, R.id.title).get(0));

        View more = main.findViewById(R.id.showMore);
        more.performClick();
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 13));
        more.performClick();
        // the empty third page's reply: its loading indicator goes away and the button stays hidden
        View loading = main.findViewById(R.id.postLoading);
        assertTrue(Screens.waitFor(() -> loading.getVisibility() == View.GONE && more.getVisibility() == View.GONE));
        assertEquals(13, posts.getChildCount());

        main.findViewById(R.id.lastPosts).performClick();
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 12));
        assertEquals("خاطره", Profiles.texts(posts, R.id.title).get(0));

        subjects.getChildAt(2).findViewById(R.id.name).performClick();
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 2));
        assertEquals(Arrays.asList("هنر", "هنر"), Profiles.texts(posts, R.id.title));

        users.getChildAt(0).findViewById(R.id.avatar).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(ViewProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
    }
}

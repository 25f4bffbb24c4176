/*
 * Tests of the community tab in MainActivity, opened with the other button. The tab shows posts,
 * best users and a strip of subjects. The first test walks paging, the favourites and latest
 * orderings, filtering by subject, opening a post's picture, a reused row and a best user's
 * profile. The second checks that a filter switched mid-request shows only its own posts, and that
 * a refresh with the server stopped ends cleanly. Waits poll on child counts, because each list
 * fills from its own reply.
 */
package com.drariren.nojavan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.PostPicViewActivity;
import com.drariren.nojavan.activities.ViewProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CommunityTabTest {
    @Test
    public void theCommunityTabPagesFiltersAndOpensABestUser() throws Exception {
        Screens.server();
        Profiles.login("09120000001", "1234");
        // With the eight added text posts there are 13 in all, enough to need more than one page.
        Profiles.addTextPosts(8); // 13 posts in all; the admin also sees those waiting
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.other).performClick();
        // Idling lets the tab's views attach before they are looked up below.
        Screens.idleFor(100);
        RecyclerView posts = main.findViewById(R.id.postRecycler);
        RecyclerView users = main.findViewById(R.id.bestRecycler);
        RecyclerView subjects = main.findViewById(R.id.postCategoryRecycler);
        // The first page shows 12 of the 13 posts, beside two best users.
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 12 && users.getChildCount() == 2));
        // The strip starts with the "همه" entry, followed by the two subjects.
        assertEquals(Arrays.asList("همه", "خاطره", "هنر"), Profiles.texts(subjects, R.id.name));
        assertEquals(Arrays.asList("علی رضایی", "مریم احمدی"), Profiles.texts(users, R.id.name));
        // favourites first: the liked and rated picture post leads
        assertEquals("هنر", Profiles.texts(posts, R.id.title).get(0));
        // a tap on the shown image of the two-image post opens it
        ViewPager2 pager = posts.getChildAt(0).findViewById(R.id.imagesPager);
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.performClick();
        // The two-image post has id "2", and tapping its shown image opens PostPicViewActivity for
        // that post.
        Intent open = Screens.nextStarted();
        assertEquals(PostPicViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("id"));

        View more = main.findViewById(R.id.showMore);
        more.performClick();
        // The second page brings the one remaining post, making 13.
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 13));
        // A third page is requested, and its reply is empty.
        more.performClick();
        // the empty third page's reply: its loading indicator goes away and the button stays hidden
        View loading = main.findViewById(R.id.postLoading);
        assertTrue(Screens.waitFor(() -> loading.getVisibility() == View.GONE && more.getVisibility() == View.GONE));
        // The empty page adds nothing, so the count stays 13.
        assertEquals(13, posts.getChildCount());

        main.findViewById(R.id.lastPosts).performClick();
        // Switching to the latest posts reloads the first page, so there are 12 again, now led by
        // a "خاطره" post.
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 12));
        assertEquals("خاطره", Profiles.texts(posts, R.id.title).get(0));

        // Index 2 of the strip is "هنر", after "همه" and "خاطره", and it filters down to the two
        // "هنر" posts.
        subjects.getChildAt(2).findViewById(R.id.name).performClick();
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 2));
        assertEquals(Arrays.asList("هنر", "هنر"), Profiles.texts(posts, R.id.title));

        // the picture post's row (post 2), reused in the next list for a post of another kind, opens that
        // post from its picture too
        View row = posts.getChildAt(1);
        // Switching subject reuses row views; the held row must still be attached, or the checks
        // on it would test a detached view.
        subjects.getChildAt(1).findViewById(R.id.name).performClick(); // خاطره: text and audio posts
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 11));
        assertTrue(posts.indexOfChild(row) >= 0);
        row.findViewById(R.id.cardView).performClick();
        String card = Screens.nextStarted().toUri(0);
        row.findViewById(R.id.image).performClick();
        // Tapping the picture of the reused row starts the same intent as tapping its card,
        // compared through toUri(0).
        assertEquals(card, Screens.nextStarted().toUri(0));

        users.getChildAt(0).findViewById(R.id.avatar).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(ViewProfileActivity.class.getName(), next.getComponent().getClassName());
        // The first best user's avatar opens ViewProfileActivity for id "1".
        assertEquals("1", next.getStringExtra("id"));
    }

    @Test
    public void aFilterChangedMidRequestShowsOnlyItsPostsAndAFailedRefreshEndsWithNoSubjects() throws Exception {
        Screens.server();
        Profiles.login("09120000001", "1234");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.other).performClick();
        Screens.idleFor(100);
        RecyclerView posts = main.findViewById(R.id.postRecycler);
        RecyclerView subjects = main.findViewById(R.id.postCategoryRecycler);
        View loading = main.findViewById(R.id.postLoading);
        // Without the added posts there are 5 posts, and the strip holds "همه" plus two subjects.
        assertTrue(Screens.waitFor(() -> posts.getChildCount() == 5 && subjects.getChildCount() == 3));

        // all posts (5), and before that reply the third subject (2): once both requests are answered, its 2 alone
        main.findViewById(R.id.lastPosts).performClick();
        // Tapped before the latest-posts reply arrives, so two requests are pending.
        subjects.getChildAt(2).findViewById(R.id.name).performClick();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // An idle AsyncTask pool with an empty queue and the loading indicator gone means both
        // requests have been answered.
        assertTrue(Screens.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && loading.getVisibility() == View.GONE));
        Screens.idleFor(100);
        // The adapter's count is checked, not the attached children, and it holds only the later
        // filter's two posts.
        assertEquals(2, posts.getAdapter().getItemCount());

        // a refresh with the server down: the spinner stops and the cleared subjects leave the strip
        StubServer.stop();
        // The refresh listener is invoked directly, as the swipe gesture would do, through the
        // same field that Groups.pullToRefresh reads.
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The failed refresh still stops the spinner, and the cleared subjects leave the strip.
        assertTrue(Screens.waitFor(() -> !refresh.isRefreshing() && subjects.getChildCount() == 0));
        assertTrue(Screens.toasted(R.string.serverError));
    }
}

/*
 * Exercises the home feed in MainActivity against the stub server's seed: openFeed waits until the
 * slider has 3 slides and the row list 5 rows, and each test then reads the shown text, taps
 * slides and cards, and reloads the feed. A reload is started either by a real drag on the
 * SwipeRefreshLayout or by calling its listener, taken by reflection from its field. A new slider
 * adapter is detected by identity against the one held before, and the end of a reload by
 * isRefreshing turning false. StubServer.seed, reset and stop change what the next reload
 * receives, so they must come before the onRefresh they are meant for.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.drariren.nojavan.activities.VideoActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** J8 home feed: slider, encrypted mosaic rows, cards, pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void theFeedShowsSlidesAndRowsWhoseCardsOpenTheirScreensAndPullReloadsIt() {
        MainActivity main = openFeed();
        ViewPager slider = main.findViewById(R.id.slider);
        RecyclerView rows = main.findViewById(R.id.mainPageRecycler);
        // Lets the main looper run briefly so that the slider and the rows are laid out before
        // their text is read.
        Screens.idleFor(100);

        // Slides, the server's order reversed: 106 (layout 101, no title), 101, 104.
        StringBuilder slides = new StringBuilder();
        // The pager keeps only pages near the current item attached, so each of the 3 items is
        // made current, without animation, and its text collected.
        for (int i = 0; i < 3; i++) {
            slider.setCurrentItem(i, false);
            slides.append(Screens.text(slider));
        }
        assertTrue(slides.toString(), slides.indexOf("مستند طبیعت") >= 0 && slides.indexOf("درباره کتاب خوانی") >= 0);
        // Slide 106 shows no title, so that title text must be absent from every slide.
        assertFalse(slides.indexOf("پوستر هفته") >= 0);
        // page() searches only attached pages, so this slide must still be attached after the
        // stepping above.
        View slide = page(slider, "درباره کتاب خوانی");
        slide.findViewById(R.id.image).performClick();
        Intent viewer = Screens.nextStarted();
        assertEquals(TextContentViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("104", viewer.getStringExtra("id"));

        String cards = Screens.text(rows);
        for (String title : new String[]{"مستند طبیعت", "طبیعت بهاری", "پادکست اول", "ده کتاب برای تابستان", "تماشایی", "آموزش عکاسی"}) {
            assertTrue(cards, cards.contains(title));
        }
        // The same title must not appear in any row either.
        assertFalse(cards.contains("پوستر هفته"));
        // Rows by number: the seed's last is row 10, after row 4 (its categories).
        assertTrue(Screens.text(rows.findViewHolderForAdapterPosition(4).itemView).contains("آموزش عکاسی"));
        // The first card of row 0 opens the player for content 101, while row 3's first card opens
        // the section screen without extras.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card1).performClick();
        Intent player = Screens.nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("101", player.getStringExtra("contentId"));
        rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.card1).performClick();
        Intent section = Screens.nextStarted();
        assertEquals(VideoActivity.class.getName(), section.getComponent().getClassName());
        assertNull(section.getExtras());

        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        // The old adapter is kept so that the reload can be recognised by a new adapter instance.
        PagerAdapter before = slider.getAdapter();
        // The spinner's end-of-animation callback starts the reload: run view animations by drawing, as a device does.
        ShadowView.setUseRealViewAnimations(true);
        try {
            pull(refresh);
            Screens.frames(main, 1000);
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        assertTrue(Screens.waitFor(() -> slider.getAdapter() != before && !refresh.isRefreshing()));
        // The reload gets the same seed, so the counts match those of the first load: 3 slides and
        // 5 rows.
        assertEquals(3, slider.getAdapter().getCount());
        assertEquals(5, rows.getAdapter().getItemCount());
    }

    @Test
    public void aRefreshKeepsTheFeedUpUntilTheReplyAndTheSliderThenStepsOncePerPeriod() {
        MainActivity main = openFeed();
        ViewPager slider = main.findViewById(R.id.slider);
        RecyclerView rows = main.findViewById(R.id.mainPageRecycler);
        // The slider steps by itself, then holds for the rest of its period (5 s).
        assertTrue(Screens.waitFor(() -> slider.getCurrentItem() != 0));
        int stepped = slider.getCurrentItem();
        // For the next 2 s it must not step again, which fits a 5 s period.
        assertFalse(Screens.waitFor(() -> slider.getCurrentItem() != stepped, 2000));

        // Pulled down, and a layout pass before the replies arrive (the main looper is not run).
        PagerAdapter before = slider.getAdapter();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // A measure and layout pass at the current size, forced without running the looper, stands
        // for a frame drawn while the replies are still on their way.
        View root = main.getWindow().getDecorView();
        slider.requestLayout();
        rows.requestLayout();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // After that pass the rows still show seeded text, so a refresh does not empty the feed
        // before its replies come.
        assertTrue(Screens.text(rows).contains("مستند طبیعت"));

        // The reloaded slider's first slide stays up for a period; then one step, not one per load.
        assertTrue(Screens.waitFor(() -> slider.getAdapter() != before));
        // The reloaded slider must stay on item 0 for 2 s.
        assertFalse(Screens.waitFor(() -> slider.getCurrentItem() != 0, 2000));
        // steps[0] counts changes of the current item and steps[1] holds the last item seen,
        // starting at 0.
        int[] steps = {0, 0};
        // The condition always returns false, so it is polled for the whole 5 s while counting the
        // steps; the test expects exactly one.
        Screens.waitFor(() -> {
            if (slider.getCurrentItem() != steps[1]) {
                steps[0]++;
                steps[1] = slider.getCurrentItem();
            }
            return false;
        }, 5000);
        assertEquals(1, steps[0]);
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 5 && !refresh.isRefreshing()));
    }

    @Test
    public void aRowReloadedWithFewerCardsEmptiesTheRestAndAFailedReloadEndsItsSpinner() {
        MainActivity main = openFeed();
        RecyclerView rows = main.findViewById(R.id.mainPageRecycler);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        // Calling the listener directly skips the drag and its animation.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
        // The last row (type 5, two cards) alone with four, then the seed's rows again: its holder is reused.
        StubServer.seed("mosaic", "[{rowNo: '10', rowType: 5, items: [{contentId: 102}, {contentId: 103}, {contentId: 104}, {contentId: 108}]}]");
        pull.onRefresh();
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 1 && !refresh.isRefreshing()));
        StubServer.reset();
        pull.onRefresh();
        // Position 4 must also be bound before its holder is read, not only counted.
        assertTrue(Screens.waitFor(() -> rows.getAdapter().getItemCount() == 5 && !refresh.isRefreshing()
                && rows.findViewHolderForAdapterPosition(4) != null));
        View last = rows.findViewHolderForAdapterPosition(4).itemView;
        // Only the two texts of the seed's row remain: the reused holder's extra cards from the
        // four-card binding must be emptied.
        assertEquals("آموزش عکاسی\nدیدار\n", Screens.text(last));
        last.findViewById(R.id.card3).performClick();
        // The third card is empty after that reload, so tapping it starts nothing.
        assertNull(Screens.nextStarted());

        // With the server stopped, the reload fails; the spinner must still stop and the
        // server-error toast show.
        StubServer.stop();
        pull.onRefresh();
        assertTrue(Screens.waitFor(() -> !refresh.isRefreshing()));
        assertTrue(Screens.toasted(R.string.serverError));
    }

    /** Main, signed in with the tour seen, once its feed shows the seed's 3 slides and 5 rows. */
    static MainActivity openFeed() {
        Screens.server();
        Screens.signedIn(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager slider = main.findViewById(R.id.slider);
        RecyclerView rows = main.findViewById(R.id.mainPageRecycler);
        // The null check comes first because the slider has no adapter until the first reply.
        assertTrue(Screens.waitFor(() -> slider.getAdapter() != null && slider.getAdapter().getCount() == 3
                && rows.getAdapter().getItemCount() == 5));
        return main;
    }

    /** The attached slide page showing the title. */
    static View page(ViewPager slider, String title) {
        // Searches only the pages the pager has attached, and fails with an AssertionError naming
        // the title when none shows it.
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (Screens.text(slider.getChildAt(i)).contains(title)) return slider.getChildAt(i);
        }
        throw new AssertionError("no slide " + title);
    }

    /** A finger dragged down the feed from below the slider (which a timed page change may hold mid-scroll). */
    static void pull(ViewGroup v) {
        // Every event shares the down time t, and each one's event time grows with the finger's
        // position.
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y = 300, below the slider, so the drag reaches the refresh
        // layout rather than the pager.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // Moves run from 320 to 900 in steps of 20, 30 events in all, a drag long enough to pass
        // the refresh trigger.
        for (int y = 320; y <= 900; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 920, MotionEvent.ACTION_UP, 100, 900, 0));
    }
}

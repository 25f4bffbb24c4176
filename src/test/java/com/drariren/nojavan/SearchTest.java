/*
 * Drives SearchActivity against the replacement server with seed account 1 signed in. setUp waits
 * until the category strip holds seven entries and the result list holds the one favourite. The
 * first test runs a text search that loads in pages of 12, clears it, and then filters by month
 * and year. The second test checks that a category other than the first lists that kind instead of
 * the favourites. open() taps the search button and returns the dialog it shows. pick() drags a
 * NumberPicker with synthetic touches until it reads the wanted value.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.activities.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J13: search and favourites. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    SearchActivity search;
    RecyclerView results;

    @Before
    public void setUp() {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234");
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        results = search.findViewById(R.id.favRecycler);
        RecyclerView categories = search.findViewById(R.id.categoryRecycler);
        // Both counts must be reached before any test runs, so each test starts from the
        // favourites view. waitFor keeps running the main looper so the server responses get
        // delivered.
        assertTrue(Screens.waitFor(() -> categories.getAdapter().getItemCount() == 7 && count() == 1));
    }

    @Test
    public void favouritesThenATextSearchPagedBy12ThenAMonthSearch() {
        String shown = Screens.text(search);
        assertTrue(shown.contains("همه") && shown.contains("شنیدنی") && shown.contains("خواندنی"));
        assertTrue(shown.contains("مستند طبیعت"));

        Dialog dialog = open();
        ((EditText) dialog.findViewById(R.id.searchContent)).setText("داستان");
        dialog.findViewById(R.id.commite).performClick();
        assertFalse(dialog.isShowing());
        // More than 12 items match, but only the first page of 12 arrives.
        assertTrue(Screens.waitFor(() -> count() == 12));
        assertEquals("\"داستان\"", ((Button) search.findViewById(R.id.search)).getText().toString());
        assertTrue(Screens.text(search).contains("داستان کوتاه 1"));
        // Scrolling to the end asks for the next page; a total of 13 means the second page held
        // one item.
        results.scrollBy(0, 20000);
        assertTrue(Screens.waitFor(() -> count() == 13));
        // Screens.text reads only views that are laid out, so the last card must be scrolled into
        // view before its title can be found.
        results.scrollToPosition(12);
        assertTrue(Screens.waitFor(() -> Screens.text(search).contains("داستان کوتاه 13")));

        dialog = open();
        dialog.findViewById(R.id.clearSearch).performClick();
        // Clearing the search brings back the single favourite.
        assertTrue(Screens.waitFor(() -> count() == 1 && Screens.text(search).contains("مستند طبیعت")));

        dialog = open();
        // Clicking the checkbox turns the month filter on, which the year and month pickers depend
        // on.
        dialog.findViewById(R.id.filterDateC).performClick();
        pick(dialog.findViewById(R.id.yearPicker), 1404);
        pick(dialog.findViewById(R.id.monthPicker), 1);
        dialog.findViewById(R.id.commite).performClick();
        assertTrue(Screens.waitFor(() -> count() == 1 && Screens.text(search).contains("درباره کتاب خوانی")));
        // After a month search, the button shows the month name and the year instead of a quoted
        // query.
        assertEquals("فروردین 1404", ((Button) search.findViewById(R.id.search)).getText().toString());

        // Aban has 30 days: "آموزش عکاسی" (6 Aban 1403) is in it, "مستند طبیعت" (1 Azar) is not.
        dialog = open();
        pick(dialog.findViewById(R.id.yearPicker), 1403);
        pick(dialog.findViewById(R.id.monthPicker), 8);
        dialog.findViewById(R.id.commite).performClick();
        assertTrue(Screens.waitFor(() -> count() == 1 && Screens.text(search).contains("آموزش عکاسی")));
    }

    @Test
    public void aCategoryOtherThanAllSearchesItsKindInsteadOfTheFavourites() {
        RecyclerView categories = search.findViewById(R.id.categoryRecycler);
        // Position 0 is the category that shows the favourites; position 1 is a specific kind with
        // two seeded items.
        categories.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name).performClick();
        assertTrue(Screens.waitFor(() -> count() == 2));
        String shown = Screens.text(search);
        assertTrue(shown.contains("مستند طبیعت") && shown.contains("آموزش عکاسی"));

        categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name).performClick();
        // Going back to position 0 restores the one favourite.
        assertTrue(Screens.waitFor(() -> count() == 1));
        assertFalse(Screens.text(search).contains("آموزش عکاسی"));
    }

    int count() {
        return results.getAdapter().getItemCount();
    }

    /**
     * The click shows the search dialog, so the latest dialog is that one.
     */
    Dialog open() {
        search.findViewById(R.id.search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Drags the picker's wheel, a few pixels at a time, until it shows the value. */
    static void pick(NumberPicker picker, int value) {
        // Before layout the height is 0, which would put every touch at the picker's top edge.
        Screens.waitFor(() -> picker.getHeight() > 0);
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        // The finger moves down by 3 px per step to lower the value and up to raise it.
        float step = value < picker.getValue() ? 3 : -3;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The loop stops as soon as the value matches, so the wheel is not dragged past it; 3000
        // moves is the limit.
        for (int i = 0; i < 3000 && picker.getValue() != value; i++) {
            y += step;
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 60000, MotionEvent.ACTION_UP, x, y, 0));
        // Checked after the release, so that letting go must not have moved the wheel off the
        // value.
        assertEquals(value, picker.getValue());
    }
}

/*
 * Exercises the six section screens against the replacement server with seed account 1 signed in.
 * For each section, open() checks the category strip, the first card and the viewer that a tap on
 * it starts. Other tests cover paging of 12 with chip filtering in the pic section, text and month
 * search in the text section, and two checks on the main-page tab. One of those detaches and
 * reattaches the page fragment and expects the same featured title and item count. The other
 * recreates the activity and expects the archive tab to still show the category strip. Here,
 * pick() sets a NumberPicker through its private setValueInternal rather than by dragging.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.activities.AudioActivity;
import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.drariren.nojavan.activities.GraphicActivity;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.drariren.nojavan.activities.MeetingActivity;
import com.drariren.nojavan.activities.MeetingContentViewActivity;
import com.drariren.nojavan.activities.PicActivity;
import com.drariren.nojavan.activities.PicContentViewActivity;
import com.drariren.nojavan.activities.TextActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.drariren.nojavan.activities.VideoActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** J18 (browse a section by category, with paging) and J19 (search and month filter in a section). */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    @Before
    public void setUp() {
        // The server is reset with fresh seed data before every test, so the fixed counts and
        // titles below hold whatever order the tests run in.
        Screens.server();
        Screens.signIn(1, "09120000001", "1234");
    }

    @Test
    public void eachSectionListsCategoriesAndItemsAndACardOpensItsViewer() {
        // The arguments are the section, its grid, a chip label, the first card's title, the
        // expected viewer, the extra name and the id. The players read "contentId" and the other
        // viewers read "id".
        open(VideoActivity.class, R.id.videoRecycler, "مستند", "مستند طبیعت", VideoPlayerActivity.class, "contentId", "101");
        open(AudioActivity.class, R.id.audioRecycler, "پادکست", "پادکست اول", AudioPlayerActivity.class, "contentId", "103");
        open(TextActivity.class, R.id.textRecycler, "مقاله", "درباره کتاب خوانی", TextContentViewActivity.class, "id", "104");
        open(PicActivity.class, R.id.picRecycler, "طبیعت", "طبیعت بهاری", PicContentViewActivity.class, "id", "105");
        open(GraphicActivity.class, R.id.graphicRecycler, "گنجینه", "پوستر هفته", GraphicContentViewActivity.class, "id", "106");
        // The meeting section's grid is the view with id textRecycler, the same id the text
        // section uses.
        open(MeetingActivity.class, R.id.textRecycler, "گفتگو", "دیدار با نویسنده", MeetingContentViewActivity.class, "id", "107");
    }

    @Test
    public void scrollingLoadsTheNextTwelveAndAChipNarrowsToItsCategory() {
        Activity a = Robolectric.buildActivity(PicActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.picRecycler);
        // The first page holds 12 items. The title checked next is not on it and only arrives with
        // the second page.
        assertTrue(Screens.waitFor(() -> count(grid) == 12));
        assertFalse(Screens.text(a).contains("قاب شماره 12"));

        // Scrolling to the end triggers the next page; a total of 13 shows that one more item
        // came.
        grid.scrollBy(0, 20000);
        assertTrue(Screens.waitFor(() -> count(grid) == 13));
        // Waiting lets the new card bind, so that the second scroll can reach it and its text is
        // laid out for Screens.text.
        Screens.idleFor(500);
        grid.scrollBy(0, 20000);
        Screens.idleFor(500);
        assertTrue(Screens.text(a).contains("قاب شماره 12"));

        // Tapping a chip reloads the grid with only that category's single item.
        chip(a, "طبیعت").performClick();
        assertTrue(Screens.waitFor(() -> count(grid) == 1));
        Screens.idleFor(500);
        assertTrue(Screens.text(a).contains("طبیعت بهاری"));
        // No card from the unfiltered pages is left on screen after the narrowing.
        assertFalse(Screens.text(a).contains("قاب شماره"));
    }

    @Test
    public void textAndMonthNarrowTheListAndClearRestoresIt() throws Exception {
        Activity a = Robolectric.buildActivity(TextActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.textRecycler);
        // This button opens the search dialog, and its label shows the current query or month.
        TextView searchButton = a.findViewById(R.id.searchText);
        assertTrue(Screens.waitFor(() -> count(grid) == 12));

        searchButton.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.searchContent)).setText("تابستان");
        d.findViewById(R.id.commite).performClick();
        // title() returns "" until the first card is laid out, so waitFor keeps polling instead of
        // failing.
        assertTrue(Screens.waitFor(() -> count(grid) == 1 && title(grid, 0).equals("ده کتاب برای تابستان")));
        assertEquals("\"تابستان\"", searchButton.getText().toString());

        // Farvardin 1404 holds only "درباره کتاب خوانی" (2025-04-18).
        searchButton.performClick();
        ((EditText) d.findViewById(R.id.searchContent)).setText("");
        ((CheckBox) d.findViewById(R.id.filterDateC)).setChecked(true);
        // This pick() notifies the picker's listener, so the dialog sees the change just as it
        // would from a fling.
        pick(d.findViewById(R.id.yearPicker), 1404);
        pick(d.findViewById(R.id.monthPicker), 1);
        // With the text emptied and the month filter checked, only the month and year narrow the
        // list.
        d.findViewById(R.id.commite).performClick();
        assertTrue(Screens.waitFor(() -> count(grid) == 1 && title(grid, 0).equals("درباره کتاب خوانی")));
        assertEquals("فروردین 1404", searchButton.getText().toString());

        searchButton.performClick();
        // The dialog object d is reused because the section shows the same dialog again on each
        // click.
        d.findViewById(R.id.clearSearch).performClick();
        assertTrue(Screens.waitFor(() -> count(grid) == 12));
        // Clearing the search restores the full first page, resets the button to its default label
        // and closes the dialog.
        assertEquals(a.getString(R.string.searchByText), searchButton.getText().toString());
        assertFalse(d.isShowing());
    }

    @Test
    public void aMainPageRebuildsItsViewWithEachItemOnce() {
        // Audio, graphic and meeting have one item each, which fills the featured card alone.
        rebuildMainPage(VideoActivity.class, R.id.mainPageVideo, R.id.videoContent, R.id.videoRecycler);
        // Each call builds a fresh activity, so one section's state cannot affect another's.
        rebuildMainPage(TextActivity.class, R.id.mainPageText, R.id.textContent, R.id.textRecycler);
        rebuildMainPage(PicActivity.class, R.id.mainPagePic, R.id.picContent, R.id.picRecycler);
    }

    @Test
    public void afterATurnOnTheMainPageTheArchiveTabStillOpensTheArchive() {
        turnOnMainPage(GraphicActivity.class, R.id.mainPageGraphic, R.id.graphicArchiveB);
        // The meeting section's main-page and archive tabs use the text section's ids.
        turnOnMainPage(MeetingActivity.class, R.id.mainPageText, R.id.textArchiveB);
        turnOnMainPage(PicActivity.class, R.id.mainPagePic, R.id.picArchiveB);
        turnOnMainPage(TextActivity.class, R.id.mainPageText, R.id.textArchiveB);
        turnOnMainPage(VideoActivity.class, R.id.mainPageVideo, R.id.videoArchiveB);
    }

    /** Shows a section's main page, then has its fragment build a new view as on a return to it. */
    private static void rebuildMainPage(Class<? extends Activity> section, int tab, int frame, int gridId) {
        // The cast gives access to the support FragmentManager that holds the page fragment.
        FragmentActivity a = (FragmentActivity) Robolectric.buildActivity(section).setup().get();
        a.findViewById(tab).performClick();
        // The main page loads asynchronously, so both the title view and its text are awaited.
        assertTrue(section.getSimpleName(), Screens.waitFor(() -> a.findViewById(R.id.title1) != null
                && ((TextView) a.findViewById(R.id.title1)).length() > 0));
        String featured = ((TextView) a.findViewById(R.id.title1)).getText().toString();
        int items = count(a.findViewById(gridId));
        assertTrue(section.getSimpleName(), items > 0);

        FragmentManager fm = a.getSupportFragmentManager();
        Fragment page = fm.findFragmentById(frame);
        // Detaching destroys the fragment's view and attaching creates a new one, as on a return
        // to the page. commitNow applies each step before the next one starts.
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        // The item count must match the first build; a larger count would mean the rebuild added
        // the same items again.
        assertTrue(section.getSimpleName(), Screens.waitFor(() -> featured.equals(((TextView) a.findViewById(R.id.title1)).getText().toString())));
        assertEquals(section.getSimpleName(), items, count(a.findViewById(gridId)));
    }

    /** Turns the device on a section's main page, then taps the archive tab. */
    private static void turnOnMainPage(Class<? extends Activity> section, int mainTab, int archiveTab) {
        // The controller is kept because recreate() replaces the activity, so c.get() must be
        // called again after it rather than reusing an earlier instance.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(section).setup();
        c.get().findViewById(mainTab).performClick();
        assertTrue(section.getSimpleName(), Screens.waitFor(() -> c.get().findViewById(R.id.title1) != null));
        // recreate() destroys the activity and builds a new one with saved state, as a device
        // rotation does.
        c.recreate();
        assertTrue(section.getSimpleName(), Screens.waitFor(() -> c.get().findViewById(R.id.title1) != null));
        c.get().findViewById(archiveTab).performClick();
        // The category strip appears only on the archive page, so finding it shows that the tab
        // switched.
        assertTrue(section.getSimpleName(), Screens.waitFor(() -> c.get().findViewById(R.id.categoryRecycler) != null));
    }

    /** Opens a section, checks its strip and grid, taps the first card and checks the viewer it starts. */
    private static void open(Class<? extends Activity> section, int gridId, String chipLabel, String firstTitle,
                             Class<? extends Activity> viewer, String extra, String id) {
        Activity a = Robolectric.buildActivity(section).setup().get();
        RecyclerView grid = a.findViewById(gridId);
        // The grid is empty until the server response arrives.
        assertTrue(section.getSimpleName(), Screens.waitFor(() -> count(grid) > 0));
        // The extra idle lets the strip and grid bind, so that their text is present to read.
        Screens.idleFor(500);
        String shown = Screens.text(a);
        // The message includes all of the shown text, so a failure shows what was actually on
        // screen.
        assertTrue(section.getSimpleName() + ":\n" + shown, shown.contains(a.getString(R.string.showAll)) && shown.contains(chipLabel));
        assertTrue(section.getSimpleName() + ":\n" + shown, shown.contains(firstTitle));
        // This drains the intent from any earlier start, so the next read returns only what the
        // card tap starts.
        Screens.nextStarted();
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(viewer.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra(extra));
    }

    private static int count(RecyclerView grid) {
        // An adapter that is not yet set counts as 0, so waitFor can poll before the data arrives.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    private static String title(RecyclerView grid, int position) {
        // The short idle lets the grid lay out after a data change, so the holder at that position
        // exists.
        Screens.idleFor(100);
        RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(position);
        return h == null ? "" : ((TextView) h.itemView.findViewById(R.id.title)).getText().toString();
    }

    private static View chip(Activity a, String label) {
        RecyclerView strip = a.findViewById(R.id.categoryRecycler);
        // Only chips that are laid out are searched, so the label must be visible in the strip.
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView t = strip.getChildAt(i).findViewById(R.id.name);
            if (t.getText().toString().equals(label)) return t;
        }
        // An AssertionError fails the calling test and names the missing label.
        throw new AssertionError("no chip " + label);
    }

    /** Turns a picker to a value as a fling does, notifying its listener. */
    private static void pick(NumberPicker picker, int value) throws Exception {
        // Passing true to setValueInternal fires the value-change listener, which a plain setValue
        // does not do.
        Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(picker, value, true);
    }
}

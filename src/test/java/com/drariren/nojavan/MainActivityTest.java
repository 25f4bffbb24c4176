/*
 * Drives MainActivity under Robolectric to check its bottom tabs, its two drawers, back-button
 * handling and the first-run help tour. Each test starts the fake server through Screens, sets the
 * signed-in state and builds the activity. It then reads whichever fragment sits in R.id.mainFrame
 * through shown. The tour test relies on SessionManager.isViewHelp lasting across activity
 * instances, so the second MainActivity it builds skips the tour.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.drariren.nojavan.Fragments.GroupsFragment;
import com.drariren.nojavan.Fragments.HomeFragment;
import com.drariren.nojavan.Fragments.MeFragment;
import com.drariren.nojavan.Fragments.OtherFragment;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J5 main shell (tabs, drawers, back) and J6 first-run tour. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the fragment now in R.id.mainFrame, or null if none has been committed there; the
     * tests compare its class to tell which tab is active.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    /**
     * Looks the id up only inside R.id.bottomTabs, so an id that also exists elsewhere in the
     * layout is not clicked. The idleFor call comes before callers read shown.
     */
    static void tab(MainActivity main, int id) {
        main.findViewById(R.id.bottomTabs).findViewById(id).performClick();
        Screens.idleFor(200);
    }

    @Test
    public void theTabsShowTheirFragmentsTheDrawersOpenAndBackReturnsHome() throws Exception {
        Screens.server();
        Screens.signedIn(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idleFor(200);
        assertTrue(shown(main) instanceof HomeFragment);
        // tabs and fragments are parallel arrays, so index i of one must match index i of the
        // other. The order ends on home, so the drawer checks below start from HomeFragment.
        int[] tabs = {R.id.other, R.id.treasure, R.id.me, R.id.home};
        Class<?>[] fragments = {OtherFragment.class, GroupsFragment.class, MeFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tab(main, tabs[i]);
            assertEquals(fragments[i], shown(main).getClass());
            assertTrue(shown(main).isVisible());
        }

        DrawerLayout drawers = main.findViewById(R.id.drawerLayout);
        // Each row pairs a toolbar toggle with the drawer edge it must open, right first and then
        // left.
        int[][] toggles = {{R.id.toggleNavi, Gravity.RIGHT}, {R.id.leftToggle, Gravity.LEFT}};
        for (int[] t : toggles) {
            main.findViewById(t[0]).performClick();
            Screens.frames(main, 600);
            assertTrue(drawers.isDrawerOpen(t[1]));
            // Back while a drawer is open must only close the drawer and keep the home tab.
            main.onBackPressed();
            Screens.frames(main, 600);
            assertFalse(drawers.isDrawerOpen(t[1]));
            assertTrue(shown(main) instanceof HomeFragment);
        }

        tab(main, R.id.me);
        // Back from a non-home tab returns to HomeFragment and leaves the activity running.
        main.onBackPressed();
        Screens.idleFor(200);
        assertTrue(shown(main) instanceof HomeFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void backOnTheHomeTabExitsOnlyOnASecondPressWithinTheWindow() {
        Screens.server();
        Screens.signedIn(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idleFor(200);
        main.onBackPressed();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("برای خروج دکمه بازگشت را مجددا فشار دهید.", toast.getText().toString());
        assertFalse(main.isFinishing());
        // After the 3000 wait, this press must still not finish the activity. The press after the
        // 1000 wait does finish it.
        Screens.idleFor(3000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        Screens.idleFor(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theFirstRunTourStepsThroughTheFourTabsAndIsNotShownAgain() {
        Screens.server();
        // With false passed to signedIn, the tour frame is expected to start visible on its home
        // step.
        Screens.signedIn(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idleFor(200);
        View help = main.findViewById(R.id.helpFrame);
        TextView title = help.findViewById(R.id.title);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals("صفحه اصلی", title.getText().toString());
        assertTrue(shown(main) instanceof HomeFragment);

        // Each next click moves one step: the title shows titles[i] and fragments[i] is the
        // fragment behind the tour, so the two arrays must stay aligned.
        String[] titles = {"+ما", "گروه ها", "خودم"};
        Class<?>[] fragments = {OtherFragment.class, GroupsFragment.class, MeFragment.class};
        for (int i = 0; i < titles.length; i++) {
            help.findViewById(R.id.next).performClick();
            Screens.idleFor(200);
            assertEquals(titles[i], title.getText().toString());
            assertEquals(fragments[i], shown(main).getClass());
        }
        // The viewed flag is still false after three steps; the fourth next click hides the frame
        // and sets it.
        assertFalse(SessionManager.isViewHelp());
        help.findViewById(R.id.next).performClick();
        Screens.idleFor(200);
        assertEquals(View.GONE, help.getVisibility());
        assertTrue(SessionManager.isViewHelp());

        // The fresh activity sees the stored flag, so its help frame stays gone with no fragment
        // placed in it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idleFor(200);
        assertEquals(View.GONE, again.findViewById(R.id.helpFrame).getVisibility());
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.helpFrame));
    }
}

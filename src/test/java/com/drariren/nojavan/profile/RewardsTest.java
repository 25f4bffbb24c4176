/*
 * Checks the medal strip of the me tab and the medals sheet for the account that owns two of three
 * medals. Tapping a medal opens its detail dialog. The all button opens a DialogFragment tagged
 * profile_medals, whose grid can be filtered to owned or locked medals.
 */
package com.drariren.nojavan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    @Test
    public void aMedalOpensItsDetailsAndAllOpensTheFilteredSheet() throws Exception {
        Screens.server();
        Profiles.login("09120000001", "1234");
        // The cast expects MainActivity to be a FragmentActivity, since the sheet is looked up
        // through its support fragment manager.
        FragmentActivity main = (FragmentActivity) MeTabTest.meTab();
        RecyclerView medals = main.findViewById(R.id.badgesRecycler);
        assertTrue(Screens.waitFor(() -> medals.getChildCount() == 2));

        medals.getChildAt(0).performClick();
        Screens.idleFor(100);
        String details = Profiles.dialogText();
        assertTrue(details, details.contains("مدال برنز") && details.contains("کسب شده") && details.contains("برای انتشار اولین پست"));
        ShadowDialog.getLatestDialog().dismiss();

        main.findViewById(R.id.btnAllBadges).performClick();
        Screens.idleFor(100);
        // requireView throws if the fragment has no view yet, so the idle before this line is
        // needed.
        View sheet = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("profile_medals")).requireView();
        assertEquals("۲ از ۳ مدال کسب شده", ((TextView) sheet.findViewById(R.id.prCollectionCount)).getText().toString());
        RecyclerView grid = sheet.findViewById(R.id.gridRecycler);
        assertEquals(3, grid.getAdapter().getItemCount());
        sheet.findViewById(R.id.prFilterOwned).performClick();
        Screens.idleFor(100);
        // The filters change the adapter's count: 3 for all, 2 for owned, 1 for locked.
        assertEquals(2, grid.getAdapter().getItemCount());
        sheet.findViewById(R.id.prFilterLocked).performClick();
        Screens.idleFor(100);
        // The locked filter's label carries its count in Persian digits.
        assertEquals("قفل (۱)", ((TextView) sheet.findViewById(R.id.prFilterLocked)).getText().toString());
        assertEquals(1, grid.getChildCount());
        assertEquals("مدال طلا", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());

        grid.getChildAt(0).performClick();
        Screens.idleFor(100);
        details = Profiles.dialogText();
        // A locked medal's dialog shows the pr_reward_locked_detail text in place of an earned
        // state.
        assertTrue(details, details.contains("مدال طلا") && details.contains(main.getString(R.string.pr_reward_locked_detail)));
    }
}

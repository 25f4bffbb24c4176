/*
 * Robolectric tests of the Groups tab in MainActivity and of the all-invitations screen. Each test
 * calls Screens.server() first and then signs in an account through Groups.groupsTab: account 1
 * with 1234, 2 with 5678 or 3 with 1111. They change server state with Groups.api, as another
 * device of that account would, then tap views. Groups.until polls until the lists show the
 * expected names, because every list fills from its own asynchronous reply. The final checks ask
 * the server again, so each test proves the change happened on the server and not only on screen.
 */
package com.drariren.nojavan.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.TeamworkInvitesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J43 the Groups tab, J44 accept / reject an invitation, J45 the all-invitations screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTabTest {
    /**
     * Returns all the text under the view with this id, so a whole recycler or section can be
     * checked with contains.
     */
    private static String shown(MainActivity main, int id) {
        return Screens.text(main.findViewById(id));
    }

    @Test
    public void groupsTabShowsBestInvitedManagedAndMembershipGroupsAndRefreshReloadsThem() throws Exception {
        Screens.server();
        MainActivity main = Groups.groupsTab(1, "1234");
        // Both lists are awaited in one condition because they come from separate replies, and
        // groupsTab only waits for the best groups.
        assertTrue(Groups.until(() -> shown(main, R.id.myManagedGroupsRecycler).contains("گروه کتابخوانی")
                && shown(main, R.id.invitesSection).contains("گروه عکاسی")));
        String best = shown(main, R.id.bestGroupsRecycler);
        // Each best-group row renders its name, a newline and its member count, for example "گروه
        // کتابخوانی\n2 عضو". The whole text is passed as the message so a failure shows what was
        // rendered.
        assertTrue(best, best.contains("گروه کتابخوانی\n2 عضو") && best.contains("گروه عکاسی\n1 عضو"));
        // Account 1 gets its managed list, so the locked view stays hidden; account 2 in the next
        // test is the opposite case.
        assertEquals(View.GONE, main.findViewById(R.id.managedLockedView).getVisibility());
        // Before accepting, account 1 is a member of no group, so the membership list renders no
        // text at all.
        assertEquals("", shown(main, R.id.myMembershipGroupsRecycler));

        // The same user accepts the invitation on another device; pulling to refresh reloads all four lists.
        Groups.api("acceptTeamInvite", 1, "1234", "1");
        // The app is never told about the accept sent through the api, so the checks below can
        // pass only if this refresh reloads the lists from the server.
        Groups.pullToRefresh(main);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        assertTrue(Groups.until(() -> shown(main, R.id.myMembershipGroupsRecycler).contains("گروه عکاسی")));
        assertTrue(Groups.until(() -> main.findViewById(R.id.invitesSection).getVisibility() == View.GONE));
        // The spinner is checked last, so the test also proves the refresh finishes once the
        // reloads land.
        assertTrue(Groups.until(() -> !refresh.isRefreshing()));
    }

    @Test
    public void belowLevelFourTheManagedGroupsAreLocked() {
        Screens.server();
        // Account 2 gets the locked view instead of a managed list, and still sees the group it
        // belongs to.
        MainActivity main = Groups.groupsTab(2, "5678");
        assertTrue(Groups.until(() -> main.findViewById(R.id.managedLockedView).getVisibility() == View.VISIBLE
                && shown(main, R.id.myMembershipGroupsRecycler).contains("گروه کتابخوانی")));
        // The locked state hides both the managed list and its empty placeholder, so locked and
        // empty stay distinct states.
        assertEquals(View.GONE, main.findViewById(R.id.myManagedGroupsRecycler).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.managedEmptyView).getVisibility());
    }

    @Test
    public void acceptingAnInvitationMovesTheGroupIntoMyGroupsAndRejectingRemovesIt() throws Exception {
        Screens.server();
        // Account 3 is invited to both groups by their owners.
        Groups.api("sendTeamworkInvite", 1, "1234", Groups.b64(1), Groups.b64(3));
        // The group id and the invitee id are sent Base64-encoded, like the id and pass in the
        // path, and each owner invites to their own group.
        Groups.api("sendTeamworkInvite", 2, "5678", Groups.b64(2), Groups.b64(3));
        MainActivity main = Groups.groupsTab(3, "1111");
        ViewGroup invites = main.findViewById(R.id.invitedGroupsRecycler);
        // groupsTab only waits for the best groups, so the invitation rows are awaited separately.
        assertTrue(Groups.until(() -> Groups.row(invites, "گروه کتابخوانی") != null && Groups.row(invites, "گروه عکاسی") != null));

        // row returns the view bound at that moment, which is why every later step looks the row
        // up again instead of reusing it.
        Groups.row(invites, "گروه کتابخوانی").findViewById(R.id.btnAccept).performClick();
        assertTrue(Groups.until(() -> shown(main, R.id.myMembershipGroupsRecycler).contains("گروه کتابخوانی")
                && Groups.row(invites, "گروه کتابخوانی") == null));

        // The list has been rebound after the accept, so the remaining invitation is found afresh
        // by name.
        assertTrue(Groups.until(() -> Groups.row(invites, "گروه عکاسی") != null));
        Groups.row(invites, "گروه عکاسی").findViewById(R.id.btnReject).performClick();
        // With no invitation left, the whole invites section hides.
        assertTrue(Groups.until(() -> main.findViewById(R.id.invitesSection).getVisibility() == View.GONE));
        assertTrue(Groups.api("getMyMembershipGroups", 3, "1111").contains("گروه کتابخوانی"));
        assertTrue(!Groups.api("getMyMembershipGroups", 3, "1111").contains("گروه عکاسی"));
        // Group 2's owner searches for account 3, and the reply marks it with inviteStatus 2, the
        // state left behind by the rejection.
        assertTrue(Groups.api("searchAccountsForInvite", 2, "5678", Groups.b64(2), Groups.b64("09120000003"))
                .contains("\"inviteStatus\":2"));
    }

    @Test
    public void showAllInvitesOpensTheInvitationsScreenWithAcceptAndReject() throws Exception {
        Screens.server();
        Groups.api("sendTeamworkInvite", 1, "1234", Groups.b64(1), Groups.b64(3));
        Groups.api("sendTeamworkInvite", 2, "5678", Groups.b64(2), Groups.b64(3));
        MainActivity main = Groups.groupsTab(3, "1111");
        assertTrue(Groups.until(() -> main.findViewById(R.id.invitesSection).getVisibility() == View.VISIBLE));
        // Called before the click, as in the other tests, so the wait below returns the intent
        // started by this click.
        Screens.nextStarted();
        main.findViewById(R.id.btnShowAllInvites).performClick();
        Intent next = Screens.waitForStarted(5000);
        assertEquals(TeamworkInvitesActivity.class.getName(), next.getComponent().getClassName());

        // The invitations screen is built from the started intent and runs under the same session,
        // so it lists both invitations again.
        TeamworkInvitesActivity all = Screens.launch(next);
        ViewGroup list = all.findViewById(R.id.invitedGroupsRecycler);
        assertTrue(Groups.until(() -> Groups.row(list, "گروه کتابخوانی") != null && Groups.row(list, "گروه عکاسی") != null));
        Groups.row(list, "گروه کتابخوانی").findViewById(R.id.btnAccept).performClick();
        assertTrue(Groups.until(() -> Groups.row(list, "گروه کتابخوانی") == null));
        Groups.row(list, "گروه عکاسی").findViewById(R.id.btnReject).performClick();
        // Rejecting the last row leaves the list empty, and the screen then shows its empty text.
        assertTrue(Groups.until(() -> all.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE));
        // The server's reply must be exactly an empty groups array, proving that both invitations
        // were resolved on the server and not just removed from view.
        assertEquals("{\"result\":true,\"groups\":[]}", Groups.api("getMyInvitedGroups", 3, "1111"));
        assertTrue(Groups.api("getMyMembershipGroups", 3, "1111").contains("گروه کتابخوانی"));
    }
}

/*
 * Tests of TeamworkInviteActivity, reached the way a user reaches it: the owner of group 1 opens
 * the group and taps its add-member row. search types a query and taps the search button. button
 * finds an account row by name and returns its invite button, or null while the row is missing, so
 * waits can poll on it. Adapter observers count onChanged calls to tell when a reply has been
 * applied to the list. Groups.api then confirms on the server what the screen shows.
 */
package com.drariren.nojavan.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.TeamworkInviteActivity;
import com.drariren.nojavan.activities.ViewGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J48: search accounts (three letters at least) with their invite state, and invite one. */
@RunWith(RobolectricTestRunner.class)
public class TeamworkInviteActivityTest {
    /** The owner of group 1 opens it and taps its add-member row. */
    private static TeamworkInviteActivity inviteScreen() throws Exception {
        // Only the server is set up here; the tests call nothing on it before inviteScreen.
        Screens.server();
        Groups.session(1, "1234");
        // The session is stored first, so the group screen's requests run as account 1, and the
        // extra "id" of "1" selects group 1.
        ViewGroupActivity view = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), ViewGroupActivity.class).putExtra("id", "1"));
        // The edit button appears only once the owner's view of the group has loaded, and the
        // add-member row is not clicked before that.
        assertTrue(Groups.until(() -> view.findViewById(R.id.btnEditGroup).getVisibility() == View.VISIBLE));
        Screens.nextStarted();
        view.findViewById(R.id.btnAddMember).performClick();
        // The started intent carries the group id; ViewGroupActivityTest checks it as teamworkId
        // "1".
        return Screens.launch(Screens.waitForStarted(5000));
    }

    private static void search(TeamworkInviteActivity a, String q) {
        ((TextView) a.findViewById(R.id.edtQuery)).setText(q);
        a.findViewById(R.id.btnSearch).performClick();
    }

    private static TextView button(TeamworkInviteActivity a, String name) {
        View row = Groups.row(a.findViewById(R.id.recyclerAccounts), name);
        // Null when no row carries the name yet, letting callers wait on it instead of failing on
        // a missing view.
        return row == null ? null : row.findViewById(R.id.btnInvite);
    }

    @Test
    public void searchListsAccountsWithTheirInviteStateAndInvitingMarksOnePending() throws Exception {
        TeamworkInviteActivity a = inviteScreen();
        // "0912" has four characters, above the three-letter minimum, and lists both "maryam" (id
        // 2) and "کاربر 3".
        search(a, "0912");
        assertTrue(Groups.until(() -> button(a, "maryam") != null && button(a, "کاربر 3") != null));
        assertTrue(Screens.text(Groups.row(a.findViewById(R.id.recyclerAccounts), "maryam")).contains("شناسه: 2"));
        // Account 2 already belongs to the group, so its button reads "عضو است" and is disabled,
        // while account 3 can be invited.
        assertEquals("عضو است", button(a, "maryam").getText().toString());
        assertFalse(button(a, "maryam").isEnabled());
        assertEquals("دعوت", button(a, "کاربر 3").getText().toString());

        // A one-element array lets the anonymous observer bump a count that the lambdas below can
        // read, since captured locals must be effectively final.
        int[] changes = {0};
        ((RecyclerView) a.findViewById(R.id.recyclerAccounts)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        changes[0]++;
                    }
                });
        button(a, "کاربر 3").performClick();
        // First wait until the server holds the invitation, then for the screen to apply the
        // reply.
        assertTrue(Groups.until(() -> Groups.api("getMyInvitedGroups", 3, "1111").contains("گروه کتابخوانی")));
        // the reply lands (the list's second change; the tap made the first): a true one keeps the row pending
        assertTrue(Groups.until(() -> changes[0] == 2));
        // After a successful reply the row reads "در انتظار" and stays disabled, so the same
        // account cannot be invited twice.
        assertEquals("در انتظار", button(a, "کاربر 3").getText().toString());
        assertFalse(button(a, "کاربر 3").isEnabled());
    }

    @Test
    public void aSecondTapBeforeTheFirstReplyListsEachAccountOnce() throws Exception {
        TeamworkInviteActivity a = inviteScreen();
        RecyclerView list = a.findViewById(R.id.recyclerAccounts);
        // The observer is registered before any search, so the count covers every change caused by
        // both taps.
        int[] changes = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        search(a, "0912");
        // A second tap on search, made before the first reply has been handled.
        a.findViewById(R.id.btnSearch).performClick();
        // each tap empties the list, then both replies land
        assertTrue(Groups.until(() -> changes[0] == 4));
        // Two items, the same two accounts a single search lists, so the two replies do not add up
        // to four rows.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void shortQueriesAreRefusedNoMatchShowsEmptyAndARejectedInviteCanBeSentAgain() throws Exception {
        TeamworkInviteActivity a = inviteScreen();
        // Trimmed, " ma " is two letters, so the hint shows at once, and after idling neither rows
        // nor the empty text appear.
        search(a, " ma ");
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtHint).getVisibility());
        Screens.idleFor(500);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.recyclerAccounts)).getChildCount());
        assertEquals(View.GONE, a.findViewById(R.id.txtEmpty).getVisibility());

        search(a, "zzzz");
        // "zzzz" passes the length rule but matches no account, which is when the empty text
        // shows.
        assertTrue(Groups.until(() -> a.findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE));

        Groups.api("sendTeamworkInvite", 1, "1234", Groups.b64(1), Groups.b64(3));
        // Account 1 invites account 3 to group 1 through the api, then account 3 rejects it,
        // setting up the state searched for next.
        Groups.api("rejectTeamInvite", 3, "1111", "2");
        search(a, "09120000003");
        assertTrue(Groups.until(() -> button(a, "کاربر 3") != null));
        // After a rejection the button offers "دعوت مجدد", and tapping it creates a new invitation
        // that the server lists again.
        assertEquals("دعوت مجدد", button(a, "کاربر 3").getText().toString());
        button(a, "کاربر 3").performClick();
        assertTrue(Groups.until(() -> Groups.api("getMyInvitedGroups", 3, "1111").contains("گروه کتابخوانی")));
    }
}

/*
 * Tests of ViewGroupActivity for group 1 ("گروه کتابخوانی"), opened from a row of the Groups tab
 * by its owner (account 1) or by a plain member (account 2). open waits for the row, taps it and
 * checks that the started intent targets ViewGroupActivity. It then launches that intent and waits
 * until "مریم احمدی" is among the members and the post count reads 4, so each test starts from a
 * loaded screen. The last test drives the lifecycle by hand, to check that resuming twice before
 * the replies arrive does not list the posts twice.
 */
package com.drariren.nojavan.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.activities.GroupChatActivity;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.TeamworkInviteActivity;
import com.drariren.nojavan.activities.ViewGroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J47: a group's detail, members and posts; its owner sees edit and add member. */
@RunWith(RobolectricTestRunner.class)
public class ViewGroupActivityTest {
    /**
     * list is the id of the recycler holding the row: the managed list for the owner, the
     * membership list for a member.
     */
    private static ViewGroupActivity open(MainActivity main, int list, String name) throws Exception {
        ViewGroup l = main.findViewById(list);
        assertTrue(Groups.until(() -> Groups.row(l, name) != null));
        Screens.nextStarted();
        Groups.row(l, name).performClick();
        Intent i = Screens.waitForStarted(5000);
        assertEquals(ViewGroupActivity.class.getName(), i.getComponent().getClassName());
        ViewGroupActivity view = Screens.launch(i);
        ViewGroup members = view.findViewById(R.id.membersRecycler);
        // Members and the post count come from separate replies, so both are awaited before any
        // test inspects the screen.
        assertTrue(Groups.until(() -> Groups.row(members, "مریم احمدی") != null
                && ((TextView) view.findViewById(R.id.postCount)).getText().toString().equals("4")));
        return view;
    }

    @Test
    public void theOwnerSeesTheGroupMembersPostsAndEditAndAddMember() throws Exception {
        Screens.server();
        ViewGroupActivity view = open(Groups.groupsTab(1, "1234"), R.id.myManagedGroupsRecycler, "گروه کتابخوانی");
        assertEquals("گروه کتابخوانی", ((TextView) view.findViewById(R.id.name)).getText().toString());
        assertEquals("هر هفته یک کتاب", ((TextView) view.findViewById(R.id.bio)).getText().toString());
        ViewGroup members = view.findViewById(R.id.membersRecycler);
        // The owner's row has the extra line "مدیر گروه" and a visible owner badge, while a plain
        // member's row holds only the name.
        assertEquals("علی رضایی\nمدیر گروه\n", Screens.text(Groups.row(members, "علی رضایی")));
        assertEquals(View.VISIBLE, Groups.row(members, "علی رضایی").findViewById(R.id.badgeOwner).getVisibility());
        assertEquals("مریم احمدی\n", Screens.text(Groups.row(members, "مریم احمدی")));
        // The post list shows four rows, matching the count, and the no-post placeholder stays
        // hidden.
        assertTrue(Groups.until(() -> ((ViewGroup) view.findViewById(R.id.postRecycler)).getChildCount() == 4));
        assertEquals(View.GONE, view.findViewById(R.id.noPost).getVisibility());

        assertEquals(View.VISIBLE, view.findViewById(R.id.btnEditGroup).getVisibility());
        // The add-member control is a view inside the members recycler, found by id there rather
        // than among the activity's own views.
        View add = members.findViewById(R.id.btnAddMember);
        assertNotNull(add);
        add.performClick();
        Intent invite = Screens.nextStarted();
        assertEquals(TeamworkInviteActivity.class.getName(), invite.getComponent().getClassName());
        // The invite screen receives the group id as "teamworkId", and the chat below receives it
        // as "defaultChatId".
        assertEquals("1", invite.getStringExtra("teamworkId"));
        view.findViewById(R.id.btnOpenGroupChat).performClick();
        Intent chat = Screens.nextStarted();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("defaultChatId"));
    }

    @Test
    public void aMemberWhoIsNotTheOwnerGetsNoEditButtonNorAddMember() throws Exception {
        Screens.server();
        // A member reaches the same group through the membership list, because only the owner sees
        // it among the managed groups.
        ViewGroupActivity view = open(Groups.groupsTab(2, "5678"), R.id.myMembershipGroupsRecycler, "گروه کتابخوانی");
        assertTrue(Screens.text(view).contains("هر هفته یک کتاب"));
        assertEquals(View.GONE, view.findViewById(R.id.btnEditGroup).getVisibility());
        ViewGroup members = view.findViewById(R.id.membersRecycler);
        // Exactly the two members and no add-member row; this is polled because the rows may still
        // be binding when open returns.
        assertTrue(Groups.until(() -> members.getChildCount() == 2 && members.findViewById(R.id.btnAddMember) == null));
    }

    @Test
    public void resumedAgainBeforeThePostsArriveItListsEachPostOnce() throws Exception {
        Screens.server();
        // The session is stored before the activity is built, so its requests run as account 1.
        Groups.session(1, "1234");
        // Only create() runs here, so the observer is attached before start and resume trigger any
        // loading.
        ActivityController<ViewGroupActivity> c = Robolectric.buildActivity(ViewGroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewGroupActivity.class).putExtra("id", "1")).create();
        RecyclerView posts = c.get().findViewById(R.id.postRecycler);
        int[] changes = {0};
        posts.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Resumed a second time before idling, so two post requests are pending at once.
        c.start().resume().pause().resume();
        // each resume empties the list and asks again, then both replies land
        assertTrue(Groups.until(() -> changes[0] == 4));
        // Four posts, not eight: the second resume's reload replaces the first one's rows instead
        // of adding to them.
        assertEquals(4, posts.getAdapter().getItemCount());
    }
}

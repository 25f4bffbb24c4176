/*
 * Shows four lists of groups on one screen: top groups, groups the user manages, groups the user
 * belongs to, and pending invitations, each filled by its own server call. onActivityCreated wires
 * the views, builds each RecyclerView and its adapter over a field list, then starts the four
 * requests, and a swipe-to-refresh repeats them. Each request clears its list and runs
 * ConnectToNet.getResult on the thread pool inside an AsyncTask. On the main thread it then parses
 * the JSON reply back into the same list and notifies the adapter. The managed-groups reply also
 * stores the user level in Variables.level, which decides whether that section shows a locked
 * view, an empty view or the list. Accepting or rejecting an invite sends one more request and, on
 * success, drops the item and refetches the affected lists.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drariren.nojavan.Adapters.GridPostAdapter;
import com.drariren.nojavan.Adapters.GroupAdapter;
import com.drariren.nojavan.Adapters.InvitedGroupsAdapter;
import com.drariren.nojavan.Classes.GroupItem;
import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.CreateGroupActivity;
import com.drariren.nojavan.activities.TeamworkInvitesActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsFragment extends Fragment {

    View rootView;

    SwipeRefreshLayout refreshLayout;

    RecyclerView bestGroupsRecyclerView;
    LinearLayoutManager bestGroupsLayoutManager;
    GroupAdapter bestGroupsAdapter;

    RecyclerView myManagedGroupsRecyclerView;
    LinearLayoutManager myManagedGroupsLayoutManager;
    GroupAdapter myManagedGroupsAdapter;

    RecyclerView myMembershipGroupsRecyclerView;
    LinearLayoutManager myMembershipGroupsLayoutManager;
    GroupAdapter myMembershipGroupsAdapter;

    RecyclerView invitedGroupsRecyclerView;
    LinearLayoutManager invitedGroupsLayoutManager;
    InvitedGroupsAdapter invitedGroupsAdapter;

    LinearLayout managedLockedView;
    LinearLayout managedEmptyView;

    // Invites section
    LinearLayout invitesSection;
    LinearLayout btnShowAllInvites;

    /**
     * These lists are handed to the adapters once at setup and are never reassigned. They are
     * cleared and refilled in place, and each change is followed by notifyDataSetChanged on the
     * matching adapter.
     */
    ArrayList<GroupItem> bestGroups = new ArrayList<>();
    ArrayList<GroupItem> myManagedGroups = new ArrayList<>();
    ArrayList<GroupItem> myMembershipGroups = new ArrayList<>();
    ArrayList<GroupItem> invitedGroups = new ArrayList<>();

    ArrayList<Post> posts = new ArrayList<>();
    Button btnCreateGroup;

    /**
     * Host activity, captured in onActivityCreated and used as the Context for layout managers,
     * adapters and Intents, so it must be set before any init method runs.
     */
    Activity context;

    // Grid Layout Manager
    GridLayoutManager postLayoutManager;
    GridPostAdapter postAdapter;

    int from = 0;
    int to = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_groups, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();

        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");
        // The toolbar belongs to the host activity's layout, not to rootView, so it is looked up
        // through the activity.
        getActivity().findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor("#ffffff"));

        // Order matters: initViews fills the view fields that the recycler setups use. The
        // adapters must also exist before the get* calls below, because three of them call
        // notifyDataSetChanged without a null check.
        initViews();
        initBestGroupsRecycler();
        initInvitedGroupsRecycler();
        initMyManagedGroupsRecycler();
        initMyMembershipGroupsRecycler();

        // Runs before any reply, so the managed section first reflects whatever Variables.level
        // already holds. The managed-groups reply calls this again with the fresh level.
        updateManagedSectionUi();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // All four requests share this one spinner, and each reply's finally block turns
                // it off, so it stops when the first of the four replies arrives, not the last.
                refreshLayout.setRefreshing(true);
                getBestGroups();
                getMyInvitedGroups();
                getMyManagedGroups();
                getMyMembershipGroups();
            }
        });

        getBestGroups();
        getMyInvitedGroups();
        getMyManagedGroups();
        getMyMembershipGroups();
    }

    void initViews() {
        refreshLayout = rootView.findViewById(R.id.refresh);
        bestGroupsRecyclerView = rootView.findViewById(R.id.bestGroupsRecycler);
        myManagedGroupsRecyclerView = rootView.findViewById(R.id.myManagedGroupsRecycler);
        myMembershipGroupsRecyclerView = rootView.findViewById(R.id.myMembershipGroupsRecycler);

        managedLockedView = rootView.findViewById(R.id.managedLockedView);
        managedEmptyView = rootView.findViewById(R.id.managedEmptyView);

        btnCreateGroup = rootView.findViewById(R.id.btnCreateGroup);
        invitesSection = rootView.findViewById(R.id.invitesSection);
        invitedGroupsRecyclerView = rootView.findViewById(R.id.invitedGroupsRecycler);
        btnShowAllInvites = rootView.findViewById(R.id.btnShowAllInvites);

        btnCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, CreateGroupActivity.class));
            }
        });

        // Null-checked, so a layout without this button still loads; clicks then have no entry
        // point to the full invites screen.
        if (btnShowAllInvites != null) {
            btnShowAllInvites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, TeamworkInvitesActivity.class));
                }
            });
        }
    }

    private void updateManagedSectionUi() {
        // Each branch below toggles all three views, so the method bails out if any of them is
        // missing.
        if (myManagedGroupsRecyclerView == null || managedEmptyView == null || managedLockedView == null)
            return;

        // level < 4: گروه‌ها invisible + view قفل‌شده visible
        if (getUserLevel() < 4) {
            // Example: with Variables.level at 3, this branch hides both the list and the empty
            // view whatever myManagedGroups holds, so a user below level 4 never sees managed
            // groups.
            myManagedGroupsRecyclerView.setVisibility(View.GONE);
            managedEmptyView.setVisibility(View.GONE);

            managedLockedView.setVisibility(View.VISIBLE);
            // bringToFront moves the view to the top of its parent's child order. requestLayout
            // and invalidate then force a new measure and redraw, so the change shows at once.
            managedLockedView.bringToFront();
            managedLockedView.requestLayout();
            managedLockedView.invalidate();
            return;
        }

        // level >= 4:
        managedLockedView.setVisibility(View.GONE);

        // Example: level 5 with zero groups loaded gives the empty view, and level 5 with two
        // groups gives the list. At start-up the list is still empty, so a level-4-or-higher user
        // sees the empty view until the managed-groups reply arrives.
        boolean empty = myManagedGroups == null || myManagedGroups.isEmpty();
        if (empty) {
            myManagedGroupsRecyclerView.setVisibility(View.GONE);
            managedEmptyView.setVisibility(View.VISIBLE);

            managedEmptyView.bringToFront();
            managedEmptyView.requestLayout();
            managedEmptyView.invalidate();
        } else {
            managedEmptyView.setVisibility(View.GONE);
            myManagedGroupsRecyclerView.setVisibility(View.VISIBLE);

            myManagedGroupsRecyclerView.bringToFront();
            myManagedGroupsRecyclerView.requestLayout();
            myManagedGroupsRecyclerView.invalidate();
        }
    }

    void initBestGroupsRecycler() {
        // With nested scrolling off, this horizontal list does not take part in nested scroll
        // dispatch with its parents.
        bestGroupsRecyclerView.setNestedScrollingEnabled(false);
        bestGroupsLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        bestGroupsRecyclerView.setLayoutManager(bestGroupsLayoutManager);
        bestGroupsAdapter = new GroupAdapter(context, bestGroups, false);
        bestGroupsRecyclerView.setAdapter(bestGroupsAdapter);
    }

    void initInvitedGroupsRecycler() {
        // Without the invited list in the layout, no adapter is created, and getMyInvitedGroups
        // then skips the invites request entirely.
        if (invitedGroupsRecyclerView == null) return;
        invitedGroupsRecyclerView.setNestedScrollingEnabled(false);
        invitedGroupsLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        invitedGroupsRecyclerView.setLayoutManager(invitedGroupsLayoutManager);
        // Accept and reject taps on a row come back here with that row's GroupItem and are routed
        // to acceptInvite or rejectInvite.
        invitedGroupsAdapter = new InvitedGroupsAdapter(context, invitedGroups, new InvitedGroupsAdapter.OnInviteAction() {
            @Override
            public void onAccept(GroupItem item) {
                acceptInvite(item);
            }

            @Override
            public void onReject(GroupItem item) {
                rejectInvite(item);
            }
        });
        invitedGroupsRecyclerView.setAdapter(invitedGroupsAdapter);
    }

    void initMyManagedGroupsRecycler() {
        myManagedGroupsRecyclerView.setNestedScrollingEnabled(false);
        myManagedGroupsLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        myManagedGroupsRecyclerView.setLayoutManager(myManagedGroupsLayoutManager);
        myManagedGroupsAdapter = new GroupAdapter(context, myManagedGroups);
        myManagedGroupsRecyclerView.setAdapter(myManagedGroupsAdapter);
    }

    void initMyMembershipGroupsRecycler() {
        myMembershipGroupsRecyclerView.setNestedScrollingEnabled(false);
        myMembershipGroupsLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        myMembershipGroupsRecyclerView.setLayoutManager(myMembershipGroupsLayoutManager);
        myMembershipGroupsAdapter = new GroupAdapter(context, myMembershipGroups);
        myMembershipGroupsRecyclerView.setAdapter(myMembershipGroupsAdapter);
    }

    void getBestGroups() {
        // Clearing first empties the row at once, so stale items are not shown while the request
        // is pending.
        bestGroups.clear();
        bestGroupsAdapter.notifyDataSetChanged();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getBestGroups", true);
        // Parameters are positional: account id, password, then "10" as the third value.
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs("10");

        // THREAD_POOL_EXECUTOR lets the four fetches run in parallel instead of queuing on
        // AsyncTask's default serial executor.
        new BestGroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class BestGroupsTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            // Runs off the main thread. getResult is the blocking network call, and its raw reply
            // text is passed to onPostExecute.
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Runs on the main thread. If result is false, the list stays as getBestGroups
                // left it, cleared. Malformed JSON or a missing key throws, and the exception is
                // only logged.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("result")) {
                    // groups is read as a string and parsed into an array. Each element is read as
                    // text and parsed into its own JSONObject before GroupItem is built from it.
                    JSONArray groups = new JSONArray(jsonObject.getString("groups"));
                    // Cleared again because overlapping refreshes can both reply; without this,
                    // the second reply would append to the first reply's items.
                    bestGroups.clear();
                    for (int i = 0; i < groups.length(); i++) {
                        bestGroups.add(new GroupItem(new JSONObject(groups.getString(i))));
                    }

                    bestGroupsAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally, so the spinner stops on success, on a false result and on a parse
                // error alike.
                refreshLayout.setRefreshing(false);
            }
        }
    }

    void getMyInvitedGroups() {
        // The same null guard as initInvitedGroupsRecycler: with no adapter, nothing is cleared or
        // requested.
        if (invitedGroupsAdapter == null) return;

        invitedGroups.clear();
        invitedGroupsAdapter.notifyDataSetChanged();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMyInvitedGroups", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));

        new MyInvitedGroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class MyInvitedGroupsTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("result")) {
                    JSONArray groups = new JSONArray(jsonObject.getString("groups"));
                    // Cleared again for the same reason as the best-groups reply: two overlapping
                    // requests must not merge their invites.
                    invitedGroups.clear();

                    for (int i = 0; i < groups.length(); i++) {
                        invitedGroups.add(new GroupItem(new JSONObject(groups.getString(i))));
                    }

                    invitedGroupsAdapter.notifyDataSetChanged();

                    // Show/hide invites section
                    if (invitesSection != null) {
                        // Example: a reply with an empty groups array hides the whole invites
                        // section, and one invite makes it visible.
                        invitesSection.setVisibility(invitedGroups.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                } else {
                    // On a false result the section is hidden. getMyInvitedGroups already cleared
                    // the list, so no stale invites remain behind it.
                    if (invitesSection != null) invitesSection.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable reply is treated like a false result, and the section is hidden.
                if (invitesSection != null) invitesSection.setVisibility(View.GONE);
            } finally {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    void getMyManagedGroups() {
        myManagedGroups.clear();
        myManagedGroupsAdapter.notifyDataSetChanged();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMyManagedGroups", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));

        new MyManagedGroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class MyManagedGroupsTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("result")) {

                    // Stored app-wide in the static Variables.level, defaulting to 0 when the key
                    // is absent. 0 is below 4, so updateManagedSectionUi then shows the locked
                    // view.
                    Variables.level = jsonObject.optInt("level", 0);

                    // Logs the raw groups text before it is parsed.
                    ShowLog.show("groups", jsonObject.getString("groups"));

                    JSONArray groups = new JSONArray(jsonObject.getString("groups"));
                    myManagedGroups.clear();
                    for (int i = 0; i < groups.length(); i++) {
                        myManagedGroups.add(new GroupItem(new JSONObject(groups.getString(i))));
                    }

                    myManagedGroupsAdapter.notifyDataSetChanged();

                    // Called only on a successful reply, after the list is refilled, so level and
                    // list are both fresh when the section is chosen. On failure, the section
                    // keeps whatever state it already had.
                    updateManagedSectionUi();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    void getMyMembershipGroups() {
        myMembershipGroups.clear();
        myMembershipGroupsAdapter.notifyDataSetChanged();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMyMembershipGroups", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));

        new MyMembershipGroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class MyMembershipGroupsTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("result")) {
                    JSONArray groups = new JSONArray(jsonObject.getString("groups"));
                    myMembershipGroups.clear();
                    for (int i = 0; i < groups.length(); i++) {
                        myMembershipGroups.add(new GroupItem(new JSONObject(groups.getString(i))));
                    }

                    myMembershipGroupsAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    private int getUserLevel() {
        // Reads the static level that MyManagedGroupsTask writes; it is the only place in this
        // class that changes it.
        return Variables.level;
    }

    // ==================== Team Invitation Actions ====================

    void acceptInvite(GroupItem item) {
        // No request is sent for a null item, a missing inviteId or an inviteId of "0", so the tap
        // does nothing visible.
        if (item == null || item.inviteId == null || "0".equals(item.inviteId))
            return;

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("acceptTeamInvite", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // The invite id goes as the third positional parameter after the credentials.
        connectToNet.setParametrs(item.inviteId);

        // The item is handed to the task so that the same row can be removed when the server
        // confirms.
        new AcceptInviteTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class AcceptInviteTask extends AsyncTask<ConnectToNet, Void, String> {
        /**
         * The row this accept applies to; it is removed from invitedGroups only on a successful
         * reply.
         */
        private final GroupItem target;

        AcceptInviteTask(GroupItem target) {
            this.target = target;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // optBoolean with a false default means a reply without result counts as failure
                // instead of throwing. On failure nothing changes and no message is shown. Unlike
                // the fetch tasks, this task never touches the refresh spinner.
                if (jsonObject.optBoolean("result", false)) {
                    // Remove from invited list
                    if (invitedGroups != null) {
                        // ArrayList.remove(Object) drops the first element equal to target. The
                        // section visibility is then recomputed, so removing the last invite hides
                        // it at once.
                        invitedGroups.remove(target);
                        if (invitedGroupsAdapter != null) invitedGroupsAdapter.notifyDataSetChanged();
                    }
                    if (invitesSection != null) {
                        invitesSection.setVisibility(invitedGroups == null || invitedGroups.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    // Refresh memberships and invites
                    getMyMembershipGroups();
                    // Accepting changes membership, so memberships are refetched by the call
                    // above. This call then clears the invites and reloads them from the server,
                    // replacing the local removal.
                    getMyInvitedGroups();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void rejectInvite(GroupItem item) {
        if (item == null || item.inviteId == null || "0".equals(item.inviteId))
            return;

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("rejectTeamInvite", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(item.inviteId);

        new RejectInviteTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class RejectInviteTask extends AsyncTask<ConnectToNet, Void, String> {
        /**
         * The row this reject applies to; it is removed from invitedGroups only on a successful
         * reply.
         */
        private final GroupItem target;

        RejectInviteTask(GroupItem target) {
            this.target = target;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // As with accepting, a missing result counts as failure, and the list is left
                // unchanged.
                if (jsonObject.optBoolean("result", false)) {
                    // Remove from invited list
                    if (invitedGroups != null) {
                        // Removes the rejected row locally, so the list and section update before
                        // the server reload below finishes.
                        invitedGroups.remove(target);
                        if (invitedGroupsAdapter != null) invitedGroupsAdapter.notifyDataSetChanged();
                    }
                    if (invitesSection != null) {
                        invitesSection.setVisibility(invitedGroups == null || invitedGroups.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    // Rejecting does not change membership, so only the invites are reloaded.
                    getMyInvitedGroups();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

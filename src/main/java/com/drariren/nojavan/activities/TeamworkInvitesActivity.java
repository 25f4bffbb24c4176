/*
 * Shows the signed-in account's pending group invitations and lets the user accept or reject each
 * one. onCreate builds the adapter over invitedGroups and starts the fetch. The adapter's accept
 * and reject callbacks both go through answerInvite, which passes the server method name. A
 * successful answer removes that group locally and then fetches the whole list again, so the
 * screen ends up matching the server.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.InvitedGroupsAdapter;
import com.drariren.nojavan.Classes.GroupItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All pending group invitations. Listing, accepting and rejecting use the same requests as the
 * invites section of GroupsFragment.
 */
public class TeamworkInvitesActivity extends AppCompatActivity {

    Activity context;
    RecyclerView recycler;
    TextView txtEmpty;
    InvitedGroupsAdapter adapter;
    /**
     * The adapter's backing list, changed only in place; showList has to follow each change.
     */
    ArrayList<GroupItem> invitedGroups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teamwork_invites);
        context = this;
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        txtEmpty = findViewById(R.id.txtEmpty);
        recycler = findViewById(R.id.invitedGroupsRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        adapter = new InvitedGroupsAdapter(context, invitedGroups, new InvitedGroupsAdapter.OnInviteAction() {
            @Override
            public void onAccept(GroupItem item) {
                answerInvite("acceptTeamInvite", item);
            }

            @Override
            public void onReject(GroupItem item) {
                answerInvite("rejectTeamInvite", item);
            }
        });
        recycler.setAdapter(adapter);

        getMyInvitedGroups();
    }

    void getMyInvitedGroups() {
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMyInvitedGroups", true);
        // Sends the session account id and password, in that order.
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        new MyInvitedGroupsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    /**
     * Same request as GroupsFragment.acceptInvite / rejectInvite: method, account, pass, inviteId.
     */
    void answerInvite(String method, GroupItem item) {
        // Invites with no id, or with id "0", are ignored and send no request.
        if (item == null || item.inviteId == null || "0".equals(item.inviteId))
            return;
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod(method, true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // The inviteId goes as stored on the item, without Coding.getCoded.
        connectToNet.setParametrs(item.inviteId);
        new AnswerInviteTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    void showList() {
        adapter.notifyDataSetChanged();
        // The empty text follows the list, so a failed load shows it too.
        txtEmpty.setVisibility(invitedGroups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    class MyInvitedGroupsTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared here rather than before the request, so only the last reply's items remain.
            invitedGroups.clear();
            // A false result or any parse error leaves the list empty, and showList then shows the
            // empty text.
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("result")) {
                    JSONArray groups = new JSONArray(jsonObject.getString("groups"));
                    for (int i = 0; i < groups.length(); i++) {
                        // Each element's text is parsed into its own JSONObject before GroupItem
                        // reads it.
                        invitedGroups.add(new GroupItem(new JSONObject(groups.getString(i))));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showList();
        }
    }

    class AnswerInviteTask extends AsyncTask<ConnectToNet, Void, String> {
        /**
         * The group whose invite was answered, kept so that the reply removes that exact item.
         */
        private final GroupItem target;

        AnswerInviteTask(GroupItem target) {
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
                // As in GroupsFragment: only an explicit true removes the invite, then the list is
                // fetched again.
                if (new JSONObject(result).optBoolean("result", false)) {
                    // Removing it before the refetch takes the row off at once instead of waiting
                    // for the new list.
                    invitedGroups.remove(target);
                    showList();
                    getMyInvitedGroups();
                }
            } catch (Exception e) {
                // On a false result or an unreadable reply nothing changes, so the invite stays
                // listed and can be answered again.
                e.printStackTrace();
            }
        }
    }
}

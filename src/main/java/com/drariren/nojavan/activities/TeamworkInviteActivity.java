/*
 * Lets the user look up accounts with a query of at least three characters and invite them to the
 * teamwork whose id arrives in the intent extra "teamworkId". A search clears the accounts list,
 * sends searchAccountsForInvite on a background task, and SearchTask refills the list from the
 * reply. Tapping invite on a row marks that item invited at once; InviteTask then sends
 * sendTeamworkInvite and sets the item's inviteStatus to 1 or back to 0 from the reply. The
 * adapter shows the same list object, so each change is followed by notifyDataSetChanged.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.InviteAccountsAdapter;
import com.drariren.nojavan.Classes.AccountInviteUiItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamworkInviteActivity extends AppCompatActivity {

    EditText edtQuery;
    ImageView btnSearch;
    TextView txtHint, txtEmpty;
    RecyclerView recycler;
    InviteAccountsAdapter adapter;

    /**
     * Handed to the adapter by reference, so it must be changed in place and never reassigned, or
     * the adapter stops seeing updates.
     */
    ArrayList<AccountInviteUiItem> accounts = new ArrayList<>();
    String teamworkId = "0";

    Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teamwork_invite);
        context = this;

        teamworkId = getIntent().getStringExtra("teamworkId");

        edtQuery = findViewById(R.id.edtQuery);
        btnSearch = findViewById(R.id.btnSearch);
        txtHint = findViewById(R.id.txtHint);
        txtEmpty = findViewById(R.id.txtEmpty);

        recycler = findViewById(R.id.recyclerAccounts);
        recycler.setNestedScrollingEnabled(false);
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        adapter = new InviteAccountsAdapter(context, accounts, new InviteAccountsAdapter.OnInviteClick() {
            @Override
            public void onInvite(int position) {
                // Ignores a stale position, e.g. a row tapped just as a new search emptied the
                // list.
                if (position < 0 || position >= accounts.size()) return;
                sendInvite(accounts.get(position));
            }
        });
        recycler.setAdapter(adapter);

        edtQuery.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // The hint shows while the raw text is under 3 characters. The click handler trims
            // first, so "ab " hides the hint here, but the search still refuses it and shows the
            // hint again.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() < 3) {
                    txtHint.setVisibility(View.VISIBLE);
                } else {
                    txtHint.setVisibility(View.GONE);
                }
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String q = edtQuery.getText() != null ? edtQuery.getText().toString().trim() : "";
                if (q.length() < 3) {
                    txtHint.setVisibility(View.VISIBLE);
                    return;
                }
                searchAccounts(q);
            }
        });
    }

    private void searchAccounts(String query) {
        // Old results are removed before the request so they are not shown against the new query.
        accounts.clear();
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(View.GONE);

        ConnectToNet net = new ConnectToNet();
        // Parameters are appended in this order: account id, password, teamwork id, query.
        net.setMethod("searchAccountsForInvite", true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(Coding.getCoded(teamworkId));
        net.setParametrs(Coding.getCoded(query));

        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    private void sendInvite(AccountInviteUiItem item) {
        // Shown as invited before any reply arrives; InviteTask corrects it afterwards.
        item.inviteStatus = 1;
        adapter.notifyDataSetChanged();

        ConnectToNet net = new ConnectToNet();
        net.setMethod("sendTeamworkInvite", true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(Coding.getCoded(teamworkId));
        net.setParametrs(Coding.getCoded(String.valueOf(item.accountId)));

        // The task keeps the item itself, not its position, so the result reaches the same object
        // even if rows move.
        new InviteTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    class SearchTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ShowLog.show("SearchTask", "s:" + s);
            try {
                // A reply that is not JSON, or that lacks result or accounts, lands in the catch
                // and shows the empty text.
                JSONObject jo = new JSONObject(s);
                boolean result = jo.getBoolean("result");
                if (!result) {
                    txtEmpty.setVisibility(View.VISIBLE);
                    return;
                }

                // Parsing the text of accounts, and of each element, accepts both an embedded
                // array or object and one sent as a JSON string.
                JSONArray array = new JSONArray(jo.getString("accounts"));
                // Cleared again here, so that of two searches in flight only the last reply stays.
                accounts.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject accountJson = new JSONObject(array.getString(i));
                    AccountInviteUiItem item = new AccountInviteUiItem();
                    item.accountId = accountJson.optLong("accountId", 0);
                    // Text fields go through Coding.DecodeV, while the numeric accountId and
                    // inviteStatus are read as sent, with 0 when missing.
                    item.userName = Coding.DecodeV(accountJson.optString("userName", ""));
                    item.avatar = Coding.DecodeV(accountJson.optString("avatar", ""));
                    item.feId = Coding.DecodeV(accountJson.optString("feId", "0"));
                    item.inviteStatus = accountJson.optInt("inviteStatus", 0);
                    accounts.add(item);
                }

                adapter.notifyDataSetChanged();
                // A true result with an empty array also shows the empty text.
                txtEmpty.setVisibility(accounts.isEmpty() ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                txtEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    class InviteTask extends AsyncTask<ConnectToNet, Void, String> {
        private final AccountInviteUiItem itemRef;
        InviteTask(AccountInviteUiItem item) { this.itemRef = item; }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jo = new JSONObject(s);
                boolean result = jo.optBoolean("result", false);
                // Anything but an explicit true resets the item to 0, undoing the mark set in
                // sendInvite.
                if (result) itemRef.inviteStatus = 1;
                else itemRef.inviteStatus = 0;
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that is not JSON also reverts the mark.
                itemRef.inviteStatus = 0;
                adapter.notifyDataSetChanged();
            }
        }
    }
}

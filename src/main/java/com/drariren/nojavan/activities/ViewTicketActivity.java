/*
 * Shows the messages of the ticket named by the "id" extra and lets the user reply. Each onResume
 * clears the list and requests "getTicketContent" with the account id, the password and the ticket
 * id. MeesageTask parses the reply array into Message objects and keeps the first message's id and
 * subId. The send button passes those as "parent" and "subId" to SendTicketActivity, and returning
 * from it goes through onResume again, which reloads the thread.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.MessageAdapter;
import com.drariren.nojavan.Classes.Message;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTicketActivity extends AppCompatActivity {
    Button sendButton;


    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first start, so the adapter already exists here.
        getMessages();
    }

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    Activity context;
    ArrayList<Message> messages = new ArrayList<>();
    MessageAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ticket);

        context = this;
        id = getIntent().getStringExtra("id");

        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SendTicketActivity.class);
                // Still "0" and 0 until a reply with at least one message arrives.
                intent.putExtra("parent", parentId);
                intent.putExtra("subId", subId);
                startActivity(intent);
            }
        });
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        initRecycler();
    }

    String id = "0";
    String parentId = "0";
    long subId = 0;

    /**
     * Clearing first keeps each reload from duplicating messages; parameters are account id,
     * password, then the ticket id as given.
     */
    void getMessages() {
        messages.clear();
        adapter.notifyDataSetChanged();
        ConnectToNet net = new ConnectToNet();
        net.setMethod("getTicketContent", true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(id);
        new MeesageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    void initRecycler() {
        recyclerView = findViewById(R.id.messageRecycler);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        // The list scrolls with its parent rather than by itself.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(context, messages);
        recyclerView.setAdapter(adapter);
    }


    class MeesageTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The reply must be an array whose entries are JSON text; a parse error is logged
                // and messages already added stay.
                JSONArray array = new JSONArray(s);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = new JSONObject(array.getString(i));
                        messages.add(new Message(object));
                        adapter.notifyDataSetChanged();
                    }
                    // Thread identifiers come from the first message; an empty array keeps the
                    // previous values.
                    parentId = messages.get(0).id + "";
                    subId = messages.get(0).subId;
                }
            } catch (JSONException e) {
                ShowLog.show("MessageTask", e.toString());
            }

        }
    }
}

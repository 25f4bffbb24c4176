/*
 * Lists the user's messages and reloads them each time the screen resumes. onCreate builds the
 * adapter before the first onResume, so getMessages can always notify it. getMessages clears the
 * list and starts MeesageTask with the account id and password. The task parses the JSON array
 * response into Message items and toggles the empty-state text. The floating button opens
 * SendTicketActivity, and it hides while the list scrolls down and reappears when the list scrolls
 * up.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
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

public class MyMessagesActivity extends AppCompatActivity {

    Activity context;

    NestedScrollView nsv;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    MessageAdapter adapter;
    ArrayList<Message> messages = new ArrayList<>();

    FloatingActionButton fab;

    TextView noMessage;

    int from = 0;
    int to = 12;

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here also runs after returning from SendTicketActivity, so a new ticket
        // appears without a manual refresh.
        getMessages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_messages);
        context = this;
        ChangeFont.setFont(this,getWindow().getDecorView(),"sans.ttf");

        fab = findViewById(R.id.addMessage);
        noMessage = findViewById(R.id.noMessage);
        initRecycler();

        if (getIntent().hasExtra("notifId"))
            NotificationManagerCompat.from(context).cancel(getIntent().getIntExtra("notifId",0));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SendTicketActivity.class);
                context.startActivity(intent);
            }
        });


        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down hides the button; scrolling up or any change with no downward
                // movement shows it.
                if (scrollY > oldScrollY) {
                    fab.hide();
                } else {
                    fab.show();
                }
            }
        });

    }


    void getMessages(){
        // Emptying the list and notifying at once keeps stale rows off screen during the fetch,
        // and tells the adapter about the shrink before new items arrive.
        messages.clear();
        adapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMyTicket",true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        new MeesageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
    }

    void initRecycler(){
        nsv = findViewById(R.id.scrollView);
        recyclerView = findViewById(R.id.messageRecycler);
        layoutManager = new LinearLayoutManager(context,RecyclerView.VERTICAL,false);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(context,messages);
        adapter.isParent = true;
        recyclerView.setAdapter(adapter);
    }

    class MeesageTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONArray jsonArray = new JSONArray(s);
                // An empty array shows the no-message text. A non-empty one hides it and clears
                // again, so items from an earlier overlapping response are replaced rather than
                // duplicated.
                if (jsonArray.length()>0){
                    noMessage.setVisibility(View.GONE);
                    messages.clear();
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
                        messages.add(new Message(jsonObject));
                        // Notifies once per added message, refreshing the whole list each time.
                        adapter.notifyDataSetChanged();
                    }

                }else{
                    noMessage.setVisibility(View.VISIBLE);
                }

            }catch (JSONException e){
                // A parse failure is only logged, which leaves the list empty and the no-message
                // text as it was.
                ShowLog.show("MessageTask",e.toString());
            }
        }
    }
}

/*
 * Lists the public comments for one item and lets the user post a new one. onCreate reads the
 * optional id extra, wires the send button, and calls initRecyclerView, which attaches the adapter
 * and then starts getComments. getComments empties the shared comments list and sends
 * getPublicComment; CommentListTask appends each returned comment on the main thread. send checks
 * the text, shows the loading dialog and posts the comment with addContentComment. CommentTask
 * closes the dialog and, on success, leaves the screen.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.CommentAdapter;
import com.drariren.nojavan.Classes.Comment;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.LoadingDialog;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Views.MyToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicCommentActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    CommentAdapter adapter;
    /**
     * Owned here and handed to CommentAdapter; it is only cleared and added to, never replaced, so
     * the adapter keeps seeing the same list.
     */
    ArrayList<Comment> comments = new ArrayList<>();
    EditText commentComntent;
    LoadingDialog dialog;
    Button sendComment;
    Activity context;
    /**
     * Both default to "0": id keeps it when no id extra arrives, and repId is sent unchanged with
     * every new comment.
     */
    String id = "0", repId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_comment);
        context = this;

        Intent appLinkIntent = getIntent();
        appLinkIntent.getAction();
        appLinkIntent.getData();

        dialog = new LoadingDialog(context);

        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (getIntent().hasExtra("id"))
                id = extras.getString("id");
        }

        commentComntent = findViewById(R.id.commentText);
        sendComment = findViewById(R.id.sendB);
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        initRecyclerView();


    }

    void initRecyclerView() {
        recyclerView = findViewById(R.id.commentRecycler);
        // With reverseLayout set to true, items stack from the bottom, so the first comment in the
        // list appears lowest.
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CommentAdapter(context, comments, false);

        recyclerView.setAdapter(adapter);

        // Loading starts only after the adapter is set, because CommentListTask notifies that
        // adapter.
        getComments();
    }

    void getComments() {
        // Clearing first means a repeated call replaces the list instead of appending to it.
        comments.clear();
        adapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getPublicComment", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(id);
        connectToNet.setParametrs("40");
        
        new CommentListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class CommentListTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject obj = new JSONObject(s);
                // A false result or an empty array leaves the list empty with no message, and a
                // JSON error only prints a stack trace.
                if (obj.getBoolean("result")) {
                    JSONArray js = obj.getJSONArray("comments");
                    if (js.length() > 0) {
                        for (int i = 0; i < js.length(); i++) {
                            JSONObject comment=new JSONObject(js.getString(i));
                            comments.add(new Comment(comment));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void send() {
        // Only zero length is rejected; text such as two spaces passes and is sent.
        if (commentComntent.getText().toString().length() == 0) {
            MyToast.createText(context, getResources().getString(R.string.enterCommentText), Toast.LENGTH_SHORT);
        } else {
            dialog.show();
            ConnectToNet connectToNet = new ConnectToNet();
            connectToNet.setMethod("addContentComment", false);
            connectToNet.setParametrs(SessionManager.getAccountId(true));
            connectToNet.setParametrs(SessionManager.getPass(true));
            connectToNet.setParametrs(id);
            connectToNet.setParametrs(repId);
            // The text goes through Coding.getCoded and travels as the q URL parameter, separate
            // from the positional parameters.
            connectToNet.setUrlParametr("q", Coding.getCoded(commentComntent.getText().toString()));

            new CommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
        }
    }

    class CommentTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject js = new JSONObject(s);
                // Any result other than "0" counts as success. On "0" the dialog closes and the
                // error is shown, so the user can try again.
                if (!js.getString("result").equals("0")) {
                    dialog.dismiss();
                    MyToast.createText(context, getResources().getString(R.string.sendOk), Toast.LENGTH_SHORT);
                    finish();
                } else {
                    dialog.dismiss();
                    MyToast.createText(context, getResources().getString(R.string.sendError), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                // On a reply that is not JSON, the dialog closes without a toast and the screen
                // stays open.
                dialog.dismiss();
                e.printStackTrace();
            }
        }
    }
}

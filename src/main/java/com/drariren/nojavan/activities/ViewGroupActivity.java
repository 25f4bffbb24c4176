/*
 * Shows one group's profile: its avatar, name, bio, member list, owner-only controls and a
 * two-column grid of its posts. onCreate binds the views and both lists, then requests
 * "getGroupDetail"; GroupDetailTask fills the header and members and stores the default chat id
 * that the chat button sends on. The posts grid is reloaded on each onResume through getPost and
 * PostsTask, which clear and refill the posts list shared with GridPostAdapter. Outgoing group ids
 * are encoded with Coding.getCoded, and most reply fields are decoded with Coding.DecodeV.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.GridPostAdapter;
import com.drariren.nojavan.Adapters.GroupMembersAdapter;
import com.drariren.nojavan.Classes.MemberUiItem;
import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewGroupActivity extends AppCompatActivity {
    Activity context;

    RecyclerView recyclerView;
    /**
     * Backing list for GridPostAdapter; it is changed only on the main thread, then the adapter is
     * notified.
     */
    ArrayList<Post> posts = new ArrayList<>();
    GridPostAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * Replaced in onCreate by the "id" extra, which is null if the intent lacks it.
     */
    String id = "0";

    ImageView avatar;
    TextView groupName;
    TextView bio;
    TextView postCounts;
    TextView points, totalRank, weekRank, noPost;

    ImageView btnEditGroup;
    View btnOpenGroupChat;

    RecyclerView membersRecycler;
    ArrayList<MemberUiItem> members = new ArrayList<>();
    GroupMembersAdapter membersAdapter;

    /**
     * Remains 0 until GroupDetailTask parses the reply, so a chat tap before then sends "0".
     */
    long defaultChatId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_group);
        id = getIntent().getStringExtra("id");
        ShowLog.show("teamworkId", id);
        context = this;
        ChangeFont.setFont(this, getWindow().getDecorView(), "sans.ttf");
        initRecycler();
        avatar = findViewById(R.id.imageGroup);
        groupName = findViewById(R.id.name);
        bio = findViewById(R.id.bio);
        postCounts = findViewById(R.id.postCount);
        points = findViewById(R.id.points);
        totalRank = findViewById(R.id.totalRank);
        weekRank = findViewById(R.id.weeklyRank);
        noPost = findViewById(R.id.noPost);
        btnEditGroup = findViewById(R.id.btnEditGroup);
        btnOpenGroupChat = findViewById(R.id.btnOpenGroupChat);
        membersRecycler = findViewById(R.id.membersRecycler);
        membersRecycler.setNestedScrollingEnabled(false);
        membersRecycler.setHasFixedSize(false);
        membersRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        membersRecycler.setNestedScrollingEnabled(false);
        membersRecycler.setHasFixedSize(false);
        // The adapter also receives the group id.
        membersAdapter = new GroupMembersAdapter(context, members, id);
        membersRecycler.setAdapter(membersAdapter);

        btnOpenGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GroupChatActivity.class);
                // GroupChatActivity receives the id as a string, not a long.
                intent.putExtra("defaultChatId", String.valueOf(defaultChatId));
                startActivity(intent);
            }
        });

        btnEditGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreateGroupActivity.class);
                intent.putExtra("teamworkId", id);
                startActivity(intent);
            }
        });

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getGroupDetail", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        ShowLog.show("teamId", id);
        // The group id is encoded before it is sent; the account id and password go first.
        connectToNet.setParametrs(Coding.getCoded(id));
        new GroupDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    void initRecycler(){
        recyclerView = findViewById(R.id.postRecycler);
        // Forcing isLayoutRTL to true makes the two-column grid fill from the right whatever the
        // device locale.
        layoutManager = new GridLayoutManager(context, 2){
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridPostAdapter(context, posts);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this both loads the first page and refreshes it on
        // each return to the screen.
        getPost();
    }

    /**
     * The request window is fixed at 0 to 12; only getPost reads these values.
     */
    int from = 0, to = 12;

    void getPost(){
        // Empties the grid at once, so stale posts are not shown while the request is running.
        posts.clear(); adapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getGroupPostList", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(Coding.getCoded(id));
        // Bounds are sent as decimal strings, for example "0" and "12".
        connectToNet.setParametrs(from+"");
        connectToNet.setParametrs(to+"");
        new PostsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    class PostsTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject result = new JSONObject(s);
                // A false result leaves the grid empty and the count text unchanged.
                if(result.getBoolean("result")){
                    if (postCounts != null) {
                        postCounts.setText(result.getString("count"));
                    }

                    // count decides between the grid and the empty notice; for example, count 0
                    // shows noPost and adds nothing.
                    if(result.getInt("count") > 0) {
                        noPost.setVisibility(View.GONE);
                        // posts is read as a string and parsed, and each element is also read as a
                        // string and parsed into a Post.
                        JSONArray postArray = new JSONArray(result.getString("posts"));
                        // Cleared again here, so that of two requests in flight only the last reply stays.
                        posts.clear();
                        for (int i = 0; i < postArray.length(); i++) {
                            JSONObject jso = new JSONObject(postArray.getString(i));
                            posts.add(new Post(jso));
                        }
                        adapter.notifyDataSetChanged();
                    }else {
                        noPost.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    class GroupDetailTask extends AsyncTask<ConnectToNet, Void, String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jso = new JSONObject(result);
                if (jso.getBoolean("result")) {
                    // A decoded fileId of "0" means the group has no avatar, and the placeholder
                    // is used.
                    String fileId = Coding.DecodeV(jso.getString("feId"));
                    String file = Coding.DecodeV(jso.getString("avatar"));

                    // parseLong throws on a non-numeric value, which jumps to the outer catch and
                    // leaves the header only partly filled.
                    defaultChatId = Long.parseLong(Coding.DecodeV(jso.getString("defaultChatId")));

                    if(!"0".equals(fileId)){
                        // A cached image is loaded from its file; otherwise a size-2 thumbnail URL
                        // is loaded and then cached under fileId for later visits.
                        if (ImageCaching.isCached(fileId)) {
                            Picasso.with(context).load(ImageCaching.getImageFile(fileId)).placeholder(R.drawable.def_back).into(avatar);
                        }else{
                            String url = Variables.getServerAddress() + file;
                            String toCache = ImageCaching.getThumb(url, 2);
                            Picasso.with(context).load(toCache).placeholder(R.drawable.def_back).into(avatar);
                            new ImageCaching().cacheImage(toCache, fileId);
                        }
                    }else{
                        avatar.setImageResource(R.drawable.def_back);
                    }
                    groupName.setText(Coding.DecodeV(jso.getString("name")));
                    bio.setText(Coding.DecodeV(jso.getString("bio")));

                    // A missing isOwner counts as false. The add button follows it.
                    boolean isOwner = jso.optBoolean("isOwner", false);
                    btnEditGroup.setVisibility(isOwner ? View.VISIBLE : View.GONE);
                    membersAdapter.setShowAddButton(isOwner);

                    // Cleared before parsing, so an error part-way keeps only the members read so
                    // far, and the list is then hidden.
                    members.clear();
                    try {
                        JSONArray membersArray = new JSONArray(jso.getString("members"));
                        for(int i=0;i<membersArray.length();i++){
                            JSONObject memberJson = new JSONObject(membersArray.getString(i));
                            members.add(new MemberUiItem(memberJson));
                        }
                        membersAdapter.notifyDataSetChanged();
                        membersRecycler.setVisibility(members.isEmpty() ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        membersRecycler.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Shown for any failure in parsing the detail reply, including a missing result,
                // name or bio.
                MyToast.createText(context, getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }
}

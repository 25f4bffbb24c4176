/*
 * Runs a screen with three server-fed lists: a horizontal strip of top users, a horizontal row of
 * post categories, and a one-column right-to-left post list. Each list is loaded by its own
 * AsyncTask. Its background step calls ConnectToNet.getResult, and its main-thread step parses the
 * JSON into the shared ArrayList behind that list's adapter. Loading categories always ends by
 * selecting the first one, which clears the posts and fetches the first window of twelve. Show
 * more extends that window, while the two filter buttons and category taps restart it. The current
 * category id, favourites flag and window bounds are fields that getPost reads each time it builds
 * a request.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drariren.nojavan.Adapters.BestUserAdapter;
import com.drariren.nojavan.Adapters.ContentCategoryAdapter;
import com.drariren.nojavan.Adapters.GridPostAdapter;
import com.drariren.nojavan.Classes.BestUser;
import com.drariren.nojavan.Classes.ContentCategory;
import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.Interfaces.selectCategory;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherFragment extends Fragment implements selectCategory {

    Button showMore, allPost, favPosts;

    RecyclerView postRecyclerView;
    GridLayoutManager postLayoutManager;
    GridPostAdapter postAdapter;
    ArrayList<Post> posts = new ArrayList<>();
    /**
     * Bounds of the post window sent to the server. Each show-more click moves them by 12, so 0–12
     * becomes 12–24, and getPost(false) resets them to 0–12.
     */
    int from = 0, to = 12;
    /** The latest post request; the next getPost cancels it, so an older filter's reply is dropped. */
    PostsTask postsTask;

    RecyclerView bestUserRecyclerView;
    LinearLayoutManager bestUserLayoutManager;
    BestUserAdapter bestUserAdapter;
    ArrayList<BestUser> bestUsers = new ArrayList<>();

    RecyclerView categoryRecyclerView;
    LinearLayoutManager categoryLayoutManager;
    ContentCategoryAdapter categoryAdapter;
    ArrayList<ContentCategory> categories = new ArrayList<>();

    SwipeRefreshLayout refreshLayout;
    View rootView;
    /**
     * Post filter sent with each request. The favourites button sets it to 1 and the all-posts
     * button sets it to 0, and it starts at 1.
     */
    int fav = 1;
    /**
     * Id of the selected category. It stays "0" until selectCategory runs, and selectCategory
     * compares against it to skip reselecting the same category.
     */
    String subjectId = "0";
    boolean first = true;
    Activity context;
    ProgressBar postLoading;
    public OtherFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_other, container, false);
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");
        getActivity().findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor("#f5dddd"));
        initViews();

        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the window one page on, e.g. from 0–12 to 12–24, and fetches it in add
                // mode so the posts already shown stay.
                from += 12;
                to += 12;
                getPost(true);
            }
        });

        // A refresh reloads categories, and loading categories ends in selectCategory(0), which
        // reloads posts. The spinner is turned off when that post response is handled, or when the
        // category response fails.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                getBestUsers();
                getCategory();
            }
        });

        // Each recycler is set up before its first fetch because getBestUsers and getCategory call
        // notifyDataSetChanged on the adapter at once. The post recycler can come last: the
        // category reply, which triggers getPost, is delivered on the main thread only after this
        // method returns.
        initBestRecycler();
        getBestUsers();
        initCategoryRecycler();
        getCategory();
        initPostRecycler();
    }

    void initViews()
    {
        showMore = rootView.findViewById(R.id.showMore);
        refreshLayout = rootView.findViewById(R.id.refresh);

        allPost = rootView.findViewById(R.id.lastPosts);
        favPosts = rootView.findViewById(R.id.favPosts);
        postLoading = rootView.findViewById(R.id.postLoading);
        allPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when switching away from favourites, so a tap on the already active
                // filter does nothing. The tapped button takes the _w look and the other the _p
                // look, then posts reload from the first window.
                if(fav == 1)
                {
                    allPost.setBackground(getResources().getDrawable(R.drawable.radius_button_back_w));
                    allPost.setTextColor(getResources().getColor(R.color.colorAccent));

                    favPosts.setBackground(getResources().getDrawable(R.drawable.radius_button_back_p));
                    favPosts.setTextColor(getResources().getColor(R.color.white));


                    fav = 0;
                    getPost(false);
                }
            }
        });

        favPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the all-posts handler: only a switch from fav 0 to 1 restyles the pair
                // and reloads.
                if (fav == 0)
                {
                    favPosts.setBackground(getResources().getDrawable(R.drawable.radius_button_back_w));
                    favPosts.setTextColor(getResources().getColor(R.color.colorAccent));

                    allPost.setBackground(getResources().getDrawable(R.drawable.radius_button_back_p));
                    allPost.setTextColor(getResources().getColor(R.color.white));

                    fav = 1;
                    getPost(false);
                }
            }
        });

        // Leaves 4dp on three sides and pads the bottom by the activity's bottom tab bar height
        // plus 10 pixels, so the last buttons sit above the tabs.
        rootView.findViewById(R.id.buttonP).setPadding(Variables.getDpValue(context, 4), Variables.getDpValue(context, 4), Variables.getDpValue(context, 4), getActivity().findViewById(R.id.bottomTabs).getMeasuredHeight() + 10);
    }

    void initPostRecycler()
    {
        postRecyclerView = rootView.findViewById(R.id.postRecycler);
        postRecyclerView.setNestedScrollingEnabled(false);
        // One span makes this a single column, and overriding isLayoutRTL forces right-to-left
        // layout regardless of the device locale.
        postLayoutManager = new GridLayoutManager(context, 1){
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        postRecyclerView.setNestedScrollingEnabled(false);
        postRecyclerView.setLayoutManager(postLayoutManager);
        postAdapter = new GridPostAdapter(context, posts, true);
        postRecyclerView.setAdapter(postAdapter);
    }
    void initBestRecycler()
    {
        bestUserRecyclerView = rootView.findViewById(R.id.bestRecycler);
        bestUserRecyclerView.setNestedScrollingEnabled(false);
        bestUserLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        bestUserRecyclerView.setNestedScrollingEnabled(false);
        bestUserRecyclerView.setLayoutManager(bestUserLayoutManager);
        bestUserAdapter = new BestUserAdapter(context, bestUsers);
        bestUserRecyclerView.setAdapter(bestUserAdapter);
    }
    void initCategoryRecycler()
    {
        categoryRecyclerView = rootView.findViewById(R.id.postCategoryRecycler);
        categoryRecyclerView.setNestedScrollingEnabled(false);
        categoryLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        categoryRecyclerView.setNestedScrollingEnabled(false);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        // Receives this fragment, which implements selectCategory.
        categoryAdapter = new ContentCategoryAdapter(this, categories, 1);
        categoryRecyclerView.setAdapter(categoryAdapter);
    }

    void getPost(boolean addMode)
    {
        first = false;
        // The spinner shows and show more hides until PostsTask's reply decides whether another
        // page exists.
        postLoading.setVisibility(View.VISIBLE);
        showMore.setVisibility(View.GONE);

        // A fresh load, after a filter or category change, empties the list and rewinds the window
        // to 0–12. Add mode keeps both.
        if(!addMode)
        {
            posts.clear();
            from = 0;
            to = 12;
        }
        // Notifies right away so a cleared list disappears before the reply arrives.
        postAdapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getAllPostList", true);

        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(subjectId + "");
        connectToNet.setParametrs(fav + "");
        // from and to carry the current window, e.g. 12 and 24 after one show-more click.
        connectToNet.setParametrs(from + "");
        connectToNet.setParametrs(to + "");
        if (postsTask != null) postsTask.cancel(false);
        postsTask = new PostsTask();
        postsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

    }
    void getCategory()
    {
        // Clears the list first so old categories are not shown while the request runs.
        categories.clear();
        categoryAdapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getPostSubject", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        new CategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }
    void getBestUsers()
    {
        bestUsers.clear();
        bestUserAdapter.notifyDataSetChanged();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getBestUsers", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs("6");
        new BestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    @Override
    public void selectCategory(int position) {
        // Position 0 always passes, so every category load refetches posts even when the first
        // category's id already equals subjectId. Other positions act only when they change the
        // subject.
        if(!subjectId .equals(categories.get(position).id) || position == 0)
        {
            // Exactly one category stays marked selected for the adapter to draw.
            for (ContentCategory category : categories) {
                category.selected = false;
            }

            categories.get(position).selected = true;
            categoryAdapter.notifyDataSetChanged();
            subjectId = categories.get(position).id;
            getPost(false);
        }
    }

    /**
     * Fetches one page of posts off the main thread and appends it to posts in onPostExecute.
     */
    class PostsTask extends AsyncTask<ConnectToNet, Void, String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject object = new JSONObject(s);
                if(object.getBoolean("result"))
                {
                    // A positive count appends the page, and zero hides show more since the window
                    // is past the last post. A result of false changes no list or button and only
                    // stops the spinners below.
                    if(object.getLong("count")> 0){
                        JSONArray postArray = object.getJSONArray("posts");
                        ArrayList<Post> newPosts = new ArrayList<>();
                        for (int i = 0; i < postArray.length(); i++) {
                            newPosts.add(new Post(postArray.getJSONObject(i)));
                        }
                        // start is taken before addAll, so with 12 posts shown and 12 more
                        // received, the adapter is told of 12 inserts at positions 12 to 23.
                        int start = posts.size();
                        posts.addAll(newPosts); // اضافه کردن جدید به انتهای لیست

                        ShowLog.show("POST_TEST", "onPostExecute started");
                        ShowLog.show("POST_TEST", "before notify: " + posts.size());
                        postAdapter.notifyItemRangeInserted(start, newPosts.size());
                        ShowLog.show("POST_TEST", "after notify");
                        // Shown whenever the page is non-empty, even a short one; the next click
                        // then gets count 0 and hides it.
                        showMore.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        showMore.setVisibility(View.GONE);
                    }
                }
                // Both the post spinner and the pull-to-refresh spinner stop on every parsed reply
                // and on a parse error.
                postLoading.setVisibility(View.GONE);

                refreshLayout.setRefreshing(false);
            } catch (JSONException e) {
                postLoading.setVisibility(View.GONE);

                refreshLayout.setRefreshing(false);
                e.printStackTrace();
            }
        }
        /**
         * Adds newPosts on the main thread in slices of ten, one slice per run, and reposts itself
         * 50 ms later until all are in. For example, 25 posts go in as 10, 10 and 5, each slice
         * with its own insert notification.
         */
        private void addPostsBatch(ArrayList<Post> newPosts) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                private int index = 0;

                @Override
                public void run() {
                    int start = posts.size(); // محاسبه شروع لیست
                    int end = Math.min(index + 10, newPosts.size()); // محاسبه پایان لیست

                    for (int i = index; i < end; i++) {
                        posts.add(newPosts.get(i));
                    }
                    postAdapter.notifyItemRangeInserted(start, end - index); // نمایش جدید
                    index = end;

                    if (index < newPosts.size()) {
                        handler.postDelayed(this, 50); // تاخیر برای بارگذاری بعدی
                    }
                }
            });
        }
    }

    class CategoryTask extends AsyncTask<ConnectToNet, Void, String>{
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The reply is a JSON array whose elements are read as strings, and each one is
                // parsed again into an object.
                JSONArray categoryArray = new JSONArray(s);
                // Cleared again here so overlapping loads, such as a refresh during the first
                // load, do not leave duplicate categories.
                categories.clear();
                for (int i = 0; i < categoryArray.length(); i++) {
                    categories.add(new ContentCategory(new JSONObject(categoryArray.getString(i))));
                    categoryAdapter.notifyDataSetChanged();
                }
                // Always marks the first category and reloads posts for it, whatever was selected
                // before the refresh.
                selectCategory(0);

            } catch (JSONException e) {
                // Only a parse failure stops the refresh spinner here and shows the server error
                // toast; posts are not reloaded.
                e.printStackTrace();
                refreshLayout.setRefreshing(false);
                MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }
        }
    }

    class BestTask extends AsyncTask<ConnectToNet, Void, String>{
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject object = new JSONObject(s);
                // With result false the list stays as getBestUsers left it, empty.
                if(object.getBoolean("result"))
                {
                    // users is read as a string and parsed into an array, and each element is
                    // parsed again into an object.
                    JSONArray bestUserArray = new JSONArray(object.getString("users"));
                    bestUsers.clear();
                    for (int i = 0; i < bestUserArray.length(); i++) {
                        bestUsers.add(new BestUser(new JSONObject(bestUserArray.getString(i))));
                        bestUserAdapter.notifyDataSetChanged();
                    }
                }


            } catch (JSONException e) {
                // Failures are only logged: the strip stays empty and no toast is shown.
                e.printStackTrace();
            }
        }
    }

}

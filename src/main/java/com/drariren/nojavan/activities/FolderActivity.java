/*
 * Shows the account's folders in a two-column grid between two slide-out drawers, right and left.
 * The right drawer shows a NavigationFragment, which is replaced with a new one each time that
 * drawer opens, and the left drawer shows a NavigationLeftFragment. While either drawer slides,
 * the main content moves sideways with it. onCreate builds a "getFolders" ConnectToNet request and
 * runs it in FolderTask off the UI thread. The task parses the reply as a JSON array and appends
 * Content items to arrayList, the list the grid adapter also reads.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.GridContentAdapter;
import com.drariren.nojavan.Classes.Content;
import com.drariren.nojavan.Fragments.NavigationFragment;
import com.drariren.nojavan.Fragments.NavigationLeftFragment;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * closeDrawer only closes the right drawer.
 */
public class FolderActivity extends AppCompatActivity implements closeDrawer{

    /**
     * Public field; closeDrawer works through it.
     */
    public DrawerLayout drawerLayout;
    RecyclerView recyclerView;
    LinearLayout mRightDrawer;
    LinearLayout mLeftDrawer;
    ImageView toggleNav;
    ImageView toggleLeftNav;
    ConstraintLayout content;
    Activity context = this;
    ActionBarDrawerToggle actionBarDrawerToggle;

    GridContentAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * The same list object is given to the adapter, so items FolderTask appends show up once the
     * adapter is notified.
     */
    ArrayList<Content> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);

        mLeftDrawer = findViewById(R.id.drawerLeft);
        mRightDrawer = findViewById(R.id.drawer);
        toggleNav = findViewById(R.id.toggleNavi);
        toggleLeftNav = findViewById(R.id.leftToggle);
        toggleLeftNav.setVisibility(View.VISIBLE);

        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);

        // A transparent scrim leaves the content undimmed; the content is moved aside instead, in
        // onDrawerSlide.
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        //toggle
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout, R.string.app_name, R.string.app_name){
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Example: a 300px-wide drawer at slideOffset 0.5 gives 150, so the content moves
                // 150px left for the right drawer and 150px right for the other one.
                float moveFactor = (drawerView.getWidth() * slideOffset);
                if (drawerView.equals(mRightDrawer)) {
                    content.setTranslationX(-moveFactor);
                } else {
                    content.setTranslationX(moveFactor);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerView.equals(mRightDrawer)) {
                    // Rebuilds the right drawer's fragment on every open; commitAllowingStateLoss
                    // lets the commit go through even after the activity state has been saved.
                    getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerContent, new NavigationFragment(), null).commitAllowingStateLoss();
                }
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Fills the right drawer once up front, so it already has content before its first open.
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerContent, new NavigationFragment(), null).commitAllowingStateLoss();

        toggleNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the right drawer only if it is not already open.
                if (!drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        toggleLeftNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT))
                    drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerLeftContent, new NavigationLeftFragment(), null).commitAllowingStateLoss();

        //setTitle
        TextView title = findViewById(R.id.title);
        title.setText(getResources().getString(R.string.folder));

        // The adapter must exist before the task starts, because onPostExecute notifies it.
        initRecyclerView();

        // Parameters are sent in the order they are added: account id, password, then the literals
        // "0" and "100".
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getFolders", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs("0");
        connectToNet.setParametrs("100");

        //change fonts
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        // THREAD_POOL_EXECUTOR lets this task run in parallel rather than queued behind other
        // AsyncTasks on the default serial executor.
        new FolderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    public void initRecyclerView() {
        recyclerView = findViewById(R.id.folderRecyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        // Two columns, with isLayoutRTL forced true so items fill from right to left whatever the
        // device locale.
        layoutManager = new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridContentAdapter(context, arrayList, GridContentAdapter.FOLDER_TYPE);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * doInBackground performs the blocking getResult call off the UI thread; onPostExecute then
     * runs on the UI thread, where the list and adapter may be touched.
     */
    public class FolderTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A reply that is not a JSON array is logged and leaves the grid unchanged; an
                // empty array adds nothing.
                JSONArray array = new JSONArray(s);

                if (array.length() > 0)
                    for (int j = 0; j < array.length(); j++) {
                        // Items are appended after any already in the list, and the adapter is
                        // told after each one.
                        arrayList.add(new Content(array.getJSONObject(j)));
                        adapter.notifyDataSetChanged();
                    }
            } catch (JSONException e) {
                ShowLog.show("tag", e.toString());
            }
        }
    }
}

/*
 * Hosts the videos section: a drawer layout with navigation drawers on the right and the left,
 * plus a content area that switches between a video archive fragment and a video main-page
 * fragment. onCreate binds the views and hides the tab buttons. It registers a drawer listener
 * that translates the content alongside the moving drawer, and on first creation it fills both
 * drawer containers and places the archive in the content area. mainPageBool tracks the shown
 * fragment; showMainPage and showArchive set it, restyle the tabs via updateTabAppearance, then
 * replace the fragment. onDestroy removes the drawer listener.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drariren.nojavan.Fragments.NavigationFragment;
import com.drariren.nojavan.Fragments.NavigationLeftFragment;
import com.drariren.nojavan.Fragments.VideoArchiveFragment;
import com.drariren.nojavan.Fragments.VideoMainPageFragment;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;

public class VideoActivity extends AppCompatActivity implements closeDrawer {

    Button mainPageB, archiveB;
    /**
     * Id of the container whose fragment is swapped; assigned once in onCreate and used by every
     * content transaction.
     */
    int mainFrame;
    /**
     * True while the video main page is shown and false for the archive; read by both tab click
     * handlers and by updateTabAppearance.
     */
    boolean mainPageBool = false;
    ImageView toggleNav, toggleLeftNav;
    LinearLayout mLeftDrawer, mRightDrawer;
    Activity context;
    public DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    ConstraintLayout content;

    @Override
    public void closeDrawer() {
        // Reached through the closeDrawer interface and closes only the right drawer; the null
        // check guards a call that comes before onCreate has set the layout.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        context = VideoActivity.this;

        mainFrame = R.id.videoContent;
        mainPageB = findViewById(R.id.mainPageVideo);
        archiveB = findViewById(R.id.videoArchiveB);
        mLeftDrawer = findViewById(R.id.drawerLeft);
        mRightDrawer = findViewById(R.id.drawer);
        toggleNav = findViewById(R.id.toggleNavi);
        toggleLeftNav = findViewById(R.id.leftToggle);
        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);

        toggleLeftNav.setVisibility(View.VISIBLE);
        // With a transparent scrim the content isn't dimmed while a drawer is open, since it
        // slides aside instead.
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.videos);

        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        // findViewById gives null when the layout lacks this id, so hiding falls back in turn to a
        // parent view shared by both buttons, then to each button alone. The buttons keep their
        // click listeners while hidden.
        View tabContainer = findViewById(R.id.buttonP);
        if (tabContainer != null) {
            tabContainer.setVisibility(View.GONE);
        } else if (mainPageB.getParent() == archiveB.getParent() && mainPageB.getParent() instanceof View) {
            ((View) mainPageB.getParent()).setVisibility(View.GONE);
        } else {
            mainPageB.setVisibility(View.GONE);
            archiveB.setVisibility(View.GONE);
        }

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The offset goes from 0 when closed to 1 when open; a 280 px drawer at 0.25 gives
                // 70, moving the content 70 px left for the right drawer or 70 px right for the
                // left one, so it follows the drawer edge.
                float moveFactor = drawerView.getWidth() * slideOffset;
                if (drawerView.equals(mRightDrawer)) {
                    content.setTranslationX(-moveFactor);
                } else if (drawerView.equals(mLeftDrawer)) {
                    content.setTranslationX(moveFactor);
                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                super.onDrawerClosed(drawerView);
                // Puts the content back at zero translation after either drawer closes.
                content.setTranslationX(0);
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerView.equals(mRightDrawer)) {
                    // Each opening of the right drawer swaps in a new navigation fragment.
                    // commitAllowingStateLoss prevents the exception commit would throw after the
                    // state is saved.
                    getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerContent, new NavigationFragment()).commitAllowingStateLoss();
                }
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        toggleNav.setOnClickListener(v -> {
            if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        toggleLeftNav.setOnClickListener(v -> {
            if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // Only on first creation: after recreation the fragment manager restores its fragments,
        // which a replace here would throw away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigationDrawerContent, new NavigationFragment())
                    .replace(R.id.navigationDrawerLeftContent, new NavigationLeftFragment())
                    .replace(mainFrame, new VideoArchiveFragment())
                    .commit();
        }

        // Initial tab state
        mainPageBool = getSupportFragmentManager().findFragmentById(mainFrame) instanceof VideoMainPageFragment;
        // Style the tabs to match the archive fragment added above, or after recreation the
        // restored one.
        updateTabAppearance();

        // Tapping the already active tab does nothing, so the same fragment is never replaced with
        // an identical one.
        mainPageB.setOnClickListener(v -> {
            if (!mainPageBool) {
                showMainPage();
            }
        });

        archiveB.setOnClickListener(v -> {
            if (mainPageBool) {
                showArchive();
            }
        });
    }

    private void showMainPage() {
        // Set before updateTabAppearance, which reads the flag to decide the styles.
        mainPageBool = true;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction()
                .replace(mainFrame, new VideoMainPageFragment())
                .commit();
    }

    private void showArchive() {
        mainPageBool = false;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction()
                .replace(mainFrame, new VideoArchiveFragment())
                .commit();
    }

    private void updateTabAppearance() {
        // The active tab takes the _w background and accent text, the other the _p background and
        // white text. Each branch sets both buttons so the previous styling is fully overwritten.
        if (mainPageBool) {
            mainPageB.setBackgroundResource(R.drawable.radius_button_back_w);
            mainPageB.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            archiveB.setBackgroundResource(R.drawable.radius_button_back_p);
            archiveB.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            archiveB.setBackgroundResource(R.drawable.radius_button_back_w);
            archiveB.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            mainPageB.setBackgroundResource(R.drawable.radius_button_back_p);
            mainPageB.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener added in onCreate; the null checks handle an onCreate that
        // ended before either field was assigned.
        if (drawerLayout != null && actionBarDrawerToggle != null) {
            drawerLayout.removeDrawerListener(actionBarDrawerToggle);
        }
        super.onDestroy();
    }

}

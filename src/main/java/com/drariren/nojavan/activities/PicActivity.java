/*
 * Hosts the pictures section inside a DrawerLayout that has a navigation drawer on each side, and
 * places either an archive fragment or a main-page fragment in the picContent container. onCreate
 * wires the views, hides the two tab buttons, and attaches a drawer listener. That listener slides
 * the content beside an opening drawer and rebuilds the right navigation fragment each time that
 * drawer opens. The mainPageBool flag records which tab is selected: showMainPage and showArchive
 * set it, restyle the tabs through updateTabAppearance, and then swap the fragment. onDestroy
 * detaches the listener that onCreate added.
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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drariren.nojavan.Fragments.NavigationFragment;
import com.drariren.nojavan.Fragments.NavigationLeftFragment;
import com.drariren.nojavan.Fragments.PicArchiveFragment;
import com.drariren.nojavan.Fragments.PicMainPageFragment;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;

public class PicActivity extends AppCompatActivity implements closeDrawer {
    Button mainPageB, archiveB;
    LinearLayout mLeftDrawer,mRightDrawer;
    ImageView toggleLeftNav, toggleNav;
    public DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    ConstraintLayout content;
    /**
     * Container id for the swapped picture fragments, read by onCreate, showMainPage and
     * showArchive.
     */
    int mainFrame;
    Activity context;
    /**
     * True while the main page is the selected tab. updateTabAppearance styles the buttons from
     * it, and the click listeners use it to skip reselecting the current tab.
     */
    boolean mainPageBool=false;
    @Override
    public void closeDrawer() {
        // Guards against a call that arrives before onCreate has assigned drawerLayout; only the
        // right drawer, the one holding NavigationFragment, is closed.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic);
        context=this;
        mainFrame=R.id.picContent;
        mainPageB = findViewById(R.id.mainPagePic);
        archiveB = findViewById(R.id.picArchiveB);

        mLeftDrawer=findViewById(R.id.drawerLeft);
        mRightDrawer = findViewById(R.id.drawer);
        toggleNav = findViewById(R.id.toggleNavi);
        toggleLeftNav = findViewById(R.id.leftToggle);
        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);

        toggleLeftNav.setVisibility(View.VISIBLE);
        // A transparent scrim colour means no dimming. The content is slid aside in onDrawerSlide instead
        // of being covered.
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        TextView titleView = findViewById(R.id.title);
        titleView.setText(R.string.pics);

        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        // Hide tab buttons using multiple selectors
        View tabLayout = findViewById(R.id.buttonP);
        // Hides the tab row by its own container id if that exists, else by the buttons' shared
        // parent when both sit in the same view, else each button alone; the click listeners below
        // are attached either way.
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        } else if (mainPageB.getParent() == archiveB.getParent() && mainPageB.getParent() instanceof View) {
            ((View) mainPageB.getParent()).setVisibility(View.GONE);
        } else {
            mainPageB.setVisibility(View.GONE);
            archiveB.setVisibility(View.GONE);
        }

        actionBarDrawerToggle = new ActionBarDrawerToggle(PicActivity.this, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The shift is drawer width times slide fraction: a 300 px drawer at 0.5 moves the
                // content 150 px. It is negative for the right drawer, so the content moves left,
                // and positive for the left drawer.
                float moveFactor = (drawerView.getWidth() * slideOffset);
                if (drawerView.equals(mRightDrawer)){
                    content.setTranslationX(-moveFactor);
                } else if (drawerView.equals(mLeftDrawer)){
                    content.setTranslationX(moveFactor);
                }

            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Resets the shift whichever drawer closed, so the content returns to its resting
                // place.
                content.setTranslationX(0);
            }
            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);
                if (drawerView.equals(mRightDrawer)){
                    // A new NavigationFragment replaces the old one on every right-drawer open;
                    // commitAllowingStateLoss avoids the exception a plain commit throws once
                    // state has been saved.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.navigationDrawerContent, new NavigationFragment())
                            .commitAllowingStateLoss();
                }


            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        toggleNav.setOnClickListener(v -> {
            // Opens only when the drawer is closed, so a second tap does not restart the opening.
            if (!drawerLayout.isDrawerOpen(Gravity.RIGHT))
                drawerLayout.openDrawer(Gravity.RIGHT);
        });
        toggleLeftNav.setOnClickListener(view -> {
            if (!drawerLayout.isDrawerOpen(Gravity.LEFT))
                drawerLayout.openDrawer(Gravity.LEFT);
        });

        // On recreation the fragment manager restores these fragments itself, so adding them again
        // is skipped to keep the restored ones.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigationDrawerContent, new NavigationFragment())
                    .replace(R.id.navigationDrawerLeftContent, new NavigationLeftFragment())
                    .replace(mainFrame, new PicArchiveFragment())
                    .commit();
        }

        // Initialize tab state
        mainPageBool = getSupportFragmentManager().findFragmentById(mainFrame) instanceof PicMainPageFragment;
        // Tab styling starts on archive, matching the PicArchiveFragment placed above, and after
        // recreation follows the restored fragment.
        updateTabAppearance();

        mainPageB.setOnClickListener(v -> {
            // Skips when the main page is already selected, so repeated taps do not rebuild the
            // fragment.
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
        // The flag is set before updateTabAppearance because that method reads it to choose the
        // styles.
        mainPageBool = true;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction()
                .replace(mainFrame, new PicMainPageFragment())
                .commit();
    }

    private void showArchive() {
        mainPageBool = false;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction()
                .replace(mainFrame, new PicArchiveFragment())
                .commit();
    }

    private void updateTabAppearance() {
        // The selected tab gets radius_button_back_w with accent text, and the other tab gets
        // radius_button_back_p with white text.
        if (mainPageBool) {
            // Main page is selected
            mainPageB.setBackgroundResource(R.drawable.radius_button_back_w);
            mainPageB.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            archiveB.setBackgroundResource(R.drawable.radius_button_back_p);
            archiveB.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            // Archive is selected
            archiveB.setBackgroundResource(R.drawable.radius_button_back_w);
            archiveB.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            mainPageB.setBackgroundResource(R.drawable.radius_button_back_p);
            mainPageB.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    @Override
    protected void onDestroy() {
        // The null checks let teardown run even if onCreate never reached these assignments.
        if (drawerLayout != null && actionBarDrawerToggle != null) {
            drawerLayout.removeDrawerListener(actionBarDrawerToggle);
        }
        super.onDestroy();
    }
}

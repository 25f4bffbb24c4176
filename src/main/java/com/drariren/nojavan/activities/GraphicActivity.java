/*
 * Hosts the graphics section: two tab buttons switch the graphicContent container between a
 * GraphicArchiveFragment and a GraphicMainPageFragment. The archive is shown first. mainPageBool
 * records which tab is active; it controls the tab colours in updateTabAppearance and makes a
 * click on the active tab do nothing. The drawers work as on the folder screen: the content slides
 * with them, and it snaps back to zero once a drawer closes. The right drawer gets a new
 * NavigationFragment on each open. A "select" extra is kept in selectedCategory, which is set to
 * "" when the extra is absent.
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

import com.drariren.nojavan.Fragments.GraphicArchiveFragment;
import com.drariren.nojavan.Fragments.GraphicMainPageFragment;
import com.drariren.nojavan.Fragments.NavigationFragment;
import com.drariren.nojavan.Fragments.NavigationLeftFragment;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;

public class GraphicActivity extends AppCompatActivity implements closeDrawer {

    LinearLayout mRightDrawer;
    LinearLayout mLeftDrawer;
    ConstraintLayout content;
    ImageView toggleNav;
    ImageView toggleLeftNav;
    public DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Assigned at the start of onCreate; ChangeFont and updateTabAppearance use it.
     */
    Activity context;

    Button mainPageB;
    Button archiveB;

    /**
     * True while the main-page fragment fills mainFrame; showMainPage and showArchive change it
     * before they replace the fragment.
     */
    boolean mainPageBool = false;

    /**
     * Holds the container id R.id.graphicContent that both tab fragments are placed into.
     */
    int mainFrame;
    /**
     * Public, and never null after onCreate, because a missing "select" extra becomes "".
     */
    public String selectedCategory = "";

    @Override
    public void closeDrawer() {
        // The null check makes the call do nothing if the drawer layout was never bound.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphic);
        context = this;
        mainFrame = R.id.graphicContent;

        // Category passed by the caller, if any
        if (getIntent() != null) {
            selectedCategory = getIntent().getStringExtra("select");
            if (selectedCategory == null) {
                selectedCategory = "";
            }
        }

        // Initialize tab buttons
        mainPageB = findViewById(R.id.mainPageGraphic);
        archiveB = findViewById(R.id.graphicArchiveB);

        // Initialize drawer and navigation views used at runtime
        mLeftDrawer = findViewById(R.id.drawerLeft);
        mRightDrawer = findViewById(R.id.drawer);
        toggleNav = findViewById(R.id.toggleNavi);
        toggleLeftNav = findViewById(R.id.leftToggle);
        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);
        
        // Hide the overlay button, if the layout has one
        View overlayView = findViewById(R.id.buttonP);
        // Only hidden if this layout actually contains that view.
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }

        // Show navigation and setup drawer
        toggleLeftNav.setVisibility(View.VISIBLE);
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        
        // Set title from resources
        TextView title = findViewById(R.id.title);
        if (title != null) {
            title.setText(R.string.graphics);
        }
        
        // Apply font
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        
        // Setup drawer toggle
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Example: a 280px drawer at slideOffset 0.25 moves the content 70px, to the left
                // for the right drawer and to the right for the left one.
                float moveFactor = (drawerView.getWidth() * slideOffset);
                if (drawerView.equals(mRightDrawer)) {
                    content.setTranslationX(-moveFactor);
                } else if (drawerView.equals(mLeftDrawer)) {
                    content.setTranslationX(moveFactor);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Once a drawer is fully closed the content goes back to exactly 0.
                content.setTranslationX(0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerView.equals(mRightDrawer)) {
                    // Each time the right drawer opens, a new NavigationFragment replaces the old
                    // one, using a plain commit.
                    getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerContent, new NavigationFragment()).commit();
                }
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Setup drawer open listeners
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
        
        // Add fragments for navigation
        if (savedInstanceState == null) {
            // Add both navigation fragments at once
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.navigationDrawerContent, new NavigationFragment())
                .replace(R.id.navigationDrawerLeftContent, new NavigationLeftFragment())
                .commit();
        }
        
        // The tab colours are set before any fragment is shown, so the archive tab appears
        // selected from the first frame. After recreation they follow the restored fragment.
        mainPageBool = getSupportFragmentManager().findFragmentById(mainFrame) instanceof GraphicMainPageFragment;
        // On a recreation where the main page was showing, the restored fragment is a
        // GraphicMainPageFragment, so mainPageBool becomes true and the main tab is highlighted.
        updateTabAppearance();
        if (savedInstanceState == null) {
            // Like the drawer fragments, the archive is only placed on first creation; after
            // recreation the restored fragment stays.
            getSupportFragmentManager().beginTransaction().replace(mainFrame, new GraphicArchiveFragment()).commit();
        }

        mainPageB.setOnClickListener(v -> {
            // Clicking the tab that is already active does nothing, so its fragment is not
            // rebuilt.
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

    /**
     * The flag is set before updateTabAppearance is called, so the colours match the fragment
     * being swapped in.
     */
    private void showMainPage() {
        mainPageBool = true;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction().replace(mainFrame, new GraphicMainPageFragment()).commit();
    }

    private void showArchive() {
        mainPageBool = false;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction().replace(mainFrame, new GraphicArchiveFragment()).commit();
    }

    /**
     * The active tab gets the _w background with accent text, and the other tab gets the _p
     * background with white text.
     */
    private void updateTabAppearance() {
        if (mainPageBool) {
            mainPageB.setBackgroundResource(R.drawable.radius_button_back_w);
            mainPageB.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            archiveB.setBackgroundResource(R.drawable.radius_button_back_p);
            archiveB.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            archiveB.setBackgroundResource(R.drawable.radius_button_back_w);
            archiveB.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            mainPageB.setBackgroundResource(R.drawable.radius_button_back_p);
            mainPageB.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
    }
    
    @Override
    protected void onDestroy() {
        // Clean up drawer listener
        if (drawerLayout != null && actionBarDrawerToggle != null) {
            drawerLayout.removeDrawerListener(actionBarDrawerToggle);
        }
        super.onDestroy();
    }
    
}

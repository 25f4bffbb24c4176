/*
 * Hosts the texts section: a drawer layout with one navigation drawer on the right and one on the
 * left, plus a content area that swaps between an archive fragment and a main-page fragment.
 * onCreate binds the views and hides the tab buttons. It wires a drawer listener that slides the
 * content along with whichever drawer moves, and on first creation it fills both drawer containers
 * and the content area, the latter with the archive fragment. The mainPageBool field records which
 * fragment is showing; showMainPage and showArchive flip it, restyle the tabs through
 * updateTabAppearance, then replace the fragment. onDestroy unregisters the drawer listener.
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
import com.drariren.nojavan.Fragments.TextArchiveFragment;
import com.drariren.nojavan.Fragments.TextMainPageFragment;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;

public class TextActivity extends AppCompatActivity implements closeDrawer {

    Button mainPageB, archiveB;
    /**
     * Container id for the swapped fragment, set once in onCreate and used by every transaction
     * that touches the content area.
     */
    int mainFrame;
    /**
     * True while the main-page fragment is shown and false for the archive; the tab click handlers
     * and updateTabAppearance both read it.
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
        // Called through the closeDrawer interface and closes only the right drawer; the null
        // check covers a call that arrives before onCreate has assigned the layout.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        context = TextActivity.this;

        mainFrame = R.id.textContent;
        mainPageB = findViewById(R.id.mainPageText);
        archiveB = findViewById(R.id.textArchiveB);
        mLeftDrawer = findViewById(R.id.drawerLeft);
        mRightDrawer = findViewById(R.id.drawer);
        toggleNav = findViewById(R.id.toggleNavi);
        toggleLeftNav = findViewById(R.id.leftToggle);
        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);

        toggleLeftNav.setVisibility(View.VISIBLE);
        // A transparent scrim leaves the content undimmed while a drawer is open, because the
        // content is slid aside instead.
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.texts);

        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        // findViewById returns null when the layout has no view with this id, so the tabs are
        // hidden in one of three ways: the container itself, else a parent view both buttons
        // share, else each button on its own. The click listeners below are still attached to the
        // hidden buttons.
        View tabContainer = findViewById(R.id.buttonP);
        if (tabContainer != null) {
            tabContainer.setVisibility(View.GONE);
        } else if (mainPageB.getParent() == archiveB.getParent() && mainPageB.getParent() instanceof View) {
            ((View) mainPageB.getParent()).setVisibility(View.GONE);
        } else {
            mainPageB.setVisibility(View.GONE);
            archiveB.setVisibility(View.GONE);
        }

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name){

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // slideOffset runs from 0 when closed to 1 when fully open; a 300 px drawer at 0.5
                // gives 150, so the content moves 150 px left for the right drawer and 150 px
                // right for the left one, keeping it against the drawer edge.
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
                // Resets the slide so the content returns to its place whichever drawer closed.
                content.setTranslationX(0);
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerView.equals(mRightDrawer)) {
                    // Each time the right drawer opens, a fresh navigation fragment replaces the
                    // old one. commitAllowingStateLoss avoids the exception commit throws once the
                    // state has been saved.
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

        // Runs only on first creation. After recreation the fragment manager restores the
        // fragments it held, and replacing them here would discard the restored ones.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigationDrawerContent, new NavigationFragment())
                    .replace(R.id.navigationDrawerLeftContent, new NavigationLeftFragment())
                    .replace(mainFrame, new TextArchiveFragment())
                    .commit();
        }

        // Initial tab state
        mainPageBool = getSupportFragmentManager().findFragmentById(mainFrame) instanceof TextMainPageFragment;
        // Match the button styles to the archive fragment added above, or after recreation to the
        // restored one.
        updateTabAppearance();

        // Each tab acts only when it is not already the active one, so repeated taps don't replace
        // a fragment with an identical one.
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
        // The flag is set before updateTabAppearance because that method styles the buttons from
        // it.
        mainPageBool = true;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction()
                .replace(mainFrame, new TextMainPageFragment())
                .commit();
    }

    private void showArchive() {
        mainPageBool = false;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction()
                .replace(mainFrame, new TextArchiveFragment())
                .commit();
    }

    private void updateTabAppearance() {
        // The active tab gets the _w background with accent text, the inactive one the _p
        // background with white text. Both branches set both buttons, so no style from the
        // previous state remains.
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
        // Removes the listener registered in onCreate before teardown; the null checks cover an
        // onCreate that stopped before assigning either field.
        if (drawerLayout != null && actionBarDrawerToggle != null) {
            drawerLayout.removeDrawerListener(actionBarDrawerToggle);
        }
        super.onDestroy();
    }

}

/*
 * Runs the audio screen: a drawer layout whose right drawer holds NavigationFragment and left
 * drawer holds NavigationLeftFragment, plus a main frame that starts on AudioArchiveFragment. The
 * drawer toggle slides the content view sideways to follow whichever drawer moves, and it reloads
 * the right drawer's fragment each time that drawer opens. mainPageBool records whether the main
 * frame holds AudioMainPageFragment. onCreate sets it, the tab listeners read it, and showMainPage
 * and showArchive change it before restyling the tabs and swapping the fragment.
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
import androidx.fragment.app.Fragment;

import com.drariren.nojavan.Fragments.AudioArchiveFragment;
import com.drariren.nojavan.Fragments.AudioMainPageFragment;
import com.drariren.nojavan.Fragments.NavigationFragment;
import com.drariren.nojavan.Fragments.NavigationLeftFragment;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;

public class AudioActivity extends AppCompatActivity implements closeDrawer{
    Activity context;
    int mainFrame;
    /**
     * True only while the main frame holds AudioMainPageFragment; the tab listeners check it so
     * tapping the current tab does not replace its fragment again.
     */
    boolean mainPageBool = false;
    Button mainPageB, archiveB;
    LinearLayout mRightDrawer, mLeftDrawer;
    ImageView toggleNav, toggleLeftNav;
    public DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    ConstraintLayout content;

    /**
     * Closes only the right drawer, the one holding NavigationFragment; the left drawer is left as
     * it is.
     */
    @Override
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        context = this;
        mainFrame = R.id.audioContent;
        mainPageB = findViewById(R.id.mainPageAudio);
        archiveB = findViewById(R.id.audioArchiveB);

        mLeftDrawer = findViewById(R.id.drawerLeft);
        mRightDrawer = findViewById(R.id.drawer);
        toggleNav = findViewById(R.id.toggleNavi);
        toggleLeftNav = findViewById(R.id.leftToggle);
        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);
        toggleLeftNav.setVisibility(View.VISIBLE);
        // With a transparent scrim the content is not dimmed while a drawer is open; the drawer
        // listener below moves the content sideways instead.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.audios);
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        // Hide the tab buttons: their container if present, else their shared parent, else each button
        View buttonP = findViewById(R.id.buttonP);
        if (buttonP != null) {
            buttonP.setVisibility(View.GONE);
        } else if (mainPageB.getParent() == archiveB.getParent() && mainPageB.getParent() instanceof View) {
            ((View)mainPageB.getParent()).setVisibility(View.GONE);
        } else {
            mainPageB.setVisibility(View.GONE);
            archiveB.setVisibility(View.GONE);
        }

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,R.string.app_name, R.string.app_name) {
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The content shifts by the drawer's visible width: a 300 px drawer at offset 0.5
                // gives 150, so the content moves to -150 for the right drawer and to +150 for the
                // left.
                float moveFactor = (drawerView.getWidth() * slideOffset);
                if (drawerView.equals(mRightDrawer)) {
                    content.setTranslationX(-moveFactor);
                } else if (drawerView.equals(mLeftDrawer)) {
                    content.setTranslationX(moveFactor);
                }
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Resets the shift after either drawer closes, so the content returns to its
                // place.
                content.setTranslationX(0);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each opening of the right drawer puts a new NavigationFragment in its container;
                // commitAllowingStateLoss lets this run even after the state has been saved, where
                // commit would throw.
                if (drawerView.equals(mRightDrawer)) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.navigationDrawerContent, new NavigationFragment())
                            .commitAllowingStateLoss();
                }
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        toggleNav.setOnClickListener(view -> {
            if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        toggleLeftNav.setOnClickListener(view -> {
            if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // Runs only on first creation; after a recreation the fragment manager restores the three
        // fragments itself, and adding them again would replace the restored ones.
        if(savedInstanceState == null){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigationDrawerContent , new NavigationFragment())
                    .replace(R.id.navigationDrawerLeftContent , new NavigationLeftFragment())
                    .replace(mainFrame , new AudioArchiveFragment())
                    .commit();
        }

        // commit is asynchronous, so on first creation the archive fragment queued above is not
        // found yet and the flag stays false, which matches it. After a recreation this reads the
        // restored fragment, keeping the tabs in step with what is shown.
        Fragment selectedfragment = getSupportFragmentManager().findFragmentById(mainFrame);
        if (selectedfragment instanceof AudioMainPageFragment) {
            mainPageBool = true;
        } else {
            mainPageBool = false;
        }
        updateTabAppearance();

        // Each tab acts only when the other page is showing, so a second tap on the current tab is
        // ignored.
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


    /**
     * The flag is set before updateTabAppearance, which reads it to pick the styles, and only then
     * is the main frame replaced.
     */
    private void showMainPage() {
        mainPageBool = true;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction().replace(mainFrame, new AudioMainPageFragment()).commit();
    }

    private void showArchive() {
        mainPageBool = false;
        updateTabAppearance();
        getSupportFragmentManager().beginTransaction().replace(mainFrame, new AudioArchiveFragment()).commit();
    }

    /**
     * The selected tab gets the radius_button_back_w background with accent text; the other tab
     * gets radius_button_back_p with white text.
     */
    private void updateTabAppearance() {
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
        // The null checks cover the case where onCreate did not reach the point where these fields
        // are set.
        if (drawerLayout != null && actionBarDrawerToggle != null) {
            drawerLayout.removeDrawerListener(actionBarDrawerToggle);
        }
        super.onDestroy();
    }
}

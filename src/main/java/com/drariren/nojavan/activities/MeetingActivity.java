/*
 * Runs the meeting screen: a content frame that switches between an archive fragment and a
 * main-page fragment, with one drawer on each side. onCreate binds the views and hides the tab
 * buttons' container. It also installs a drawer listener that slides the content away from
 * whichever drawer opens, and on first creation it places both navigation fragments and the
 * archive fragment. mainPageBool records which fragment fills the frame. showMainPage and
 * showArchive set that flag, restyle the tabs through updateTabAppearance, then replace the
 * fragment. closeDrawer serves the closeDrawer interface for the right drawer, and onDestroy
 * detaches the listener.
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

import com.drariren.nojavan.Fragments.MeetingArchiveFragment;
import com.drariren.nojavan.Fragments.MeetingMainPageFragment;
import com.drariren.nojavan.Fragments.NavigationFragment;
import com.drariren.nojavan.Fragments.NavigationLeftFragment;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;

public class MeetingActivity extends AppCompatActivity implements closeDrawer{

    Activity context;
    int mainFrame;

    Button mainPageB;
    Button archiveB;
    /**
     * True while the content frame holds MeetingMainPageFragment and false for the archive.
     * onCreate recomputes it from the fragment actually present, so it stays correct after
     * recreation.
     */
    boolean mainPageBool = false;

    LinearLayout mLeftDrawer;
    LinearLayout mRightDrawer;
    ActionBarDrawerToggle actionBarDrawerToggle;

    ImageView toggleNav;
    ImageView toggleLeftNav;
    public DrawerLayout drawerLayout;

    ConstraintLayout content;

    @Override
    public void closeDrawer() {
        // Guards calls that arrive before onCreate has assigned drawerLayout. Only the right
        // drawer is closed here.
        if (drawerLayout!=null)
            drawerLayout.closeDrawer(Gravity.RIGHT );

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);
        context =this;

        // Container id shared by the initial transaction and both show methods, so each tab switch
        // replaces the same frame.
        mainFrame = R.id.textContent;

        mainPageB = findViewById(R.id.mainPageText);
        archiveB= findViewById(R.id.textArchiveB);

        mLeftDrawer = findViewById(R.id.drawerLeft);
        mRightDrawer = findViewById(R.id.drawer);
        toggleNav = findViewById(R.id.toggleNavi);
        toggleLeftNav = findViewById(R.id.leftToggle);
        drawerLayout = findViewById(R.id.drawerLayout);

        content = findViewById(R.id.content);

        toggleLeftNav.setVisibility(View.VISIBLE);
        // A transparent scrim stops the open drawer from dimming the content, which stays visible
        // as it slides.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        ((TextView)findViewById(R.id.title)).setText(R.string.meeting);
        ChangeFont.setFont(context,getWindow().getDecorView(), "sans.ttf");
        View buttonP = findViewById(R.id.buttonP);

        // The tabs are hidden in one of three ways, tried in order: the buttonP view if the layout
        // has it, otherwise the buttons' common parent when they share one, otherwise each button
        // separately.
        if (buttonP != null) {
            buttonP.setVisibility(View.GONE);
        } else if (mainPageB.getParent()==archiveB.getParent() && mainPageB.getParent() instanceof  View){
            ((View) mainPageB.getParent()).setVisibility(View.GONE);
        }else{
            mainPageB.setVisibility(View.GONE);
            archiveB.setVisibility(View.GONE);
        }


        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, R.string.app_name, R.string.app_name
        ) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                float drawerWidth= drawerView.getWidth();
                // The content moves by the visible width of the drawer. For example, a 300px
                // drawer at slideOffset 0.5 gives 150, so the content shifts 150px left for the
                // right drawer and 150px right for the left one.
                float moveFactor = (drawerWidth * slideOffset);
                if (drawerView.equals(mRightDrawer)) {
                    content.setTranslationX(-moveFactor);
                } else if (drawerView.equals(mLeftDrawer)) {
                    content.setTranslationX(moveFactor);
                }
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Resets the offset once either drawer is fully closed, so no partial translation
                // is left behind.
                content.setTranslationX(0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each opening of the right drawer puts a fresh NavigationFragment into it.
                // commitAllowingStateLoss keeps the commit from throwing if the state has already
                // been saved.
                if (drawerView.equals(mRightDrawer))
                    getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerContent, new NavigationFragment()).commitAllowingStateLoss();
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        toggleNav.setOnClickListener(v -> {

                // Opens the drawer only when it is closed; a tap while it is open does nothing.
                if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }

        });

        toggleLeftNav.setOnClickListener(v -> {

                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }

        });

        // Runs only on first creation, because after recreation the FragmentManager restores the
        // fragments already in these containers.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigationDrawerContent, new NavigationFragment())
                    .replace(R.id.navigationDrawerLeftContent, new NavigationLeftFragment())
                    .replace(mainFrame, new MeetingArchiveFragment())
                    .commit();
        }

        // The archive is the initial tab, matching the fragment placed above. After recreation the
        // tab follows the restored fragment.
        mainPageBool=getSupportFragmentManager().findFragmentById(mainFrame) instanceof MeetingMainPageFragment;
        updateTabAppearance();

        // Both click handlers check the flag, so tapping the tab that is already active does not
        // rebuild its fragment.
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
        // The flag and styling change before the commit. commit only schedules the transaction, so
        // the tabs restyle immediately while the fragment swap follows.
        mainPageBool = true;
        updateTabAppearance();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(mainFrame, new MeetingMainPageFragment())
                .commit();
    }

    private void showArchive() {
        mainPageBool = false;
        updateTabAppearance();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(mainFrame, new MeetingArchiveFragment())
                .commit();
    }

    private void updateTabAppearance() {
        // The active tab gets the _w background with accent text, and the other tab gets the _p
        // background with white text.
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
    protected void onDestroy()
    {
        // The null checks cover an onCreate that stopped before either field was set.
        if (drawerLayout != null && actionBarDrawerToggle != null) {
            drawerLayout.removeDrawerListener(actionBarDrawerToggle);
        }
        super.onDestroy();
    }
}

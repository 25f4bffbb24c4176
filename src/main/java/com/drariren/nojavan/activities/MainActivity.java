/*
 * Runs the app's main screen: four bottom tabs that swap fragments in R.id.mainFrame, a right and
 * a left slide-out drawer, and a help overlay. The shared field selectedTab records the current
 * tab; checkSelectedTab redraws the tab icons from it, and onBackPressed branches on it. On
 * launches where the help screen has already been viewed, onCreate starts AppTypeTask, which
 * fetches app data off the main thread. Its onPostExecute then saves the read and write API
 * endpoints and shows, in priority order, a forced-update dialog, a server message dialog or an ad
 * dialog. The views are looked up in onCreate before checkSelectedTab is first called, because
 * that method uses them.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drariren.nojavan.Fragments.GroupsFragment;
import com.drariren.nojavan.Fragments.HelpFragment;
import com.drariren.nojavan.Fragments.HomeFragment;
import com.drariren.nojavan.Fragments.MeFragment;
import com.drariren.nojavan.Fragments.NavigationFragment;
import com.drariren.nojavan.Fragments.NavigationLeftFragment;
import com.drariren.nojavan.Fragments.OtherFragment;
import com.drariren.nojavan.Interfaces.closeDrawer;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

/**
 * Implements the closeDrawer interface so that code holding this activity through that type can
 * shut whichever drawer is open.
 */
public class MainActivity extends AppCompatActivity implements closeDrawer {

    /**
     * Codes 0 to 6 that getViewType maps server type strings to; the ad click handler compares
     * against them to pick which activity to launch.
     */
    public static int VIDEO_TYPE = 0;
    public static int AUDIO_TYPE = 1;
    public static int GRAPHIC_TYPE = 2;
    public static int PIC_TYPE = 3;
    public static int TEXT_TYPE = 4;
    public static int Folder_TYPE = 5;
    public static int Meeting_TYPE = 6;
    public DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    ConstraintLayout content;
    Activity context;
    String adsPic;
    String urlType;
    String adsUrl;
    ImageView homeT;
    ImageView otherT;
    ImageView treasureT;
    ImageView meT;
    FrameLayout helpFrame;

    LinearLayout mLeftDrawer;
    LinearLayout mRightDrawer;

    ImageView toggleNav;
    ImageView toggleLeftNav;

    /**
     * Tab indices stored in selectedTab; checkSelectedTab and onBackPressed both branch on them.
     */
    final int HOME_TAB = 0;
    final int OTHER_TAB = 1;
    final int TREASURE_TAB = 2;
    final int ME_TAB = 3;

    int selectedTab = HOME_TAB;

    /**
     * Counts back presses on the home tab within one 2.5 second window; a second press inside the
     * window exits the activity.
     */
    int backPressCount = 0;

    @Override
    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onBackPressed() {
        // While either drawer is open, back only closes the drawers and does no tab navigation or
        // exit counting.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT) || drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            if (selectedTab == HOME_TAB) {
                // Example: the first press makes the count 1, so a toast appears and a timer
                // starts. A second press within 2500 ms makes it 2 and exits. If the timer
                // finishes first, the count returns to 0 and the next press starts over.
                backPressCount++;
                if (backPressCount < 2) {
                    MyToast.createText(MainActivity.this, "برای خروج دکمه بازگشت را مجددا فشار دهید.", Toast.LENGTH_SHORT);
                    // Runs 2500 ms in total with 100 ms ticks; the ticks are ignored and only
                    // onFinish, which resets the counter, matters.
                    new CountDownTimer(2500, 100) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            backPressCount = 0;
                        }
                    }.start();
                } else {
                    super.onBackPressed();
                    finish();
                }
            } else {
                // On any tab other than home, back returns to the home tab instead of leaving the
                // app.
                selectedTab = HOME_TAB;
                checkSelectedTab();
                getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new HomeFragment(), null).commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Applies the custom font to the whole window's view tree once the layout is inflated.
        ChangeFont.setFont(MainActivity.this, getWindow().getDecorView(), "sans.ttf");

        context = this;
        homeT = findViewById(R.id.home);
        otherT = findViewById(R.id.other);
        treasureT = findViewById(R.id.treasure);
        meT = findViewById(R.id.me);
        helpFrame = findViewById(R.id.helpFrame);
        // When help has been viewed, the help frame is hidden and the app data request runs.
        // Otherwise HelpFragment is shown and no request is made, so the update, message and ad
        // checks only happen on a later launch. clearHelp hides the frame but does not start the
        // request.
        if (SessionManager.isViewHelp()) {
            helpFrame.setVisibility(View.GONE);
            ConnectToNet con = new ConnectToNet();
            // The account id and password are passed as the request's parameters, in that order.
            con.setMethod("getAppData", true, true);
            con.setParametrs(SessionManager.getAccountId(true));
            con.setParametrs(SessionManager.getPass(true));
            AppTypeTask task = new AppTypeTask();
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, con);
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.helpFrame, new HelpFragment()).commitAllowingStateLoss();
        }
        mLeftDrawer = findViewById(R.id.drawerLeft);
        mRightDrawer = findViewById(R.id.drawer);
        toggleNav = findViewById(R.id.toggleNavi);
        toggleLeftNav = findViewById(R.id.leftToggle);
        toggleLeftNav.setVisibility(View.VISIBLE);
        drawerLayout = findViewById(R.id.drawerLayout);
        // A transparent scrim keeps the content from being dimmed; onDrawerSlide below shifts the
        // content sideways instead.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        content = findViewById(R.id.content);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerSlide(View drawer, float slideOffset) {
                super.onDrawerSlide(drawer, slideOffset);
                // Example: with a drawer 300 px wide at slideOffset 0.5, moveFactor is 150. The
                // right drawer moves the content to -150, pushing it left, and the left drawer
                // moves it to +150.
                float moveFactor = (drawer.getWidth() * slideOffset);
                if (drawer.equals(mRightDrawer)) {
                    content.setTranslationX(-moveFactor);
                } else {
                    content.setTranslationX(+moveFactor);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each time the right drawer opens, its NavigationFragment is replaced with a new
                // instance, so its content is rebuilt on every opening, not only once at startup.
                if (drawerView.equals(mRightDrawer)) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerContent, new NavigationFragment(), null).commitAllowingStateLoss();
                }
            }
        };

        // Registering the toggle as a listener is what makes the slide and open callbacks above
        // fire.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        toggleNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the drawer only if it is closed, so repeated taps do nothing.
                if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        toggleLeftNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        // The left drawer's fragment is installed only once, here; unlike the right drawer, it is
        // not replaced when the drawer opens.
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerLeftContent, new NavigationLeftFragment(), null).commitAllowingStateLoss();

        // Draws the icons for the initial HOME_TAB before the home fragment is installed.
        checkSelectedTab();
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new HomeFragment(), null).commitAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawerContent, new NavigationFragment(), null).commitAllowingStateLoss();

        // Each tab listener follows the same three steps: set selectedTab, redraw the icons, then
        // replace mainFrame with a new fragment instance. commitAllowingStateLoss lets the commit
        // go ahead even after the state has been saved, at the cost of the change not surviving a
        // state restore.
        homeT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = HOME_TAB;
                checkSelectedTab();
                getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new HomeFragment(), null).commitAllowingStateLoss();
            }
        });

        otherT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = OTHER_TAB;
                checkSelectedTab();
                getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new OtherFragment(), null).commitAllowingStateLoss();
            }
        });

        treasureT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = TREASURE_TAB;
                checkSelectedTab();
                // The treasure tab shows GroupsFragment.
                getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new GroupsFragment(), null).commitAllowingStateLoss();
            }
        });

        meT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = ME_TAB;
                checkSelectedTab();
                getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new MeFragment(), null).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Public entry points that let other code switch tabs exactly as tapping the bottom icons
     * does.
     */
    public void selectOtherFragment() {
        selectedTab = OTHER_TAB;
        checkSelectedTab();
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new OtherFragment(), null).commitAllowingStateLoss();
    }

    /**
     * Maps to TREASURE_TAB and GroupsFragment, the same pair the treasure icon uses.
     */
    public void selectSpecialFragment() {
        selectedTab = TREASURE_TAB;
        checkSelectedTab();
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new GroupsFragment(), null).commitAllowingStateLoss();
    }

    public void selectMeFragment() {
        selectedTab = ME_TAB;
        checkSelectedTab();
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFrame, new MeFragment(), null).commitAllowingStateLoss();
    }

    /**
     * Any string not listed returns 100, which matches none of the codes 0 to 6. For example,
     * "link" gives 100, so the ad click handler falls through to opening adsUrl as a URI.
     */
    int getViewType(String type) {
        int viewType = 100;
        switch (type) {
            case "video":
                viewType = VIDEO_TYPE;
                break;
            case "audio":
                viewType = AUDIO_TYPE;
                break;
            case "pic":
                viewType = PIC_TYPE;
                break;
            case "text":
                viewType = TEXT_TYPE;
                break;
            case "folder":
                viewType = Folder_TYPE;
                break;
            case "meeting":
                viewType = Meeting_TYPE;
                break;
            case "graphic":
                viewType = GRAPHIC_TYPE;
                break;
        }
        return viewType;
    }

    private void checkSelectedTab() {
        // The header image imageView4 shows the plus icon only on the other tab and the logo on
        // every other tab.
        if (selectedTab == OTHER_TAB) {
            ((ImageView) findViewById(R.id.imageView4)).setImageResource(R.drawable.ic_plus_we);
        } else {
            ((ImageView) findViewById(R.id.imageView4)).setImageResource(R.drawable.ic_nojavan_logo);
        }
        // Exactly one icon gets its selected drawable. A selectedTab outside 0 to 3 would leave
        // the bottom icons unchanged.
        if (selectedTab == HOME_TAB) {
            homeT.setImageResource(R.drawable.ic_home_select);
            otherT.setImageResource(R.drawable.ic_other);
            treasureT.setImageResource(R.drawable.ic_group);
            meT.setImageResource(R.drawable.ic_me);
        } else if (selectedTab == OTHER_TAB) {
            homeT.setImageResource(R.drawable.ic_home);
            otherT.setImageResource(R.drawable.ic_other_select);
            treasureT.setImageResource(R.drawable.ic_group);
            meT.setImageResource(R.drawable.ic_me);
        } else if (selectedTab == TREASURE_TAB) {
            homeT.setImageResource(R.drawable.ic_home);
            otherT.setImageResource(R.drawable.ic_other);
            treasureT.setImageResource(R.drawable.ic_group_select);
            meT.setImageResource(R.drawable.ic_me);
        } else if (selectedTab == ME_TAB) {
            homeT.setImageResource(R.drawable.ic_home);
            otherT.setImageResource(R.drawable.ic_other);
            treasureT.setImageResource(R.drawable.ic_group);
            meT.setImageResource(R.drawable.ic_me_select);
        }
    }


    /**
     * Removes the help overlay's views and hides the frame; it does not start the app data request
     * that onCreate skipped.
     */
    public void clearHelp() {
        helpFrame.removeAllViews();
        helpFrame.setVisibility(View.GONE);
    }

    /**
     * doInBackground runs the blocking getResult off the main thread, and onPostExecute parses the
     * response on the main thread. A malformed response or any missing key throws, ending in the
     * catch block's exit dialog.
     */
    private class AppTypeTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... params) {
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {

            try {
                JSONObject jO = new JSONObject(s);
                String readApi = jO.getString("readApi");
                String writeApi = jO.getString("writeApi");
                // The endpoints are saved before the version check, so they are stored even when
                // the update dialog follows.
                SessionManager.setReadApi(readApi);
                SessionManager.setWriteApi(writeApi);
                // Example: a min of 60 triggers the update dialog, while a min of 59 or lower
                // moves on to the message check.
                long receivedVer = jO.getLong("min");
                // Server requires a newer build than 59
                if (59L < receivedVer) {
                    // The update dialog has no title and ignores outside taps. Backing out or
                    // pressing cancel finishes the activity, while update opens the server address
                    // plus "/app" in a browser without dismissing the dialog.
                    Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_update);
                    ChangeFont.setFont(context, dialog.getWindow().getDecorView(), "sans.ttf");
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            context.finish();
                        }
                    });
                    final TextView text = dialog.findViewById(R.id.text);
                    text.setText(getString(R.string.plzUpdate));
                    Button update = dialog.findViewById(R.id.update);
                    update.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent openWebPageForUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse(Variables.getServerAddress() + "/app"));
                            startActivity(openWebPageForUpdate);
                        }
                    });
                    Button cancel = dialog.findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            context.finish();
                        }
                    });

                    dialog.show();
                } else {
                    // A non-empty message reuses the update layout with the update button hidden
                    // and cancel relabelled, so every way out closes the activity. An empty
                    // message moves on to the ad check.
                    final String msg = jO.getString("message");
                    if (!msg.equals("")) {
                        Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_update);
                        ChangeFont.setFont(context, dialog.getWindow().getDecorView(), "sans.ttf");
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                context.finish();
                            }
                        });
                        final TextView text = dialog.findViewById(R.id.text);
                        text.setText(msg);
                        Button update = dialog.findViewById(R.id.update);
                        update.setVisibility(View.GONE);

                        Button cancel = dialog.findViewById(R.id.cancel);
                        cancel.setText(getString(R.string.exite));
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                context.finish();
                            }
                        });

                        dialog.show();
                    } else {
                        // An ad is shown only when adsPicUrl is non-empty and adsPicFeId differs
                        // from SessionManager.getLastAdsFeId().
                        String adsPic = jO.getString("adsPicUrl");
                        if (!adsPic.equals("")){
                            if (SessionManager.getLastAdsFeId() != jO.getLong("adsPicFeId")){
                                adsPic = jO.getString("adsPicUrl");
                                Dialog dialog = new Dialog(context);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_ads);
                                // A relative path is prefixed with the server address, so
                                // "/img/a.jpg" becomes the server address followed by
                                // "/img/a.jpg". Full http or https URLs are used as given.
                                if (!adsPic.startsWith("http://") && !adsPic.startsWith("https://")) {
                                    adsPic = Variables.getServerAddress() + adsPic;
                                }
                                ShowLog.show(" adsPicUrl ---> ", adsPic);
                                // The image cache is keyed by adsPicFeId. On a hit, the cached
                                // file is loaded; otherwise the URL is loaded and the image is
                                // cached after the dialog is shown.
                                if (ImageCaching.isCached(jO.getString("adsPicFeId"))) {
                                    Picasso.with(context).load(ImageCaching.getImageFile(jO.getString("adsPicFeId"))).into((ImageView) dialog.findViewById(R.id.adsPic));
                                    dialog.show();
                                } else {
                                    Picasso.with(context).load(adsPic).into((ImageView) dialog.findViewById(R.id.adsPic));
                                    dialog.show();
                                    new ImageCaching().cacheImage(adsPic, jO.getString("adsPicFeId"));
                                }
                                // The type and target are copied into final locals so the click
                                // listener can capture them.
                                final String type = jO.getString("adsType");
                                final String id = jO.getString("adsUrl");
                                (dialog.findViewById(R.id.adsPic)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Video and audio targets get the id as the "contentId"
                                        // extra, the other content types as "id". An unrecognised
                                        // type treats adsUrl as a URI for ACTION_VIEW.
                                        if (getViewType(type) == VIDEO_TYPE) {
                                            Intent i = new Intent(context, VideoPlayerActivity.class);
                                            i.putExtra("contentId", id);
                                            context.startActivity(i);
                                        } else if (getViewType(type) == AUDIO_TYPE) {
                                            Intent i = new Intent(context, AudioPlayerActivity.class);
                                            i.putExtra("contentId", id);
                                            context.startActivity(i);
                                        } else if (getViewType(type) == TEXT_TYPE) {
                                            Intent i = new Intent(context, TextContentViewActivity.class);
                                            i.putExtra("id", id);
                                            context.startActivity(i);
                                        } else if (getViewType(type) == Meeting_TYPE) {
                                            Intent i = new Intent(context, MeetingContentViewActivity.class);
                                            i.putExtra("id", id);
                                            context.startActivity(i);
                                        } else if (getViewType(type) == PIC_TYPE) {
                                            Intent i = new Intent(context, PicContentViewActivity.class);
                                            i.putExtra("id", id);
                                            context.startActivity(i);
                                        } else if (getViewType(type) == GRAPHIC_TYPE) {
                                            Intent i = new Intent(context, GraphicContentViewActivity.class);
                                            i.putExtra("id", id);
                                            context.startActivity(i);
                                        } else if (getViewType(type) == Folder_TYPE) {
                                            Intent i = new Intent(context, FolderContentActivity.class);
                                            i.putExtra("id", id);
                                            context.startActivity(i);
                                        } else {
                                            Intent openAdPage = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
                                            startActivity(openAdPage);
                                        }
                                        // Dismisses the ad dialog after launching, whichever
                                        // branch ran.
                                        dialog.dismiss();
                                    }
                                });
                                // Records the shown ad's id in the "session" preferences under
                                // "adsFeId".
                                SharedPreferences preferences = getSharedPreferences("session", MODE_PRIVATE);
                                preferences.edit().putString("adsFeId", jO.getString("adsPicFeId")).apply();
                            }

                        }

                    }
                }
            } catch (Exception e) {
                // Any parse or network-result failure is logged and then leads to a non-cancelable
                // alert whose only button finishes the activity.
                ShowLog.show("ReadMahfelJSONFeedTask", "error : " + e);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("خطا در ارتباط با سرور").setPositiveButton(context.getString(R.string.exite), dialogClickListener)
                        .setCancelable(false)
                        .show();
            }

        }
    }
}

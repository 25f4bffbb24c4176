/*
 * Exercises both navigation drawers of MainActivity. Each right-drawer row must start its screen,
 * share, show its dialog, clear the image cache or sign out. Each left-drawer shortcut must start
 * its activity. Rows are found by their visible text rather than by id, through the recursive find
 * and the parent-climbing tap, and the launched screen is read from Screens.nextStarted. The
 * w360dp-h800dp qualifier gives every test the same screen size.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.activities.AudioActivity;
import com.drariren.nojavan.activities.EditProfileActivity;
import com.drariren.nojavan.activities.FolderActivity;
import com.drariren.nojavan.activities.GraphicActivity;
import com.drariren.nojavan.activities.HelpActivity;
import com.drariren.nojavan.activities.LoginActivity;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.MeetingActivity;
import com.drariren.nojavan.activities.MyMessagesActivity;
import com.drariren.nojavan.activities.PicActivity;
import com.drariren.nojavan.activities.PublicCommentActivity;
import com.drariren.nojavan.activities.SearchActivity;
import com.drariren.nojavan.activities.SendTicketActivity;
import com.drariren.nojavan.activities.TextActivity;
import com.drariren.nojavan.activities.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** J9 right drawer (NavigationFragment) and J10 left drawer (NavigationLeftFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class NavigationDrawersTest {

    /**
     * Starts the fake server before building the activity; callers set the signed-in state before
     * calling this.
     */
    static MainActivity main() {
        Screens.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idleFor(200);
        return main;
    }

    /** Opens a drawer with its toolbar toggle and returns it. */
    static View open(MainActivity main, int toggle, int drawer) {
        // Callers reopen the drawer for every row, because each tap closes it. frames(main, 600)
        // runs before the drawer view is returned.
        main.findViewById(toggle).performClick();
        Screens.frames(main, 600);
        return main.findViewById(drawer);
    }

    /** Taps the row showing the text. */
    static void tap(View in, String text) {
        // find returns the TextView itself, which often has no listener, so the loop climbs
        // parents until one has. If no view holds the text, v is null and the call throws
        // NullPointerException.
        View v = find(in, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * the argument. A partial match is never returned, and when the text appears twice only the
     * earlier one is. Returns null when nothing matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String started() {
        return Screens.nextStarted().getComponent().getClassName();
    }

    /** The latest shown dialog holding the view. */
    static Dialog dialogWith(int id) {
        // Scans from the newest shown dialog backwards, so when the same layout was shown more
        // than once the latest instance is used. Throws AssertionError if no shown dialog holds
        // the id.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void eachRightDrawerItemDoesItsJob() throws Exception {
        Screens.signedIn(true);
        MainActivity main = main();
        DrawerLayout drawers = main.findViewById(R.id.drawerLayout);
        View drawer = open(main, R.id.toggleNavi, R.id.drawer);
        assertTrue(Screens.text(drawer).contains("علی رضایی"));
        // Tapping the header that shows the signed-in name opens the profile editor.
        drawer.findViewById(R.id.nav_header).performClick();
        assertEquals(EditProfileActivity.class.getName(), started());

        // items and screens are parallel arrays. Each row must start its activity and leave the
        // right drawer closed.
        String[] items = {"پیام‌های من", "علاقه‌مندی‌ها", "راهنما", "پشتیبانی"};
        Class<?>[] screens = {MyMessagesActivity.class, SearchActivity.class, HelpActivity.class, SendTicketActivity.class};
        for (int i = 0; i < items.length; i++) {
            tap(open(main, R.id.toggleNavi, R.id.drawer), items[i]);
            Screens.frames(main, 600);
            assertEquals(screens[i].getName(), started());
            assertFalse(drawers.isDrawerOpen(Gravity.RIGHT));
        }

        tap(open(main, R.id.toggleNavi, R.id.drawer), "معرفی به دوستان");
        // Sharing goes through a chooser, so the real share intent is the chooser's EXTRA_INTENT.
        // Its text must end with the server_address string resource.
        Intent chooser = Screens.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getString(R.string.server_address)));

        tap(open(main, R.id.toggleNavi, R.id.drawer), "تنظیمات اعلان‌ها");
        // The notification-settings dialog is picked out by its save button, and pressing save
        // must dismiss it.
        Dialog settings = dialogWith(R.id.save);
        assertTrue(settings.isShowing());
        settings.findViewById(R.id.save).performClick();
        assertFalse(settings.isShowing());

        // Writes a 5,000,000-byte 7.jpg into the image cache directory, so the dialog's size line
        // must match "5." plus one digit and " MB". Accepting the dialog must delete that file.
        File cached = new File(ImageCaching.cacheDirectory, "7.jpg");
        Files.write(cached.toPath(), new byte[5_000_000]);
        tap(open(main, R.id.toggleNavi, R.id.drawer), "پاک کردن حافظه موقت");
        Dialog cache = dialogWith(R.id.accept);
        String size = ((TextView) cache.findViewById(R.id.cacheSize)).getText().toString();
        assertTrue(size, size.matches("حجم حافظه موقت: 5\\.\\d MB"));
        cache.findViewById(R.id.accept).performClick();
        assertFalse(cached.exists());
        assertFalse(cache.isShowing());

        // Signing out must start LoginActivity, set the stored account id to "00" and finish the
        // main activity.
        tap(open(main, R.id.toggleNavi, R.id.drawer), "خروج از حساب");
        assertEquals(LoginActivity.class.getName(), started());
        assertEquals("00", SessionManager.getAccountId(true));
        assertTrue(main.isFinishing());
    }

    @Test
    public void anIncompleteProfileGetsTheCompleteProfileHeader() {
        Screens.signedIn(true);
        // Blanks the stored name in the "session" preferences after signedIn. The header must then
        // show its complete-profile prompt instead of the name, and tapping it must still open the
        // profile editor.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit().putString("name", "").commit();
        MainActivity main = main();
        View drawer = open(main, R.id.toggleNavi, R.id.drawer);
        String header = Screens.text(drawer.findViewById(R.id.nav_header));
        assertTrue(header, header.contains("تکمیل پروفایل"));
        assertFalse(header.contains("رضایی"));
        drawer.findViewById(R.id.nav_header).performClick();
        assertEquals(EditProfileActivity.class.getName(), started());
    }

    @Test
    public void eachLeftDrawerShortcutOpensItsScreen() {
        Screens.signedIn(true);
        MainActivity main = main();
        // The last two names come from string resources rather than literals. names and screens
        // are parallel, and the name is passed as the assertion message, so a failure names the
        // broken shortcut.
        String[] names = {"دیدار", "پرونده", "قاب", "دیدنی", "خواندنی", "تماشایی", "شنیدنی",
                main.getString(R.string.search), main.getString(R.string.comment)};
        Class<?>[] screens = {MeetingActivity.class, FolderActivity.class, PicActivity.class, GraphicActivity.class,
                TextActivity.class, VideoActivity.class, AudioActivity.class, SearchActivity.class, PublicCommentActivity.class};
        for (int i = 0; i < names.length; i++) {
            tap(open(main, R.id.leftToggle, R.id.drawerLeft), names[i]);
            assertEquals(names[i], screens[i].getName(), started());
        }
    }
}

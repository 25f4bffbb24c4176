/*
 * Robolectric tests, run against the stub server, for ContentButtonFragment, the bar of rate,
 * favourite, share and download buttons inside the content viewers. Most tests open a viewer on an
 * item through viewer(), which waits until the bar's rate button exists. They then click a button
 * and check the bar's drawables and toasts, together with what the server or the tracking
 * preferences hold afterwards. resId() tells which drawable resource an ImageView was set from,
 * and shares() reads the local per-item share counter. Two further tests cover the fragment added
 * without its json argument and a rate sent with no session.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.nojavan.Fragments.ContentButtonFragment;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J27-J30: the rate, favourite, share and download bar (ContentButtonFragment) inside a viewer. */
@RunWith(RobolectricTestRunner.class)
public class ContentButtonTest {

    @Before
    public void setUp() {
        Screens.server();
    }

    @Test
    public void aRateSendsTheFaceAndShowsTheNewAverage() throws Exception {
        // With this earlier rate of 2, account 1's laughing face, worth 5, gives the average (2 +
        // 5) / 2 = 3.5 expected below.
        Screens.serverGet("ws/rateContent/Mg==/NTY3OA==/104/2"); // account 2 has rated the text 2
        Screens.signIn(1, "09120000001", "1234");
        Activity a = viewer(TextContentViewActivity.class, "104");
        a.findViewById(R.id.rateB).performClick();
        Dialog faces = ShadowDialog.getLatestDialog();
        assertTrue(faces.isShowing());
        faces.findViewById(R.id.laughingFace).performClick();
        TextView rateT = a.findViewById(R.id.rateT);
        assertTrue(Screens.waitFor(() -> rateT.getText().toString().equals("3.5")));
        assertEquals(a.getString(R.string.reteAdded), Screens.toast());
        // After rating, the rate button switches to the ic_poker_face_g drawable.
        assertEquals(R.drawable.ic_poker_face_g, resId(a.findViewById(R.id.rateB)));
        // The faces dialog closes on a successful rate. In the refused-rate test below it stays
        // open.
        assertFalse(faces.isShowing());
    }

    @Test
    public void favouriteTogglesOnAndOff() throws Exception {
        Screens.signIn(1, "09120000001", "1234");
        Activity a = viewer(TextContentViewActivity.class, "104");
        ImageView fav = a.findViewById(R.id.addToFav);
        fav.performClick();
        assertTrue(Screens.waitFor(() -> resId(fav) == R.drawable.ic_fav_button_e));
        assertEquals(a.getString(R.string.favOk), Screens.toast());
        // The server's favourites list must now contain the quoted id, which proves the toggle
        // reached the server and did not only change the icon.
        assertTrue(Screens.serverGet("api/getFavContent/MQ==/MTIzNA==").contains("\"104\""));

        // A second click undoes it: the icon reverts and the id leaves the server list.
        fav.performClick();
        assertTrue(Screens.waitFor(() -> resId(fav) == R.drawable.ic_fav_button));
        assertFalse(Screens.serverGet("api/getFavContent/MQ==/MTIzNA==").contains("\"104\""));
    }

    @Test
    public void shareOffersTheTextWithTheLinkThenTracksTheShare() throws Exception {
        Screens.signIn(1, "09120000001", "1234");
        Activity a = viewer(TextContentViewActivity.class, "104");
        a.findViewById(R.id.shareB).performClick();
        Intent chooser = Screens.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text carries the item's title and a link built from the server address and
        // the item id.
        assertTrue(text, text.contains("درباره کتاب خوانی") && text.contains("http://127.0.0.1:8089/showContent?text&ctyu=104"));
        // The counter stays at 0 while the chooser is open, so only a share that returns is
        // counted.
        assertEquals(0, shares("104"));

        // Returning RESULT_OK for the chooser is what raises share_104 in the tracking
        // preferences.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        Screens.idleFor(100);
        assertEquals(1, shares("104"));
    }

    @Test
    public void eachQualityOpensItsFile() {
        Screens.signIn(1, "09120000001", "1234");
        Activity a = viewer(GraphicContentViewActivity.class, "106");
        a.findViewById(R.id.download).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(View.VISIBLE, d.findViewById(R.id.lowQ).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.medQ).getVisibility());
        // Item 106 offers low and medium quality only, so the high button is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.highQ).getVisibility());

        // Each pass opens the dialog again through the download button.
        for (int q : new int[]{R.id.lowQ, R.id.medQ}) {
            a.findViewById(R.id.download).performClick();
            // The intent started by the download click is taken and ignored, so the next call
            // returns the intent of the quality click.
            Screens.nextStarted();
            d.findViewById(q).performClick();
            Intent view = Screens.nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Both qualities open the same file for this item.
            assertEquals("http://127.0.0.1:8089/files/pic_purple.jpg", view.getDataString());
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void withoutItsJsonArgumentTheBarOpensADownloadChoiceWithNoQuality() {
        // Only id, title and type are given, with no json. The fragment sits in a bare
        // AppCompatActivity rather than in a viewer.
        Bundle args = new Bundle();
        args.putString("id", "106");
        args.putString("title", "پوستر هفته");
        args.putString("type", "graphic");
        ContentButtonFragment bar = new ContentButtonFragment();
        bar.setArguments(args);
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bar).commitNow();
        a.findViewById(R.id.download).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // With no quality data, every quality button is hidden.
        for (int q : new int[]{R.id.lowQ, R.id.medQ, R.id.highQ})
            assertEquals(View.GONE, d.findViewById(q).getVisibility());
    }

    @Test
    public void withoutASessionARateIsRefused() {
        // There is no signIn here, so the rate goes out without a session.
        Activity a = viewer(TextContentViewActivity.class, "104");
        TextView rateT = a.findViewById(R.id.rateT);
        String before = rateT.getText().toString();
        a.findViewById(R.id.rateB).performClick();
        Dialog faces = ShadowDialog.getLatestDialog();
        faces.findViewById(R.id.happyFace).performClick();
        assertTrue(Screens.waitFor(() -> a.getString(R.string.serverError).equals(Screens.toast())));
        assertEquals(before, rateT.getText().toString());
        // Both the average and the faces dialog stay as they were, leaving room for another try.
        assertTrue(faces.isShowing());
    }

    /** Opens a viewer on an item and waits for its button bar. */
    static Activity viewer(Class<? extends Activity> c, String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("id", id);
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        // rateB exists only once the bar fragment has been added, and the 500 ms idle lets the
        // viewer finish binding.
        assertTrue(Screens.waitFor(() -> a.findViewById(R.id.rateB) != null));
        Screens.idleFor(500);
        return a;
    }

    private static int resId(ImageView v) {
        // Returns 0 when no drawable is set, otherwise the resource id Robolectric recorded for
        // the drawable.
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static int shares(String id) {
        // Reads the item's share counter from the tracking preferences, 0 if the item was never
        // shared.
        return RuntimeEnvironment.getApplication().getSharedPreferences("tracking", 0).getInt("share_" + id, 0);
    }
}

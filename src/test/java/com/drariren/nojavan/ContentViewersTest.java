/*
 * Robolectric tests, run against the stub server with a session written straight into the session
 * preferences, for the six content viewers (video, audio, text, picture set, graphic, meeting) and
 * the picture zoom. Each viewer is launched with the extra key its callers use. open() builds a
 * viewer and waits for both the bar fragment in ratingFrame and a non-empty title. lead() returns
 * the HTML loaded into the lead WebView. tap() clicks a view inside a list row and returns the
 * started intent, and assertOpens() checks that intent's target class and extra. The media tests
 * give Robolectric's ShadowMediaPlayer the file's length by hand, and the zoom tests check the
 * file saved in ImageCaching.saveDirectory.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.drariren.nojavan.activities.MeetingContentViewActivity;
import com.drariren.nojavan.activities.PicContentViewActivity;
import com.drariren.nojavan.activities.PicZoomViewActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.server.StubServer;

/** J20-J26: the six content viewers and the picture zoom, each opened with the extras its callers send. */
@RunWith(RobolectricTestRunner.class)
public class ContentViewersTest {
    static final String SRV = "http://127.0.0.1:8089";

    @Before
    public void loggedIn() {
        Screens.server();
        // The session is written directly rather than through a sign-in screen. commit() stores it
        // before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("id", "MQ==").putString("pass", "MTIzNA==").putString("phone", "MDkxMjAwMDAwMDE=").commit();
    }

    static <T extends androidx.fragment.app.FragmentActivity> T open(Class<T> c, String key, String id) {
        // Puts the item id under the given key, which differs by viewer: contentId for the two
        // players and id for the others.
        return open(Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, id)));
    }

    static <T extends androidx.fragment.app.FragmentActivity> T open(ActivityController<T> c) {
        T a = c.setup().get();
        // Waiting on both the rating fragment and a non-empty title ties the return to the item's
        // reply having been applied.
        assertTrue(Screens.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.ratingFrame) != null
                && ((TextView) a.findViewById(R.id.title)).getText().length() > 0));
        return a;
    }

    static String lead(Activity a) {
        WebView w = a.findViewById(R.id.lead);
        // The lead HTML must be loaded with the server as base URL, so relative links in it
        // resolve against the server.
        assertEquals(SRV, shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** Clicks the view with the given id inside row n of a list and returns the activity it started. */
    static Intent tap(Activity a, int list, int n, int view) {
        RecyclerView r = a.findViewById(list);
        // getChildAt counts only rows that are laid out, so n must be a row already on screen.
        r.getChildAt(n).findViewById(view).performClick();
        return Screens.nextStarted();
    }

    static void assertOpens(Intent i, Class<?> c, String key, String value) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        assertEquals(value, i.getStringExtra(key));
    }

    @Test
    public void videoPlaysTheFileOfTheItem() throws Exception {
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("contentId", "101"));
        VideoPlayerActivity a = open(c);
        VideoView player = a.findViewById(R.id.player);
        // The video URI is the server address joined to the item's file path, and the details
        // scroll view stays hidden while the video plays.
        assertEquals(SRV + "/files/video.mp4", shadowOf(player).getVideoURIString());
        assertEquals(View.GONE, a.findViewById(R.id.scrollView).getVisibility());
        // Robolectric's VideoView never prepares a stream: report it prepared as the platform would.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRV + "/files/video.mp4"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // This prepared player is handed to the view's own prepared listener, which must start it,
        // as isPlaying then shows.
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(shadowOf(player).getVideoURIString());
        mp.prepare();
        shadowOf(player).getOnPreparedListener().onPrepared(mp);
        Screens.idleFor(100);
        assertTrue(mp.isPlaying());
        assertTrue(Screens.text(a).contains("مستند طبیعت"));
        assertTrue(lead(a).contains("سفری کوتاه به جنگل."));
        // In portrait the rating bar is visible under the player.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ratingFrame).getVisibility());

        // «تمام صفحه» and the turn: the same screen goes on playing, the player alone on it.
        a.findViewById(R.id.rotate).performClick();
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange keeps the same activity instance, as assertSame checks, so the
        // viewer handles the turn itself instead of being created again.
        c.configurationChange(land);
        assertSame(a, c.get());
        // No dialog is left showing after the rotate click and the turn, and the details and
        // rating bar are hidden.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.scrollView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ratingFrame).getVisibility());
    }

    @Test
    public void audioPlaysTheFileOfTheItemAndPausesOnTap() {
        // The host's media engine: the file of item 103 on the server, 65 s long (any other URL fails to open).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRV + "/files/audio.mp3"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        AudioPlayerActivity a = open(AudioPlayerActivity.class, "contentId", "103");
        TextView current = a.findViewById(R.id.curentTime);
        assertTrue(Screens.text(a).contains("پادکست اول"));
        // The 65000 ms length from the media info is shown as 01:05, that is 1 minute and 5
        // seconds.
        assertEquals("01:05", ((TextView) a.findViewById(R.id.totalTime)).getText().toString());
        // The first 2 s let playback begin. After that, 3 s on the clock must add exactly 3 to the
        // shown seconds, for instance from 2 to 5.
        Screens.idleFor(2000);
        int playing = seconds(current);
        Screens.idleFor(3000);
        assertEquals(playing + 3, seconds(current));
        // Tapping the play icon pauses playback, so a further 3 s leaves the time unchanged.
        a.findViewById(R.id.playIcon).performClick();
        Screens.idleFor(3000);
        assertEquals(playing + 3, seconds(current));
    }

    @Test
    public void closingTheAudioPlayerBeforeItsReplyComesLeavesNoCrash() throws Exception {
        // The platform's player refuses every call once released.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            List<Runnable> request = new ArrayList<>();
            // The AsyncTask executor is replaced so that requests are only collected, which lets
            // the reply run after the activity is gone.
            ShadowPausedAsyncTask.overrideExecutor(request::add); // the reply is still on its way
            ActivityController<AudioPlayerActivity> c = Robolectric.buildActivity(AudioPlayerActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class).putExtra("contentId", "103")).setup();
            ShadowDialog.getLatestDialog().onBackPressed(); // Back while it loads
            assertTrue(Screens.waitFor(c.get()::isFinishing));
            // The activity is taken through to destroy before the held request runs.
            c.pause().stop().destroy();
            // The request runs on a thread of its own, as a background task would, and the idle
            // below then runs whatever it posted to the main looper.
            Thread reply = new Thread(request.get(0));
            reply.start();
            reply.join();
            Screens.idleFor(100);
            // The check is that the activity reaches this point destroyed, with no exception
            // thrown on the way.
            assertTrue(c.get().isDestroyed());
        } finally {
            // The property is cleared in finally so that the emulated player behaviour does not
            // carry into later tests.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void withoutTheServerEachViewerClosesItsLoadingDialogAndSaysSo() {
        // With the server stopped, every request from the viewers fails.
        StubServer.stop();
        // stuck gathers the names of the viewers that fail, so a single assertion reports all of
        // them rather than stopping at the first.
        String error = RuntimeEnvironment.getApplication().getString(R.string.serverError), stuck = "";
        for (Object[] v : new Object[][]{{VideoPlayerActivity.class, "contentId"}, {AudioPlayerActivity.class, "contentId"},
                {TextContentViewActivity.class, "id"}, {PicContentViewActivity.class, "id"},
                {GraphicContentViewActivity.class, "id"}, {MeetingContentViewActivity.class, "id"}}) {
            @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) v[0];
            // Resetting the toasts stops the previous viewer's error toast from satisfying this
            // viewer's wait.
            ShadowToast.reset();
            Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra((String) v[1], "104")).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            // Each viewer has 3000 ms to close its loading dialog and show the serverError toast.
            if (!Screens.waitFor(() -> !loading.isShowing() && error.equals(Screens.toast()), 3000)) stuck += c.getSimpleName() + " ";
        }
        assertEquals("", stuck);
    }

    static int seconds(TextView mmss) {
        // Turns mm:ss into seconds, for example 01:05 gives 1 * 60 + 5 = 65.
        String[] t = mmss.getText().toString().split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    @Test
    public void textShowsParagraphsInOrderAndOpensTheirMediaAndRelatedItems() {
        TextContentViewActivity a = open(TextContentViewActivity.class, "id", "104");
        String shown = Screens.text(a);
        // The (?s) flag lets .* cross line breaks, so the pattern checks the order of the texts
        // over the whole screen.
        assertTrue(shown, shown.matches("(?s)یادداشت\\s+درباره کتاب خوانی.*آغاز.*شنیدنی.*پایان.*ده کتاب برای تابستان.*"));
        assertTrue(lead(a).contains("چرا باید بخوانیم؟"));
        // The first paragraph row holds a video and the second an audio, and the related list
        // opens another text item.
        assertOpens(tap(a, R.id.recyclerView, 0, R.id.videoParent), VideoPlayerActivity.class, "contentId", "101");
        assertOpens(tap(a, R.id.recyclerView, 1, R.id.audioParent), AudioPlayerActivity.class, "contentId", "103");
        assertOpens(tap(a, R.id.graphicRecycler, 0, R.id.cardView), TextContentViewActivity.class, "id", "108");
    }

    @Test
    public void aLongTextShowsItsParagraphsByNumberWhateverTheirOrderInTheReply() {
        // Item 213 has 32 paragraphs, enough for the sort to merge two runs; the reply sends the first one last.
        TextContentViewActivity a = open(TextContentViewActivity.class, "id", "213");
        StringBuilder nums = new StringBuilder();
        for (int n = 1; n <= 32; n++) nums.append(n).append('\n');
        // The expected text is the numbers 1 to 32, one per line, so any paragraph out of numeric
        // order changes the string.
        assertEquals(nums.toString(), Screens.text(a.findViewById(R.id.recyclerView)));
    }

    @Test
    public void picSetShowsItsPicturesAndOpensOneZoomed() {
        PicContentViewActivity a = open(PicContentViewActivity.class, "id", "105");
        assertTrue(Screens.text(a).contains("طبیعت بهاری"));
        // Item 105 has three pictures, all laid out as rows.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildCount());
        Intent zoom = tap(a, R.id.recyclerView, 1, R.id.card1);
        assertOpens(zoom, PicZoomViewActivity.class, "pic", "/files/pic_blue.jpg");
        // The zoom receives the picture's feId and download set to true, and the zoom tests show
        // feId becoming the saved file's name.
        assertEquals("2002", zoom.getStringExtra("feId"));
        assertTrue(zoom.getBooleanExtra("download", false));
    }

    @Test
    public void zoomSavesThePictureToTheGallery() {
        // Granting READ_MEDIA_IMAGES beforehand lets the save run without the permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PicZoomViewActivity a = zoom();
        ImageView image = a.findViewById(R.id.image);
        // Picasso puts its own drawable in place of the placeholder once the picture is decoded; its dispatcher
        // batches results on the (paused) clock, so the clock moves on while waiting.
        assertTrue(Screens.waitFor(() -> {
            Screens.idleFor(100);
            return image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        }));
        // The saved file is named after the feId with .jpg. It is deleted first so that a file
        // from an earlier run cannot pass the check.
        File saved = new File(ImageCaching.saveDirectory, "2002.jpg");
        saved.delete();
        a.findViewById(R.id.download).performClick();
        assertTrue(Screens.waitFor(() -> saved.length() > 0));
        assertEquals("تصویر در گالری ذخیره شد.", toast());
    }

    @Test
    public void withoutPermissionTheZoomAsksFirstAndSavesOnceGranted() {
        PicZoomViewActivity a = zoom();
        File saved = new File(ImageCaching.saveDirectory, "2002.jpg");
        saved.delete();
        a.findViewById(R.id.download).performClick();
        // Accepting the explanation dialog triggers the system permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // This 300 ms wait always times out, and no file may be saved while the permission is
        // still pending.
        Screens.waitFor(() -> false, 300);
        assertFalse(saved.exists());
        // Passing request code 1 with a granted result delivers the answer, after which the save
        // goes ahead.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Screens.waitFor(() -> saved.length() > 0));
    }

    @Test
    public void zoomWithoutAPictureSavesNothingAndKeepsRunning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // An empty pic leaves nothing to save, while download stays true so the button is still
        // offered.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PicZoomViewActivity.class)
                .putExtra("pic", "").putExtra("feId", "2009").putExtra("download", true);
        PicZoomViewActivity a = Robolectric.buildActivity(PicZoomViewActivity.class, i).setup().get();
        // The save runs on AsyncTask's pool, so a rise in its completed task count shows the save
        // task has ended.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        a.findViewById(R.id.download).performClick();
        assertTrue(Screens.waitFor(() -> pool.getCompletedTaskCount() > done)); // without a crash, which ends the app
        assertFalse(new File(ImageCaching.saveDirectory, "2009.jpg").exists());
    }

    static PicZoomViewActivity zoom() {
        // This is the same picture and feId that the picture set's second row passes to the zoom.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PicZoomViewActivity.class)
                .putExtra("pic", "/files/pic_blue.jpg").putExtra("feId", "2002").putExtra("download", true);
        return Robolectric.buildActivity(PicZoomViewActivity.class, i).setup().get();
    }

    static String toast() {
        // The toast carries a custom view, so its text is read from that view's text field.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void graphicShowsTitlesLeadAndPictures() {
        GraphicContentViewActivity a = open(GraphicContentViewActivity.class, "id", "106");
        assertTrue(Screens.text(a).matches("(?s)طراحی\\s+پوستر هفته.*"));
        assertTrue(lead(a).contains("پوستر ویژه."));
        // The graphic's first picture opens in the zoom with its file path.
        assertOpens(tap(a, R.id.recyclerView, 0, R.id.card1), PicZoomViewActivity.class, "pic", "/files/pic_purple.jpg");
    }

    @Test
    public void meetingShowsItsParagraphAndOpensItsVideo() {
        MeetingContentViewActivity a = open(MeetingContentViewActivity.class, "id", "107");
        assertTrue(Screens.text(a).matches("(?s)گزارش\\s+دیدار با نویسنده.*گفتگو.*"));
        assertTrue(lead(a).contains("گفتگو با مهمان."));
        // The meeting's paragraph row opens its video by content id.
        assertOpens(tap(a, R.id.recyclerView, 0, R.id.videoParent), VideoPlayerActivity.class, "contentId", "102");
    }
}

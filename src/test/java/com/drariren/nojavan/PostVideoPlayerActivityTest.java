/*
 * Tests PostVideoPlayerActivity on a video post and, with the isAudio extra, on an audio post. No
 * stream is decoded under Robolectric, so prepare builds a shadow MediaPlayer with known media
 * info and hands it to the VideoView's prepared listener. The time label and play toggle can then
 * be checked. Rating, favouriting, editing and reporting go through the same dialogs as the
 * picture post and are checked by toast and by reading the post from the fake server.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.activities.PostVideoPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J40: the video post 3 of account 1 and the audio post 4 of account 2, seen by account 1 (the admin). */
@RunWith(RobolectricTestRunner.class)
public class PostVideoPlayerActivityTest {
    static PostVideoPlayerActivity open(Intent i, String content) {
        PostVideoPlayerActivity a = Robolectric.buildActivity(PostVideoPlayerActivity.class, i).setup().get();
        assertTrue(Screens.waitFor(() -> Screens.text(a).contains(content)));
        return a;
    }

    /** Stands in for the platform player: prepares the VideoView's stream and hands it to the screen. */
    static MediaPlayer prepare(PostVideoPlayerActivity a, String url) throws Exception {
        VideoView video = a.findViewById(R.id.postVideo);
        // The VideoView URI must start with the local server address, the given file path and a
        // "?t=" query. A mismatch fails the test and shows the URI.
        String uri = shadowOf(video).getVideoURIString();
        assertTrue(uri, uri.startsWith("http://127.0.0.1:8089" + url + "?t="));
        // Registers an 8000 ms duration for that URI so prepare succeeds; the screen shows this as
        // 00:08 in totalTime.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(8000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(uri);
        mp.prepare();
        // Sets the shadow's private video size fields through reflection to 1280 by 720 before the
        // listener runs.
        ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 720);
        // Hands this player to the activity's own prepared listener, the call the screen receives
        // when its stream is ready.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        Screens.idleFor(100);
        return mp;
    }

    @Test
    public void theOwnerPlaysRatesFavouritesAndEditsHisVideoPost() throws Exception {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234", "علی");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostVideoPlayerActivity.class).putExtra("id", "3");
        PostVideoPlayerActivity a = open(i, "یک ویدیوی کوتاه");
        assertTrue(Screens.text(a).contains("علی رضایی\n"));
        assertEquals(View.GONE, a.findViewById(R.id.reportP).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.deleteP).getVisibility());

        MediaPlayer mp = prepare(a, "/files/video.mp4");
        assertEquals("00:08", ((TextView) a.findViewById(R.id.totalTime)).getText().toString());
        // Tapping the player area starts playback. For video the poster is hidden; in the audio
        // test below it stays visible.
        a.findViewById(R.id.playerParent).performClick();
        assertTrue(mp.isPlaying());
        assertEquals(View.GONE, a.findViewById(R.id.poster).getVisibility());

        a.findViewById(R.id.rateB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.laughingFace).performClick();
        assertTrue(Screens.toasted(R.string.reteAdded));
        assertEquals("5", ((TextView) a.findViewById(R.id.rateT)).getText().toString());

        a.findViewById(R.id.addToFav).performClick();
        assertTrue(Screens.toasted(R.string.favOk));
        a.findViewById(R.id.addToFav).performClick();
        String post = "api/getPostContent/MQ==/MTIzNA==/3";
        // The second tap unfavourites. waitFor polls the server until fav reads false, and a
        // failed read or parse counts as not yet.
        assertTrue(Screens.waitFor(() -> {
            try {
                return !new JSONObject(Screens.serverGet(post)).getBoolean("fav");
            } catch (Exception e) {
                return false;
            }
        }));

        a.findViewById(R.id.editP).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.content)).setText("ویدیوی کوتاه من");
        d.findViewById(R.id.update).performClick();
        // Saving the edit raises editOk and finishes the activity. The stored content is decoded
        // with Coding.DecodeV before it is compared.
        assertTrue(Screens.toasted(R.string.editOk));
        assertTrue(a.isFinishing());
        assertEquals("ویدیوی کوتاه من", Coding.DecodeV(new JSONObject(Screens.serverGet(post)).getString("content")));
    }

    @Test
    public void aViewerReportsAVideoPostOnlyOnce() throws Exception {
        Screens.server();
        Screens.signIn(3, "09120000003", "1111", "");
        PostVideoPlayerActivity a = open(new Intent(RuntimeEnvironment.getApplication(), PostVideoPlayerActivity.class)
                .putExtra("id", "3"), "یک ویدیوی کوتاه");
        PostPicViewActivityTest.reportTwice(a);
    }

    @Test
    public void theAdminPlaysAnAudioPostAndSendsItBackToPending() throws Exception {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234", "علی");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PostVideoPlayerActivity.class)
                .putExtra("id", "4").putExtra("isAudio", "true");
        PostVideoPlayerActivity a = open(i, "صدای باران");
        assertEquals(View.GONE, a.findViewById(R.id.deleteP).getVisibility());

        MediaPlayer mp = prepare(a, "/files/audio.mp3");
        a.findViewById(R.id.playerParent).performClick();
        assertTrue(mp.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.poster).getVisibility());

        a.findViewById(R.id.reportB).performClick();
        // For the admin on this audio post, report2 raises requestOk and finishes the activity.
        // The post then reads with status 0 through the first path, and the second path's answer
        // contains no content.
        ShadowDialog.getLatestDialog().findViewById(R.id.report2).performClick();
        assertTrue(Screens.toasted(R.string.requestOk));
        assertTrue(a.isFinishing());
        assertEquals(0, new JSONObject(Screens.serverGet("api/getPostContent/Mg==/NTY3OA==/4")).getInt("status"));
        assertFalse(Screens.serverGet("api/getPostContent/Mw==/MTExMQ==/4").contains("content"));
    }
}

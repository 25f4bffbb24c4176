package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.activities.CreatePostActivity;
import com.drariren.nojavan.activities.EditVideoActivity;
import com.drariren.nojavan.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

/** J42: account 1 creates text, picture and trimmed-video posts (subjects 1 "خاطره" and 2 "هنر"). */
@RunWith(RobolectricTestRunner.class)
public class CreatePostActivityTest {
    /**
     * The path's encoded segments are sent as they stand; both newestPost and the refusal test
     * read the "posts" array of its reply.
     */
    static final String MY_POSTS = "api/getPostList/MQ==/MTIzNA==/MQ==/0/12";

    /**
     * The server and the session are set up before setup(), so the screen's onCreate already runs
     * with them; the Intent carries no extras, like the one the Me tab starts in the first test.
     */
    static CreatePostActivity start() {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234", "علی");
        return Robolectric.buildActivity(CreatePostActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CreatePostActivity.class)).setup().get();
    }

    /** Opens the subject list once the subjects have come, and picks the named one. */
    static void pickSubject(CreatePostActivity a, String name) {
        // A one-element array lets the polling lambda keep the last dialog between polls.
        AlertDialog[] d = new AlertDialog[1];
        // The subjects arrive asynchronously, so each poll dismisses the previous dialog, clicks
        // the subject field again and takes the newest dialog, stopping once its list has at least
        // one item.
        assertTrue(Screens.waitFor(() -> {
            if (d[0] != null) d[0].dismiss();
            a.findViewById(R.id.subject).performClick();
            d[0] = (AlertDialog) ShadowDialog.getLatestDialog();
            return d[0].getListView().getCount() > 0;
        }));
        // Every row whose text equals name is clicked; if none matches, nothing is clicked and the
        // method returns without failing.
        ListView list = d[0].getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(name)) list.performItemClick(null, i, i);
    }

    /** Picks content through the system picker the screen asked for: a content Uri with the bytes of a served file. */
    static void pick(Activity a, int button, String mime, String file) throws Exception {
        // The click must start an ACTION_GET_CONTENT request for the given MIME type, which the
        // test then answers in place of the system picker.
        a.findViewById(button).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
        assertEquals(mime, req.intent.getType());
        // The bytes are read once, so the supplier can hand out a fresh stream over the same bytes
        // each time the resolver opens the Uri.
        byte[] bytes = served(file);
        Uri uri = Uri.parse("content://media/picked" + file);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // The result goes back on the request's own intent so that it matches the pending request,
        // with the Uri as its data, as a picker would return it.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Reads a whole file from the stub server over HTTP; the tests also use it to check that a
     * stored attachment path is really served.
     */
    static byte[] served(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8089" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    static void send(CreatePostActivity a, String text) {
        ((EditText) a.findViewById(R.id.postText)).setText(text);
        // After the click, the screen must show the success toast and be finishing, so a refused
        // or failed send fails here.
        a.findViewById(R.id.sendButton).performClick();
        assertTrue(Screens.toasted(R.string.sendOk));
        assertTrue(a.isFinishing());
    }

    /** Account 1's newest post as the server lists it to him. */
    static JSONObject newestPost() throws Exception {
        // Index 0 is taken as the newest post, the order in which the server lists them.
        return new JSONObject(Screens.serverGet(MY_POSTS)).getJSONArray("posts").getJSONObject(0);
    }

    @Test
    public void aTextPostFromTheMeTabAppearsThereAfterSending() throws Exception {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234", "علی");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.me).performClick();
        // The Me tab's list must first show the seed's newest post, under the other subject, so
        // that the later wait can tell that the new post has come to the top.
        assertTrue(Screens.waitFor(() -> main.get().findViewById(R.id.addPost) != null
                && Screens.text(main.get()).contains("پست‌های من\nهنر\n")));
        main.get().findViewById(R.id.addPost).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(CreatePostActivity.class.getName(), next.getComponent().getClassName());
        // The Me tab starts the screen without extras, the same intent that start() builds.
        assertNull(next.getExtras());
        // Main is paused while the create screen is in front and resumed after it, as on a device;
        // the later wait expects the list to show the new post after the resume.
        main.pause();

        CreatePostActivity a = Robolectric.buildActivity(CreatePostActivity.class, next).setup().get();
        pickSubject(a, "خاطره");
        assertEquals("خاطره خود را بنویسید", ((EditText) a.findViewById(R.id.postText)).getHint().toString());
        // For this subject the video attach button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.attachVideo).getVisibility());
        send(a, "یک روز بارانی");

        main.resume();
        // The new post heads the list.
        assertTrue(Screens.waitFor(() -> Screens.text(main.get()).contains("پست‌های من\nخاطره\n")));
        // The content is stored encoded; DecodeV must give back exactly the typed text.
        assertEquals("یک روز بارانی", Coding.DecodeV(newestPost().getString("content")));
    }

    @Test
    public void aPostWithAPickedImage() throws Exception {
        CreatePostActivity a = start();
        pickSubject(a, "هنر");
        pick(a, R.id.attachPic, "image/*", "/files/pic_red.jpg");
        // The screen's summary of attachments must count one picture before sending.
        assertTrue(Screens.waitFor(() -> Screens.text(a).contains("1 تصویر")));
        send(a, "نقاشی قرمز");

        JSONObject post = newestPost();
        assertEquals("PIC", Coding.DecodeV(post.getString("attachType")));
        assertEquals("نقاشی قرمز", Coding.DecodeV(post.getString("content")));
        String pic = Coding.DecodeV(post.getString("pic"));
        // The pic field holds a comma-separated list of paths, so one picked picture must give
        // exactly one entry.
        assertEquals(1, pic.split(",").length);
        assertTrue(served(pic).length > 0);
    }

    @Test
    public void aPostWithATrimmedVideo() throws Exception {
        CreatePostActivity a = start();
        pickSubject(a, "هنر");
        pick(a, R.id.attachVideo, "video/*", "/files/video.mp4");
        ShadowActivity.IntentForResult[] trim = new ShadowActivity.IntentForResult[1];
        // After the pick, the screen starts the trimming screen for a result; it is polled because
        // that start is asynchronous.
        assertTrue(Screens.waitFor(() -> (trim[0] = shadowOf(a).getNextStartedActivityForResult()) != null));
        assertEquals(EditVideoActivity.class.getName(), trim[0].intent.getComponent().getClassName());

        // The trimming screen is built from that very intent, so it sees the picked video.
        EditVideoActivity edit = Robolectric.buildActivity(EditVideoActivity.class, trim[0].intent).setup().get();
        button(edit.getWindow().getDecorView(), "ذخیره").performClick();
        assertTrue(Screens.waitFor(edit::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The trimmer's result is handed back to the create screen on the request's intent, as the
        // framework would deliver it.
        shadowOf(a).receiveResult(trim[0].intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // The screen must name the trimmed file, ending in .mp4, before it can send.
        assertTrue(Screens.waitFor(() -> Screens.text(a).contains(".mp4")));
        send(a, "فیلم کوتاه");

        JSONObject post = newestPost();
        assertEquals("VIDEO", Coding.DecodeV(post.getString("attachType")));
        // Only byte lengths are compared: saving without changing the trim must store a file as
        // long as the served original.
        assertEquals(served("/files/video.mp4").length, served(Coding.DecodeV(post.getString("video"))).length);
    }

    /**
     * A depth-first search of the view tree that returns the first Button whose text equals text
     * exactly, or null if there is none.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void aPostWithoutSubjectOrTextIsRefusedBeforeAnyRequest() throws Exception {
        CreatePostActivity a = start();
        ((EditText) a.findViewById(R.id.postText)).setText("بی موضوع");
        a.findViewById(R.id.sendButton).performClick();
        // With text but no subject, the subject toast comes first.
        assertEquals("موضوع را مشخص کنید", Screens.toast());
        pickSubject(a, "خاطره");
        ((EditText) a.findViewById(R.id.postText)).setText("  ");
        a.findViewById(R.id.sendButton).performClick();
        assertEquals("لطفا متن را وارد کنید", Screens.toast());
        // After a second the progress bar must still be hidden, so no request was started.
        Screens.idleFor(1000);
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        JSONArray posts = new JSONObject(Screens.serverGet(MY_POSTS)).getJSONArray("posts");
        // The server still lists only the seed's two posts, so neither click created a post.
        assertEquals(2, posts.length());
    }
}

/*
 * Tests the support-ticket screens against the stub server, always signed in as account 1 with
 * password 1234 by setUp. Tests walk the list, a thread, a reply and a new ticket with an
 * attachment, and check refusals and a server outage. The attachment test writes the static picked
 * file and registers Documents, which then answers every query with that file's path and size.
 * Screens.text is read to check what is shown, and the static get helper reads server state with a
 * plain GET to the app's server_address. item and toast read a laid-out RecyclerView row and the
 * latest MyToast text.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.activities.MyMessagesActivity;
import com.drariren.nojavan.activities.SendTicketActivity;
import com.drariren.nojavan.activities.ViewTicketActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.StubServer;

/** J12: support tickets (list, thread, new ticket with an attachment, reply). */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    /**
     * Shared between the attachment test and Documents.query; it must be set before the provider
     * is queried, since query dereferences it.
     */
    static File picked;

    /** A document provider as a file picker's would answer: the file's path and size. */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row with columns _data and _size, whatever the uri, projection, selection or
            // sort.
            MatrixCursor c = new MatrixCursor(new String[]{"_data", "_size"});
            c.addRow(new Object[]{picked.getAbsolutePath(), picked.length()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PDF.
            return "application/pdf";
        }

        /**
         * The write operations change nothing: insert returns null, and delete and update report
         * zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Every test starts with a fresh server and a signed-in session, so screens can load
        // account 1's tickets without a login step.
        Screens.server();
        Screens.signIn(1, "09120000001", "1234");
    }

    @Test
    public void aTicketIsListedOpenedAndAnswered() throws Exception {
        MyMessagesActivity list = Robolectric.buildActivity(MyMessagesActivity.class).setup().get();
        // The list fills asynchronously from the server; the test waits for a seeded ticket's
        // title to be shown.
        assertTrue(Screens.waitFor(() -> Screens.text(list).contains("مشکل پخش ویدیو")));
        // item needs row 0 laid out, which the previous wait ensures; the click records an intent
        // to ViewTicketActivity.
        item(list, R.id.messageRecycler, 0).findViewById(R.id.item).performClick();
        Intent open = Screens.nextStarted();
        assertEquals(ViewTicketActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<ViewTicketActivity> thread = Robolectric.buildActivity(ViewTicketActivity.class, open).setup();
        assertTrue(Screens.waitFor(() -> Screens.text(thread.get()).contains("لطفا برنامه را به روز کنید.")));
        assertTrue(Screens.text(thread.get()).contains("خودم"));
        assertTrue(Screens.text(thread.get()).contains("مدیر"));
        thread.get().findViewById(R.id.sendButton).performClick();
        Intent reply = Screens.nextStarted();
        // The thread is paused while the reply screen is in front; resuming it at 340 makes it
        // show the new reply.
        thread.pause();

        SendTicketActivity send = Screens.launch(reply);
        // A reply to an existing thread hides the subject chooser; only title and text are
        // entered.
        assertEquals(View.GONE, send.findViewById(R.id.subject).getVisibility());
        ((EditText) send.findViewById(R.id.postTitle)).setText("سپاس");
        ((EditText) send.findViewById(R.id.postText)).setText("به روز کردم و درست شد.");
        send.findViewById(R.id.sendButton).performClick();
        // A successful send finishes the screen; the sendOk toast confirms it.
        assertTrue(Screens.waitFor(send::isFinishing));
        assertEquals(send.getString(R.string.sendOk), toast());

        thread.resume();
        RecyclerView messages = thread.get().findViewById(R.id.messageRecycler);
        // The thread's adapter reaches three messages, the sent reply being the third.
        assertTrue(Screens.waitFor(() -> messages.getAdapter().getItemCount() == 3));
        // Scrolling brings the third row into layout so its text is visible to Screens.text.
        messages.scrollToPosition(2);
        assertTrue(Screens.waitFor(() -> Screens.text(thread.get()).contains("به روز کردم و درست شد.")));
    }

    @Test
    public void aNewTicketIsSentWithASubjectAndAnAttachment() throws Exception {
        // Granted up front so the permission check on attaching passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        picked = File.createTempFile("report", ".pdf");
        // ISO-8859-1 maps each character to one byte, and the content is all ASCII, so the UTF-8
        // decoding in get yields the same string at 388.
        byte[] data = "%PDF-1.4 ticket attachment".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(picked.toPath(), data);
        // Registers Documents under the authority that the uri at 374 names.
        Robolectric.buildContentProvider(Documents.class).create("com.drariren.nojavan.test.documents");

        ActivityController<MyMessagesActivity> list = Robolectric.buildActivity(MyMessagesActivity.class).setup();
        assertTrue(Screens.waitFor(() -> Screens.text(list.get()).contains("مشکل پخش ویدیو")));
        list.get().findViewById(R.id.addMessage).performClick();
        Intent next = Screens.nextStarted();
        list.pause();

        SendTicketActivity send = Screens.launch(next);
        send.findViewById(R.id.subject).performClick();
        // The subject dialog's list is filled from the server; the test waits for its two entries
        // and picks the second.
        Dialog subjects = ShadowDialog.getLatestDialog();
        ListView choices = subjects.findViewById(R.id.list_view);
        assertTrue(Screens.waitFor(() -> choices.getChildCount() == 2));
        choices.getChildAt(1).performClick();
        assertEquals("موضوع : پیشنهاد", ((TextView) send.findViewById(R.id.subject)).getText().toString());
        ((EditText) send.findViewById(R.id.postTitle)).setText("گزارش خطا");
        ((EditText) send.findViewById(R.id.postText)).setText("فایل گزارش پیوست شد.");

        send.findViewById(R.id.attach).performClick();
        // Attaching starts an ACTION_GET_CONTENT for result; receiveResult hands back the
        // provider's content uri as if a picker had answered.
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://com.drariren.nojavan.test.documents/document/" + picked.getName());
        shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The attached file's name is shown once the app has read the uri through Documents.
        assertEquals(picked.getName(), ((TextView) send.findViewById(R.id.fileName)).getText().toString());

        send.findViewById(R.id.sendButton).performClick();
        assertTrue(Screens.waitFor(send::isFinishing));
        assertEquals(send.getString(R.string.sendOk), toast());

        JSONObject sent = null;
        JSONArray mine = new JSONArray(get("/api/getMyTicket/MQ==/MTIzNA=="));
        for (int i = 0; i < mine.length(); i++)
            if (mine.getJSONObject(i).getString("title").equals("گزارش خطا")) sent = mine.getJSONObject(i);
        assertEquals("پیشنهاد", sent.getString("type"));
        assertTrue(sent.getString("file1").endsWith(".pdf"));
        // file1 is a path on the server; fetching it returns the uploaded bytes unchanged.
        assertEquals(new String(data, StandardCharsets.ISO_8859_1), get(sent.getString("file1")));

        list.resume();
        assertTrue(Screens.waitFor(() -> Screens.text(list.get()).contains("گزارش خطا")));
    }

    @Test
    public void aTicketWithoutSubjectTitleOrTextIsRefusedAndAServerRefusalKeepsTheForm() throws Exception {
        int before = new JSONArray(get("/api/getTicketContent/MQ==/MTIzNA==/1")).length();
        // Launched without extras, the screen writes a new ticket, which needs a subject; none was
        // chosen, so the send is refused with a toast.
        SendTicketActivity send = Robolectric.buildActivity(SendTicketActivity.class).setup().get();
        EditText title = send.findViewById(R.id.postTitle), text = send.findViewById(R.id.postText);
        title.setText("عنوان");
        text.setText("متن");
        send.findViewById(R.id.sendButton).performClick();
        assertEquals("موضوع را مشخص کنید", toast());

        // With parent "1" and subId 1L the screen replies to ticket 1 and needs no subject, but
        // still needs a title and a text, checked in that order below.
        Intent reply = new Intent(RuntimeEnvironment.getApplication(), SendTicketActivity.class)
                .putExtra("parent", "1").putExtra("subId", 1L);
        send = Screens.launch(reply);
        title = send.findViewById(R.id.postTitle);
        text = send.findViewById(R.id.postText);
        text.setText("متن");
        send.findViewById(R.id.sendButton).performClick();
        assertEquals("عنوان را وارد کنید.", toast());
        title.setText("عنوان");
        text.setText("");
        send.findViewById(R.id.sendButton).performClick();
        assertEquals("لطفا متن را وارد کنید", toast());
        // Gives any request that might have been started a second to land before recounting.
        Screens.idleFor(1000);
        assertEquals(before, new JSONArray(get("/api/getTicketContent/MQ==/MTIzNA==/1")).length());

        // Another account may not answer this ticket: the server refuses and the form stays.
        Screens.signIn(2, "09120000002", "5678");
        // Setting the text again after switching the session to account 2 makes the form complete,
        // so the send reaches the server and is refused there.
        text.setText("متن");
        send.findViewById(R.id.sendButton).performClick();
        // send was reassigned above, so the lambda needs this effectively final copy.
        SendTicketActivity form = send;
        assertTrue(Screens.waitFor(() -> form.getString(R.string.sendError).equals(toast())));
        // A server refusal keeps the screen open with its fields as typed.
        assertFalse(send.isFinishing());
        assertEquals(before, new JSONArray(get("/api/getTicketContent/MQ==/MTIzNA==/1")).length());
    }

    @Test
    public void aTicketThatCouldNotReachTheServerCanBeSentAgain() throws Exception {
        SendTicketActivity send = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), SendTicketActivity.class)
                .putExtra("parent", "1").putExtra("subId", 1L));
        ((EditText) send.findViewById(R.id.postTitle)).setText("سپاس");
        ((EditText) send.findViewById(R.id.postText)).setText("به روز کردم.");
        // With the server down, the send fails with serverError. After the restart at 439 the same
        // button sends the same fields successfully.
        StubServer.stop();
        send.findViewById(R.id.sendButton).performClick();
        assertTrue(Screens.waitFor(() -> send.getString(R.string.serverError).equals(toast())));

        Screens.server();
        send.findViewById(R.id.sendButton).performClick();
        assertTrue(Screens.waitFor(send::isFinishing));
        assertEquals(send.getString(R.string.sendOk), toast());
    }

    @Test
    public void aPickedFileThatCannotBeReadIsNotShownAsAttached() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SendTicketActivity send = Robolectric.buildActivity(SendTicketActivity.class).setup().get();
        send.findViewById(R.id.attach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        Uri file = Uri.fromFile(File.createTempFile("report", ".pdf"));
        shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(send.getString(R.string.attachError), toast());
        assertEquals(View.GONE, send.findViewById(R.id.fileDetail).getVisibility());
    }

    static View item(Activity a, int recycler, int position) {
        RecyclerView r = a.findViewById(recycler);
        // findViewHolderForAdapterPosition returns null for a row not laid out, which makes this
        // throw, so callers wait for the list first.
        return r.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the latest MyToast. */
    static String toast() {
        // Returns null when no toast has been shown; otherwise it reads the R.id.text view inside
        // the toast's custom layout.
        if (ShadowToast.getLatestToast() == null) return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** A GET to the replacement server, to read its state. */
    static String get(String path) throws Exception {
        // The path is appended to server_address as is, so callers pass paths that fit after it.
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_address);
        // For an error status, getInputStream throws, so the call fails instead of returning the
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads 4096-byte chunks until read returns -1, then decodes the whole body as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The connection is released whether reading succeeded or threw.
            c.disconnect();
        }
    }
}

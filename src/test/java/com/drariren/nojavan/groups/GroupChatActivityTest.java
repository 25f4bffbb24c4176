/*
 * Runs group 1's chat with the app signed in as account 1 and a plain WebSocket client, Peer, as
 * account 2, both on the stub server's chat socket. Peer sends credentials in handshake headers,
 * joins on open and keeps every JSON frame it receives for the tests to search. openChat opens the
 * group, then its chat, and waits for the history. Helpers find chat rows by text, read a row's
 * status icon, send, and pick long-press menu items. Reflection reaches StubServer's static chat
 * server so tests can inspect or drop its connections. The fields hold the current test's peer and
 * screen, and close releases both after each test.
 */
package com.drariren.nojavan.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Screens;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.GroupChatActivity;
import com.drariren.nojavan.activities.ViewGroupActivity;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import stubs.server.StubServer;

/** J49: two accounts in group 1's chat: the app as account 1, a plain WebSocket client as account 2. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {
    /**
     * Set only by tests that need a second account; null otherwise, which close checks.
     */
    private Peer peer;
    /**
     * Built in openChat; close pauses, stops and destroys it so the chat socket is closed before
     * the next test.
     */
    private ActivityController<GroupChatActivity> screen;
    private GroupChatActivity chat;

    /** Account 2 on its own socket, keeping every frame it receives. */
    static class Peer extends WebSocketClient {
        /**
         * onMessage runs on the socket's own thread while the test thread scans the list, so a
         * copy-on-write list avoids concurrent modification.
         */
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();

        Peer() {
            // The ws address is the http one with its scheme swapped, and carries no password.
            // Account and password go in the accId and pass headers, encoded by Groups.b64.
            super(URI.create(Variables.getServerWebsocket().replace("http://", "ws://") + "/o/websocket/teamchat/1"),
                    Map.of("accId", Groups.b64(2), "pass", Groups.b64("5678")));
        }

        @Override
        public void onOpen(ServerHandshake h) {
            // Joining right after the handshake makes the server send account 2 the chat's history
            // and its live frames.
            send("{\"type\":\"join\",\"teamchatId\":\"1\",\"accountId\":2}");
        }

        @Override
        public void onMessage(String s) {
            try {
                // A frame that is not JSON throws on the socket thread instead of being kept.
                frames.add(new JSONObject(s));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }

        JSONObject frame(Predicate<JSONObject> p) {
            // First kept frame that matches, or null.
            for (JSONObject f : frames) if (p.test(f)) return f;
            return null;
        }

        JSONObject await(String type, String key, Object value) {
            JSONObject[] f = new JSONObject[1];
            // Both sides are compared as strings, so a numeric 2 matches "2". The one-element
            // array lets the lambda keep the match it found.
            Groups.until(() -> (f[0] = frame(o -> type.equals(o.optString("type")) && String.valueOf(value).equals(o.optString(key)))) != null);
            // On timeout the failure message lists every frame received, to show what arrived
            // instead.
            assertNotNull(type + " " + key + "=" + value + " not received: " + frames, f[0]);
            return f[0];
        }
    }

    @After
    public void close() {
        if (peer != null) peer.close();
        if (screen != null) screen.pause().stop().destroy(); // closes its socket
    }

    /** Account 1 opens group 1 and its chat; the history shows. */
    private GroupChatActivity openChat() throws Exception {
        Groups.session(1, "1234");
        ViewGroupActivity view = Screens.launch(new Intent(RuntimeEnvironment.getApplication(), ViewGroupActivity.class).putExtra("id", "1"));
        // The edit button becomes visible once the group has loaded; only then is the chat button
        // used.
        assertTrue(Groups.until(() -> view.findViewById(R.id.btnEditGroup).getVisibility() == View.VISIBLE));
        Screens.nextStarted();
        view.findViewById(R.id.btnOpenGroupChat).performClick();
        screen = Robolectric.buildActivity(GroupChatActivity.class, Screens.waitForStarted(5000)).setup();
        GroupChatActivity c = screen.get();
        // A history message in a row shows the server accepted account 1's join.
        assertTrue(Groups.until(() -> row(c, "سلام، کتاب این هفته چیست؟") != null));
        return c;
    }

    private static View row(GroupChatActivity c, String text) {
        return Groups.row(c.findViewById(R.id.chatRecycler), text);
    }

    private static int status(GroupChatActivity c, String text) {
        View r = row(c, text);
        // Resource id the status icon was created from, compared with the ic_status drawables; 0
        // when no row has this text.
        return r == null ? 0 : shadowOf(((ImageView) r.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
    }

    private static void send(GroupChatActivity c, String text) {
        ((TextView) c.findViewById(R.id.edtMessage)).setText(text);
        c.findViewById(R.id.btnSend).performClick();
    }

    /** Long-presses the row and picks the menu item (1 reply, 2 delete). */
    private static void menu(GroupChatActivity c, String text, int item) {
        // The long press shows a popup menu; its listener is invoked directly with the item for
        // the given id.
        row(c, text).performLongClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
    }

    /** The replacement server's chat socket server. */
    private static WebSocketServer chatServer() throws Exception {
        // chat is a private static field of StubServer, read without an instance.
        Field f = StubServer.class.getDeclaredField("chat");
        f.setAccessible(true);
        return (WebSocketServer) f.get(null);
    }

    @Test
    public void theChatSignsInWithoutThePasswordInItsAddress() throws Exception {
        Screens.server();
        chat = openChat(); // the history shows, so the server took the account
        // Every open connection's resource descriptor is the bare path, with no query string
        // carrying credentials.
        for (WebSocket w : chatServer().getConnections()) assertEquals("/o/websocket/teamchat/1", w.getResourceDescriptor());
    }

    @Test
    public void messagesTypingReplyAndDeleteReachTheOtherAccount() throws Exception {
        Screens.server();
        chat = openChat();
        View history = row(chat, "سلام، کتاب این هفته چیست؟");
        assertEquals("مریم احمدی", ((TextView) history.findViewById(R.id.txtSender)).getText().toString());
        assertEquals("سلام به گروه", ((TextView) history.findViewById(R.id.txtQuoteBody)).getText().toString());
        peer = new Peer();
        assertTrue(peer.connectBlocking());
        // History message 2 arriving shows the peer's join was accepted.
        peer.await("message", "chatMessageId", 2);

        // Typing and a message of account 1 reach account 2; the acks mark it sent, then delivered.
        ((TextView) chat.findViewById(R.id.edtMessage)).setText("کتاب صد");
        // Partial text in the input is enough to send a typing frame named for account 1.
        peer.await("typing", "senderName", "علی رضایی");
        send(chat, "کتاب صد سال تنهایی");
        JSONObject sent = peer.await("message", "messageContent", "کتاب صد سال تنهایی");
        assertEquals(1, sent.getLong("accountId"));
        assertEquals("علی رضایی", sent.getString("senderName"));
        // The status turns to delivered after the server's acknowledgements.
        assertTrue(Groups.until(() -> status(chat, "کتاب صد سال تنهایی") == R.drawable.ic_status_delivered));

        // Account 2 types and writes; account 1 sees both.
        peer.send("{\"type\":\"typing\",\"teamchatId\":\"1\",\"accountId\":2}");
        assertTrue(Groups.until(() -> ((TextView) chat.findViewById(R.id.txtTyping)).getText().toString().equals("مریم احمدی در حال تایپ...")));
        // A message frame as the app would send one, with its own clientLocalId.
        peer.send("{\"type\":\"message\",\"teamchatId\":\"1\",\"accountId\":2,\"messageContent\":\"سلام علی\",\"clientLocalId\":\"p1\",\"ts\":1}");
        assertTrue(Groups.until(() -> row(chat, "سلام علی") != null));

        // A reply to it carries the quote to account 2.
        menu(chat, "سلام علی", 1);
        // The reply preview reads as sender name, colon, quoted text.
        assertEquals("مریم احمدی: سلام علی", ((TextView) chat.findViewById(R.id.txtReplyPreview)).getText().toString());
        send(chat, "سلام مریم");
        JSONObject reply = peer.await("message", "messageContent", "سلام مریم");
        assertEquals("سلام علی", reply.getString("quotedMessageContent"));
        assertEquals("مریم احمدی", reply.getString("quotedSenderName"));
        // Sending the reply hides the reply bar again.
        assertEquals(View.GONE, chat.findViewById(R.id.replyBar).getVisibility());

        // Deleting the message sent above removes it here and there.
        menu(chat, "کتاب صد سال تنهایی", 2);
        assertTrue(Groups.until(() -> row(chat, "کتاب صد سال تنهایی") == null));
        // The delete frame carries the id the server gave the first message, taken from the frame
        // the peer received.
        peer.await("delete", "chatMessageId", sent.getLong("chatMessageId"));
        assertTrue(row(chat, "سلام مریم") != null);
    }

    @Test
    public void aMessageWrittenWhileOfflineIsSentWhenTheSocketReconnects() throws Exception {
        Screens.server();
        chat = openChat();
        send(chat, "پیام اول");
        // With the server up, the first message reaches the sent state.
        assertTrue(Groups.until(() -> status(chat, "پیام اول") == R.drawable.ic_status_sent));

        StubServer.stop();
        Screens.waitFor(() -> false, 1000);
        send(chat, "پیام آفلاین");
        // 3500 ms of looper time lets a reconnect attempt run and fail while the server is down;
        // the offline message keeps its sending icon.
        Screens.idleFor(3500); // a reconnect attempt fails while the server is down
        Screens.waitFor(() -> false, 1000);
        assertEquals(R.drawable.ic_status_sending, status(chat, "پیام آفلاین"));

        Screens.server(); // back up (with its seed data)
        peer = new Peer();
        assertTrue(peer.connectBlocking());
        assertTrue(Groups.until(() -> {
            // Each poll advances the looper so the socket's reconnect timer fires; the peer then
            // receives the queued message.
            Screens.idleFor(500); // the socket's reconnect timer
            return peer.frame(o -> "پیام آفلاین".equals(o.optString("messageContent"))) != null;
        }));
        assertTrue(Groups.until(() -> status(chat, "پیام آفلاین") == R.drawable.ic_status_delivered));
        RecyclerView list = chat.findViewById(R.id.chatRecycler);
        // Four rows: the resent message was not added a second time when the rejoin replayed the
        // history.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void afterADroppedConnectionTheChatRejoinsWithoutRepeatingMessages() throws Exception {
        Screens.server();
        chat = openChat();
        send(chat, "پیام اول");
        assertTrue(Groups.until(() -> status(chat, "پیام اول") == R.drawable.ic_status_sent));

        // The connection drops; the socket reconnects by itself and joins again, which replays the history.
        WebSocketServer server = chatServer();
        // Closing the server side of each connection drops the app's socket.
        for (WebSocket w : server.getConnections()) w.close();
        Screens.waitFor(() -> false, 1000);
        assertTrue(Groups.until(() -> {
            Screens.idleFor(500);
            // Exactly one connection again means the app reconnected by itself.
            return server.getConnections().size() == 1;
        }));
        peer = new Peer();
        assertTrue(peer.connectBlocking());
        peer.send("{\"type\":\"message\",\"teamchatId\":\"1\",\"accountId\":2,\"messageContent\":\"دوباره وصل شدی\",\"clientLocalId\":\"p2\",\"ts\":1}");
        // A fresh message from the peer reaching the app shows it rejoined the chat.
        assertTrue(Groups.until(() -> row(chat, "دوباره وصل شدی") != null));
        RecyclerView list = chat.findViewById(R.id.chatRecycler);
        // Still four rows after the replayed history and the peer's message, so nothing was shown
        // twice.
        assertEquals(4, list.getAdapter().getItemCount());
    }
}

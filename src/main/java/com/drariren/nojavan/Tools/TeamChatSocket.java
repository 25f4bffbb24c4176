/*
 * Wraps a Java-WebSocket client that exchanges JSON frames with the team chat server. Each
 * connect() call builds a fresh client and stores it in client. onMessage parses every text frame
 * and drops replayed message frames by chatMessageId before handing the rest to the Listener.
 * sendJson and the two frame builders write through whichever client is current at the time. Once
 * close() sets closed, this instance can never be connected again, so a new chat session needs a
 * new TeamChatSocket.
 */
package com.drariren.nojavan.Tools;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The team chat WebSocket. After any close that close() did not ask for, it opens a new
 * connection after a short delay and calls Listener.onOpen again, until close() is called.
 * Callbacks arrive on the socket's thread.
 */
public class TeamChatSocket {
    private static final String TAG = "TeamChatSocket";
    /**
     * Wait between a close and the next connect attempt; the attempt runs on the main thread
     * through handler.
     */
    private static final long RECONNECT_DELAY_MS = 3000;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    public interface Listener {
        void onOpen();

        void onIncomingMessage(JSONObject message);

        void onClosed();

        void onError(String msg);
    }

    private final URI uri;
    private final Map<String, String> headers;
    private final Listener listener;
    /**
     * Bound to the main looper, so every reconnect runs there; close() removes whatever is still
     * pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // A reconnect makes the caller join again; message frames already passed on are not repeated.
    private final Set<Long> seenMessageIds = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Replaced by each connect(); sendJson and the reconnect check read it without holding the
     * lock.
     */
    private volatile WebSocketClient client;
    /**
     * Never reset to false, so connect() and scheduleReconnect() become no-ops for good after
     * close().
     */
    private volatile boolean closed = false;

    public TeamChatSocket(String url, Map<String, String> headers, Listener listener) {
        this.uri = URI.create(url);
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Synchronized so that concurrent calls create and assign clients one at a time; the previous
     * client is overwritten here, not closed.
     */
    public synchronized void connect() {
        if (closed) return;
        client = new WebSocketClient(uri, new Draft_6455(), headers, CONNECT_TIMEOUT_MS) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    // Frames without the field give 0, and 0 keeps a frame out of the duplicate
                    // bookkeeping.
                    long id = message.optLong("chatMessageId", 0);
                    // An acked message of our own is on screen already, so a replay of it is dropped too.
                    if ("ack".equals(message.optString("type")) && id != 0) seenMessageIds.add(id);
                    // add returns false when the id is already present, so only the first message
                    // frame with a given id passes. For example, ack 57 followed by message 57
                    // drops the message.
                    if ("message".equals(message.optString("type")) && id != 0 && !seenMessageIds.add(id)) {
                        return;
                    }
                    listener.onIncomingMessage(message);
                } catch (JSONException e) {
                    // An unparsable frame is reported, and the connection stays open.
                    listener.onError("bad frame: " + text);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onClosed();
                // Passes this client so the delayed task can tell whether it is still the current
                // one.
                scheduleReconnect(this);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(String.valueOf(ex.getMessage()));
            }
        };
        client.connect();
    }

    private void scheduleReconnect(final WebSocketClient closedClient) {
        if (closed) return;
        ShowLog.show(TAG, "reconnect in " + RECONNECT_DELAY_MS + " ms");
        handler.postDelayed(() -> {
            // If connect() has created a newer client in the meantime, this stale timer does
            // nothing, which avoids two parallel connections.
            if (!closed && client == closedClient) connect();
        }, RECONNECT_DELAY_MS);
    }

    /**
     * True only when the frame was handed to an open socket.
     */
    public boolean sendJson(JSONObject frame) {
        // A local copy, so a reconnect that swaps client cannot change the object between the open
        // check and the send.
        WebSocketClient c = client;
        if (c == null || !c.isOpen()) return false;
        try {
            c.send(frame.toString());
            return true;
        } catch (Exception e) {
            ShowLog.show(TAG, "send failed: " + e.getMessage());
            return false;
        }
    }

    public void sendTyping(String teamchatId, long accountId) {
        try {
            JSONObject frame = new JSONObject();
            frame.put("type", "typing");
            frame.put("teamchatId", teamchatId);
            frame.put("accountId", accountId);
            // The boolean is ignored, so a typing frame is silently lost while offline.
            sendJson(frame);
        } catch (JSONException e) {
            ShowLog.show(TAG, "typing: " + e.getMessage());
        }
    }

    public void sendDelete(long chatMessageId, long accountId) {
        try {
            JSONObject frame = new JSONObject();
            frame.put("type", "delete");
            frame.put("chatMessageId", chatMessageId);
            frame.put("accountId", accountId);
            // As with typing, a delete sent while disconnected is dropped without telling the
            // caller.
            sendJson(frame);
        } catch (JSONException e) {
            ShowLog.show(TAG, "delete: " + e.getMessage());
        }
    }

    /**
     * Stops the reconnect loop and closes the current connection.
     */
    public void close() {
        // Set before closing so that the onClose triggered by c.close() sees it and schedules no
        // reconnect.
        closed = true;
        // The null token removes every pending reconnect posted on this handler.
        handler.removeCallbacksAndMessages(null);
        WebSocketClient c = client;
        if (c != null) c.close();
    }
}

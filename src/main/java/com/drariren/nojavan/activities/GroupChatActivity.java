/*
 * Runs a team chat screen over a WebSocket. onCreate binds the views and listeners, then opens the
 * socket last. Outgoing text is shown at once as a local item with a random local id and status 0,
 * then sent as JSON. If the send fails, the frame is kept in PendingMessagesStore and resent when
 * the socket opens or the network comes back. Incoming ack, delete, message and typing frames
 * update chatItems and the adapter on the UI thread, matched by local id or server message id.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.ChatMessagesAdapter;
import com.drariren.nojavan.Classes.ChatUiMessage;
import com.drariren.nojavan.Classes.PendingMessagesStore;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.TeamChatSocket;
import com.drariren.nojavan.Tools.Variables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class GroupChatActivity extends AppCompatActivity {

    /**
     * Log tag for every ShowLog call in this class.
     */
    private static final String TAG = "GroupChatWS";

    Activity context;

    RecyclerView chatRecycler;
    EditText edtMessage;
    ImageView btnSend;
    ImageView btnEmoji;
    View btnScrollDown;
    TextView txtTyping;
    View replyBar;
    TextView txtReplyPreview;
    ImageView btnCancelReply;

    ChatMessagesAdapter chatAdapter;
    /**
     * Passed to the adapter at construction; addMessageToUi appends here and then tells the
     * adapter the new last position, so both must change together on the UI thread.
     */
    ArrayList<ChatUiMessage> chatItems = new ArrayList<>();
    /**
     * The message being replied to: set by startReply, cleared by cancelReply, and read once by
     * sendCurrentText to fill the quote fields.
     */
    ChatUiMessage quotedMessage = null;

    TeamChatSocket socket;

    /**
     * Chat room id from the defaultChatId extra, falling back to "0"; it goes into the socket path
     * and into every outgoing frame.
     */
    String teamchatId = "0";
    /**
     * Own account id from the session, 0 when it cannot be parsed; it is compared with sender ids
     * to mark own messages and to drop own typing events.
     */
    long myAccountId = 0;

    /**
     * While keystrokes come less than 1500 ms apart, only one typing event is sent; a new one can
     * go out only after a 1.5 s pause.
     */
    private static final long TYPING_DEBOUNCE_MS = 1500;
    private final Handler typingHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a typing event is sent until the debounce timer runs out.
     */
    private boolean isTypingSent = false;

    /**
     * Last connectivity state seen by the network receiver; only an offline-to-online change
     * triggers a retry.
     */
    private boolean wasOffline = false;

    /**
     * A separate handler, because the typing debounce clears all callbacks on its own handler and
     * would otherwise cancel hiding the typing label.
     */
    private final Handler typingHideHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_chat);

        context = this;
        ChangeFont.setFont(this, getWindow().getDecorView(), "sans.ttf");

        teamchatId = getIntent().getStringExtra("defaultChatId");
        if (teamchatId == null) teamchatId = "0";

        // A missing or non-numeric account id leaves myAccountId at 0 instead of failing the
        // screen.
        try {
            myAccountId = Long.parseLong(SessionManager.getAccountId(false));
        } catch (Exception e) {
            myAccountId = 0;
        }

        ShowLog.show(TAG, "onCreate() teamchatId=" + teamchatId + " myAccountId=" + myAccountId);

        // Views are bound before the init and bind steps use them, and the socket connects last so
        // incoming frames find the adapter ready.
        bindViews();
        initChatRecycler();
        bindSendActions();
        bindEmojiButton();
        bindScrollDownButton();
        bindReplyBar();
        registerNetworkReceiver();
        connectSocket();
    }

    private void bindViews() {
        chatRecycler = findViewById(R.id.chatRecycler);
        edtMessage = findViewById(R.id.edtMessage);
        btnSend = findViewById(R.id.btnSend);
        btnEmoji = findViewById(R.id.btnEmoji);
        btnScrollDown = findViewById(R.id.btnScrollDown);
        txtTyping = findViewById(R.id.txtTyping);
        replyBar = findViewById(R.id.replyBar);
        txtReplyPreview = findViewById(R.id.txtReplyPreview);
        btnCancelReply = findViewById(R.id.btnCancelReply);
    }

    private void initChatRecycler() {
        LinearLayoutManager lm = new LinearLayoutManager(context);
        // Stacking from the end keeps a short chat at the bottom, next to the input.
        lm.setStackFromEnd(true);
        chatRecycler.setLayoutManager(lm);

        chatAdapter = new ChatMessagesAdapter(context, chatItems);
        chatAdapter.setOnMessageLongClickListener((msg, view) -> showMessageMenu(msg, view));
        chatRecycler.setAdapter(chatAdapter);

        chatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
                if (llm == null) return;
                // Counts as at the bottom when the last fully visible item is one of the last two;
                // with 10 items, a position of 8 or 9 hides the button, and an empty list gives -1
                // >= -2, so it stays hidden.
                boolean atBottom = llm.findLastCompletelyVisibleItemPosition()
                        >= chatAdapter.getItemCount() - 2;
                btnScrollDown.setVisibility(atBottom ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void bindSendActions() {
        btnSend.setOnClickListener(v -> sendCurrentText());

        edtMessage.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCurrentText();
                return true;
            }
            return false;
        });

        // Typing indicator
        edtMessage.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the first change after an idle window sends a typing event, and only while
                // the field is non-empty, so clearing the field sends nothing.
                if (!isTypingSent && s.length() > 0) {
                    isTypingSent = true;
                    if (socket != null) socket.sendTyping(teamchatId, myAccountId);
                }
                // The timer restarts on each change, so isTypingSent resets 1.5 s after the last
                // change, not after the first.
                typingHandler.removeCallbacksAndMessages(null);
                typingHandler.postDelayed(() -> isTypingSent = false, TYPING_DEBOUNCE_MS);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void bindEmojiButton() {
        if (btnEmoji == null) return;
        btnEmoji.setOnClickListener(v ->
                Toast.makeText(context, "Emoji picker — add EmojiPopup dependency", Toast.LENGTH_SHORT).show());
    }

    private void bindScrollDownButton() {
        if (btnScrollDown == null) return;
        // Hidden until the scroll listener finds the list scrolled up.
        btnScrollDown.setVisibility(View.GONE);
        btnScrollDown.setOnClickListener(v -> scrollToBottom());
    }

    private void bindReplyBar() {
        if (replyBar == null) return;
        replyBar.setVisibility(View.GONE);
        if (btnCancelReply != null) {
            btnCancelReply.setOnClickListener(v -> cancelReply());
        }
    }

    private void startReply(ChatUiMessage msg) {
        quotedMessage = msg;
        if (replyBar != null) replyBar.setVisibility(View.VISIBLE);
        if (txtReplyPreview != null) {
            // The preview reads "name: text"; a null name drops the prefix and null content
            // becomes empty.
            String preview = (msg.senderName != null ? msg.senderName + ": " : "")
                    + (msg.messageContent != null ? msg.messageContent : "");
            txtReplyPreview.setText(preview);
        }
        edtMessage.requestFocus();
    }

    private void cancelReply() {
        quotedMessage = null;
        if (replyBar != null) replyBar.setVisibility(View.GONE);
    }

    /**
     * Item 1 (reply) is offered for every message; item 2 (delete) is added only for own messages.
     */
    private void showMessageMenu(ChatUiMessage msg, View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.getMenu().add(0, 1, 0, "ریپلای");
        if (msg.isMine) popup.getMenu().add(0, 2, 1, "حذف");

        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                startReply(msg);
            } else if (item.getItemId() == 2) {
                deleteMessage(msg);
            }
            return true;
        });
        popup.show();
    }

    /**
     * The local removal does not wait for the server; incoming delete frames go through the same
     * removeMessageById.
     */
    private void deleteMessage(ChatUiMessage msg) {
        if (socket != null) {
            socket.sendDelete(msg.chatMessageId, myAccountId);
        }
        chatAdapter.removeMessageById(msg.chatMessageId);
    }

    private void connectSocket() {
        ShowLog.show(TAG, "connectSocket() start");

        String accId = SessionManager.getAccountId(true);
        String pass  = SessionManager.getPass(true);

        String serverUrl = Variables.getServerWebsocket();
        // Convert https:// → wss:// or http:// → ws://
        String wsBase = serverUrl.replace("https://", "wss://").replace("http://", "ws://");
        String wsUrl  = wsBase + "/o/websocket/teamchat/" + teamchatId;
        // The account and password go in the handshake's headers, not in the URL
        Map<String, String> headers = new HashMap<>();
        headers.put("accId", accId);
        headers.put("pass", pass);

        ShowLog.show(TAG, "wsUrl=" + wsUrl);

        // handleIncoming and the pending retry are posted with runOnUiThread because they change
        // views, chatItems and the adapter.
        socket = new TeamChatSocket(wsUrl, headers, new TeamChatSocket.Listener() {
            @Override
            public void onOpen() {
                ShowLog.show(TAG, "WebSocket OPENED");
                try {
                    JSONObject join = new JSONObject();
                    join.put("type", "join");
                    join.put("teamchatId", teamchatId);
                    join.put("accountId", myAccountId);
                    // The join frame goes out before pending messages are retried, so the server
                    // sees it first.
                    socket.sendJson(join);
                } catch (Exception e) {
                    ShowLog.show(TAG, "JOIN error: " + e.getMessage());
                }
                runOnUiThread(() -> retrySavedPendingMessages());
            }

            @Override
            public void onIncomingMessage(JSONObject message) {
                ShowLog.show(TAG, "WebSocket INCOMING: " + message.toString());
                runOnUiThread(() -> handleIncoming(message));
            }

            @Override
            public void onClosed() {
                ShowLog.show(TAG, "WebSocket CLOSED");
            }

            @Override
            public void onError(String msg) {
                ShowLog.show(TAG, "WebSocket ERROR: " + msg);
            }
        });

        socket.connect();
    }

    private void sendCurrentText() {
        // Text is trimmed; whitespace-only input returns before the field is cleared, so nothing
        // is lost.
        String text = edtMessage.getText() == null ? "" : edtMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;

        edtMessage.setText("");

        ChatUiMessage ui = new ChatUiMessage();
        ui.localId = UUID.randomUUID().toString();
        ui.accountId = myAccountId;
        ui.senderName = "";
        ui.messageContent = text;
        ui.createTimeMillis = System.currentTimeMillis();
        ui.isMine = true;
        // Status 0 marks a message shown but not yet sent; ack frames and successful retries raise
        // it, and incoming messages arrive with 2.
        ui.status = 0;

        if (quotedMessage != null) {
            // A quoted message with no server id yet gets -1, so the quote is still sent, because
            // only 0 is left out of the frame.
            ui.quotedMessageId = quotedMessage.chatMessageId != 0
                    ? quotedMessage.chatMessageId : -1;
            ui.quotedMessageContent = quotedMessage.messageContent;
            ui.quotedSenderName = quotedMessage.senderName;
            cancelReply();
        }

        // The message is shown before the send so the user sees it even when sending fails.
        addMessageToUi(ui);

        try {
            JSONObject out = new JSONObject();
            out.put("type", "message");
            out.put("teamchatId", teamchatId);
            out.put("accountId", myAccountId);
            out.put("messageContent", text);
            out.put("clientLocalId", ui.localId);
            out.put("ts", ui.createTimeMillis);

            if (ui.quotedMessageId != 0) {
                out.put("quotedMessageId", ui.quotedMessageId);
            }

            // A null socket and a failed send both count as offline; the whole frame is stored
            // under the local id, so a retry carries the same clientLocalId that the ack matches
            // on.
            boolean sent = socket != null && socket.sendJson(out);
            if (!sent) {
                ShowLog.show(TAG, "sendCurrentText() offline — saving to pending");
                PendingMessagesStore.save(context, ui.localId, out.toString());
            }

        } catch (Exception e) {
            ShowLog.show(TAG, "sendCurrentText() json error: " + e.getMessage());
        }
    }

    private void handleIncoming(JSONObject message) {
        try {
            String type = message.optString("type", "");
            switch (type) {
                case "ack": {
                    String localId = message.optString("clientLocalId", "");
                    // A missing status counts as 1.
                    int status = message.optInt("status", 1);
                    if (!TextUtils.isEmpty(localId)) chatAdapter.updateMessageStatus(localId, status);
                    // Copies the server id onto the matching local item so later deletes and
                    // quotes can refer to it.
                    for (ChatUiMessage m : chatItems) if (localId.equals(m.localId) && message.has("chatMessageId")) m.chatMessageId = message.optLong("chatMessageId");
                    break;
                }
                case "delete": {
                    long deletedId = message.optLong("chatMessageId", 0);
                    if (deletedId != 0) chatAdapter.removeMessageById(deletedId);
                    break;
                }
                case "message": {
                    long senderId = message.optLong("accountId", 0);
                    String content = message.optString("messageContent", "");
                    if (TextUtils.isEmpty(content)) break;

                    ChatUiMessage ui = new ChatUiMessage();
                    // Uses serverId as the local id, or a fresh random id when it is absent.
                    ui.localId = message.optString("serverId", UUID.randomUUID().toString());
                    ui.chatMessageId = message.optLong("chatMessageId", 0);
                    ui.teamChatId = message.optLong("teamChatId", 0);
                    ui.accountId = senderId;
                    ui.senderName = message.optString("senderName", "");
                    ui.messageContent = content;
                    ui.createTimeMillis = message.optLong("ts", System.currentTimeMillis());
                    ui.isMine = (senderId == myAccountId);
                    ui.status = 2;
                    ui.quotedMessageId = message.optLong("quotedMessageId", 0);
                    ui.quotedMessageContent = message.optString("quotedMessageContent", "");
                    ui.quotedSenderName = message.optString("quotedSenderName", "");

                    addMessageToUi(ui);
                    break;
                }
                case "typing": {
                    long senderId = message.optLong("accountId", 0);
                    // Own typing echoes are dropped; a missing accountId gives 0, which matches
                    // only when myAccountId also fell back to 0.
                    if (senderId == myAccountId) break;
                    String sender = message.optString("senderName", "کاربر");
                    showTypingIndicator(sender);
                    break;
                }
                default:
                    ShowLog.show(TAG, "handleIncoming() ignored type=" + type);
            }
        } catch (Exception e) {
            ShowLog.show(TAG, "handleIncoming() error: " + e.getMessage());
        }
    }

    /**
     * Each event restarts a 3 s timer, so the label stays while events keep coming and hides 3 s
     * after the last one.
     */
    private void showTypingIndicator(String senderName) {
        if (txtTyping == null) return;
        txtTyping.setText(senderName + " در حال تایپ...");
        txtTyping.setVisibility(View.VISIBLE);
        typingHideHandler.removeCallbacksAndMessages(null);
        typingHideHandler.postDelayed(() -> {
            if (txtTyping != null) txtTyping.setVisibility(View.GONE);
        }, 3000);
    }

    private void addMessageToUi(ChatUiMessage ui) {
        if (ui == null) return;
        chatItems.add(ui);
        // The item is appended at the end, so its position is size - 1.
        chatAdapter.notifyItemInserted(chatItems.size() - 1);
        scrollToBottom();
    }

    private void scrollToBottom() {
        // An empty list returns early, since size - 1 would be -1.
        if (chatItems.isEmpty()) return;
        chatRecycler.scrollToPosition(chatItems.size() - 1);
        if (btnScrollDown != null) btnScrollDown.setVisibility(View.GONE);
    }

    private void registerNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean onlineNow = isNetworkAvailable();
                // wasOffline starts false, so the first broadcast after registering never retries;
                // only a later offline-then-online change does.
                if (onlineNow && wasOffline) {
                    ShowLog.show(TAG, "Network back online — retrying pending");
                    retrySavedPendingMessages();
                }
                wasOffline = !onlineNow;
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Kept so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver networkReceiver;

    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A missing service and no active network both count as offline.
        return ni != null && ni.isConnected();
    }

    /**
     * Sends the stored frames in the order loadAll returns them; only frames the socket accepts
     * are removed from the store and marked status 1, and failed ones stay for the next retry.
     */
    private void retrySavedPendingMessages() {
        if (socket == null) return;
        java.util.List<String> jsons = PendingMessagesStore.loadAll(context);
        for (String json : jsons) {
            try {
                JSONObject o = new JSONObject(json);
                boolean ok = socket.sendJson(o);
                if (ok) {
                    PendingMessagesStore.remove(context, o.optString("clientLocalId", ""));
                    chatAdapter.updateMessageStatus(o.optString("clientLocalId", ""), 1);
                }
            } catch (Exception e) {
                ShowLog.show(TAG, "retry error: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        ShowLog.show(TAG, "onDestroy()");
        super.onDestroy();
        // Clearing both handlers stops posted callbacks from running after destroy; nulling the
        // socket makes later sends fall back to the pending store.
        typingHandler.removeCallbacksAndMessages(null);
        typingHideHandler.removeCallbacksAndMessages(null);
        if (socket != null) { socket.close(); socket = null; }
        // unregisterReceiver throws if the receiver is not registered, so the exception is
        // swallowed.
        try { unregisterReceiver(networkReceiver); } catch (Exception ignored) {}
    }
}

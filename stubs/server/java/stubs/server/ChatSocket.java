// Part of the replacement server that stands in for the app's backend, which cannot be had here.
// The group chat WebSocket: /o/websocket/teamchat/{teamchatId}, with accId and pass headers, on the HTTP port + 1.
package stubs.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;

class ChatSocket extends WebSocketServer {
    /** Per connection: the authenticated account, the chat of the URL, and whether history was sent. */
    static class Conn {
        JSONObject acc;
        long chatId;
        boolean joined;
    }

    private final Api api;

    ChatSocket(int port, Api api) {
        super(new InetSocketAddress(port));
        this.api = api;
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake hs) {
        String d = hs.getResourceDescriptor();
        int q = d.indexOf('?');
        String path = (q < 0 ? d : d.substring(0, q)).replaceAll("/{2,}", "/");
        String prefix = "/o/websocket/teamchat/";
        Conn c = new Conn();
        c.chatId = path.startsWith(prefix) ? Api.num(path.substring(prefix.length()).replace("/", "")) : 0;
        c.acc = api.auth(hs.getFieldValue("accId"), hs.getFieldValue("pass"));
        if (!path.startsWith(prefix) || c.acc == null || !api.chatMember(c.chatId, c.acc)) {
            ws.close(4003, "forbidden");
            return;
        }
        ws.setAttachment(c);
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        Conn c = ws.getAttachment();
        if (c == null) return;
        JSONObject in;
        try {
            in = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        switch (in.optString("type")) {
            case "join":
                if (!c.joined) {
                    c.joined = true;
                    for (JSONObject f : api.chatHistory(c.chatId, 50)) ws.send(f.toString());
                }
                break;
            case "message": {
                long chat = in.has("teamchatId") ? Api.num(in.optString("teamchatId")) : c.chatId;
                if (chat == 0 || !api.chatMember(chat, c.acc)) chat = c.chatId;
                String content = in.optString("messageContent").trim(), local = in.optString("clientLocalId");
                if (content.isEmpty()) break;
                Object[] r = api.chatStore(chat, c.acc, content, in.optLong("quotedMessageId", 0), local);
                JSONObject m = (JSONObject) r[0];
                ws.send(Api.o("type", "ack", "clientLocalId", local, "status", 1, "chatMessageId", m.optLong("id")).toString());
                if ((Boolean) r[1] && broadcast(ws, chat, api.chatFrame(m)) > 0)
                    ws.send(Api.o("type", "ack", "clientLocalId", local, "status", 2, "chatMessageId", m.optLong("id")).toString());
                break;
            }
            case "typing":
                broadcast(ws, c.chatId, Api.o("type", "typing", "accountId", c.acc.optLong("id"), "senderName", Api.fullName(c.acc)));
                break;
            case "delete": {
                long id = in.optLong("chatMessageId", 0);
                if (id != 0 && api.chatDelete(c.chatId, id, c.acc))
                    broadcast(ws, c.chatId, Api.o("type", "delete", "chatMessageId", id));
                break;
            }
            default:
                break;
        }
    }

    /** Sends the frame to every other open connection of the chat; returns how many got it. */
    private int broadcast(WebSocket from, long chatId, JSONObject frame) {
        int n = 0;
        String s = frame.toString();
        for (WebSocket o : getConnections()) {
            Conn oc = o.getAttachment();
            if (o != from && oc != null && oc.chatId == chatId && o.isOpen()) {
                o.send(s);
                n++;
            }
        }
        return n;
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ws == null) System.err.println("chat socket: " + ex);
    }

    @Override
    public void onStart() {
    }
}

/*
 * Plain mutable holder for one chat message shown in the UI: sender, content and time, an optional
 * quoted message, local ids, a status code and an isMine flag.
 */
package com.drariren.nojavan.Classes;

public class ChatUiMessage {

    public long chatMessageId;
    public long teamChatId;

    public long accountId;
    public String senderName;
    public String avatarInitial;
    public int avatarColor;

    public String messageContent;
    public long createTimeMillis;

    public long quotedMessageId;
    public String quotedSenderName;
    public String quotedMessageContent;

    public String localId;
    public String clientLocalId;

    public int status;
    public boolean isMine;

}

package io.rong.imlib.model;

/**
 * Stands for RongCloud IM 2.x's message (in-process replacement). targetId is the other side of
 * the conversation: the peer's id for private and customer-service chats, the group's id for groups.
 */
public class Message {

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final MessageContent content;
    private final long sentTime;

    public Message(Conversation.ConversationType conversationType, String targetId, String senderUserId,
                   MessageContent content, long sentTime) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.content = content;
        this.sentTime = sentTime;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public MessageContent getContent() {
        return content;
    }

    public long getSentTime() {
        return sentTime;
    }
}

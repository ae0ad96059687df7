package io.rong.imlib.model;

/**
 * Stands for RongCloud IM 2.x's conversation (in-process replacement): one entry of a user's
 * conversation list, as RongIMServer builds it.
 */
public class Conversation {

    public enum ConversationType {PRIVATE, GROUP, CUSTOMER_SERVICE}

    private final ConversationType conversationType;
    private final String targetId;
    private final int unreadMessageCount;
    private final Message latest;

    public Conversation(ConversationType conversationType, String targetId, int unreadMessageCount, Message latest) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.unreadMessageCount = unreadMessageCount;
        this.latest = latest;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /**
     * Here the sent time is read from the latest message, so a null latest message throws, whereas
     * RongCloud's Conversation keeps its own sent-time field.
     */
    public long getSentTime() {
        return latest.getSentTime();
    }

    public MessageContent getLatestMessage() {
        return latest.getContent();
    }
}

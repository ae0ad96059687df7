package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands for the RongCloud IM server, in memory: tokens, groups, each user's conversations (changed on
 * the main thread only). Its public calls are the server's and other users' side, for tests and runs:
 * issueToken, createGroup, sendPrivateMessage/sendGroupMessage (another user writes), loginOnOtherDevice
 * (KICKED_OFFLINE_BY_OTHER_CLIENT), loseConnection (DISCONNECTED or NETWORK_UNAVAILABLE).
 */
public final class RongIMServer {

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> GROUPS = new HashMap<>();
    private static final Map<String, Map<String, Chat>> CHATS = new HashMap<>();

    private static class Chat {
        final List<Message> messages = new ArrayList<>();
        int unread;
    }

    public static String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, userId);
        return token;
    }

    public static void createGroup(String groupId, String... userIds) {
        RongIMClient.post(() -> GROUPS.put(groupId, Arrays.asList(userIds)));
    }

    public static void sendPrivateMessage(String fromUserId, String toUserId, String text) {
        write(Conversation.ConversationType.PRIVATE, toUserId, fromUserId, text);
    }

    public static void sendGroupMessage(String fromUserId, String groupId, String text) {
        write(Conversation.ConversationType.GROUP, groupId, fromUserId, text);
    }

    private static void write(Conversation.ConversationType type, String targetId, String from, String text) {
        Message m = new Message(type, targetId, from, TextMessage.obtain(text), System.currentTimeMillis());
        RongIMClient.post(() -> send(m));
    }

    public static void loginOnOtherDevice(String userId) {
        RongIMClient.post(() -> RongIMClient.getInstance().kicked(userId));
    }

    public static void loseConnection(boolean networkUnavailable) {
        RongIMClient.post(() -> RongIMClient.getInstance().drop(networkUnavailable
                ? RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE
                : RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED));
    }

    static String userOf(String token) {
        return TOKENS.get(token);
    }

    /** Into the sender's conversation, then to the peer or the group's other members. */
    static void send(Message m) {
        String from = m.getSenderUserId();
        store(from, m, false);
        if (m.getConversationType() == Conversation.ConversationType.GROUP) {
            for (String member : GROUPS.getOrDefault(m.getTargetId(), Collections.emptyList())) {
                if (!member.equals(from)) {
                    store(member, m, true);
                }
            }
        } else {
            store(m.getTargetId(), new Message(m.getConversationType(), from, from, m.getContent(), m.getSentTime()), true);
        }
    }

    private static void store(String userId, Message m, boolean incoming) {
        Chat chat = chats(userId).computeIfAbsent(key(m.getConversationType(), m.getTargetId()), k -> new Chat());
        chat.messages.add(m);
        if (incoming) {
            chat.unread++;
        }
        RongIMClient.getInstance().changed(userId, m, incoming);
    }

    /** Newest first. */
    static List<Conversation> conversations(String userId) {
        List<Conversation> list = new ArrayList<>();
        for (Chat chat : chats(userId).values()) {
            Message last = chat.messages.get(chat.messages.size() - 1);
            list.add(new Conversation(last.getConversationType(), last.getTargetId(), chat.unread, last));
        }
        Collections.sort(list, (a, b) -> Long.compare(b.getSentTime(), a.getSentTime()));
        return list;
    }

    static boolean remove(String userId, Conversation.ConversationType type, String targetId) {
        return chats(userId).remove(key(type, targetId)) != null;
    }

    static List<Message> read(String userId, Conversation.ConversationType type, String targetId) {
        Chat chat = chats(userId).get(key(type, targetId));
        if (chat == null) {
            return new ArrayList<>();
        }
        chat.unread = 0;
        return new ArrayList<>(chat.messages);
    }

    private static Map<String, Chat> chats(String userId) {
        return CHATS.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + ":" + targetId;
    }
}

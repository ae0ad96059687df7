package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for RongCloud IM 2.x's client (in-process replacement): this device's session over the
 * in-memory RongIMServer. State changes and callbacks run on the main thread.
 */
public class RongIMClient {

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static ConnectionStatusListener statusListener;
    private static OnReceiveMessageListener receiveListener;
    private static Runnable changeListener;
    private String userId;
    private boolean connected;

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    /** Run when this user's messages change (the open chat screen). */
    public static void setOnChangeListener(Runnable listener) {
        changeListener = listener;
    }

    /** A token the server never issued gets onTokenIncorrect. */
    public static void connect(String token, ConnectCallback callback) {
        post(() -> {
            String id = RongIMServer.userOf(token);
            if (id == null) {
                callback.onTokenIncorrect();
                return;
            }
            INSTANCE.userId = id;
            INSTANCE.connected = true;
            callback.onSuccess(id);
            INSTANCE.status(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        });
    }

    public void logout() {
        post(() -> {
            userId = null;
            connected = false;
        });
    }

    public String getCurrentUserId() {
        return userId;
    }

    public void getConversationList(ResultCallback<List<Conversation>> callback) {
        post(() -> {
            if (userId == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                callback.onSuccess(RongIMServer.conversations(userId));
            }
        });
    }

    public void removeConversation(Conversation.ConversationType type, String targetId,
                                   final ResultCallback<Boolean> callback) {
        post(() -> {
            if (userId == null) {
                callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                callback.onSuccess(RongIMServer.remove(userId, type, targetId));
            }
        });
    }

    public void sendMessage(Message message, ResultCallback<Message> callback) {
        post(() -> {
            if (!connected) {
                callback.onError(ErrorCode.NOT_CONNECTED);
            } else {
                RongIMServer.send(message);
                callback.onSuccess(message);
            }
        });
    }

    /** Oldest first; marks them read. Main thread. */
    public List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId) {
        // Returns the whole conversation and resets its unread count in one call, while the SDK's
        // getHistoryMessages takes an oldest message id and a count and leaves unread status to
        // clearMessagesUnreadStatus.
        return userId == null ? new ArrayList<>() : RongIMServer.read(userId, type, targetId);
    }

    void changed(String toUserId, Message message, boolean incoming) {
        if (!connected || !toUserId.equals(userId)) {
            return;
        }
        if (incoming && receiveListener != null) {
            // left is always 0 here because each message is delivered alone; the SDK passes how
            // many messages of the current batch are still to come.
            receiveListener.onReceived(message, 0);
        }
        if (changeListener != null) {
            changeListener.run();
        }
    }

    void kicked(String id) {
        if (connected && id.equals(userId)) {
            userId = null;
            drop(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
        }
    }

    void drop(ConnectionStatusListener.ConnectionStatus status) {
        if (connected) {
            connected = false;
            status(status);
        }
    }

    private void status(ConnectionStatusListener.ConnectionStatus status) {
        if (statusListener != null) {
            statusListener.onChanged(status);
        }
    }

    /**
     * Only NOT_CONNECTED exists here, unlike the SDK's ErrorCode with its many values.
     */
    public enum ErrorCode {NOT_CONNECTED}

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {CONNECTED, DISCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT}

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }
}

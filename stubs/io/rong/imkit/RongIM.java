/*
 * Unlike RongIM, no init call comes first: connecting, listeners, the conversation list and
 * sending go straight to RongIMClient, and the chat screen is opened by URI.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.CSCustomServiceInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.List;
import java.util.Locale;

/**
 * Stands for RongCloud IM 2.x's UI kit (in-process replacement). The chat screen is the app's activity
 * that takes ACTION_VIEW rong://{package}/conversation/{private|group|customer_service}?targetId=&title=.
 */
public class RongIM {

    private static final RongIM INSTANCE = new RongIM();
    private UserInfo currentUserInfo;
    private boolean attachUserInfo;
    private OnSendMessageListener sendMessageListener;

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        RongIMClient.setConnectionStatusListener(listener);
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        RongIMClient.setOnReceiveMessageListener(listener);
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
    }

    public void startGroupChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetId, title);
    }

    /**
     * The CSCustomServiceInfo is ignored; RongIM hands it to the chat screen, which here opens
     * without it.
     */
    public void startCustomerServiceChat(Context context, String targetId, String title, CSCustomServiceInfo info) {
        startConversation(context, Conversation.ConversationType.CUSTOMER_SERVICE, targetId, title);
    }

    private void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri uri = new Uri.Builder().scheme("rong").authority(context.getPackageName()).appendPath("conversation")
                .appendPath(type.name().toLowerCase(Locale.US)).appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title).build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName()));
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
    }

    /** When on, each message sent carries the current UserInfo. */
    public void setMessageAttachedUserInfo(boolean attach) {
        attachUserInfo = attach;
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        sendMessageListener = listener;
    }

    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback) {
        RongIMClient.getInstance().getConversationList(callback);
    }

    /** The chat screen sends through here; onSent gets a null code on success. */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content) {
        if (attachUserInfo) {
            content.setUserInfo(currentUserInfo);
        }
        OnSendMessageListener listener = sendMessageListener;
        Message built = new Message(type, targetId, RongIMClient.getInstance().getCurrentUserId(), content,
                System.currentTimeMillis());
        Message message = listener == null ? built : listener.onSend(built);
        RongIMClient.getInstance().sendMessage(message, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message sent) {
                if (listener != null) {
                    listener.onSent(sent, null);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (listener != null) {
                    // Every failure is reported as NOT_CONNECTED, whatever errorCode says; RongIM
                    // maps send failures to several distinct codes.
                    listener.onSent(message, SentMessageErrorCode.NOT_CONNECTED);
                }
            }
        });
    }

    public enum SentMessageErrorCode {NOT_CONNECTED}

    public interface OnSendMessageListener {
        Message onSend(Message message);

        boolean onSent(Message message, SentMessageErrorCode errorCode);
    }
}

/*
 * A chat screen driven by a URI. initViews reads the conversation type from the last path segment,
 * the target id and title from query parameters, and consumes a sticky path event if one exists.
 * While the screen is resumed, a change listener redraws the whole message history into one text
 * view. The send button sends the typed text, and the path button opens ConversationNextActivity
 * with the stored path. The listener is set in onResume and cleared in onPause, so updates redraw
 * only a visible screen.
 */
package com.obretor.zhwy.task.rongcloud;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obretor.zhwy.R;
import com.obretor.zhwy.common.BaseActivity;
import com.obretor.zhwy.task.event.Event;
import com.obretor.zhwy.task.event.EventBusUtil;
import com.obretor.zhwy.task.event.RongCloudPathEvent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * The chat screen RongIM opens (rong://{package}/conversation/{type}?targetId=&title=): title, messages,
 * a box to send text. A sticky RongCloudPathEvent gives a page that the path button opens.
 */
public class ConversationActivity extends BaseActivity {

    private Conversation.ConversationType type;
    private String targetId;
    private String path;
    private TextView tvMessages;
    private EditText etInput;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_conversation);
    }

    @Override
    public void initViews() {
        Uri uri = getIntent().getData();
        // The segment is upper-cased to match the enum names, so a URI ending in
        // conversation/private gives PRIVATE. A segment that matches no name makes valueOf throw.
        type = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
        targetId = uri.getQueryParameter("targetId");
        ((TextView) findViewById(R.id.tv_conversation_title)).setText(uri.getQueryParameter("title"));
        tvMessages = (TextView) findViewById(R.id.tv_conversation_messages);
        etInput = (EditText) findViewById(R.id.et_conversation_input);
        // Only an Event whose code is RONG_URL_PATH is taken; any other sticky event is left in
        // place.
        Event event = EventBus.getDefault().getStickyEvent(Event.class);
        if (event != null && event.getCode() == RongCloudWebViewJavaScriptFunction.RONG_URL_PATH) {
            // Read once, so a later chat opened without a path shows none.
            EventBusUtil.removeStickyEvent(event);
            // This cast requires the event's data to be a RongCloudPathEvent.
            path = ((RongCloudPathEvent) event.getData()).getPath();
            // The path button is made visible only here, when a path was delivered.
            findViewById(R.id.btn_conversation_path).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initListeners() {
        findViewById(R.id.btn_conversation_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the text exactly as typed, even when empty, then clears the box.
                RongIM.getInstance().sendMessage(type, targetId, TextMessage.obtain(etInput.getText().toString()));
                etInput.setText("");
            }
        });
        findViewById(R.id.btn_conversation_path).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConversationActivity.this, ConversationNextActivity.class).putExtra("path", path));
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each change reported through this listener reruns showMessages, which rebuilds the full
        // list.
        RongIMClient.setOnChangeListener(new Runnable() {
            @Override
            public void run() {
                showMessages();
            }
        });
        // Draws once right away, so the history appears without waiting for a change.
        showMessages();
    }

    @Override
    protected void onPause() {
        // Clearing the listener before the pause stops a hidden screen from redrawing.
        RongIMClient.setOnChangeListener(null);
        super.onPause();
    }

    private void showMessages() {
        StringBuilder text = new StringBuilder();
        for (Message m : RongIMClient.getInstance().getHistoryMessages(type, targetId)) {
            UserInfo user = m.getContent().getUserInfo();
            // Uses the attached user's name when present, otherwise the sender id; for example a
            // line reads "alice: hi".
            text.append(user != null ? user.getName() : m.getSenderUserId()).append(": ");
            // A message that is not text still gets a line with the sender, but no body.
            if (m.getContent() instanceof TextMessage) {
                text.append(((TextMessage) m.getContent()).getContent());
            }
            text.append('\n');
        }
        tvMessages.setText(text);
    }
}

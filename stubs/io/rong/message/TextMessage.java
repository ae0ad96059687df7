package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Stands for RongCloud IM 2.x's text message (in-process replacement).
 */
public class TextMessage extends MessageContent {

    private final String content;

    private TextMessage(String content) {
        this.content = content;
    }

    public static TextMessage obtain(String content) {
        return new TextMessage(content);
    }

    public String getContent() {
        return content;
    }
}

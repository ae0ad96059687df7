package com.obretor.zhwy.task.event;

/**
 * The page path that a chat screen opens with.
 */
public class RongCloudPathEvent {

    private String path;

    public RongCloudPathEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

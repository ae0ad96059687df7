package io.rong.imlib.model;

/**
 * Stands for RongCloud IM 2.x's message body base (in-process replacement). It carries the sender's
 * UserInfo when RongIM.setMessageAttachedUserInfo(true) is on.
 */
public abstract class MessageContent {

    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}

/*
 * Stand-in for the Alibaba Cloud push SDK's data message (the SDK is not served here): the
 * message's content as sent.
 */
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {
    private final String content;

    public CPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

/*
 * Stand-in for the Alibaba Cloud push SDK's entry point (the SDK is not served here): init makes
 * the process's one push service, getCloudPushService hands it out (null before init).
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public final class PushServiceFactory {
    private static CloudPushService service;

    private PushServiceFactory() {}

    public static synchronized void init(Context context) {
        if (service == null) service = new CloudPushService();
    }

    public static synchronized CloudPushService getCloudPushService() {
        return service;
    }
}

/*
 * Stand-in for the Alibaba Cloud push SDK's push service (the SDK is not served here; there is no
 * push server behind it). register gives the device a random id once and keeps it for the
 * process; bindAccount and unbindAccount record the bound account. Every call answers through its
 * callback at once.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;

import java.util.UUID;

public class CloudPushService {
    private String deviceId = "", account = "";

    public synchronized void register(Context context, CommonCallback callback) {
        if (deviceId.isEmpty()) deviceId = UUID.randomUUID().toString().replace("-", "");
        callback.onSuccess(deviceId);
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public synchronized void bindAccount(String account, CommonCallback callback) {
        if (deviceId.isEmpty() || account == null || account.isEmpty()) {
            callback.onFailed("bind", deviceId.isEmpty() ? "device not registered" : "empty account");
            return;
        }
        this.account = account;
        callback.onSuccess(account);
    }

    public synchronized void unbindAccount(CommonCallback callback) {
        String old = account;
        account = "";
        callback.onSuccess(old);
    }
}

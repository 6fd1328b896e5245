/*
 * Stand-in for the Alibaba Cloud push SDK's result callback (the SDK is not served here).
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}

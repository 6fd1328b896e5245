/*
 * Stand-in for the Alibaba Cloud push SDK's popup activity (the SDK is not served here), which a
 * vendor push channel opens when its notice is tapped. onCreate reads the notice from the intent:
 * EXTRA_TITLE, EXTRA_SUMMARY and every other string extra as the notice's extras, and hands it to
 * onSysNoticeOpened.
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUMMARY = "summary";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Bundle in = getIntent().getExtras();
        Map<String, String> extras = new HashMap<>();
        if (in != null) {
            for (String key : in.keySet()) {
                Object value = in.get(key);
                if (value instanceof String && !EXTRA_TITLE.equals(key) && !EXTRA_SUMMARY.equals(key)) {
                    extras.put(key, (String) value);
                }
            }
        }
        onSysNoticeOpened(getIntent().getStringExtra(EXTRA_TITLE), getIntent().getStringExtra(EXTRA_SUMMARY), extras);
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extras);
}

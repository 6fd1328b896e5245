/*
 * Opened by the vendor push channel when its notice is tapped: opens MainActivity with the
 * notice's extras as JSON in PushHooks.EXTRA, then finishes.
 */
package com.daltevo.agri.appb;

import android.content.Intent;

import com.alibaba.sdk.android.push.AndroidPopupActivity;

import java.util.Map;

import org.json.JSONObject;

public class OemPushActivity extends AndroidPopupActivity {
    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extras) {
        startActivity(new Intent(this, MainActivity.class)
                .putExtra(PushHooks.EXTRA, new JSONObject(extras).toString()));
        finish();
    }
}

/*
 * Sends the page's outbox after the user has left. MainActivity stores the page URL and the
 * pending flag in prefs() and schedules one job under a fixed id that waits for a network. The job
 * loads that URL with bgsend=1 into a WebView of its own, served from the assets like
 * MainActivity's, and the page calls AppBShell.cancelOutbox() once its outbox is drained, which
 * clears the flag and finishes the job. A one-minute limit ends the job, asking for a reschedule
 * while the flag is still set. Nothing runs while MainActivity is in front: the live page sends
 * its own outbox.
 */
package com.daltevo.agri.appb;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OutboxJob extends JobService {
    static final int JOB_ID = 4101;
    private static final long LIMIT_MS = 60_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable limit = () -> done(pending(this));
    /** The running job's WebView and parameters; web is null once the job has ended. */
    private WebView web;
    private JobParameters params;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appb-outbox", Context.MODE_PRIVATE);
    }

    private static boolean pending(Context context) {
        return prefs(context).getBoolean("pending", false);
    }

    static void schedule(Context context) {
        context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(JOB_ID, new ComponentName(context, OutboxJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build());
    }

    static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public boolean onStartJob(JobParameters p) {
        String url = prefs(this).getString("url", "");
        if (!pending(this) || url.isEmpty() || MainActivity.foreground) return false;
        params = p;
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return !MainActivity.allowedUrl(req.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!MainActivity.isAppAsset(u)) return null;
                if (!"GET".equals(req.getMethod())) return MainActivity.plainResponse(405, "Method Not Allowed");
                return MainActivity.serveAsset(OutboxJob.this, u);
            }
        });
        web.addJavascriptInterface(new ShellBridge(), "AppBShell");
        web.loadUrl(Uri.parse(url).buildUpon().appendQueryParameter("bgsend", "1").build().toString());
        handler.postDelayed(limit, LIMIT_MS);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        stop();
        return pending(this);
    }

    private void stop() {
        handler.removeCallbacks(limit);
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
    }

    private void done(boolean again) {
        if (web == null) return;
        stop();
        jobFinished(params, again);
    }

    /** The background page's shell bridge: only the outbox retirement. */
    private final class ShellBridge {
        @JavascriptInterface
        public void cancelOutbox() {
            prefs(OutboxJob.this).edit().putBoolean("pending", false).apply();
            handler.post(() -> done(false));
        }
    }
}

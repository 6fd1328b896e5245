/*
 * Tests the deferred outbox sync. A page started with bgsend=1 that calls scheduleOutbox leaves a
 * pending JobScheduler job, and OutboxJob's preferences store the page URL without that flag. The
 * job reloads the page in its own WebView, serves only GET asset requests and blocks other
 * navigation. It finishes without rescheduling when the page calls cancelOutbox. It ends at once
 * while the app is in front, and asks to be rescheduled at its time limit.
 */
package com.daltevo.agri.appb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The deferred outbox sync. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    private static final String PAGE = "https://app.fieldwork.example/app/web/index.html?tab=2";

    /**
     * Shared setup: the page starts with the bgsend=1 query flag and then schedules the outbox
     * through the AppBShell bridge.
     */
    private static App armed() {
        App app = App.start();
        app.shadow().getWebViewClient().onPageStarted(app.web, PAGE + "&bgsend=1", null);
        app.call("AppBShell", "scheduleOutbox");
        return app;
    }

    private static JobScheduler jobs(App app) {
        return app.activity.getSystemService(JobScheduler.class);
    }

    @Test
    public void outboxIsSentInTheBackgroundUntilThePageCancelsIt() throws Exception {
        App app = armed();
        assertEquals(1, jobs(app).getAllPendingJobs().size());
        SharedPreferences prefs = OutboxJob.prefs(app.activity);
        // The stored URL drops the "&bgsend=1" suffix that the page was started with.
        assertEquals(PAGE, prefs.getString("url", ""));
        // All jobs are cancelled first, so the pending job counted after pause shows that pausing
        // the activity schedules the job again.
        jobs(app).cancelAll();
        app.controller.pause();
        assertEquals(1, jobs(app).getAllPendingJobs().size());

        OutboxJob job = Robolectric.setupService(OutboxJob.class);
        // The activity was paused above, so the job accepts the work and returns true to keep
        // running.
        assertTrue(job.onStartJob(null));
        ShadowWebView page = shadowOf((WebView) ReflectionHelpers.getField(job, "web"));
        // The job loads the stored URL with the bgsend flag appended again.
        assertEquals(PAGE + "&bgsend=1", page.getLastLoadedUrl());
        assertEquals(200, page.getWebViewClient().shouldInterceptRequest(null,
                App.request("GET", page.getLastLoadedUrl())).getStatusCode());
        // The job's client serves only GET; the same URL requested with PUT gets 405.
        assertEquals(405, page.getWebViewClient().shouldInterceptRequest(null,
                App.request("PUT", page.getLastLoadedUrl())).getStatusCode());
        // True means the job's WebView is kept from navigating to a foreign page.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(null, App.request("GET", "https://evil.example/")));
        // cancelOutbox is called on the job's own bridge object, as the background page would call
        // it. App.idle then lets the work it posts run before the checks.
        ReflectionHelpers.callInstanceMethod(page.getJavascriptInterface("AppBShell"), "cancelOutbox");
        App.idle();
        assertFalse(prefs.getBoolean("pending", true));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void jobEndsAtOnceWithTheAppInFrontAndAtTheLimitAsksAgain() {
        App app = armed();
        OutboxJob job = Robolectric.setupService(OutboxJob.class);
        // With the activity still resumed, the job returns false and ends at once.
        assertFalse(job.onStartJob(null));
        app.controller.pause();
        assertTrue(job.onStartJob(null));
        // The 61 seconds of looper time run past the job's limit, so it finishes and asks the
        // scheduler to run it again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void pageCancelRemovesTheScheduledJob() {
        App app = armed();
        assertNotNull(jobs(app).getPendingJob(OutboxJob.JOB_ID));
        // Cancelling from the page removes the scheduled job, and the later pause does not add it
        // back.
        app.call("AppBShell", "cancelOutbox");
        assertNull(jobs(app).getPendingJob(OutboxJob.JOB_ID));
        app.controller.pause();
        assertNull(jobs(app).getPendingJob(OutboxJob.JOB_ID));
    }
}

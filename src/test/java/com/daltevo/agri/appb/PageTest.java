/*
 * Tests the main WebView's client, chrome client and ZHNative bridge. Requests under the app base
 * path are answered from packaged assets. tel and mailto links open dial or send intents only when
 * well formed. Geolocation prompts are granted only for the app origin, after the runtime
 * permission. Session tokens are stored per page origin, and a valid legacy token is moved once.
 */
package com.daltevo.agri.appb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Serving app pages, links, location and the session store. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String WEB = "https://app.fieldwork.example/app/";

    @Test
    public void appPagesComeFromTheAssetsAndNothingElseDoes() throws Exception {
        App app = App.start();
        WebResourceResponse page = app.fetch("GET", WEB + "web/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // Asset pages are served with no-store, so the WebView keeps no cached copy of them.
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("田野助手"));
        // Dot segments, empty segments, a missing file and other top folders under the base all
        // get 404; the path is not normalised into a served file.
        for (String path : new String[]{"web/missing.js", "web/../web/index.html", "web//index.html",
                "other/index.html", "shared/../web/index.html"}) {
            assertEquals(path, 404, app.fetch("GET", WEB + path).getStatusCode());
        }
        assertEquals(405, app.fetch("POST", WEB + "web/index.html").getStatusCode());
        // Null means the client does not intercept and the WebView loads the request itself. This
        // holds for other hosts and for a path such as "/apps/x" that only shares the "/app" text.
        assertNull(app.fetch("GET", "https://cdn.example/lib.js"));
        assertNull(app.fetch("GET", "https://app.fieldwork.example/apps/x"));
    }

    @Test
    public void dialerAndMailOpenForValidLinksAndOtherLinksAreCancelled() {
        App app = App.start();
        WebViewClient client = app.shadow().getWebViewClient();
        // True means the WebView does not load the link; the shell starts an ACTION_DIAL intent
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(app.web, App.request("GET", "tel:+8612345")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app.activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(app.web, App.request("GET", "mailto:li@farm.cn")));
        Intent mail = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:li@farm.cn", mail.getDataString());
        // A number with dashes, an address with no @ and a foreign page are all consumed. No
        // activity is started, as the null check after the loop shows.
        for (String bad : new String[]{"tel:123-456", "mailto:nobody", "https://evil.example/"}) {
            assertTrue(bad, client.shouldOverrideUrlLoading(app.web, App.request("GET", bad)));
        }
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // A page under the app base returns false, so the WebView loads it normally.
        assertFalse(client.shouldOverrideUrlLoading(app.web, App.request("GET", WEB + "web/b.html")));
    }

    /**
     * Records every callback answer as "origin=allow" in call order, so the whole sequence can be
     * compared in one assertion.
     */
    private static final class Answers implements GeolocationPermissions.Callback {
        final List<String> got = new ArrayList<>();

        @Override public void invoke(String origin, boolean allow, boolean retain) {
            got.add(origin + "=" + allow);
        }
    }

    @Test
    public void locationIsAskedForTheAppOriginAndDeniedToOthers() {
        App app = App.start();
        Answers answers = new Answers();
        String origin = "https://app.fieldwork.example";
        app.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://evil.example", answers);
        app.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, answers);
        // The foreign origin is answered false at once. The app origin gets no answer yet; it
        // triggers a runtime permission request with REQ_GEO instead.
        assertEquals(List.of("https://evil.example=false"), answers.got);
        assertEquals(MainActivity.REQ_GEO, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        shadowOf(app.activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivering the grant completes the pending app-origin prompt with true. A later prompt
        // for a path under that origin is then answered true directly.
        app.activity.onRequestPermissionsResult(MainActivity.REQ_GEO,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        app.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt(origin + "/app/web/", answers);
        assertEquals(List.of("https://evil.example=false", origin + "=true", origin + "/app/web/=true"), answers.got);
    }

    @Test
    public void sessionIsBoundToThePageOrigin() {
        App app = App.start();
        WebViewClient client = app.shadow().getWebViewClient();
        client.onPageStarted(app.web, WEB + "web/index.html", null);
        // Nothing has been stored yet for this origin.
        assertNull(app.call("ZHNative", "readSession"));
        assertEquals(true, app.call("ZHNative", "writeSession", "tok_1-A"));
        // The token check accepts letters, digits, underscore and hyphen but rejects "+" and "=",
        // so the write returns false and nothing changes.
        assertEquals(false, app.call("ZHNative", "writeSession", "a+b="));
        assertEquals("tok_1-A", app.call("ZHNative", "readSession"));
        // The origin is taken from the latest onPageStarted URL. On a foreign host the store
        // neither reads the app token nor accepts writes.
        client.onPageStarted(app.web, "https://evil.example/app/web/index.html", null);
        assertNull(app.call("ZHNative", "readSession"));
        assertEquals(false, app.call("ZHNative", "writeSession", "stolen"));
        client.onPageStarted(app.web, WEB + "web/other.html", null);
        // Back on the app origin, the earlier token is still there; the foreign page's write
        // replaced nothing.
        assertEquals("tok_1-A", app.call("ZHNative", "readSession"));
    }

    @Test
    public void legacySessionMovesOnceWhenValid() {
        App app = App.start();
        app.shadow().getWebViewClient().onPageStarted(app.web, WEB + "web/index.html", null);
        // A legacy "durable-session" entry keyed by the origin that fails the token check reads as
        // null.
        app.activity.getSharedPreferences("durable-session", Context.MODE_PRIVATE).edit()
                .putString("https://app.fieldwork.example", "bad value").commit();
        assertNull(app.call("ZHNative", "readSession"));
        app.activity.getSharedPreferences("durable-session", Context.MODE_PRIVATE).edit()
                .putString("https://app.fieldwork.example", "old_token").commit();
        // A valid legacy value is returned and removed from the old store. It still reads
        // afterwards, so it now lives in the current store.
        assertEquals("old_token", app.call("ZHNative", "readSession"));
        assertFalse(app.activity.getSharedPreferences("durable-session", Context.MODE_PRIVATE)
                .contains("https://app.fieldwork.example"));
        assertEquals("old_token", app.call("ZHNative", "readSession"));
    }
}

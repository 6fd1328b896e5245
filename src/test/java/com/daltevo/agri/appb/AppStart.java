/*
 * A print-only test without assertions: it starts the app from its launcher, replays the page
 * start for the URL it loaded, fetches that URL through the WebView client and prints the status,
 * MIME type, first 200 bytes of the body and the sorted names of the registered bridges.
 */
package com.daltevo.agri.appb;

import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app from its launcher and prints what it shows: mvn test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        App app = App.start();
        String url = app.shadow().getLastLoadedUrl();
        // The shadow WebView only records loadUrl, so the client's start hook is called by hand.
        app.shadow().getWebViewClient().onPageStarted(app.web, url, null);
        WebResourceResponse page = app.fetch("GET", url);
        byte[] body = page.getData().readNBytes(200);
        // Read by field name from the shadow.
        Map<String, Object> bridges = ReflectionHelpers.getField(app.shadow(), "javascriptInterfaces");
        System.out.println("loaded:  " + url);
        System.out.println("status:  " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("page:    " + new String(body, "UTF-8").replace('\n', ' '));
        System.out.println("bridges: " + new java.util.TreeSet<>(bridges.keySet()));
    }
}

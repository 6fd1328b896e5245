/*
 * Checks the AppBVoice bridge: start and finish calls with a clip id, and replies read from the
 * last JavaScript the app ran. With no real microphone, speak() writes fixed bytes into the one
 * file in the cache "voice" directory and moves the main looper clock forward to stand in for a
 * held press. The tests cover a sent clip, the 60-second cutoff, interruption by pausing, a
 * missing permission and a press that is too short.
 */
package com.daltevo.agri.appb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice clips through AppBVoice; the test plays the microphone by writing the recorder's file. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Content is irrelevant; the reply's data is only compared with its Base64 form.
     */
    private static final byte[] SOUND = new byte[64];

    private static App withMic() {
        App app = App.start();
        shadowOf(app.activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return app;
    }

    /** The last message sent to window.__appbVoice. */
    private static JSONObject reply(App app) throws Exception {
        // Idling first lets queued replies reach the JavaScript before the last one is read.
        App.idle();
        String js = app.lastJs();
        assertTrue(js, js.startsWith("window.__appbVoice&&window.__appbVoice("));
        // Takes the text after the first '(' up to the last character, which is assumed to be ')';
        // the JavaScript call's argument is a JSON object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    private static File speak(App app, long ms) throws Exception {
        File[] clips = new File(app.activity.getCacheDir(), "voice").listFiles();
        // Exactly one clip file must exist, the recording in progress.
        assertEquals(1, clips.length);
        Files.write(clips[0].toPath(), SOUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return clips[0];
    }

    @Test
    public void heldPressSendsTheClipAsBase64() throws Exception {
        App app = withMic();
        app.call("AppBVoice", "start", "clip-0001");
        assertEquals("recording", reply(app).getString("phase"));
        File clip = speak(app, 2000);
        app.call("AppBVoice", "finish", "clip-0001");
        JSONObject done = reply(app);
        assertEquals("clip-0001", done.getString("id"));
        assertEquals("complete", done.getString("phase"));
        assertEquals(Base64.encodeToString(SOUND, Base64.NO_WRAP), done.getString("data"));
        // The clip file is deleted once it has been sent.
        assertTrue(!clip.exists());
    }

    @Test
    public void sixtySecondLimitFinishesAndLeavingTheAppEndsARecording() throws Exception {
        App app = withMic();
        app.call("AppBVoice", "start", "clip-0002");
        // Reaching 60 s completes the clip without a finish call.
        speak(app, 60_000);
        assertEquals("complete", reply(app).getString("phase"));
        app.call("AppBVoice", "start", "clip-0003");
        // Pausing mid-recording must produce an error reply that still carries the clip's id.
        app.controller.pause();
        JSONObject cut = reply(app);
        assertEquals("clip-0003", cut.getString("id"));
        assertEquals("录音中断了，已写的字还在", cut.getString("error"));
    }

    @Test
    public void shortPressAndMissingMicAreReportedAsErrors() throws Exception {
        App app = App.start();
        app.call("AppBVoice", "start", "clip-0004");
        // Without the permission, start requests it with REQ_MIC.
        assertEquals(VoiceRecorder.REQ_MIC, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        assertEquals("请允许使用麦克风，然后再按住说话", reply(app).getString("error"));
        app.call("AppBVoice", "start", "clip-0005");
        // A second start while still denied gets a reply whose error starts with "SETTINGS:".
        assertTrue(reply(app).getString("error").startsWith("SETTINGS:"));
        shadowOf(app.activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.call("AppBVoice", "start", "clip-0006");
        // 300 ms is short enough that finishing yields the short-press error.
        speak(app, 300);
        app.call("AppBVoice", "finish", "clip-0006");
        assertEquals("按住说话，说完再松开", reply(app).getString("error"));
    }
}

/*
 * Records short push-to-talk voice clips into AAC files in the cache's "voice" folder and reports
 * each attempt to a Reply callback as JSON. Each message carries the caller's id, a phase
 * ("recording", "complete" or "error") and either Base64 audio or a message for the user. start
 * checks the id and the microphone permission, starts a MediaRecorder and posts a 60-second limit.
 * finish stops it, checks duration and size and sends the bytes. Only one recording exists at a
 * time: id, recorder and file are shared, and an empty id means idle.
 */
package com.daltevo.agri.appb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

final class VoiceRecorder {
    /**
     * Request code passed with the RECORD_AUDIO permission request.
     */
    static final int REQ_MIC = 45;
    private static final long MAX_MS = 60_000;

    interface Reply { void send(JSONObject message); }

    private final Activity activity;
    private final Reply reply;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File file;
    private String id = "";
    private long started;
    /**
     * The lambda reads the field when it runs, so the timer always finishes whichever recording is
     * current.
     */
    private final Runnable limit = () -> finish(id);

    VoiceRecorder(Activity activity, Reply reply) {
        this.activity = activity;
        this.reply = reply;
        // Clears clips left from earlier runs, since finish and cancel normally delete each file
        // themselves.
        purge();
    }

    private void purge() {
        File[] files = new File(activity.getCacheDir(), "voice").listFiles();
        if (files == null) return;
        for (File item : files) if (item.isFile()) item.delete();
    }

    private void emit(String id, String phase, String data, String error) {
        try {
            JSONObject item = new JSONObject().put("id", id).put("phase", phase);
            if (data != null) item.put("data", data);
            if (error != null) item.put("error", error);
            reply.send(item);
        } catch (Exception ignored) { }
    }

    void start(String raw) {
        // Any recording in progress is dropped first, even when the new id then turns out invalid.
        cancel();
        if (raw == null || !raw.matches("[A-Za-z0-9-]{8,64}")) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences state = activity.getSharedPreferences("appb-perm", Context.MODE_PRIVATE);
            // Asked before and no rationale offered means the user blocked the prompt, so the
            // "SETTINGS:" message points to system settings instead of asking again.
            if (state.getBoolean("mic-asked", false)
                    && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                emit(raw, "error", null, "SETTINGS:麦克风权限已关闭，请在手机设置里打开");
            } else {
                state.edit().putBoolean("mic-asked", true).apply();
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                emit(raw, "error", null, "请允许使用麦克风，然后再按住说话");
            }
            return;
        }
        // Set before the try so the catch can report the id; the catch copies it because cancel
        // clears it.
        id = raw;
        try {
            File dir = new File(activity.getCacheDir(), "voice");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception();
            file = File.createTempFile("voice-", ".aac", dir);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(16_000);
            recorder.setAudioEncodingBitRate(32_000);
            // Same 2 MiB ceiling that finish checks against.
            recorder.setMaxFileSize(2 * 1024 * 1024);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            started = SystemClock.elapsedRealtime();
            handler.postDelayed(limit, MAX_MS);
            emit(raw, "recording", null, null);
        } catch (Exception ignored) {
            String name = id;
            cancel();
            emit(name, "error", null, "录音没有开始，请重试，或者直接打字");
        }
    }

    void finish(String raw) {
        // Ignores calls for another id, repeated calls and calls while idle.
        if (id.isEmpty() || !id.equals(raw) || recorder == null) return;
        String name = id;
        File sound = file;
        // Measured before stopping. A 300 ms press gives length 300, which fails the 400 ms check
        // below and yields the "press and hold" message.
        long length = SystemClock.elapsedRealtime() - started;
        try {
            handler.removeCallbacks(limit);
            recorder.stop();
            recorder.release();
            recorder = null;
            id = "";
            file = null;
            if (length < 400 || sound.length() < 16 || sound.length() > 2 * 1024 * 1024)
                throw new Exception();
            emit(name, "complete",
                    Base64.encodeToString(Files.readAllBytes(sound.toPath()), Base64.NO_WRAP),
                    null);
        } catch (Exception ignored) {
            // State is already cleared here, so cancel mainly removes any leftover recorder or
            // file.
            cancel();
            emit(name, "error", null, length < 400 ? "按住说话，说完再松开" : "没有录到清楚的声音，请再试一次");
        } finally {
            // The clip is deleted in every case, after its bytes have been read.
            if (sound != null) sound.delete();
        }
    }

    void cancel() {
        handler.removeCallbacks(limit);
        if (recorder != null) {
            // stop can throw, for instance when nothing was recorded; release must still run.
            try { recorder.stop(); } catch (Exception ignored) { }
            recorder.release();
            recorder = null;
        }
        if (file != null) file.delete();
        file = null;
        id = "";
    }

    void background() {
        String name = id;
        cancel();
        // An error is sent only if a recording was actually running.
        if (!name.isEmpty()) emit(name, "error", null, "录音中断了，已写的字还在");
    }
}

/*
 * Runnable that drives a KwsEngine in one of three modes: 1 releases the engine, 0 runs audio
 * capture and keyword spotting, and any other mode stops listening. Mode 0 opens a 16 kHz mono
 * 16-bit AudioRecord with a source taken from the "ui" preferences and attaches whichever audio
 * effects are available. It then reads 1600-sample frames, converts them to floats and feeds a
 * sherpa-onnx stream built from engine.lastKeywords. Each hit goes to the engine's listener. The
 * loop runs until engine.running is cleared, and failures are reported through
 * engine.onEngineError.
 */
package com.pelrerix.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.k2fsa.sherpa.onnx.OnlineStream;

public final class KwsTask implements Runnable {
    /**
     * Shared engine that supplies the context, spotter, keywords, running flag, listener and error
     * callback used by mode 0.
     */
    public final KwsEngine engine;
    public final int mode;

    public KwsTask(KwsEngine engine, int mode) {
        this.mode = mode;
        this.engine = engine;
    }

    @Override
    public void run() {
        switch (mode) {
            // Release failures are logged and swallowed, so the task ends normally either way.
            case 1:
                try {
                    engine.releaseEngine();
                } catch (Throwable t) {
                    android.util.Log.w("VoiceWatch", "release fail", t);
                }
                return;
            // Any mode other than 0 and 1 stops listening. Only this branch checks for a null
            // engine, and every error it hits is discarded.
            default:
                try {
                    if (engine != null) engine.stopListening();
                } catch (Throwable ignored) {
                }
                return;
            case 0:
                int minBuf = AudioRecord.getMinBufferSize(
                        16000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // 1600 samples at 16000 Hz is 100 ms of audio per read.
                int frameSamples = 1600;
                // The buffer is the larger of the platform minimum and 1600 × 4 × 2 = 12800 bytes,
                // which is four 100 ms frames of 16-bit audio.
                int bufBytes = Math.max(minBuf, frameSamples * 4 * 2);

                // A kws_src of 0, any unmatched value, or an unreadable preference keeps
                // VOICE_RECOGNITION. A value of 1 selects MIC and 2 selects VOICE_COMMUNICATION.
                int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                try {
                    int srcIdx = engine.appContext.getSharedPreferences(
                            "ui", Context.MODE_PRIVATE).getInt("kws_src", 0);
                    if (srcIdx == 1) audioSource = MediaRecorder.AudioSource.MIC;
                    else if (srcIdx == 2) audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                } catch (Throwable ignore) {}

                // The effect handles are declared outside the try so the finally block can release
                // whichever ones were created.
                android.media.audiofx.AcousticEchoCanceler aecAudioFx = null;
                android.media.audiofx.NoiseSuppressor nsAudioFx = null;
                android.media.audiofx.AutomaticGainControl agcAudioFx = null;

                // Without the record permission the task returns before the try, so no recorder
                // exists and the finally block never runs.
                if (engine.appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    engine.onEngineError("没有录音权限，声控无法工作（去系统设置里给本应用开麦克风）");
                    return;
                }

                AudioRecord recorder = null;
                OnlineStream vadSpotterStream = null;
                try {
                    recorder = new AudioRecord(audioSource,
                            16000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufBytes);
                    // A recorder that failed to initialize is still released by the finally block
                    // on this return.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        engine.onEngineError("麦克风初始化失败（可能被其它应用占用）");
                        return;
                    }
                    android.media.AudioManager amAudio =
                            (android.media.AudioManager) engine.appContext.getSystemService(
                                    Context.AUDIO_SERVICE);
                    // The two headset flags are used only to decide on echo cancellation and for
                    // the log line.
                    boolean wiredOn = false;
                    boolean btSco = false;
                    try { wiredOn = amAudio.isWiredHeadsetOn(); } catch (Throwable ignore) {}
                    try { btSco = amAudio.isBluetoothScoOn(); } catch (Throwable ignore) {}
                    // routed is a log label: "?" when no device is reported or the lookup throws,
                    // a short name for the four listed types, and otherwise "type" followed by the
                    // numeric type.
                    String routed = "?";
                    try {
                        android.media.AudioDeviceInfo devInfo = recorder.getRoutedDevice();
                        if (devInfo != null) {
                            switch (devInfo.getType()) {
                                case android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC: routed = "builtin"; break;
                                case android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET: routed = "wired-headset"; break;
                                case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO: routed = "bt-sco"; break;
                                case android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: routed = "bt-a2dp"; break;
                                default: routed = "type" + devInfo.getType();
                            }
                            // Prefer the built-in mic over a Bluetooth SCO input.
                            if (devInfo.getType() == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                                android.media.AudioDeviceInfo builtin = null;
                                try {
                                    for (android.media.AudioDeviceInfo d : amAudio.getDevices(
                                            android.media.AudioManager.GET_DEVICES_INPUTS)) {
                                        if (d.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                                            builtin = d; break;
                                        }
                                    }
                                } catch (Throwable ignore) {}
                                // setPreferredDevice returns whether the request was accepted.
                                // Only then is "->builtin" appended, giving for example
                                // "bt-sco->builtin".
                                if (builtin != null && recorder.setPreferredDevice(builtin)) {
                                    routed += "->builtin";
                                }
                            }
                        }
                    } catch (Throwable ignore) {}
                    int sessionId = recorder.getAudioSessionId();
                    try {
                        // The flag is true for a wired headset as well as for SCO, and either one
                        // suppresses echo cancellation.
                        boolean hasBtPath = wiredOn || btSco;
                        if (!hasBtPath
                                && android.media.audiofx.AcousticEchoCanceler.isAvailable()) {
                            aecAudioFx = android.media.audiofx.AcousticEchoCanceler.create(sessionId);
                            if (aecAudioFx != null) aecAudioFx.setEnabled(true);
                        }
                        // Noise suppression is opt-in through kws_ns, which defaults to false.
                        // Gain control is attached whenever it is available.
                        boolean wantNs = false;
                        try { wantNs = engine.appContext.getSharedPreferences("ui", Context.MODE_PRIVATE)
                                        .getBoolean("kws_ns", false); } catch (Throwable ignore) {}
                        if (wantNs && android.media.audiofx.NoiseSuppressor.isAvailable()) {
                            nsAudioFx = android.media.audiofx.NoiseSuppressor.create(sessionId);
                            if (nsAudioFx != null) nsAudioFx.setEnabled(true);
                        }
                        if (android.media.audiofx.AutomaticGainControl.isAvailable()) {
                            agcAudioFx = android.media.audiofx.AutomaticGainControl.create(sessionId);
                            if (agcAudioFx != null) agcAudioFx.setEnabled(true);
                        }
                        android.util.Log.i("VoiceKws", "audio: src=" + audioSource
                                + " routed=" + routed + " wired=" + wiredOn + " btSco=" + btSco
                                + " aec=" + (aecAudioFx != null)
                                + " ns=" + (nsAudioFx != null) + "(want=" + wantNs + ")"
                                + " agc=" + (agcAudioFx != null));
                    } catch (Throwable t) {
                        // An effect failure is only logged. Capture continues with whatever
                        // effects were created before the exception.
                        android.util.Log.w("VoiceKws", "audio fx fail", t);
                    }

                    // startRecording can fail without throwing, so success is confirmed by reading
                    // back the recording state.
                    boolean started;
                    try {
                        recorder.startRecording();
                        started = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                    } catch (Throwable t) {
                        android.util.Log.w("VoiceKws", "startRecording throw", t);
                        started = false;
                    }
                    if (!started) {
                        MicLogger.log(engine.appContext, "VoiceKws", "startRecording FAILED (系统拒绝/被占用)");
                        engine.onEngineError("麦克风没能启动（被系统限制或其它应用占用）：回到助手页面再进视频即可恢复");
                        return;
                    }
                    MicLogger.log(engine.appContext, "VoiceKws", "START ok src=" + audioSource);

                    // The stream is created only after recording has started, so the earlier error
                    // returns have no stream to release.
                    vadSpotterStream = engine.spotter.createStream(engine.lastKeywords);

                    short[] shortBuf = new short[frameSamples];
                    float[] floatBuf = new float[frameSamples];
                    // Counts consecutive reads that returned no samples. Any read with data resets
                    // it, and 50 empty reads in a row end the task with an error.
                    int silenceFrames = 0;
                    long lastLevelLogMs = System.currentTimeMillis();
                    // Holds the largest absolute sample since the last level log. It is logged and
                    // reset at most once every 10 seconds.
                    int peakAbs = 0;
                    // Clearing engine.running ends the loop once the current read returns.
                    while (engine.running) {
                        int n = recorder.read(shortBuf, 0, shortBuf.length);
                        if (n <= 0) {
                            if (++silenceFrames >= 50) {
                                MicLogger.log(engine.appContext, "VoiceKws", "MIC-SILENT 50 帧无数据，放弃");
                                engine.onEngineError("麦克风没有数据：请在系统设置里把本应用的麦克风权限改为「始终允许」（或检查是否有其它应用占用麦克风）");
                                return;
                            }
                            continue;
                        }
                        for (int i = 0; i < n; i++) {
                            short s = shortBuf[i];
                            // Dividing by 32768 maps samples into [-1, 1): for example -32768
                            // becomes -1.0 and 16384 becomes 0.5.
                            floatBuf[i] = s / 32768f;
                            // The short is promoted to int before negation, so -32768 yields 32768
                            // and does not wrap.
                            int abs = s < 0 ? -s : s;
                            if (abs > peakAbs) peakAbs = abs;
                        }
                        long nowMs = System.currentTimeMillis();
                        if (nowMs - lastLevelLogMs >= 10000) {
                            MicLogger.log(engine.appContext, "VoiceKws", "mic-level peak=" + peakAbs + " (满量程32767)");
                            lastLevelLogMs = nowMs;
                            peakAbs = 0;
                        }
                        silenceFrames = 0;

                        // Only the n samples this read filled are fed; the rest of floatBuf is stale.
                        vadSpotterStream.acceptWaveform(n == floatBuf.length ? floatBuf : java.util.Arrays.copyOf(floatBuf, n), 16000);
                        // Decodes while the stream has enough buffered audio. After a hit the
                        // stream is reset and the inner loop exits, so the next hit must come from
                        // fresh audio.
                        while (engine.spotter.isReady(vadSpotterStream)) {
                            engine.spotter.decode(vadSpotterStream);
                            com.k2fsa.sherpa.onnx.KeywordSpotterResult vRes = engine.spotter.getResult(vadSpotterStream);
                            // A null result maps to an empty keyword, which counts as no hit.
                            String kwsHit = vRes == null ? "" : vRes.getKeyword();
                            if (kwsHit != null && !kwsHit.isEmpty()) {
                                android.util.Log.i("VoiceKws", "HIT " + kwsHit);
                                MicLogger.log(engine.appContext, "VoiceKws", "HIT " + kwsHit);
                                // The listener is cast to VoiceWatchService. A null listener
                                // simply drops the hit.
                                if (engine.listener != null) ((VoiceWatchService) engine.listener).handleKeyword(kwsHit);
                                engine.spotter.reset(vadSpotterStream);
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any exception in setup or in the loop, including one from the listener, is
                    // logged and reported with its simple class name.
                    android.util.Log.w("VoiceKws", "loop error", t);
                    engine.onEngineError("声控监听中断：" + t.getClass().getSimpleName());
                } finally {
                    // The spotter stream and the effects are released before the recorder. Each
                    // release is guarded so one failure does not skip the rest, and this runs on
                    // every return after the permission check.
                    if (vadSpotterStream != null) try { vadSpotterStream.release(); } catch (Throwable ignore) {}
                    if (agcAudioFx != null) try { agcAudioFx.release(); } catch (Throwable ignore) {}
                    if (nsAudioFx != null) try { nsAudioFx.release(); } catch (Throwable ignore) {}
                    if (aecAudioFx != null) try { aecAudioFx.release(); } catch (Throwable ignore) {}
                    if (recorder != null) {
                        try { recorder.stop(); } catch (Throwable ignore) {}
                        try { recorder.release(); } catch (Throwable ignore) {}
                    }
                }
                return;
        }
    }
}

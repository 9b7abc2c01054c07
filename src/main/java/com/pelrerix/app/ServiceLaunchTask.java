/*
 * Runs one of two service jobs chosen by kind: reopening MainActivity from AssistService, or
 * swapping VoiceWatchService's recognizer for a newly built KwsEngine. The swap clears the
 * service's recognizer field, tears the old engine down, initializes the new one and then installs
 * it. It records the outcome in VoiceWatchService's static flags, updates the notification and
 * calls publishState, except where the service was already destroyed.
 */
package com.pelrerix.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// 统一承接两段在后台执行的业务体，按 kind 分派：
// kind 0：拉起主界面，可附带请求麦克风标记和返回来源 APP 的包名。
// 其他：重建唤醒语音识别器（用于灵敏度切换，不重启 VoiceWatchService），旧实例释放后按 askMic 恢复待机或监听，并更新通知。
public final class ServiceLaunchTask implements Runnable {

    public final int kind;

    public final Service service;
    public final boolean askMic;
    public ServiceLaunchTask(Service s, boolean askMic, int kind) { this.kind = kind; this.service = s; this.askMic = askMic; }
    @Override
    public void run() {
        // Kind 0 needs an AssistService and any other kind a VoiceWatchService; a mismatch
        // throws ClassCastException before any try block.
        switch (kind) {
            case 0: {
                Context ctx = (AssistService) service;
                try {
                    Intent intent = new Intent(ctx, MainActivity.class);
                    // NEW_TASK is needed because a Service, not an Activity, starts the activity.
                    // CLEAR_TOP clears any activities above an existing MainActivity in its task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (askMic) intent.putExtra("ask_mic", true);
                    String returnPkg = AssistService.getReturnPackage();
                    // The return package is attached only when non-empty, and any launch failure
                    // is ignored.
                    if (!returnPkg.isEmpty()) intent.putExtra("return_pkg", returnPkg);
                    ctx.startActivity(intent);
                } catch (Throwable ignored) {}
                return;
            }
            default: {
                VoiceWatchService svc = (VoiceWatchService) service;
                KwsEngine old = svc.recognizer;
                // The field is cleared before teardown. stop and release sit in separate try
                // blocks, so a throwing stop still lets release run.
                svc.recognizer = null;
                if (old != null) {
                    try { old.stop(); } catch (Throwable ignored) {}
                    try {
                        old.release();
                    } catch (Throwable e) {
                        Log.w("VoiceWatch", "reload release fail", e);
                    }
                }
                KwsEngine fresh = new KwsEngine(svc.getApplicationContext());
                // The service is set as the listener before init is called.
                fresh.listener = svc;
                try {
                    fresh.init();
                } catch (Throwable e) {
                    Log.w("VoiceWatch", "reload init fail", e);
                    // On init failure every reload and voice flag is reset and recognizer stays
                    // null. The error message goes into the notification through String.valueOf,
                    // so a null message reads as null.
                    svc.reloading = false;
                    VoiceWatchService.isReloading = false;
                    VoiceWatchService.isListening = false;
                    VoiceWatchService.isReady = false;
                    VoiceWatchService.isStandby = false;
                    svc.updateNotification("灵敏度切换失败", String.valueOf(e.getMessage()));
                    svc.publishState();
                    return;
                }
                // destroyed is checked after init, so an engine built for a service that has since
                // ended is released instead of installed.
                if (svc.destroyed) {
                    // 服务已结束：新建的识别器直接释放
                    try { fresh.release(); } catch (Throwable ignored) {}
                    svc.reloading = false;
                    VoiceWatchService.isReloading = false;
                    VoiceWatchService.isStandby = false;
                } else {
                    svc.recognizer = fresh;
                    svc.reloading = false;
                    VoiceWatchService.isReloading = false;
                    VoiceWatchService.isReady = true;
                    // When askMic is true, the engine is left idle in standby. When it is false,
                    // listening starts at once and AssistService's voice trigger fields are reset
                    // before the state broadcast.
                    if (askMic) {
                        VoiceWatchService.isStandby = true;
                        VoiceWatchService.isListening = false;
                        KwsEngine.notifyState(svc.getApplicationContext());
                        svc.updateNotification("声控待机中", "灵敏度已切换为「中」");
                    } else {
                        fresh.startListening();
                        VoiceWatchService.isStandby = false;
                        VoiceWatchService.isListening = true;
                        try {
                            AssistService.voiceListening = true;
                            AssistService.voiceFired = false;
                            AssistService.voiceFiredAt = 0L;
                        } catch (Throwable ignored) {}
                        KwsEngine.notifyState(svc.getApplicationContext());
                        svc.updateNotification("声控监听中", "灵敏度「中」· 说「上滑」试试");
                    }
                    svc.publishState();
                }
                return;
            }
        }
    }
}

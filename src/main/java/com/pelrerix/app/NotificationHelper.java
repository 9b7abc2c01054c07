package com.pelrerix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

// 通知渠道与对应的 Builder：安装确认、新版本、公告、声控服务（API 26+）。
public abstract class NotificationHelper {

    public static NotificationChannel installChannel() {
        return new NotificationChannel("install", "安装确认", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void describeInstallChannel(NotificationChannel ch) {
        ch.setDescription("新版本下载完成后，点通知完成安装");
    }

    public static NotificationChannel updateChannel() {
        return new NotificationChannel("update", "新版本提醒", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void describeUpdateChannel(NotificationChannel ch) {
        ch.setDescription("有新版本时提醒更新");
    }

    public static NotificationChannel assistNoticeChannel() {
        return new NotificationChannel("notice", "公告", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setRemindDescription(NotificationChannel ch) {
        ch.setDescription("助手的公告与提醒");
    }

    public static void showKeepBadge(NotificationChannel ch) {
        ch.setShowBadge(true);
    }

    public static void silenceChannel(NotificationChannel ch) {
        ch.setSound(null, null);
    }

    public static void enableChannelVibration(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    // 旧版本留下的两个渠道
    public static void deleteLegacyAdskipV4Channel(NotificationManager nm) {
        nm.deleteNotificationChannel("adskip_v4");
    }

    public static void deleteLegacyAdskipV3Channel(NotificationManager nm) {
        nm.deleteNotificationChannel("adskip_v3");
    }

    public static Notification.Builder installConfirmBuilder(Context ctx) {
        return new Notification.Builder(ctx, "install");
    }

    public static Notification.Builder updateBuilder(Context ctx) {
        return new Notification.Builder(ctx, "update");
    }

    public static Notification.Builder assistNoticeBuilder(Context ctx) {
        return new Notification.Builder(ctx, "notice");
    }

    // 声控服务的常驻通知：建好渠道再给 Builder
    public static Notification.Builder voiceBuilder(Context ctx) {
        NotificationChannel ch = new NotificationChannel("voice", "声控监听", NotificationManager.IMPORTANCE_LOW);
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        return new Notification.Builder(ctx, "voice");
    }
}

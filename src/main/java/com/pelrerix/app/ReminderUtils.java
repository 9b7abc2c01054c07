package com.pelrerix.app;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// 内置配置：assets/assist_config.json，每次调用都重新读取
public abstract class ReminderUtils {
    /** An unreadable config gives an empty object, so every key takes its default. */
    public static JSONObject getConfig(Context ctx) {
        try (InputStream in = ctx.getAssets().open("assist_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}

package com.pelrerix.app;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public abstract class MicLogger {
    public static final Object lock = new Object();
    public static File currentLogFile = null;

    public static void log(Context ctx, String tag, String msg) {
        if (ctx == null) return;
        try {
            synchronized (lock) {
                String ts = DateFormat.format("MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
                String line = ts + " [" + tag + "] " + msg + "\n";

                File logFile = resolveLogFile();
                if (logFile != null) {
                    appendToFile(logFile, line);
                }

                File privDir = ctx.getExternalFilesDir(null);
                if (privDir == null) privDir = ctx.getFilesDir();
                if (privDir != null) {
                    try {
                        File diagFile = new File(privDir, "diag.log");
                        appendToFile(diagFile, line);
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable ignore) {}
    }

    public static File resolveLogFile() {
        if (currentLogFile != null && isWritable(currentLogFile)) return currentLogFile;

        File dl = new File(File.separator + "sdcard" + File.separator + "Download");
        File f = new File(dl, "短剧声控助手-log.txt");
        if (!f.exists() || isWritable(f)) {
            currentLogFile = f;
            return f;
        }

        // the shared file belongs to another install, use a per-uid name instead
        String fallback = "短剧声控助手-log.txt".replace(".txt", "-u" + android.os.Process.myUid() + ".txt");
        f = new File(dl, fallback);
        if (isWritable(f)) {
            currentLogFile = f;
            return f;
        }
        currentLogFile = f.exists() ? null : f;
        return currentLogFile;
    }


    public static boolean isWritable(File f) {
        if (f == null) return false;
        try {
            if (f.exists() && !f.canWrite()) return false;
            FileOutputStream fos = new FileOutputStream(f, true);
            fos.close();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void appendToFile(File f, String line) throws IOException {
        StringBuilder output = new StringBuilder();
        boolean needAppend = true;

        // past 1 MB, keep only the last two fifths of the file, starting at a full line
        if (f.exists() && f.length() > 1024 * 1024) {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            long halfPos = f.length() * 3 / 5;
            byte[] keep = new byte[(int) (f.length() - halfPos)];
            raf.seek(halfPos);
            raf.readFully(keep);
            raf.close();
            String str = new String(keep, StandardCharsets.UTF_8);

            int idx = str.indexOf('\n');
            if (idx >= 0) str = str.substring(idx + 1);
            output.append(str);
            needAppend = false;
        }

        output.append(line);
        FileOutputStream fos = new FileOutputStream(f, needAppend);
        try {
            fos.write(output.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            fos.close();
        }
    }
}

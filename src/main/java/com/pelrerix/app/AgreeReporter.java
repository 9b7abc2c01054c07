package com.pelrerix.app;

import android.content.Context;

  /**
   * Sends one agree record carrying the device id, kind and version. It does network I/O, so it
   * belongs off the main thread. All errors are dropped and nothing retries.
   */
  public final class AgreeReporter implements Runnable {
      public final Context    ctx;
      public final String kind;
      public final String version;

      public AgreeReporter(Context c, String k, String v) { this.ctx = c; this.kind = k; this.version = v; }
      @Override public void run() {
          try {
              UpdateAssistant.httpGet("https://stat.example/duanju-stat?t=agree&did="
                      + StatReporter.getDeviceId(ctx) + "&kind=" + kind
                      + "&v=" + version);
          } catch (Throwable ignored) {}
      }
  }

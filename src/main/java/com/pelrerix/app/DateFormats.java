package com.pelrerix.app;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateFormats {
    /**
     * SimpleDateFormat is not thread-safe, so use it from one thread at a time; Locale.US keeps
     * the digits ASCII.
     */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
}

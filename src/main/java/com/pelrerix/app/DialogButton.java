package com.pelrerix.app;

import android.content.DialogInterface;

public final class DialogButton {
    public final boolean dismissOnClick;
    public final String label;
    public final DialogInterface.OnClickListener listener;
    public final boolean primary;

    public DialogButton(String text, boolean isPrimary, boolean autoDismiss, DialogInterface.OnClickListener l) {
        this.label = text;
        this.primary = isPrimary;
        this.dismissOnClick = autoDismiss;
        this.listener = l;
    }
}

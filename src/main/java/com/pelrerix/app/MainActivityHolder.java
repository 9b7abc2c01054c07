package com.pelrerix.app;

public final class MainActivityHolder {
    public final MainActivity activity;

    public MainActivityHolder(MainActivity act) {
        this.activity = act;
    }
}

package com.taltenor.poslovi;

/**
 * Adds no startup work of its own; super.onCreate() must still run first.
 */
public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}

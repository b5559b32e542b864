/*
 * Subclasses the library delegation service; onCreate only calls the parent.
 */
package com.taltenor.poslovi;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}

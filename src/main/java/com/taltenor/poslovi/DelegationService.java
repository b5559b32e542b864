package com.taltenor.poslovi;

public class DelegationService extends com.taltenor.poslovi.DelegationService {
    /**
     * Adds nothing beyond the inherited setup, which super.onCreate() performs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}

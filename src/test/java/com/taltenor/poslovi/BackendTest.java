package com.taltenor.poslovi;

import org.junit.After;
import org.junit.Before;

import backend.BackendServer;

/**
 * A test of the app against the stand-in backend: a fresh server per test, the app pointed at it.
 */
public abstract class BackendTest {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startBackend();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}

package com.drametix.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import com.drametix.stubs.Hosts;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** Registers the stand-ins as the README's example does; the test body runs off the main thread. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class HostTestCase {
    protected Application app;

    @Before
    public void registerHosts() {
        app = RuntimeEnvironment.getApplication();
        Hosts.register(app);
    }

    public static void assertOk(Bundle b) {
        assertEquals(b.getString("errorMsg"), 0, b.getInt("errorCode"));
    }

    public static void assertError(Bundle b) {
        assertEquals(b.getString("errorMsg"), 1, b.getInt("errorCode"));
    }
}

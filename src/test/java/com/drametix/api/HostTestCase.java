package com.drametix.api;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.drametix.stubs.Hosts;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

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

    /** Lets the main thread handle what was posted to it, such as broadcasts sent and not awaited. */
    public static void idleMainThread() {
        // Runs main-looper tasks until none is due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a call on the main thread, as an app's activity would, and returns its result. */
    public static <T> T onMainThread(Callable<T> call) throws Exception {
        // Idling before get means the posted task has already run, so get does not wait. An
        // exception thrown by call comes out of get as ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Handler(Looper.getMainLooper()).post(task);
        idleMainThread();
        return task.get();
    }

    public boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent.
            app.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Intent nextStartedActivity() {
        // Each call takes the next started activity off the queue, and returns null when none is
        // left.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Singletons, routes and bindings live in statics as long as the sandbox: forget those of a
     * class (objects null, ints -1 as "not checked yet", booleans false) to start it afresh.
     */
    public static void forgetStatics(Class<?> c) {
        try {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == int.class ? -1 : f.getType() == boolean.class ? (Object) false : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void assertOk(Bundle b) {
        // errorCode 0 means success. errorMsg is the failure message, so a failed assert shows the
        // SDK's own text.
        assertEquals(b.getString("errorMsg"), 0, b.getInt("errorCode"));
    }

    public static void assertError(Bundle b) {
        // errorCode 1 means error; any other code fails both assertOk and assertError.
        assertEquals(b.getString("errorMsg"), 1, b.getInt("errorCode"));
    }
}

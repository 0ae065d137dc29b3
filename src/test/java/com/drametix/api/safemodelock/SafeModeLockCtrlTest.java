/*
 * Checks that SafeModeLockCtrl.setSafeModeLock starts a fixed activity whose intent carries the
 * enable flag and the launcher package as extras, and that an empty launcher name is refused.
 */
package com.drametix.api.safemodelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.drametix.api.HostTestCase;

import org.junit.Test;

public class SafeModeLockCtrlTest extends HostTestCase {
    @Test
    public void startsTheSafeModeLockActivity() {
        forgetStatics(SafeModeLockCtrl.class); // the activity is started from the singleton's application
        assertOk(SafeModeLockCtrl.getInstance(app).setSafeModeLock(true, "com.example.launcher"));
        // nextStartedActivity returns the intent the call launched; the component is compared by
        // full class name, so renaming that activity breaks this test.
        Intent started = nextStartedActivity();
        assertEquals("com.drametix.dmservice.safemodelock.SafeModeLock", started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("enable", false));
        assertEquals("com.example.launcher", started.getStringExtra("launcher"));
    }

    @Test
    public void refusesAnEmptyLauncher() {
        // No statics are cleared here, so the refusal must hold whichever application the
        // singleton already holds.
        assertError(SafeModeLockCtrl.getInstance(app).setSafeModeLock(true, ""));
    }
}

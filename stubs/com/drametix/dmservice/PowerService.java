/*
 * Stand-in for the device's dmservice power service (action com.drametix.dmservice.action.Power),
 * not part of the SDK. Reboot and factory reset are only counted; wake locks are real
 * PowerManager wake locks of the (Robolectric) system, one per package.
 */
package com.drametix.dmservice;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.drametix.stubs.Reply;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class PowerService extends IPowerCtrlAidl.Stub {
    public int reboots;
    public int factoryResets;
    private final Map<String, PowerManager.WakeLock> mWakeLocks = new HashMap<>();

    @Override
    public Bundle RunFactoryReset() {
        factoryResets++;
        return Reply.ok("Result", true);
    }

    @Override
    public Bundle RunReboot() {
        reboots++;
        return Reply.ok("Result", true);
    }

    @Override
    public Bundle acquireWakeLock(String packageName, long timeout) {
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, packageName);
        lock.acquire(timeout);
        mWakeLocks.put(packageName, lock);
        return Reply.ok();
    }

    @Override
    public Bundle releaseWakeLock(String packageName) {
        PowerManager.WakeLock lock = mWakeLocks.remove(packageName);
        if (lock == null)
            return Reply.fail("no wake lock held by " + packageName);
        lock.release();
        return Reply.ok();
    }
}

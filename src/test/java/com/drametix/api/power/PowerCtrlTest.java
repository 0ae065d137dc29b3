/*
 * Drives PowerCtrl's boot and wake-lock calls. ColdBoot and WarmBoot are checked through the
 * factory-reset and reboot counters of Hosts.POWER. The wake lock is checked through Robolectric's
 * ShadowPowerManager, which exposes the latest lock created.
 */
package com.drametix.api.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class PowerCtrlTest extends HostTestCase {
    @Test
    public void coldAndWarmBootReachTheService() {
        // Counters are read before the calls and compared as deltas, since earlier tests may
        // already have raised them.
        int resets = Hosts.POWER.factoryResets;
        int reboots = Hosts.POWER.reboots;
        PowerCtrl power = new PowerCtrl(app);

        Bundle cold = power.ColdBoot();
        assertOk(cold);
        assertTrue(cold.getBoolean("Result"));
        assertTrue(power.WarmBoot().getBoolean("Result"));
        assertEquals(resets + 1, Hosts.POWER.factoryResets);
        assertEquals(reboots + 1, Hosts.POWER.reboots);
    }

    @Test
    public void wakeLockIsHeldUntilReleased() {
        PowerCtrl power = new PowerCtrl(app);
        assertOk(power.acquireWakeLock(60000));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        assertOk(power.releaseWakeLock());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A second release with no lock held must report an error, so releaseWakeLock has to
        // notice that it no longer holds a lock.
        assertError(power.releaseWakeLock());
    }
}

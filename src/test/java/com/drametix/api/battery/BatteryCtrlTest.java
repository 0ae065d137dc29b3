/*
 * Checks that BatteryCtrl reports level, voltage and technology taken from the sticky battery
 * broadcast, which is sent before the controller is built so it is already in place when read.
 */
package com.drametix.api.battery;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.drametix.api.HostTestCase;

import org.junit.Test;

public class BatteryCtrlTest extends HostTestCase {
    @Test
    public void readsBatteryInfoFromTheService() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3870).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));

        BatteryCtrl battery = new BatteryCtrl(app);
        Bundle level = battery.getBatteryLevel();
        assertOk(level);
        // The level comes back as a percentage of the scale: 150 out of 200 gives 150 * 100 / 200
        // = 75.
        assertEquals(75, level.getInt("BatteryLevel"));
        assertEquals(3870, battery.getVoltage().getInt("Voltage"));
        assertEquals("Li-ion", battery.getTechnology().getString("Technology"));
    }
}

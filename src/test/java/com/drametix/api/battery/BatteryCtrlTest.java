package com.drametix.api.battery;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.drametix.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BatteryCtrlTest {
    @Test
    public void readsBatteryInfoFromTheService() {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.register(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 150).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3870).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));

        BatteryCtrl battery = new BatteryCtrl(app);
        Bundle level = battery.getBatteryLevel();
        assertEquals(BatteryCtrl.RESULT_CODE_SUCCESS, level.getInt("errorCode"));
        assertEquals(75, level.getInt("BatteryLevel"));
        assertEquals(3870, battery.getVoltage().getInt("Voltage"));
        assertEquals("Li-ion", battery.getTechnology().getString("Technology"));
    }
}

/*
 * Stand-in for the device's dmservice battery service (action com.drametix.dmservice.action.battery),
 * not part of the SDK. It reads the battery state that the (Robolectric) system holds in its sticky
 * ACTION_BATTERY_CHANGED broadcast.
 */
package com.drametix.dmservice;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import com.drametix.stubs.Reply;

import org.robolectric.RuntimeEnvironment;

public class BatteryService extends IBatteryCtrlAidl.Stub {
    private Intent state() {
        Intent sticky = RuntimeEnvironment.getApplication().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return sticky != null ? sticky : new Intent();
    }

    @Override
    public Bundle getChargingStatus() {
        return Reply.ok("ChargingStatus", state().getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
    }

    @Override
    public Bundle getCycleCount() {
        return Reply.ok("CycleCount", state().getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, 0));
    }

    @Override
    public Bundle getDateOfManufacture() {
        return Reply.ok("DateOfManufacture", state().getStringExtra("date_of_manufacture"));
    }

    @Override
    public Bundle getBatteryLevel() {
        Intent s = state();
        int level = s.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = s.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return Reply.ok("BatteryLevel", level < 0 ? -1 : level * 100 / scale);
    }

    @Override
    public Bundle getPluggedInStatus() {
        return Reply.ok("PluggedInStatus", state().getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    @Override
    public Bundle getSerialNumber() {
        return Reply.ok("SerialNumber", state().getStringExtra("serial_number"));
    }

    @Override
    public Bundle getStateOfHealth() {
        return Reply.ok("StateOfHealth", state().getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN));
    }

    @Override
    public Bundle getTechnology() {
        return Reply.ok("Technology", state().getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
    }

    @Override
    public Bundle getTemperature() {
        return Reply.ok("Temperature", state().getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
    }

    @Override
    public Bundle getVoltage() {
        return Reply.ok("Voltage", state().getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
    }
}

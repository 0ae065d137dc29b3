/*
 * Stand-in for the device's dmservice bluetooth service (action com.drametix.dmservice.action.bluetooth),
 * not part of the SDK. It reads the (Robolectric) system's BluetoothAdapter.
 */
package com.drametix.dmservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;

import com.drametix.stubs.Reply;

public class BluetoothService extends IBluetoothCtrlAidl.Stub {
    /** The Bluetooth core version of the device. */
    public String version = "5.0";

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public Bundle getBluetoothMacAddress() {
        return Reply.ok("getBluetoothMacAddress", adapter().getAddress());
    }

    @Override
    public Bundle getBluetoothConnectStatus() {
        return Reply.ok("BluetoothConnectStatus", adapter().getState() == BluetoothAdapter.STATE_ON
                && adapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public Bundle getBluetoothVersion() {
        return Reply.ok("BluetoothVersion", version);
    }

    @Override
    public Bundle getActiveBluetoothProfile() {
        return Reply.ok("ActiveBluetoothProfile",
                adapter().getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ? "A2DP"
                        : adapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ? "HEADSET" : "");
    }
}

/*
 * Checks that the shared BluetoothCtrl instance reports the MAC address set on Robolectric's
 * default adapter shadow and the version set on the bluetooth stub, and that the connect-status
 * and active-profile queries answer ok.
 */
package com.drametix.api.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class BluetoothCtrlTest extends HostTestCase {
    @Test
    public void readsBluetoothInfo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        Hosts.BLUETOOTH.version = "5.3";

        BluetoothCtrl bt = BluetoothCtrl.getInstance(app);
        assertEquals("00:11:22:33:44:55", bt.getMacAddress().getString("BluetoothMacAddress"));
        assertEquals("5.3", bt.getBluetoothVersion().getString("BluetoothVersion"));
        assertOk(bt.getBluetoothConnectStatus());
        assertOk(bt.getActiveBluetoothProfile());
    }
}

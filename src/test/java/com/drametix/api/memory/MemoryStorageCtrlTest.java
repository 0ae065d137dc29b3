/*
 * Reads RAM, internal, external and flash sizes through MemoryStorageCtrl and checks one relation
 * per pair: the reported total is at least the available amount. Real sizes depend on the host, so
 * no fixed numbers are asserted.
 */
package com.drametix.api.memory;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.HostTestCase;

import org.junit.Test;

public class MemoryStorageCtrlTest extends HostTestCase {
    @Test
    public void readsMemoryAndStorageSizes() {
        MemoryStorageCtrl memory = new MemoryStorageCtrl(app);
        Bundle ram = memory.getTotalRAMSize();
        // Only the RAM bundle goes through assertOk; the other bundles are checked only through
        // the long values they carry.
        assertOk(ram);
        assertTrue(ram.getLong("TotalRAMSize") >= memory.getAvailableRAMSize().getLong("AvailableRAMSize"));
        assertTrue(memory.getTotalInternalStorageSize().getLong("TotalInternalStorageSize")
                >= memory.getAvailableInternalStorageSize().getLong("AvailableInternalStorageSize"));
        assertTrue(memory.getTotalExternalStorageSize().getLong("TotalExternalStorageSize")
                >= memory.getAvailableExternalStorageSize().getLong("AvailableExternalStorageSize"));
        assertTrue(memory.getTotalFlashSize().getLong("TotalFlashSize")
                >= memory.getAvailableFlashSize().getLong("AvailableFlashSize"));
    }
}

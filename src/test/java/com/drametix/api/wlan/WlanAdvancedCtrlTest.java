/*
 * Tests WlanAdvancedCtrl, got through getInstance(app), against the settings kept in
 * Hosts.WLAN_ADVANCED. One test sets values and exports them to WlanAdvanced.txt in a cache
 * folder. It then overwrites that file, imports it and reads the host's settings back. Finally it
 * shows that an export run from the main thread fails and writes nothing. The other test gives
 * each setNewSetting argument a refused value, and gives import and export empty or missing
 * folders.
 */
package com.drametix.api.wlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

public class WlanAdvancedCtrlTest extends HostTestCase {
    @Test
    public void setsExportsAndImportsSettings() throws Exception {
        File folder = new File(app.getCacheDir(), "wlanadv");
        WlanAdvancedCtrl ctrl = WlanAdvancedCtrl.getInstance(app);
        assertOk(ctrl.setNewSetting(1, 80, 12, 30));
        assertOk(ctrl.exportSettings(folder.getPath()));
        File exported = new File(folder, "WlanAdvanced.txt");
        assertTrue(exported.exists());

        try (FileWriter w = new FileWriter(exported)) {
            // The file is overwritten so the check below can only pass if importSettings read this
            // file rather than what was exported.
            w.write("PowerSaveMode=0\nRoamingTrigger=65\n");
        }
        assertOk(ctrl.importSettings(folder.getPath()));
        assertEquals("65", Hosts.WLAN_ADVANCED.settings.getProperty("RoamingTrigger"));

        // bound from this worker thread, the service is still not called from the main thread
        assertTrue(exported.delete());
        assertError(onMainThread(() -> ctrl.exportSettings(folder.getPath())));
        assertFalse(exported.exists());
    }

    @Test
    public void refusesOutOfRangeSettingsAndMissingFiles() {
        WlanAdvancedCtrl ctrl = WlanAdvancedCtrl.getInstance(app);
        // Each call moves one argument past a value the first test accepted: 2 for the first, 9
        // for the second, 31 for the third and 61 for the fourth.
        assertError(ctrl.setNewSetting(2, 80, 12, 30));
        assertError(ctrl.setNewSetting(1, 9, 12, 30));
        assertError(ctrl.setNewSetting(1, 80, 31, 30));
        assertError(ctrl.setNewSetting(1, 80, 12, 61));
        assertError(ctrl.importSettings(""));
        assertError(ctrl.exportSettings(""));
        // This test never creates this cache folder, so there is no WlanAdvanced.txt in it to
        // import.
        assertError(ctrl.importSettings(new File(app.getCacheDir(), "empty").getPath()));
    }
}

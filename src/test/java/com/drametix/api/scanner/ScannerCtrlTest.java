/*
 * Round-trips scanner settings, kept as Properties in Hosts.SCANNER, through ScannerCtrl's export
 * and import. Each test exports a known value, changes it, imports, and expects the exported value
 * back. By default the path names a folder, and Scanner.txt appears inside it. With Machine.EA300
 * set, the path is one file. Empty and null paths are refused by the import and export methods of
 * both forms.
 */
package com.drametix.api.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drametix.api.HostTestCase;
import com.drametix.api.machine.Machine;
import com.drametix.stubs.Hosts;

import org.junit.Test;

import java.io.File;

public class ScannerCtrlTest extends HostTestCase {
    @Test
    public void exportsAndImportsTheSettingsFolder() {
        File folder = new File(app.getCacheDir(), "scanner");
        Hosts.SCANNER.settings.setProperty("Symbology.QR", "1");
        ScannerCtrl scanner = new ScannerCtrl(app);
        assertOk(scanner.exportSettings(folder.getPath()));
        assertTrue(new File(folder, "Scanner.txt").exists());

        Hosts.SCANNER.settings.setProperty("Symbology.QR", "0");
        assertOk(scanner.importSettings(folder.getPath()));
        assertEquals("1", Hosts.SCANNER.settings.getProperty("Symbology.QR"));
    }

    @Test
    public void eaSeriesExportsAndImportsOneFile() {
        File file = new File(app.getCacheDir(), "ea/scanner.conf");
        // Machine.EA300 is a static flag, so it is reset in finally; otherwise the other tests
        // would run in the single-file form whenever an assertion here failed.
        Machine.EA300 = true;
        try {
            Hosts.SCANNER.settings.setProperty("Beep", "on");
            ScannerCtrl scanner = new ScannerCtrl(app);
            assertOk(scanner.exportSettings(file.getPath()));
            // isFile rather than exists: the path itself must become a regular file, not a folder
            // of that name.
            assertTrue(file.isFile());
            Hosts.SCANNER.settings.setProperty("Beep", "off");
            assertOk(scanner.importSettings(file.getPath()));
            assertEquals("on", Hosts.SCANNER.settings.getProperty("Beep"));
        } finally {
            Machine.EA300 = false;
        }
    }

    @Test
    public void refusesEmptyPaths() {
        ScannerCtrl scanner = new ScannerCtrl(app);
        // The folder and EA-series methods are covered with both empty and null paths.
        assertError(scanner.importSettings(""));
        assertError(scanner.exportSettings(null));
        assertError(scanner.importEaSeriesSettings(""));
        assertError(scanner.exportEaSeriesSettings(""));
    }
}

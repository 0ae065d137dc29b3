/*
 * Tests USUCtrl, a singleton that sends commands to the scan service Hosts.USU_SCANNER and keeps
 * the last result code, the message and the reply bundles. Calls are checked through reply(),
 * which asserts a zero result code and reads the head of replyQueue, or through the service's own
 * properties, flags and counters. Setters are checked by calling the matching getter. Paths that
 * are invalid, or that lie in /sdcard/Drametix/USU itself, give result code -1. Each test starts
 * with new USUCtrl and FileCtrl singletons.
 */
package com.drametix.api.usu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.api.file.FileCtrl;
import com.drametix.scanservice.UsuScanService;
import com.drametix.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

public class USUCtrlTest extends HostTestCase {
    /**
     * The service is held in a static field shared by every test, so a test that changes its state
     * must put it back.
     */
    private static final UsuScanService SCANNER = Hosts.USU_SCANNER;
    private USUCtrl usu;

    /** USUCtrl is a singleton whose reply receiver belongs to the application it first saw. */
    @Before
    public void freshInstance() {
        forgetStatics(USUCtrl.class);
        forgetStatics(FileCtrl.class);
        // The statics are cleared just above, so getInstance builds the instance, and its reply
        // receiver, on this test's application.
        usu = USUCtrl.getInstance(app.getPackageName(), "", app);
    }

    /** The values of the last reply, once the call has succeeded. */
    private Bundle reply() {
        // The last message serves as the assertion's text, so a failing call shows its reason;
        // peek leaves the reply in the queue.
        assertEquals(usu.getLastResultMessage(), 0, usu.getLastResultCode());
        return usu.replyQueue.peek();
    }

    @Test
    public void readsThePairedScanner() {
        usu.GetPairingBarcode();
        // The pairing barcode is "PAIR:" followed by the package name passed to getInstance.
        assertEquals("PAIR:" + app.getPackageName(), reply().getString("barcode"));
        usu.GetTargetScanner();
        assertEquals(SCANNER.scanner.getProperty("name"), reply().getString("name"));
        usu.GetScannerSerialNumber();
        assertEquals(SCANNER.scanner.getProperty("sn"), reply().getString("sn"));
        usu.GetScannerBluetoothName();
        // The Bluetooth name and the target scanner name both come from the same "name" property.
        assertEquals(SCANNER.scanner.getProperty("name"), reply().getString("name"));
        usu.GetScannerBluetoothMacAddress();
        assertEquals(SCANNER.scanner.getProperty("address"), reply().getString("address"));
        usu.GetScannerFirmwareVersion();
        assertEquals(SCANNER.scanner.getProperty("fw"), reply().getString("fw"));
        usu.GetScannerBatteryLevel();
        assertEquals(SCANNER.scanner.getProperty("battery"), reply().getString("battery"));
        usu.AskScannerToUnpair();
        // reply() is called here only for its zero-result-code check.
        reply();
        assertEquals("false", SCANNER.scanner.getProperty("paired"));
        // paired is set back to "true" because the service is shared, and later tests would
        // otherwise meet an unpaired scanner.
        SCANNER.scanner.setProperty("paired", "true");
    }

    @Test
    public void setsTriggerDecodeAckAndAutoConnection() {
        // A setter's reply is not checked; the getter that follows confirms the value, which
        // arrives as a string in the reply bundle.
        usu.SetScannerTriggerKey(false);
        usu.GetScannerTriggerKey();
        assertEquals("false", reply().getString("trig"));
        usu.StartDecode();
        reply();
        assertTrue(SCANNER.decoding);
        usu.StopDecode();
        reply();
        assertFalse(SCANNER.decoding);
        usu.SetDataACK(true);
        usu.GetDataACK();
        assertEquals("true", reply().getString("ack"));
        usu.SetAutoConnection(false);
        usu.GetAutoConnection();
        assertEquals("false", reply().getString("autoConn"));
        usu.SendACKIndicator(true, 200, false, "green");
        reply();
        // Of the four acknowledgement arguments, only the colour is checked, through the ledColor
        // property.
        assertEquals("green", SCANNER.scanner.getProperty("ledColor"));
    }

    @Test
    public void setsSymbologySignalLevelAndTerminator() {
        usu.SetScannerSymbologyConfiguration("Code128", 1);
        usu.GetScannerSymbologyConfiguration();
        // Symbology settings come back keyed by the symbology name, so Code128 set to 1 is read as
        // "1".
        assertEquals("1", reply().getString("Code128"));
        usu.SetScannerBtSignalCheckingLevel(3);
        usu.GetScannerBtSignalCheckingLevel();
        assertEquals("3", reply().getString("btSignalCheckingLevel"));
        usu.SetScannerDataTerminator(2);
        usu.GetScannerDataTerminator();
        assertEquals("2", reply().getString("DataTerminator"));
    }

    @Test
    public void switchesDataMode() {
        usu.EnterIntoSsiMode();
        usu.ReceiveCurrentDataMode();
        // The data mode is reported under "format" as "SSI" or "RAW".
        assertEquals("SSI", reply().getString("format"));
        usu.EnterIntoRawMode();
        usu.ReceiveCurrentDataMode();
        assertEquals("RAW", reply().getString("format"));
    }

    @Test
    public void exportsImportsAndUploadsSettings() throws IOException {
        File exported = new File(app.getCacheDir(), "usu-export.conf");
        SCANNER.scanner.setProperty("DataTerminator", "5");
        usu.ExportSettings(exported.getPath());
        reply();
        assertTrue(new String(Files.readAllBytes(exported.toPath())).contains("DataTerminator=5"));

        File settings = new File(app.getCacheDir(), "usu-import.conf");
        try (FileWriter w = new FileWriter(settings)) {
            w.write("DataTerminator=7\n");
        }
        usu.ImportSettings(settings.getPath());
        reply();
        assertEquals("7", SCANNER.scanner.getProperty("DataTerminator"));
        // Importing from the cache folder must leave no copy of that file in /sdcard/Drametix/USU.
        assertFalse(new File("/sdcard/Drametix/USU/usu-import.conf").exists());

        // The upload counter is read first and compared as a delta, since the service is shared.
        int uploads = SCANNER.uploads;
        usu.UploadSettings();
        reply();
        assertEquals(uploads + 1, SCANNER.uploads);
    }

    @Test
    public void keepsAConfigOfTheWorkingFolderItCannotImport() throws IOException {
        File mine = new File("/sdcard/Drametix/USU/mine.conf");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), "DataTerminator=3\n".getBytes());
        try {
            // A file inside /sdcard/Drametix/USU is refused with -1 and must not be deleted; the
            // finally removes it so it does not remain for other tests.
            usu.ImportSettings(mine.getPath());
            assertEquals(-1, usu.getLastResultCode());
            assertTrue(mine.exists());
        } finally {
            mine.delete();
        }
    }

    @Test
    public void refusesInvalidPaths() {
        // A bare name with no folder is refused, and so is an empty path; both only set the result
        // code to -1.
        usu.ExportSettings("no-folder");
        assertEquals(-1, usu.getLastResultCode());
        usu.ImportSettings("");
        assertEquals(-1, usu.getLastResultCode());
    }
}

package com.drametix.api.uapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RFID2KeyCtrlTest extends HostTestCase {
    @After
    public void noPasscode() {
        Hosts.RFID2KEY.passcode = "";
    }

    @Test
    public void exportsImportsResetsAndSetsMode() throws IOException {
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        assertOk(rfid.setMode(true, ""));
        assertEquals("true", Hosts.RFID2KEY.settings.getProperty("Mode"));
        File file = new File(app.getCacheDir(), "rfid2key.conf");
        assertOk(rfid.exportSettings(file.getPath()));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Mode=true"));

        assertOk(rfid.resetSettings(""));
        assertEquals("false", Hosts.RFID2KEY.settings.getProperty("Mode"));
        assertOk(rfid.importSettings(file.getPath(), ""));
        assertEquals("true", Hosts.RFID2KEY.settings.getProperty("Mode"));
    }

    @Test
    public void reportsARefusedReply() {
        Hosts.RFID2KEY.passcode = "1357";
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        assertError(rfid.setMode(true, "0000"));
        assertOk(rfid.setMode(true, "1357"));
        assertError(rfid.importSettings(new File(app.getCacheDir(), "missing.conf").getPath(), "1357"));
    }

    @Test
    public void refusesEmptyPaths() {
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        assertError(rfid.importSettings("", ""));
        assertError(rfid.exportSettings(null));
    }
}

/*
 * Turns the NFC adapter off and then on through NfcCtrl, and checks that each call succeeds and
 * leaves the matching Boolean under "NfcAdapter" in the map held by Hosts.SETTINGS.
 */
package com.drametix.api.nfc;

import static org.junit.Assert.assertEquals;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class NfcCtrlTest extends HostTestCase {
    @Test
    public void switchesTheNfcAdapter() {
        NfcCtrl nfc = new NfcCtrl(app);
        assertOk(nfc.setNfcAdapter(false));
        assertEquals(false, Hosts.SETTINGS.settings.get("NfcAdapter"));
        assertOk(nfc.setNfcAdapter(true));
        assertEquals(true, Hosts.SETTINGS.settings.get("NfcAdapter"));
    }
}

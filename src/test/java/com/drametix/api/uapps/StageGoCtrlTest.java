/*
 * Sends StageGo settings through StageGoCtrl to the receiver Hosts.STAGEGO and checks what it
 * stored. The comma-separated boot script list must arrive as newline-separated lines, and the
 * report count as an Integer. A refused value and a receiver that never answers both come back as
 * errors.
 */
package com.drametix.api.uapps;

import static org.junit.Assert.assertEquals;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class StageGoCtrlTest extends HostTestCase {
    @Test
    public void sendsEachSettingAndReadsTheResult() {
        StageGoCtrl stagego = new StageGoCtrl(app);
        assertOk(stagego.setReportPath("/sdcard/StageGo/reports"));
        assertOk(stagego.setReportMaxNum(20));
        assertOk(stagego.enabledBootupScript(true));
        assertOk(stagego.setBootupScript("/sdcard/a.sgs,/sdcard/b.sgs"));
        assertOk(stagego.setPasscode("8642"));
        assertOk(stagego.setScanMode("Continuous"));
        assertEquals("/sdcard/StageGo/reports", Hosts.STAGEGO.settings.get("SetReportPath"));
        // Keys follow the receiver's names, not the method names: setReportMaxNum lands under
        // MaxNumberOfReportsSaved, and the value is compared as a boxed Integer.
        assertEquals(20, Hosts.STAGEGO.settings.get("MaxNumberOfReportsSaved"));
        assertEquals(true, Hosts.STAGEGO.settings.get("EnableBootupScript"));
        assertEquals("/sdcard/a.sgs\n/sdcard/b.sgs", Hosts.STAGEGO.settings.get("SetBootupScripts"));
        assertEquals("Continuous", Hosts.STAGEGO.settings.get("ScanMode"));
    }

    @Test
    public void reportsARefusedValueAndNoAnswer() {
        StageGoCtrl stagego = new StageGoCtrl(app);
        // The receiver refuses -1. After it is unregistered nobody answers, so the next call must
        // return an error instead of success.
        assertError(stagego.setReportMaxNum(-1));
        app.unregisterReceiver(Hosts.STAGEGO);
        assertError(stagego.setReportPath("/sdcard/StageGo/reports"));
    }
}

/*
 * Checks that each DevelopmentSettingCtrl switch stores its boolean in the stubbed settings store
 * under the Android development setting name read back here. Those names must match the ones the
 * controller writes.
 */
package com.drametix.api.development;

import static org.junit.Assert.assertEquals;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class DevelopmentSettingCtrlTest extends HostTestCase {
    @Test
    public void setsDesktopFreeformAndResizable() {
        DevelopmentSettingCtrl dev = new DevelopmentSettingCtrl(app);
        assertOk(dev.setDesktopMode(true));
        assertOk(dev.setFreeformSupport(false));
        assertOk(dev.setResizableActivities(true));
        assertEquals(true, Hosts.SETTINGS.settings.get("force_desktop_mode_on_external_displays"));
        assertEquals(false, Hosts.SETTINGS.settings.get("enable_freeform_support"));
        assertEquals(true, Hosts.SETTINGS.settings.get("force_resizable_activities"));
    }
}

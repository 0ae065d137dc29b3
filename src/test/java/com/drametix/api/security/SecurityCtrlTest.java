/*
 * Switches ADB debugging on and then off through SecurityCtrl, and checks that each call succeeds
 * and stores the matching Boolean under "AdbDebugging" in the map held by Hosts.SETTINGS.
 */
package com.drametix.api.security;

import static org.junit.Assert.assertEquals;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class SecurityCtrlTest extends HostTestCase {
    @Test
    public void switchesAdbDebugging() {
        SecurityCtrl security = new SecurityCtrl(app);
        assertOk(security.setAdbDebugging(true));
        assertEquals(true, Hosts.SETTINGS.settings.get("AdbDebugging"));
        assertOk(security.setAdbDebugging(false));
        assertEquals(false, Hosts.SETTINGS.settings.get("AdbDebugging"));
    }
}

/*
 * Checks how DmiCtrl routes module switches. With no machine flag and no extra package it goes
 * through dmservice. An installed dmiservice package, the HT730 flag, or the WD200 flag with
 * dmservice removed send the writes to the dmiservice stub instead. Because the route is kept in
 * statics, each test clears them and both machine flags before and after it runs. Doze mode and
 * input refusals are tested on the default route.
 */
package com.drametix.api.dmi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.api.machine.Machine;
import com.drametix.stubs.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


public class DmiCtrlTest extends HostTestCase {
    /** DmiCtrl picks its route in its constructor and keeps it in statics: start each test afresh. */
    @Before
    @After
    public void forgetRoute() {
        forgetStatics(DmiCtrl.class);
        Machine.HT730 = false;
        Machine.WD200 = false;
    }

    /**
     * Turns GPS off and then on, reading the status after each step so both directions of the
     * switch are seen; DISABLE reads back as 0 and ENABLE as 1.
     */
    private static void switchesGps(DmiCtrl dmi) {
        Bundle off = dmi.DCMO_Set(DmiCtrl.DMI_GPS, DmiCtrl.DISABLE);
        assertOk(off);
        assertEquals(0, dmi.DCMO_Get(DmiCtrl.DMI_GPS).getInt(DmiCtrl.KEY_STATUS));
        assertOk(dmi.DCMO_Set(DmiCtrl.DMI_GPS, DmiCtrl.ENABLE));
        assertEquals(1, dmi.DCMO_Get(DmiCtrl.DMI_GPS).getInt(DmiCtrl.KEY_STATUS));
    }

    @Test
    public void switchesAModuleThroughDmservice() {
        switchesGps(new DmiCtrl(app));
        // the old service knows the modules by their old names
        assertEquals(Integer.valueOf(1), Hosts.DMI.modules.get("gps"));
    }

    /**
     * Switches a module off through dmiservice, on the route the device's flags and packages pick,
     * after a doze-mode call has bound dmservice.
     */
    private void switchesOffThroughDmiservice(String module) {
        // The stub's module map outlives a single test, so it is cleared first and a leftover
        // entry cannot satisfy the assertion below.
        Hosts.DMI_SERVICE.modules.clear();
        DmiCtrl dmi = new DmiCtrl(app);
        dmi.DCMO_Get(DmiCtrl.DMI_DOZE_MODE);
        assertOk(dmi.DCMO_Set(module, DmiCtrl.DISABLE));
        assertEquals(Integer.valueOf(0), Hosts.DMI_SERVICE.modules.get(module));
        assertEquals(0, dmi.DCMO_Get(module).getInt(DmiCtrl.KEY_STATUS));
    }

    @Test
    public void switchesAModuleThroughDmiserviceWhereInstalled() {
        Hosts.install(app, Hosts.DMISERVICE);
        switchesOffThroughDmiservice(DmiCtrl.DMI_USB);
    }

    @Test
    public void switchesAModuleThroughDmiserviceOnHt730() {
        Machine.HT730 = true;
        switchesOffThroughDmiservice(DmiCtrl.DMI_GPS);
    }

    @Test
    public void switchesAModuleThroughDmilOnWd200WithoutDmservice() {
        Machine.WD200 = true;
        Hosts.install(app, Hosts.DMISERVICE);
        // Installing dmiservice and then removing dmservice leaves only dmiservice on the device,
        // which together with the WD200 flag selects this route.
        shadowOf(app.getPackageManager()).removePackage(Hosts.DMSERVICE);
        switchesOffThroughDmiservice(DmiCtrl.DMI_USB);
    }

    @Test
    public void getsAndSetsDozeMode() {
        DmiCtrl dmi = new DmiCtrl(app);
        assertOk(dmi.DCMO_Set(DmiCtrl.DMI_DOZE_MODE, DmiCtrl.DISABLE));
        assertEquals(0, dmi.DCMO_Get(DmiCtrl.DMI_DOZE_MODE).getInt(DmiCtrl.KEY_STATUS));
        assertOk(dmi.DCMO_Set(DmiCtrl.DMI_DOZE_MODE, DmiCtrl.ENABLE));
        assertEquals(1, dmi.DCMO_Get(DmiCtrl.DMI_DOZE_MODE).getInt(DmiCtrl.KEY_STATUS));
    }

    @Test
    public void refusesAnEmptyModuleAndAnOutOfRangeState() {
        DmiCtrl dmi = new DmiCtrl(app);
        assertError(dmi.DCMO_Set("", DmiCtrl.ENABLE));
        // A state of 2 is refused, as is an empty module name.
        assertError(dmi.DCMO_Set(DmiCtrl.DMI_GPS, 2));
    }
}

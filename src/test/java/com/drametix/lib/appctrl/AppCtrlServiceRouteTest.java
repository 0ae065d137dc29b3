/*
 * Checks AppCtrl's install route when the app-control service binds but gives no interface.
 * Robolectric is set so that binding the com.drametix.appctrlapi.aidl intent in Hosts.APP_CTRL
 * yields a null binder. InstallApp must then return 1 well within a minute and leave the sample
 * package uninstalled.
 */
package com.drametix.lib.appctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** AppCtrl where the app-control service is installed, so installs go through it. */
public class AppCtrlServiceRouteTest extends HostTestCase {
    /** Forgets AppCtrl's route and binding, to check and bind afresh. */
    @Before
    @After
    public void forgetTheBinding() {
        ReflectionHelpers.setStaticField(AppCtrl.class, "mServiceChecked", -1);
        ReflectionHelpers.setStaticField(AppCtrl.class, "appCtrlAidl", null);
        ReflectionHelpers.setStaticField(AppCtrl.class, "serviceConnection", null);
        ReflectionHelpers.setStaticField(AppCtrl.class, "isServiceConnected", false);
    }

    @Test
    public void installFailsAtOnceWhenTheServiceGivesNoInterface() {
        // The last argument is the IBinder the binding delivers; null leaves AppCtrl no interface
        // to call.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drametix.appctrlapi.aidl").setPackage(Hosts.APP_CTRL),
                new ComponentName(Hosts.APP_CTRL, Hosts.APP_CTRL + ".AppCtrlService"), null);
        long start = System.currentTimeMillis();
        assertEquals(1, new AppCtrl(app).InstallApp(AppCtrlTest.APK, AppCtrlTest.PKG));
        // Sixty seconds is far short of the two-minute wait named in the message, so only a
        // failure reported early passes.
        assertTrue("not the install's two-minute wait", System.currentTimeMillis() - start < 60000);
        assertFalse(isInstalled(AppCtrlTest.PKG));
    }
}

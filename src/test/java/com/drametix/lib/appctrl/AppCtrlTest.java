/*
 * Runs AppCtrl under Robolectric with the Hosts.APP_CTRL package deleted and mServiceChecked reset
 * around each test. installSample installs the apk named by the sample.apk property and checks it
 * is present, and most tests build on it. Those tests remove, start, stop, disable, enable and
 * clear the sample, list and resolve it, set and clear defaults, and grant it a permission. The
 * int calls give 0 for success and 1 for failure; the others give lists, maps or booleans.
 */
package com.drametix.lib.appctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** AppCtrl as the SDK runs it locally, where the app-control service is not installed. */
public class AppCtrlTest extends HostTestCase {
    /**
     * This is null when the sample.apk system property is not set.
     */
    static final String APK = System.getProperty("sample.apk");
    static final String PKG = "com.example.sample";
    static final String MAIN = PKG + ".Main";

    @Before
    @After
    public void withoutTheService() {
        // Running this before and after each test means no test starts with Hosts.APP_CTRL
        // installed or with a route that AppCtrl settled in an earlier test.
        shadowOf(app.getPackageManager()).deletePackage(Hosts.APP_CTRL);
        ReflectionHelpers.setStaticField(AppCtrl.class, "mServiceChecked", -1);
    }

    private AppCtrl installSample() {
        AppCtrl appCtrl = new AppCtrl(app);
        // Every test built on installSample relies on InstallApp giving 0 here and the package
        // being present afterwards.
        assertEquals(0, appCtrl.InstallApp(APK, PKG));
        assertTrue(isInstalled(PKG));
        return appCtrl;
    }

    @Test
    public void installsThroughAPackageInstallerSessionAndRemoves() {
        AppCtrl appCtrl = installSample();
        assertEquals(0, appCtrl.RemoveApp(PKG));
        assertFalse(isInstalled(PKG));
        // A second removal gives 1, as does an empty name, because no such package is installed.
        assertEquals(1, appCtrl.RemoveApp(PKG));
        assertEquals(1, appCtrl.RemoveApp(""));
    }

    @Test
    public void installReturnsTheFailedSessionsResult() throws IOException {
        File notAnApk = new File(app.getCacheDir(), "broken.apk");
        // These bytes are not a zip, so the install cannot succeed and InstallApp must report 1.
        Files.write(notAnApk.toPath(), "not a zip".getBytes());
        assertEquals(1, new AppCtrl(app).InstallApp(notAnApk.getPath(), PKG));
        assertFalse(isInstalled(PKG));
    }

    @Test
    public void activatesDeactivatesEnablesDisablesAndClears() {
        AppCtrl appCtrl = installSample();
        assertEquals(0, appCtrl.ActivateApp(PKG));
        // ActivateApp starts the sample's Main activity, and the running list then holds the
        // package until DeactivateApp.
        assertEquals(MAIN, nextStartedActivity().getComponent().getClassName());
        assertTrue(appCtrl.GetRunningPkgNameList().contains(PKG));
        assertEquals(0, appCtrl.DeactivateApp(PKG));
        assertFalse(appCtrl.GetRunningPkgNameList().contains(PKG));
        assertEquals(0, appCtrl.DisableApp(PKG));
        assertTrue(appCtrl.GetDisabledPkgNameList().contains(PKG));
        assertEquals(0, appCtrl.EnableApp(PKG));
        assertFalse(appCtrl.GetDisabledPkgNameList().contains(PKG));
        assertEquals(0, appCtrl.ClearAppData(PKG));
    }

    @Test
    public void refusesUnknownPackages() {
        AppCtrl appCtrl = new AppCtrl(app);
        assertEquals(1, appCtrl.ActivateApp("com.example.absent"));
        assertEquals(1, appCtrl.EnableApp("com.example.absent"));
        assertEquals(1, appCtrl.DisableApp("com.example.absent"));
        assertEquals(1, appCtrl.ClearAppData("com.example.absent"));
        // grantAppPermission reports failure as false rather than 1, here with a null permission
        // array.
        assertFalse(appCtrl.grantAppPermission("com.example.absent", null));
    }

    @Test
    public void listsResolvesAndSetsDefaults() {
        AppCtrl appCtrl = installSample();
        assertTrue(appCtrl.GetInstallPkgNameList().contains(PKG));
        assertTrue(appCtrl.GetAllAppNameList().contains("Sample"));
        // AppVersionCode is compared as the string "3", so the info maps hold the version fields
        // as strings.
        assertEquals("1.2", appCtrl.getAppInfoByPkgName(PKG).get("AppVersionName"));
        assertEquals("3", appCtrl.getAppInfoByAppName("Sample").get("AppVersionCode"));
        assertEquals(MAIN, appCtrl.resolveActivity(Intent.ACTION_MAIN, new String[] {Intent.CATEGORY_LAUNCHER}, PKG)
                .get("ResolveInfo_ActivityInfoName"));
        // For a package that is not installed, resolveActivity gives null rather than an empty
        // map.
        assertNull(appCtrl.resolveActivity(Intent.ACTION_MAIN, new String[] {Intent.CATEGORY_LAUNCHER}, "com.example.absent"));
        assertEquals(List.of(PKG + ".Sync"), appCtrl.queryIntentService(PKG + ".SYNC", PKG));
        String[] home = {Intent.CATEGORY_HOME};
        // The sample's Home activity is made the default for MAIN with the HOME category. Both
        // forms of clearDefaultApp, by package and by action with categories, then answer true.
        assertTrue(appCtrl.setDefaultApp(Intent.ACTION_MAIN, home, PKG, PKG + ".Home"));
        assertTrue(appCtrl.clearDefaultApp(new String[] {PKG}));
        assertTrue(appCtrl.clearDefaultApp(Intent.ACTION_MAIN, home));
        assertTrue(appCtrl.grantAppPermission(PKG, new String[] {"android.permission.CAMERA"}));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                app.getPackageManager().checkPermission("android.permission.CAMERA", PKG));
    }

    @Test
    public void startsAnOsUpdateAndRunsCommands() {
        AppCtrl appCtrl = new AppCtrl(app);
        // OSUpdate returns nothing; its effect shows as a started activity carrying the path in
        // the specificPath extra.
        appCtrl.OSUpdate("/sdcard/update.zip");
        assertEquals("/sdcard/update.zip", nextStartedActivity().getStringExtra("specificPath"));
        // runSysCmd returns the command's output with its trailing newline.
        assertEquals("local\n", appCtrl.runSysCmd("echo local"));
    }
}

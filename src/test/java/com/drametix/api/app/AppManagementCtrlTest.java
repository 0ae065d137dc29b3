package com.drametix.api.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.api.machine.Machine;
import com.drametix.lib.appctrl.AppCtrl;
import com.drametix.stubs.Hosts;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Tests AppManagementCtrl on sample apks, whose paths come from the sample.apk and second.apk
 * system properties, with the app-control service and package manager that Hosts registers.
 * Installs, removals, enabled states, cleared data and lists are checked against the package
 * manager, and started activities through Robolectric's record of them. The controller keeps its
 * routing in statics, so each test ends by forgetting them and resetting the AppCtrl check and the
 * Machine.TB85 flag.
 */
public class AppManagementCtrlTest extends HostTestCase {
    static final String APK = System.getProperty("sample.apk");
    static final String PKG = "com.example.sample";
    static final String SECOND_APK = System.getProperty("second.apk");
    static final String MAIN = PKG + ".Main";

    /**
     * Statics live as long as the Robolectric sandbox. Without this step, a route chosen in one
     * test, such as after the service was deleted, would carry into the next test.
     */
    @After
    public void forgetRoutes() {
        forgetStatics(AppManagementCtrl.class);
        // -1 marks the service check as not done yet, so the next test checks again.
        ReflectionHelpers.setStaticField(AppCtrl.class, "mServiceChecked", -1);
        Machine.TB85 = false;
    }

    /**
     * Installs the sample apk and asserts that it is installed, for tests that start from an
     * installed app.
     */
    private AppManagementCtrl installSample() {
        AppManagementCtrl apps = new AppManagementCtrl(app);
        assertOk(apps.installApp(APK, PKG));
        assertTrue(isInstalled(PKG));
        return apps;
    }

    @Test
    public void installsThroughTheAppControlServiceAndGrantsPermissions() {
        AppManagementCtrl apps = new AppManagementCtrl(app);
        // The third argument lists permissions to grant on install, and CAMERA is then granted to
        // the package.
        assertOk(apps.installApp(APK, PKG, new String[] {"android.permission.CAMERA"}));
        assertTrue(isInstalled(PKG));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                app.getPackageManager().checkPermission("android.permission.CAMERA", PKG));
        // a second, different apk in the same run is read as itself
        assertOk(apps.installApp(SECOND_APK, "com.example.second"));
        assertTrue(isInstalled("com.example.second"));
    }

    @Test
    public void installsThroughAppCtrlWhenTheServiceIsAbsent() {
        // Removing the app-control package and forgetting the statics make the controller check
        // again, find no service and install through AppCtrl.
        shadowOf(app.getPackageManager()).deletePackage(Hosts.APP_CTRL);
        forgetStatics(AppManagementCtrl.class);
        ReflectionHelpers.setStaticField(AppCtrl.class, "mServiceChecked", -1);
        installSample();
    }

    @Test
    public void refusesAMismatchedPackageAMissingApkAndEmptyNames() {
        AppManagementCtrl apps = new AppManagementCtrl(app);
        // An apk whose package differs from the name given is refused and left uninstalled.
        assertError(apps.installApp(APK, "com.example.other"));
        assertFalse(isInstalled(PKG));
        assertError(apps.installApp(APK + ".missing", PKG));
        assertError(apps.installApp("", PKG));
        assertError(apps.removeApp(""));
        assertError(apps.enableApp(""));
        assertError(apps.getAppInfoByPkgName(""));
        assertError(apps.grantAppPermission("", null));
    }

    @Test
    public void removesActivatesDeactivatesEnablesDisablesAndClears() throws Exception {
        AppManagementCtrl apps = installSample();
        assertOk(apps.activateApp(PKG));
        // Activating starts the sample's Main activity, seen through Robolectric's record of
        // started activities.
        assertEquals(MAIN, nextStartedActivity().getComponent().getClassName());
        assertTrue(apps.getRunningPkgNameList().getStringArrayList("PkgNameList").contains(PKG));
        assertOk(apps.deactivateApp(PKG));
        assertFalse(apps.getRunningPkgNameList().getStringArrayList("PkgNameList").contains(PKG));

        // Disabling sets the user-disabled state. Enabling sets ENABLED explicitly rather than
        // returning to the default state.
        assertOk(apps.disableApp(PKG));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                app.getPackageManager().getApplicationEnabledSetting(PKG));
        assertOk(apps.enableApp(PKG));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getApplicationEnabledSetting(PKG));
        // A file placed under the app's data directory shows that clearAppData deletes its
        // contents.
        File prefs = new File(app.getPackageManager().getApplicationInfo(PKG, 0).dataDir, "shared_prefs/main.xml");
        prefs.getParentFile().mkdirs();
        Files.write(prefs.toPath(), new byte[] {1});
        assertOk(apps.clearAppData(PKG));
        assertFalse(prefs.exists());

        assertOk(apps.removeApp(PKG));
        assertFalse(isInstalled(PKG));
        // Once removed, the package is unknown, so removing or disabling it again fails.
        assertError(apps.removeApp(PKG));
        assertError(apps.disableApp(PKG));
    }

    @Test
    public void listsAppsAndPackages() {
        AppManagementCtrl apps = installSample();
        assertTrue(apps.getInstallPkgNameList().getStringArrayList("PkgNameList").contains(PKG));
        // Sample is the app's label, and the name lists match on it.
        assertTrue(apps.getInstallAppNameList().getStringArrayList("AppNameList").contains("Sample"));
        // The all-packages list also covers packages that Hosts registered, such as DMSERVICE.
        assertTrue(apps.getAllPkgNameList().getStringArrayList("PkgNameList").contains(Hosts.DMSERVICE));
        assertOk(apps.getAllAppNameList());
        assertOk(apps.getBuiltinSystemPkgNameList());
        assertOk(apps.getBuiltinSystemAppNameList());
        assertOk(apps.getRunningAppNameList());
        // An installed, enabled app is absent from the disabled lists until disableApp is called.
        assertFalse(apps.getDisabledPkgNameList().getStringArrayList("PkgNameList").contains(PKG));
        assertOk(apps.disableApp(PKG));
        assertTrue(apps.getDisabledPkgNameList().getStringArrayList("PkgNameList").contains(PKG));
        assertTrue(apps.getDisabledAppNameList().getStringArrayList("AppNameList").contains("Sample"));
    }

    @Test
    public void readsAppInfoAndResolvesComponents() {
        AppManagementCtrl apps = installSample();
        // Version name and version code both come back as strings in the AppInfo bundle.
        assertEquals("1.2", apps.getAppInfoByPkgName(PKG).getBundle("AppInfo").getString("AppVersionName"));
        assertEquals("3", apps.getAppInfoByAppName("Sample").getBundle("AppInfo").getString("AppVersionCode"));
        assertError(apps.getAppInfoByPkgName("com.example.absent"));
        // Resolving MAIN with the launcher category in the sample package returns the class name
        // of Main.
        Bundle resolved = apps.resolveActivity(Intent.ACTION_MAIN, new String[] {Intent.CATEGORY_LAUNCHER}, PKG);
        assertEquals(MAIN, resolved.getString("ResolveInfo_ActivityInfoName"));
        // Services are found by the action PKG + .SYNC, which gives the single service class Sync.
        List<String> services = apps.queryIntentService(PKG + ".SYNC", PKG).getStringArrayList("ServiceInfoNameList");
        assertEquals(List.of(PKG + ".Sync"), services);
    }

    @Test
    public void setsAndClearsDefaultApps() {
        AppManagementCtrl apps = installSample();
        String[] home = {Intent.CATEGORY_HOME};
        assertOk(apps.setDefaultApp(Intent.ACTION_MAIN, home, PKG, PKG + ".Home"));
        assertOk(apps.clearDefaultApps(new String[] {PKG}));
        assertOk(apps.clearDefaultApps(Intent.ACTION_MAIN, home));
        // Clearing the defaults of an absent package, or with an empty action, is refused.
        assertError(apps.clearDefaultApps(new String[] {"com.example.absent"}));
        assertError(apps.clearDefaultApps("", home));
    }

    @Test
    public void grantsRequestedPermissions() {
        AppManagementCtrl apps = installSample();
        // A null list grants the permissions the app requests, and these include CAMERA.
        assertOk(apps.grantAppPermission(PKG, null));
        assertEquals(PackageManager.PERMISSION_GRANTED,
                app.getPackageManager().checkPermission("android.permission.CAMERA", PKG));
        assertError(apps.grantAppPermission("com.example.absent", null));
    }

    @Test
    public void startsAnOsUpdateAndRunsCommands() {
        AppManagementCtrl apps = new AppManagementCtrl(app);
        // An OS update starts an update activity that receives the package path in the
        // specificPath extra.
        assertOk(apps.osUpdate("/sdcard/update.zip"));
        Intent update = nextStartedActivity();
        assertEquals("com.drametix.genericupdate.UpdateActivity", update.getComponent().getClassName());
        assertEquals("/sdcard/update.zip", update.getStringExtra("specificPath"));
        // runSysCmd returns the command's standard output, trailing newline included.
        assertEquals("from-appctrl\n", apps.runSysCmd("echo from-appctrl").getString("SysCmdResult"));
        assertError(apps.osUpdate(""));
        assertError(apps.runSysCmd(""));
    }

    @Test
    public void runsCommandsThroughDmserviceOnTb85() {
        // With Machine.TB85 set, the command's output, here pm's message for an absent package,
        // still comes back under SysCmdResult.
        Machine.TB85 = true;
        assertEquals("Error: Unknown package: com.example.absent\n", new AppManagementCtrl(app)
                .runSysCmd("/system/bin/pm enable com.example.absent").getString("SysCmdResult"));
    }
}

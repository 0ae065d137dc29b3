/*
 * Tests KeymappingCtrl on each route it can pick at its first getInstance. The legacy route
 * rewrites the keys config XML held by the keymap stub. Installing the programmable-key package
 * selects one route, and the HT730 and WD200 flags select others; all three change the
 * programmable key service stub. The route and ConfigWriter state live in statics, so each test
 * clears them, both machine flags, the keymap settings and the service mappings before and after
 * it runs. Mapping, reading, resetting, import, export and refusals of bad codes and parameters
 * are checked.
 */
package com.drametix.api.keymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.api.machine.Machine;
import com.drametix.programmablekey.ProgrammableKeyService;
import com.drametix.stubs.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class KeymappingCtrlTest extends HostTestCase {
    /**
     * A shared service stub whose enabled flag and mappings the non-legacy routes change; the
     * mappings are cleared between tests.
     */
    private static final ProgrammableKeyService KEYS = Hosts.PROGRAMMABLE_KEY_SERVICE;

    /** KeymappingCtrl picks its route at its first getInstance: start each test afresh. */
    @Before
    @After
    public void forgetRoute() {
        forgetStatics(KeymappingCtrl.class);
        forgetStatics(ConfigWriter.class);
        Machine.HT730 = false;
        Machine.WD200 = false;
        Hosts.KEYMAP.resetSettings();
        KEYS.mappings.clear();
    }

    /**
     * Builds one Key/Value parameter Bundle in the shape the mapping calls take for broadcast and
     * start-activity parameters.
     */
    private static Bundle param(String key, String value) {
        Bundle b = new Bundle();
        b.putString("Key", key);
        b.putString("Value", value);
        return b;
    }

    /** A launcher activity of a package, as Robolectric's PackageManager resolves it. */
    private void addLauncher(String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        // Registered for a package-scoped launcher query, so resolving that package's launcher
        // activity returns the given class name.
        Intent intent = new Intent().setPackage(packageName).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private File folder(String name) {
        File folder = new File(app.getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }

    @Test
    public void legacyRouteRewritesKeysConfigThroughConfigWriter() {
        // No package is installed and no machine flag is set, so this instance takes the legacy
        // route.
        KeymappingCtrl keys = KeymappingCtrl.getInstance(app);
        assertOk(keys.enableKeyMapping(false));
        assertTrue(Hosts.KEYMAP.config.contains("<KeyRemapEnabled>false</KeyRemapEnabled>"));

        // The arguments are key name, key code, wake-up flag, key-down action and params, key-up
        // action and params, then start-activity params. A null params array leaves that block
        // out, as the key-up element below shows.
        assertOk(keys.addKeyMappings("F1", "135", true, "com.example.F1_DOWN", new Bundle[] {param("mode", "scan")},
                "com.example.F1_UP", null, null));
        String config = Hosts.KEYMAP.config;
        // A true wake-up flag is written as 1 inside the key's element.
        assertTrue(config, config.contains("<KeyName>F1</KeyName><KeyCode>135</KeyCode><Wakeup>1</Wakeup>"));
        assertTrue(config, config.contains("<BroadcastKeyDown><Action>com.example.F1_DOWN</Action><ActionParams><Param><Key>mode</Key><Value>scan</Value></Param></ActionParams></BroadcastKeyDown>"));
        assertTrue(config, config.contains("<BroadcastKeyUp><Action>com.example.F1_UP</Action></BroadcastKeyUp>"));
        // F2 keeps its own entry, so adding F1 rewrites only that key.
        assertTrue(config, config.contains("<KeyName>F2</KeyName><KeyCode>132</KeyCode>"));
    }

    @Test
    public void legacyRouteMapsAPackageAndAnActivityWithStartParams() {
        addLauncher("com.example.scan", "com.example.scan.Main");
        KeymappingCtrl keys = KeymappingCtrl.getInstance(app);
        assertOk(keys.addKeyMappings("F2", "com.example.scan", false, null, null, null, null, null));
        // A bare package name is resolved to its launcher activity and stored as the activity
        // class, a space, and then the package.
        assertTrue(Hosts.KEYMAP.config.contains("<KeyCode>com.example.scan.Main com.example.scan</KeyCode>"));

        // A package/activity pair is also accepted in place of a key code, and its start params
        // become a StartActivityParams block.
        assertOk(keys.addKeyMappings("Scan", "com.example.scan/com.example.scan.Main", false, null, null, null, null,
                new Bundle[] {param("from", "key")}));
        assertTrue(Hosts.KEYMAP.config.contains("<StartActivityParams><Param><Key>from</Key><Value>key</Value></Param></StartActivityParams>"));
    }

    @Test
    public void refusesBadKeyCodesAndParameters() {
        KeymappingCtrl keys = KeymappingCtrl.getInstance(app);
        // The refusals, in order: a null key name, a code with two slashes, a package that is not
        // installed, a parameter key with a leading space, and an empty parameter value.
        assertError(keys.addKeyMappings(null, "135", false, null, null, null, null, null));
        assertError(keys.addKeyMappings("F1", "a/b/c", false, null, null, null, null, null));
        assertError(keys.addKeyMappings("F1", "com.example.absent", false, null, null, null, null, null));
        assertError(keys.addKeyMappings("F1", "135", false, "com.example.DOWN", new Bundle[] {param(" mode", "scan")}, null, null, null));
        assertError(keys.addKeyMappings("F1", "135", false, null, null, "com.example.UP", new Bundle[] {param("mode", "")}, null));
        // F1 still holds its starting code, so none of the refused calls wrote to the config.
        assertTrue(Hosts.KEYMAP.config.contains("<KeyName>F1</KeyName><KeyCode>131</KeyCode>"));
        assertError(keys.importKeyMappings(""));
        assertError(keys.exportKeyMappings(""));
        // An existing but empty folder has no config file to import, so the import fails.
        assertError(keys.importKeyMappings(folder("nothing-to-import").getPath()));
    }

    @Test
    public void legacyRouteResetsExportsAndImports() throws IOException {
        KeymappingCtrl keys = KeymappingCtrl.getInstance(app);
        assertOk(keys.addKeyMappings("F1", "140", false, null, null, null, null, null));
        File folder = folder("legacy-export");
        // Export writes keys_config.txt into the folder with the current config text, including
        // the custom 140 code.
        assertOk(keys.exportKeyMappings(folder.getPath()));
        assertTrue(new String(Files.readAllBytes(new File(folder, "keys_config.txt").toPath())).contains("<KeyCode>140</KeyCode>"));

        // Reset drops the custom 140 code, and the import below restores it from the exported
        // file.
        assertOk(keys.resetKeyMappings());
        assertFalse(Hosts.KEYMAP.config.contains("<KeyCode>140</KeyCode>"));
        assertOk(keys.importKeyMappings(folder.getPath()));
        assertTrue(Hosts.KEYMAP.config.contains("<KeyCode>140</KeyCode>"));
    }

    /**
     * Shared by the programmable-key, HT730 and WD200 routes. It switches mapping off and checks
     * the service stub, maps F1 with down params, reads the mapping back, resets it and finally
     * switches mapping on again.
     */
    private void mapsReadsAndResetsAKey() {
        KeymappingCtrl keys = KeymappingCtrl.getInstance(app);
        assertOk(keys.enableKeyMapping(false));
        assertFalse(KEYS.enabled);
        assertOk(keys.addKeyMappings("F1", "135", true, "com.example.DOWN", new Bundle[] {param("mode", "scan")}, null, null, null));
        Bundle mapping = keys.getKeyMapping("F1");
        assertOk(mapping);
        assertEquals("135", mapping.getString("KeyCode"));
        assertEquals("com.example.DOWN", mapping.getString("BroadcastKeyDown"));
        // Params come back as one nested Bundle from key to value, not as the Key/Value Bundles
        // passed in.
        assertEquals("scan", mapping.getBundle("DownParams").getString("mode"));
        assertOk(keys.resetKeyMapping("F1"));
        // After the reset F1 has no mapping, so reading it is an error.
        assertError(keys.getKeyMapping("F1"));
        assertOk(keys.enableKeyMapping(true));
    }

    @Test
    public void programmableKeyAppRoute() throws IOException {
        // Installing the package before the first getInstance selects this route.
        Hosts.install(app, Hosts.PROGRAMMABLE_KEY);
        mapsReadsAndResetsAKey();

        KeymappingCtrl keys = KeymappingCtrl.getInstance(app);
        assertOk(keys.addKeyMappings("F2", "136", false, null, null, null, null, null));
        File folder = folder("key-export");
        // A round trip: export, reset all, F2 is gone, import, and F2's code is back.
        assertOk(keys.exportKeyMappings(folder.getPath()));
        assertOk(keys.resetKeyMappings());
        assertError(keys.getKeyMapping("F2"));
        assertOk(keys.importKeyMappings(folder.getPath()));
        assertEquals("136", keys.getKeyMapping("F2").getString("KeyCode"));
        // A parameter key with a leading space is refused on this route too.
        assertError(keys.addKeyMappings("F1", "135", false, "com.example.DOWN", new Bundle[] {param(" mode", "scan")}, null, null, null));
    }

    @Test
    public void ht730Route() {
        // Set before the first getInstance so the route choice sees it.
        Machine.HT730 = true;
        mapsReadsAndResetsAKey();
    }

    @Test
    public void wd200Route() {
        Machine.WD200 = true;
        mapsReadsAndResetsAKey();
    }
}

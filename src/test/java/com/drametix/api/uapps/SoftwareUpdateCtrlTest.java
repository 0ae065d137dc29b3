/*
 * Tests SoftwareUpdateCtrl, which sends software-update configuration to Hosts.USUS and exports it
 * encrypted. updateConfig takes a server URL, operation mode, app-updates policy, selected apps,
 * new-apps policy and passcode. Every check of Hosts.USUS.config comes after idleMainThread.
 * Export writes key=value lines encrypted through Encryption, whose result depends on the
 * ro.drametix.config_key property. Reset followed by import brings the exported values back.
 */
package com.drametix.api.uapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemProperties;
import android.util.Base64;

import com.drametix.api.HostTestCase;
import com.drametix.api.file.FileCtrl;
import com.drametix.api.util.Encryption;
import com.drametix.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

public class SoftwareUpdateCtrlTest extends HostTestCase {
    @Before
    public void freshFileCtrl() {
        // FileCtrl is cleared so the export and import in each test start from a fresh singleton.
        forgetStatics(FileCtrl.class);
    }

    @Test
    public void updatesTheServerConfig() {
        assertOk(new SoftwareUpdateCtrl(app).updateConfig("https://usus.example.com", 2, 1, "com.example.a;com.example.b", 1, "9753"));
        idleMainThread();
        assertEquals("https://usus.example.com", Hosts.USUS.config.get("ServerUrl"));
        // Integer arguments reach the config as strings, so operation mode 2 is stored as "2".
        assertEquals("2", Hosts.USUS.config.get("OperationMode"));
        assertEquals("1", Hosts.USUS.config.get("AppUpdatesPolicy"));
        assertEquals("com.example.a;com.example.b", Hosts.USUS.config.get("SelectedApps"));
        assertEquals("1", Hosts.USUS.config.get("NewAppsPolicy"));
        assertEquals("9753", Hosts.USUS.config.get("Passcode"));

        // no passcode given: the one set stays
        assertOk(new SoftwareUpdateCtrl(app).updateConfig("https://usus.example.com", 1, 1, "com.example.a", 1, null));
        idleMainThread();
        // OperationMode changes to "1", so the second call did apply; only the passcode is left as
        // it was.
        assertEquals("1", Hosts.USUS.config.get("OperationMode"));
        assertEquals("9753", Hosts.USUS.config.get("Passcode"));
    }

    @Test
    public void exportsAnEncryptedConfigImportsAndResets() throws Exception {
        SoftwareUpdateCtrl ususCtrl = new SoftwareUpdateCtrl(app);
        Hosts.USUS.config.put("ServerUrl", "https://before.example.com");
        File file = new File(app.getCacheDir(), "usus.stxt");
        assertOk(ususCtrl.exportSettings(file.getPath()));
        byte[] cipher = Files.readAllBytes(file.toPath());
        String plain = new String(Encryption.Decrypt(cipher), StandardCharsets.UTF_8);
        // The cipher bytes must differ from the plaintext, so the file is not written in the
        // clear.
        assertNotEquals(plain, new String(cipher, StandardCharsets.UTF_8));
        // Decrypted lines are separated by "\n", and the first one is the ServerUrl entry.
        assertEquals("ServerUrl=https://before.example.com", plain.split("\n")[0]);
        // Decrypting under another key must not give the same text; the helper returns null on a
        // GeneralSecurityException, which also counts as different.
        assertNotEquals(plain, decryptedOnAnotherDevice(cipher));

        assertOk(ususCtrl.resetSettings());
        idleMainThread();
        // Reset leaves ServerUrl as an empty string rather than removing it.
        assertEquals("", Hosts.USUS.config.get("ServerUrl"));
        assertOk(ususCtrl.importSettings(file.getPath()));
        idleMainThread();
        assertEquals("https://before.example.com", Hosts.USUS.config.get("ServerUrl"));
    }

    /** The key is the device's own: another device's key does not give the config back. */
    private static String decryptedOnAnotherDevice(byte[] cipher) {
        String key = SystemProperties.get("ro.drametix.config_key");
        // The key property is replaced with a different 16-byte value and restored in finally, so
        // later decryption uses the device key again even if Decrypt throws.
        SystemProperties.set("ro.drametix.config_key", Base64.encodeToString(new byte[16], Base64.NO_WRAP));
        try {
            return new String(Encryption.Decrypt(cipher), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        } finally {
            SystemProperties.set("ro.drametix.config_key", key);
        }
    }

    @Test
    public void refusesEmptyValuesAndOutOfRangePolicies() {
        SoftwareUpdateCtrl ususCtrl = new SoftwareUpdateCtrl(app);
        // Each call breaks one rule: empty server URL, empty app list, operation mode 4,
        // app-updates policy 3, new-apps policy 2. The values 2, 1 and 1 pass in the test above,
        // so each bound lies between those pairs.
        assertError(ususCtrl.updateConfig("", 0, 0, "a", 0, ""));
        assertError(ususCtrl.updateConfig("https://u.example.com", 0, 0, "", 0, ""));
        assertError(ususCtrl.updateConfig("https://u.example.com", 4, 0, "a", 0, ""));
        assertError(ususCtrl.updateConfig("https://u.example.com", 0, 3, "a", 0, ""));
        assertError(ususCtrl.updateConfig("https://u.example.com", 0, 0, "a", 2, ""));
        assertError(ususCtrl.exportSettings(""));
        assertError(ususCtrl.importSettings(new File(app.getCacheDir(), "missing.stxt").getPath()));
    }
}

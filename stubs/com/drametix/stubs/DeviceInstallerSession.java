/*
 * Stand-in for the device's package installer, not part of the SDK: a Robolectric shadow of a
 * PackageInstaller session that keeps the apk written into it and, on commit, installs it in
 * Robolectric's PackageManager (with its activities and intent filters) before the session
 * succeeds; an apk that does not parse makes the session fail.
 */
package com.drametix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@Implements(value = PackageInstaller.Session.class)
public class DeviceInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream apk = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        // Name, offset and length are ignored: all writes share one buffer, unlike Android, which
        // writes each named file at its offset.
        return apk;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        PackageParser.Package parsed = null;
        try {
            File file = File.createTempFile("session", ".apk");
            Files.write(file.toPath(), apk.toByteArray());
            parsed = ShadowPackageParser.callParsePackage(file.toPath());
        } catch (IOException | RuntimeException e) {
            // not an apk: the session fails below
        }
        if (parsed != null) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackageInternal(parsed);
            super.commit(statusReceiver);
        } else {
            ShadowPackageInstaller installer = ReflectionHelpers.getField(this, "shadowPackageInstaller");
            installer.setSessionFails(ReflectionHelpers.<Integer>getField(this, "sessionId"));
        }
    }
}

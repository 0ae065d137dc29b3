/*
 * Exercises ElauncherCtrl, which configures a launcher app by writing text files into the public
 * Downloads folder and by starting that app's activities. The tests read the files back.
 * KioskApp.txt holds a packageName line that setMode comments out with "//" or restores.
 * LauncherApp.txt holds the comma-separated list joined with CRLF, and PinCode.txt holds the PIN.
 * setWallpaper copies the picture to Wallpaper.png and then starts ReloadConfigActivity.
 */
package com.drametix.api.uapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.drametix.api.HostTestCase;
import com.drametix.api.app.AppManagementCtrl;
import com.drametix.api.file.FileCtrl;
import com.drametix.stubs.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ElauncherCtrlTest extends HostTestCase {
    private File downloads;

    @Before
    @After
    public void freshSingletons() {
        forgetStatics(FileCtrl.class);
        forgetStatics(AppManagementCtrl.class);
    }

    @Before
    public void downloadsFolder() {
        // The folder is created up front because the files are read back from it by name.
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    private String read(String name) throws IOException {
        // Files are read as UTF-8 and compared whole, so a trailing newline from the writer would
        // fail the checks.
        return new String(Files.readAllBytes(new File(downloads, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void setsELauncherAsTheHomeAppAndBack() {
        ElauncherCtrl elauncher = new ElauncherCtrl(app);
        assertOk(elauncher.setEnabled(true));
        ResolveInfo home = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // Enabling must make the launcher's Launcher activity resolve as the default HOME
        // activity, and it must also start a HOME intent.
        assertEquals(Hosts.ELAUNCHER + ".Launcher", home.activityInfo.name);
        assertTrue(nextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertOk(elauncher.setEnabled(false));
    }

    @Test
    public void writesKioskAppLauncherListWallpaperAndPin() throws IOException {
        ElauncherCtrl elauncher = new ElauncherCtrl(app);
        assertOk(elauncher.setKioskApp("com.example.kiosk"));
        assertEquals("packageName=com.example.kiosk", read("KioskApp.txt"));
        assertOk(elauncher.setLauncherAppList("com.example.a,com.example.b"));
        assertEquals("com.example.a\r\ncom.example.b", read("LauncherApp.txt"));
        assertOk(elauncher.setPINCode("2468"));
        assertEquals("2468", read("PinCode.txt"));

        File picture = new File(app.getCacheDir(), "beach.png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        assertOk(elauncher.setWallpaper(picture.getPath()));
        // ISO-8859-1 maps each byte to one char, so the comparison checks the copy byte for byte,
        // including the high first byte that UTF-8 would not read back as one char.
        assertEquals("\u0089PNG", new String(Files.readAllBytes(new File(downloads, "Wallpaper.png").toPath()), StandardCharsets.ISO_8859_1));
        assertEquals(Hosts.ELAUNCHER + ".ReloadConfigActivity", nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesKioskModeByCommentingTheKioskApp() throws IOException {
        ElauncherCtrl elauncher = new ElauncherCtrl(app);
        assertOk(elauncher.setKioskApp("com.example.kiosk"));
        assertOk(elauncher.setMode(0));
        // Mode 0 keeps the package name but prefixes the line with "//", and mode 1 strips the
        // prefix, so kiosk mode toggles without calling setKioskApp again.
        assertEquals("//packageName=com.example.kiosk", read("KioskApp.txt"));
        assertOk(elauncher.setMode(1));
        assertEquals("packageName=com.example.kiosk", read("KioskApp.txt"));
    }

    @Test
    public void refusesEmptyValuesAndOutOfRangeModes() {
        ElauncherCtrl elauncher = new ElauncherCtrl(app);
        assertError(elauncher.setKioskApp(""));
        assertError(elauncher.setLauncherAppList(null));
        assertError(elauncher.setWallpaper(""));
        // Only modes 0 and 1 are accepted; 2 fails before any file is touched.
        assertError(elauncher.setMode(2));
        new File(downloads, "KioskApp.txt").delete();
        // With KioskApp.txt gone, mode 1 fails because there is no line to restore, while mode 0
        // still succeeds.
        assertError(elauncher.setMode(1));
        assertOk(elauncher.setMode(0));
    }
}

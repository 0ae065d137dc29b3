/*
 * Exercises DisplayCtrl. Timeout, stay-awake, font size and backlight are set and read back
 * through getter Bundles, while orientation, rotation, lock-screen, screen-lock,
 * battery-percentage and auto-brightness writes are checked on fields of the display stub. Glove
 * mode and orientation round-trip through their getters, and the pixel width must match the app's
 * display metrics. Out-of-range numbers and an empty font size must fail.
 */
package com.drametix.api.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class DisplayCtrlTest extends HostTestCase {
    @Test
    public void setsAndReadsTimeoutStayAwakeFontBacklight() {
        DisplayCtrl display = new DisplayCtrl(app);
        // Timeout and font size travel as strings and come back unchanged, not parsed into
        // numbers.
        assertOk(display.SetDisplayTimeout("120000"));
        assertEquals("120000", display.GetDisplayTimeout().getString("DisplayTimeout"));
        assertOk(display.SetStayAwake(1));
        assertEquals(1, display.GetStayAwake().getInt("StayAwake"));
        assertOk(display.SetFontSize("1.15"));
        assertEquals("1.15", display.GetFontSize().getString("FontSize"));
        assertOk(display.SetScreenBacklightLevel(200));
        assertEquals(200, display.GetScreenBacklightLevel().getInt("ScreenBacklightLevel"));
        assertOk(display.SetAutoBrightness(1));
        // Auto-brightness is not read back through a getter here, so its effect is checked on the
        // display stub.
        assertEquals(1, Hosts.DISPLAY.autoBrightness);
    }

    @Test
    public void setsOrientationRotationLockScreenAndBatteryPercentage() {
        DisplayCtrl display = new DisplayCtrl(app);
        assertOk(display.SetScreenOrientation(1));
        assertOk(display.SetAutoRotation(false));
        assertOk(display.ShowLockScreenNotification(false));
        assertOk(display.DisableScreenLock());
        assertOk(display.setDisplayBatteryPercentage(true));
        assertEquals(1, Hosts.DISPLAY.screenOrientation);
        assertFalse(Hosts.DISPLAY.autoRotation);
        assertFalse(Hosts.DISPLAY.lockScreenNotification);
        assertTrue(Hosts.DISPLAY.screenLockDisabled);
        assertTrue(Hosts.DISPLAY.batteryPercentage);
    }

    @Test
    public void gloveModePixelsAndOrientation() {
        DisplayCtrl display = new DisplayCtrl(app);
        assertOk(display.setGloveMode(true));
        assertTrue(display.getGloveMode().getBoolean("GloveMode"));
        Bundle pixels = display.getScreenPixels();
        assertOk(pixels);
        // The width is compared with the test app's own display metrics, so the check holds for
        // whatever screen size Robolectric sets up.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, pixels.getInt("ScreenWidth"));
        assertOk(display.SetScreenOrientation(2));
        assertEquals(2, display.getScreenOrientation().getInt("ScreenOrientation"));
    }

    @Test
    public void refusesOutOfRangeValues() {
        DisplayCtrl display = new DisplayCtrl(app);
        // Stay-awake accepts 1 but not 2, orientation accepts 1 and 2 but not 6 or -1, backlight
        // accepts 200 but not 256, and auto-brightness accepts 1 but not 2.
        assertError(display.SetStayAwake(2));
        assertError(display.SetScreenOrientation(6));
        assertError(display.SetScreenOrientation(-1));
        assertError(display.SetFontSize(""));
        assertError(display.SetScreenBacklightLevel(256));
        assertError(display.SetAutoBrightness(2));
    }
}

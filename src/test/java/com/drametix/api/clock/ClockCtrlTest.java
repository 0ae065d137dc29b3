/*
 * Exercises ClockCtrl's setter and getter pairs for NTP server, time mode, manual date and time,
 * time-zone mode, zone and hour format. Each value is read back through the Bundle key its getter
 * fills. The last test checks that empty strings and out-of-range modes are rejected.
 */
package com.drametix.api.clock;

import static org.junit.Assert.assertEquals;

import com.drametix.api.HostTestCase;

import org.junit.Test;

public class ClockCtrlTest extends HostTestCase {
    @Test
    public void setsAndReadsNtpServerTimeModeAndManualTime() {
        ClockCtrl clock = new ClockCtrl(app);
        assertOk(clock.setNTPServer("ntp.drametix.test"));
        assertEquals("ntp.drametix.test", clock.getNTPServer().getString("NtpServer"));
        assertOk(clock.setTimeMode(0));
        assertEquals(0, clock.getTimeMode().getInt("TimeMode"));
        assertOk(clock.setManualDate("2026-12-10"));
        assertOk(clock.setManualTime("08:30:00"));
        // Date and time are set by separate calls but read back as one string, joined by a space
        // in yyyy-MM-dd HH:mm:ss form.
        assertEquals("2026-12-10 08:30:00", clock.getManualTime().getString("ManualTime"));
    }

    @Test
    public void setsAndReadsTimeZoneAndFormat() {
        ClockCtrl clock = new ClockCtrl(app);
        assertOk(clock.setTimeZoneMode(0));
        assertEquals(0, clock.getTimeZoneMode().getInt("TimeZoneMode"));
        assertOk(clock.setTimeZone("Asia/Taipei"));
        assertEquals("Asia/Taipei", clock.getTimeZone().getString("TimeZone"));
        // Before any set the format reads 24, so a 24-hour clock is the starting value for a fresh
        // controller here.
        assertEquals(24, clock.getTimeFormat().getInt("TimeFormat"));
        assertOk(clock.setTimeFormat(12));
        assertEquals(12, clock.getTimeFormat().getInt("TimeFormat"));
    }

    @Test
    public void refusesEmptyValuesAndOutOfRangeModes() {
        ClockCtrl clock = new ClockCtrl(app);
        assertError(clock.setNTPServer(""));
        assertError(clock.setTimeMode(2));
        assertError(clock.setManualDate(""));
        assertError(clock.setManualTime(""));
        assertError(clock.setTimeZoneMode(-1));
        assertError(clock.setTimeZone(""));
        // Time mode 2, time-zone mode -1 and format 13 are refused, while mode 0 and format 12
        // passed in the tests above.
        assertError(clock.setTimeFormat(13));
    }
}

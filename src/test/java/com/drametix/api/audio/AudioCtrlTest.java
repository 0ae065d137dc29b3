/*
 * Checks that AudioCtrl answers ok for each sound, touch and volume setter and that the values
 * reach the stubbed settings store, and that empty or null sound paths and out-of-range volume
 * arguments come back as errors.
 */
package com.drametix.api.audio;

import static org.junit.Assert.assertEquals;

import com.drametix.api.HostTestCase;
import com.drametix.stubs.Hosts;

import org.junit.Test;

public class AudioCtrlTest extends HostTestCase {
    @Test
    public void setsSoundsTouchAndVolume() {
        AudioCtrl audio = new AudioCtrl(app);
        assertOk(audio.setDefaultNotificationSound("/system/media/audio/notifications/Tick.ogg"));
        assertOk(audio.setRingtoneSound("/system/media/audio/ringtones/Ring.ogg"));
        assertOk(audio.setDialPadTouchTones(false));
        assertOk(audio.setTouchSound(true));
        assertOk(audio.setVibrateOnTouch(false));
        assertOk(audio.setVolume(3, 40));

        // Only three of the six writes are read back. The volume key carries the first setVolume
        // argument as a suffix, so setVolume(3, 40) lands under Volume3.
        assertEquals("/system/media/audio/ringtones/Ring.ogg", Hosts.SETTINGS.settings.get("RingtoneSound"));
        assertEquals(true, Hosts.SETTINGS.settings.get("TouchSound"));
        assertEquals(40, Hosts.SETTINGS.settings.get("Volume3"));
    }

    @Test
    public void refusesEmptySoundsAndOutOfRangeVolume() {
        AudioCtrl audio = new AudioCtrl(app);
        assertError(audio.setDefaultNotificationSound(""));
        assertError(audio.setRingtoneSound(null));
        // The first argument is refused at 1 and 5 while 3 passed above, and levels 101 and -1 are
        // refused while 40 passes.
        assertError(audio.setVolume(1, 40));
        assertError(audio.setVolume(5, 40));
        assertError(audio.setVolume(2, 101));
        assertError(audio.setVolume(2, -1));
    }
}

/*
 * Stand-in for several plain dmservice setting services (actions audio, nfc, security,
 * developmentsetting), not part of the SDK. It keeps each setting it is given, by name, for the
 * host to read back.
 */
package com.drametix.dmservice;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import java.util.HashMap;
import java.util.Map;

public class SettingsService {
    /** What the setters were given, by name. */
    public final Map<String, Object> settings = new HashMap<>();

    Bundle keep(String name, Object value) {
        settings.put(name, value);
        return Reply.ok();
    }

    public final IAudioCtrlAidl.Stub audio = new IAudioCtrlAidl.Stub() {
        @Override
        public Bundle setDefaultNotificationSound(String data) {
            return keep("NotificationSound", data);
        }

        @Override
        public Bundle setRingtoneSound(String data) {
            return keep("RingtoneSound", data);
        }

        @Override
        public Bundle setDialPadTouchTones(boolean enabled) {
            return keep("DialPadTouchTones", enabled);
        }

        @Override
        public Bundle setTouchSound(boolean enabled) {
            return keep("TouchSound", enabled);
        }

        @Override
        public Bundle setVibrateOnTouch(boolean enabled) {
            return keep("VibrateOnTouch", enabled);
        }

        @Override
        public Bundle setVolume(int type, int volumeValue) {
            return keep("Volume" + type, volumeValue);
        }
    };

    public final INfcCtrlAidl.Stub nfc = new INfcCtrlAidl.Stub() {
        @Override
        public Bundle setNfcAdapter(boolean enabled) {
            return keep("NfcAdapter", enabled);
        }
    };

    public final ISecurityCtrlAidl.Stub security = new ISecurityCtrlAidl.Stub() {
        @Override
        public Bundle setAdbDebugging(boolean enabled) {
            return keep("AdbDebugging", enabled);
        }
    };

    public final IDevelopmentSettingCtrlAidl.Stub development = new IDevelopmentSettingCtrlAidl.Stub() {
        @Override
        public Bundle setGenericItem(String key, boolean enabled) {
            return keep(key, enabled);
        }
    };
}

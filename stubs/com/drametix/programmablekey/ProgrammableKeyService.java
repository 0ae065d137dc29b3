/*
 * Stand-in for the device's programmable-key service, not part of the SDK. The same service answers
 * on three routes: com.android.settings on HT730 (com.android.settings.IProgrammableKeyAidl), its
 * hijack service on WD200 (com.android.settings.hijack.IProgrammableKeyAidl), and the
 * com.drametix.programmablekey app (com.drametix.api.IProgrammableKeyAidl). It keeps the mappings
 * it is given by key name; export writes them to keys_config.txt and default_keycodes.txt in the
 * folder, import reads keys_config.txt back.
 */
package com.drametix.programmablekey;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProgrammableKeyService {
    public boolean enabled = true;
    /** The mappings set, by key name, as getKeymapping answers them. */
    public final Map<String, Bundle> mappings = new HashMap<>();

    Bundle importSettings(String folderPath) {
        Properties codes = new Properties();
        try (FileReader in = new FileReader(new File(folderPath, "keys_config.txt"))) {
            codes.load(in);
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
        mappings.clear();
        for (String keyName : codes.stringPropertyNames())
            mappings.put(keyName, mapping(keyName, codes.getProperty(keyName), false, null, null, null, null, null));
        return Reply.ok();
    }

    Bundle exportSettings(String folderPath) {
        Properties codes = new Properties();
        for (Bundle m : mappings.values())
            codes.setProperty(m.getString("KeyName"), m.getString("KeyCode"));
        new File(folderPath).mkdirs();
        try (FileWriter config = new FileWriter(new File(folderPath, "keys_config.txt"));
             FileWriter defaults = new FileWriter(new File(folderPath, "default_keycodes.txt"))) {
            codes.store(config, "keys_config");
            defaults.write("");
            return Reply.ok();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
    }

    Bundle resetSettings() {
        mappings.clear();
        return Reply.ok();
    }

    private static Bundle mapping(String keyName, String keyCode, boolean wakeup, String downAction, Bundle downParams,
                                  String upAction, Bundle upParams, Bundle activityParams) {
        Bundle m = Reply.ok("KeyName", keyName);
        m.putString("KeyCode", keyCode);
        m.putBoolean("Wakeup", wakeup);
        m.putString("BroadcastKeyDown", downAction);
        m.putBundle("DownParams", downParams);
        m.putString("BroadcastKeyUp", upAction);
        m.putBundle("UpParams", upParams);
        m.putBundle("StartActivityParams", activityParams);
        return m;
    }

    Bundle setKeymapping(String keyName, String keyCode, boolean wakeup, String downAction, Bundle downParams,
                         String upAction, Bundle upParams, Bundle activityParams) {
        mappings.put(keyName, mapping(keyName, keyCode, wakeup, downAction, downParams, upAction, upParams, activityParams));
        return Reply.ok();
    }

    Bundle getKeymapping(String keyName) {
        Bundle m = mappings.get(keyName);
        return m == null ? Reply.fail("no mapping for " + keyName) : new Bundle(m);
    }

    Bundle resetKeymapping(String keyName) {
        return Reply.check(mappings.remove(keyName) != null, "no mapping for " + keyName);
    }

    Bundle enableKeymapping(boolean enabled) {
        this.enabled = enabled;
        return Reply.ok();
    }

    /** The route of the com.drametix.programmablekey app. */
    public final com.drametix.api.IProgrammableKeyAidl.Stub api = new com.drametix.api.IProgrammableKeyAidl.Stub() {
        @Override public Bundle importSettings(String f) { return ProgrammableKeyService.this.importSettings(f); }
        @Override public Bundle exportSettings(String f) { return ProgrammableKeyService.this.exportSettings(f); }
        @Override public Bundle resetSettings() { return ProgrammableKeyService.this.resetSettings(); }
        @Override public Bundle setKeymapping(String n, String c, boolean w, String da, Bundle dp, String ua, Bundle up, Bundle ap) {
            return ProgrammableKeyService.this.setKeymapping(n, c, w, da, dp, ua, up, ap);
        }
        @Override public Bundle getKeymapping(String n) { return ProgrammableKeyService.this.getKeymapping(n); }
        @Override public Bundle resetKeymapping(String n) { return ProgrammableKeyService.this.resetKeymapping(n); }
        @Override public Bundle enableKeymapping(boolean e) { return ProgrammableKeyService.this.enableKeymapping(e); }
    };

    /** The route of com.android.settings on HT730. */
    public final com.android.settings.IProgrammableKeyAidl.Stub settings = new com.android.settings.IProgrammableKeyAidl.Stub() {
        @Override public Bundle importSettings(String f) { return ProgrammableKeyService.this.importSettings(f); }
        @Override public Bundle exportSettings(String f) { return ProgrammableKeyService.this.exportSettings(f); }
        @Override public Bundle resetSettings() { return ProgrammableKeyService.this.resetSettings(); }
        @Override public Bundle setKeymapping(String n, String c, boolean w, String da, Bundle dp, String ua, Bundle up, Bundle ap) {
            return ProgrammableKeyService.this.setKeymapping(n, c, w, da, dp, ua, up, ap);
        }
        @Override public Bundle getKeymapping(String n) { return ProgrammableKeyService.this.getKeymapping(n); }
        @Override public Bundle resetKeymapping(String n) { return ProgrammableKeyService.this.resetKeymapping(n); }
        @Override public Bundle enableKeymapping(boolean e) { return ProgrammableKeyService.this.enableKeymapping(e); }
    };

    /** The route of com.android.settings' hijack service on WD200. */
    public final com.android.settings.hijack.IProgrammableKeyAidl.Stub hijack = new com.android.settings.hijack.IProgrammableKeyAidl.Stub() {
        @Override public Bundle importSettings(String f) { return ProgrammableKeyService.this.importSettings(f); }
        @Override public Bundle exportSettings(String f) { return ProgrammableKeyService.this.exportSettings(f); }
        @Override public Bundle resetSettings() { return ProgrammableKeyService.this.resetSettings(); }
        @Override public Bundle setKeymapping(String n, String c, boolean w, String da, Bundle dp, String ua, Bundle up, Bundle ap) {
            return ProgrammableKeyService.this.setKeymapping(n, c, w, da, dp, ua, up, ap);
        }
        @Override public Bundle getKeymapping(String n) { return ProgrammableKeyService.this.getKeymapping(n); }
        @Override public Bundle resetKeymapping(String n) { return ProgrammableKeyService.this.resetKeymapping(n); }
        @Override public Bundle enableKeymapping(boolean e) { return ProgrammableKeyService.this.enableKeymapping(e); }
    };
}

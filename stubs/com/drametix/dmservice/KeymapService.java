/*
 * Stand-in for the device's dmservice key remap service (action com.drametix.dmservice.action.keymap),
 * not part of the SDK. It keeps the device's key configuration as the XML of keys_config.txt:
 * export writes it (and default_keycodes.txt) into the folder, import reads keys_config.txt back,
 * reset restores the defaults.
 */
package com.drametix.dmservice;

import android.os.Bundle;

import com.drametix.stubs.Reply;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class KeymapService extends IKeyremapCtrlAidl.Stub {
    public static final String DEFAULT_KEYCODES = "F1=131\nF2=132\nScan=501\n";
    public static final String DEFAULT_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<KeysConfig>\n"
            + "  <KeyRemapEnabled>true</KeyRemapEnabled>\n"
            + "  <Key><KeyName>F1</KeyName><KeyCode>131</KeyCode><Wakeup>0</Wakeup></Key>\n"
            + "  <Key><KeyName>F2</KeyName><KeyCode>132</KeyCode><Wakeup>0</Wakeup></Key>\n"
            + "  <Key><KeyName>Scan</KeyName><KeyCode>501</KeyCode><Wakeup>1</Wakeup></Key>\n"
            + "</KeysConfig>\n";

    /** The key configuration in force. */
    public String config = DEFAULT_CONFIG;

    @Override
    public Bundle exportSettings(String folderPath) {
        try {
            File folder = new File(folderPath);
            folder.mkdirs();
            Files.write(new File(folder, "keys_config.txt").toPath(), config.getBytes(StandardCharsets.UTF_8));
            Files.write(new File(folder, "default_keycodes.txt").toPath(), DEFAULT_KEYCODES.getBytes(StandardCharsets.UTF_8));
            return Reply.ok();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
    }

    @Override
    public Bundle importSettings(String folderPath) {
        try {
            config = new String(Files.readAllBytes(new File(folderPath, "keys_config.txt").toPath()), StandardCharsets.UTF_8);
            return Reply.ok();
        } catch (IOException e) {
            return Reply.fail(e.getMessage());
        }
    }

    @Override
    public Bundle resetSettings() {
        config = DEFAULT_CONFIG;
        return Reply.ok();
    }
}

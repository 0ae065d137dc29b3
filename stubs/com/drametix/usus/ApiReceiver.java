/*
 * Stand-in for the USUS software-update app's API receiver (com.drametix.usus/.ApiReceiver,
 * action usus.API), not part of the SDK. It keeps the server configuration; "export" writes it
 * to the path as Key=Value lines encrypted with the SDK's Encryption, "import" reads such a file
 * and keeps its values, "reset" restores the defaults.
 */
package com.drametix.usus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.drametix.api.util.Encryption;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiReceiver extends BroadcastReceiver {
    public static final String PACKAGE = "com.drametix.usus";
    public final Map<String, String> config = new LinkedHashMap<>();

    public ApiReceiver() {
        reset();
    }

    public static IntentFilter filter() {
        return new IntentFilter("usus.API");
    }

    private void reset() {
        config.clear();
        config.put("ServerUrl", "");
        config.put("OperationMode", "0");
        config.put("AppUpdatesPolicy", "0");
        config.put("SelectedApps", "");
        config.put("NewAppsPolicy", "0");
        config.put("Passcode", "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra("path");
        try {
            switch (String.valueOf(intent.getStringExtra("function"))) {
                case "export":
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> e : config.entrySet())
                        sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                    Files.write(Paths.get(path), Encryption.Encrypt(sb.toString().getBytes(StandardCharsets.UTF_8)));
                    break;
                case "import":
                    String plain = new String(Encryption.Decrypt(Files.readAllBytes(Paths.get(path))), StandardCharsets.UTF_8);
                    for (String line : plain.split("\n")) {
                        int eq = line.indexOf('=');
                        if (eq > 0 && config.containsKey(line.substring(0, eq)))
                            config.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                    break;
                case "reset":
                    reset();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // a file that cannot be written, read or decrypted changes nothing
        }
    }
}

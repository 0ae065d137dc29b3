/*
 * Stand-in for the RFID2Key companion app (package com.drametix.rfid2key), not part of the SDK.
 * It answers each request broadcast with "<action>.reply" carrying result (0 = success),
 * packageName (the requester) and message. It keeps its settings: export writes them to the file
 * asked for, import reads such a file, reset restores the defaults, setmode sets Mode. A request
 * whose passcode differs from the app's (when one is set) is refused.
 */
package com.drametix.rfid2key;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class Rfid2KeyApp extends BroadcastReceiver {
    public static final String PACKAGE = "com.drametix.rfid2key";
    public final Properties settings = new Properties();
    /** The app's own passcode; empty: none. */
    public String passcode = "";

    public Rfid2KeyApp() {
        reset();
    }

    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String op : new String[] {"import", "export", "reset", "setmode"})
            filter.addAction(PACKAGE + "." + op);
        return filter;
    }

    private void reset() {
        settings.clear();
        settings.setProperty("Mode", "false");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int result = 0;
        String message = "Success";
        String op = intent.getAction().substring(PACKAGE.length() + 1);
        String path = intent.getStringExtra("filepath");
        if (!passcode.isEmpty() && !op.equals("export") && !passcode.equals(intent.getStringExtra("passcode"))) {
            result = 2;
            message = "Wrong passcode";
        } else {
            try {
                switch (op) {
                    case "import":
                        Properties read = new Properties();
                        try (FileReader in = new FileReader(path)) {
                            read.load(in);
                        }
                        settings.clear();
                        settings.putAll(read);
                        break;
                    case "export":
                        try (FileWriter out = new FileWriter(path)) {
                            settings.store(out, "RFID2Key");
                        }
                        break;
                    case "reset":
                        reset();
                        break;
                    default:
                        settings.setProperty("Mode", String.valueOf(intent.getBooleanExtra("mode", false)));
                        break;
                }
            } catch (IOException e) {
                result = 1;
                message = e.getMessage();
            }
        }
        context.sendBroadcast(new Intent(intent.getAction() + ".reply").putExtra("result", result)
                .putExtra("packageName", intent.getStringExtra("packageName")).putExtra("message", message));
    }
}

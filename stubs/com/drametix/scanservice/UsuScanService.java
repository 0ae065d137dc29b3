/*
 * Stand-in for the USU Bluetooth scanner service, not part of the SDK. It answers each request
 * broadcast of USUCtrl with "<action>_reply", carrying the values it keeps for the paired
 * scanner; set requests change them, export writes them to the file path given and import reads
 * such a file back. Replies come 200 ms after the request, as from a scanner over Bluetooth.
 */
package com.drametix.scanservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class UsuScanService extends BroadcastReceiver {
    private static final String BT = "drametix.scanservice.bluetooth.";
    private static final String[] REQUESTS = {
            BT + "get_pairing_barcode", BT + "get_target_scanner", BT + "unpair", BT + "get_sn", BT + "get_name",
            BT + "get_address", BT + "get_fw", BT + "get_battery", BT + "get_trig", BT + "set_trig",
            BT + "start_decode", BT + "stop_decode", BT + "get_ack", BT + "set_ack", BT + "get_auto_conn",
            BT + "set_auto_conn", BT + "get_config", BT + "set_config", BT + "set_indicator",
            BT + "get_bt_signal_checking_level", BT + "set_bt_signal_checking_level", BT + "get_data_terminator",
            BT + "set_data_terminator", BT + "export_settings", BT + "import_settings", BT + "upload_all_settings",
            "com.drametix.bluetooth.changeToSSI", "com.drametix.bluetooth.changeToRAW", "com.drametix.bluetooth.getFormat"};

    private static final long REPLY_DELAY_MS = 200;

    /** The paired scanner and its settings. */
    public final Properties scanner = new Properties();
    public boolean decoding;
    public int uploads;

    public UsuScanService() {
        scanner.setProperty("sn", "S1234567");
        scanner.setProperty("name", "USU-Scanner");
        scanner.setProperty("address", "00:1B:2C:3D:4E:5F");
        scanner.setProperty("fw", "1.0.7");
        scanner.setProperty("battery", "90");
        scanner.setProperty("trig", "true");
        scanner.setProperty("ack", "false");
        scanner.setProperty("autoConn", "true");
        scanner.setProperty("btSignalCheckingLevel", "1");
        scanner.setProperty("DataTerminator", "0");
        scanner.setProperty("format", "RAW");
        scanner.setProperty("paired", "true");
    }

    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String action : REQUESTS)
            filter.addAction(action);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String op = action.substring(action.lastIndexOf('.') + 1);
        Bundle in = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Bundle reply = new Bundle();
        reply.putString("packageName", in.getString("packageName"));
        switch (op) {
            case "get_pairing_barcode":
                reply.putString("barcode", "PAIR:" + context.getPackageName());
                break;
            case "get_target_scanner":
            case "get_sn":
            case "get_name":
            case "get_address":
            case "get_fw":
            case "get_battery":
            case "get_trig":
            case "get_ack":
            case "get_auto_conn":
            case "get_bt_signal_checking_level":
            case "get_data_terminator":
            case "getFormat":
            case "get_config":
                for (String key : scanner.stringPropertyNames())
                    reply.putString(key, scanner.getProperty(key));
                break;
            case "unpair":
                scanner.setProperty("paired", "false");
                break;
            case "start_decode":
            case "stop_decode":
                decoding = op.equals("start_decode");
                break;
            case "changeToSSI":
            case "changeToRAW":
                scanner.setProperty("format", op.substring(8));
                break;
            case "export_settings":
                try (FileWriter out = new FileWriter(in.getString("filepath"))) {
                    scanner.store(out, "USU");
                } catch (IOException e) {
                    reply.putString("error", e.getMessage());
                }
                break;
            case "import_settings":
                try (FileReader file = new FileReader(in.getString("filepath"))) {
                    scanner.load(file);
                } catch (IOException e) {
                    reply.putString("error", e.getMessage());
                }
                break;
            case "upload_all_settings":
                uploads++;
                break;
            default: // set_*: keep each value sent
                for (String key : in.keySet())
                    if (!key.equals("passcode") && !key.equals("packageName"))
                        scanner.setProperty(key, String.valueOf(in.get(key)));
                break;
        }
        // the answer comes back from the scanner over Bluetooth, a moment later
        new Thread(() -> {
            try {
                Thread.sleep(REPLY_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            context.sendBroadcast(new Intent(action + "_reply").putExtras(reply));
        }, "usu-reply").start();
    }
}

/*
 * Listens for every reply action of the scan service and forwards each reply's extras to the
 * registered observers through java.util.Observable. Construction registers the receiver on the
 * application context. From then on, each matching broadcast reaches onReceive, which marks the
 * observable changed and notifies the observers with a Bundle.
 */
package com.drametix.api.usu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Observable;

/**
 * Receives the replies of the USU scan service and hands their extras to the observers (USUCtrl).
 */
public class USUCtrlObervable extends Observable {
    private static final String TAG = "USUCtrlObervable";

    // the *_REPLY actions of USUCtrl
    private static final String[] REPLY_ACTIONS = {
            "drametix.scanservice.bluetooth.get_pairing_barcode_reply",
            "drametix.scanservice.bluetooth.get_target_scanner_reply",
            "drametix.scanservice.bluetooth.unpair_reply",
            "drametix.scanservice.bluetooth.get_sn_reply",
            "drametix.scanservice.bluetooth.get_name_reply",
            "drametix.scanservice.bluetooth.get_address_reply",
            "drametix.scanservice.bluetooth.get_fw_reply",
            "drametix.scanservice.bluetooth.get_battery_reply",
            "drametix.scanservice.bluetooth.get_trig_reply",
            "drametix.scanservice.bluetooth.set_trig_reply",
            "drametix.scanservice.bluetooth.start_decode_reply",
            "drametix.scanservice.bluetooth.stop_decode_reply",
            "drametix.scanservice.bluetooth.get_ack_reply",
            "drametix.scanservice.bluetooth.set_ack_reply",
            "drametix.scanservice.bluetooth.get_auto_conn_reply",
            "drametix.scanservice.bluetooth.set_auto_conn_reply",
            "drametix.scanservice.bluetooth.get_config_reply",
            "drametix.scanservice.bluetooth.set_config_reply",
            "drametix.scanservice.bluetooth.get_bt_signal_checking_level_reply",
            "drametix.scanservice.bluetooth.set_bt_signal_checking_level_reply",
            "drametix.scanservice.bluetooth.get_data_terminator_reply",
            "drametix.scanservice.bluetooth.set_data_terminator_reply",
            "com.drametix.bluetooth.changeToSSI_reply",
            "com.drametix.bluetooth.changeToRAW_reply",
            "com.drametix.bluetooth.getFormat_reply",
            "drametix.scanservice.bluetooth.set_indicator_reply",
            "drametix.scanservice.bluetooth.export_settings_reply",
            "drametix.scanservice.bluetooth.import_settings_reply",
            "drametix.scanservice.bluetooth.upload_all_settings_reply",
    };

    /**
     * Registering on the application context ties the receiver to the process rather than to the
     * caller's activity or service. The constructor is the only place it is registered.
     */
    public USUCtrlObervable(Context context) {
        IntentFilter filter = new IntentFilter();
        // Every reply action goes into one filter, so a single receiver serves all of them.
        for (String action : REPLY_ACTIONS)
            filter.addAction(action);
        // replies come from the scan service, another app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            context.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    /**
     * Java runs field initializers before the constructor body, so this receiver already exists
     * when the constructor registers it, even though it stands below the constructor.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "reply " + intent.getAction());
            // An intent without extras yields an empty Bundle, so observers never get null as the
            // argument.
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Observable.notifyObservers does nothing unless setChanged was called first, and it
            // clears the flag again after notifying.
            setChanged();
            // The action itself is not passed on, so observers must tell replies apart by their
            // extras alone.
            notifyObservers(extras);
        }
    };
}

/*
 * Sends commands to a scanner service as Android broadcasts and makes each call wait for the
 * service's reply. One shared instance registers itself as observer of a USUCtrlObervable, whose
 * notifications arrive in update. Each public command runs on a single worker thread. There,
 * createSendBundle marks the request pending and builds extras with the passcode and package name,
 * the broadcast is sent, and IsReponseTimeOut polls until update clears the pending flag or 15
 * seconds pass. Callers block on the task's Future, then read the outcome from
 * getLastResultCode/getLastResultMessage and the reply Bundle from replyQueue. ExportSettings and
 * ImportSettings route files through the USU directory, moving any file already there aside and
 * restoring it afterwards.
 */
package com.drametix.api.usu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.file.helper.FileHelper;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class USUCtrl implements Observer {
    /**
     * Reply wait limit in milliseconds (15000); IsReponseTimeOut converts elapsed nanoseconds to
     * milliseconds before comparing against it.
     */
    final int TimeOutForReceiveBroadcastAfterSentCommand = 15 * 1000;

    /**
     * Public action names for reply and scan-data broadcasts; each *_REPLY string is the matching
     * request action below with "_reply" appended, for example get_sn and get_sn_reply.
     */
    public final String API_GET_PAIRING_BARCODE_REPLY = "drametix.scanservice.bluetooth.get_pairing_barcode_reply";

    public final String API_GET_TARGET_SCANNER_STATUS_REPLY = "drametix.scanservice.bluetooth.get_target_scanner_reply";
    public final String API_TARGET_SCANNER = "drametix.scanservice.bluetooth.target_scanner_callback";

    public final String API_UNPAIR_REPLY = "drametix.scanservice.bluetooth.unpair_reply";
    public final String API_GET_SCANNER_SERIAL_NUMBER_REPLY = "drametix.scanservice.bluetooth.get_sn_reply";
    public final String API_GET_SCANNER_BLUETOOTH_NAME_REPLY = "drametix.scanservice.bluetooth.get_name_reply";
    public final String API_GET_SCANNER_BLUETOOTH_MAC_REPLY = "drametix.scanservice.bluetooth.get_address_reply";
    public final String API_GET_SCANNER_FIRMWARE_VERSION_REPLY = "drametix.scanservice.bluetooth.get_fw_reply";
    public final String API_GET_BATTERY_REPLY = "drametix.scanservice.bluetooth.get_battery_reply";
    public final String API_GET_TRIG_REPLY = "drametix.scanservice.bluetooth.get_trig_reply";
    public final String API_SET_TRIG_REPLY = "drametix.scanservice.bluetooth.set_trig_reply";
    public final String API_START_DECODE_REPLY = "drametix.scanservice.bluetooth.start_decode_reply";
    public final String API_STOP_DECODE_REPLY = "drametix.scanservice.bluetooth.stop_decode_reply";
    public final String API_GET_DATA_ACK_REPLY = "drametix.scanservice.bluetooth.get_ack_reply";
    public final String API_SET_DATA_ACK_REPLY = "drametix.scanservice.bluetooth.set_ack_reply";
    public final String API_GET_AUTO_CONNECTION_REPLY = "drametix.scanservice.bluetooth.get_auto_conn_reply";
    public final String API_SET_AUTO_CONNECTION_REPLY = "drametix.scanservice.bluetooth.set_auto_conn_reply";
    public final String API_GET_CONFIG_REPLY = "drametix.scanservice.bluetooth.get_config_reply";
    public final String API_SET_CONFIG_REPLY = "drametix.scanservice.bluetooth.set_config_reply";
    public final String API_GET_BLUETOOTH_SIGNAL_CHECKING_LEVEL_REPLY = "drametix.scanservice.bluetooth.get_bt_signal_checking_level_reply";
    public final String API_SET_BLUETOOTH_SIGNAL_CHECKING_LEVEL_REPLY = "drametix.scanservice.bluetooth.set_bt_signal_checking_level_reply";
    public final String API_GET_DATA_TERMINATOR_REPLY = "drametix.scanservice.bluetooth.get_data_terminator_reply";
    public final String API_SET_DATA_TERMINATOR_REPLY = "drametix.scanservice.bluetooth.set_data_terminator_reply";
    public final String API_CHANGE_TO_SSI_FORMAT_REPLY = "com.drametix.bluetooth.changeToSSI_reply";
    public final String API_CHANGE_TO_RAW_FORMAT_REPLY = "com.drametix.bluetooth.changeToRAW_reply";
    public final String API_GET_FORMAT_REPLY = "com.drametix.bluetooth.getFormat_reply";
    public final String API_DATA_CODETYPE = "com.drametix.bluetooth.dataCodeType";
    public final String API_DATA = "drametix.scanservice.data";
    public final String API_DATALENGTH = "drametix.scanservice.datalength";
    public final String API_DATABYTE = "drametix.scanservice.databyte";
    public final String API_DATABYTELENGTH = "drametix.scanservice.databytelength";
    public final String API_DATAALL = "drametix.scanservice.dataall";
    public final String API_SET_INDICATOR_REPLY = "drametix.scanservice.bluetooth.set_indicator_reply";
    public final String API_EXPORT_SETTINGS_REPLY = "drametix.scanservice.bluetooth.export_settings_reply";
    public final String API_IMPORT_SETTINGS_REPLY = "drametix.scanservice.bluetooth.import_settings_reply";
    public final String API_UPLOAD_ALL_SETTINGS_REPLY = "drametix.scanservice.bluetooth.upload_all_settings_reply";


    /**
     * Request actions the command methods broadcast, one per method; the bundle built by
     * createSendBundle travels as the intent's extras.
     */
    private final String API_GET_TARGET_SCANNER_STATUS = "drametix.scanservice.bluetooth.get_target_scanner";
    private final String API_GET_PAIRING_BARCODE = "drametix.scanservice.bluetooth.get_pairing_barcode";
    private final String API_GET_CONNECTED_SCANNERS = "drametix.scanservice.bluetooth.get_scanners";
    private final String API_SET_CONNECTED_SCANNER = "drametix.scanservice.bluetooth.set_scanner";
    private final String API_UNPAIR_CURRENT_SCANNER = "drametix.scanservice.bluetooth.unpair";
    private final String API_GET_SCANNER_SERIAL_NUMBER = "drametix.scanservice.bluetooth.get_sn";
    private final String API_GET_SCANNER_BLUETOOTH_NAME = "drametix.scanservice.bluetooth.get_name";
    private final String API_GET_SCANNER_BLUETOOTH_MAC = "drametix.scanservice.bluetooth.get_address";
    private final String API_GET_SCANNER_FIRMWARE_VERSION = "drametix.scanservice.bluetooth.get_fw";
    private final String API_GET_BATTERY = "drametix.scanservice.bluetooth.get_battery";
    private final String API_GET_TRIG = "drametix.scanservice.bluetooth.get_trig";
    private final String API_SET_TRIG = "drametix.scanservice.bluetooth.set_trig";
    private final String API_SCANNER_TRIGGER_START = "drametix.scanservice.bluetooth.start_decode";
    private final String API_SCANNER_TRIGGER_STOP = "drametix.scanservice.bluetooth.stop_decode";
    private final String API_SET_DATA_ACK = "drametix.scanservice.bluetooth.set_ack";
    private final String API_GET_DATA_ACK = "drametix.scanservice.bluetooth.get_ack";
    private final String API_SET_AUTO_CONNECTION = "drametix.scanservice.bluetooth.set_auto_conn";
    private final String API_GET_AUTO_CONNECTION = "drametix.scanservice.bluetooth.get_auto_conn";
    private final String API_GET_CONFIG = "drametix.scanservice.bluetooth.get_config";
    private final String API_SET_CONFIG = "drametix.scanservice.bluetooth.set_config";
    private final String API_SET_INDICATOR = "drametix.scanservice.bluetooth.set_indicator";
    private final String API_GET_BLUETOOTH_SIGNAL_CHECKING_LEVEL = "drametix.scanservice.bluetooth.get_bt_signal_checking_level";
    private final String API_SET_BLUETOOTH_SIGNAL_CHECKING_LEVEL = "drametix.scanservice.bluetooth.set_bt_signal_checking_level";
    private final String API_GET_DATA_TERMINATOR = "drametix.scanservice.bluetooth.get_data_terminator";
    private final String API_SET_DATA_TERMINATOR = "drametix.scanservice.bluetooth.set_data_terminator";
    private final String API_CHANGE_TO_SSI_FORMAT = "com.drametix.bluetooth.changeToSSI";
    private final String API_CHANGE_TO_RAW_FORMAT = "com.drametix.bluetooth.changeToRAW";
    private final String API_GET_FORMAT = "com.drametix.bluetooth.getFormat";
    private final String API_EXPORT_SETTINGS = "drametix.scanservice.bluetooth.export_settings";
    private final String API_IMPORT_SETTINGS = "drametix.scanservice.bluetooth.import_settings";
    private final String API_UPLOAD_ALL_SETTINGS = "drametix.scanservice.bluetooth.upload_all_settings";


    /**
     * Set once by getInstance and returned by every later call.
     */
    private static USUCtrl Instance = null;
    /**
     * Sent as "packageName" in every request bundle.
     */
    String packageName;
    /**
     * Sent as "passcode" in every request bundle; replaced by changePasscode.
     */
    String passcode;
    /**
     * Used to send broadcasts and to obtain the FileCtrl used by the settings import and export.
     */
    Context context;
    private boolean IsWaitingForResponse;
    /**
     * Last Bundle delivered to update, overwritten on each notification, including with null.
     */
    private Bundle responseBundle;
    /**
     * True while a request is pending. Set by createSendBundle on the worker thread, cleared by
     * update on whatever thread notifies, or by IsReponseTimeOut on timeout; volatile so the
     * polling loop sees update's write.
     */
    private volatile boolean IsStartCheckTimeout;
    /**
     * 0 after a reply arrived in time, -1 otherwise; -1 before any request has run, when the
     * message is still null.
     */
    private int lastResultCode = -1;
    private String lastResultMessage;
    /**
     * Fixed settings file on external storage. The export always hands the service this exact
     * path. The import hands it either this path or a copy placed in the same directory.
     */
    final String DEFAULT_FILE_PATH = "/sdcard/Drametix/USU/USU.conf";

    /**
     * Reports the outcome of the most recent request; read it after the command method returns,
     * because the worker thread writes it.
     */
    public int getLastResultCode() {
        return lastResultCode;
    }

    public String getLastResultMessage() {
        return lastResultMessage;
    }

    /**
     * Affects only bundles built afterwards; a request already sent keeps the passcode it was
     * built with.
     */
    public void changePasscode(String passcode) {
        this.passcode = passcode;
    }

    /**
     * The arguments are used only on the first call. Later calls return the existing instance
     * unchanged, even with a different passcode or context. The observable is created and wired to
     * the instance once, inside the locked check, so notifications are never delivered twice.
     */
    public static USUCtrl getInstance(String packageName, String passcode, Context context) {
        if (Instance == null) {
            synchronized (USUCtrl.class) {
                if (Instance == null) {
                    Instance = new USUCtrl(packageName, passcode, context);
                    USUCtrlObervable usuObervable = new USUCtrlObervable(context);
                    usuObervable.addObserver(Instance);
                }
            }
        }
        return Instance;
    }

    ExecutorService requestExecutor;

    /**
     * Private so that getInstance is the only way to obtain an instance. The pending flag starts
     * false, so no wait is in progress before the first request.
     */
    private USUCtrl(String _packageName, String _passcode, Context _context) {
        packageName = _packageName;
        passcode = _passcode;
        context = _context;
        IsStartCheckTimeout = false;
        IsWaitingForResponse = true;
        // A single-thread executor runs requests one at a time, in submission order. Each task
        // waits for its reply before the next broadcast is sent, so the pending flag and result
        // fields serve one request at a time.
        requestExecutor = Executors.newSingleThreadExecutor();
        // warm up the executor thread
        requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * update empties the queue before adding, so it normally holds only the newest reply. Nothing
     * here removes it, so a reply stays until the next notification replaces it.
     */
    public ConcurrentLinkedQueue<Bundle> replyQueue = new ConcurrentLinkedQueue<Bundle>();

    /**
     * Called by the observable when the service answers. The data is not matched against the
     * pending request's action, so whatever notification comes next ends the current wait, and a
     * null one ends it too without queueing anything. A reply that arrives after a timeout is
     * still queued.
     */
    @Override
    public void update(Observable observable, Object data) {
        IsWaitingForResponse = false;
        responseBundle = (Bundle) data;
        if (responseBundle != null) {
            try {
                // Clearing first keeps replyQueue holding only the latest reply rather than a
                // backlog of older ones.
                replyQueue.clear();
                replyQueue.add(responseBundle);
            } catch (Exception ex) {
                lastResultMessage = Log.getStackTraceString(ex);
                Log.e("USUCtrl", lastResultMessage);
            }
        }
        // Ending the wait here lets IsReponseTimeOut leave its loop and record success.
        IsStartCheckTimeout = false;
        IsWaitingForResponse = true;
    }

    /**
     * Every command method follows the same pattern. A task on the worker thread builds the
     * bundle, broadcasts it and waits for the reply, while the caller blocks on the Future until
     * that task ends. The wait lasts up to the 15-second limit plus one 100 ms poll.
     */
    public void GetPairingBarcode() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                // sendBroadcast returns immediately; the reply comes back through update.
                // IsReponseTimeOut's return value is not used, and the outcome is left in
                // lastResultCode and lastResultMessage.
                context.sendBroadcast(new Intent().setAction(API_GET_PAIRING_BARCODE).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            // If the task throws, the ExecutionException is only printed, and the result fields
            // keep the "Request failed" state set by createSendBundle. If the caller is
            // interrupted, it returns while the task may still be waiting, so the fields can
            // change after the return.
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the target scanner's status; the reply, if any, is left in replyQueue.
     */
    public void GetTargetScanner() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_GET_TARGET_SCANNER_STATUS).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the unpair request with only the passcode and package name as extras.
     */
    public void AskScannerToUnpair() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent()
                        .setAction(API_UNPAIR_CURRENT_SCANNER).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the serial number; the value arrives in the reply Bundle in replyQueue, not as a
     * return value.
     */
    public void GetScannerSerialNumber() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_GET_SCANNER_SERIAL_NUMBER)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the scanner's Bluetooth name, sent with the same fixed extras as the other queries.
     */
    public void GetScannerBluetoothName() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_GET_SCANNER_BLUETOOTH_NAME)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the scanner's Bluetooth address; the result is reported through the last-result
     * fields and replyQueue.
     */
    public void GetScannerBluetoothMacAddress() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent()
                        .setAction(API_GET_SCANNER_BLUETOOTH_MAC).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the firmware version string, delivered in the reply Bundle.
     */
    public void GetScannerFirmwareVersion() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent()
                        .setAction(API_GET_SCANNER_FIRMWARE_VERSION).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the battery level; the caller reads it from replyQueue after this returns.
     */
    public void GetScannerBatteryLevel() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_GET_BATTERY).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the trigger-key setting; SetScannerTriggerKey changes it.
     */
    public void GetScannerTriggerKey() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_GET_TRIG).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the flag under "trig" alongside the passcode and package name.
     */
    public void SetScannerTriggerKey(final boolean enable) {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                sentBundle.putBoolean("trig", enable);
                context.sendBroadcast(new Intent().setAction(API_SET_TRIG).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts decoding. A success code means only that a reply arrived within the timeout, since
     * the reply's content is not inspected here.
     */
    public void StartDecode() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_SCANNER_TRIGGER_START)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops decoding; its timing and result rules are the same as StartDecode.
     */
    public void StopDecode() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_SCANNER_TRIGGER_STOP)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the data-acknowledge setting that SetDataACK writes.
     */
    public void GetDataACK() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_GET_DATA_ACK).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the flag under "ack".
     */
    public void SetDataACK(final boolean enable) {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                sentBundle.putBoolean("ack", enable);
                context.sendBroadcast(new Intent().setAction(API_SET_DATA_ACK).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the auto-connection setting.
     */
    public void GetAutoConnection() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_GET_AUTO_CONNECTION)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the flag under "autoConn".
     */
    public void SetAutoConnection(final boolean enable) {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                sentBundle.putBoolean("autoConn", enable);
                context.sendBroadcast(new Intent().setAction(API_SET_AUTO_CONNECTION)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the symbology configuration; it comes back in the reply Bundle.
     */
    public void GetScannerSymbologyConfiguration() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent()
                        .setAction(API_GET_CONFIG).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The symbology name itself is the bundle key for the value. A name equal to "passcode" or
     * "packageName" would therefore replace that entry. A null or empty name returns before
     * anything is queued, so the last-result fields keep the previous request's values.
     */
    public void SetScannerSymbologyConfiguration(final String symbologyName, final int value) {
        if (symbologyName == null || symbologyName.isEmpty()) {
            return;
        }
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                sentBundle.putInt(symbologyName, value);
                context.sendBroadcast(new Intent().setAction(API_SET_CONFIG).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the Bluetooth signal-checking level.
     */
    public void GetScannerBtSignalCheckingLevel() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent()
                        .setAction(API_GET_BLUETOOTH_SIGNAL_CHECKING_LEVEL).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the level under "btSignalCheckingLevel" as given, with no range check here.
     */
    public void SetScannerBtSignalCheckingLevel(final int level) {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                sentBundle.putInt("btSignalCheckingLevel", level);
                context.sendBroadcast(new Intent()
                        .setAction(API_SET_BLUETOOTH_SIGNAL_CHECKING_LEVEL).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the data terminator setting.
     */
    public void GetScannerDataTerminator() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent()
                        .setAction(API_GET_DATA_TERMINATOR).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the terminator under "DataTerminator"; the int is passed through unchecked.
     */
    public void SetScannerDataTerminator(final int terminator) {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                sentBundle.putInt("DataTerminator", terminator);
                context.sendBroadcast(new Intent().setAction(API_SET_DATA_TERMINATOR)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the service to switch the data format to SSI; EnterIntoRawMode switches it back.
     */
    public void EnterIntoSsiMode() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_CHANGE_TO_SSI_FORMAT)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the service to switch the data format to raw.
     */
    public void EnterIntoRawMode() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_CHANGE_TO_RAW_FORMAT)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks which data format is current; the answer arrives in the reply Bundle.
     */
    public void ReceiveCurrentDataMode() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_GET_FORMAT).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs all four indicator settings into one request. They go under "withACK", "beepTime",
     * "vibrate" and "ledColor", and the values are passed as given.
     */
    public void SendACKIndicator(final boolean withACK, final int beepTime, final boolean vibrate, final String ledColor) {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                sentBundle.putBoolean("withACK", withACK);
                sentBundle.putInt("beepTime", beepTime);
                sentBundle.putBoolean("vibrate", vibrate);
                sentBundle.putString("ledColor", ledColor);
                context.sendBroadcast(new Intent().setAction(API_SET_INDICATOR).putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The service is always asked to write DEFAULT_FILE_PATH. For another target, any existing
     * USU.conf is first renamed to previousUSU.conf and an empty USU.conf is created. After the
     * reply the file is copied to the target, USU.conf is deleted and the old file renamed back.
     * Example with /sdcard/b/a.conf: USU.conf becomes previousUSU.conf, the export is written to
     * USU.conf, copied to /sdcard/b/a.conf, USU.conf is deleted, and previousUSU.conf becomes
     * USU.conf again. A null path throws inside the task and leaves "Request failed".
     */
    public void ExportSettings(final String filepath) {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                FileCtrl fileCtrl = FileCtrl.getInstance(context);
                File targetFile = new File(filepath);
                File defaultFile = new File(DEFAULT_FILE_PATH);
                File previousFile = new File(defaultFile.getParent(), "previousUSU.conf");
                boolean isDefaultPath = filepath.equals(DEFAULT_FILE_PATH);
                // An invalid path records "Invalid parameter" and sends nothing, so no wait
                // happens.
                boolean validFilepath = FileHelper.isValidFilepath(fileCtrl, filepath, true);
                if (!validFilepath) {
                    lastResultCode = -1;
                    lastResultMessage = "Invalid parameter";
                } else {
                    if (isDefaultPath) {
                        sentBundle.putString("filepath", DEFAULT_FILE_PATH);
                    } else {
                        //first check USU file if exist or not
                        Bundle checkBundle = fileCtrl.exists(defaultFile.getPath());
                        if (checkBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS) {//exist
                            // renameTo receives only the new file name, so the moved file stays in
                            // the USU directory. A failed rename stops before anything is
                            // broadcast.
                            checkBundle = fileCtrl.renameTo(defaultFile.getPath(), previousFile.getName());
                            if (checkBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                                lastResultCode = -1;
                                lastResultMessage = "Cannot move file to target path.";
                                return;
                            }
                        }
                        fileCtrl.createFile(defaultFile.getPath());
                        sentBundle.putString("filepath", defaultFile.getPath());
                    }
                    context.sendBroadcast(new Intent().setAction(API_EXPORT_SETTINGS).putExtras(sentBundle));
                    // Any file failure below replaces the "Success" recorded here with -1 and its
                    // own message.
                    IsReponseTimeOut();
                    if (!isDefaultPath) {
                        // The file is copied only after the reply or the timeout, since the
                        // service writes it in between.
                        Bundle copyBundle = fileCtrl.copyFile(defaultFile.getPath(), targetFile.getPath());
                        if (copyBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                            lastResultCode = -1;
                            lastResultMessage = "Cannot copy file to target path.";
                        } else {
                            copyBundle = fileCtrl.deleteFile(defaultFile.getPath());
                            if (copyBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                                lastResultCode = -1;
                                lastResultMessage = "Cannot delete the template file.";
                            }
                            // The check runs even when the delete failed; only a successful copy
                            // leads here.
                            copyBundle = fileCtrl.exists(previousFile.getPath());
                            if (copyBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS) {//exist
                                copyBundle = fileCtrl.renameTo(previousFile.getPath(), defaultFile.getName());
                                if (copyBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                                    lastResultCode = -1;
                                    lastResultMessage = "Cannot rename the previous file.";
                                }
                            }
                        }
                    }
                }
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A target other than DEFAULT_FILE_PATH is first copied into the USU directory under its own
     * file name, and the service is given that copy. Any file already holding that name is moved
     * to previousUSU.conf. After the reply the copy is deleted, and previousUSU.conf is renamed
     * back under the copy's name. Example: /sdcard/dl/site.conf is staged as
     * /sdcard/Drametix/USU/site.conf, and an existing site.conf there is set aside and then
     * restored. A null path throws in new File and leaves "Request failed".
     */
    public void ImportSettings(final String filepath) {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                FileCtrl fileCtrl = FileCtrl.getInstance(context);
                File sourceFile = new File(filepath);
                File defaultFile = new File("/sdcard/Drametix/USU/" + sourceFile.getName());
                File previousFile = new File(defaultFile.getParent(), "previousUSU.conf");
                boolean isDefaultFilepath = filepath.equals(DEFAULT_FILE_PATH);
                // An empty path records "Invalid parameter" and sends nothing.
                if (TextUtils.isEmpty(filepath)) {
                    lastResultCode = -1;
                    lastResultMessage = "Invalid parameter";
                } else {
                    if (isDefaultFilepath) {
                        sentBundle.putString("filepath", DEFAULT_FILE_PATH);
                        sentBundle.putString("filepath", DEFAULT_FILE_PATH);
                    } else {
                        //first check USU file if exist or not
                        Bundle checkBundle = fileCtrl.exists(defaultFile.getPath());
                        if (checkBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS) {//exist
                            // The rename keeps the existing file in the USU directory under
                            // previousUSU.conf. On failure nothing is copied or broadcast.
                            checkBundle = fileCtrl.renameTo(defaultFile.getPath(), previousFile.getName());
                            if (checkBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                                lastResultCode = -1;
                                lastResultMessage = "Cannot rename the existed file.";
                                return;
                            }
                        }
                        Bundle copyBundle = fileCtrl.copyFile(sourceFile.getPath(), defaultFile.getPath());
                        // checkBundle still holds the last result from above. It shows success
                        // only when a file with the staging name existed and was renamed, and
                        // otherwise the failed exists check.
                        if (copyBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                            if (checkBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS) // the existing file was renamed: put it back
                                fileCtrl.renameTo(previousFile.getPath(), defaultFile.getName());
                            lastResultCode = -1;
                            lastResultMessage = "Cannot copy file to target path.";
                            return;
                        }
                        // The service reads the staged copy, never the caller's original path.
                        sentBundle.putString("filepath", defaultFile.getPath());
                    }
                    context.sendBroadcast(new Intent().setAction(API_IMPORT_SETTINGS).putExtras(sentBundle));
                    IsReponseTimeOut();
                    if (!isDefaultFilepath) {
                        // The staged copy is deleted only after the reply or the timeout, so the
                        // service has had its chance to read it.
                        Bundle checkBundle = fileCtrl.deleteFile(defaultFile.getPath());
                        if (checkBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                            lastResultCode = -1;
                            lastResultMessage = "Cannot delete the template file.";
                        } else {
                            // Restoring is attempted only after the staged copy is deleted, so its
                            // name is free for the set-aside file.
                            checkBundle = fileCtrl.exists(previousFile.getPath());
                            if (checkBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS) {//exist
                                checkBundle = fileCtrl.renameTo(previousFile.getPath(), defaultFile.getName());
                                if (checkBundle.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
                                    lastResultCode = -1;
                                    lastResultMessage = "Cannot rename the previous file.";
                                }
                            }
                        }
                    }
                }
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the service to upload all settings; the call carries only the fixed extras and follows
     * the same wait rules as the other commands.
     */
    public void UploadSettings() {
        Future<?> future = requestExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Bundle sentBundle = createSendBundle();
                context.sendBroadcast(new Intent().setAction(API_UPLOAD_ALL_SETTINGS)
                        .putExtras(sentBundle));
                IsReponseTimeOut();
            }
        });
        try {
            future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Bundle createSendBundle(String... key) {
        // each request starts here: failed until its reply comes, which may be before IsReponseTimeOut waits
        lastResultCode = -1;
        lastResultMessage = "Request failed";
        // Armed before the caller broadcasts, so even an immediate reply finds the flag set and
        // clears it. After an early return in the import or export, the flag stays set until the
        // next notification or request.
        IsStartCheckTimeout = true;
        Bundle sendBundle = new Bundle();
        // Every request carries these two entries; the setter methods add their own keys on top.
        sendBundle.putString("passcode", passcode);
        sendBundle.putString("packageName", packageName);
        return sendBundle;
    }

    // Polls until update() clears IsStartCheckTimeout, set when the request was made, or the timeout
    // elapses; returns true on timeout.
    synchronized boolean IsReponseTimeOut() {
        // nanoTime measures elapsed time, so changes to the wall clock do not shorten or lengthen
        // the wait.
        long startTime = System.nanoTime();
        while (IsStartCheckTimeout) {
            try {
                // Polling in 100 ms steps means a reply is noticed up to about 100 ms after update
                // runs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt status when it throws, so the loop goes on and
                // the timeout still bounds the wait.
                e.printStackTrace();
            }
            long endTime = System.nanoTime();
            long estimatedTime = endTime - startTime;
            // Nanoseconds divided by 1,000,000 give milliseconds. After about 151 polls the
            // elapsed time is roughly 15,100 ms, which exceeds 15,000, so the wait gives up.
            if ((((double) estimatedTime) / 1000000.0) > TimeOutForReceiveBroadcastAfterSentCommand) {
                // Clearing the flag here lets a reply that arrives late simply be queued by
                // update, without affecting this result.
                IsStartCheckTimeout = false;
                lastResultCode = -1;
                lastResultMessage = "Response timeout error";
                return true;
            }
        }
        // Reached when update cleared the flag, including before the loop began. This replaces the
        // "Request failed" set by createSendBundle.
        lastResultCode = 0;
        lastResultMessage = "Success";
        return false;
    }
}

/*
 * Tests RFID2KeyCtrl, which sends each request as a broadcast and waits for a reply, here answered
 * by the receiver Hosts.RFID2KEY. The tests cover setting the mode, export, import and reset, and
 * a wrong passcode. They also check that a request still gets its reply when an unrelated slow
 * broadcast comes first, that a waiting request is refused on the main thread, and that the reply
 * receiver is unregistered once idle. The passcode is cleared after each test, so requests with ""
 * pass in the next one.
 */
package com.drametix.api.uapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import com.drametix.api.HostTestCase;
import com.drametix.rfid2key.Rfid2KeyApp;
import com.drametix.stubs.Hosts;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

public class RFID2KeyCtrlTest extends HostTestCase {
    @After
    public void noPasscode() {
        Hosts.RFID2KEY.passcode = "";
    }

    @Test
    public void exportsImportsResetsAndSetsMode() throws IOException {
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        assertOk(rfid.setMode(true, ""));
        // The app's settings are Properties of strings, so the mode is checked as "true".
        assertEquals("true", Hosts.RFID2KEY.settings.getProperty("Mode"));
        File file = new File(app.getCacheDir(), "rfid2key.conf");
        assertOk(rfid.exportSettings(file.getPath()));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Mode=true"));

        // Reset puts Mode back to "false", and importing the exported file restores "true", which
        // shows the export captured the value.
        assertOk(rfid.resetSettings(""));
        assertEquals("false", Hosts.RFID2KEY.settings.getProperty("Mode"));
        assertOk(rfid.importSettings(file.getPath(), ""));
        assertEquals("true", Hosts.RFID2KEY.settings.getProperty("Mode"));
    }

    @Test
    public void reportsARefusedReply() {
        Hosts.RFID2KEY.passcode = "1357";
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        // A wrong passcode gives an error reply and the right one succeeds.
        assertError(rfid.setMode(true, "0000"));
        assertOk(rfid.setMode(true, "1357"));
        // Importing a file that does not exist is an error even with the right passcode.
        assertError(rfid.importSettings(new File(app.getCacheDir(), "missing.conf").getPath(), "1357"));
    }

    @Test
    public void waitsForItsOwnReply() {
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        assertOk(rfid.setMode(false, ""));
        // from now on the RFID2Key app reports a tag before it answers, and the report takes a while
        IntentFilter filter = new IntentFilter("com.drametix.rfid2key.setmode");
        filter.addAction("com.drametix.rfid2key.data");
        // Re-registering Hosts.RFID2KEY after the new receiver keeps its reply behaviour. The call
        // below must still succeed, so RFID2KeyCtrl must not treat the data broadcast as its
        // answer and must wait past the 500 ms spent handling it.
        app.unregisterReceiver(Hosts.RFID2KEY);
        Hosts.receive(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("setmode")) {
                    context.sendBroadcast(new Intent("com.drametix.rfid2key.data"));
                } else {
                    SystemClock.sleep(500);
                }
            }
        }, filter);
        // Rfid2KeyApp.filter() gives back the actions the RFID2Key receiver listened for before it
        // was unregistered.
        Hosts.receive(app, Hosts.RFID2KEY, Rfid2KeyApp.filter());
        assertOk(rfid.setMode(true, ""));
    }

    @Test
    public void refusesARequestFromTheMainThread() throws Exception {
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        assertOk(rfid.setMode(false, ""));
        // onMainThread runs the call on the main looper, where waiting for a reply is refused;
        // Mode staying "false" shows the request never reached the app.
        assertError(onMainThread(() -> rfid.setMode(true, "")));
        assertEquals("false", Hosts.RFID2KEY.settings.getProperty("Mode"));
    }

    private boolean listensFor(String action) {
        // Searches Robolectric's list of receivers registered on the application for a filter that
        // has the action.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.getIntentFilter().hasAction(action));
    }

    @Test
    public void releasesTheReplyReceiverAfterTheLastTicket() {
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        assertOk(rfid.setMode(false, ""));
        // The first request leaves a receiver for the .reply action registered.
        assertTrue(listensFor("com.drametix.rfid2key.setmode.reply"));
        // Advancing the main looper by two seconds lets the delayed release run. Afterwards no
        // receiver listens for the reply, so the next request must register one again and still
        // succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(listensFor("com.drametix.rfid2key.setmode.reply"));
        assertOk(rfid.setMode(true, ""));
    }

    @Test
    public void refusesEmptyPaths() {
        RFID2KeyCtrl rfid = new RFID2KeyCtrl(app);
        assertError(rfid.importSettings("", ""));
        assertError(rfid.exportSettings(null));
    }
}

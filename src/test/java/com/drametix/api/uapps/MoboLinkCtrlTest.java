/*
 * Checks that MoboLinkCtrl keeps its settings as one JSON object in /sdcard/MoboLink.conf. Each
 * setter updates its own key and keeps the keys written earlier. SetMoboLinkConfig writes the
 * whole set in one call. A server URL that is empty or uses ftp is refused, and the file is not
 * created. Each test starts with no file and with the FileCtrl singleton cleared.
 */
package com.drametix.api.uapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametix.api.HostTestCase;
import com.drametix.api.file.FileCtrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MoboLinkCtrlTest extends HostTestCase {
    /** MoboLink reads its configuration where the device keeps it. */
    private static final File CONF = new File("/sdcard/MoboLink.conf");

    @Before
    public void noConfig() {
        // Clearing FileCtrl and deleting the file means each test sees whether MoboLinkCtrl
        // creates the file itself.
        forgetStatics(FileCtrl.class);
        CONF.delete();
    }

    private JSONObject conf() throws IOException, JSONException {
        // Parsing the whole file fails the test with a JSONException if the writer leaves anything
        // but one JSON object.
        return new JSONObject(new String(Files.readAllBytes(CONF.toPath())));
    }

    @Test
    public void setsEachValueInTheConfigFile() throws Exception {
        MoboLinkCtrl mobolink = new MoboLinkCtrl(app);
        assertOk(mobolink.SetServerURL("https://mdm.example.com/enroll"));
        assertOk(mobolink.SetRebootstrap(true));
        assertOk(mobolink.SetShowUI(false));
        assertOk(mobolink.SetConnectionNotification(true));
        assertOk(mobolink.SetEventNotification(true));
        assertOk(mobolink.SetUserConfigurable(false));
        assertOk(mobolink.SetAutoRun(true));
        // The file is read only after all seven calls, so each setter must keep the keys the
        // previous ones wrote.
        JSONObject conf = conf();
        assertEquals("https://mdm.example.com/enroll", conf.getString("serverURL"));
        assertTrue(conf.getBoolean("rebootstrap"));
        assertFalse(conf.getBoolean("showUI"));
        assertTrue(conf.getBoolean("connectionNotification"));
        assertTrue(conf.getBoolean("eventNotification"));
        assertFalse(conf.getBoolean("userConfigurable"));
        assertTrue(conf.getBoolean("autoRun"));
        // messageNotification has no setter in this test, yet the written object must still
        // contain it as false.
        assertFalse(conf.getBoolean("messageNotification"));
    }

    @Test
    public void writesAWholeConfig() throws Exception {
        // Of the six Booleans, only eventNotification (expected true) and autoRun (expected false)
        // are checked.
        assertOk(new MoboLinkCtrl(app).SetMoboLinkConfig("http://mdm.example.com", false, true, false, true, true, false));
        JSONObject conf = conf();
        assertEquals("http://mdm.example.com", conf.getString("serverURL"));
        assertTrue(conf.getBoolean("eventNotification"));
        assertFalse(conf.getBoolean("autoRun"));
    }

    @Test
    public void refusesAnEmptyOrMalformedServerUrl() {
        MoboLinkCtrl mobolink = new MoboLinkCtrl(app);
        assertError(mobolink.SetServerURL(""));
        assertError(mobolink.SetServerURL("ftp://mdm.example.com"));
        // Refused URLs must leave no config file behind, so validation happens before anything is
        // written.
        assertFalse(CONF.exists());
    }
}

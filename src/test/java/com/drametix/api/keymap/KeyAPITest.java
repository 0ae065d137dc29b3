/*
 * Checks that the static KeyAPI calls each start the activity named by their class constant:
 * import, export or reset. Import passes the folder path as an extra, while export carries no path
 * extra at all.
 */
package com.drametix.api.keymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.drametix.api.HostTestCase;

import org.junit.Test;

public class KeyAPITest extends HostTestCase {
    @Test
    public void opensTheImportExportAndResetScreens() {
        KeyAPI.importSettings(app, "/sdcard/keys");
        Intent started = nextStartedActivity();
        assertEquals(KeyAPI.CLS_NAME_IMPORT, started.getComponent().getClassName());
        assertEquals("/sdcard/keys", started.getStringExtra(KeyAPI.EXTRA_FILE_PATH));

        KeyAPI.exportSettings(app);
        started = nextStartedActivity();
        assertEquals(KeyAPI.CLS_NAME_EXPORT, started.getComponent().getClassName());
        assertFalse(started.hasExtra(KeyAPI.EXTRA_FILE_PATH));

        KeyAPI.resetSettings(app);
        assertEquals(KeyAPI.CLS_NAME_RESET, nextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Checks FileHelper's path rules with a FileCtrl instance. File and folder paths under the app
 * files directory pass. Empty, relative and unreachable paths fail, as do a file directly under
 * the root and a path of the wrong kind, such as a folder given as a file or a file given as a
 * folder. Also checks that a folder and a file name join with a single slash whether or not the
 * folder ends in one.
 */
package com.drametix.api.file.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametix.api.HostTestCase;
import com.drametix.api.file.FileCtrl;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

public class FileHelperTest extends HostTestCase {
    @Test
    public void checksFileAndFolderPaths() throws IOException {
        FileCtrl files = FileCtrl.getInstance(app);
        File dir = new File(app.getFilesDir(), "paths");
        dir.mkdirs();
        File existing = new File(dir, "existing.txt");
        existing.createNewFile();

        assertTrue(FileHelper.isValidFilepath(files, new File(dir, "new.txt").getPath(), true));
        assertTrue(FileHelper.isValidFilepath(files, existing.getPath(), false));
        assertTrue(FileHelper.isValidFolderPath(files, dir.getPath(), true));
        // A folder that does not exist yet, given with a trailing slash, is accepted when the flag
        // is true.
        assertTrue(FileHelper.isValidFolderPath(files, new File(dir, "sub").getPath() + "/", true));

        assertFalse(FileHelper.isValidFilepath(files, "", true));
        assertFalse(FileHelper.isValidFilepath(files, "relative.txt", true));
        assertFalse(FileHelper.isValidFilepath(files, "no/such/file.txt", true));
        // A file directly under the root is refused even though its path is absolute.
        assertFalse(FileHelper.isValidFilepath(files, "/top.txt", true));
        assertFalse(FileHelper.isValidFilepath(files, dir.getPath(), true));
        assertFalse(FileHelper.isValidFolderPath(files, existing.getPath(), true));
    }

    @Test
    public void joinsFolderAndFileNames() {
        assertEquals("/sdcard/keys/keys_config.txt", FileHelper.getFullFilePath("/sdcard/keys", "keys_config.txt"));
        assertEquals("/sdcard/keys/keys_config.txt", FileHelper.getFullFilePath("/sdcard/keys/", "keys_config.txt"));
    }
}

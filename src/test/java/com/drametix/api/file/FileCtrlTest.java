/*
 * Tests FileCtrl's singleton against real files under the test app's files directory. It covers
 * byte and UTF-8 writes and reads, copy, create, rename, delete, existence and permission queries,
 * listing, streams handed out as ParcelFileDescriptors, opening a viewer, storage info and
 * refusals of empty input. Results are Bundles checked with assertOk and assertError, except that
 * reading a missing file returns null. One test makes the file-manager service action unbindable
 * to show which calls still work without it, and tests that depend on how the singleton was built
 * clear its statics first.
 */
package com.drametix.api.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.drametix.api.HostTestCase;
import com.drametix.api.file.helper.FileCtrlHelper;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class FileCtrlTest extends HostTestCase {
    /**
     * Gives each test its own folder under the files directory, creating parents as needed. The
     * mkdirs result is ignored because the folder may already exist.
     */
    private File dir(String name) {
        File dir = new File(app.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void writesAndReadsFiles() {
        FileCtrl files = FileCtrl.getInstance(app);
        // The sub folder does not exist yet, so the write has to create missing parent folders.
        String path = new File(dir("rw"), "sub/note.txt").getPath();
        assertOk(files.writeUTF8ToFile(path, "héllo"));
        // The check compares bytes, so the accented character must be stored in its two-byte UTF-8
        // form.
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), files.readFromFile(path).getByteArray("Data"));
        // A second write to the same path replaces the content instead of appending to it, as the
        // three-byte read shows.
        assertOk(files.writeToFile(path, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, files.readFromFile(path).getByteArray("Data"));
        // A missing file gives null rather than an error Bundle.
        assertNull(files.readFromFile(path + ".missing"));
    }

    @Test
    public void copiesCreatesRenamesAndDeletes() throws IOException {
        FileCtrl files = FileCtrl.getInstance(app);
        File dir = dir("ops");
        File a = new File(dir, "a.txt");
        Files.write(a.toPath(), "data".getBytes());
        // The copy folder does not exist yet, so copying creates it.
        assertOk(files.copyFile(a.getPath(), new File(dir, "copy/b.txt").getPath()));
        assertEquals("data", new String(Files.readAllBytes(new File(dir, "copy/b.txt").toPath())));
        assertOk(files.createFile(new File(dir, "new/c.txt").getPath()));
        // Creating a file that already exists is an error, not a no-op.
        assertError(files.createFile(new File(dir, "new/c.txt").getPath()));
        // The new name is a bare file name, and the file stays in its own folder under that name.
        assertOk(files.renameTo(a.getPath(), "renamed.txt"));
        assertTrue(new File(dir, "renamed.txt").exists());
        assertOk(files.deleteFile(new File(dir, "renamed.txt").getPath()));
        assertFalse(new File(dir, "renamed.txt").exists());
        // a.txt was renamed away above, so copying it now fails.
        assertError(files.copyFile(a.getPath(), new File(dir, "d.txt").getPath()));
    }

    @Test
    public void answersExistsDirectoryReadWriteAndList() throws IOException {
        FileCtrl files = FileCtrl.getInstance(app);
        File dir = dir("query");
        new File(dir, "one").createNewFile();
        new File(dir, "two").createNewFile();
        assertOk(files.exists(dir.getPath()));
        assertError(files.exists(new File(dir, "three").getPath()));
        assertOk(files.isDirectory(dir.getPath()));
        assertError(files.isDirectory(new File(dir, "one").getPath()));
        assertOk(files.canRead(new File(dir, "one").getPath()));
        assertOk(files.canWrite(new File(dir, "one").getPath()));
        // Listing order is not fixed, so the names are sorted before comparing.
        String[] list = files.list(dir.getPath()).getStringArray("List");
        Arrays.sort(list);
        assertArrayEquals(new String[] {"one", "two"}, list);
    }

    @Test
    public void streamsThroughFileStreamsAndTheHelper() throws IOException {
        FileCtrl files = FileCtrl.getInstance(app);
        String path = new File(dir("stream"), "log.txt").getPath();
        // The returned Bundle carries the descriptor to write through and the ID that
        // closeFileStream takes afterwards.
        Bundle stream = files.createFileStream(path, false);
        assertOk(stream);
        ParcelFileDescriptor pfd = stream.getParcelable("ParcelFileDescriptor");
        // AutoCloseOutputStream closes the descriptor when the try block ends, before the stream
        // ID is released.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
            out.write("line1\n".getBytes());
        }
        files.closeFileStream(stream.getLong("FileStreamID"));

        // With true, the helper adds line2 after line1 instead of replacing it, as the combined
        // content shows.
        new FileCtrlHelper(app).writeFile(path, "line2\n".getBytes(), true);
        assertEquals("line1\nline2\n", new String(Files.readAllBytes(new File(path).toPath())));
        assertArrayEquals("line1\nline2\n".getBytes(), new FileCtrlHelper(app).readFile(path));
        assertTrue(new FileCtrlHelper(app).delete(path));
    }

    @Test
    public void opensAFileInAViewer() throws IOException {
        File file = new File(dir("open"), "report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("report".getBytes());
        }
        forgetStatics(FileCtrl.class); // the viewer is started from the singleton's application
        assertOk(FileCtrl.getInstance(app).openFile(file.getPath()));
        // The viewer gets a content URI rather than a file path, with a text/plain type that
        // matches the .txt file.
        Intent viewer = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("text/plain", viewer.getType());
    }

    @Test
    public void readsExternalStorageInfo() {
        Bundle info = FileCtrl.getInstance(app).getExternalStorageInfo();
        assertOk(info);
        // Only total >= available is checked, because the actual sizes depend on the host.
        assertTrue(info.getLong("TotalSize") >= info.getLong("AvailableSize"));
    }

    @Test
    public void writesItselfOrAnswersAnErrorWhileTheServiceIsNotConnected() throws IOException {
        forgetStatics(FileCtrl.class);
        // With the file-manager action unbindable, the service cannot connect for the whole test.
        shadowOf(app).declareActionUnbindable("com.drametix.dmservice.action.filemanager");
        try {
            FileCtrl files = FileCtrl.getInstance(app);
            File note = new File(dir("offline"), "note.txt");
            // Writing still succeeds and the bytes reach disk, while the rename, permission and
            // storage-info calls answer errors in this state.
            assertOk(files.writeUTF8ToFile(note.getPath(), "offline"));
            assertEquals("offline", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
            String missing = new File(dir("offline"), "missing.txt").getPath();
            assertError(files.renameTo(missing, "b.txt"));
            assertError(files.canWrite(missing));
            assertError(files.canRead(missing));
            assertError(files.getExternalStorageInfo());
        } finally {
            // The statics are cleared again so that later tests build a singleton whose service
            // can bind.
            forgetStatics(FileCtrl.class);
        }
    }

    @Test
    public void refusesEmptyPathsAndNullContent() {
        FileCtrl files = FileCtrl.getInstance(app);
        assertError(files.writeUTF8ToFile("", "x"));
        // A null byte array is refused even with a non-empty path.
        assertError(files.writeToFile("/tmp/x", null));
        assertError(files.readFromFile(""));
        assertError(files.copyFile("", "/tmp/x"));
        assertError(files.createFile(""));
        assertError(files.renameTo("/tmp/x", ""));
        assertError(files.list(""));
    }
}

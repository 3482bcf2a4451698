/*
 * Drives FileShare from a signed-in client: create an entry, upload a file into it asynchronously,
 * then list, read metadata, download, cancel and delete. Asynchronous transfers report through a
 * listener, and each test polls the listener's status until it becomes nonzero, which marks the
 * end of the transfer. Synchronous calls fail with exceptions: a network exception carrying 404
 * for missing entries, and an account exception when nobody is signed in. The share object
 * outlives logins, so switching users on the client changes whose credentials its later calls use.
 */
package com.galdador.aop.serviceclient;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudNetworkException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's file share through FileShare, straight to the file-share host with the daemon's credential. */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
    /**
     * A JUnit rule applied around each test method.
     */
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    /** What a transfer reported: its total, then the status it finished with (0 until then). */
    static final class Transfer implements FileShare.OnTransferProgressListener {
        volatile long total = -1;
        /**
         * Stays 0 until onFinish runs. The tests wait for a nonzero value, so DONE, CANCEL and
         * ERROR must each differ from 0 or those waits would never end.
         */
        volatile int status;

        @Override
        public void onStart(String requestId, long total) {
            this.total = total;
        }

        @Override
        public void onProgress(String requestId, long progress) {
        }

        @Override
        public void onFinish(String requestId, int status) {
            this.status = status;
        }
    }

    /**
     * readFileMetadata throws, rather than returning null, for an id that no longer exists, and
     * the exception's code is 404.
     */
    private static void notFound(FileShare share, String fileId) throws Exception {
        try {
            share.readFileMetadata(fileId);
            fail();
        } catch (AcerCloudNetworkException e) {
            assertEquals(404, e.getErrorCode());
        }
    }

    @Test
    public void aFileIsSharedInBlocksListedDownloadedAndDeleted() throws Exception {
        FileShare share = TestSupport.signedIn().getFileShare();
        // create makes an empty entry and returns its id before any bytes are sent; the upload
        // then targets that id.
        FileShare.FileShareInfo info = share.create("photo.jpg");
        assertEquals("photo.jpg", info.fileName);
        // two blocks: 4 MB and the rest
        File photo = TestSupport.randomFile("photo.jpg", 4_194_304 + 5_000);
        Transfer upload = new Transfer();
        // uploadAsync returns the entry's file id, which doubles as the request id that
        // listAsyncTransferRequest reports and cancelAsyncTransferRequest takes.
        assertEquals(info.fileId, share.uploadAsync(info.fileId, "photo.jpg", photo.getPath(), upload));
        // Checked right after starting, while the upload is still pending; once it finishes the
        // list is empty again.
        assertEquals(info.fileId, share.listAsyncTransferRequest().get(0).id);
        await(() -> upload.status != 0);
        assertEquals(FileShare.RequestStatus.DONE, upload.status);
        // total from onStart is the whole file, 4,194,304 + 5,000 = 4,199,304 bytes, not the size
        // of one block.
        assertEquals(photo.length(), upload.total);
        assertTrue(share.listAsyncTransferRequest().isEmpty());

        List<FileShare.FileShareInfo> list = share.list();
        assertEquals(1, list.size());
        assertEquals(info.fileId, list.get(0).fileId);
        // fileSize equals the uploaded length, so both blocks were stored.
        assertEquals(photo.length(), share.readFileMetadata(info.fileId).fileSize);

        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy.jpg");
        Transfer download = new Transfer();
        // The return value of downloadAsync is not checked here; completion is seen only through
        // the listener.
        share.downloadAsync(info.fileId, copy.getPath(), download);
        await(() -> download.status != 0);
        assertEquals(FileShare.RequestStatus.DONE, download.status);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        // fetched again to the same path, the copy is replaced, not extended
        Transfer again = new Transfer();
        share.downloadAsync(info.fileId, copy.getPath(), again);
        await(() -> again.status != 0);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));

        assertTrue(share.delete(info.fileId));
        assertTrue(share.list().isEmpty());
        notFound(share, info.fileId);
    }

    @Test
    public void cancelledUnsignedAndMissingTransfersFail() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        FileShare share = client.getFileShare();
        FileShare.FileShareInfo info = share.create("notes.txt");
        File notes = TestSupport.randomFile("notes.txt", 20_000);
        Transfer cancelled = new Transfer();
        share.uploadAsync(info.fileId, "notes.txt", notes.getPath(), cancelled);
        // Cancelled right after starting; cancelAsyncTransferRequest returns true while the
        // request is still known.
        assertTrue(share.cancelAsyncTransferRequest(info.fileId));
        await(() -> cancelled.status != 0);
        assertEquals(FileShare.RequestStatus.CANCEL, cancelled.status);
        // the cancelled upload's entry is deleted
        await(() -> {
            try {
                return share.list().isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            // Once the request and its entry are gone, a second cancel for the same id throws with
            // 404.
            share.cancelAsyncTransferRequest(info.fileId);
            fail();
        } catch (AcerCloudNetworkException e) {
            assertEquals(404, e.getErrorCode());
        }

        FileShare.FileShareInfo empty = share.create("empty.txt");
        Transfer missing = new Transfer();
        // empty.txt was created but never uploaded, so downloading it ends with ERROR instead of
        // producing an empty file.
        share.downloadAsync(empty.fileId, new File(notes.getParent(), "empty.txt").getPath(), missing);
        await(() -> missing.status != 0);
        assertEquals(FileShare.RequestStatus.ERROR, missing.status);

        // another user is not given the upload URL of Ann's file
        assertEquals(0, client.createAccount("Bob", "Lee", "bob@example.com", "secret", "US", "en").errCode);
        assertEquals(0, client.logout());
        // The same client, and the share fetched from it earlier, now act for the second account.
        assertEquals(0, client.login("bob@example.com", "secret", true));
        Transfer refused = new Transfer();
        share.uploadAsync(empty.fileId, "empty.txt", notes.getPath(), refused);
        await(() -> refused.status != 0);
        assertEquals(FileShare.RequestStatus.ERROR, refused.status);
        // The refused upload left the entry at 0 bytes, and its metadata can still be read under
        // the second account.
        assertEquals(0, share.readFileMetadata(empty.fileId).fileSize);

        assertEquals(0, client.logout());
        // After logout, list throws the account exception instead of returning an empty list.
        try {
            share.list();
            fail();
        } catch (AcerCloudAccountException e) {
            // nobody signed in
        }
    }
}

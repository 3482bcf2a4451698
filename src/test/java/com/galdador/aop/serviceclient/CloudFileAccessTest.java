/*
 * Signs in, creates the CloudFileAccess and waits until the account owns the "IoT Files" dataset.
 * It then uploads, lists, downloads and streams files, recording each transfer's callbacks in a
 * Transfer and polling until onFinish sets a nonzero status. It also covers paging file changes by
 * version, 404 and 400 errors, cancelling from inside the progress callback, and 401 when nobody
 * is signed in.
 */
package com.galdador.aop.serviceclient;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.util.belvolia.Dataset;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud files of "IoT Files" through CloudFileAccess and the daemon's HTTP carrier. */
@RunWith(RobolectricTestRunner.class)
public class CloudFileAccessTest {
    /** What a transfer reported: its progress, then the status it finished with (0 until then); cancelled at its first progress with cancelWith. */
    static final class Transfer implements CloudFileAccess.OnTransferProgressListener {
        /**
         * Cumulative byte counts, one per onProgress call; for example 4096, 8192, 10000 for a
         * 10,000-byte file.
         */
        final List<Long> progress = new ArrayList<>();
        CloudFileAccess cancelWith;
        /**
         * Stays -1 until onStart reports the size.
         */
        long size = -1;
        /**
         * Volatile so that a write from whichever thread delivers onFinish is seen by the polling
         * loop; 0 means not finished.
         */
        volatile int status;

        @Override
        public void onStart(long handle, long size) {
            this.size = size;
        }

        @Override
        public void onProgress(long handle, long readCount) {
            progress.add(readCount);
            if (cancelWith != null) {
                // Cancels at the first progress report. cancelWith stays set, so any later report
                // would cancel again.
                cancelWith.cancelAsyncTransfer(handle);
            }
        }

        @Override
        public void onFinish(long handle, int httpStatusCode) {
            status = httpStatusCode;
        }
    }

    /**
     * Returns only once listOwnedDatasets shows "IoT Files". Exceptions are rethrown unchecked
     * because the await lambda cannot throw checked ones.
     */
    private static CloudFileAccess files(CcdiClient client) throws Exception {
        CloudFileAccess files = client.getCloudFileAccess();
        // the constructor turns cloud files on, which gives the account its dataset
        await(() -> {
            try {
                for (Dataset dataset : client.listOwnedDatasets()) {
                    if (dataset.datasetName.equals("IoT Files")) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return files;
    }

    /**
     * Returns once onFinish has set a nonzero status, whatever it is.
     */
    private static Transfer upload(CloudFileAccess files, File file, String to) throws Exception {
        Transfer upload = new Transfer();
        files.uploadFileAsync(file.getPath(), to, upload);
        await(() -> upload.status != 0);
        return upload;
    }

    @Test
    public void filesAreUploadedListedByTheirChangesDownloadedAndStreamed() throws Exception {
        CloudFileAccess files = files(TestSupport.signedIn());
        File report = TestSupport.randomFile("report 1.txt", 10_000);
        Transfer upload = upload(files, report, "/docs/");
        assertEquals(200, upload.status);
        assertEquals(10_000, upload.size);
        // Progress comes in 4096-byte steps: 4096, 8192, then 10,000 once the last 1,808 bytes are
        // sent.
        assertEquals(List.of(4096L, 8192L, 10_000L), upload.progress);
        // An empty destination puts the file at the top level. "/docs/" above is listed without
        // its leading slash, as "docs/report 1.txt".
        assertEquals(200, upload(files, TestSupport.randomFile("b.bin", 100), "").status);

        CloudFileAccess.FileChangeInfo all = new CloudFileAccess.FileChangeInfo();
        assertEquals(0, files.getAllFiles(all));
        assertEquals(2, all.cloudFileList.size());
        assertEquals("docs/report 1.txt", all.cloudFileList.get(0).path);
        assertEquals("b.bin", all.cloudFileList.get(1).path);
        // Two uploads leave nextVersion at 2.
        assertEquals(2, all.nextVersion);
        CloudFileAccess.FileChangeInfo page = new CloudFileAccess.FileChangeInfo();
        // With arguments (0, 1) the page holds one entry and nextVersion is 1.
        assertEquals(0, files.getFileChanges(0, 1, page));
        assertEquals(1, page.cloudFileList.size());
        assertEquals(1, page.nextVersion);
        // Uploading the same file to "docs" again is one change since version 2, and it keeps the
        // same compId as the first upload.
        assertEquals(200, upload(files, report, "docs").status);
        CloudFileAccess.FileChangeInfo since = new CloudFileAccess.FileChangeInfo();
        assertEquals(0, files.getFileChanges(2, 0, since));
        assertEquals(1, since.cloudFileList.size());
        assertEquals(all.cloudFileList.get(0).compId, since.cloudFileList.get(0).compId);

        File downloads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        downloads.mkdirs();
        Transfer download = new Transfer();
        files.downloadFileAsync("docs/report 1.txt", downloads.getPath(), download);
        await(() -> download.status != 0);
        assertEquals(200, download.status);
        assertEquals(10_000, download.size);
        // The last progress report equals the full file size.
        assertEquals(10_000L, (long) download.progress.get(download.progress.size() - 1));
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(downloads, "report 1.txt").toPath()));

        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        int[] finished = {0};
        files.streamFileAsync("docs/report 1.txt", new CloudFileAccess.OnStreamProgressListener() {
            @Override
            public void onProgress(long handle, long readCount, byte[] buf) {
                // The whole buffer is written, so the bytes can only match the file if each buffer
                // holds just the bytes read.
                streamed.write(buf, 0, buf.length);
            }

            @Override
            public void onStart(long handle, long size) {
            }

            @Override
            public void onFinish(long handle, int httpStatusCode) {
                finished[0] = httpStatusCode;
            }
        });
        await(() -> finished[0] != 0);
        assertEquals(200, finished[0]);
        assertArrayEquals(Files.readAllBytes(report.toPath()), streamed.toByteArray());
    }

    @Test
    public void aMissingFileOrACancelledTransferEndsWithAnError() throws Exception {
        CloudFileAccess files = files(TestSupport.signedIn());
        String downloads = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        Transfer missing = new Transfer();
        files.downloadFileAsync("nothing.txt", downloads, missing);
        await(() -> missing.status != 0);
        // A download of a file that is not in the cloud ends with 404.
        assertEquals(404, missing.status);

        // An upload of a local file that does not exist ends with 400.
        assertEquals(400, upload(files, new File(downloads, "absent.bin"), "").status);

        Transfer cancelled = new Transfer();
        cancelled.cancelWith = files;
        files.uploadFileAsync(TestSupport.randomFile("big.bin", 50_000).getPath(), "", cancelled);
        // Any finishing status is accepted. What matters is that the cancelled upload leaves the
        // listing empty.
        await(() -> cancelled.status != 0);
        CloudFileAccess.FileChangeInfo all = new CloudFileAccess.FileChangeInfo();
        assertEquals(0, files.getAllFiles(all));
        assertTrue(all.cloudFileList.isEmpty());

        // At 50,000 bytes the download takes several 4096-byte steps, so cancelling at the first
        // one cuts it short.
        assertEquals(200, upload(files, TestSupport.randomFile("big.bin", 50_000), "").status);
        Transfer stopped = new Transfer();
        stopped.cancelWith = files;
        files.downloadFileAsync("big.bin", downloads, stopped);
        await(() -> stopped.status != 0);
        // The cancelled download ends with 500 after exactly one progress report of 4096.
        assertEquals(500, stopped.status);
        assertEquals(List.of(4096L), stopped.progress);
    }

    @Test
    public void nobodySignedInIsRefused() throws Exception {
        // An account that exists but is not signed in gets 401 from getAllFiles.
        CcdiClient client = TestSupport.createAccount("ann@example.com", "secret");
        CloudFileAccess.FileChangeInfo all = new CloudFileAccess.FileChangeInfo();
        assertEquals(401, client.getCloudFileAccess().getAllFiles(all));
    }
}

/*
 * Tests RemoteFileAccess against the daemon's local HTTP server. The PC's shared disk is kept as a
 * local folder, so every remote operation can be checked by reading that folder directly. signIn
 * creates the PC storage, writes the 8-byte report.txt into its folder and resolves the drive id
 * that every test uses. The tests cover drive listing, directory reads, making, copying, moving
 * and deleting, file attributes, paged name search, async upload and resumed download with a
 * progress listener, and the HTTP errors for missing paths and taken names.
 */
package com.galdador.aop.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdDatasets;
import com.galdador.android_services.CcdRemoteFiles;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote files through the SDK: the drives of the signed-in user, served by the daemon's local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileAccessTest {
    private static final String EMAIL = "ann@example.com";

    private Application mApp;
    private CcdiClient mClient;
    private RemoteFileAccess mFiles;
    /** The disk of Ann's PC, which shares it as a drive. */
    private File mPc;
    private long mPcDrive;

    @Before
    public void signIn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mClient = TestSupport.signedIn();
        // CcdRemoteFiles.folder maps the new storage's id to the local directory that backs its
        // drive.
        mPc = CcdRemoteFiles.folder(mApp, CcdDatasets.of(mApp).addStorage(EMAIL, "secret", "Ann's PC", false, true));
        Files.write(new File(mPc, "report.txt").toPath(), "Q3 sales".getBytes(StandardCharsets.UTF_8));
        mFiles = new RemoteFileAccess(mApp);
        mPcDrive = TestSupport.drive(mFiles, "Ann's PC");
    }

    /**
     * Collects entry names in the order the server returns them and marks directories with a
     * trailing slash, such as archive/.
     */
    private List<String> names(String dir) throws Exception {
        List<String> names = new ArrayList<>();
        for (RemoteFileAccess.FileInfo file : mFiles.readDirectory(mPcDrive, dir, 0, 0, null)) {
            names.add(file.name + (file.type.equals("dir") ? "/" : ""));
        }
        return names;
    }

    @Test
    public void drivesAreThisPhoneAndTheLinkedPc() throws Exception {
        Map<String, RemoteFileAccess.DriveInfo> drives = new HashMap<>();
        for (RemoteFileAccess.DriveInfo drive : mFiles.getDrives()) {
            drives.put(drive.name, drive);
        }
        // The phone itself is listed as a drive, named after the client's device name. Both name
        // lists are sorted, so the order of the drive list is not relied on.
        assertEquals(Arrays.asList("Ann's PC", mClient.getDeviceName()).stream().sorted().toList(),
                drives.keySet().stream().sorted().toList());
        assertEquals("Windows PC", drives.get("Ann's PC").className);
        assertEquals(2, drives.get("Ann's PC").status);
        assertEquals(2, drives.get(mClient.getDeviceName()).status);

        List<RemoteFileAccess.FileInfo> files = mFiles.readDirectory(mPcDrive, "/", 0, 0, null);
        assertEquals(1, files.size());
        assertEquals("report.txt", files.get(0).displayName);
        assertEquals("file", files.get(0).type);
        assertEquals(8, files.get(0).size);
        // The listed time has whole-second precision, so the file's millisecond time is truncated
        // before comparing: 1700000000123 becomes 1700000000000.
        assertEquals(new File(mPc, "report.txt").lastModified() / 1000 * 1000, files.get(0).lastChanged);
    }

    @Test
    public void directoriesAndFilesAreMadeCopiedMovedAndDeleted() throws Exception {
        // Each step acts on the result of the one before. The copy needs /docs, the move needs the
        // copy, and moving /docs to /archive carries moved.txt along with it.
        assertTrue(mFiles.makeDirectory(mPcDrive, "/docs"));
        assertTrue(mFiles.copyFile(mPcDrive, "/docs/copy.txt", "/report.txt"));
        assertTrue(mFiles.moveFile(mPcDrive, "/docs/moved.txt", "/docs/copy.txt"));
        assertTrue(mFiles.moveDirectory(mPcDrive, "/archive", "/docs"));
        // Only archive/ and report.txt remain at the root, because it was the copy that moved and
        // report.txt itself was never moved.
        assertEquals(Arrays.asList("archive/", "report.txt"), names("/"));
        assertEquals(Arrays.asList("moved.txt"), names("/archive"));
        assertEquals("Q3 sales", new String(Files.readAllBytes(new File(mPc, "archive/moved.txt").toPath()), StandardCharsets.UTF_8));

        assertTrue(mFiles.deleteFile(mPcDrive, "/report.txt"));
        // deleteDirectory removes /archive even though it still holds moved.txt.
        assertTrue(mFiles.deleteDirectory(mPcDrive, "/archive"));
        assertEquals(Arrays.asList(), names("/"));
    }

    @Test
    public void attributesAreWrittenAndReadBack() throws Exception {
        // The four flags are read-only, hidden, system and archive, in that order, as the metadata
        // read below confirms.
        assertTrue(mFiles.setFilePermission(mPcDrive, "/report.txt", true, false, false, true));
        // The rename after setting the attributes shows that they stay with the file.
        assertTrue(mFiles.moveFile(mPcDrive, "/final.txt", "/report.txt"));

        RemoteFileAccess.FileMetadata metadata = mFiles.readFileMetadata(mPcDrive, "/final.txt");
        assertEquals("final.txt", metadata.name);
        assertEquals(8, metadata.size);
        assertTrue(metadata.isReadOnly && !metadata.isHidden && !metadata.isSystem && metadata.isArchive);
    }

    @Test
    public void searchFindsMatchingNamesPageByPage() throws Exception {
        new File(mPc, "old").mkdir();
        Files.write(new File(mPc, "old/report-2019.txt").toPath(), new byte[3]);
        Files.write(new File(mPc, "photo.jpg").toPath(), new byte[3]);

        // The pattern REPORT* matches report.txt and old/report-2019.txt but not photo.jpg, so the
        // match here ignores case.
        String search = mFiles.startSearch(mPcDrive, "/", "REPORT*", false, true);
        // Results are read one per page at offsets 0 and 1, and the match inside the old directory
        // comes first.
        RemoteFileAccess.SearchResult first = mFiles.getSearchResult(mPcDrive, search, 0, 1);
        RemoteFileAccess.SearchResult second = mFiles.getSearchResult(mPcDrive, search, 1, 1);
        assertEquals("old/report-2019.txt", first.results.get(0).path);
        assertEquals("report.txt", second.results.get(0).path);
        assertEquals(1, second.numberReturned);
        assertTrue(mFiles.cancelSearch(mPcDrive, search));
        try {
            // After cancelSearch the queue id is no longer known, so asking for the next page
            // throws with the server's message.
            mFiles.getSearchResult(mPcDrive, search, 2, 1);
            fail();
        } catch (AcerCloudNetworkException e) {
            assertEquals("The searchQueueId provided is not recognized.", e.getMessage());
        }
    }

    /** Each transfer's finishing status, by request id. */
    private final Map<String, Integer> mFinished = new ConcurrentHashMap<>();
    /**
     * Only onFinish records anything, keyed by request id, so the tests wait on the map and not on
     * progress calls. The map is concurrent so the listener and the test's polling can use it at
     * the same time.
     */
    private final RemoteFileAccess.OnTransferProgressListener mListener = new RemoteFileAccess.OnTransferProgressListener() {
        @Override
        public void onStart(String requestId, long fileSize) {
        }

        @Override
        public void onProgress(String requestId, long xferSize) {
        }

        @Override
        public void onFinish(String requestId, int errorCode) {
            mFinished.put(requestId, errorCode);
        }
    };

    @Test
    public void filesAreUploadedAndDownloadedAsync() throws Exception {
        byte[] photo = TestSupport.randomBytes(100_000);
        File local = TestSupport.randomFile("photo.jpg", photo.length);

        String upload = mFiles.uploadAsync(mPcDrive, "/photo.jpg", local.getPath(), mListener);
        // The pending transfer is listed right after uploadAsync returns, and its path is given
        // without the leading slash.
        assertEquals("photo.jpg", mFiles.listAsyncTransferRequest().get(0).path);
        TestSupport.await(() -> mFinished.containsKey(upload));
        assertEquals(RemoteFileAccess.RequestStatus.DONE, (int) mFinished.get(upload));
        // The listener's error code for a successful transfer equals RequestStatus.DONE, and the
        // status query reports all 100000 bytes as transferred.
        RemoteFileAccess.RequestStatus status = mFiles.checkSyncTransferRequestStatus(upload);
        assertEquals(RemoteFileAccess.RequestStatus.DONE, status.status);
        assertEquals(photo.length, status.transferredSize);
        assertArrayEquals(photo, Files.readAllBytes(new File(mPc, "photo.jpg").toPath()));

        File copy = new File(mApp.getFilesDir(), "copy.jpg");
        // The local copy already holds the first 1000 bytes and the download starts at offset
        // 1000. Only 99000 bytes are fetched (totalSize) and appended, which leaves the copy equal
        // to the whole photo.
        Files.write(copy.toPath(), Arrays.copyOf(photo, 1000));
        String download = mFiles.downloadAsync(mPcDrive, copy.getPath(), "/photo.jpg", 1000, mListener);
        TestSupport.await(() -> mFinished.containsKey(download));
        assertEquals(RemoteFileAccess.RequestStatus.DONE, (int) mFinished.get(download));
        assertEquals(photo.length - 1000, mFiles.checkSyncTransferRequestStatus(download).totalSize);
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingPathsAndTakenNamesAnswerTheirErrors() throws Exception {
        try {
            mFiles.readFileMetadata(mPcDrive, "/missing.txt");
            fail();
        } catch (AcerCloudNetworkException e) {
            assertEquals(404, e.getErrorCode());
        }
        try {
            mFiles.moveFile(mPcDrive, "/report.txt", "/missing.txt");
            fail();
        } catch (AcerCloudNetworkException e) {
            assertEquals(404, e.getErrorCode());
        }
        try {
            // Copying a file onto its own path is refused with 409 because the name is already
            // taken.
            mFiles.copyFile(mPcDrive, "/report.txt", "/report.txt");
            fail();
        } catch (AcerCloudNetworkException e) {
            assertEquals(409, e.getErrorCode());
        }
        // A download of a missing file is not refused when it is started; it finishes through the
        // listener with RequestStatus.ERROR.
        String download = mFiles.downloadAsync(mPcDrive, new File(mApp.getFilesDir(), "x").getPath(), "/missing.txt", 0, mListener);
        TestSupport.await(() -> mFinished.containsKey(download));
        assertEquals(RemoteFileAccess.RequestStatus.ERROR, (int) mFinished.get(download));
    }
}

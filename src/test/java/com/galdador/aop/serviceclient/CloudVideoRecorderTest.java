/*
 * Exercises a recorder dataset end to end. Each test signs in through TestSupport, seeds clips
 * with CcdDatasets.record, then drives CloudVideoRecorder from the signed-in client. Calls that
 * return a status give 0 on success and HTTP-style codes such as 404 or 401 on failure, and they
 * fill out-parameters such as lists and Holder objects. Downloads are asynchronous, so the
 * download helper starts one and then polls until the listener's result leaves its sentinel value.
 */
package com.galdador.aop.serviceclient;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdDatasets;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A camera's recorder dataset in the cloud, through CloudVideoRecorder: playlists, preview, download, live stream. */
@RunWith(RobolectricTestRunner.class)
public class CloudVideoRecorderTest {
    private static final String EMAIL = "ann@example.com";

    /**
     * A JUnit rule, so it wraps each test method rather than the class as a whole.
     */
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    /** What a download reported: its size, then its result (MIN_VALUE until then). */
    static final class Transfer implements CloudVideoRecorder.OnTransferProgressListener {
        /**
         * -1 marks that onStart never ran, so a size assertion fails visibly if the start callback
         * is skipped.
         */
        long size = -1;
        /**
         * Volatile because onFinish may be called from a thread other than the one polling in
         * download(). MIN_VALUE stands for "not finished", since every result checked here, 0 or
         * 404, differs from it.
         */
        volatile int result = Integer.MIN_VALUE;

        @Override
        public void onStart(long transferSize) {
            size = transferSize;
        }

        @Override
        public boolean onProgress(long progress) {
            // Progress is ignored; only the start size and the final result are checked.
            return false;
        }

        @Override
        public void onFinish(int result) {
            this.result = result;
        }
    }

    private static Transfer download(CloudVideoRecorder recorder, long dataset, String playlist, File target) throws Exception {
        Transfer transfer = new Transfer();
        // The request itself is accepted with 0 even for a playlist that does not exist; as the
        // not-found test shows, that failure arrives later through onFinish.
        assertEquals(0, recorder.downloadPlaylistAsync(dataset, playlist, target.getPath(), transfer));
        // Blocks until onFinish sets a result; without this wait the caller would read the
        // sentinel.
        await(() -> transfer.result != Integer.MIN_VALUE);
        return transfer;
    }

    @Test
    public void aRecordersClipsAreListedPreviewedDownloadedAndDeleted() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        CcdDatasets cloud = CcdDatasets.of(RuntimeEnvironment.getApplication());
        byte[] morning = TestSupport.randomBytes(30_000);
        byte[] eveningPreview = TestSupport.randomBytes(600);
        // Only the first recording's id is kept. The second call with the same camera name must
        // land in the same dataset, which the single-recorder assertion below checks.
        long dataset = cloud.record(EMAIL, "Front door", "morning", morning, TestSupport.randomBytes(500));
        cloud.record(EMAIL, "Front door", "evening", TestSupport.randomBytes(20_000), eveningPreview);
        CloudVideoRecorder recorder = client.getCloudVideoRecorder();

        List<CloudVideoRecorder.CVRDataset> recorders = recorder.getCVRDataset();
        assertEquals(1, recorders.size());
        assertEquals("Front door", recorders.get(0).name);
        assertEquals(dataset, recorders.get(0).id);
        List<String> playlists = new ArrayList<>();
        assertEquals(0, recorder.getPlaylists(dataset, playlists));
        // The full listing comes back sorted by name, so "evening" precedes "morning" whatever
        // order they were recorded in.
        assertEquals(List.of("evening", "morning"), playlists);
        List<String> page = new ArrayList<>();
        // The two extra arguments select a window of one name, and here that window holds the
        // second name in sorted order.
        assertEquals(0, recorder.getPlaylists(dataset, page, 1, 1));
        assertEquals(List.of("morning"), page);

        CloudVideoRecorder.Holder<byte[]> preview = new CloudVideoRecorder.Holder<>();
        assertEquals(0, recorder.getPlaylistPreview(dataset, "evening", preview));
        assertArrayEquals(eveningPreview, preview.value);
        CloudVideoRecorder.Holder<String> url = new CloudVideoRecorder.Holder<>();
        assertEquals(0, recorder.getDownloadUrl(dataset, "morning", url));
        assertTrue(url.value, url.value.startsWith("https://"));
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "morning.mp4");
        Transfer transfer = download(recorder, dataset, "morning", target);
        assertEquals(0, transfer.result);
        // size is what onStart reported, and it must equal the 30,000 recorded bytes.
        assertEquals(morning.length, transfer.size);
        assertArrayEquals(morning, Files.readAllBytes(target.toPath()));
        CloudVideoRecorder.Holder<String> live = new CloudVideoRecorder.Holder<>();
        assertEquals(0, recorder.getLiveStreamingUrl(dataset, live));
        assertTrue(live.value, live.value.endsWith(".m3u8"));

        assertEquals(0, recorder.deletePlaylist(dataset, "morning"));
        playlists.clear();
        assertEquals(0, recorder.getPlaylists(dataset, playlists));
        assertEquals(List.of("evening"), playlists);
        // Deleting the dataset itself removes the recorder, so the recorder list becomes empty.
        assertEquals(0, recorder.deleteCVRDataset(dataset));
        assertTrue(recorder.getCVRDataset().isEmpty());
    }

    @Test
    public void missingPlaylistsAndDatasetsAreNotFound() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        long dataset = CcdDatasets.of(RuntimeEnvironment.getApplication()).record(EMAIL, "Garage", "noon", TestSupport.randomBytes(100), TestSupport.randomBytes(10));
        CloudVideoRecorder recorder = client.getCloudVideoRecorder();
        // An id 100 past the real one names no dataset, which gives 404 rather than an empty list.
        assertEquals(404, recorder.getPlaylists(dataset + 100, new ArrayList<>()));
        CloudVideoRecorder.Holder<byte[]> preview = new CloudVideoRecorder.Holder<>();
        assertEquals(404, recorder.getPlaylistPreview(dataset, "night", preview));
        // On a failed lookup the Holder is left null rather than filled with an empty value.
        assertNull(preview.value);
        CloudVideoRecorder.Holder<String> url = new CloudVideoRecorder.Holder<>();
        assertEquals(404, recorder.getDownloadUrl(dataset, "night", url));
        assertNull(url.value);
        // The asynchronous download reports the failure through onFinish, with 404 as its result.
        assertEquals(404, download(recorder, dataset, "night", new File(RuntimeEnvironment.getApplication().getFilesDir(), "night.mp4")).result);
        assertEquals(404, recorder.deletePlaylist(dataset, "night"));

        // The recorder obtained earlier stays tied to the client's session: once logged out, its
        // calls return 401.
        assertEquals(0, client.logout());
        assertEquals(401, recorder.getPlaylists(dataset, new ArrayList<>()));
    }
}

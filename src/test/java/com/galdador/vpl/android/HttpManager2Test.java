/*
 * Runs the daemon's software-update download against started vendor servers. A random release is
 * published on the infra host, a download is begun through the client, its progress is polled
 * until a given state, and ending it writes the file, whose bytes must match. Then a catalogue
 * entry names a file the host lacks, and the download must reach the state the test expects for
 * that failure.
 */
package com.galdador.vpl.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.ServiceRig;

import hosts.VendorServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The daemon's own HTTPS goes through HttpManager2: a release downloaded from the cloud's infra host. */
@RunWith(RobolectricTestRunner.class)
public class HttpManager2Test {
    private static final String GUID = "5a1f0c2e-0000-4000-8000-000000000001";

    @Test
    public void theDaemonDownloadsAReleaseAndFailsOnOneThatTheHostDoesNotHold() throws Exception {
        // The servers are started before the rig and stopped in finally, even when an assertion
        // fails.
        VendorServers servers = VendorServers.start();
        try {
            ServiceRig rig = new ServiceRig(null);
            byte[] release = TestSupport.randomBytes(50_000);
            servers.infra.publishApp(rig.app, GUID, "2.0", release);
            // The handle identifies this download in the progress and end calls.
            long handle = rig.client.swUpdateBeginDownload(GUID, "2.0", "");
            // State 4 is awaited for the completed download; its byte count must equal the release
            // length, 50000.
            JSONObject progress = await(rig, handle, 4);
            assertEquals(release.length, progress.getLong("BytesTransferredCnt"));
            File file = new File(rig.app.getCacheDir(), "release.apk");
            // Ending the download returns 0 and writes the received bytes to the file.
            assertEquals(0, rig.client.swUpdateEndDownload(handle, file.getAbsolutePath()));
            assertArrayEquals(release, Files.readAllBytes(file.toPath()));

            // the catalogue names a file that the host does not have
            CcdCloud.of(rig.app).publish(GUID, "2.1", false, "https://www.cloud.vendor.example/sw/" + GUID + "/2.1.apk", 1000);
            // A file the host lacks must bring the download to state 2.
            await(rig, rig.client.swUpdateBeginDownload(GUID, "2.1", ""), 2);
        } finally {
            servers.stop();
        }
    }

    /** Polls the download's progress until it reaches the state. */
    private static JSONObject await(ServiceRig rig, long handle, int state) throws Exception {
        // One JSONObject is refilled by each poll, and the last filled one is returned.
        JSONObject progress = new JSONObject();
        TestSupport.await(() -> {
            try {
                return rig.client.swUpdateGetDownloadProgress(handle, progress) == 0 && progress.getInt("DownloadState") == state;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they surface as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        return progress;
    }
}

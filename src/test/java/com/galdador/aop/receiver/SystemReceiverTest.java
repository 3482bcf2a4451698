/*
 * Sets the network type the rig reports, then sends Android's connectivity broadcast or calls
 * SystemReceiver.onReceive directly. It then waits for the resulting work to finish. The outcome
 * is read back through the rig's client and its record of sent messages: the power mode, the
 * camera roll upload folders and the thumbnail download path.
 */
package com.galdador.aop.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.ServiceRig;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.vpl.android.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Android's connectivity and storage broadcasts reach the daemon through SystemReceiver's background tasks. */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiverTest {

    @Test
    public void aWifiConnectionIsReportedToTheDaemon() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        // With network -1 at launch, the test expects the daemon to start in power mode 1.
        rig.network(-1);
        rig.launch(161, new Intent());
        assertEquals(1, rig.client.getPowerMode());

        // Switching to wifi only changes what the rig reports. The broadcast below is what makes
        // the receiver notice it, moving the power mode from 1 to 2.
        rig.network(ConnectivityManager.TYPE_WIFI);
        rig.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        rig.awaitTask();
        assertEquals(2, rig.client.getPowerMode());
        assertNotNull(rig.sent("com.galdador.ccd.BROADCAST_MESASGE_SEND_DEVICE_STATE_DELAYED"));
    }

    @Test
    public void losingTheNetworkStartsNoTask() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        rig.network(-1);
        // The no-connectivity extra is expected to end in the remove message and to start no
        // service.
        rig.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        TestSupport.await(() -> rig.sent("com.galdador.ccd.BROADCAST_MESASGE_REMOVE_DEVICE_STATE_DELAYED") != null);
        // Null means the broadcast started no service at all.
        assertNull(shadowOf(rig.app).peekNextStartedService());
    }

    @Test
    public void aMountedStorageRenewsTheCameraFoldersAndTheThumbnailsFolder() throws Exception {
        TestSupport.emptyCloudFolders();
        ServiceRig rig = new ServiceRig("ann@example.com");
        rig.client.setCameraRollUpload(true);
        // A folder under a path that does not exist. The mount handling is expected to drop it
        // from the upload folders.
        rig.client.addCameraRollUploadDirs(new ArrayList<>(Arrays.asList("/gone/DCIM")));
        rig.client.changeMmSyncLocation("/gone/thumbs", true);
        File storage = new File(DeviceManager.getExternalStorageDirectory());

        // Robolectric registers the manifest's receivers without their <data>, so Android's delivery is done here
        new SystemReceiver().onReceive(rig.app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
        // two tasks: the camera roll's folders are set again, and the thumbnails go to the device's
        // own storage folder, there being no removable storage (Robolectric has none)
        String own = storage + "/Android/data/" + rig.app.getPackageName() + "/cache/users";
        // Polls for both outcomes together, as the two tasks may finish in either order.
        TestSupport.await(() -> {
            rig.deliver();
            return thumbs(rig).equals(own) && !uploadDirs(rig).contains("/gone/DCIM");
        });
        rig.idle();
        // The upload folders end as exactly these three defaults, in this order, and uploading
        // stays enabled.
        assertEquals(Arrays.asList(Constants.CAMERA_FOLDER_PATH, Constants.SCREENSHOT_FOLDER_PATH,
                Constants.DEFAULT_FOLDER_PATH + "SendPicStream/"), uploadDirs(rig));
        assertTrue(rig.client.isCameraRollUploadEnabled());
        assertTrue(new File(Constants.DEFAULT_FOLDER_PATH + "CameraRoll/.nomedia").exists());
    }

    /**
     * Wraps checked exceptions in AssertionError so the helper can run inside an await lambda.
     * String.valueOf turns a null path into "null", so the equals check in the lambda never
     * throws.
     */
    private static String thumbs(ServiceRig rig) {
        try {
            return String.valueOf(rig.client.getMmThumbDownloadPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps checked exceptions in AssertionError, for the same use inside the await lambda.
     */
    private static List<String> uploadDirs(ServiceRig rig) {
        try {
            return rig.client.getCameraRollUploadDirs();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

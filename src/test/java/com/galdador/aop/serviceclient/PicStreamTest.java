/*
 * Drives the camera roll settings and PicStream uploads through one signed-in client. NATIVE
 * graphics mode makes Bitmap encoding and decoding run for real. Tests build photos with photo,
 * which writes a solid blue JPEG and stamps an EXIF date, and send them with sendFileToCameraRoll.
 * They then block in uploaded until no upload is pending before checking download folders and
 * queries. size reads image bounds without decoding pixels, and names returns a sorted listing.
 * signIn empties the cloud folders before signing in.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.belvolia.Constants;

import belvolia.gvm.pb.CcdiRpc;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import hosts.PeerPhone;

/** The camera roll and PicStream through the SDK: settings, uploads to the cloud, sync-down into the download folders, queries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicStreamTest {
    private static final String EMAIL = "ann@example.com";

    private Application mApp;
    private CcdiClient mClient;

    @Before
    public void signIn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // photobox uploads from the screenshot folder
        TestSupport.emptyCloudFolders();
        mClient = TestSupport.signedIn();
    }

    /**
     * Creates a folder under the app's files directory. mkdirs returning false for a folder that
     * already exists does no harm here.
     */
    private File folder(String name) {
        File folder = new File(mApp.getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }

    /** A JPEG photo of width by height pixels, with the EXIF date and time that a camera writes. */
    private static File photo(File folder, String name, int width, int height, String taken) throws Exception {
        // Creates the parent folder as well, so a path such as Constants.SCREENSHOT_FOLDER_PATH
        // works before anything exists there.
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // taken uses the EXIF layout "yyyy:MM:dd HH:mm:ss", for example "2021:07:01 10:00:00".
        // Tests order and trim download folders by this date.
        exif.setAttribute(ExifInterface.TAG_DATETIME, taken);
        // The EXIF tag is written only after the stream above is closed, because saveAttributes
        // rewrites the finished JPEG file.
        exif.saveAttributes();
        return file;
    }

    private static int[] size(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in; no pixel data is decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return new int[] {options.outWidth, options.outHeight};
    }

    private static List<String> names(File folder) {
        // Sorted so that the expected lists do not depend on the order in which File.list returns
        // entries.
        List<String> names = new ArrayList<>(Arrays.asList(folder.list()));
        Collections.sort(names);
        return names;
    }

    /** Waits until the phone has no photo left to upload. */
    private static void uploaded(CcdiClient client) throws InterruptedException {
        TestSupport.await(() -> {
            try {
                return client.getPicstreamUploadingFilesCount() == 0;
            } catch (AcerCloudException e) {
                // Wraps the checked exception so it can leave the lambda and fail the test at
                // once.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aPhotoSentToTheCameraRollComesBackWithItsCopies() throws Exception {
        File full = folder("full");
        File low = folder("low");
        File thumbnails = folder("thumbnails");
        // Upload must be on before sending; nothingIsSentWhilePicStreamIsOff shows the refusal you
        // get otherwise.
        assertEquals(0, mClient.setCameraRollUpload(true));
        assertTrue(mClient.isCameraRollUploadEnabled());
        // The second argument caps how many photos a folder keeps. In
        // aDownloadFolderKeepsTheNewestPhotosByDateTaken, 1 keeps a single photo.
        assertEquals(0, mClient.addCameraRollDownloadFullResDir(full.getPath(), 0));
        assertEquals(0, mClient.addCameraRollDownloadLowResDir(low.getPath(), 0));
        assertEquals(0, mClient.addCameraRollDownloadThumbnailDir(thumbnails.getPath(), 0));
        assertEquals(Arrays.asList(full.getPath()), mClient.getCameraRollFullResDownloadDirs());
        assertEquals(Arrays.asList(low.getPath()), mClient.getCameraRollLowResDownloadDirs());
        assertEquals(Arrays.asList(thumbnails.getPath()), mClient.getCameraRollThumbnailDownloadDirs());

        File photo = photo(folder("Beach"), "sea.jpg", 1600, 1200, "2021:07:01 10:00:00");
        assertEquals(0, mClient.sendFileToCameraRoll(photo.getPath()));
        uploaded(mClient);
        assertEquals(1, mClient.queryPicStreamItem(null, null).size());
        // The album name comes from the folder the photo was sent from, here "Beach".
        assertEquals("Beach", mClient.queryPicStreamAlbum(null, null).get(0).getAlbumname());
        // The full-resolution folder receives a byte-identical copy.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(full, "sea.jpg").toPath()));
        // The low-res copy of the 1600x1200 photo is 800x600. The thumbnail's longer side is 160,
        // so 1600x1200 is scaled by 160/1600 to 160x120. In the other-phone test, 320x640 is
        // scaled by 160/640 to 80x160.
        assertArrayEquals(new int[] {800, 600}, size(new File(low, "sea.jpg")));
        assertArrayEquals(new int[] {160, 120}, size(new File(thumbnails, "sea.jpg")));

        // Removing the thumbnail folder leaves the other download folders registered.
        assertEquals(0, mClient.removeCameraRollDownloadThumbnailDir(thumbnails.getPath()));
        assertEquals(Arrays.asList(), mClient.getCameraRollThumbnailDownloadDirs());
        assertEquals(Arrays.asList(low.getPath()), mClient.getCameraRollLowResDownloadDirs());
    }

    @Test
    public void aDownloadFolderKeepsTheNewestPhotosByDateTaken() throws Exception {
        File full = folder("full");
        assertEquals(0, mClient.setCameraRollUpload(true));
        assertEquals(0, mClient.addCameraRollDownloadFullResDir(full.getPath(), 1));
        // sent newest first: the folder keeps the photo taken last, not the one uploaded last
        assertEquals(0, mClient.sendFileToCameraRoll(photo(folder("Trip"), "b.jpg", 64, 48, "2021:05:01 09:00:00").getPath()));
        assertEquals(0, mClient.sendFileToCameraRoll(photo(folder("Trip"), "a.jpg", 64, 48, "2019:05:01 09:00:00").getPath()));
        uploaded(mClient);
        // b, taken in 2021, is kept over a, taken in 2019.
        assertEquals(Arrays.asList("b.jpg"), names(full));
        assertEquals(0, mClient.sendFileToCameraRoll(photo(folder("Home"), "c.jpg", 64, 48, "2023:01:01 12:00:00").getPath()));
        uploaded(mClient);
        // c, taken in 2023, displaces b, so the folder still holds one photo.
        assertEquals(Arrays.asList("c.jpg"), names(full));
        // The index keeps all three photos. date_time DESC orders them by EXIF date: 2023, 2021,
        // 2019.
        assertEquals(Arrays.asList("c.jpg", "b.jpg", "a.jpg"), mClient.queryPicStreamItem(null, "date_time DESC").stream()
                .map(CcdiRpc.PicStreamQueryObject::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void photobox() throws Exception {
        File shot = photo(new File(Constants.SCREENSHOT_FOLDER_PATH), "shot.jpg", 64, 48, "2022:02:02 20:20:20");
        // Enabling photobox also switches camera roll upload on.
        assertFalse(mClient.isCameraRollUploadEnabled());
        assertEquals(0, mClient.enablePhotobox(true));
        assertTrue(mClient.isCameraRollUploadEnabled());
        // the screenshots, what is sent to PicStream, and a ZenPhone's screenshots at the storage's root
        assertEquals(Arrays.asList(Constants.SCREENSHOT_FOLDER_PATH, Constants.DEFAULT_FOLDER_PATH + "SendPicStream/",
                Environment.getExternalStorageDirectory() + "/Screenshots"), mClient.getCameraRollUploadDirs());
        // upload turned on finds the screenshot in an upload folder
        uploaded(mClient);
        // The query takes an SQL-style filter on title.
        assertEquals(1, mClient.queryPicStreamItem("title = 'shot.jpg'", null).size());

        // Turning photobox off switches upload off and clears the upload folder list.
        assertEquals(0, mClient.enablePhotobox(false));
        assertFalse(mClient.isCameraRollUploadEnabled());
        assertEquals(Arrays.asList(), mClient.getCameraRollUploadDirs());
        // The screenshot folder added back by hand is listed, and removed, like any other upload
        // folder.
        ArrayList<String> own = new ArrayList<>(Arrays.asList(shot.getParent()));
        assertEquals(0, mClient.addCameraRollUploadDirs(own));
        assertEquals(own, mClient.getCameraRollUploadDirs());
        assertEquals(0, mClient.removeCameraRollUploadDirs(own));
        assertEquals(Arrays.asList(), mClient.getCameraRollUploadDirs());
    }

    @Test
    public void anotherPhoneOfTheAccountSyncsThePhotoDown() throws Exception {
        // A second phone of the same account. It has no @After, so the finally block stops it.
        PeerPhone phone = new PeerPhone(mApp);
        try {
            CcdiClient other = TestSupport.signedIn(phone, EMAIL);
            File thumbnails = folder("other-thumbnails");
            // Gives the other phone a thumbnail folder that keeps up to 10 photos.
            assertEquals(0, other.addCameraRollDownloadThumbnailDir(thumbnails.getPath(), 10));

            assertEquals(0, mClient.setCameraRollUpload(true));
            assertEquals(0, mClient.sendFileToCameraRoll(photo(folder("Beach"), "sea.jpg", 320, 640, "2021:07:01 10:00:00").getPath()));
            uploaded(mClient);
            // The other phone's thumbnail folder receives the upload even though its own index is
            // still empty.
            assertArrayEquals(new int[] {80, 160}, size(new File(thumbnails, "sea.jpg")));
            // its index holds its own uploads until it syncs the account's index down
            assertEquals(0, other.queryPicStreamItem(null, null).size());
            assertFalse(other.isPicstreamIndexSyncdownEnabled());
            assertEquals(0, other.updatePicstreamIndexSyncdown(true));
            assertTrue(other.isPicstreamIndexSyncdownEnabled());
            // Once index sync-down is enabled, the account's photo appears in the other phone's
            // query without any further wait.
            assertEquals(1, other.queryPicStreamItem(null, null).size());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void nothingIsSentWhilePicStreamIsOff() throws Exception {
        File photo = photo(folder("Beach"), "sea.jpg", 64, 48, "2021:07:01 10:00:00");
        // With upload off, the send is refused with ERROR_DATASET_NOT_SUBSCRIBED.
        assertEquals(AopErrorCodes.ERROR_DATASET_NOT_SUBSCRIBED, mClient.sendFileToCameraRoll(photo.getPath()));
        assertEquals(0, mClient.setCameraRollUpload(true));
        // With upload on, a file that does not exist is refused as a bad parameter.
        assertEquals(AopErrorCodes.CCD_ERROR_PARAMETER, mClient.sendFileToCameraRoll(new File(folder("Beach"), "none.jpg").getPath()));
        // Waiting for zero pending uploads makes the empty query mean that nothing was queued, not
        // that an upload is still running.
        uploaded(mClient);
        assertEquals(0, mClient.queryPicStreamItem(null, null).size());

        // A relative folder name is refused as a bad parameter.
        assertEquals(AopErrorCodes.CCD_ERROR_PARAMETER, mClient.addCameraRollDownloadFullResDir("full", 0));
        // Removing a folder that was never added gives AOP_ERROR_NOT_FOUND.
        assertEquals(AopErrorCodes.AOP_ERROR_NOT_FOUND, mClient.removeCameraRollDownloadFullResDir(folder("full").getPath()));
        try {
            // This call throws AcerCloudIllegalStateException instead of returning a code.
            // Reaching fail means it did not throw.
            mClient.updatePicStreamGlobalDeleteState(true);
            fail("deprecated");
        } catch (AcerCloudIllegalStateException expected) {
        }
    }
}

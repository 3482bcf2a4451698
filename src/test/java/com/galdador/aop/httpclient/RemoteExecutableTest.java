/*
 * Runs programs installed on a linked PC through RemoteFileAccess.launchRemoteExecutable and
 * checks their effects. signIn adds a PC storage, installs two programs, each with its own key and
 * version, and finds the PC's drive id. The first test launches a tag edit and a photo play. It
 * then reads the edited track's metadata through CcdiClient and the command lines the PC received.
 * The other tests show a launch refused with 401 when the key belongs to another program, and
 * getMediaEditor refused for this app.
 */
package com.galdador.aop.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdDatasets;
import com.galdador.android_services.CcdMediaServers;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;

import belvolia.cloud.media_metadata.pb.MediaMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Programs on Ann's PC, run through the daemon's /rexe/execute: a tag edit that shows in the
 * media's metadata, a photo played on the PC. This app reaches them through RemoteFileAccess; the
 * SDK keeps MediaEditor and LocalPlayToManager (and PcsManager, PhotoShareManager) to the vendor's
 * own media apps.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteExecutableTest {
    private static final String EMAIL = "ann@example.com";

    private CcdiClient mClient;
    private CcdMediaServers mMedia;
    private RemoteFileAccess mFiles;
    private long mPc;
    private long mPcDrive;

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mClient = TestSupport.signedIn();
        mPc = CcdDatasets.of(app).addStorage(EMAIL, "secret", "Ann's PC", true, true);
        mMedia = CcdMediaServers.of(app);
        // TagEdit is installed at version 2.1, yet the launch below asks for 2.0 and still runs.
        mMedia.install(mPc, "TagEdit.exe", "tag-key", "2.1");
        mMedia.install(mPc, "LocalPlayPhoto.exe", "play-key", "1.0");
        mFiles = new RemoteFileAccess(app);
        mPcDrive = TestSupport.drive(mFiles, "Ann's PC");
    }

    @Test
    public void aTagEditShowsInTheMediasMetadataAndAPhotoIsPlayedOnThePc() throws Exception {
        String track = mMedia.publish(mPc, MediaMetadata.ContentDirectoryObject.newBuilder().setMusicTrack(MediaMetadata.MusicTrackFields
                .newBuilder().setTitle("Blue").setArtist("Ann").setAlbumName("Sea").setGenre("Jazz").setTrackNumber(1)).build(), "Sea/Blue.mp3", null);
        String edit = new JSONObject().put("objectId", track)
                .put("tags", new JSONObject().put("title", "Deep Blue").put("genre", "Blues").put("track_number", 7)).toString();
        // Launches return request ids as strings, numbered 1 and 2 in launch order.
        assertEquals("1", mFiles.launchRemoteExecutable(mPcDrive, "TagEdit.exe", "tag-key", "2.0", edit));
        String play = "{\"photo\":\"Dunes.jpg\"}";
        assertEquals("2", mFiles.launchRemoteExecutable(mPcDrive, "LocalPlayPhoto.exe", "play-key", "1.0", play));

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Rows come back as string maps. The edited values show, with the genre under "name" and
        // the track number as the string "7", while the artist, which the edit did not touch,
        // stays the same.
        assertEquals(0, mClient.getMetaData(mPc, "", "", 1, rows));
        assertEquals(Arrays.asList("Deep Blue", "Blues", "7", "Ann"),
                Arrays.asList(rows.get(0).get("title"), rows.get(0).get("name"), rows.get(0).get("track"), rows.get(0).get("artist")));
        // Each recorded command is the program name, a space, then the JSON argument exactly as it
        // was sent.
        assertEquals(Arrays.asList("TagEdit.exe " + edit, "LocalPlayPhoto.exe " + play), mMedia.commands(mPc));
    }

    @Test
    public void aProgramIsRefusedAnotherProgramsKey() throws Exception {
        try {
            mFiles.launchRemoteExecutable(mPcDrive, "LocalPlayPhoto.exe", "tag-key", "1.0", "{}");
            fail("runs with another program's key");
        } catch (AcerCloudNetworkException e) {
            // The exception's error code carries the HTTP status of the refusal.
            assertEquals(401, e.getErrorCode());
        }
    }

    @Test
    public void theVendorsMediaEditorRefusesThisApp() throws Exception {
        try {
            mClient.getMediaEditor();
            fail("the air monitor is not one of the vendor's media apps");
        } catch (AcerCloudIllegalStateException expected) {
        }
    }
}

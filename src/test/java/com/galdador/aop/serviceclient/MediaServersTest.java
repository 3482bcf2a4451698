/*
 * Before each test, links a storage PC to the signed-in account; tests then publish media objects
 * to it through CcdMediaServers and query them with CcdiClient. getMetaData fills rows of string
 * maps whose keys depend on the type number passed in, while getRawMetaData returns the underlying
 * query objects. Other tests check which devices count as media servers, fetching a track's bytes
 * through its _data value, standby and wakeup, and refusals for devices that serve no media.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdDatasets;
import com.galdador.android_services.CcdMediaServers;
import com.galdador.android_services.CcdRemoteFiles;
import com.galdador.aop.util.AopErrorCodes;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ann's PC with its media server: found among her devices, its library's metadata queried, a track fetched, woken and kept awake. */
@RunWith(RobolectricTestRunner.class)
public class MediaServersTest {
    private static final String EMAIL = "ann@example.com";

    private CcdiClient mClient;
    private CcdMediaServers mMedia;
    private long mPc;

    @Before
    public void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mClient = TestSupport.signedIn();
        // The two flags make this PC a media server with remote file access, unlike the office PC
        // added in the first test.
        mPc = CcdDatasets.of(app).addStorage(EMAIL, "secret", "Ann's PC", true, true);
        mMedia = CcdMediaServers.of(app);
    }

    /** Publishes a track, its file at album/title.mp3 in the PC's drive. */
    private void track(String title, String artist, String album, String genre, int seconds, long size) {
        // Only the music-track fields are set. The path "album/title.mp3" is the file's place in
        // the PC's folder, which the fetch test relies on.
        mMedia.publish(mPc, MediaMetadata.ContentDirectoryObject.newBuilder().setMusicTrack(MediaMetadata.MusicTrackFields.newBuilder()
                .setTitle(title).setArtist(artist).setAlbumName(album).setGenre(genre).setDurationSec(seconds).setFileSize(size)
                .setFileFormat("mp3")).build(), album + "/" + title + ".mp3", null);
    }

    /**
     * Fails the test unless getMetaData returns 0, so callers only ever see rows.
     */
    private List<HashMap<String, String>> metaData(String selection, String sort, int type) throws Exception {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        assertEquals(0, mClient.getMetaData(mPc, selection, sort, type, rows));
        return rows;
    }

    private static List<String> column(List<HashMap<String, String>> rows, String name) {
        List<String> values = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            // A row without the key adds null, which keeps positions aligned with the rows.
            values.add(row.get(name));
        }
        return values;
    }

    @Test
    public void theMediaServersAreThePcsThatServeMedia() throws Exception {
        CcdDatasets.of(RuntimeEnvironment.getApplication()).addStorage(EMAIL, "secret", "Office PC", false, true);
        List<Long> servers = new ArrayList<>();
        for (CcdiRpc.LinkedDeviceInfo device : mClient.getMediaServers(mClient.getUserId(), false)) {
            servers.add(device.getDeviceId());
        }
        // this phone and the office PC are storage nodes too, without a media server
        assertEquals(3, mClient.listUserStorage(mClient.getUserId(), false).size());
        // Of the three storage nodes, only the PC with its media-server flag on is listed.
        assertEquals(Arrays.asList(mPc), servers);
    }

    @Test
    public void theLibraryIsQueriedByKind() throws Exception {
        track("Blue", "Ann", "Sea", "Jazz", 180, 3000);
        track("Green", "Ann", "Sea", "Jazz", 200, 4000);
        track("Red", "Bob", "Land", "Rock", 240, 5000);
        mMedia.publish(mPc, MediaMetadata.ContentDirectoryObject.newBuilder().setPhotoItem(MediaMetadata.ImageItemFields.newBuilder()
                .setTitle("Dunes").setAlbumName("Trip").setFileSize(2000).setFileFormat("jpg").setDimensions("640x480")).build(), null, null);
        mMedia.publish(mPc, MediaMetadata.ContentDirectoryObject.newBuilder().setVideoItem(MediaMetadata.VideoItemFields.newBuilder()
                .setTitle("Waves").setAlbumName("Trip").setDurationSec(60).setFileSize(9000).setFileFormat("mp4")).build(), null, null);

        // Type 1 gives tracks. Display names are the title plus ".mp3", and "title DESC" orders
        // them Red, Green, Blue.
        List<HashMap<String, String>> tracks = metaData("", "title DESC", 1);
        assertEquals(Arrays.asList("Red.mp3", "Green.mp3", "Blue.mp3"), column(tracks, "_display_name"));
        // Duration is given in milliseconds, so 240 seconds become "240000", and for tracks the
        // "name" key holds the genre.
        assertEquals(Arrays.asList("240000", "Rock", "Land"), Arrays.asList(tracks.get(0).get("duration"), tracks.get(0).get("name"),
                tracks.get(0).get("album")));

        // Type 2 groups by album. Sea holds Blue and Green, giving 2 songs and 3000 + 4000 = 7000
        // bytes; Land holds only Red, giving 1 and 5000.
        List<HashMap<String, String>> albums = metaData("", "album_name ASC", 2);
        assertEquals(Arrays.asList("Land", "Sea"), column(albums, "album"));
        assertEquals(Arrays.asList("1", "2"), column(albums, "numsongs"));
        assertEquals(Arrays.asList("5000", "7000"), column(albums, "total_size"));
        assertEquals(Arrays.asList("Bob", "Ann"), column(albums, "artist"));

        // Type 5 groups by artist; sorted by track count, the artist with two tracks comes before
        // the one with one.
        List<HashMap<String, String>> artists = metaData("", "track_count DESC", 5);
        assertEquals(Arrays.asList("Ann", "Bob"), column(artists, "artist"));
        assertEquals(Arrays.asList("2", "1"), column(artists, "number_of_tracks"));
        // Type 6 lists genres under the "name" key.
        assertEquals(Arrays.asList("Jazz", "Rock"), column(metaData("", "genre ASC", 6), "name"));

        // Type 3 lists photos, and bucket_id carries the album name, "Trip".
        List<HashMap<String, String>> photos = metaData("", "", 3);
        assertEquals(Arrays.asList("Dunes.jpg"), column(photos, "_display_name"));
        assertEquals(Arrays.asList("640x480"), column(photos, "dimensions"));
        assertEquals(Arrays.asList("Trip"), column(photos, "bucket_id"));
        // Type 7 counts photos per album, type 4 lists videos with duration in milliseconds (60 s
        // gives 60000), and type 8 gives 9000, the one video's size, as total_size.
        assertEquals(Arrays.asList("1"), column(metaData("", "", 7), "count_in_album"));
        assertEquals(Arrays.asList("60000"), column(metaData("", "", 4), "duration"));
        assertEquals(Arrays.asList("9000"), column(metaData("", "", 8), "total_size"));

        // The raw query takes a selection expression and returns the protobuf objects; only Red
        // matches genre 'Rock'.
        List<MediaMetadata.MCAMetadataQueryObject> raw = mClient.getRawMetaData(mPc, "genre = 'Rock'", "", 1);
        assertEquals(1, raw.size());
        assertEquals("Red", raw.get(0).getCdo().getMusicTrack().getTitle());
    }

    @Test
    public void aTrackIsFetchedByItsRowsData() throws Exception {
        // Writes a real file under the PC's folder, at the same relative path the track is
        // published with.
        File file = new File(CcdRemoteFiles.folder(RuntimeEnvironment.getApplication(), mPc), "Sea Side/Blue.mp3");
        file.getParentFile().mkdirs();
        byte[] music = TestSupport.randomBytes(3000);
        Files.write(file.toPath(), music);
        track("Blue", "Ann", "Sea Side", "Jazz", 180, music.length);

        // The _data value of the one track row is enough for TestSupport.fetch to return the
        // file's bytes.
        assertArrayEquals(music, TestSupport.fetch(mClient, metaData("", "", 1).get(0).get("_data")));
    }

    @Test
    public void aSleepingMediaServerIsWokenAndKeptAwake() throws Exception {
        mMedia.sleep(mPc);
        // sleep puts the PC in standby, and getPersonalCloudState then reports the STANDBY value.
        assertEquals(CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_STANDBY_VALUE, mClient.getPersonalCloudState(mPc));
        // remoteWakeup returns 0 and brings the PC back online.
        assertEquals(0, mClient.remoteWakeup(mClient.getUserId(), mPc));
        assertEquals(CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE_VALUE, mClient.getPersonalCloudState(mPc));

        mMedia.sleep(mPc);
        // keepMediaServerAwake returns an HTTP status, 200, and also wakes the server from
        // standby.
        assertEquals(200, mClient.keepMediaServerAwake(mPc));
        assertEquals(CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE_VALUE, mClient.getPersonalCloudState(mPc));
        // its idle timer does not put it to sleep while it is kept awake
        mMedia.sleep(mPc);
        assertEquals(CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE_VALUE, mClient.getPersonalCloudState(mPc));
    }

    @Test
    public void anUnknownDeviceIsRefused() throws Exception {
        long phone = mClient.getDeviceId();
        // An id that names no device gives ERROR_INVALID_DEVICE rather than an empty row list.
        assertEquals(AopErrorCodes.ERROR_INVALID_DEVICE, mClient.getMetaData(12345, "", "", 1, new ArrayList<>()));
        // this phone serves no media
        assertNull(mClient.getRawMetaData(phone, "", "", 3));
        // The phone is a known device but not a media server, so keep-awake answers 404.
        assertEquals(404, mClient.keepMediaServerAwake(phone));
        // remoteWakeup also refuses an unknown device id with ERROR_INVALID_DEVICE.
        assertEquals(AopErrorCodes.ERROR_INVALID_DEVICE, mClient.remoteWakeup(mClient.getUserId(), 12345));
    }
}

/*
 * Tests the service's playlist tasks against a music provider registered with Robolectric, and
 * checks both sides of the sync: XML files in the user's cache folder and provider rows. Each test
 * builds PlayList objects through the playlist helper and writes them as XML or as provider rows.
 * It then starts a task on the ServiceRig by number with an Intent and reads the outcome through
 * DBManager, parsed XML or the broadcasts the rig recorded. The folder path is fixed once per test
 * in signIn, and every file check is made relative to it.
 */
package com.galdador.aop.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.ServiceRig;
import com.galdador.aop.cache.data.DlnaAudio;
import com.galdador.aop.cache.data.PlayList;

import hosts.MusicProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Playlists kept as XML in the user's cache folder and as rows of the music app's provider,
 * synced by the service's playlist tasks (2, 25 and 32) as the music app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSyncTest {
    private ServiceRig rig;
    private String folder;

    @Before
    public void signIn() throws Exception {
        // The provider is registered under the authority DBManager uses, so the tasks and this
        // test's DBManager reads reach the same provider.
        Robolectric.setupContentProvider(MusicProvider.class, DBManager.MUSIC_DBATHORITY);
        rig = new ServiceRig("ann@example.com");
        // the service notes the user's id after the sign-in: the folder is the user's
        TestSupport.await(() -> PlayList.getCloudFolderPath(rig.app) != null);
        // The path is read only after the wait because it stays null until the service has the
        // user's id. The check pins the path to that id as 16 zero-padded hex digits: id 255 gives
        // /cc/cache/users/00000000000000ff/.
        folder = PlayList.getCloudFolderPath(rig.app);
        assertTrue(folder.contains(String.format("/cc/cache/users/%016x/", rig.client.getUserId())));
    }

    @Test
    public void theSyncTakesNewFilesIntoTheProviderAndDropsPlaylistsWithoutAFile() throws Exception {
        // One playlist exists only as an XML file and the other only as a provider row, so task 2
        // must both import the file and remove the row that has no file.
        playlist("party", "Party", "Intro", "Dance", "Outro").SaveToXML();
        PlayList old = playlist("old", "Old", "Gone");
        assertTrue(old.SaveToDB());

        rig.launch(2, new Intent());
        DBManager db = new DBManager(rig.app);
        List<Long> ids = db.getPlaylists();
        // Exactly one row remains, the imported party list, because the old row was removed.
        assertEquals(1, ids.size());
        PlayList party = db.getPlaylist(ids.get(0));
        assertEquals("Party", party.Name);
        assertEquals("party.xml", party.SavedXMLFileName);
        assertEquals(List.of("Intro", "Dance", "Outro"), titles(party));
        // The add broadcast carries the new row's id and the remove broadcast carries the id the
        // old row got from SaveToDB, so each broadcast is matched to its own playlist.
        assertEquals(ids.get(0).longValue(), rig.sent("com.galdador.ccd.action.ADD_PLAYLIST_TO_CACHE").getLongExtra("com.galdador.ccd.extra.PLAYLIST_DBID", 0));
        assertEquals(old.SavedDBId, rig.sent("com.galdador.ccd.action.REMOVE_PLAYLIST_FROM_CACHE").getLongExtra("com.galdador.ccd.extra.PLAYLIST_DBID", 0));
        assertTrue(rig.sent("com.galdador.ccd.action.PLAYLIST_SYNC_COMPLETE") != null);
    }

    @Test
    public void aPlaylistFileThatFailsToParseIsLeftOut() throws Exception {
        playlist("party", "Party", "Intro").SaveToXML();
        new File(folder).mkdirs();
        // The file is cut off inside a tag so that it fails to parse; the sync still runs and
        // imports only the valid file.
        Files.write(new File(folder, "broken.xml").toPath(), "<PlayList><Name>Broken</Nam".getBytes(StandardCharsets.UTF_8));

        rig.launch(2, new Intent());
        DBManager db = new DBManager(rig.app);
        assertEquals(1, db.getPlaylists().size());
        assertEquals("Party", db.getPlaylist(db.getPlaylists().get(0)).Name);
    }

    @Test
    public void aPlaylistOfTheMusicAppIsSavedAsXmlAndDeleted() throws Exception {
        PlayList road = playlist("road", "Road trip", "North", "South");
        assertTrue(road.SaveToDB());

        // Task 25 saves the provider row named by PLAYLIST_DBID as XML, and the HANDLE_MSG value 7
        // comes back unchanged in the completion broadcast.
        rig.launch(25, new Intent().putExtra("com.galdador.ccd.extra.PLAYLIST_DBID", road.SavedDBId)
                .putExtra("com.galdador.ccd.extra.HANDLE_MSG", 7));
        Intent done = rig.sent("com.galdador.ccd.action.SAVE_PLAYLIST_COMPLETE");
        assertTrue(done.getBooleanExtra("com.galdador.ccd.extra.SAVE_PLAYLIST_COMPLETE", false));
        assertEquals(7, done.getIntExtra("com.galdador.ccd.extra.HANDLE_MSG", 0));
        // A fresh PlayList with a different id parses the file, so the name and songs checked
        // below can only have come from the XML.
        PlayList saved = new PlayList(rig.app, "other");
        assertTrue(saved.ParseFromXML(new File(folder, "road.xml")));
        assertEquals("Road trip", saved.Name);
        assertEquals(List.of("North", "South"), titles(saved));

        // Task 32 is given the playlist id, not the row id, and deletes the file named after that
        // id.
        rig.launch(32, new Intent().putExtra("com.galdador.ccd.extra.PLAYLIST_ID", "road"));
        assertFalse(new File(folder, "road.xml").exists());
    }

    /**
     * Builds an unsaved playlist whose songs get GUIDs of the form id/title, such as party/Intro,
     * and a fixed duration of 180000 ms. The caller chooses whether to save it as XML or as a row.
     */
    private PlayList playlist(String id, String name, String... songs) {
        PlayList playlist = new PlayList(rig.app, id);
        playlist.Name = name;
        for (String title : songs) {
            DlnaAudio song = new DlnaAudio();
            song.setGUID(id + "/" + title);
            song.setTitle(title);
            song.setDuration(180000L);
            playlist.GetSongs().add(song);
        }
        return playlist;
    }

    /**
     * Returns song titles in list order, so the comparisons also check that song order survives
     * the round trip.
     */
    private static List<String> titles(PlayList playlist) {
        List<String> titles = new ArrayList<>();
        for (DlnaAudio song : playlist.GetSongs()) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}

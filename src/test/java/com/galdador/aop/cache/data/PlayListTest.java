/*
 * Round-trips one playlist through SaveToXML and ParseFromXML. The name and song fields hold
 * XML-special characters (&, <, > and quotes), and the file size lies above the int range, so the
 * test checks both escaping and long values.
 */
package com.galdador.aop.cache.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.util.GlobalPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {

    @Test
    public void aPlaylistSavedAsXmlIsParsedBackWithItsSongs() {
        Context context = RuntimeEnvironment.getApplication();
        // a signed-in user whose sync data has arrived
        PreferencesManager.putBoolean(context, "com.galdador.aop.pref.SYNC_DATA_UPDATED", true);
        // The cache folder path is built from this user id: 255 gives a folder ending in
        // users/00000000000000ff, which is where party.xml is looked up below.
        GlobalPreferencesManager.putLong(context, "cloud_user_id", 255);
        PlayList saved = new PlayList(context, "party");
        saved.Name = "R&B <live>";
        DlnaAudio song = new DlnaAudio();
        song.setGUID("guid-1");
        song.setSource(2);
        song.setTitle("Tom's \"Song\"");
        song.setArtist("Tom");
        song.setDuration(215000L);
        // 5000000000 is above Integer.MAX_VALUE (2147483647), so reading it back intact shows that
        // the size is kept as a long.
        song.setFileSize(5000000000L);
        song.setUrl("http://dms/1.mp3?a=1&b=2");
        saved.GetSongs().add(song);
        assertTrue(saved.SaveToXML());

        PlayList loaded = new PlayList(context, "other");
        assertTrue(loaded.ParseFromXML(new File(PlayList.getCloudFolderPath(context), "party.xml")));
        assertEquals("R&B <live>", loaded.Name);
        // Count is held as a string and reflects the single song that was added.
        assertEquals("1", loaded.Count);
        DlnaAudio back = loaded.GetSongs().get(0);
        assertEquals("guid-1", back.getGUID());
        assertEquals(2, back.getSource());
        assertEquals("Tom's \"Song\"", back.getTitle());
        assertEquals(215000L, back.getDuration());
        assertEquals(5000000000L, back.getFileSize());
        assertEquals("http://dms/1.mp3?a=1&b=2", back.getUrl());
        // An album artist that was never set comes back as an empty string, not as null.
        assertEquals("", back.getAlbumArtist());
    }
}

/*
 * Models one playlist whose header fields and song list are kept in two stores: an XML file under
 * a per-user folder in the app's files directory, and rows managed by DBManager. GetSongs lazily
 * loads the songs from the database, and the mutating methods update the database row first and
 * then mirror the change in the in-memory list. ParseFromXML fills the fields through a SAX
 * content handler, while SaveToXML writes them back using getXmlNodeString for every element.
 * SavedXMLFileName and SavedDBId record where the playlist is stored, and each save or delete
 * updates them.
 */
package com.galdador.aop.cache.data;

import android.content.Context;
import android.util.Log;

import com.galdador.aop.cache.DBManager;
import com.galdador.aop.util.GlobalPreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PlayList {
    
    // XML Tag Name
    public static final String XML_TAG_PLAYLIST = "PlayList";
    public static final String XML_TAG_ID = "ID";
    public static final String XML_TAG_VER = "Ver";
    public static final String XML_TAG_NAME = "Name";
    public static final String XML_TAG_SYSTEMPRESERVED = "SystemPreserved";
    public static final String XML_TAG_SOURCE = "Source";
    public static final String XML_TAG_MEDIATYPE = "MediaType";
    public static final String XML_TAG_COUNT = "Count";
    public static final String XML_TAG_PLAYLISTITEM = "PlayListItem";
    
    // Default Value
    public static final String INVALID_UID = "INVALID_UID";
    public static final String NEW_LINE = System.getProperty("line.separator");
    public static final String EXTENSION_NAME = ".xml";
    
    // Private Member
    private DBManager mDBManager;
    /**
     * A null value means the songs have not been loaded yet; GetSongs then fills the list from the
     * database when SavedDBId is valid.
     */
    private ArrayList<DlnaAudio> mSongs = null;
    private Context mContext;
    
    // PlayListXML Properties
    public String SavedXMLFileName = null;  // null if not Saved to XML, file name (not include path)
    public long SavedDBId = DBManager.INVALID_DBID;    // -1 if not Saved to DB
    /**
     * Milliseconds since the epoch. It is replaced by the XML file's modification time on parse
     * and on save, and by UpdateLastModify; SaveToDB sets it to zero if the save fails.
     */
    public long LastModify = System.currentTimeMillis();
    public String Ver = "1.0";
    public String ID = null;
    public String Name = "";
    public String SystemPreserved = "0";
    public int Source = 0;
    public String MediaType = "0";
    /**
     * This is only refreshed from the song list by SaveToXML and SaveToDB, so it can go stale
     * between saves.
     */
    public String Count = "0";
    
    public static final String TAG = "PlayList";
    
    /**
     * These select the element shape in getXmlNodeString: an opening tag, an opening and closing
     * pair with an escaped value, or a closing tag.
     */
    public static final int TAG_TYPE_HEAD = 0;
    public static final int TAG_TYPE_FULL = 1;
    public static final int TAG_TYPE_TAIL = 2;
    
    public PlayList(Context Ctx, String PlayListID) {
        mContext = Ctx;
        mDBManager = new DBManager(Ctx);
        // The ID passes through InnerUtil with the extension, and the result becomes the file
        // name. SaveToXML and toString strip the extension again to recover the ID.
        SavedXMLFileName = InnerUtil.includeTrailingString(PlayListID, EXTENSION_NAME);
        // Because the list starts out as a non-null empty list, GetSongs will not load from the
        // database unless SetSongs(null) is called first.
        SetSongs(new ArrayList<DlnaAudio>());
    }
    
    /**
     * Returns the cached list and loads it from the database only if it is null and the playlist
     * has a database row. The result can still be null when neither holds, and callers that call
     * size() on it depend on this not happening.
     */
    public ArrayList<DlnaAudio> GetSongs() {
        if( mSongs == null && SavedDBId != DBManager.INVALID_DBID ) {
            mSongs = new ArrayList<DlnaAudio>(Arrays.asList(mDBManager.getPlaylistMusic(new long[]{SavedDBId})));
        }
        return mSongs;
    }
    
    /**
     * Returns -1 when the playlist has no database row or when deviceIDs is empty. Otherwise it
     * returns the database count for the given device IDs.
     */
    public int GetSongCount(String[] deviceIDs) {
        int count = -1;
        if( SavedDBId != DBManager.INVALID_DBID && deviceIDs.length > 0 ) {
            count = mDBManager.getPlaylistMusicCount(SavedDBId, deviceIDs);
            Log.d(TAG, "getPlaylistMusicCount = " + count);
        } else {
            Log.e(TAG, "Can not get count! SavedDBId == DBManager.INVALID_DBID");
        }
        return count;
    }
    
    public void SetSongs(ArrayList<DlnaAudio> Songs) {
        mSongs = Songs;
    }
    
    /**
     * Returns false on any exception, including I/O, parser configuration and errors thrown by the
     * handler. The file name and LastModify are assigned before parsing starts, so they change
     * even when parsing fails.
     */
    public boolean ParseFromXML(File XmlFile) {
        boolean isSUCC = true;
        try {
            SavedXMLFileName = XmlFile.getName();
            
            LastModify = XmlFile.lastModified();
            
            // Get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // PlayListParser matches elements by their local name
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            // Get the XMLReader of the SAXParser we created
            XMLReader xr = sp.getXMLReader();
            
            // Do not resolve external entities; ignored if the parser does not support these features
            try {
                // Turning off external general and parameter entities stops the parser from
                // loading outside resources named in the file. A parser that rejects these
                // features still parses, and the rejection is only logged.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception featureException) {
                Log.d(TAG, "External entity features not supported: " + featureException.getMessage());
            }
            
            // Create a new ContentHandler and apply it to the XML-Reader
            PlayListParser myPlayListParser = new PlayListParser(this);
            // The handler receives this object, so parsed values go straight into this instance
            // rather than into a new one.
            xr.setContentHandler(myPlayListParser);
            
            // Parse the xml-data from our file
            xr.parse(new InputSource(new FileInputStream(XmlFile)));
            
        } catch (Exception e) {
            isSUCC = false;
            Log.e(TAG, "ParseFromXML '" + XmlFile.getPath() + "' Excpetion = " + e.getMessage());
            e.printStackTrace();
        }
        return isSUCC;
        
    }
    
    public boolean SaveToXML() {
        boolean isSUCC = true;
        // This call sits outside the try block, so a null song list at this point throws instead
        // of returning false.
        Log.d(TAG, "SaveToXML id = " + SavedDBId + ", Size = " + GetSongs().size() );
        
        try
        {
            final String strPlaylistfolder = getCloudFolderPath(mContext);
            // No logged-in user ID means there is no folder to write to, so the method returns
            // false and the file is left untouched.
            if (strPlaylistfolder == null) {
                Log.d(TAG, "CloudFolderPath = null, ignore save to xml");
                isSUCC = false;
            } else {
                // The folder path always ends with a slash, so the file name can be appended
                // directly.
                final String strPlaylistfile = strPlaylistfolder+SavedXMLFileName;
                Log.d(TAG, "Save playlist file : " + strPlaylistfile);
                
                File XmlFile = new File(strPlaylistfile);
                
                // create the parent dir if it does not exist
                if(!XmlFile.getParentFile().exists()) {
                    Log.d(TAG, "Can not find play list folder , create a new one.");
                    XmlFile.getParentFile().mkdirs();
                }
                
                // The writer encodes in UTF-8 to match the encoding named in the XML declaration
                // on the next write.
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(XmlFile), "UTF-8");
                Count = String.valueOf( GetSongs().size() );
                
                outStreamWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+NEW_LINE);
                outStreamWriter.write(getXmlNodeString(XML_TAG_PLAYLIST, null, TAG_TYPE_HEAD));
                outStreamWriter.write(getXmlNodeString(XML_TAG_VER,               Ver              , TAG_TYPE_FULL));
                // The ID element is taken from the file name minus the extension, not from the ID
                // field, so the file name alone decides the stored ID.
                outStreamWriter.write(getXmlNodeString(XML_TAG_ID,                InnerUtil.excludeTrailingString(SavedXMLFileName, EXTENSION_NAME)      , TAG_TYPE_FULL));
                outStreamWriter.write(getXmlNodeString(XML_TAG_NAME,              Name             , TAG_TYPE_FULL));
                outStreamWriter.write(getXmlNodeString(XML_TAG_SYSTEMPRESERVED,   SystemPreserved  , TAG_TYPE_FULL));
                outStreamWriter.write(getXmlNodeString(XML_TAG_SOURCE,            String.valueOf(Source)           , TAG_TYPE_FULL));
                outStreamWriter.write(getXmlNodeString(XML_TAG_MEDIATYPE,         MediaType        , TAG_TYPE_FULL));
                outStreamWriter.write(getXmlNodeString(XML_TAG_COUNT,             Count            , TAG_TYPE_FULL));
                
                for (DlnaAudio song : GetSongs())
                {
                    outStreamWriter.write(getXmlNodeString(XML_TAG_PLAYLISTITEM, null, TAG_TYPE_HEAD));
                    // Item child elements use the Song tag names. The item ID holds the song's
                    // description, and the Source child holds the parent container ID.
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_ID,                    song.getDescription()            , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_CONTENTID,             song.getGUID()                   , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_CONTENTSOURCE,         String.valueOf( song.getSource() ), TAG_TYPE_FULL));
                    
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_CONTENTSOURCEUDN,      song.getSourceDMSId()                  , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_PLAYERSOURCE,          song.getParentContainerId()            , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_TRACKNUMBER,           song.getTrackNo()                 , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_TITLE,                 song.getTitle()                      , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_ALBUM,                 song.getAlbum()                      , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_ALBUM_ARTIST,          song.getAlbumArtist()                  , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_ARTIST,                song.getArtist()                      , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_GENRE,                 song.getGenre()                      , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_YEAR,                  song.getYear()                       , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_COMPOSER,              song.getComposer()                   , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_DISCNUMBER,            song.getDiscNumber()                 , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_DURATION,              String.valueOf( song.getDuration() )             , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_LOCATION,              song.getLocation()                   , TAG_TYPE_FULL));
                    
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_URL,                   song.getUrl()                        , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_THUMBNAILURI,          song.getAlbumUrl()                   , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_DATE,                  song.getDateTaken()                  , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_DEVICEID,              song.getDeviceUuid()                 , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(Song.XML_TAG_SIZE,                  String.valueOf( song.getFileSize() )              , TAG_TYPE_FULL));
                    outStreamWriter.write(getXmlNodeString(XML_TAG_PLAYLISTITEM, null, TAG_TYPE_TAIL));
                    
                }
                
                outStreamWriter.write(getXmlNodeString(XML_TAG_PLAYLIST, null, TAG_TYPE_TAIL));
                
                outStreamWriter.flush();
                outStreamWriter.close();
                
                // The file's own modification time is read back after closing, and that value is
                // stored both in memory and in the database row.
                LastModify = XmlFile.lastModified();
                mDBManager.setPlaylistInfo( SavedDBId, Name, LastModify );
                Log.d(TAG, "SaveToXML Complete. setLastModified = " + LastModify );
 
            }
        } catch (Exception e) {
            Log.d(TAG, "SaveToXML Excpetion = " + e);
            e.printStackTrace();
            isSUCC = false;
        }
        return isSUCC;
    }
    
    /**
     * Clears SavedXMLFileName even when File.delete reports failure. It returns true, with nothing
     * changed, when there is no file name or no user folder.
     */
    public boolean DeleteFromXML() {
        boolean isSUCC = true;
        try
        {
            String playlistfolder = getCloudFolderPath(mContext);
            if( SavedXMLFileName != null && playlistfolder != null) {
                String playlistfile = playlistfolder + SavedXMLFileName;
                Log.d(TAG, "deletePlaylist : " + playlistfile);
                File XmlFile = new File( playlistfile );
                XmlFile.delete();
                SavedXMLFileName = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "DeleteFromXML Excpetion = " + e);
            e.printStackTrace();
            isSUCC = false;
        }
        return isSUCC;
    }
    
    
    
    /**
     * Each save deletes the existing row and inserts a new one, so SavedDBId changes on every
     * successful call.
     */
    public boolean SaveToDB() {
        boolean isSUCC = true;
        Count = String.valueOf( GetSongs().size() );
        DeleteFromDB();
        
        long backupLastModify = LastModify;
        // LastModify is zero while addNewPlaylist reads this object. It goes back to the saved
        // value only after every song row is added, so on failure the in-memory value stays at
        // zero.
        LastModify = 0;
        
        if( (SavedDBId=mDBManager.addNewPlaylist(this)) != DBManager.INVALID_DBID) {
            int addedRowCount = 
                    mDBManager.addMusicToPlaylist(SavedDBId, SavedDBId, GetSongs().toArray(new DlnaAudio[0]));
            // Success requires that every song produced a row. A partial insert leaves the new
            // playlist row in place and returns false.
            if(addedRowCount == GetSongs().size()) {
                LastModify = backupLastModify;
                mDBManager.setPlaylistInfo( SavedDBId, Name, LastModify );
            } else {
                Log.e(TAG, "Add music to new playlist fail, addedCount = " + addedRowCount);
                isSUCC = false;
            }
        } else {
            Log.e(TAG, "Add new playlist fail");
            isSUCC = false;
        }
        
        return isSUCC;
    }
    
    /**
     * Resetting SavedDBId afterwards stops GetSongs from reloading songs from a row that no longer
     * exists.
     */
    public boolean DeleteFromDB() {
        boolean isSUCC = true;
        
        try
        {
            if(SavedDBId != DBManager.INVALID_DBID) {
                Log.d(TAG, "deletePlaylist :" + SavedDBId);
                mDBManager.deletePlaylist(SavedDBId);
                SavedDBId = DBManager.INVALID_DBID;
            }
        } catch (Exception e) {
            Log.d(TAG, "DeleteFromDB Excpetion = " + e);
            e.printStackTrace();
            isSUCC = false;
        }
        return isSUCC;
    }
    
    /**
     * The new name is written to the database right away only if a row exists. Otherwise it is
     * kept until the next SaveToDB.
     */
    public void SetName(String NewPlayListName) {
        Name = NewPlayListName;
        if(SavedDBId != DBManager.INVALID_DBID) {
            mDBManager.setPlaylistInfo( SavedDBId, Name, LastModify );
        }
    }
    
    /**
     * Returns true without doing anything when the playlist has no database row. The new songs are
     * inserted after the current last song, or after the playlist ID when the list is empty.
     */
    public boolean AddSongsToDB(ArrayList<DlnaAudio> NewSongs) {
        
        boolean isSUCC = true;
        Log.d(TAG, "AddSongsToDB id = " + SavedDBId  + ",NewSongs.size = "+NewSongs.size());        
        if(SavedDBId != DBManager.INVALID_DBID) {
            mDBManager.setPlaylistInfo( SavedDBId, Name, LastModify );
            
            long lastItemId = GetSongs().size() == 0 ? SavedDBId : GetSongs().get(GetSongs().size()-1).getDbId();
            int addedRowCount = 
                    mDBManager.addMusicToPlaylist(SavedDBId, lastItemId, NewSongs.toArray(new DlnaAudio[0]));
            // The in-memory list is extended only when every new song was inserted, so on a
            // partial insert the memory and the database can differ.
            if(addedRowCount == NewSongs.size()) {
                Log.d(TAG, "AddSongsToDB complete");
                GetSongs().addAll( NewSongs );
                isSUCC = true;
            } else {
                Log.e(TAG, "AddSongsToDB fail! addedCount = " + addedRowCount);
                isSUCC = false;
            }
        }
        return isSUCC;
    }
    
    /**
     * Always returns true. Removal from memory uses DlnaAudio equality, while the database
     * deletion takes the songs passed in.
     */
    public boolean DeleteSongsFromDB(ArrayList<DlnaAudio> DeleteSongs) {
        if(SavedDBId != DBManager.INVALID_DBID) {
            mDBManager.setPlaylistInfo( SavedDBId, Name, LastModify );
            mDBManager.deleteMusicFromPlaylist(SavedDBId, DeleteSongs.toArray(new DlnaAudio[0]));
            GetSongs().removeAll(DeleteSongs);
        }
        return true;
    }
    
    public boolean MoveSongsInDB(int fromSongPosIndex, int toSongPosIndex) {
        Log.d(TAG, "MoveSongsInDB from " + fromSongPosIndex + " to " + toSongPosIndex);
        if(SavedDBId != DBManager.INVALID_DBID) {
            mDBManager.setPlaylistInfo( SavedDBId, Name, LastModify );
            
            long from_dbId = 
                    GetSongs().get(fromSongPosIndex).getDbId();
            // The anchor is the item the moved song will follow. Example with [A,B,C,D]: moving 1
            // to 3 anchors on D, and removing B then inserting at 3 gives [A,C,D,B]. Moving 3 to 1
            // anchors on A, giving [A,D,B,C]. A target of 0 anchors on the playlist ID. Both
            // indexes must be valid positions in the current list.
            long to_dbId = 
                    toSongPosIndex == 0 ? SavedDBId : 
                        toSongPosIndex > fromSongPosIndex ?
                                GetSongs().get(toSongPosIndex).getDbId():
                                    GetSongs().get(toSongPosIndex-1).getDbId();
            mDBManager.moveMusicInPlaylist(SavedDBId, from_dbId, to_dbId);
            // The in-memory list is reordered with the same remove-then-insert steps, so it ends
            // in the same order as the database.
            GetSongs().add(toSongPosIndex, GetSongs().remove(fromSongPosIndex));
        }
        Log.d(TAG, "MoveSongsInDB complete!");
        return true;
    }
    
    /**
     * Truncates the current time to whole seconds. For example, 1234567 ms becomes 1234567/1000 =
     * 1234, and then 1234000.
     */
    public void UpdateLastModify() {
        long currTime = System.currentTimeMillis();
        currTime = ((long) Math.floor(currTime/1000))*1000;
        LastModify  = currTime;
        Log.d(TAG, "UpdateLastModify = " + LastModify );
    }
    
    
    
    /**
     * Returns null for an unknown TagType. Only values of full elements are escaped; tag names and
     * the head and tail shapes are written as given.
     */
    private String getXmlNodeString(String TagName, String TagValue, int TagType) {
        
        String ResultNode = null;
        
        switch (TagType)
        {
        case TAG_TYPE_HEAD:
            ResultNode = "<"+TagName+">"+NEW_LINE;
            break;
        case TAG_TYPE_FULL:
            // A null value is written as an empty element, for example <Name></Name>.
            TagValue = TagValue == null ? "" : TagValue;
            // '&' must be escaped first; otherwise the '&' of the entities added below would be
            // escaped again. For example, "R&B <live>" becomes "R&amp;B &lt;live&gt;".
            TagValue = TagValue.replace("&", "&amp;");
            TagValue = TagValue.replace("<", "&lt;");
            TagValue = TagValue.replace(">", "&gt;");
            TagValue = TagValue.replace("\"", "&quot;");
            TagValue = TagValue.replace("'", "&apos;");
            ResultNode = "<"+TagName+">"+TagValue+"</"+TagName+">"+NEW_LINE;
            break;
        case TAG_TYPE_TAIL:
            ResultNode = "</"+TagName+">"+NEW_LINE;
            break;
        default:
            break;
        }
        return ResultNode;
        
    }
    
    private static String getUserIDHex(final Context pContext) {
        String userIdHex = null;
        
        // -32238 is the default returned when the preference is missing. It and 0 both count as no
        // user, and in that case the method returns null.
        long userId = GlobalPreferencesManager.getLong(pContext, "cloud_user_id", -32238L);
        if (userId != 0 && userId != -32238L) {
            // Formats the ID as 16 zero-padded lowercase hex digits, for example 255 becomes
            // 00000000000000ff. A negative ID becomes its 64-bit two's-complement form.
            userIdHex = String.format("%016x", userId);
        }

        Log.i(TAG, "getUserIDHex(): userIdHex = " + userIdHex);
        return userIdHex;
    }
    
    public static String getCloudFolderPath(final Context pContext) {
        String playlistFolder = null;
        String userIdHex = getUserIDHex(pContext);
        if (userIdHex != null) {
            // The result ends with a slash so a file name can be appended directly. It is null
            // when no user ID is set, and SaveToXML and DeleteFromXML skip file work in that case.
            playlistFolder = pContext.getFilesDir().toString() + "/cc/cache/users/" + userIdHex + "/mm/playlists/";
            Log.i(TAG, "getCloudFolderPath(): playlistXmlPath = " + playlistFolder);
        }
        return playlistFolder;
    }
    
    @Override
    public String toString(){
        StringBuilder result = new StringBuilder();
        // This local variable shadows the class constant but reads the same system property, so
        // the output is the same.
        String NEW_LINE = System.getProperty("line.separator");
        
        result.append( this.getClass().getName() + " Object {" + NEW_LINE);
        
        result.append( "Ver: "   + Ver   + NEW_LINE );
        result.append( "ID: "  +   InnerUtil.excludeTrailingString(SavedXMLFileName, EXTENSION_NAME)  + NEW_LINE );
        result.append( "Name: "   + Name   + NEW_LINE );
        result.append( "SystemPreserved: "  + SystemPreserved  + NEW_LINE );
        result.append( "Source: "  + Source + NEW_LINE );
        result.append( "MediaType: "  + MediaType  + NEW_LINE );
        result.append( "Count: "  + Count  + NEW_LINE );
        int index = 0;
        // Calling GetSongs may load songs from the database as a side effect. Each item label is
        // followed directly by its ID field on the same line.
        for(DlnaAudio song : GetSongs()) {
            result.append( "PlayListItem["+index+" ]" );
            result.append( "ID: "  + song.getDescription()   + NEW_LINE );
            result.append( "ContentID: "  + song.getGUID() + NEW_LINE );
            result.append( "ContentSource: "  + song.getSource()  + NEW_LINE );
            result.append( "ContentSourceUDN: "  + song.getSourceDMSId() + NEW_LINE );
            result.append( "Source: "  + song.getParentContainerId() + NEW_LINE );
            result.append( "TrackNumber: "  + song.getTrackNo() + NEW_LINE );
            result.append( "Title: "  + song.getTitle() + NEW_LINE );
            result.append( "Album: "  + song.getAlbum() + NEW_LINE );
            result.append( "AlbumArtist: "  + song.getAlbumArtist() + NEW_LINE );
            result.append( "Artist: "  + song.getArtist() + NEW_LINE );
            result.append( "Genre: "  + song.getGenre() + NEW_LINE );
            result.append( "Year: "  + song.getYear() + NEW_LINE );
            result.append( "Composer: "  + song.getComposer() + NEW_LINE );
            result.append( "DiscNumber: "  + song.getDiscNumber() + NEW_LINE );
            result.append( "Duration: "  + song.getDuration() + NEW_LINE );
            result.append( "Location: "  + song.getLocation() + NEW_LINE );
            result.append( "URL: "  + song.getUrl() + NEW_LINE );
            result.append( "ThumbnailUri: "  + song.getAlbumUrl() + NEW_LINE );
            result.append( "Date: "  + song.getDateTaken() + NEW_LINE );
            result.append( "DeviceID: "  + song.getDeviceUuid() + NEW_LINE );
            result.append( "Size: "  + song.getFileSize() + NEW_LINE );
            index++;
         }
        
        
        
        result.append("}");
        return result.toString();
      }

    /**
     * Holds the child element names for PlayListItem entries. Its Source tag has the same text as
     * the playlist-level Source tag, so the two are told apart only by whether they sit inside a
     * PlayListItem.
     */
    public class Song {
        public static final String XML_TAG_ID         = "ID";
        public static final String XML_TAG_CONTENTID         = "ContentID";
        public static final String XML_TAG_CONTENTSOURCE         = "ContentSource";
        public static final String XML_TAG_CONTENTSOURCEUDN         = "ContentSourceUDN";
        public static final String XML_TAG_PLAYERSOURCE       = "Source";
        public static final String XML_TAG_TRACKNUMBER       = "TrackNumber";
        public static final String XML_TAG_TITLE      = "Title";
        public static final String XML_TAG_ALBUM      = "Album";
        public static final String XML_TAG_ALBUM_ARTIST      = "AlbumArtist";
        public static final String XML_TAG_ARTIST      = "Artist";
        public static final String XML_TAG_GENRE      = "Genre";
        
        public static final String XML_TAG_YEAR      = "Year";
        public static final String XML_TAG_COMPOSER      = "Composer";
        public static final String XML_TAG_DISCNUMBER      = "DiscNumber";
        public static final String XML_TAG_DURATION      = "Duration";
        public static final String XML_TAG_LOCATION      = "Location";
        public static final String XML_TAG_URL      = "URL";
        public static final String XML_TAG_THUMBNAILURI      = "ThumbnailUri";
        public static final String XML_TAG_DATE      = "Date";
        public static final String XML_TAG_DEVICEID      = "DeviceID";
        public static final String XML_TAG_SIZE      = "Size";
    }
    
}

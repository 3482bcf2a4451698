/*
 * Reads and writes music playlists through a ContentResolver on DBMusicPlaylist.CONTENT_URI, where
 * one table holds both playlist header rows (_is_playlist stored as the string "true") and music
 * item rows ("false") that point to their playlist through _playlist_id. Item order is kept as a
 * chain: each item's _previtemid holds the _id of the item before it, and the sort in
 * getPlaylistMusic(long[]) starts each chain from a prev id equal to the playlist id.
 * addMusicToPlaylist, deleteMusicFromPlaylist and moveMusicInPlaylist each write _previtemid
 * values to build or keep that chain. The resolver and Context live in static fields set by the
 * constructor, so all instances share the Context given last, and most methods re-fetch the
 * resolver from it before querying. Most methods catch exceptions, log them and return a fallback
 * such as -1, null or an empty result.
 */
package com.galdador.aop.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.cache.data.DlnaAudio;
import com.galdador.aop.cache.data.MusicInfo;
import com.galdador.aop.cache.data.PlayList;

import java.util.ArrayList;

public class DBManager {

	private static final String TAG = "DBManager";
	/**
	 * Static, so every DBManager shares it; most methods reassign it from mParentContext before
	 * use, while getMaxDBId uses whatever value is current, which addMusicToPlaylist sets just
	 * before calling it.
	 */
	private static ContentResolver mCR;
	/**
	 * Static as well, so constructing a second DBManager replaces the Context used by all existing
	 * instances.
	 */
	private static Context mParentContext;

	/** Collection of common string for DMS and DMR */
	public static final String DEVICE_TYPE_DMS = "DMS";
	public static final String DEVICE_TYPE_DMR = "DMR";
	public static final String DEVICE_TYPE_DMS_DMR = "DMSDMR";

	public static final String MEDIA_TYPE_ALL = "MediaType_All";
	public static final String MEDIA_TYPE_AUDIO = "MediaType_Audio";
	public static final String MEDIA_TYPE_IMAGE = "MediaType_Image";
	public static final String MEDIA_TYPE_VIDEO = "MediaType_Video";
	public static final String MEDIA_TYPE_CONTAINER = "MediaType_Container";

	/** Constants for condition to query data. */
	public static final int GET_WHOLE_TABLE = -100;
	/**
	 * Returned by addNewPlaylist when the insert gives no URI or throws IllegalArgumentException.
	 */
	public static final long INVALID_DBID = -1;
	/**
	 * Returned by getPlaylistMusicCount when anything in it throws; equal in value to
	 * INVALID_DBID.
	 */
	public static final int INVALID_ARGUMENT = -1;
	public static final int CURSOR_NONE = -2;

	public static final String MUSIC_DBATHORITY = "com.galdador.c5music.provider.DBProvider";

	public static final Uri MUSIC_DB_CONTENT_URI = Uri.parse("content://"
			+ MUSIC_DBATHORITY);

	public static Uri mBaseUri;

	/**
	 * Stores the Context and its resolver in the static fields and points mBaseUri at the provider
	 * URI; the queries below go to DBMusicPlaylist.CONTENT_URI rather than mBaseUri.
	 */
	public DBManager(Context context) {
		mParentContext = context;
		mCR = mParentContext.getContentResolver();
		mBaseUri = MUSIC_DB_CONTENT_URI;
	}

	/**
	 * Null-tolerant close for finally blocks, where the query may have thrown before c was
	 * assigned or may have returned null.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	public static class CntntTbl {

		public static final int TBL_CNTNR = 2;
		public static final int TBL_DEV = 3;
		public static final int TBL_PL = 5;

	}

	/**
	 * Counts rows of one playlist whose _divice_id is in deviceIDs; the device ids go into the SQL
	 * text, while the playlist id goes through a bound argument. Returns INVALID_ARGUMENT (-1)
	 * when anything throws, including an empty deviceIDs array (deviceIDs[0] fails), a null array,
	 * or a null cursor from the query.
	 */
	public int getPlaylistMusicCount(long playlistId, String[] deviceIDs) {
		Cursor c = null;
		try {
			mCR = mParentContext.getContentResolver();

			String deviceIDselection;

			// Quotes are doubled so that the ids stay SQL string literals
			deviceIDselection = "'"
					+ String.valueOf(deviceIDs[0]).replace("'", "''") + "'";

			// Example: {"a", "b'c"} gives 'a','b''c'. A null element becomes the literal 'null'
			// through String.valueOf.
			for (int i = 1; i < deviceIDs.length; i++) {
				deviceIDselection += ",'"
						+ String.valueOf(deviceIDs[i]).replace("'", "''") + "'";
			}

			Log.d(TAG, "getPlaylistMusicCount playlistId = " + playlistId
					+ ", deviceIDselection = " + deviceIDselection);

			c = mCR.query(DBMusicPlaylist.CONTENT_URI,
					DBMusicPlaylist.getProjection(mParentContext),
					"_playlist_id = ? AND _divice_id IN ("
							+ deviceIDselection + ")",
					new String[] { String.valueOf(playlistId) }, null);
			// No _is_playlist condition is applied, so any row with a matching _playlist_id and
			// _divice_id is counted.
			return c.getCount();
		} catch (Exception e) {
			Log.e(TAG, "getPlaylistMusicCount() error! " + e.getMessage());
		} finally {
			closeCursor(c);
		}
		return INVALID_ARGUMENT;
	}

	/**
	 * Inserts a header row for newPlayList and returns the new row id taken from the last segment
	 * of the URI the provider returns, or INVALID_DBID when the insert gives null or throws
	 * IllegalArgumentException. _is_playlist is stored as String.valueOf(true), the same form the
	 * queries below bind.
	 */
	public long addNewPlaylist(PlayList newPlayList) {

		Log.d(TAG, "addMusicPlaylist()");
		long newPlayListID = INVALID_DBID;
		mCR = mParentContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("_is_playlist", String.valueOf(true));
		values.put("_date", String.valueOf(newPlayList.LastModify));
		values.put("_playlist_version", newPlayList.Ver);
		values.put("_playlist_id", newPlayList.ID);
		values.put("_playlist_name", newPlayList.Name);
		values.put("_source", newPlayList.Source);
		values.put("_playlist_count", newPlayList.Count);
		values.put("_url", newPlayList.SavedXMLFileName);

		Uri newPlayListUri = null;
		try {
			newPlayListUri = mCR.insert(DBMusicPlaylist.CONTENT_URI, values);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
		}
		if (newPlayListUri != null) {
			// Parsed with Integer.valueOf and widened to long; a segment that is not an int-range
			// number throws NumberFormatException out of this method, since this line sits outside
			// the try.
			newPlayListID = Integer.valueOf(newPlayListUri
					.getLastPathSegment());
		}
		return newPlayListID;

	}

	/**
	 * Adds musicInfos as item rows of playlistId in bulk inserts of up to 400 and returns how many
	 * rows the provider reports inserted. indexPrevItemId becomes the _previtemid of the first
	 * row; the first row of each later batch links to the highest _id of the playlist after the
	 * previous batch, read through getMaxDBId. Only these batch-first rows get _previtemid in the
	 * values built here. On an exception the loop stops and the count from batches already
	 * inserted is returned. Synchronized on this instance, so its calls do not interleave batches
	 * and max-id reads.
	 */
	public synchronized int addMusicToPlaylist(long playlistId,
			long indexPrevItemId, DlnaAudio[] musicInfos) {

		Log.d(TAG, "addMusicToPlaylist playlistId=" + playlistId
				+ ", prevItemID = " + indexPrevItemId + ", music count = "
				+ musicInfos.length);
		mCR = mParentContext.getContentResolver();
		long offset = indexPrevItemId;
		int addedCount = 0;
		int BULK_LIMIT = 400;
		int musicCounts = musicInfos.length;

		// Sized to a full batch when at least 400 items remain, else to the remainder. Example
		// with 900 items: 400, then 400 (500 left after i = 399), then 100 = 900 % 400 (100 left
		// after i = 799). A null musicInfos throws from the log call above, before the try.
		ContentValues[] addArray = new ContentValues[musicCounts >= BULK_LIMIT ? BULK_LIMIT
				: musicCounts % BULK_LIMIT];
		try {
			long time1 = System.currentTimeMillis();
			for (int i = 0, offsetCount = 0; i < musicCounts; i++) {
				ContentValues values = new ContentValues();
				values.put("_is_playlist", String.valueOf(false));
				values.put("_playlist_id", playlistId);
				values.put("_guid", musicInfos[i].getGUID());
				values.put("_description",
						musicInfos[i].getDescription());
				values.put("_source",
						musicInfos[i].getSource());
				values.put("_sourcedmsid",
						musicInfos[i].getSourceDMSId());
				values.put("_parentcontainerid",
						musicInfos[i].getParentContainerId());
				values.put("_title", musicInfos[i].getTitle());
				values.put("_album_name",
						musicInfos[i].getAlbum());
				values.put("_artist", musicInfos[i].getArtist());
				values.put("_genre", musicInfos[i].getGenre());
				values.put("_duration", musicInfos[i].getDuration());
				values.put("_location",
						musicInfos[i].getLocation());
				values.put("_url", musicInfos[i].getUrl());
				values.put("_album_url",
						musicInfos[i].getAlbumUrl());
				values.put("_date", musicInfos[i].getDateTaken());
				values.put("_divice_id",
						musicInfos[i].getDeviceUuid());
				values.put("_file_size", musicInfos[i].getFileSize());
				values.put("_protocol_name",
						musicInfos[i].getProtocolName());

				// The extra columns are written only when InnerUtil.isMusicBeyond2_3 holds;
				// getPlaylistMusic(long[]) reads them back only under the same check, through
				// ColumnName instead of ColumnName_223.
				if (InnerUtil.isMusicBeyond2_3(mParentContext)) {
					values.put("_album_artist",
							musicInfos[i].getAlbumArtist());
					values.put("_track_number",
							musicInfos[i].getTrackNo());
					values.put("_year", musicInfos[i].getYear());
					values.put("_composer",
							musicInfos[i].getComposer());
					values.put("_disc_number",
							musicInfos[i].getDiscNumber());

				}

				// i % length maps each item to its slot in the current batch: with 900 items the
				// third batch has length 100, so i = 800..899 fill slots 0..99.
				addArray[i % addArray.length] = values;
				// Flush a full batch (or the last partial one); only the
				// first item of a batch is linked to the previous item.
				if (i == (offsetCount + 1) * BULK_LIMIT - 1
						|| i == musicCounts - 1) {
					// Example with 900 items: flushes happen at i = 399 and 799 through the
					// (offsetCount + 1) * 400 - 1 test, and at 899 as the last item.
					addArray[0].put("_previtemid", offset);
					Log.i(TAG,
							"title: "
									+ addArray[0]
											.getAsString("_title")
									+ "DBMusicPlaylist.PREVITEMID: "
									+ addArray[0]
											.getAsLong("_previtemid"));
					int localAddedCount = mCR.bulkInsert(
							DBMusicPlaylist.CONTENT_URI, addArray);
					// Read right after the insert, so the next batch's first row points at the
					// newest row of this playlist; if no row is found, offset becomes 0.
					offset = getMaxDBId(playlistId);
					addedCount += localAddedCount;
					// After the final flush this new array is never filled because the loop ends;
					// for an exact multiple of 400 items its length is musicCounts % 400 = 0.
					addArray = new ContentValues[musicCounts - i - 1 >= BULK_LIMIT ? BULK_LIMIT
							: musicCounts % BULK_LIMIT];
					offsetCount++;
				}

			}
			long time2 = System.currentTimeMillis();
			// Whole seconds, truncated: 1499 ms gives (1499 + 1) / 1000 = 1, and 998 ms gives 0.
			long time = (time2 - time1 + 1) / 1000;
			Log.d(TAG, "addMusicToPlaylist() success playlistId = " + playlistId
					+ ",length = " + musicCounts + ",cost = " + time + " secs");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
		} catch (Exception error) {
			Log.e(TAG, "addMusicToPlaylist() error totalAddedCount = "
					+ addedCount + " ,message=" + error.getMessage());
			error.printStackTrace();
		}
		return addedCount;
	}

	/**
	 * Returns the largest _id among rows whose _playlist_id is indexPlaylist, or 0 when none is
	 * found or the cursor is null. No _is_playlist condition is applied, and the limit clause
	 * rides in the sort-order argument. It uses mCR as currently set and catches nothing, so
	 * exceptions reach the handlers in addMusicToPlaylist.
	 */
	private long getMaxDBId(long indexPlaylist) {
		Cursor c = mCR.query(DBMusicPlaylist.CONTENT_URI,
				new String[] { "_id" }, "_playlist_id = " + indexPlaylist,
				null, "_id DESC limit 1");
		long maxId = 0;
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					maxId = c.getLong(0);
				} else {
					Log.w(TAG, "cursor cannot move to first");
				}
			} finally {
				c.close();
			}
		} else {
			Log.w(TAG, "cursor is null");
		}
		return maxId;
	}

	/**
	 * Returns the _id of every header row in cursor order; the list is empty when the cursor is
	 * null or empty or the query throws.
	 */
	public ArrayList<Long> getPlaylists() {
		Cursor c = null;
		ArrayList<Long> playlists = new ArrayList<Long>();

		mCR = mParentContext.getContentResolver();
		try {
			c = mCR.query(
					DBMusicPlaylist.CONTENT_URI,
					DBMusicPlaylist.getProjection(mParentContext),
					"_is_playlist = ? ",
					new String[] { String.valueOf(true) }, null);

			if (c != null && c.moveToFirst()) {
				int index = 0;

				do {
					long playlistId = c
							.getLong(DBMusicPlaylist.ColumnName.COL_ID.ordinal());
					playlists.add(playlistId);
					index++;
				} while (c.moveToNext() && index < c.getCount());
			} else {
				Log.e(TAG, "AcerCloud - cursor null or empty");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return playlists;
	}

	/**
	 * Returns the _id of each item row of playlistId in cursor order, with no sort order
	 * requested, so not necessarily in _previtemid chain order; the list is empty on a null or
	 * empty cursor or an exception.
	 */
	public ArrayList<Long> getPlaylistMusic(long playlistId) {
		Cursor c = null;
		ArrayList<Long> playListMusicIDs = new ArrayList<Long>();

		mCR = mParentContext.getContentResolver();
		try {
			c = mCR.query(
					DBMusicPlaylist.CONTENT_URI,
					DBMusicPlaylist.getProjection(mParentContext),
					"_playlist_id = ? AND _is_playlist = ? ",
					new String[] { String.valueOf(playlistId),
							String.valueOf(false) }, null);

			if (c != null && c.moveToFirst()) {
				int index = 0;

				do {
					long musicId = c
							.getLong(DBMusicPlaylist.ColumnName.COL_ID
									.ordinal());
					playListMusicIDs.add(musicId);
					index++;
				} while (c.moveToNext() && index < c.getCount());
			} else {
				Log.e(TAG, "cursor null or empty");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return playListMusicIDs;
	}

	/**
	 * Loads the items of all given playlists and returns them grouped playlist by playlist in the
	 * order of playlistIds, each group following its _previtemid chain. Throws
	 * IllegalArgumentException for a null or empty array, returns an empty array when the cursor
	 * is null or empty, and null when anything else throws. The result has one slot per fetched
	 * row, so rows no chain reaches leave null slots at its end.
	 */
	public DlnaAudio[] getPlaylistMusic(long[] playlistIds) {

		if (playlistIds == null || playlistIds.length <= 0)
			throw new IllegalArgumentException("playlistIds is null or empty.");

		Cursor c = null;
		DlnaAudio[] playListMusics = new DlnaAudio[0];

		try {
			mCR = mParentContext.getContentResolver();

			// The numeric ids are joined with commas into an IN list for _playlist_id.
			String selectionIDs = String.valueOf(playlistIds[0]);
			for (int i = 1; i < playlistIds.length; i++) {
				// Example: {7, 9} gives 7,9; the ids are longs, so they need no quoting.
				selectionIDs += "," + playlistIds[i];
			}

			Log.d(TAG, "getPlaylistMusic selectionIDs = " + selectionIDs);
			c = mCR.query(
					DBMusicPlaylist.CONTENT_URI,
					DBMusicPlaylist.getProjection(mParentContext),
					"_is_playlist = ? AND _playlist_id IN (" + selectionIDs + ") ",
					new String[] { String.valueOf(false) }, null);

			if (c != null && c.moveToFirst()) {
				// Rows are first read into two parallel arrays in cursor order, holding the item
				// and its _previtemid at the same index.
				int totalAvailable = c.getCount();
				playListMusics = new DlnaAudio[totalAvailable];

				int index = 0;
				long[] notSortPrevItemIDs = new long[totalAvailable];
				DlnaAudio[] notSortPlayListMusics = new DlnaAudio[totalAvailable];
				do {

					DlnaAudio playListMusic = new DlnaAudio();
					// The column enum is chosen per row by the same check addMusicToPlaylist uses
					// when writing; the ColumnName_223 branch does not read album artist, track,
					// year, composer or disc number.
					if (InnerUtil.isMusicBeyond2_3(mParentContext)) {
						playListMusic.setDbId(c
								.getLong(DBMusicPlaylist.ColumnName.COL_ID
										.ordinal()));
						playListMusic
								.setGUID(c
										.getString(DBMusicPlaylist.ColumnName.COL_GUID
												.ordinal()));
						playListMusic
								.setDescription(c
										.getString(DBMusicPlaylist.ColumnName.COL_DESCRIPTION
												.ordinal()));
						playListMusic
								.setSource(c
										.getInt(DBMusicPlaylist.ColumnName.COL_SOURCE
												.ordinal()));
						playListMusic
								.setSourceDMSId(c
										.getString(DBMusicPlaylist.ColumnName.COL_SOURCEDMSID
												.ordinal()));
						playListMusic
								.setParentContainerId(c
										.getString(DBMusicPlaylist.ColumnName.COL_PARENTCONTAINERID
												.ordinal()));
						playListMusic
								.setTitle(c
										.getString(DBMusicPlaylist.ColumnName.COL_TITLE
												.ordinal()));
						playListMusic
								.setAlbum(c
										.getString(DBMusicPlaylist.ColumnName.COL_ALBUM_NAME
												.ordinal()));
						playListMusic
								.setAlbumArtist(c
										.getString(DBMusicPlaylist.ColumnName.COL_ALBUM_ARTIST
												.ordinal()));
						playListMusic
								.setArtist(c
										.getString(DBMusicPlaylist.ColumnName.COL_ARTIST
												.ordinal()));
						playListMusic
								.setGenre(c
										.getString(DBMusicPlaylist.ColumnName.COL_GENRE
												.ordinal()));
						playListMusic
								.setTrackNo(c
										.getString(DBMusicPlaylist.ColumnName.COL_TRACK_NUMBER
												.ordinal()));
						playListMusic
								.setYear(c
										.getString(DBMusicPlaylist.ColumnName.COL_YEAR
												.ordinal()));
						playListMusic
								.setComposer(c
										.getString(DBMusicPlaylist.ColumnName.COL_COMPOSER
												.ordinal()));
						playListMusic
								.setDiscNumber(c
										.getString(DBMusicPlaylist.ColumnName.COL_DISC_NUMBER
												.ordinal()));
						playListMusic
								.setDuration(c
										.getLong(DBMusicPlaylist.ColumnName.COL_DURATION
												.ordinal()));
						playListMusic
								.setLocation(c
										.getString(DBMusicPlaylist.ColumnName.COL_LOCATION
												.ordinal()));
						playListMusic
								.setUrl(c
										.getString(DBMusicPlaylist.ColumnName.COL_URL
												.ordinal()));
						playListMusic
								.setAlbumUrl(c
										.getString(DBMusicPlaylist.ColumnName.COL_ALBUMURL
												.ordinal()));
						playListMusic
								.setDateTaken(c
										.getString(DBMusicPlaylist.ColumnName.COL_DATE
												.ordinal()));
						playListMusic
								.setDeviceUuid(c
										.getString(DBMusicPlaylist.ColumnName.COL_DEVICE_ID
												.ordinal()));
						playListMusic
								.setFileSize(c
										.getLong(DBMusicPlaylist.ColumnName.COL_FILESIZE
												.ordinal()));
						playListMusic
								.setAlbumUrl(c
										.getString(DBMusicPlaylist.ColumnName.COL_ALBUMURL
												.ordinal()));
						playListMusic
								.setProtocolName(c
										.getString(DBMusicPlaylist.ColumnName.COL_PROTOCOLNAME
												.ordinal()));

						notSortPlayListMusics[index] = playListMusic;

						notSortPrevItemIDs[index] = c
								.getLong(DBMusicPlaylist.ColumnName.COL_PREVITEMID
										.ordinal());
					} else {
						playListMusic
								.setDbId(c
										.getLong(DBMusicPlaylist.ColumnName_223.COL_ID
												.ordinal()));
						playListMusic
								.setGUID(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_GUID
												.ordinal()));
						playListMusic
								.setDescription(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_DESCRIPTION
												.ordinal()));
						playListMusic
								.setSource(c
										.getInt(DBMusicPlaylist.ColumnName_223.COL_SOURCE
												.ordinal()));
						playListMusic
								.setSourceDMSId(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_SOURCEDMSID
												.ordinal()));
						playListMusic
								.setParentContainerId(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_PARENTCONTAINERID
												.ordinal()));
						playListMusic
								.setTitle(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_TITLE
												.ordinal()));
						playListMusic
								.setAlbum(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_ALBUM_NAME
												.ordinal()));
						playListMusic
								.setArtist(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_ARTIST
												.ordinal()));
						playListMusic
								.setGenre(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_GENRE
												.ordinal()));
						playListMusic
								.setDuration(c
										.getLong(DBMusicPlaylist.ColumnName_223.COL_DURATION
												.ordinal()));
						playListMusic
								.setLocation(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_LOCATION
												.ordinal()));
						playListMusic
								.setUrl(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_URL
												.ordinal()));
						playListMusic
								.setAlbumUrl(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_ALBUMURL
												.ordinal()));
						playListMusic
								.setDateTaken(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_DATE
												.ordinal()));
						playListMusic
								.setDeviceUuid(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_DEVICE_ID
												.ordinal()));
						playListMusic
								.setFileSize(c
										.getLong(DBMusicPlaylist.ColumnName_223.COL_FILESIZE
												.ordinal()));
						playListMusic
								.setAlbumUrl(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_ALBUMURL
												.ordinal()));
						playListMusic
								.setProtocolName(c
										.getString(DBMusicPlaylist.ColumnName_223.COL_PROTOCOLNAME
												.ordinal()));

						notSortPlayListMusics[index] = playListMusic;

						notSortPrevItemIDs[index] = c
								.getLong(DBMusicPlaylist.ColumnName_223.COL_PREVITEMID
										.ordinal());
					}
					index++;

				} while (c.moveToNext() && index < totalAvailable);

				// Follow the prevItemId chain of each playlist, starting from
				// the playlist id itself.
				long indexPrevItemID = 0;
				boolean isPlayListEnd = false;
				// index is not reset per playlist, so each chain is appended after the previous
				// one in playListMusics.
				index = 0;
				for (long playListId : playlistIds) {
					Log.d(TAG, "Start sort playList " + playListId
							+ " , unsort item size =" + playlistIds.length);
					// Example for playlist 10 with rows A (_id 11, prev 10) and B (_id 12, prev
					// 11): the scans pick A, then B, then find no prev equal to 12 and end this
					// playlist with index advanced by 2.
					indexPrevItemID = playListId;
					isPlayListEnd = false;
					// Also stops without the end flag once every slot is filled.
					while (index < totalAvailable) {
						// Each chain step is a full linear scan, so ordering n rows takes up to
						// about n² comparisons.
						for (int i = 0; i < totalAvailable; i++) {

							if (notSortPrevItemIDs[i] == indexPrevItemID) {
								playListMusics[index] = notSortPlayListMusics[i];
								indexPrevItemID = notSortPlayListMusics[i]
										.getDbId();
								index++;
								break;
							} else if (i == totalAvailable - 1) {
								// Reached only when no row of the scan matched, since a match
								// breaks out first, including a match at the last index.
								isPlayListEnd = true;
							}
						}
						// check playList end indicator
						if (isPlayListEnd) {
							Log.d(TAG, "End sort playList " + playListId
									+ " ,current size = " + index);
							break;
						}
					}
				}
				Log.d(TAG, "Sort complete currentIndex = " + index);
			} else {
				Log.e(TAG, "Music cursor null or empty.");
			}
			return playListMusics;

		} catch (Exception e) {
			e.printStackTrace();
			// Null here, unlike the empty array returned for a null or empty cursor.
			return null;
		} finally {
			closeCursor(c);
		}
	}

	/**
	 * Builds a PlayList from the header row whose _id is playlistId, with its songs set to null.
	 * Returns null when no such row exists or reading throws, for example when _date does not
	 * parse as a long.
	 */
	public PlayList getPlaylist(long playlistId) {
		PlayList playList = null;
		Cursor c = null;
		try {
			Log.d(TAG, "getPlaylist from database playlistId =" + playlistId);
			mCR = mParentContext.getContentResolver();

			c = mCR.query(
					DBMusicPlaylist.CONTENT_URI,
					DBMusicPlaylist.getProjection(mParentContext),
					"_is_playlist = ? AND _id = ? ",
					new String[] { String.valueOf(true),
							String.valueOf(playlistId) }, null);
			if (c != null && c.moveToFirst()) {
				playList = new PlayList(mParentContext, "INVALID_UID");
				playList.SavedDBId = playlistId;
				playList.SavedXMLFileName = c
						.getString(DBMusicPlaylist.ColumnName.COL_URL.ordinal());
				playList.LastModify = Long
						.parseLong(c.getString(DBMusicPlaylist.ColumnName.COL_DATE
								.ordinal()));
				playList.Ver = c
						.getString(DBMusicPlaylist.ColumnName.COL_PLAYLIST_VER
								.ordinal());
				playList.Name = c
						.getString(DBMusicPlaylist.ColumnName.COL_PLAYLISTNAME
								.ordinal());
				playList.Source = c
						.getInt(DBMusicPlaylist.ColumnName.COL_SOURCE.ordinal());
				playList.Count = c
						.getString(DBMusicPlaylist.ColumnName.COL_PLAYLIST_COUNT
								.ordinal());
				playList.SetSongs(null);
			} else {
				Log.e(TAG, "PlayList cursor null or empty");
			}
		} catch (Exception e) {
			e.printStackTrace();
			playList = null;
		} finally {
			closeCursor(c);
		}
		return playList;
	}

	/**
	 * Updates the name and _date of the header row with _id playlistId; a null listName is stored
	 * as an empty string. Returns false when no row matched or the update threw.
	 */
	public boolean setPlaylistInfo(long playlistId, String listName,
			long dateTaken) {

		boolean bResult = true;

		if (null == listName) {
			listName = new String("");
		}

		mCR = mParentContext.getContentResolver();
		int nRows = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("_playlist_name", listName);
			values.put("_date", String.valueOf(dateTaken));

			nRows = mCR.update(DBMusicPlaylist.CONTENT_URI, values,
					"_id = ? AND _is_playlist = ? ",
					new String[] { String.valueOf(playlistId),
							String.valueOf(true) });

			if (nRows <= 0) {
				Log.e(TAG, "Failed to update data");
				bResult = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Reads a subset of one item row into MusicInfo, always through the ColumnName layout whatever
	 * InnerUtil.isMusicBeyond2_3 returns; returns null when the row is missing or reading throws.
	 */
	public MusicInfo getPlMusicInfo(long musicId) {
		Cursor c = null;
		MusicInfo musicInfo = null;

		mCR = mParentContext.getContentResolver();
		try {
			c = mCR.query(
					DBMusicPlaylist.CONTENT_URI,
					DBMusicPlaylist.getProjection(mParentContext),
					"_id = ? AND _is_playlist = ? ",
					new String[] { String.valueOf(musicId),
							String.valueOf(false) }, null);

			if (c != null && c.moveToFirst()) {
				musicInfo = new MusicInfo();
				musicInfo.setMusicId(c
						.getLong(DBMusicPlaylist.ColumnName.COL_ID.ordinal()));
				musicInfo.setName(c
						.getString(DBMusicPlaylist.ColumnName.COL_TITLE
								.ordinal()));
				musicInfo
						.setUrl(c.getString(DBMusicPlaylist.ColumnName.COL_URL
								.ordinal()));
				musicInfo.setDescription(c
						.getString(DBMusicPlaylist.ColumnName.COL_DESCRIPTION
								.ordinal()));
				musicInfo.setDuration(c
						.getLong(DBMusicPlaylist.ColumnName.COL_DURATION
								.ordinal()));
				musicInfo
						.setFileSize(c
								.getLong(DBMusicPlaylist.ColumnName.COL_FILESIZE
										.ordinal()));
			} else {
				Log.e(TAG, "cursor null or empty");
			}
		} catch (Exception e) {
			e.printStackTrace();
			musicInfo = null;
		} finally {
			closeCursor(c);
		}
		return musicInfo;
	}

	// Returns the id of the playlist's music with the lowest id, or -1
	public long getPlFstMusic(long plId) {
		// Non-positive ids return -1 without a query. Order is by _id, not by the _previtemid
		// chain, so after moveMusicInPlaylist the result may differ from the first item
		// getPlaylistMusic(long[]) returns.
		long musicId = -1;
		if (plId <= 0)
			return musicId;

		Cursor c = null;
		mCR = mParentContext.getContentResolver();
		try {

			c = mCR.query(
					DBMusicPlaylist.CONTENT_URI,
					DBMusicPlaylist.getProjection(mParentContext),
					"_playlist_id = ? AND _is_playlist = ? ",
					new String[] { String.valueOf(plId),
							String.valueOf(false) }, "_id ASC");

			if (c != null && c.moveToFirst()) {
				musicId = c.getLong(DBMusicPlaylist.ColumnName.COL_ID.ordinal());
			} else {
				Log.e(TAG, "cursor null or empty");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return musicId;
	}

	/**
	 * Deletes the header row with _id listId, then every item row whose _playlist_id is listId,
	 * and returns the total rows deleted. Non-positive ids throw IllegalArgumentException;
	 * resolver exceptions are not caught.
	 */
	public int deletePlaylist(long listId) {
		if (listId <= 0)
			throw new IllegalArgumentException(
					"Invalid argument listId %d" + listId);
		int deletedCount = 0;
		mCR = mParentContext.getContentResolver();
		deletedCount += mCR.delete(
				DBMusicPlaylist.CONTENT_URI,
				"_id = ? AND _is_playlist = ? ",
				new String[] { String.valueOf(listId), String.valueOf(true) });
		deletedCount += mCR.delete(DBMusicPlaylist.CONTENT_URI,
				"_playlist_id = ? AND _is_playlist = ? ",
				new String[] { String.valueOf(listId), String.valueOf(false) });
		return deletedCount;
	}

	/**
	 * Removes the given items from listId one at a time by their db ids and returns the number of
	 * rows deleted. null throws IllegalArgumentException and an empty array returns 0; ids not
	 * found in this playlist are logged and skipped. Resolver exceptions are not caught.
	 */
	public int deleteMusicFromPlaylist(long listId, DlnaAudio[] deleteMusics) {
		Log.d(TAG, "deleteMusicFromPlaylist " + listId);
		int deletedCount = 0;
		if (deleteMusics == null)
			throw new IllegalArgumentException("Invalid argument musicIds = null");
		if (deleteMusics.length == 0) {
			return deletedCount;
		}

		int deleteMediaLen = deleteMusics.length;
		mCR = mParentContext.getContentResolver();

		for (int i = 0; i < deleteMediaLen; i++) {
			long deleteItemID = deleteMusics[i].getDbId();
			Log.d(TAG, "Delete item id = " + deleteItemID);

			/*
			 * Before deleting an item, the item that follows it is relinked
			 * to the deleted item's prevItemID so the chain stays intact.
			 */

			Cursor c = mCR.query(
					DBMusicPlaylist.CONTENT_URI,
					DBMusicPlaylist.getProjection(mParentContext),
					"_playlist_id = ? AND _is_playlist = ? AND _id = ? ",
					new String[] { String.valueOf(listId),
							String.valueOf(false),
							String.valueOf(deleteItemID) }, null);

			if (c != null && c.moveToFirst()) {
				long prevItemID = c
						.getLong(DBMusicPlaylist.ColumnName.COL_PREVITEMID
								.ordinal());
				ContentValues values = new ContentValues();
				values.put("_previtemid", prevItemID);

				// Example: chain P, A, B, C with B deleted (its prev is A): C's _previtemid
				// changes from B to A, then B is removed. Each item reads the current table, so
				// deleting A and B in one call leaves C pointing at P.
				int nRows = mCR.update(
						DBMusicPlaylist.CONTENT_URI,
						values,
						"_playlist_id = ? AND _is_playlist = ? AND _previtemid = ? ",
						new String[] { String.valueOf(listId),
								String.valueOf(false),
								String.valueOf(deleteItemID) });
				Log.d(TAG, "Update the item behind the deleted item, count = "
						+ nRows + ", Set PREVITEMID from " + deleteItemID
						+ " to " + prevItemID);
				deletedCount += mCR.delete(
						DBMusicPlaylist.CONTENT_URI,
						"_playlist_id = ? AND _is_playlist = ? AND _id = ? ",
						new String[] { String.valueOf(listId),
								String.valueOf(false),
								String.valueOf(deleteItemID) });
			} else {
				Log.e(TAG, "The deleted music's cursor is null or empty");
			}
			closeCursor(c);

		}
		return deletedCount;
	}

	/**
	 * Moves originalItemId so it follows newPositionItemId in the chain, using three updates whose
	 * order matters. Example with P, A, B, C, D, moving B after C: B's prev is A; first C (prev B)
	 * is set to A, then D (prev C) is set to B, last B is set to C, giving P, A, C, B, D. Passing
	 * the playlist id as newPositionItemId puts the item first, since the head's prev is the
	 * playlist id. When the item is not in the playlist only a log line results.
	 */
	public void moveMusicInPlaylist(long listId, long originalItemId,
			long newPositionItemId) {

		mCR = mParentContext.getContentResolver();

		Cursor c = mCR.query(
				DBMusicPlaylist.CONTENT_URI,
				DBMusicPlaylist.getProjection(mParentContext),
				"_playlist_id = ? AND _is_playlist = ? AND _id = ? ",
				new String[] { String.valueOf(listId), String.valueOf(false),
						String.valueOf(originalItemId) }, null);

		if (c != null && c.moveToFirst()) {
			// get prevItemID of the moved item
			long originalPrevItemID = c
					.getLong(DBMusicPlaylist.ColumnName.COL_PREVITEMID.ordinal());
			int nRows = 0;

			ContentValues values = new ContentValues();
			values.put("_previtemid", originalPrevItemID);
			// Must come before the next update: if rows pointing at newPositionItemId were first
			// relinked to originalItemId, this update would then pull them to originalPrevItemID
			// as well.
			nRows = mCR.update(
					DBMusicPlaylist.CONTENT_URI,
					values,
					"_playlist_id = ? AND _is_playlist = ? AND _previtemid = ? ",
					new String[] { String.valueOf(listId),
							String.valueOf(false),
							String.valueOf(originalItemId) });

			Log.d(TAG, "Update the item behind the original position, count = "
					+ nRows + ", Set PREVITEMID from " + originalItemId
					+ " to " + originalPrevItemID);

			values = new ContentValues();
			values.put("_previtemid", originalItemId);
			// Normally only the row after newPositionItemId matches, since the moved item still
			// points at its old predecessor; when newPositionItemId is that old predecessor, the
			// moved item matches too and the next update sets it back.
			nRows = mCR.update(
					DBMusicPlaylist.CONTENT_URI,
					values,
					"_playlist_id = ? AND _is_playlist = ? AND _previtemid = ? ",
					new String[] { String.valueOf(listId),
							String.valueOf(false),
							String.valueOf(newPositionItemId) });

			Log.d(TAG, "Update the item behind the new position, count = "
					+ nRows + ", Set PREVITEMID from " + newPositionItemId
					+ " to " + originalItemId);

			values = new ContentValues();
			values.put("_previtemid", newPositionItemId);
			nRows = mCR.update(
					DBMusicPlaylist.CONTENT_URI,
					values,
					"_playlist_id = ? AND _is_playlist = ? AND _id = ? ",
					new String[] { String.valueOf(listId),
							String.valueOf(false),
							String.valueOf(originalItemId) });

			Log.d(TAG, "Update the moved item, count = " + nRows
					+ ", Set PREVITEMID from " + originalPrevItemID + " to "
					+ newPositionItemId);
		} else {
			Log.e(TAG, "The moved music's cursor is null or empty");
		}
	}

}

/*
 * Fills a caller-supplied PlayList and its DlnaAudio songs from playlist XML read by a SAX parser.
 * startElement opens the PlayList or PlayListItem scope, starts a new song with empty defaults,
 * and records every other element name as the current tag and as seen in its scope. characters
 * collects that tag's text. endElement stores the text in a field chosen by scope and tag. On
 * closing a scope, it checks that the required tags appeared, then appends the song or sets
 * inError. Once inError is set, every callback stops working, and endDocument throws.
 */
package com.galdador.aop.cache.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlayListParser extends DefaultHandler {
	public static final String TAG = "PlayListParser";
	private PlayList mCurrentPlayList = null;
	private DlnaAudio mCurrentSong = null;

	/**
	 * Scope flags: a child tag maps to a playlist field when only inPlayList is true, and to a
	 * song field when both are true.
	 */
	private boolean inPlayList = false;
	private boolean inPlayListItem = false;
	/**
	 * Set when a required tag is missing, and never cleared, so the rest of the document is
	 * ignored.
	 */
	private boolean inError = false;

	/**
	 * Name of the open child element, or null between elements, so characters only keeps text
	 * inside a child tag.
	 */
	private String currentTag = null;
	private String currentValue = "";

	/**
	 * Used as sets of tag names seen in the current scope; key and value are the same string.
	 */
	private HashMap<String, String> parsedPlayListTag = new HashMap<String, String>();
	private HashMap<String, String> parsedPlayListItemTag = new HashMap<String, String>();
	/**
	 * Every one of these seven tags must appear inside PlayList, or the parse fails.
	 */
	private final String[] PlayListColumns = {
		"Ver",
		"ID",
		"Name",
		"SystemPreserved",
		"Source",
		"MediaType",
		"Count"
	};
	/**
	 * Tags checked on each PlayListItem; the four in mPlayListItemOptionalColumns may be missing,
	 * so an item needs the other 17.
	 */
	private final String[] PlayListItemColumns = {
		"ID",
		"ContentID",
		"ContentSource",
		"ContentSourceUDN",
		"Source",
		"TrackNumber",
		"Title",
		"Album",
		"AlbumArtist",
		"Artist",
		"Genre",
		"Year",
		"Composer",
		"DiscNumber",
		"Duration",
		"Location",
		"URL",
		"ThumbnailUri",
		"Date",
		"DeviceID",
		"Size"
	};

	private final String[] mPlayListItemOptionalColumns = {
		"AlbumArtist",
		"Year",
		"Composer",
		"DiscNumber",
	};

	/**
	 * The given playlist is filled in place; a failed parse only drops this parser's reference to
	 * it.
	 */
	public PlayListParser(PlayList pl) {
		mCurrentPlayList = pl;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ( inError ) {
			return;
		}

		if ( localName.equals("PlayList") ) {
			inPlayList = true;
			parsedPlayListTag.clear();
			// A fresh list replaces any songs already held, so a second PlayList element starts
			// the song list over.
			mCurrentPlayList.SetSongs(new ArrayList<DlnaAudio>());
		}
		else if ( localName.equals("PlayListItem") ) {
			inPlayListItem = true;
			parsedPlayListItemTag.clear();
			// Defaults of empty string or zero, so a song missing an optional tag still has no
			// null fields.
			mCurrentSong = new DlnaAudio();
			mCurrentSong.setDescription("");
			mCurrentSong.setGUID("");
			mCurrentSong.setSource(0);
			mCurrentSong.setSourceDMSId("");
			mCurrentSong.setParentContainerId("");
			mCurrentSong.setTrackNo("");
			mCurrentSong.setTitle("");
			mCurrentSong.setAlbum("");
			mCurrentSong.setAlbumArtist("");
			mCurrentSong.setArtist("");
			mCurrentSong.setGenre("");
			mCurrentSong.setYear("");
			mCurrentSong.setComposer("");
			mCurrentSong.setDiscNumber("");
			mCurrentSong.setDuration(0);
			mCurrentSong.setLocation("");
			mCurrentSong.setUrl("");
			mCurrentSong.setAlbumUrl("");
			mCurrentSong.setDateTaken("");
			mCurrentSong.setDeviceUuid("");
			mCurrentSong.setFileSize(0);
		}
		else {
			// Any other element becomes the current tag; outside PlayList it is neither recorded
			// nor stored.
			currentTag = localName;
			if ( inPlayList && !inPlayListItem ) {
				parsedPlayListTag.put(currentTag, currentTag);
			}
			else if ( inPlayList && inPlayListItem ) {
				parsedPlayListItemTag.put(currentTag, currentTag);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if ( inError ) {
			return;
		}

		try {
			// Empty text is skipped, so the field keeps its default, but the tag still counts as
			// present: <Title/> passes the check and leaves the title as "".
			if ( currentValue.length() > 0 ) {

				if ( inPlayList && !inPlayListItem ) {
					if ( currentTag.equals("Ver") )
						mCurrentPlayList.Ver = currentValue;
					else if ( currentTag.equals("ID") )
						mCurrentPlayList.SavedXMLFileName = InnerUtil.includeTrailingString(currentValue, ".xml");
					else if ( currentTag.equals("Name") )
						mCurrentPlayList.Name = currentValue;
					else if ( currentTag.equals("SystemPreserved") )
						mCurrentPlayList.SystemPreserved = currentValue;
					else if ( currentTag.equals("Source") )
						mCurrentPlayList.Source = Integer.parseInt(currentValue);
					else if ( currentTag.equals("MediaType") )
						mCurrentPlayList.MediaType = currentValue;
					else if ( currentTag.equals("Count") )
						mCurrentPlayList.Count = currentValue;
				}
				else if ( inPlayList && inPlayListItem ) {
					// Some item tags fill differently named fields: ID goes to the description,
					// ContentSource to the numeric source, and Source to the parent container id.
					if ( currentTag.equals("ID") )
						mCurrentSong.setDescription(currentValue);
					else if ( currentTag.equals("ContentID") )
						mCurrentSong.setGUID(currentValue);
					else if ( currentTag.equals("ContentSource") )
						mCurrentSong.setSource(Integer.parseInt(currentValue));
					else if ( currentTag.equals("ContentSourceUDN") )
						mCurrentSong.setSourceDMSId(currentValue);
					else if ( currentTag.equals("Source") )
						mCurrentSong.setParentContainerId(currentValue);
					else if ( currentTag.equals("TrackNumber") )
						mCurrentSong.setTrackNo(currentValue);
					else if ( currentTag.equals("Title") )
						mCurrentSong.setTitle(currentValue);
					else if ( currentTag.equals("Album") )
						mCurrentSong.setAlbum(currentValue);
					else if ( currentTag.equals("AlbumArtist") )
						mCurrentSong.setAlbumArtist(currentValue);
					else if ( currentTag.equals("Artist") )
						mCurrentSong.setArtist(currentValue);
					else if ( currentTag.equals("Genre") )
						mCurrentSong.setGenre(currentValue);
					else if ( currentTag.equals("Year") )
						mCurrentSong.setYear(currentValue);
					else if ( currentTag.equals("Composer") )
						mCurrentSong.setComposer(currentValue);
					else if ( currentTag.equals("DiscNumber") )
						mCurrentSong.setDiscNumber(currentValue);
					else if ( currentTag.equals("Duration") )
						mCurrentSong.setDuration(Long.parseLong(currentValue));
					else if ( currentTag.equals("Location") )
						mCurrentSong.setLocation(currentValue);
					else if ( currentTag.equals("URL") )
						mCurrentSong.setUrl(currentValue);
					else if ( currentTag.equals("ThumbnailUri") )
						mCurrentSong.setAlbumUrl(currentValue);
					else if ( currentTag.equals("Date") )
						mCurrentSong.setDateTaken(currentValue);
					else if ( currentTag.equals("DeviceID") )
						mCurrentSong.setDeviceUuid(currentValue);
					else if ( currentTag.equals("Size") )
						mCurrentSong.setFileSize(Long.parseLong(currentValue));
				}
			}
		}
		catch (Exception e) {
			// A bad number, such as Duration "abc", is logged here; the field keeps its default of
			// 0, the tag still counts as present, and parsing goes on.
			Log.e(TAG, "Parse value from XML error, currentTag = " + currentTag + ", currentValue = " + currentValue);
			e.printStackTrace();
		}


		if (localName.equals("PlayList")) {
			inPlayList = false;
			// Runs after the last child's value is stored, because the required tags were recorded
			// as each child opened.
			if ( checkPlayListComplete() ) {
				Log.d(TAG, "checkPlayListComplete() = true, Playlist name = " + mCurrentPlayList.Name);
			}
			else {
				Log.e(TAG, "checkPlayListComplete() = false, Set inError = true." );
				inError = true;
			}
		}
		else if (localName.equals("PlayListItem")) {
			inPlayListItem = false;

			// Only a complete item is added; an incomplete one stops all further parsing instead
			// of being skipped.
			if ( checkPlayListItemComplete() && mCurrentPlayList != null ) {
				mCurrentPlayList.GetSongs().add(mCurrentSong);
			}
			else {
				Log.e(TAG, "checkPlayListItamComplete() = false, Set inError = true." );
				inError = true;
			}
		}

		// Clearing these means whitespace between elements is not collected and cannot leak into
		// the next tag's value.
		currentTag = null;
		currentValue = "";
	}

	@Override
	public void endDocument() throws SAXException {
		if ( !inError ) {
			Log.d(TAG, "endDocument() mCurrentPlayList name = " + mCurrentPlayList.Name + ",size = " + mCurrentPlayList.GetSongs().size()  + ", id = " + mCurrentPlayList.ID);
		}
		else {
			Log.e(TAG, "endDocument() inError = true , Set mCurrentPlayList = null");
			// The caller's playlist may be half filled, so the parse fails with an exception; a
			// document that never closes PlayList also yields a null result.
			mCurrentPlayList = null;
			throw new SAXException("PlayList document is incomplete");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if ( !inError ) {
			if ( currentTag != null ) {
				// SAX may deliver one text node in several calls, so the pieces are appended
				// rather than replaced.
				currentValue += new String(ch,start,length);
			}
		}
	}


	/*
	 * check necessary tags exist or not, if one of them is missing, return false
	 */
	private boolean checkPlayListComplete() {
		boolean ret = false;

		// Returns false at the first missing tag, in array order, and logs only that tag.
		for ( String needTag : PlayListColumns ) {
			if ( parsedPlayListTag.containsKey(needTag) ) {
				continue;
			}
			else {
				Log.e(TAG, "checkPlayListComplete fail , missing necessary TAG : " + needTag);
				return ret;
			}
		}

		ret = true;
		return ret;
	}

	/*
	 * check necessary tags exist or not, if one of them is missing, return false
	 */
	private boolean checkPlayListItemComplete() {
		boolean ret = false;
		for ( String needTag : PlayListItemColumns ) {
			// Optional tags are skipped whether or not they were seen, so the log line appears for
			// all four on every item.
			if (isItemTagOptional(needTag))
			{
				Log.i(TAG, "checkPlayListItemComplete(): miss optional TAG: " + needTag);
				continue;
			}
			else if ( parsedPlayListItemTag.containsKey(needTag) ) {
				continue;
			}
			else {
				Log.e(TAG, "checkPlayListItemComplete fail , missing necessary TAG : " + needTag);
				return ret;
			}
		}

		ret = true;
		return ret;
	}

	private boolean isItemTagOptional(String tag) {
		boolean isOptional = false;

		// Linear scan of the four optional names; a null entry would just be passed over.
		for (String optional : mPlayListItemOptionalColumns) {
			if (optional != null && optional.equals(tag)) {
				isOptional = true;
				break;
			}
		}

		return isOptional;
	}

}

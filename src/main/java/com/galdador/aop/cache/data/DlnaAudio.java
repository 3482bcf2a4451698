/*
 * Plain mutable record with a getter and setter for each field and no constructor arguments, so
 * every field starts as null or zero and stays so until set. Setters store values as given, with
 * no null, range or format checks. Nothing links fields to each other, so keeping the row id,
 * server ids and URLs consistent is up to the code that fills them.
 */
package com.galdador.aop.cache.data;

/**
 * One audio item of a playlist, served by a DLNA media server: its row id in the music provider,
 * the server's content and container ids, the track's tags, and where and how to fetch it.
 */
public class DlnaAudio {
    /**
     * Row id in the music provider; a primitive long, so 0 means not yet set rather than null.
     */
    private long mDbId;
    private String mGUID;
    private String mDescription;
    /**
     * An int code whose values this class neither defines nor checks.
     */
    private int mSource;
    private String mSourceDMSId;
    private String mParentContainerId;
    /**
     * Track number, year and disc number are kept as text like the other tags, so a caller needing
     * numbers must parse them and handle blanks.
     */
    private String mTrackNo;
    private String mTitle;
    private String mAlbum;
    private String mAlbumArtist;
    private String mArtist;
    private String mGenre;
    private String mYear;
    private String mComposer;
    private String mDiscNumber;
    /**
     * Duration and file size are primitive longs defaulting to 0; no unit is fixed here.
     */
    private long mDuration;
    private String mLocation;
    /**
     * Item URL and album-art URL are separate fields; setting one does not affect the other.
     */
    private String mUrl;
    private String mAlbumUrl;
    private String mDateTaken;
    /**
     * Kept apart from the server id fields; the class does not relate the two.
     */
    private String mDeviceUuid;
    private long mFileSize;
    /**
     * Protocol name stored as given, with no validation against known protocols.
     */
    private String mProtocolName;

    public long getDbId() {
        return mDbId;
    }

    public void setDbId(long value) {
        mDbId = value;
    }

    /**
     * Getters return the stored reference directly, so a caller sees null for any String field
     * never set.
     */
    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String value) {
        mGUID = value;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String value) {
        mDescription = value;
    }

    public int getSource() {
        return mSource;
    }

    public void setSource(int value) {
        mSource = value;
    }

    public String getSourceDMSId() {
        return mSourceDMSId;
    }

    public void setSourceDMSId(String value) {
        mSourceDMSId = value;
    }

    public String getParentContainerId() {
        return mParentContainerId;
    }

    public void setParentContainerId(String value) {
        mParentContainerId = value;
    }

    public String getTrackNo() {
        return mTrackNo;
    }

    public void setTrackNo(String value) {
        mTrackNo = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String value) {
        mTitle = value;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String value) {
        mAlbum = value;
    }

    public String getAlbumArtist() {
        return mAlbumArtist;
    }

    public void setAlbumArtist(String value) {
        mAlbumArtist = value;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String value) {
        mArtist = value;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String value) {
        mGenre = value;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String value) {
        mYear = value;
    }

    public String getComposer() {
        return mComposer;
    }

    public void setComposer(String value) {
        mComposer = value;
    }

    public String getDiscNumber() {
        return mDiscNumber;
    }

    public void setDiscNumber(String value) {
        mDiscNumber = value;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long value) {
        mDuration = value;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String value) {
        mLocation = value;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String value) {
        mUrl = value;
    }

    public String getAlbumUrl() {
        return mAlbumUrl;
    }

    public void setAlbumUrl(String value) {
        mAlbumUrl = value;
    }

    public String getDateTaken() {
        return mDateTaken;
    }

    public void setDateTaken(String value) {
        mDateTaken = value;
    }

    public String getDeviceUuid() {
        return mDeviceUuid;
    }

    public void setDeviceUuid(String value) {
        mDeviceUuid = value;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long value) {
        mFileSize = value;
    }

    public String getProtocolName() {
        return mProtocolName;
    }

    public void setProtocolName(String value) {
        mProtocolName = value;
    }
}

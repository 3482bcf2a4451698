/*
 * Write-only holder: it has setters but no getters, so values set while reading a row stay inside
 * the object; each setter stores its argument unchanged.
 */
package com.galdador.aop.cache.data;

/**
 * A playlist song as DBManager reads it back by its row id.
 */
public class MusicInfo {
    private long mMusicId;
    private String mName;
    private String mUrl;
    private String mDescription;
    /**
     * Duration and file size are primitive longs and stay 0 when unset.
     */
    private long mDuration;
    private long mFileSize;

    public void setMusicId(long value) {
        mMusicId = value;
    }

    public void setName(String value) {
        mName = value;
    }

    public void setUrl(String value) {
        mUrl = value;
    }

    public void setDescription(String value) {
        mDescription = value;
    }

    public void setDuration(long value) {
        mDuration = value;
    }

    public void setFileSize(long value) {
        mFileSize = value;
    }
}

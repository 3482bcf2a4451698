package com.galdador.aop.serviceclient;

import android.webkit.MimeTypeMap;
import com.galdador.aop.debug.L;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CcdiClientCore {

    /**
     * Returns false on any error, so a failed query looks the same as the setting being off.
     */
    protected boolean isPicstreamIndexSyncdownEnabled() {
        boolean result = false;
        try {
            CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder().setUserId(getUserId())
                    .setGetIsPicstreamIndexSyncdownEnabled(true).build();
            CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);
            if (errCode < 0) {
                L.e("CcdiClientCore", "isPicstreamIndexSyncdownEnabled() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
                result = response.getIsPicstreamIndexSyncdownEnabled();
            }
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "isPicstreamIndexSyncdownEnabled() AppLayerException, e = " + e);
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "isPicstreamIndexSyncdownEnabled() ProtoRpcException, e = " + e);
        }

        return result;
    }

    /**
     * Returns the enable error reported in the response, the app status on an AppLayerException,
     * or -100 on a transport failure. The int returned by UpdateSyncSettings is ignored, and only
     * the response field counts.
     */
    protected int updatePicstreamIndexSyncdown(boolean enable) {
        int enableCameraRollErr;
        try {
            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId()).setEnableIndexSyncdown(enable).build();
            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            enableCameraRollErr = response.getEnableCameraRollErr();
        } catch (AppLayerException e) {
            enableCameraRollErr = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "setPicstreamIndexSyncdown", e);
            enableCameraRollErr = -100;
        }

        return enableCameraRollErr;

    }

    /**
     * Does nothing and always returns -1.
     */
    @Deprecated
    protected int updatePicStreamGlobalDeleteState(boolean enable) {
        return -1;
    }

    /**
     * A null target clears the destination directory field instead of setting it, so the migration
     * request goes out with no destination. The result stays -100 when either exception is caught.
     */
    protected int changeMmSyncLocation(String to, boolean enableThumbSync) {
        int result = -100;
        try {
            L.i("CcdiClientCore", "changeMmSyncLocation() to = " + to + ", enableThumbSync = " + enableThumbSync);
            CcdiRpc.MediaMetadataThumbMigrate thumbMigr;
            if (to == null) {
                thumbMigr = CcdiRpc.MediaMetadataThumbMigrate.newBuilder().clearMmDestDir().build();
            } else {
                thumbMigr = CcdiRpc.MediaMetadataThumbMigrate.newBuilder().setMmDestDir(to).build();
            }

            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId()).setMigrateMmThumbDownloadPath(thumbMigr)
                    .setEnableMmThumbSync(enableThumbSync).build();
            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            result = response.getMigrateMmThumbDownloadPathErr();

        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "changeMmSyncLocation AppLayerException:", e);
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "changeMmSyncLocation ProtoRpcException:", e);
        }
        return result;
    }

    /**
     * The result is read from the thumbnail-path migration error field even though this request
     * only toggles thumbnail sync.
     */
    protected int updateMmThumbSyncState(boolean enable) {
        int result = -100;
        try {
            L.i("CcdiClientCore", "updateMmThumbSyncState() enable = " + enable);
            CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId()).setEnableMmThumbSync(enable).build();
            CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
            CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
            result = response.getMigrateMmThumbDownloadPathErr();

        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "changeMmSyncLocation AppLayerException:", e);
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "changeMmSyncLocation ProtoRpcException:", e);
        }
        return result;
    }

    /**
     * Defaults to true, so any error reports thumbnail sync as enabled. The query asks only for
     * the cached value and sends no user id.
     */
    protected boolean isMmThumbSyncEnabled() {
        boolean result = true;
        try {
            CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder().setGetMmThumbSyncEnabled(true)
                    .setOnlyUseCache(true).build();

            CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);
            if (errCode < 0) {
                L.e("CcdiClientCore", "isMmThumbSyncEnabled() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
                result = response.getMmThumbSyncEnabled();
            }
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "isMmThumbSyncEnabled() AppLayerException, e = " + e);
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "isMmThumbSyncEnabled() ProtoRpcException, e = " + e);
        }
        return result;
    }

    /**
     * Returns null on error. On success the value is whatever the response holds for the path,
     * which the caller should check before use.
     */
    protected String getMmThumbDownloadPath() {
        String path = null;
        try {
            CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder().setGetMmThumbDownloadPath(true)
                    .setOnlyUseCache(true).build();
            CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);
            if (errCode < 0) {
                L.e("CcdiClientCore", "getMmThumbDownloadPath() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
                path = response.getMmThumbDownloadPath();
            }
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "getMmThumbDownloadPath() AppLayerException, e = " + e);
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getMmThumbDownloadPath() ProtoRpcException, e = " + e);
        }

        return path;
    }

    /**
     * Returns the RPC error code: 0 on success, the app status from an AppLayerException, or -100
     * on a transport failure or when the call never ran. Rows are appended to metadataList and
     * never cleared, so a caller reusing the list gets the new rows after the old ones.
     */
    protected int getMetaData(long cloudDeviceId, String selection, String sort, int contentType,
            ArrayList<HashMap<String, String>> metadataList) {

        int errCode = -100;
        try {
            CcdiRpc.MCAQueryMetadataObjectsInput request = CcdiRpc.MCAQueryMetadataObjectsInput.newBuilder()
                    .setCloudDeviceId(cloudDeviceId).setSearchField(selection).setSortField(sort)
                    .setFilterField(getMCAContentType(contentType)).build();

            CcdiRpc.MCAQueryMetadataObjectsOutput.Builder responseBuilder = CcdiRpc.MCAQueryMetadataObjectsOutput
                    .newBuilder();

            // Times the round trip for the profiling log only. The measured time does not affect
            // the result.
            long start = System.currentTimeMillis();
            errCode = getCcdiRpcClient().MCAQueryMetadataObjects(request, responseBuilder);
            long end = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] getMetaData() cost = " + (end - start) + ", size: "
                    + responseBuilder.getContentObjectsCount());
            // Rows are built only when the code is exactly 0. A positive code is returned as is,
            // with the list left untouched.
            if (0 == errCode) {

                CcdiRpc.MCAQueryMetadataObjectsOutput response = responseBuilder.build();

                @SuppressWarnings("unused")
                int totalCount = response.getContentObjectsCount();
                // Each contentType value must match the filter chosen in getMCAContentType,
                // because each branch reads the fields of that one kind of object.
                if (contentType == 1) {
                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {

                        HashMap<String, String> metadata = new HashMap<String, String>();

                        MediaMetadata.ContentDirectoryObject currObject = obj.getCdo();
                        // Rows for track, photo and video use the object id as "_id", while rows
                        // for album and photo album use the collection id.
                        metadata.put("_id", currObject.getObjectId());

                        metadata.put("source", String.valueOf(currObject.getSource().getNumber()));

                        // When the object carries no music track, the row holds only "_id" and
                        // "source" but is still added to the list, so the list size always equals
                        // the number of returned objects.
                        if (currObject.hasMusicTrack()) {
                            metadata.put("media", "audio");
                            String title = currObject.getMusicTrack().getTitle();
                            metadata.put("_display_name", title);
                            metadata.put("title", title);
                            metadata.put("artist", currObject.getMusicTrack().getArtist());
                            metadata.put("_size",
                                    String.valueOf(currObject.getMusicTrack().getFileSize()));
                            String extension = currObject.getMusicTrack().getFileFormat();
                            // The mime type comes from the file format treated as an extension and
                            // may be null when MimeTypeMap knows no such extension.
                            metadata.put("mime_type", MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(extension));
                            // This replaces the plain title set above with "title.extension". For
                            // example, title "song" and format "mp3" give "song.mp3".
                            if (title != null && extension != null) {
                                String display = title + "." + extension;
                                metadata.put("_display_name", display);
                            }
                            metadata.put("_data", obj.getUrl());
                            if ((currObject.getMusicTrack().hasAlbumName())) {
                                metadata.put("album", currObject.getMusicTrack()
                                        .getAlbumName());
                            }
                            if ((currObject.getMusicTrack().hasTrackNumber())) {
                                metadata.put("track",
                                        String.valueOf(currObject.getMusicTrack().getTrackNumber()));
                            }
                            metadata.put("name", currObject.getMusicTrack().getGenre());
                            // The server gives seconds and the row stores milliseconds.
                            // Multiplying by 1000L widens before the multiply, so 3600 s becomes
                            // "3600000" with no int overflow.
                            metadata.put("duration",
                                    String.valueOf(currObject.getMusicTrack().getDurationSec() * 1000L));
                            metadata.put("album_id", currObject.getMusicTrack()
                                    .getAlbumRef());

                            metadata.put("date_modified",
                                    String.valueOf(currObject.getMusicTrack().getDateTimeUpdated()));
                            metadata.put("abs_path", currObject.getMusicTrack().getAbsolutePath());

                        }
                        metadataList.add(metadata);
                    }
                } else if (contentType == 2) {
                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {
                        HashMap<String, String> metadata = new HashMap<String, String>();

                        MediaMetadata.ContentDirectoryObject currObject = obj.getCdo();

                        // For albums the collection id, not the object id, becomes the row id.
                        metadata.put("_id", obj.getCollectionId());

                        metadata.put("source", String.valueOf(currObject.getSource().getNumber()));
                        if (currObject.hasMusicAlbum()) {
                            metadata.put("media", "album");
                            metadata.put("album", currObject.getMusicAlbum().getAlbumName());
                            if (currObject.getMusicAlbum().hasAlbumArtist()) {
                                metadata.put("artist", currObject.getMusicAlbum()
                                        .getAlbumArtist());
                            }
                            metadata.put("album_art", obj.getThumbnailUrl());
                            if (currObject.getMusicAlbum().hasAlbumThumbnail()) {
                                metadata.put("album_art_id", currObject.getMusicAlbum()
                                        .getAlbumThumbnail());
                            }
                            metadata.put("numsongs",
                                    String.valueOf(currObject.getMusicAlbum().getAlbumTrackcount()));

                            metadata.put("total_size",
                                    String.valueOf(currObject.getMusicAlbum().getAlbumTracksize()));

                        }
                        metadataList.add(metadata);

                    }
                } else if (contentType == 3) {
                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {
                        HashMap<String, String> metadata = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject currObject = obj.getCdo();

                        metadata.put("_id", currObject.getObjectId());
                        metadata.put("source", String.valueOf(currObject.getSource().getNumber()));

                        if (currObject.hasPhotoItem()) {
                            metadata.put("media", "photo");
                            String title = currObject.getPhotoItem().getTitle();
                            metadata.put("_display_name", title);
                            metadata.put("title", title);
                            String extension = currObject.getPhotoItem().getFileFormat();
                            metadata.put("mime_type", MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(extension));
                            if (title != null && extension != null) {
                                String display = title + "." + extension;
                                metadata.put("_display_name", display);
                            }
                            metadata.put("_data", obj.getUrl());
                            metadata.put("thumbnailUrl", obj.getThumbnailUrl());
                            if (currObject.getPhotoItem().hasThumbnail()) {
                                metadata.put("thumbnailId", currObject.getPhotoItem()
                                        .getThumbnail());
                            }
                            if (currObject.getPhotoItem().hasDimensions()) {
                                metadata.put("dimensions", currObject.getPhotoItem()
                                        .getDimensions());
                            }
                            metadata.put("datetaken",
                                    String.valueOf(currObject.getPhotoItem().getDateTime()));
                            metadata.put("bucket_display_name", currObject.getPhotoItem()
                                    .getAlbumName());
                            metadata.put("_size",
                                    String.valueOf(currObject.getPhotoItem().getFileSize()));
                            metadata.put("date_modified",
                                    String.valueOf(currObject.getPhotoItem().getDateTimeUpdated()));
                            metadata.put("bucket_id", obj.getCollectionId());

                        }
                        metadataList.add(metadata);

                    }
                } else if (contentType == 4) {
                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {
                        HashMap<String, String> metadata = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject currObject = obj.getCdo();
                        metadata.put("_id", currObject.getObjectId());
                        metadata.put("source", String.valueOf(currObject.getSource().getNumber()));
                        if (currObject.hasVideoItem()) {

                            metadata.put("media", "video");
                            String title = currObject.getVideoItem().getTitle();
                            metadata.put("_display_name", title);
                            metadata.put("title", title);
                            metadata.put("_size",
                                    String.valueOf(currObject.getVideoItem().getFileSize()));
                            String extension = currObject.getVideoItem().getFileFormat();
                            metadata.put("mime_type", MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(extension));
                            if (title != null && extension != null) {
                                String display = title + "." + extension;
                                metadata.put("_display_name", display);
                            }
                            metadata.put("_data", obj.getUrl());
                            metadata.put("thumbnailUrl", obj.getThumbnailUrl());
                            if (currObject.getVideoItem().hasThumbnail()) {
                                metadata.put("thumbnailId", currObject.getVideoItem()
                                        .getThumbnail());
                            }
                            metadata.put("bucket_display_name", currObject.getVideoItem()
                                    .getAlbumName());
                            metadata.put("duration",
                                    String.valueOf(currObject.getVideoItem().getDurationSec() * 1000L));
                            metadata.put("date_modified",
                                    String.valueOf(currObject.getVideoItem().getDateTimeUpdated()));

                        }
                        metadataList.add(metadata);

                    }
                } else if (contentType == 5) {
                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {
                        HashMap<String, String> metadata = new HashMap<String, String>();

                        // Artist and genre rows read top-level fields of the query object, not the
                        // content directory object, and carry no "_id" or "source".
                        MediaMetadata.MusicArtistFields currObject = obj.getMusicArtist();
                        metadata.put("artist", currObject.getArtist());
                        metadata.put("number_of_albums",
                                String.valueOf(currObject.getAlbumCount()));
                        metadata.put("number_of_tracks",
                                String.valueOf(currObject.getTrackCount()));

                        metadata.put("total_size", String.valueOf(currObject.getItemTotalSize()));

                        metadataList.add(metadata);
                    }
                } else if (contentType == 6) {
                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {
                        HashMap<String, String> metadata = new HashMap<String, String>();

                        MediaMetadata.MusicGenreFields currObject = obj.getMusicGenre();
                        metadata.put("name", currObject.getGenre());
                        metadata.put("song_count_in_genre", String.valueOf(currObject.getTrackCount()));
                        metadata.put("total_size", String.valueOf(currObject.getItemTotalSize()));
                        metadata.put("album_count_in_genre", String.valueOf(currObject.getAlbumCount()));

                        metadataList.add(metadata);
                    }

                } else if (contentType == 7) {

                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {
                        HashMap<String, String> metadata = new HashMap<String, String>();

                        // Photo albums are read from inside the content directory object, while
                        // video albums in the next branch come straight from the query object.
                        MediaMetadata.ImageAlbumFields currObject = obj.getCdo().getPhotoAlbum();
                        metadata.put("bucket_display_name", currObject.getAlbumName());

                        metadata.put("total_size", String.valueOf(currObject.getItemTotalSize()));

                        metadata.put("count_in_album", String.valueOf(currObject.getItemCount()));
                        metadata.put("thumbnailUrl", obj.getThumbnailUrl());

                        // The collection id serves as both the row id and the bucket id.
                        metadata.put("_id", obj.getCollectionId());
                        metadata.put("bucket_id", obj.getCollectionId());

                        metadataList.add(metadata);

                    }

                } else if (contentType == 8) {

                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {
                        HashMap<String, String> metadata = new HashMap<String, String>();

                        MediaMetadata.VideoAlbumFields currObject = obj.getVideoAlbum();
                        metadata.put("bucket_display_name", currObject.getAlbumName());
                        metadata.put("total_size", String.valueOf(currObject.getItemTotalSize()));
                        metadata.put("count_in_album", String.valueOf(currObject.getItemCount()));
                        metadataList.add(metadata);
                    }

                }

            }

        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getMetaData", e);
            errCode = -100;
        }

        return errCode;

    }

    /**
     * Returns null on any error, including a nonzero code or either exception. Callers must tell
     * null apart from an empty list, which means the query succeeded with no rows.
     */
    protected List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(long cloudDeviceId, String selection,
            String sort, int contentType) {
        List<MediaMetadata.MCAMetadataQueryObject> list = null;
        try {
            CcdiRpc.MCAQueryMetadataObjectsInput request = CcdiRpc.MCAQueryMetadataObjectsInput.newBuilder()
                    .setCloudDeviceId(cloudDeviceId).setSearchField(selection).setSortField(sort)
                    .setFilterField(getMCAContentType(contentType)).build();

            CcdiRpc.MCAQueryMetadataObjectsOutput.Builder responseBuilder = CcdiRpc.MCAQueryMetadataObjectsOutput
                    .newBuilder();

            long start = System.currentTimeMillis();
            int errCode = getCcdiRpcClient().MCAQueryMetadataObjects(request, responseBuilder);
            long end = System.currentTimeMillis();
            if (errCode != 0) {
                L.e("CcdiClientCore", "getRawMetaData() error, errCode = " + errCode);
            } else {
                L.i("CcdiClientCore", " [PROFILING] getRawMetaData() cost = " + (end - start) + ", content size = "
                        + responseBuilder.getContentObjectsCount());
                CcdiRpc.MCAQueryMetadataObjectsOutput response = responseBuilder.build();
                list = response.getContentObjectsList();
            }
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "getRawMetaData encountered error, appStatus = " + e.getAppStatus());
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getRawMetaData", e);
        }

        return list;
    }

    private MediaMetadata.DBFilterType_t getMCAContentType(int type) {
        MediaMetadata.DBFilterType_t mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICALBUM;
        switch (type) {
            case 1:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICTRACK;
                break;
            case 2:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICALBUM;
                break;
            case 3:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOITEM;
                break;
            case 4:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_VIDEOITEM;
                break;
            case 5:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICARTIST;
                break;
            case 6:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICGENRE;
                break;
            case 7:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOALBUM;
                break;
            case 8:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_VIDEOALBUM;
                break;
        }
        return mcaCtntType;
    }

    /**
     * One flag sets both shared-by-me and shared-with-me, so the two can't be set to different
     * values here.
     */
    protected int updatePhotoSharingSettings(boolean share) {
        CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
                .setEnableSharedByMe(share).setEnableSharedWithMe(share).build();
        return updateSyncSettings(request);
    }

}

package com.galdador.aop.serviceclient;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

class CcdiClientCore {
    private final Context mContext;

    private final CcdiClientRemoteBinder mClient;

    /**
     * Registers dir as a low-res camera roll download directory for the current user. Returns the
     * error field of the reply, -13901 for a null dir, the app status from an AppLayerException,
     * or -100 on an RPC failure. The -1 start value is returned only if no branch sets result.
     */
    protected int addCameraRollDownloadLowResDir(String dir, int maxKeepFileCount) {
        int result = -1;

        try {
            if (dir == null) {
                L.e("CcdiClientCore", "addCameraRollDownloadLowResDir() path is null");
                result = -13901;
            } else {
                CcdiRpc.CameraRollDownloadDirSpec dirSpec = null;
                String smallCaseExternalStorageDirPath = Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase();
                String smallCaseDir = dir.toLowerCase();

                // The match is case-insensitive and is a substring test, not a prefix test, so any
                // dir whose text contains the external storage root gets the free-space limits.
                if (smallCaseDir.contains(smallCaseExternalStorageDirPath)) {
                    // On external storage, keep 30% and 1 GB of the disk free
                    dirSpec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder()
                                        .setDir(dir)
                                        .setMaxFiles(maxKeepFileCount)
                                        .setPreserveFreeDiskPercentage(30)
                                        .setPreserveFreeDiskSizeBytes(1073741824L)
                                        .build();
                } else {
                    // Off external storage, only the dir and the max file count are sent, with no
                    // free-space limits.
                    dirSpec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder()
                            .setDir(dir)
                            .setMaxFiles(maxKeepFileCount)
                            .build();
                }

                CcdiRpc.UpdateSyncSettingsInput req = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                        .setUserId(getUserId())
                        .setAddCameraRollLowResDownloadDir(dirSpec)
                        .build();

                CcdiRpc.UpdateSyncSettingsOutput.Builder rsp = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
                getCcdiRpcClient().UpdateSyncSettings(req, rsp);
                CcdiRpc.UpdateSyncSettingsOutput output = rsp.build();
                // This reads the add-upload-dirs error field even though the request set the
                // low-res download dir. The same field is read in
                // addCameraRollDownloadThumbnailDir.
                result = output.getAddCameraRollUploadDirsErr();
                L.e("CcdiClientCore", "addCameraRollDownloadLowResDir() errCode = " + result);
            }
        } catch (AppLayerException al) {
            result = al.getAppStatus();
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "addCameraRollDownloadLowResDir() ", pe);
            result = -100;
        }

        return result;
    }

    /**
     * Removes a low-res download dir for the current user. dir is passed on without a null check.
     * The error codes match the add methods: the reply field, the app status, or -100.
     */
    protected int removeCameraRollDownloadLowResDir(String dir) {
        int result = -1;

        try {
            if (mContext != null) {
                // The storage conservation preference is cleared before the RPC is sent, so it is
                // gone even if the removal fails. The same step runs in
                // removeCameraRollDownloadThumbnailDir.
                GlobalPreferencesManager.remove(mContext, "pcs_storage_conservation");
            }

            CcdiRpc.UpdateSyncSettingsInput req = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .setRemoveCameraRollLowResDownloadDir(dir)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder rsp = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(req, rsp);
            CcdiRpc.UpdateSyncSettingsOutput output = rsp.build();
            result = output.getRemoveCameraRollLowResDownloadDirErr();
            L.e("CcdiClientCore", "removeCameraRollDownloadLowResDir() errCode = " + result);
        } catch (AppLayerException al) {
            result = al.getAppStatus();
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "removeCameraRollDownloadLowResDir() ", pe);
            result = -100;
        }

        return result;
    }

    /**
     * Same as addCameraRollDownloadLowResDir, but sends the dir spec as the thumbnail download
     * dir.
     */
    protected int addCameraRollDownloadThumbnailDir(String dir, int maxKeepFileCount) {
        int result = -1;

        try {
            if (dir == null) {
                L.e("CcdiClientCore", "addCameraRollDownloadThumbnailDir() path is null");
                result = -13901;
            } else {
                CcdiRpc.CameraRollDownloadDirSpec dirSpec = null;
                String smallCaseExternalStorageDirPath = Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase();
                String smallCaseDir = dir.toLowerCase();

                if (smallCaseDir.contains(smallCaseExternalStorageDirPath)) {
                    // On external storage, keep 30% and 1 GB of the disk free
                    dirSpec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder()
                                        .setDir(dir)
                                        .setMaxFiles(maxKeepFileCount)
                                        .setPreserveFreeDiskPercentage(30)
                                        .setPreserveFreeDiskSizeBytes(1073741824L)
                                        .build();
                } else {
                    dirSpec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder()
                            .setDir(dir)
                            .setMaxFiles(maxKeepFileCount)
                            .build();
                }

                CcdiRpc.UpdateSyncSettingsInput req = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                        .setUserId(getUserId())
                        .setAddCameraRollThumbDownloadDir(dirSpec)
                        .build();

                CcdiRpc.UpdateSyncSettingsOutput.Builder rsp = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
                getCcdiRpcClient().UpdateSyncSettings(req, rsp);
                CcdiRpc.UpdateSyncSettingsOutput output = rsp.build();
                result = output.getAddCameraRollUploadDirsErr();
                L.e("CcdiClientCore", "addCameraRollDownloadThumbnailDir() errCode = " + result);
            }
        } catch (AppLayerException al) {
            result = al.getAppStatus();
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "addCameraRollDownloadThumbnailDir() ", pe);
            result = -100;
        }

        return result;
    }

    /**
     * Thumbnail counterpart of removeCameraRollDownloadLowResDir.
     */
    protected int removeCameraRollDownloadThumbnailDir(String dir) {
        int result = -1;

        try {
            if (mContext != null) {
                GlobalPreferencesManager.remove(mContext, "pcs_storage_conservation");
            }

            CcdiRpc.UpdateSyncSettingsInput req = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .setRemoveCameraRollThumbDownloadDir(dir)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder rsp = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(req, rsp);
            CcdiRpc.UpdateSyncSettingsOutput output = rsp.build();
            result = output.getRemoveCameraRollThumbDownloadDirErr();
            L.e("CcdiClientCore", "removeCameraRollDownloadThumbnailDir() errCode = " + result);
        } catch (AppLayerException al) {
            result = al.getAppStatus();
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "removeCameraRollDownloadThumbnailDir() ", pe);
            result = -100;
        }

        return result;
    }

    /**
     * Reads from the CCD cache only. Any error or exception gives false, so a caller cannot tell
     * "disabled" from "unknown".
     */
    protected boolean isCameraRollUploadEnabled() {
        boolean result = false;

        try {
            CcdiRpc.GetSyncStateInput req = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetIsCameraRollUploadEnabled(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder rsp = CcdiRpc.GetSyncStateOutput.newBuilder();

            int errCode = getCcdiRpcClient().GetSyncState(req, rsp);

            if (errCode < 0) {
                L.e("CcdiClientCore", "isCameraRollUploadEnabled() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSyncStateOutput output = rsp.build();
                result = output.getIsCameraRollUploadEnabled();
            }
        } catch (AppLayerException al) {
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "isSyncEnabled", pe);
        }

        return result;
    }

    /**
     * Returns null on an error or exception, and a list (possibly empty) on success. The list
     * comes straight from the reply, so it belongs to the protobuf message.
     */
    protected List<String> getCameraRollUploadDirs() {
        List<String> ret = null;

        try {
            CcdiRpc.GetSyncStateInput req = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetCameraRollUploadDirs(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder rsp = CcdiRpc.GetSyncStateOutput.newBuilder();

            int errCode = getCcdiRpcClient().GetSyncState(req, rsp);

            if (errCode < 0) {
                L.e("CcdiClientCore", "getCameraRollUploadDirs() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSyncStateOutput output = rsp.build();
                List<String> dirs = output.getCameraRollUploadDirsList();
                ret = dirs;
                L.e("CcdiClientCore", "getCameraRollUploadDirs() dirs = " + dirs);
            }
        } catch (AppLayerException al) {
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "isSyncEnabled", pe);
        }

        return ret;
    }

    /**
     * The three download-dir getters send the same cached request and differ only in which reply
     * list they read. Each keeps just the dir string from every spec and drops the limits. They
     * return null on failure.
     */
    protected List<String> getCameraRollLowResDownloadDirs() {
        List<String> ret = null;

        try {
            CcdiRpc.GetSyncStateInput req = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetCameraRollDownloadDirs(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder rsp = CcdiRpc.GetSyncStateOutput.newBuilder();

            int errCode = getCcdiRpcClient().GetSyncState(req, rsp);

            if (errCode < 0) {
                L.e("CcdiClientCore", "getCameraRollLowResDownloadDirs() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSyncStateOutput output = rsp.build();
                List<CcdiRpc.CameraRollDownloadDirSpec> dirSpecs = output.getCameraRollLowResDownloadDirsList();

                List<String> dirs = new ArrayList<String>();
                    for (CcdiRpc.CameraRollDownloadDirSpec dirSpec : dirSpecs) {
                        dirs.add(dirSpec.getDir());
                    }

                ret = dirs;
                L.e("CcdiClientCore", "getCameraRollLowResDownloadDirs() dirs = " + dirs);
            }
        } catch (AppLayerException al) {
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "getCameraRollLowResDownloadDirs", pe);
        }

        return ret;
    }

    protected List<String> getCameraRollFullResDownloadDirs() {
        List<String> ret = null;

        try {
            CcdiRpc.GetSyncStateInput req = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetCameraRollDownloadDirs(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder rsp = CcdiRpc.GetSyncStateOutput.newBuilder();

            int errCode = getCcdiRpcClient().GetSyncState(req, rsp);

            if (errCode < 0) {
                L.e("CcdiClientCore", "getCameraRollFullResDownloadDirs() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSyncStateOutput output = rsp.build();
                List<CcdiRpc.CameraRollDownloadDirSpec> dirSpecs = output.getCameraRollFullResDownloadDirsList();

                List<String> dirs = new ArrayList<String>();
                    for (CcdiRpc.CameraRollDownloadDirSpec dirSpec : dirSpecs) {
                        dirs.add(dirSpec.getDir());
                    }

                ret = dirs;
                L.e("CcdiClientCore", "getCameraRollFullResDownloadDirs() dirs = " + dirs);
            }
        } catch (AppLayerException al) {
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "getCameraRollFullResDownloadDirs", pe);
        }

        return ret;
    }

    protected List<String> getCameraRollThumbnailDownloadDirs() {
        List<String> ret = null;

        try {
            CcdiRpc.GetSyncStateInput req = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setGetCameraRollDownloadDirs(true)
                    .setOnlyUseCache(true)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder rsp = CcdiRpc.GetSyncStateOutput.newBuilder();

            int errCode = getCcdiRpcClient().GetSyncState(req, rsp);

            if (errCode < 0) {
                L.e("CcdiClientCore", "getCameraRollThumbnailDownloadDirs() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSyncStateOutput output = rsp.build();
                List<CcdiRpc.CameraRollDownloadDirSpec> dirSpecs = output.getCameraRollThumbDownloadDirsList();

                List<String> dirs = new ArrayList<String>();
                    for (CcdiRpc.CameraRollDownloadDirSpec dirSpec : dirSpecs) {
                        dirs.add(dirSpec.getDir());
                    }

                ret = dirs;
                L.e("CcdiClientCore", "getCameraRollThumbnailDownloadDirs() dirs = " + dirs);
            }
        } catch (AppLayerException al) {
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "getCameraRollThumbnailDownloadDirs", pe);
        }

        return ret;
    }

    /**
     * Returns the reply's enable error, the app status, or -100 on an RPC failure.
     */
    protected int setCameraRollUpload(boolean enable) {
        int ret = -1;

        try {
            CcdiRpc.UpdateSyncSettingsInput req = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .setEnableCameraRoll(enable)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder rsp = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(req, rsp);
            CcdiRpc.UpdateSyncSettingsOutput output = rsp.build();
            ret = output.getEnableCameraRollErr();
        } catch (AppLayerException al) {
            ret = al.getAppStatus();
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "pauseSync", pe);
            ret = -100;
        }

        return ret;
    }

    protected int sendFileToCameraRoll(String src) {
        int ret = -1;

        // Null or empty input returns -1 without contacting CCD.
        if(src==null || src.length() == 0) {
            ret = -1;
            return ret;
        }

        try {
            CcdiRpc.UpdateSyncSettingsInput req = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .setSendFileToCameraRoll(src)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder rsp = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(req, rsp);
            CcdiRpc.UpdateSyncSettingsOutput output = rsp.build();
            ret = output.getSendFileToCameraRollErr();
            L.e("CcdiClientCore", "sendFileToCameraRoll() errCode = " + ret);
        } catch (AppLayerException al) {
            ret = al.getAppStatus();
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "pauseSync", pe);
            ret = -100;
        }

        return ret;
    }

    /**
     * Returns the pending file count of the first feature summary. The result stays -1 when there
     * is an error, an exception, or no summary.
     */
    protected int getPicstreamUploadingFilesCount() {
        int ret = -1;

        try {
            CcdiRpc.GetSyncStateInput req = CcdiRpc.GetSyncStateInput.newBuilder()
                    .setUserId(getUserId())
                    .addGetSyncStatesForFeatures(CcdiRpc.SyncFeature_t.SYNC_FEATURE_PICSTREAM_UPLOAD)
                    .build();

            CcdiRpc.GetSyncStateOutput.Builder rsp = CcdiRpc.GetSyncStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSyncState(req, rsp);

            if (errCode < 0) {
                L.e("CcdiClientCore", "getSyncStatus");
            } else {
                CcdiRpc.GetSyncStateOutput output = rsp.build();

                if (output.getFeatureSyncStateSummaryCount() > 0) {
                    ret = output.getFeatureSyncStateSummary(0).getPendingFiles();
                }
            }
        } catch (AppLayerException al) {
        } catch (ProtoRpcException pe) {
        }

        return ret;
    }

    /**
     * Returns false only for null. Any other path returns true, even when mkdirs() fails.
     */
    private boolean ensurePicStreamUploadPathValid(String path) {
        boolean ret;

        if (path == null) {
            ret = false;
            L.e("CcdiClientCore", "ensurePicStreamUploadPathValid() error, invalid input path");
        } else {
            File pathFile = new File(path);

            // The path counts as valid even when creating it fails
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Returns only the paths that exist or could be created. A null list throws
     * NullPointerException in the loop, and an empty list stops the content observer.
     */
    private List<String> ensureExtPicStreamUploadPathValid(List<String> monitorPathList) {
        // The queued-path preference is cleared first, so after this call it holds only the paths
        // that failed in this run. A path is valid if it already exists or mkdirs() creates it;
        // every other path goes to the monitor queue. mContext is used without a null check here,
        // unlike the remove methods.
        GlobalPreferencesManager.remove(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH");

        // Validated ext camera pathes which can be add to CCD directly
        List<String> validatedMonitorPathList = new ArrayList<String>();
        // Ext camera pathes which should be put into content monitor queue
        List<String> notValidatedMonitorPathList = new ArrayList<String>();

        for (String path : monitorPathList) {
            File pathFile = new File(path);
            if (pathFile.exists()) {
                validatedMonitorPathList.add(path);
            } else {
                if (pathFile.mkdirs()) {
                    validatedMonitorPathList.add(path);
                } else {
                    L.i("CcdiClientCore", "The PicStream upload path doesn't exist and is not created, put to monitor queue. path: " + path);
                    notValidatedMonitorPathList.add(path);
                }
            }
        }

        // Put the current not validated path into preference.
        if (notValidatedMonitorPathList.size() > 0) {
            StringBuilder builder = new StringBuilder("");
            for (String str : notValidatedMonitorPathList) {
                builder.append(str);
                builder.append(":");
            }
            builder.deleteCharAt(builder.length() - 1);

            // Save the path to global preference.
            GlobalPreferencesManager.putString(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH", builder.toString());

            // Start observing content in the queue
            Intent intent = new Intent("com.galdador.ccd.action.START_CONTENT_OBSERVER");
            mContext.sendBroadcast(intent);
        } else {
            // Just make sure no any queued pathes.
            GlobalPreferencesManager.remove(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH");

            // Stop content observer.
            Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
            mContext.sendBroadcast(intent);
        }

        return validatedMonitorPathList;
    }

    /**
     * A null searchField or sortField is left unset in the request, not sent as empty. Returns
     * null on an error or exception.
     */
    private List<CcdiRpc.PicStreamQueryObject> queryPicStreamObject(CcdiRpc.PicStream_DBFilterType_t type, String searchField, String sortField) {
        List<CcdiRpc.PicStreamQueryObject> ret = null;

        CcdiRpc.CCDIQueryPicStreamObjectsInput.Builder inputBuilder = CcdiRpc.CCDIQueryPicStreamObjectsInput.newBuilder().setFilterField(type);
        if (null != searchField) {
            inputBuilder = inputBuilder.setSearchField(searchField);
        }
        if (null != sortField) {
            inputBuilder = inputBuilder.setSortField(sortField);
        }
        CcdiRpc.CCDIQueryPicStreamObjectsInput input = inputBuilder.build();

        CcdiRpc.CCDIQueryPicStreamObjectsOutput.Builder outputBuilder = CcdiRpc.CCDIQueryPicStreamObjectsOutput.newBuilder();

        try {
            int errCode = getCcdiRpcClient().QueryPicStreamObjects(input, outputBuilder);
            if (errCode < 0) {
                L.e("CcdiClientCore", "queryPicStreamObject() error. errCode = " + errCode);
            } else {
                CcdiRpc.CCDIQueryPicStreamObjectsOutput output = outputBuilder.build();
                ret = output.getContentObjectsList();
            }
        } catch (AppLayerException al) {
            L.e("CcdiClientCore", "queryPicStreamObject() AppLayerException: " + al);
        } catch (ProtoRpcException pe) {
            L.e("CcdiClientCore", "queryPicStreamObject() ProtoRpcException: "  + pe);
        }

        return ret;
    }

    protected List<CcdiRpc.PicStreamQueryObject> queryPicStreamItem(String whereStatement, String sortField) {
        return queryPicStreamObject(CcdiRpc.PicStream_DBFilterType_t.PICSTREAM_QUERY_ITEM, whereStatement, sortField);
    }

    protected List<CcdiRpc.PicStreamAlbumFields> queryPicStreamAlbum(String whereStatement, String sortField) {
        List<CcdiRpc.PicStreamAlbumFields> albumFieldList = null;
        List<CcdiRpc.PicStreamQueryObject> picStreamQueryObjectList = queryPicStreamObject(CcdiRpc.PicStream_DBFilterType_t.PICSTREAM_QUERY_ALBUM, whereStatement, sortField);

        // Convert PicStreamQueryObject list to PicStreamAlbumFields list
        if (picStreamQueryObjectList != null && picStreamQueryObjectList.size() != 0) {
            albumFieldList = new ArrayList<CcdiRpc.PicStreamAlbumFields>();

            for (CcdiRpc.PicStreamQueryObject queryObject : picStreamQueryObjectList) {
                CcdiRpc.PicStreamAlbumFields albumField = queryObject.getPicStreamAlbum();
                // Objects without an album are skipped, so the list can be shorter than the query
                // result.
                if (albumField != null) {
                    albumFieldList.add(albumField);
                }
            }
        }

        return albumFieldList;
    }

    /**
     * Delegates to the remote binder client.
     */
    protected boolean deletePicStream(String filePath) {
        return mClient.deletePicStream(filePath);
    }

    protected boolean rotatePicStream(String filePath, String orientation) {
        return mClient.rotatePicStream(filePath, orientation);
    }
}

package com.galdador.aop.serviceclient;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.aop.util.belvolia.Dataset;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CcdiClientCore {

    protected int updateBackgroundSyncMode(boolean isEnabled) throws AcerCloudException {
        // -10003 is returned when the preference write throws; otherwise 0.
        int errCode = -10003;
        try {
            PreferencesManager.putBoolean(mContext, "com.galdador.aop.pref.BACKGROUND_SYNC_MODE", isEnabled);
            errCode = 0;
        } catch (Exception e) {
        }
        return errCode;
    }

    protected boolean getMobileNetworkSyncSettings() {
        boolean mobileNetworkData = false;
        try {
            CcdiRpc.GetSyncStateInput input =
                    CcdiRpc.GetSyncStateInput.newBuilder().setGetMobileNetworkData(true)
                            .setOnlyUseCache(true).build();
            CcdiRpc.GetSyncStateOutput.Builder output = CcdiRpc.GetSyncStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSyncState(input, output);
            L.i("CcdiClientCore", "errCode: " + errCode);
            // Negative codes leave the result at false, and so does an app-layer failure, which is
            // not logged.
            if (errCode >= 0) {
                CcdiRpc.GetSyncStateOutput syncStateOutput = output.build();
                mobileNetworkData = syncStateOutput.getMobileNetworkData();
            }
        } catch (AppLayerException e) {
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", e.getMessage());
        }
        return mobileNetworkData;
    }

    protected List<com.galdador.aop.serviceclient.CcdiClient.DeviceInfo> getDevices()
            throws AcerCloudException {
        ArrayList<CcdiClient.DeviceInfo> deviceInfoList = new ArrayList<CcdiClient.DeviceInfo>();
        // An empty list is returned when no user is signed in, meaning a user id of 0 or less.
        if (getUserId() > 0) {
            // The cached device list is tried first. A fresh query is made only when the cache
            // gives null or an empty list.
            List<CcdiRpc.LinkedDeviceInfo> linkedDeviceInfoList = getLinkedDevices(getUserId(), false, true);
            if (linkedDeviceInfoList == null || linkedDeviceInfoList.isEmpty()) {
                linkedDeviceInfoList = getLinkedDevices(getUserId(), false, false);
            }
            if (linkedDeviceInfoList != null && !linkedDeviceInfoList.isEmpty()) {
                Iterator<CcdiRpc.LinkedDeviceInfo> iterator = linkedDeviceInfoList.iterator();
                while (iterator.hasNext()) {
                    CcdiRpc.LinkedDeviceInfo linkedInfo = iterator.next();
                    if (linkedInfo != null) {
                        CcdiClient.DeviceInfo info = new CcdiClient.DeviceInfo();
                        info.id = linkedInfo.getDeviceId();
                        info.name = linkedInfo.getDeviceName();
                        info.className = linkedInfo.getDeviceClass();
                        info.status = linkedInfo.getConnectionStatus().getState().getNumber();
                        // lanStatus is set only when the LAN state is present, so it keeps its
                        // default when the device reports none.
                        if(linkedInfo.getLanConnectionStatus().hasState()){
                            info.lanStatus = linkedInfo.getLanConnectionStatus().getState().getNumber();
                        }
                        deviceInfoList.add(info);
                    }
                }
            }
        }
        return deviceInfoList;
    }

    protected Dataset[] listOwnedDatasets() {
        L.d("CcdiClientCore", "Calling listOwnedDatasets");

        CcdiRpc.ListOwnedDatasetsInput input = CcdiRpc.ListOwnedDatasetsInput.newBuilder().setUserId(getUserId())
                .build();
        CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder = CcdiRpc.ListOwnedDatasetsOutput.newBuilder();

        try {
            // The returned status code is not checked here; only exceptions make this return an
            // empty array.
            getCcdiRpcClient().ListOwnedDatasets(input, responseBuilder);
        } catch (AppLayerException e) {
            return new Dataset[0];
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "ListOwnedDatasetsOutput", e);
            return new Dataset[0];
        }

        CcdiRpc.ListOwnedDatasetsOutput response = responseBuilder.build();
        ArrayList<Dataset> result = new ArrayList<Dataset>();
        int count = response.getDatasetDetailsCount();
        for (int i = 0; i < count; ++i) {
            VsDirectoryServiceTypes.DatasetDetail curr = response.getDatasetDetails(i);
            // Camera datasets created by this device are left out. Datasets of any other type, or
            // camera datasets created by another device, are still returned.
            if (response.getCreatedByThisDevice(i) && curr.getContentType().equals("CAMERA")) {
                continue;
            }
            Dataset ds = new Dataset(curr.getDatasetId(), curr.getDatasetName());
            result.add(ds);
        }
        
        Dataset[] toReturn = new Dataset[result.size()];
        // An exactly sized array is passed, so toArray fills it and returns it directly.
        Dataset[] datasets = result.toArray(toReturn);
        return datasets;
    }

    protected ArrayList<VsDirectoryServiceTypes.DatasetDetail> listOwnedDataSetsDetail(boolean enableCache)
            throws AcerCloudIOException {
        L.d("CcdiClientCore", "Calling listOwnedDataSets");

        CcdiRpc.ListOwnedDatasetsInput input = CcdiRpc.ListOwnedDatasetsInput.newBuilder()
                .setUserId(getUserId()).setOnlyUseCache(enableCache).build();
        CcdiRpc.ListOwnedDatasetsOutput.Builder output = CcdiRpc.ListOwnedDatasetsOutput
                .newBuilder();
        try {
            int errCode = getCcdiRpcClient().ListOwnedDatasets(input, output);
            if (errCode < 0) {
                // Negative codes are raised as exceptions, so a caller never gets a partial list.
                throw new AcerCloudIOException("listOwnedDataSetsDetail error", errCode);
            }
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "ListOwnedDatasetsOutput() AppLayerException, appstatus = " + e.getAppStatus());
            throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "ListOwnedDatasetsOutput() ProtoRpcException, e = " + e);
            throw new AcerCloudIOException(e.getMessage());
        }
        CcdiRpc.ListOwnedDatasetsOutput response = output.build();
        ArrayList<VsDirectoryServiceTypes.DatasetDetail> result = new ArrayList<VsDirectoryServiceTypes.DatasetDetail>();
        int cnt = response.getDatasetDetailsCount();
        // The details are copied in the order the service returned them, with no filtering.
        for (int i = 0; i < cnt; i++) {
            result.add(response.getDatasetDetails(i));
        }
        return result;
    }

    protected long getMediaMetadataDatasetId(boolean useCache) {
        long datasetId = -1;
        try {
            L.i("CcdiClientCore", "getMediaMetadataDatasetId begin");
            CcdiRpc.ListOwnedDatasetsInput input = CcdiRpc.ListOwnedDatasetsInput.newBuilder()
                    .setOnlyUseCache(useCache).setUserId(getUserId()).build();

            CcdiRpc.ListOwnedDatasetsOutput.Builder output = CcdiRpc.ListOwnedDatasetsOutput.newBuilder();

            // The return code is ignored; only exceptions are treated as failure.
            getCcdiRpcClient().ListOwnedDatasets(input, output);
            CcdiRpc.ListOwnedDatasetsOutput response = output.build();
            int numFolders = response.getDatasetDetailsCount();
            for (int i = 0; i < numFolders; ++i) {
                VsDirectoryServiceTypes.DatasetDetail curr = response.getDatasetDetails(i);
                if (curr.getDatasetName().equals("Media MetaData VCS")) {
                    L.i("CcdiClientCore", "getMediaMetadataDatasetId() end. id = " + curr.getDatasetId());
                    return curr.getDatasetId();
                }
            }
            L.i("CcdiClientCore", "getMediaMetadataDatasetId() end, can't find match id");
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "getMediaMetadataDatasetId AppLayerException" + e);
            // A value of -1 means the dataset was not found or the RPC failed. An app-layer
            // failure returns its status instead, so callers cannot tell a status code from a real
            // id by sign alone.
            datasetId = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getMediaMetadataDatasetId", e);
        }
        return datasetId;
    }

    public long addDataset() {
        long datasetId = -1;
        try {
            L.i("CcdiClientCore", "begin");
            CcdiRpc.AddDatasetInput input = CcdiRpc.AddDatasetInput.newBuilder()
                    .setUserId(getUserId()).setDatasetName("Internet Clipboard")
                    .setDatasetType(CcdiRpc.NewDatasetType_t.NEW_DATASET_TYPE_CACHE).build();
            CcdiRpc.AddDatasetOutput.Builder output = CcdiRpc.AddDatasetOutput.newBuilder();
            int ret = getCcdiRpcClient().AddDataset(input, output);
            CcdiRpc.AddDatasetOutput out = output.build();
            // A nonzero RPC code is returned in place of the id. As a result, any value other than
            // a positive id has to be read as an error.
            if (ret == 0) {
                datasetId = out.getDatasetId();
            } else {
                datasetId = ret;
            }

        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "AppLayerException: " + e);
            // On an app-layer failure the status code becomes the return value. A
            // ProtoRpcException leaves -1.
            datasetId = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "ProtoRpcException: ", e);
        }
        return datasetId;
    }

    public int deleteDataset(long datasetId) {
        int errCode = -1;
        try {
            L.i("CcdiClientCore", "begin");
            CcdiRpc.DeleteDatasetInput input = CcdiRpc.DeleteDatasetInput.newBuilder()
                    .setUserId(getUserId()).setDatasetId(datasetId).build();
            CcdiRpc.NoParamResponse.Builder output = CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().DeleteDataset(input, output);

        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "AppLayerException: " + e);
            // A ProtoRpcException leaves -1.
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "ProtoRpcException: ", e);
        }
        return errCode;
    }

    protected String getInfraDomainName(boolean advanceMode) {
        CcdiRpc.GetInfraHttpInfoInput input;
        // The user id is sent only in advanced mode; otherwise the request is not tied to a user.
        if (advanceMode) {
            input = CcdiRpc.GetInfraHttpInfoInput.newBuilder().setUserId(getUserId()).setSecure(true)
                    .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS).build();
        } else {
            input = CcdiRpc.GetInfraHttpInfoInput.newBuilder().setSecure(true)
                    .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS).build();
        }
        CcdiRpc.GetInfraHttpInfoOutput.Builder output = CcdiRpc.GetInfraHttpInfoOutput.newBuilder();
        try {
            getCcdiRpcClient().GetInfraHttpInfo(input, output);
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "getInfraDomain() AppLayerException. e.getAppStatus() = " + e.getAppStatus());
            // Both failure paths return an empty string instead of null.
            return "";
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getInfraDomain() ", e);
            return "";
        }
        CcdiRpc.GetInfraHttpInfoOutput response = output.build();
        return response.getUrlPrefix();
    }

    /**
     * Get LocalHttp Endpoint information from CCD.
     * 
     * @param info : {@link CcdiClient.LocalHttpInfo} container which holds related info of configuration.
     * @return errorCode.
     */
    protected int getLocalHttpInfo(CcdiClient.LocalHttpInfo info) {
        int errCode = 0;
        // A null container is rejected before any RPC is made, so nothing is sent.
        if (info == null) {
            L.e("CcdiClientCore", "info is null");
            return -1;
        }
        CcdiRpc.GetLocalHttpInfoInput input = CcdiRpc.GetLocalHttpInfoInput.newBuilder()
                .setService(CcdiRpc.LocalHttpService_t.LOCAL_HTTP_SERVICE_REMOTE_FILES)
                .setUserId(getUserId()).build();

        CcdiRpc.GetLocalHttpInfoOutput.Builder output = CcdiRpc.GetLocalHttpInfoOutput.newBuilder();

        try {
            errCode = getCcdiRpcClient().GetLocalHttpInfo(input, output);
            // Any nonzero code is returned as-is, and info is left unchanged.
            if (errCode != 0) {
                return errCode;
            }
        } catch (AppLayerException e) {
            return e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getLocalHttpInfo", e);
            // -100 marks a transport-level failure, the same as in the sync-settings methods.
            return -100;
        }
        CcdiRpc.GetLocalHttpInfoOutput out = output.build();
        if (out != null) {
            info.urlPrefix = out.getUrlPrefix();
            info.sessionHandle = out.getSessionHandle();
            info.serviceTicket = out.getServiceTicket();
            errCode = 0;
        } else {
            L.e("CcdiClientCore", "GetLocalHttpInfoOutput is null");
            errCode = -1;
        }
        return errCode;
    }

    protected int addCameraRollUploadDirs() {
        String sceenshotPath = Constants.SCREENSHOT_FOLDER_PATH;
        String sendtoPicStream = CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/";
        // Add camera folder
        List<String> extCameraPath = CcdSdkDefines.getCameraFolder(mContext);

        // Ensure ScreenShot/PicStream exists
        ensurePicStreamUploadPathValid(sceenshotPath);
        ensurePicStreamUploadPathValid(sendtoPicStream);
        ArrayList<String> dirs = new ArrayList<String>();
        dirs.add(sceenshotPath);
        dirs.add(sendtoPicStream);
        // Only camera folders that the helper returns are added; the screenshot and send-to paths
        // are always included.
        dirs.addAll(ensureExtPicStreamUploadPathValid(extCameraPath));
        int errCode = 0;
        try {
            CcdiRpc.UpdateSyncSettingsInput input = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId()).addAllAddCameraRollUploadDirs(dirs).build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder output = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(input, output);
            CcdiRpc.UpdateSyncSettingsOutput out = output.build();
            // The result comes from the add-upload-dirs error field of the output. The stop
            // broadcast is sent only after a response arrives, not when an exception is thrown.
            errCode = out.getAddCameraRollUploadDirsErr();
            L.e("CcdiClientCore", "addCameraRollDirs() errCode = " + errCode);
            // The content-observer stop is broadcast after every successful update of the upload
            // set.
            Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
            mContext.sendBroadcast(intent);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "pauseSync", e);
            errCode = -100;
        }
        return errCode;
    }

    protected int addCameraRollUploadDirs(List<String> filePathList) {
        int errCode = 0;
        try {
            CcdiRpc.UpdateSyncSettingsInput input = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId()).addAllAddCameraRollUploadDirs(filePathList).build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder output = CcdiRpc.UpdateSyncSettingsOutput
                    .newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(input, output);
            CcdiRpc.UpdateSyncSettingsOutput out = output.build();
            errCode = out.getAddCameraRollUploadDirsErr();
            L.e("CcdiClientCore", "errCode = " + errCode);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            // Unlike the other methods, this path does not log the transport failure.
            errCode = -100;
        }
        return errCode;
    }

    /**
     * Sets photo box upload directories and enable/disable photo box feature
     * according to specified value.
     * 
     * @param isToEnable : This value determines photo hub feature enables or
     *            disables.
     * @return Returns error code after applying new upload directories and
     *         enabling/disabling upload.
     */
    protected int enablePhotobox(boolean isToEnable) {
        int errCode = -1;
        List<String> dirsCurrent = getCameraRollUploadDirs();
        if (dirsCurrent != null) {
            if (dirsCurrent.size() > 0) {
                // The result of the removal is not kept, so a failed removal does not change the
                // returned code.
                removeCameraRollUploadDirs(dirsCurrent);
            } else {
                errCode = 0;
                L.w("CcdiClientCore", "There is no any cached PicStream upload directory.");
            }
        } else {
            L.e("CcdiClientCore", "Can't get PicStream upload directories, it might be a network problem.");
        }
        if (isToEnable) {
            // On enable, the add result replaces any earlier code, so a failure earlier in the
            // method is hidden once this add succeeds.
            errCode = addCameraRollUploadDirs(InnerUtils.getPhotoboxUploadDirs(mContext));
            L.i("CcdiClientCore", "addCameraRollUploadDirs() result = " + errCode);
        }
        // The enable flag is written only when it differs from the current state, so a call that
        // changes nothing keeps the error code from the directory steps. With isToEnable false,
        // that code is -1 when the old dirs were removed or could not be read, and 0 when the list
        // was empty.
        if (isToEnable != isCameraRollUploadEnabled()) {
            errCode = setCameraRollUpload(isToEnable);
            L.i("CcdiClientCore", "setCameraRollUpload() result = " + errCode);
        }
        return errCode;
    }

    protected int removeCameraRollUploadDirs(List<String> dirs) {
        int errCode = 0;
        try {
            CcdiRpc.UpdateSyncSettingsInput input = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .addAllRemoveCameraRollUploadDirs(dirs == null ? getCameraRollUploadDirs() : dirs)
                    .build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder output = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(input, output);
            CcdiRpc.UpdateSyncSettingsOutput out = output.build();
            errCode = out.getRemoveCameraRollUploadDirsErr();
            L.e("CcdiClientCore", "removeCameraRollDirs() errCode = " + errCode);
            Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
            mContext.sendBroadcast(intent);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "pauseSync", e);
            errCode = -100;
        }
        return errCode;
    }

    protected int addCameraRollDownloadFullResDir(String path, int count) {
        int errCode = 0;
        try {
            CcdiRpc.CameraRollDownloadDirSpec dirSpec;
            // The match is a case-insensitive substring test against the external storage root.
            // Only those paths get the free-space guards of 30 percent and 1 GiB, which is 1024 *
            // 1024 * 1024 = 1073741824 bytes; other paths are limited by file count alone.
            if (path.toLowerCase().contains(
                    Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase())) {
                dirSpec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder().setDir(path).setMaxFiles(count)
                        .setPreserveFreeDiskPercentage(30).setPreserveFreeDiskSizeBytes(1024 * 1024 * 1024)
                        .build();
            } else {
                dirSpec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder().setDir(path).setMaxFiles(count).build();
            }

            CcdiRpc.UpdateSyncSettingsInput input = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId()).setAddCameraRollFullResDownloadDir(dirSpec).build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder output = CcdiRpc.UpdateSyncSettingsOutput
                    .newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(input, output);
            CcdiRpc.UpdateSyncSettingsOutput out = output.build();
            // This reports the upload-dirs error field, not a full-res download one; a failure
            // that is only recorded in a download-specific field will not show up here.
            errCode = out.getAddCameraRollUploadDirsErr();
            L.e("CcdiClientCore", "addCameraRollDownloadFullResDir() errCode = " + errCode);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "addCameraRollDownloadFullResDir() ", e);
            errCode = -100;
        }
        return errCode;
    }

    protected int removeCameraRollDownloadFullResDir(String path) {
        int errCode = 0;
        try {
            if (mContext != null) {
                // The storage-conservation preference is cleared before the RPC, so it is gone
                // even when the removal fails.
                GlobalPreferencesManager.remove(mContext, "pcs_storage_conservation");
            }

            CcdiRpc.UpdateSyncSettingsInput input = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId()).setRemoveCameraRollFullResDownloadDir(path).build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder output = CcdiRpc.UpdateSyncSettingsOutput
                    .newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(input, output);
            CcdiRpc.UpdateSyncSettingsOutput out = output.build();
            errCode = out.getRemoveCameraRollFullResDownloadDirErr();
            L.e("CcdiClientCore", "removeCameraRollDownloadFullResDir() errCode = " + errCode);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "removeCameraRollDownloadFullResDir() ", e);
            errCode = -100;
        }
        return errCode;
    }

    private final Context mContext;
}

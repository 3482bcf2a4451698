/*
 * Gives CcdiClientCore a set of overrides that each answer at once with a fixed value and touch no
 * state, so every call returns the same result whatever its arguments. Numeric results are always
 * -10002 (as a long where the signature is long), boolean results are false and object results are
 * null. checkAppUpdate, keepMediaServerAwake and sendPremiumServiceRequest throw
 * AcerCloudIllegalArgumentException instead. Output parameters (JSONObject outputs, response
 * arrays, metadata lists), listeners and callbacks are left as passed in, so callers must check
 * the return value rather than read them.
 */
package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.util.belvolia.Dataset;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class ClientAopWrapper extends CcdiClientCore {


    /**
     * Hands only the context and binder to the superclass; no field is set here.
     */
    protected ClientAopWrapper(Context context, String titleId, CcdiClientRemoteBinder binder) {
        super(context, binder);
    }

    /**
     * Returns null rather than a response object, so a caller that reads fields of the result
     * without a null check gets a NullPointerException.
     */
    @Override
    protected CcdiClient.HttpBaseResponse createAccount(String firstName, String lastName, String email, String password, String countryCode, String language) {
        return null;
    }

    @Override
    protected int resendActivationMail(String email) {
        return -10002;
    }

    /**
     * Returns -10002 whatever the credentials or flags, so a caller that treats any non-zero
     * result as failure sees every login fail.
     */
    @Override
    public int login(String id, String password, boolean eulaAgreement, boolean isRelogin) {
        return -10002;
    }

    @Override
    public int logout() {
        return -10002;
    }

    @Override
    protected int linkDevice(String deviceName, String deviceClass, boolean hasCamera) {
        return -10002;
    }

    @Override
    protected int unlinkDevice() {
        return -10002;
    }

    /**
     * This overload, which takes a deviceId, behaves exactly like the no-argument unlinkDevice
     * above: both return -10002.
     */
    @Override
    protected int unlinkDevice(long deviceId) {
        return -10002;
    }

    @Override
    protected int getPersonalCloudState(long deviceId) {
        return -10002;
    }

    /**
     * Null, not an empty list, comes back whether or not useCache is set, so iterating the result
     * directly would throw.
     */
    @Override
    protected List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userId, boolean useCache) {
        return null;
    }

    @Override
    protected int remoteWakeup(long userId, long deviceId) {
        return -10002;
    }



    @Override
    protected int updateAppState(String appId, boolean isForeground) {
        return -10002;
    }

    @Override
    protected int updateStreamPowerMode(boolean streamPowerMode) {
        return -10002;
    }

    /**
     * Always false, so a caller reading this after updateStreamPowerMode(true) does not see the
     * change, because that setter also only returns -10002.
     */
    @Override
    protected boolean getStreamPowerMode() {
        return false;
    }

    @Override
    protected int updateMobileNetworkState(boolean onlyMobileNetworkAvailable) {
        return -10002;
    }

    @Override
    protected int updateBackgroudDataSyncSettings(boolean backgroundData) {
        return -10002;
    }

    @Override
    protected int updateAutoSyncSettings(boolean autoSync) {
        return -10002;
    }

    @Override
    protected int updateMobileNetworkSyncSettings(boolean mobileNetworkSync) {
        return -10002;
    }

    /**
     * Returns -10002 without applying any of the three flags, which is the same result the
     * individual update methods above give.
     */
    @Override
    protected int updateAllSyncSettings(boolean backgroundData, boolean autoSync, boolean mobileNetworkSync) {
        return -10002;
    }


    /**
     * Null instead of an empty array, so callers must check it before reading its length.
     */
    @Override
    protected Dataset[] listOwnedDatasets() {
        return null;
    }

    /**
     * Long results use -10002L, so a caller gets a negative value rather than a dataset id.
     */
    @Override
    protected long getMediaMetadataDatasetId(boolean usecache) {
        return -10002L;
    }

    @Override
    public long addDataset() {
        return -10002L;
    }

    @Override
    public int deleteDataset(long datasetId) {
        return -10002;
    }


    @Override
    protected int addCameraRollUploadDirs() {
        return -10002;
    }

    @Override
    protected int removeCameraRollUploadDirs(List<String> dirs) {
        return -10002;
    }

    @Override
    protected int addCameraRollDownloadFullResDir(String path, int count) {
        return -10002;
    }

    @Override
    protected int removeCameraRollDownloadFullResDir(String path) {
        return -10002;
    }

    @Override
    protected int addCameraRollDownloadLowResDir(String path, int count) {
        return -10002;
    }

    @Override
    protected int removeCameraRollDownloadLowResDir(String path) {
        return -10002;
    }

    @Override
    protected boolean isCameraRollUploadEnabled() {
        return false;
    }

    /**
     * The three directory getters here return null rather than empty lists.
     */
    @Override
    protected List<String> getCameraRollUploadDirs() {
        return null;
    }

    @Override
    protected List<String> getCameraRollLowResDownloadDirs() {
        return null;
    }

    @Override
    protected List<String> getCameraRollFullResDownloadDirs() {
        return null;
    }

    @Override
    protected int setCameraRollUpload(boolean config) {
        return -10002;
    }

    @Override
    protected int sendFileToCameraRoll(String path) {
        return -10002;
    }

    @Override
    protected int getPicstreamUploadingFilesCount() {
        return -10002;
    }

    /**
     * The selection and sort strings are not parsed; the result is null for any query.
     */
    @Override
    protected List<CcdiRpc.PicStreamQueryObject> queryPicStreamItem(String selection, String sort) {
        return null;
    }

    @Override
    protected List<CcdiRpc.PicStreamAlbumFields> queryPicStreamAlbum(String selection, String sort) {
        return null;
    }

    /**
     * Delete and rotate both report false and leave the file at filePath untouched.
     */
    @Override
    protected boolean deletePicStream(String filePath) {
        return false;
    }

    @Override
    protected boolean rotatePicStream(String filePath, String newDegree) {
        return false;
    }

    @Override
    protected boolean isPicstreamIndexSyncdownEnabled() {
        return false;
    }

    @Override
    protected int updatePicstreamIndexSyncdown(boolean enable) {
        return -10002;
    }

    @Override
    @Deprecated
    protected int updatePicStreamGlobalDeleteState(boolean enable) {
        return -10002;
    }


    @Override
    protected int changeMmSyncLocation(String to, boolean enableThumbSync) {
        return -10002;
    }

    @Override
    protected int updateMmThumbSyncState(boolean enable) {
        return -10002;
    }

    @Override
    protected boolean isMmThumbSyncEnabled() {
        return false;
    }

    @Override
    protected String getMmThumbDownloadPath() {
        return null;
    }


    /**
     * metadataList is not filled, so it keeps whatever entries the caller put in before the call;
     * only the -10002 return signals the outcome.
     */
    @Override
    protected int getMetaData(long cloudDeviceId, String selection, String sort, int contentType, ArrayList<HashMap<String, String>> metadataList) {
        return -10002;
    }

    @Override
    protected List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(long cloudDeviceId, String selection, String sort, int contentType) {
        return null;
    }


    /**
     * Returns -10002L where a download handle is expected; passing that value to
     * swUpdateEndDownload, swUpdateCancelDownload or swUpdateGetDownloadProgress here also yields
     * -10002.
     */
    @Override
    protected long swUpdateBeginDownload(String guid, String version, String sdkVersion) {
        return -10002L;
    }

    @Override
    protected int swUpdateEndDownload(long handle, String fileLocation) {
        return -10002;
    }

    @Override
    protected int swUpdateCancelDownload(long handle) {
        return -10002;
    }

    /**
     * The output JSONObject receives no keys, so it stays as the caller built it.
     */
    @Override
    protected int swUpdateCheck(String guid, String version, String ccdVersion, boolean clearCache, JSONObject output) {
        return -10002;
    }

    @Override
    protected long swUpdateCheckApp(String guid, String appVersion, boolean clearCache, JSONObject output) {
        return -10002L;
    }

    @Override
    protected int swUpdateGetDownloadProgress(long handle, JSONObject output) {
        return -10002;
    }

    @Override
    protected int swUpdateSetCcdVersion(String guid, String version) {
        return -10002;
    }

    @Override
    protected int remoteSwUpdate(long userId, long deviceId) {
        return -10002;
    }


    /**
     * Returns null instead of a request id, and the progress listener is never called.
     */
    @Override
    public String downloadAppUpdateToDestinationPath(String fileLocation, FileTransfer.OnTransferProgressListener listener) {
        return null;
    }

    @Override
    public boolean cancelAppUpdateRequestByRequestId(String requestId) {
        return false;
    }

    @Override
    public FileTransfer.RequestStatus checkAppUpdateRequestStatusByRequestId(String requestId) {
        return null;
    }


    /**
     * Throws AcerCloudIllegalArgumentException with the message "invalid application Title ID" for
     * any activity or flags, so callers must catch AcerCloudException here rather than test a
     * return code.
     */
    @Override
    protected int checkAppUpdate(Activity activity, boolean bgCheckOnly, boolean forceInfraDownload) throws AcerCloudException {
        throw new AcerCloudIllegalArgumentException("invalid application Title ID");
    }

    @Override
    protected int forceBackgroundTCPPing() {
        return -10002;
    }

    @Override
    protected int reportDifferentNetwork() {
        return -10002;
    }


    @Override
    protected int getProxyAgentPort() {
        return -10002;
    }

    /**
     * Throws the same exception as checkAppUpdate instead of returning a long, whatever
     * cloudDeviceId is given.
     */
    @Override
    protected long keepMediaServerAwake(long cloudDeviceId) throws AcerCloudException {
        throw new AcerCloudIllegalArgumentException("invalid application Title ID");
    }


    /**
     * Also throws AcerCloudIllegalArgumentException for any suffix, post data or method, so no
     * HttpBaseResponse is ever produced.
     */
    protected CcdiClient.HttpBaseResponse sendPremiumServiceRequest(String suffix, String postData, String method) throws AcerCloudException {
        throw new AcerCloudIllegalArgumentException("invalid application Title ID");
    }

    @Override
    protected String getPairingTokenOfIotDevice(String hardwareInfo, String password) {
        return null;
    }


    /**
     * Returns -10002L in place of a service handle; every httpService method below returns -10002
     * for any handle, including this one.
     */
    @Override
    protected long httpServiceCreate() {
        return -10002L;
    }

    @Override
    protected int httpServiceDestroy(long handle) {
        return -10002;
    }

    @Override
    protected int httpServiceCancelRequest(long handle) {
        return -10002;
    }

    /**
     * The resp array is not written, so any slot the caller reads after the call still holds its
     * earlier value.
     */
    @Override
    protected int httpServiceGet(long handle, String uri, String[] headers, byte[] body, String[] resp) {
        return -10002;
    }

    /**
     * The callback cb is never invoked, so code that waits on it for data or completion is not
     * notified.
     */
    @Override
    protected int httpServiceGetStream(long handle, String uri, String[] headers, byte[] body, final CcdiClient.OnHttpServiceOperationCallback cb) {
        return -10002;
    }

    @Override
    protected int httpServiceGetWithHttpHeaderResponse(long handle, String uri, String[] headers, byte[] body, String[] resp) {
        return -10002;
    }

    @Override
    protected int httpServiceGetStreamWithHttpHeaderResponse(long handle, String uri, String[] headers, byte[] body, final CcdiClient.OnHttpServiceOperationCallback cb) {
        return -10002;
    }

    @Override
    protected int httpServicePut(long handle, String uri, String[] headers, byte[] body, String[] resp) {
        return -10002;
    }

    @Override
    protected int httpServicePutStream(long handle, String uri, String[] headers, final CcdiClient.OnHttpServiceOperationCallback cb, String[] resp) {
        return -10002;
    }

    @Override
    protected int httpServicePost(long handle, String uri, String[] headers, byte[] body, String[] resp) {
        return -10002;
    }

    @Override
    protected int httpServicePostStream(long handle, String uri, String[] headers, final CcdiClient.OnHttpServiceOperationCallback cb, String[] resp) {
        return -10002;
    }

    @Override
    protected int httpServiceDelete(long handle, String uri, String[] headers, byte[] body, String[] resp) {
        return -10002;
    }



    /**
     * Both fragment getters return null rather than a Fragment instance.
     */
    @Override protected Fragment getFeedbackFragment() {return null;}
    @Override protected Fragment getHelpFragment() {return null;}
}

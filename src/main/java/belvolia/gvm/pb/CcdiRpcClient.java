/*
 * Gives typed entry points to the daemon's RPC service. CCDIServiceClient keeps its channel and
 * flag in its ProtoRpcClient base, and each method hands three things to the inherited sendRpc: a
 * fixed method-name string, the caller's request message and the caller's response builder. It
 * then returns sendRpc's int unchanged. The string, not the Java method name, picks the remote
 * call, so it must match the server's name exactly. Calls that carry no reply data take a
 * NoParamResponse builder, and the caller reads any result from the builder it passed in.
 */
package belvolia.gvm.pb;

import belvolia.protobuf.ProtoChannel;
import belvolia.protobuf.ProtoRpcClient;
import belvolia.protobuf.ProtoRpcException;

/**
 * Client side of the cloud-client daemon's RPC service: each method sends its name, its request
 * and reads the response into the builder (see ProtoRpcClient.sendRpc).
 */
public final class CcdiRpcClient {

    /**
     * Not instantiated; the outer class only groups the nested client.
     */
    private CcdiRpcClient() {
    }

    /**
     * Declares no fields of its own, so it remembers nothing between calls: every method below is
     * one independent round trip through the base class.
     */
    public static class CCDIServiceClient extends ProtoRpcClient {

        /**
         * Both arguments go straight to ProtoRpcClient; throwOnAppError is not read anywhere in
         * this class.
         */
        public CCDIServiceClient(ProtoChannel channel, boolean throwOnAppError) {
            super(channel, throwOnAppError);
        }

        /**
         * Each signature fixes its request type and its response builder together, so a call
         * cannot be handed another call's builder without a compile error.
         */
        public int AddDataset(CcdiRpc.AddDatasetInput request,
                CcdiRpc.AddDatasetOutput.Builder response) throws ProtoRpcException {
            // This string is the remote method's name. Renaming the Java method leaves the wire
            // call unchanged, while editing the string targets a different remote method.
            return sendRpc("AddDataset", request, response);
        }

        /**
         * The reply's fields land in the builder the caller passed in; the method itself keeps no
         * copy.
         */
        public int CreateAcceptedPairingToken(CcdiRpc.CreateAcceptedPairingTokenInput request,
                CcdiRpc.CreateAcceptedPairingTokenOutput.Builder response) throws ProtoRpcException {
            return sendRpc("CreateAcceptedPairingToken", request, response);
        }

        public int CreateUserAndAccount(CcdiRpc.CreateUserAndAccountInput request,
                CcdiRpc.CreateUserAndAccountOutput.Builder response) throws ProtoRpcException {
            return sendRpc("CreateUserAndAccount", request, response);
        }

        /**
         * Carries no reply data, so the builder is a NoParamResponse and the int from sendRpc is
         * the only result beyond it.
         */
        public int DeleteDataset(CcdiRpc.DeleteDatasetInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("DeleteDataset", request, response);
        }

        /**
         * First of the three event-queue calls; nothing from its reply is kept here for
         * EventsDequeue or EventsDestroyQueue.
         */
        public int EventsCreateQueue(CcdiRpc.EventsCreateQueueInput request,
                CcdiRpc.EventsCreateQueueOutput.Builder response) throws ProtoRpcException {
            return sendRpc("EventsCreateQueue", request, response);
        }

        /**
         * One dequeue is one round trip; this client does no polling or waiting of its own.
         */
        public int EventsDequeue(CcdiRpc.EventsDequeueInput request,
                CcdiRpc.EventsDequeueOutput.Builder response) throws ProtoRpcException {
            return sendRpc("EventsDequeue", request, response);
        }

        public int EventsDestroyQueue(CcdiRpc.EventsDestroyQueueInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            // Like the other calls with a NoParamResponse builder, it leaves nothing in the
            // builder for the caller to read.
            return sendRpc("EventsDestroyQueue", request, response);
        }

        /**
         * ExternalLogin, Login and Logout are separate remote calls; this class holds no session,
         * so nothing in it changes after a login.
         */
        public int ExternalLogin(CcdiRpc.ExternalLoginInput request,
                CcdiRpc.ExternalLoginOutput.Builder response) throws ProtoRpcException {
            return sendRpc("ExternalLogin", request, response);
        }

        public int GetApplicationUpgradeStatus(CcdiRpc.GetApplicationUpgradeStatusInput request,
                CcdiRpc.GetApplicationUpgradeStatusOutput.Builder response) throws ProtoRpcException {
            return sendRpc("GetApplicationUpgradeStatus", request, response);
        }

        /**
         * GetInfraHttpInfo and InfraHttpRequest are not linked here; nothing from the info reply
         * is fed into a later request.
         */
        public int GetInfraHttpInfo(CcdiRpc.GetInfraHttpInfoInput request,
                CcdiRpc.GetInfraHttpInfoOutput.Builder response) throws ProtoRpcException {
            return sendRpc("GetInfraHttpInfo", request, response);
        }

        public int GetLocalHttpInfo(CcdiRpc.GetLocalHttpInfoInput request,
                CcdiRpc.GetLocalHttpInfoOutput.Builder response) throws ProtoRpcException {
            return sendRpc("GetLocalHttpInfo", request, response);
        }

        /**
         * A plain query: the request goes out and the state arrives in the builder, with no
         * caching on this side.
         */
        public int GetPersonalCloudState(CcdiRpc.GetPersonalCloudStateInput request,
                CcdiRpc.GetPersonalCloudStateOutput.Builder response) throws ProtoRpcException {
            return sendRpc("GetPersonalCloudState", request, response);
        }

        public int GetSyncState(CcdiRpc.GetSyncStateInput request,
                CcdiRpc.GetSyncStateOutput.Builder response) throws ProtoRpcException {
            return sendRpc("GetSyncState", request, response);
        }

        public int GetSystemInfo(CcdiRpc.GetSystemInfoInput request,
                CcdiRpc.GetSystemInfoOutput.Builder response) throws ProtoRpcException {
            return sendRpc("GetSystemInfo", request, response);
        }

        public int GetSystemState(CcdiRpc.GetSystemStateInput request,
                CcdiRpc.GetSystemStateOutput.Builder response) throws ProtoRpcException {
            return sendRpc("GetSystemState", request, response);
        }

        /**
         * Failures reach the caller as ProtoRpcException, of which RpcLayerException is one
         * subclass.
         */
        public int InfraHttpRequest(CcdiRpc.InfraHttpRequestInput request,
                CcdiRpc.InfraHttpRequestOutput.Builder response) throws ProtoRpcException {
            return sendRpc("InfraHttpRequest", request, response);
        }

        /**
         * LinkDevice and UnlinkDevice reply with NoParamResponse, while ListLinkedDevices fills
         * its own output builder.
         */
        public int LinkDevice(CcdiRpc.LinkDeviceInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("LinkDevice", request, response);
        }

        public int ListLinkedDevices(CcdiRpc.ListLinkedDevicesInput request,
                CcdiRpc.ListLinkedDevicesOutput.Builder response) throws ProtoRpcException {
            return sendRpc("ListLinkedDevices", request, response);
        }

        public int ListOwnedDatasets(CcdiRpc.ListOwnedDatasetsInput request,
                CcdiRpc.ListOwnedDatasetsOutput.Builder response) throws ProtoRpcException {
            return sendRpc("ListOwnedDatasets", request, response);
        }

        public int ListUserStorage(CcdiRpc.ListUserStorageInput request,
                CcdiRpc.ListUserStorageOutput.Builder response) throws ProtoRpcException {
            return sendRpc("ListUserStorage", request, response);
        }

        public int Login(CcdiRpc.LoginInput request,
                CcdiRpc.LoginOutput.Builder response) throws ProtoRpcException {
            return sendRpc("Login", request, response);
        }

        public int Logout(CcdiRpc.LogoutInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("Logout", request, response);
        }

        /**
         * The remote name keeps the MCA prefix exactly as written.
         */
        public int MCAQueryMetadataObjects(CcdiRpc.MCAQueryMetadataObjectsInput request,
                CcdiRpc.MCAQueryMetadataObjectsOutput.Builder response) throws ProtoRpcException {
            return sendRpc("MCAQueryMetadataObjects", request, response);
        }

        /**
         * Both the Java and the remote name drop the CCDI prefix that the message types carry, so
         * the string must stay without it.
         */
        public int QueryPicStreamObjects(CcdiRpc.CCDIQueryPicStreamObjectsInput request,
                CcdiRpc.CCDIQueryPicStreamObjectsOutput.Builder response) throws ProtoRpcException {
            return sendRpc("QueryPicStreamObjects", request, response);
        }

        /**
         * RemoteSwUpdateMessage and RemoteWakeup reply with NoParamResponse.
         */
        public int RemoteSwUpdateMessage(CcdiRpc.RemoteSwUpdateMessageInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("RemoteSwUpdateMessage", request, response);
        }

        public int RemoteWakeup(CcdiRpc.RemoteWakeupInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("RemoteWakeup", request, response);
        }

        /**
         * The SWUpdate calls are separate round trips; this class puts no order on check, begin,
         * progress, end or cancel.
         */
        public int SWUpdateBeginDownload(CcdiRpc.SWUpdateBeginDownloadInput request,
                CcdiRpc.SWUpdateBeginDownloadOutput.Builder response) throws ProtoRpcException {
            return sendRpc("SWUpdateBeginDownload", request, response);
        }

        public int SWUpdateCancelDownload(CcdiRpc.SWUpdateCancelDownloadInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("SWUpdateCancelDownload", request, response);
        }

        public int SWUpdateCheck(CcdiRpc.SWUpdateCheckInput request,
                CcdiRpc.SWUpdateCheckOutput.Builder response) throws ProtoRpcException {
            return sendRpc("SWUpdateCheck", request, response);
        }

        public int SWUpdateEndDownload(CcdiRpc.SWUpdateEndDownloadInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("SWUpdateEndDownload", request, response);
        }

        public int SWUpdateGetDownloadProgress(CcdiRpc.SWUpdateGetDownloadProgressInput request,
                CcdiRpc.SWUpdateGetDownloadProgressOutput.Builder response) throws ProtoRpcException {
            return sendRpc("SWUpdateGetDownloadProgress", request, response);
        }

        /**
         * Setting the version replies with NoParamResponse, unlike SWUpdateCheck, which returns an
         * output message.
         */
        public int SWUpdateSetCcdVersion(CcdiRpc.SWUpdateSetCcdVersionInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("SWUpdateSetCcdVersion", request, response);
        }

        /**
         * Of the SharedFiles calls, only Query and StoreFile fill an output builder; Delete, Share
         * and Unshare reply with NoParamResponse.
         */
        public int SharedFilesDeleteSharedFile(CcdiRpc.SharedFilesDeleteSharedFileInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("SharedFilesDeleteSharedFile", request, response);
        }

        public int SharedFilesQuery(CcdiRpc.SharedFilesQueryInput request,
                CcdiRpc.SharedFilesQueryOutput.Builder response) throws ProtoRpcException {
            return sendRpc("SharedFilesQuery", request, response);
        }

        public int SharedFilesShareFile(CcdiRpc.SharedFilesShareFileInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("SharedFilesShareFile", request, response);
        }

        public int SharedFilesStoreFile(CcdiRpc.SharedFilesStoreFileInput request,
                CcdiRpc.SharedFilesStoreFileOutput.Builder response) throws ProtoRpcException {
            return sendRpc("SharedFilesStoreFile", request, response);
        }

        public int SharedFilesUnshareFile(CcdiRpc.SharedFilesUnshareFileInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("SharedFilesUnshareFile", request, response);
        }

        public int UnlinkDevice(CcdiRpc.UnlinkDeviceInput request,
                CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
            return sendRpc("UnlinkDevice", request, response);
        }

        /**
         * The three Update calls each return their own output message rather than NoParamResponse.
         */
        public int UpdateAppState(CcdiRpc.UpdateAppStateInput request,
                CcdiRpc.UpdateAppStateOutput.Builder response) throws ProtoRpcException {
            return sendRpc("UpdateAppState", request, response);
        }

        public int UpdateSyncSettings(CcdiRpc.UpdateSyncSettingsInput request,
                CcdiRpc.UpdateSyncSettingsOutput.Builder response) throws ProtoRpcException {
            return sendRpc("UpdateSyncSettings", request, response);
        }

        public int UpdateSystemState(CcdiRpc.UpdateSystemStateInput request,
                CcdiRpc.UpdateSystemStateOutput.Builder response) throws ProtoRpcException {
            return sendRpc("UpdateSystemState", request, response);
        }
    }
}

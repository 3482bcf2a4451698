package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

class CcdiClientCore {
    private final Context mContext;
    private final CcdiClientRemoteBinder mClient;
    private final String mTitleId;
    private NetworkUtility mNetworkUtility = null;
    private UpdateCheckUtils mUpdateCheckerUtils = null;
    
    private boolean mCheckUpdateIsQA = false;
    private boolean mIsInfraDownload = false;
    private String mLatestAppVersion = null;
    private String mLatestCcdVersion = null;
    private Activity mCheckUpdateAppActivity = null;
    private boolean mForceInfraDownload = false;
    private boolean mIsNeedToCheckApp = false;
    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver = null;
    private HashMap<String, SwUpdateDownloadTask> mTransferTaskPool;
    
    private class NetworkChangeBroadcastReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context, Intent intent) {
          if (intent != null)
              if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) 
                      && mNetworkUtility.isNetworkConnected()) {
                  // The check runs on a new thread so network calls stay off the broadcast thread.
                  // The receiver is unregistered at once, so only the first connected broadcast
                  // triggers the pending check.
                  new Thread(){
                      public void run() {
                          if (mIsNeedToCheckApp) {
                              try {
                                  bgCheckAppUpdate(mCheckUpdateAppActivity, mForceInfraDownload);
                              } catch (AcerCloudException e) {
                                  e.printStackTrace();
                              }
                              // The flag is cleared even when the check throws, so a failed retry
                              // is not repeated on later broadcasts.
                              mIsNeedToCheckApp = false;
                          }
                      }
                  }.start();
                  unregisterNetworkBroadcastReceiver();
              }
      }
    }

    
    protected boolean cancelAppUpdateRequestByRequestId(String requestId) throws AcerCloudException {
        boolean ret = false;
        
        try {
            if (null==requestId)
                throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
            
            // A non-numeric id throws NumberFormatException, which the catch below rewraps as
            // AcerCloudException.
            long rid = Long.valueOf(requestId);
            
            // only software update requests carry this flag bit
            if ((rid&0x00020000)==0x00020000) {
                SwUpdateDownloadTask task = mTransferTaskPool.get(requestId);
                
                if (null==task)
                    throw new AcerCloudNetworkException("requestId does not exist.", 404);
                
                if (task.isCancelled()) {
                    L.i("CcdiClientCore", "the task is cancelled or cancelling");
                } else {
                    ret = task.cancel(true);
                }
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception e) {
            L.e("CcdiClientCore", "Exception, e = "+e);
            throw new AcerCloudException(e.getMessage());
        }
        
        return ret;
    }
    
    protected FileTransfer.RequestStatus checkAppUpdateRequestStatusByRequestId(String requestId) throws AcerCloudException {
        FileTransfer.RequestStatus ret = null;
        
        if (null==requestId)
            throw new AcerCloudIllegalArgumentException("requestId shouldn't be null.");
        
        long rid = Long.valueOf(requestId);
        
        // Unlike the cancel path, an id without the software update bit is reported as not
        // existing with 404.
        if ((rid&0x00020000)!=0x00020000)
            throw new AcerCloudNetworkException("requestId does not exist.", 404);
        
        SwUpdateDownloadTask task = mTransferTaskPool.get(requestId);
        
        if (null==task)
            throw new AcerCloudNetworkException("requestId does not exist.", 404);
        
        ret = new FileTransfer.RequestStatus();
        ret.id = task.requestId;
        ret.status = task.status;
        ret.totalSize = task.totalSize;
        ret.transferredSize = task.transferredSize;
        // A finished task is dropped from the pool once its status has been read, so a second
        // query for the same id gets 404.
        if (task.getStatus()==AsyncTask.Status.FINISHED) {
            mTransferTaskPool.remove(requestId);
        }
        
        return ret;
    }
    
    
   
    protected int checkAppUpdate(Activity activity, boolean silentCheck, boolean forceDownloadFromInfra) throws AcerCloudException {
        // 3 is returned when no check result is produced: the UI path, a finishing activity, or a
        // deferred check.
        int ret = 3;
        
        if (silentCheck) {
            ret = bgCheckAppUpdate(activity, forceDownloadFromInfra);
        } else {
            Intent intent = new Intent(activity, SoftwareUpdateActivity.class);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", activity.getPackageName());
            // The UI path always forces infra download and ignores the forceDownloadFromInfra
            // argument.
            intent.putExtra("com.galdador.aop.extra.FORCE_INFRA_DOWNLOAD", true);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", true);
            activity.startActivity(intent);
        }
        
        return ret;
    }
    
    protected int checkAppUpdate(Activity activity, boolean silentCheck, String[] changeLog) throws AcerCloudException {
        int ret = 3;
        
        if (silentCheck) {
            ret = bgCheckAppUpdate(activity, false, changeLog);
        } else {
            Intent intent = new Intent(activity, SoftwareUpdateActivity.class);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", activity.getPackageName());
            intent.putExtra("com.galdador.aop.extra.FORCE_INFRA_DOWNLOAD", true);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", true);
            activity.startActivity(intent);
        }
        
        return ret;
    }
    
    
    private int bgCheckAppUpdate(Activity activity, boolean forceDownloadFromInfra) throws AcerCloudException {
        return bgCheckAppUpdate(activity, forceDownloadFromInfra, null);
    }
    
    private int bgCheckAppUpdate(Activity activity, boolean forceDownloadFromInfra, String[] changeLog) throws AcerCloudException {
        int ret = 3;
        
        String appGuid = null;
        boolean usePortal = false;
        String appVersion = null;
        String ccdVersion = null;
        
        // Activity and force flag are kept so the receiver can repeat this check once the network
        // returns.
        mCheckUpdateAppActivity = activity;
        mForceInfraDownload = forceDownloadFromInfra;
        
        if (mCheckUpdateAppActivity.isFinishing()) {
            return ret;
        }
        
        if (!mNetworkUtility.isNetworkConnected()) {
            L.i("CcdiClientCore", "no network connection, pending app update check");
            // With no network the check is deferred rather than failed; the receiver reruns it
            // with the stored activity and flag.
            mIsNeedToCheckApp = true;
            registerNetworkBroadcastReceiver();
            return ret;
        } else {
            L.i("CcdiClientCore", "start app update check");
        }
        
        appGuid = getAppGuid();
        if (null==appGuid)
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        
        usePortal = Utils.isUsePortal(mContext.getApplicationContext());
        appVersion = InnerUtils.getPackageVersionName(mContext, mContext.getPackageName());
        if (usePortal) {
            ccdVersion = InnerUtils.getPackageVersionName(mContext, "com.galdador.ccd");
        } else {
            // Without the portal a fixed ccd version string is used in place of a package lookup.
            ccdVersion = "3.10.4.2001";
        }
        
        try {
            JSONObject jsonOutput = new JSONObject();
            int portalBit=0, appBit=0;
            
            // 1). check portal
            L.i("CcdiClientCore", "check portal, isUsePortal: "+usePortal);
            if (usePortal) {
                // The portal package is checked under its own fixed GUID and the installed
                // "com.galdador.ccd" version; bit 2 of the result maps to 1 and bit 1 to 2, with bit 2
                // winning when both are set (v = 3 gives 1).
                long v = swUpdateCheckApp("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion, false, jsonOutput);
                if (2L==(v&2L)) {
                    portalBit = 1;
                } else if (1L==(v&1L)) {
                    portalBit = 2;
                } else {
                    portalBit = 0;
                }
                
                // QA and infra-download flags are OR-ed across checks and calls, so once set they
                // stay true for this instance.
                mCheckUpdateIsQA |= jsonOutput.optBoolean("IsQA", false);
                mIsInfraDownload |= jsonOutput.optBoolean("IsInfraDownload", false);
                mLatestAppVersion = jsonOutput.getString("LatestAppVersion");
                mLatestCcdVersion = jsonOutput.getString("LatestCcdVersion");
                
                L.i("CcdiClientCore", "check portal, app version: "+ccdVersion+", latestAppVersion: "+mLatestAppVersion+", latestCcdVersion: "+mLatestCcdVersion);
            }
            L.i("CcdiClientCore", "check portal update: "+portalBit);
            
            // 1.1). if this is the portal app itself, 
            // then, don't need to check again
            if (usePortal && mTitleId.equals("0000000602000001")) {
                appBit = portalBit;
            } else {
                // 2). check app
                long v = swUpdateCheckApp(appGuid, appVersion, false, jsonOutput);
                if (2L==(v&2L)) {
                    appBit = 1;
                } else if (1L==(v&1L)) {
                    appBit = 2;
                } else {
                    appBit = 0;
                }
                
                mCheckUpdateIsQA |= jsonOutput.optBoolean("IsQA", false);
                mIsInfraDownload |= jsonOutput.optBoolean("IsInfraDownload", false);
                mLatestAppVersion = jsonOutput.getString("LatestAppVersion");
                mLatestCcdVersion = jsonOutput.getString("LatestCcdVersion");
                
                // Only the first slot of changeLog receives the text; null or empty arrays are
                // left untouched.
                if (changeLog!=null && changeLog.length>0) {
                    changeLog[0] = jsonOutput.getString("ChangeLog");
                }
                
                L.i("CcdiClientCore", "check app, app version: "+appVersion+", latestAppVersion: "+mLatestAppVersion+", latestCcdVersion: "+mLatestCcdVersion);
                
                // An optional portal update is raised to 1 when bit 8 of the app check result is
                // set, so the combined result below becomes 1.
                if (usePortal && portalBit == 2
                        && 8L==(v&8L)) {
                    portalBit = 1;
                    L.i("CcdiClientCore", "portal is optional and ccd update bit is critical, change portal to critical");
                }
            }
            
            L.i("CcdiClientCore", "check app update: "+appBit);
            
            // 3). handle both check result
            ret = appBit;
            // With the portal in use, any 1 outranks any 2, which outranks any 5; two zeros give
            // 0. Without the portal the app result stands alone.
            if (usePortal) {
                if (portalBit==0 && appBit==0) {
                    ret = 0;
                } else if (portalBit==1 || appBit==1) {
                    ret = 1;
                } else if (portalBit==2 || appBit==2) {
                    ret = 2;
                } else if (portalBit==5 || appBit==5) {
                    ret = 5;
                }
            }
        } catch (AcerCloudUpdateException e) {
            L.i("CcdiClientCore", "update check error: "+e.getMessage());
            // A failed check returns the exception's error code, which is still passed to
            // handleUpdateResult below.
            ret = e.getErrorCode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The helper is built once with the first activity and force flag; later calls reuse it
        // with those values.
        if (mUpdateCheckerUtils == null) {
            mUpdateCheckerUtils = new UpdateCheckUtils(activity, this, mTitleId, forceDownloadFromInfra);
        }
        mUpdateCheckerUtils.handleUpdateResult(ret, mCheckUpdateIsQA, mIsInfraDownload, mLatestAppVersion, mLatestCcdVersion);
        
        return ret;
    }
    
    private void registerNetworkBroadcastReceiver() {
        // Registration happens at most once until unregistered, so repeated offline checks add no
        // duplicate receivers.
        if (mNetworkChangeBroadcastReceiver == null) {
            mNetworkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver();
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mNetworkChangeBroadcastReceiver, networkFilter);
        }
    }
    
    private void unregisterNetworkBroadcastReceiver() {
        if (mNetworkChangeBroadcastReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangeBroadcastReceiver);
            mNetworkChangeBroadcastReceiver = null;
        }
    }
    
   
    
    protected int forceBackgroundTCPPing() {
        int errcode = 0;
        try {
            CcdiRpc.UpdateSystemStateInput input = CcdiRpc.UpdateSystemStateInput
                    .newBuilder()
                    .setPerformBackgroundTasks(true)
                    .build();

            CcdiRpc.UpdateSystemStateOutput.Builder outputBuilder = CcdiRpc.UpdateSystemStateOutput
                    .newBuilder();

            CcdiRpcClient.CCDIServiceClient rpcClient = getCcdiRpcClient();
            errcode = rpcClient.UpdateSystemState(input, outputBuilder);
            L.i("CcdiClientCore", "forceBgTCPPing() errCode = " + errcode);

        } catch (AppLayerException e) {
            errcode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "forceBackgroundTCPPing", e);
            // -100 marks a transport-level RPC failure, as opposed to the application status taken
            // from AppLayerException.
            errcode = -100;
        }
        return errcode;
    }
    
    
    protected int reportDifferentNetwork() {
        int errcode = 0;
        try {
            CcdiRpc.UpdateSystemStateInput input = CcdiRpc.UpdateSystemStateInput.newBuilder().
                    setReportDifferentNetwork(true).build();
            CcdiRpc.UpdateSystemStateOutput.Builder outputBuilder =
                        CcdiRpc.UpdateSystemStateOutput.newBuilder();
            CcdiRpcClient.CCDIServiceClient rpcClient = getCcdiRpcClient();
            errcode = rpcClient.UpdateSystemState(input, outputBuilder);
            L.i("CcdiClientCore",
                "reportDifferentNetwork: UpdateSystemState() errCode = " + errcode);
        } catch (AppLayerException e) {
            errcode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "reportDifferentNetwork()", e);
            errcode = -100;
        }
        return errcode;
    }
    
    
    protected int getProxyAgentPort() {
        // -1 means the port could not be read; callers test for this value.
        int port = -1;
        try {
            CcdiRpc.GetSystemStateInput systemStateInput =  CcdiRpc.GetSystemStateInput.
                newBuilder().setGetNetworkInfo(true).build();
            CcdiRpc.GetSystemStateOutput.Builder systemStateOutputBuilder =
                CcdiRpc.GetSystemStateOutput.newBuilder();

            CcdiRpcClient.CCDIServiceClient rpcClient = getCcdiRpcClient();
            int errCode = rpcClient.GetSystemState(systemStateInput, systemStateOutputBuilder);
            if (errCode < 0) {
                L.e("CcdiClientCore", "GetSystemState() error. errCode = " + errCode);
            } else {
                CcdiRpc.GetSystemStateOutput systemStateOutput = systemStateOutputBuilder.build();
                port = systemStateOutput.getNetworkInfo().getProxyAgentPort();
            }
        } catch (AppLayerException e) {
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getSyncStatus", e);
        }
        return port;
    }
    
    
    protected long keepMediaServerAwake(long cloudDeviceId) throws AcerCloudException {
        long ret = 0;
        
        // The device id is formatted as 16 zero-padded lowercase hex digits, for example 255
        // becomes "00000000000000ff".
        String did = String.format("%016x", cloudDeviceId);
        
        HttpURLConnection con = null;  
        try {  
            long start = System.currentTimeMillis();
            
            // 1). get proxy agent http port
            int proxyAgentPort = getProxyAgentPort();
            if (proxyAgentPort == -1) {
                L.e("CcdiClientCore", "proxy agent port: "+proxyAgentPort);
                return ret;
            }
            
            // 2). http get request (device id as 16 hex digits)
            StringBuilder url = new StringBuilder("http://127.0.0.1");
            url.append(":").append(proxyAgentPort).append("/cmd/").append(did).append("/keepAwake");
            L.i("CcdiClientCore", "url: "+url.toString());
            URL requestURL = new URL(url.toString());  
            con = (HttpURLConnection) requestURL.openConnection(); 
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            
            int statusCode = con.getResponseCode();
            // The HTTP status code is returned; 0 means the port lookup or the request itself
            // failed.
            ret = statusCode;
            long total = System.currentTimeMillis() - start;
            L.i("CcdiClientCore", " [PROFILING] total time: "+ total);
        } catch(IOException e) {  
            e.printStackTrace();  
        }finally {
            // The connection is always released, including after an IOException.
            if (con != null) {
                con.disconnect();
            }
        }
        
        return ret;
    }
    
    private int correctErrorCodeIfNeeded(Context context, int errCode) {
        // Only -9611 is remapped, and only to -9032 when the connection is behind a walled garden;
        // other codes pass through unchanged.
        if (errCode == -9611) {
            NetworkUtility networkUtils = new NetworkUtility(context);
            if (networkUtils.isWalledGardenConnection()) {
                L.i("CcdiClientCore",
                        "correctErrorCodeIfNeeded(): isWalledGardenConnection is true, errCode = "
                                + errCode);
                errCode = -9032;

            }
        }
        return errCode;
    }

    protected ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> getApplicationUpgradeStatus(
            String serviceTitleId)  {
        ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> ret = null;

        try {

            CcdiRpc.GetApplicationUpgradeStatusInput input = 
                        CcdiRpc.GetApplicationUpgradeStatusInput
                        .newBuilder()
                        .setUserId(getUserId())
                        .setTitleId(serviceTitleId)
                        .setOnlyUseCache(true)
                        .build();

            CcdiRpc.GetApplicationUpgradeStatusOutput.Builder outputBuilder = 
                        CcdiRpc.GetApplicationUpgradeStatusOutput
                        .newBuilder();

            CcdiRpcClient.CCDIServiceClient rpcClient = getCcdiRpcClient();
            int errCode = rpcClient.GetApplicationUpgradeStatus(input, outputBuilder);
            // Returns null on RPC failure, but an empty list when the call succeeds with no
            // entries.
            if (errCode < 0) {
                L.e("CcdiClientCore", "getApplicationUpgradeStatus() failed");
            } else {
                ret = new ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail>(); 
                CcdiRpc.GetApplicationUpgradeStatusOutput output = 
                                outputBuilder.build();
                int startId = 0;
                int endId = output.getUpgradeStatusCount();
                for (int i = startId; i < endId; i++) {
                    CcdiRpc.UpgradeStatusDetails tmpDetail = output
                        .getUpgradeStatus(i);
                    PremiumServiceApi.ApplicationUpgradeStatusDetail detail = 
                                new PremiumServiceApi.ApplicationUpgradeStatusDetail();
                    // Fields missing in a detail keep the defaults of
                    // ApplicationUpgradeStatusDetail.
                    if (tmpDetail.hasUpgradeStatus())
                        detail.status = tmpDetail.getUpgradeStatus();

                    if (tmpDetail.hasExpirationDate())
                        detail.expirationDate = tmpDetail.getExpirationDate();

                    if (tmpDetail.hasItemReferenceId())
                        detail.itemReferenceId = tmpDetail.getItemReferenceId();

                    ret.add(detail);

                }
            }
         
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "AppLayerException", e);
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "ProtoRpcException", e);
        }

        return ret;

    }
    
    protected CcdiClient.HttpBaseResponse sendInfraHttpRequest(String urlSuffix,
            String postData, String method) throws AcerCloudException {
        CcdiClient.HttpBaseResponse httpresp = null;

        // All three arguments must be non-null and non-empty; an empty post body is rejected even
        // for GET.
        if (urlSuffix == null || urlSuffix.length() <= 0 || postData == null
                || postData.length() <= 0 || method == null
                || method.length() <= 0) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        }

        try {

            CcdiRpc.InfraHttpRequestInput input = CcdiRpc.InfraHttpRequestInput
                    .newBuilder()
                    .setUserId(getUserId())
                    .setService(
                            CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
                    .setSecure(true).setPrivilegedOperation(false)
                    .setMethod(getOpsRequestMethod(method))
                    .setUrlSuffix(urlSuffix).setPostData(postData).build();

            CcdiRpc.InfraHttpRequestOutput.Builder outputBuilder = CcdiRpc.InfraHttpRequestOutput
                    .newBuilder();

            CcdiRpcClient.CCDIServiceClient rpcClient = getCcdiRpcClient();
            // A negative errCode does not throw; the caller reads it from the response together
            // with whatever output fields were set.
            int errCode = rpcClient.InfraHttpRequest(input, outputBuilder);
            
            CcdiRpc.InfraHttpRequestOutput output = outputBuilder.build();
            httpresp = new CcdiClient.HttpBaseResponse();

            httpresp.errCode = errCode;
            httpresp.httpResponseCode = output.getResponseCode();
            httpresp.httpResponse = output.getHttpResponse();
            
            L.i("CcdiClientCore", "got response. suffix = " + urlSuffix + ", errCode = "
                    + errCode + ", httpRespCode = " + httpresp.httpResponseCode
                    + ", response = " + httpresp.httpResponse);

        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "AppLayerException", e);
            throw new AcerCloudIOException(e.getMessage());
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "ProtoRpcException", e);
            throw new AcerCloudIOException(e.getMessage());
        }

        return httpresp;

    }
    
    private CcdiRpc.InfraHttpRequestMethod_t getOpsRequestMethod(String method) {
        // Any method other than GET, matched case-insensitively, is sent as POST.
        CcdiRpc.InfraHttpRequestMethod_t ret = CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST;

        if (method != null && method.length() > 0) {
            if (method.equalsIgnoreCase("POST")) {
                ret = CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST;

            } else if (method.equalsIgnoreCase("GET")) {
                ret = CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_GET;
            }
        } else {
            L.e("CcdiClientCore", "invalid method, use http post by default");
        }

        return ret;
    }
    
    public int getSdkVersionCode() {
        int result = 0;
        try {
            // Returns 0 when the remote call fails at the RPC layer.
            result = mClient.getSdkVersionCode();
            L.i("CcdiClientCore", "result: " + result);
        } catch (RpcLayerException e) {
            L.i("CcdiClientCore", "e: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }
}

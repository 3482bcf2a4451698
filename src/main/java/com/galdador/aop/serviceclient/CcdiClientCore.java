/*
 * Wraps the CCD service: most methods build a protobuf request, make a blocking call through the
 * binder's RPC client and turn an app-layer exception into its status code and other RPC failures
 * into -100. A few methods talk HTTP directly on helper threads with their own timeouts. Start-up
 * is split between InitThread, which starts and binds the service, and InitSdkTask, which polls
 * until bound and reports to the listener unless deInitSDK has set mIsDeInit. Update checks keep
 * their activity and flags so a network receiver can replay an offline check. Update downloads run
 * as tasks kept in mTransferTaskPool by request id.
 */
package com.galdador.aop.serviceclient;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.ui.FeedbackFragment;
import com.galdador.aop.ui.HelpFragment;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.aop.util.belvolia.Dataset;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;
import com.galdador.aop.util.belvolia.Utils;
import com.galdador.aop.util.internal.InternalDefines;
import com.galdador.aop.util.internal.TLSSocketFactory;
import com.google.protobuf.ByteString;
import com.belvolia.android_services.IInternalCallback;
import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core class to communicate with CCD. <br/>
 * The RPC invocations in this class are synchronous.
 */
class CcdiClientCore {
	
	
	
	/**
	 * Registered only by registerNetworkBroadcastReceiver, which runs when bgCheckAppUpdate finds
	 * no network. It acts only on the first connectivity broadcast that arrives while the network
	 * is up. It replays the deferred check and then removes itself. A broadcast that arrives while
	 * still offline does nothing, and the receiver stays registered for the next one.
	 */
	private class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Do not care about disconnect or any behavior other than connection broadcast. 
		    if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
		    	// Get network information.
		        if (mNetworkUtility.isNetworkConnected()) {
		        	// The replay runs on a plain thread because bgCheckAppUpdate makes blocking
		        	// RPC and HTTP calls. onReceive runs on the main thread for a receiver
		        	// registered without a handler, so those calls cannot run there.
		        	new Thread() {
		        		@Override
		        		public void run() {
		        			// Set by bgCheckAppUpdate when it deferred a check. If the flag is
		        			// false, the thread ends without any work.
		        			if (mIsNeedToCheckApp) {
		        				try {
		        					// Reuse the previously stored values (mCheckUpdateAppActivity and mForceInfraDownload).
		        					bgCheckAppUpdate(mCheckUpdateAppActivity, mForceInfraDownload);
		        				} catch (AcerCloudException e) {
		        					// Ignore.
		        					e.printStackTrace();
		        				}
		        				
		        				// Cleared after the attempt has returned or thrown, so a failed
		        				// replay is not retried by this receiver.
		        				mIsNeedToCheckApp = false;
		        			}
		        		}
		        	}.start();
		        	
		        	// Runs right after the thread starts, without waiting for it. The field is
		        	// then null, so a later offline check can register a fresh receiver.
		        	unregisterNetworkBroadcastReceiver();
		        }
		    }
		}
	}
	
    /**
     * Moves service start-up and binding off the caller's thread. initSDK creates a new InitThread
     * on every call. InitSdkTask separately polls isBound() until this thread's binding has taken
     * effect.
     */
    private class InitThread extends Thread {
        
        /**
         * Copies of the initSDK arguments, kept so that run() can use them later on its own
         * thread.
         */
        CcdiClientRemoteBinder mThreadBinder = null;
        String mThreadTitleId = null;
        boolean mThreadFgMode = false;
        
        /**
         * The powerMode argument becomes the foreground-mode flag that is passed to bindService.
         */
        public InitThread(CcdiClientRemoteBinder binder, String titleId, boolean powerMode) {
            mThreadBinder = binder;
            mThreadTitleId = titleId;
            mThreadFgMode = powerMode;
        }
        
        @Override
        public void run() {
            // The service is started before it is bound. Because bindService runs second, it
            // targets a service that startCcdiService has already asked to run.
            mThreadBinder.startCcdiService();
            
            mThreadBinder.bindService(mThreadTitleId, mThreadFgMode);
        }
    }

    private static final String LOG_TAG = "CcdiClientCore";

    /**
     * The reset-password URL is this prefix, the infra domain from config, the postfix, and then a
     * Base64 token (see getResetPasswordUrl).
     */
    private static final String URL_RESET_PASSWORD_PREFIX = "https://biw.";
    private static final String URL_RESET_PASSWORD_POSTFIX = "/resetPassword/welcome/#/";
    private static final long INIT_POLLING_TIME = 10000L;
    private static final long PROGRESS_INTERVAL = 1000L;
    /**
     * Together with the next constant this forms the user-attributes URL: the prefix, the
     * clusterId, a dot, the infra domain, this users path, and the user id. For clusterId "3",
     * domain "d" and user 42, the host is api-c3.d and the path is /cloud/v1/users/42.
     */
    private static final String ACP_HOSTNAME_PREFIX = "https://api-c";
    private static final String ACP_HOSTNAME_UPDATE_USER_ATTRBUITE_URI = "/cloud/v1/users/";
    private static final String ACT_PROD_DOMAIN = "cloud.example";
    /**
     * updateUserAttributes sends the ACP credential under this header name. Other methods write
     * the same header name as a literal "name: value" string for the HTTP service.
     */
    private static final String HEADER_CREDENTIAL = "X-aop-credential";
    /**
     * Limit in milliseconds (40 s) on how long updateUserAttributes waits for its worker thread
     * before it returns 408.
     */
    private static final int HTTP_REQUEST_TIMEOUT = 40000;
    private static final String URL_ENCODE_TYPE = "UTF8";
    private static final String KEY_USER_ATTRIBUTE_EMAIL = "email";
    private static final String KEY_USER_ATTRIBUTE_FIRSTNAME = "firstname";
    private static final String KEY_USER_ATTRIBUTE_LASTNAME = "lastname";
    /**
     * privilegeBits is forwarded only when it equals one of the two values below, "0" or "1". Any
     * other value, including null, is left out of the JSON body.
     */
    private static final String KEY_USER_ATTRIBUTE_PRIVILEGE = "privilegeBits";
    private static final String KEY_USER_ATTRIBUTE_OLD_PASSWORD = "old";
    private static final String KEY_USER_ATTRIBUTE_NEW_PASSWORD = "new";
    private static final String KEY_USER_ATTRIBUTE_PASSWORD_FIELD = "password";
    private static final String USER_ATTRIBUTE_PRIVILEGE_RESULAR = "1";
    private static final String USER_ATTRIBUTE_PRIVILEGE_ADMIN = "0";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PARTNER_ID = "partnerId";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_ERROR_CODE = "errCode";
    /**
     * 131072 is 0x20000. mDownloadIndex is pre-incremented, so the first request id is 131073. The
     * cancel and status methods test bit 0x20000 to recognise update-download ids: 131073 &
     * 0x20000 = 0x20000.
     */
    private static final long DOWNLOAD_STARTING_VALUE = 131072L;

    private static final String AZURE_PUSH_NOTIFICATION = "http://push.example/notifications/v1/messages";
    private static final String AZURE_REGISTER_NOTIFICATION = "http://push.example/notifications/v1/registrations";
    private static final String AZURE_PUSH_NOTIFICATION_DEV = "http://push-dev.example/notifications/v1/messages";
    private static final String AZURE_REGISTER_NOTIFICATION_DEV = "http://push-dev.example/notifications/v1/registrations";

    /**
     * Returned by most wrappers when the RPC layer throws anything other than an app-layer
     * exception.
     */
    protected static final int ERROR_CODE_RPC_LAYER = -100;

    //*******************************************************
    //          Variables (Local fields)
    //*******************************************************
    private final String mTitleId;
    private final String mPartnerId;
    private final Context mContext;
    private final CcdiClientRemoteBinder mClient;
    
    /**
     * Set by initSDK. InitSdkTask reports through it in onPostExecute, and the lifecycle callback
     * stub forwards later results to it.
     */
    private CcdiClient.OnSDKInitListenerWithUpdateCheck mInitListener = null;
    /**
     * Maps a request id string to its download task. checkAppUpdateRequestStatusByRequestId
     * removes an entry only after it sees the task FINISHED, so tasks that are never queried stay
     * in the map.
     */
    private HashMap<String, SwUpdateDownloadTask> mTransferTaskPool;
    private NetworkUtility mNetworkUtility = null;
    private UpdateCheckUtils mUpdateCheckerUtils = null;
    /**
     * Holds the last id handed out. downloadAppUpdateToDestinationPath increments it before use.
     */
    private long mDownloadIndex = DOWNLOAD_STARTING_VALUE;
    /**
     * Both flags are only ever OR-ed with check results in this class. Once a check reports true,
     * the flag stays true for the life of this object and is passed to handleUpdateResult.
     */
    private boolean mCheckUpdateIsQA = false;
    private boolean mIsInfraDownload = false;
    /**
     * Overwritten by each stage of bgCheckAppUpdate. When both the portal check and the app check
     * run, the values from the app check are the ones passed on.
     */
    private String mLatestAppVersion = null;
    private String mLatestCcdVersion = null;
    
    /**
     * Stored by every bgCheckAppUpdate call so that NetworkChangeBroadcastReceiver can replay a
     * deferred check with the same activity and infra-download flag.
     */
    private Activity mCheckUpdateAppActivity = null;
    private boolean mForceInfraDownload = false;
    /**
     * Set true only when a check was deferred for lack of network. The receiver's replay thread
     * clears it.
     */
    private boolean mIsNeedToCheckApp = false;
    
    /**
     * -10000 is the starting value for both results, before any update check has set them.
     * -10000 means no lifecycle result yet and matches none of the codes tested in onPostExecute.
     */
    private long mSdkUpdateResult = -10000L;
    private long mAppUpdateResult = -10000L;
    
    /**
     * Set by createEventQueue and cleared by destroyEventQueue. InitSdkTask uses it to report a
     * failed activate() call through onSsoFailed.
     */
    private CcdiClient.OnEventCallbackListener mEventCallback = null;
    /**
     * Created once by InitSdkTask and registered with the binder. deInitSDK unregisters it and
     * sets it to null, so the next init creates and registers a new stub.
     */
    private IInternalCallback mInternalCallback = null;
    
    /**
     * The init task currently in flight. initSDK uses it to avoid running two tasks at once,
     * deInitSDK uses it to cancel, and onPostExecute clears it.
     */
    private InitSdkTask mInitSdkTask = null;
    /**
     * Set by deInitSDK and cleared by initSDK. InitSdkTask.onPostExecute checks it so a task that
     * finishes after de-init reports nothing.
     */
    private boolean mIsDeInit = false;
    /**
     * Non-null exactly while a receiver is registered. The register and unregister methods use it
     * as their guard against double calls.
     */
    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver = null;
           
    /**
     * Reads the title id and partner id once, creates the transfer map and network helper, and
     * then sets process-wide HTTPS defaults. A failure in that last step is only logged, so
     * construction never fails because of it.
     */
    protected CcdiClientCore(Context c, CcdiClientRemoteBinder client) {
        mContext = c;
        mTitleId = PartnerAuthenticator.getTitleId(c);
        mPartnerId = PartnerAuthenticator.getPartnerId(c);
        mClient = client;
        mTransferTaskPool = new HashMap<String, SwUpdateDownloadTask>();
        mNetworkUtility = new NetworkUtility(mContext);

    	try {
	        // These static setters change the defaults for every HttpsURLConnection opened later
	        // in the whole process, not only those opened by this class. updateUserAttributes
	        // relies on them for its direct HTTPS call.
	        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	        HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Every RPC goes through the binder's client. A ProtoRpcException thrown while obtaining the
     * client propagates into the caller's catch blocks like a failure of the call itself.
     */
    private CcdiRpcClient.CCDIServiceClient getCcdiRpcClient() throws ProtoRpcException {
        return mClient.getCcdiRpcClient();
    }

    /**
     * @return the GUID of the application.  If the build
     *         configuration is missing this value, return null instead.
     */
    private String getAppGuid() {
        // An empty resource is turned into null so that callers test a single case.
        // bgCheckAppUpdate throws on null, and the download task returns status 8.
        String ret = mContext.getString(R.string.aop_app_guid);
        if (TextUtils.isEmpty(ret)) {
            ret = null;
        }
        return ret;
    }
    
    /**
     * Throws when the listener is null. Otherwise it stores the listener, clears the de-init flag,
     * starts a new InitThread on every call, and starts a new InitSdkTask unless one is RUNNING. A
     * task that is PENDING or FINISHED is replaced.
     */
    protected void initSDK(CcdiClient.OnSDKInitListenerWithUpdateCheck listener, boolean isForegroundMode) throws AcerCloudIllegalArgumentException {
        if (listener == null) {
            throw new AcerCloudIllegalArgumentException("listener cannot be null");
        }
         
        mInitListener = listener;
        
        // Engage initialization behavior from last de-init.
	    mIsDeInit = false;

        // Start and bind the CCDI service asynchronously in another thread.
        new InitThread(mClient, mTitleId, isForegroundMode).start();
        
        // Only spawn a new InitSdkTask if none is already running.
        if (mInitSdkTask == null || mInitSdkTask.getStatus() != AsyncTask.Status.RUNNING) {
            // Spawn InitSdk process.
            mInitSdkTask = new InitSdkTask();
            // On these API levels the task runs on the thread-pool executor rather than the
            // default serial executor. This keeps it from waiting behind other AsyncTasks in the
            // process. The "" argument is ignored by doInBackground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mInitSdkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                mInitSdkTask.execute("");
            }
        }
    }
    
    /**
     * The flag is set first, so an InitSdkTask that completes during the rest of this method stays
     * silent. The binding itself is left in place.
     */
    protected void deInitSDK() {
        // Engage de-initialization behavior.
    	mIsDeInit = true;
    	
		// Unregistering and setting the field to null makes the next InitSdkTask build and
		// register a new callback stub.
		if (mInternalCallback != null) {
			mClient.unregisterInternalCallback(mInternalCallback);
			mInternalCallback = null;
		}
		
		// Drops a pending offline update check, so a later reconnect does not replay it.
		unregisterNetworkBroadcastReceiver();
    	
    	// Only a RUNNING task is cancelled. cancel(true) can interrupt the 50 ms sleep in the poll
    	// loop. A cancelled AsyncTask skips onPostExecute, and InitSdkTask has no onCancelled
    	// hook, so the listener gets no result.
    	if (mInitSdkTask != null && mInitSdkTask.getStatus() == AsyncTask.Status.RUNNING) {
	    	mInitSdkTask.cancel(true);
    	}
    }
    
    /**
     * Returns false when no binder was supplied. Otherwise the binder's own bound state is
     * returned.
     */
    public boolean isBound() {
        boolean ret = false;
        if (mClient != null) {
            ret = mClient.isBound();
        }
        return ret;
    }

    /**
     * Sync<br>
     * @return the CCD version on success, null on failure.
     */
    protected String getCcdVersion() {
    	// Returns null both for a negative status and for any thrown RPC exception. This method
    	// catches only ProtoRpcException, which must therefore also cover the app-layer failures
    	// that other methods catch separately.
    	String ret = null;
        try {
            CcdiRpc.GetSystemInfoInput request = CcdiRpc.GetSystemInfoInput.newBuilder().
                    setGetCcdVersion(true).
                    build();
            CcdiRpc.GetSystemInfoOutput.Builder response = CcdiRpc.GetSystemInfoOutput.newBuilder();

            // A status of zero or above counts as success, and the version is then read from the
            // response builder without building it first.
            int status = getCcdiRpcClient().GetSystemInfo(request, response);
            if (status >= 0) {
                ret = response.getCcdVersion();
            } else {
                L.e(LOG_TAG, "return code: " + status);
            }
        } catch (ProtoRpcException e) {
        	e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sync<br>
     * @return the error code of the system state update.
     */
    private int stopModule(boolean isStart) {
        // Returns the raw status of UpdateSystemState, the app status from an app-layer exception,
        // or ERROR_CODE_RPC_LAYER. The boolean argument is copied unchanged into the request.
        int errCode;
        try {
            L.i(LOG_TAG);
            CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder().
                    setStopModule(isStart).
                    build();
            CcdiRpc.UpdateSystemStateOutput.Builder response = CcdiRpc.UpdateSystemStateOutput.newBuilder();

            errCode = getCcdiRpcClient().UpdateSystemState(request, response);
            L.i(LOG_TAG, "errCode = " + errCode);
        } catch (AppLayerException e) {
            L.e(LOG_TAG, "err: ", e);
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, "err: ", e);
            errCode = ERROR_CODE_RPC_LAYER;
        }
        return errCode;
    }

    /**
     * Chooses the sign-up route by partner id. One fixed partner id posts a form to the OPS
     * service, and every other id uses the CreateUserAndAccount RPC under its own namespace. Both
     * routes return null when the RPC layer itself fails.
     */
    protected CcdiClient.HttpBaseResponse createAccount(String firstName, String lastName, String email, String password, String countryCode, String language) {
        return "acer".equals(mPartnerId) ?
                createAccountByOps(firstName, lastName, email, password, countryCode, language) :
                createAccountByIas(firstName, lastName, email, password, countryCode, language);
    }

    /**
     * Builds a URL-encoded form and posts it through CCD's infra HTTP request to the OPS service.
     * If UTF-8 encoding throws, the fields encoded before the failure keep their encoded form and
     * the rest stay raw. countryCode and language are never encoded.
     */
    private CcdiClient.HttpBaseResponse createAccountByOps(String firstName, String lastName, String email, String password, String countryCode, String language) {
        String firstNameEnc = firstName;
        String lastNameEnc = lastName;
        String emailEnc = email;
        String passwordEnc = password;
        try {
            // Use UTF-8 to encode the form fields.
            String encodingType = "UTF-8";
            firstNameEnc = URLEncoder.encode(firstName, encodingType);
            lastNameEnc = URLEncoder.encode(lastName, encodingType);
            emailEnc = URLEncoder.encode(email, encodingType);
            passwordEnc = URLEncoder.encode(password, encodingType);
        } catch (UnsupportedEncodingException uee) {
            L.e(LOG_TAG, "Your device does not support UTF-8 encoding, use original password to sign up.");
            uee.printStackTrace();
        }

        // For example, first name "Ann Lee" becomes "userFirstName=Ann+Lee" in the body. The other
        // fields are joined with "&" in the same way, and a fixed regKey field is appended.
        String postData = "userFirstName=" + firstNameEnc + "&userLastName=" + lastNameEnc +
                "&userEmail=" + emailEnc + "&userPwd=" + passwordEnc +
                "&countryCode=" + countryCode +
                "&language=" + language + "&regKey=4444";
        // The password is left out of this log line on purpose. Only the other fields are logged.
        L.i(LOG_TAG, "create account form data: firstName = " + firstName + ", lastName = " + lastName + ", email = " + email + ", countryCode = " + countryCode + ", language = " + language);
        CcdiClient.HttpBaseResponse response = null;
        try {
            CcdiRpc.InfraHttpRequestInput request = CcdiRpc.InfraHttpRequestInput.newBuilder().
                    setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS).
                    setSecure(true).
                    setPrivilegedOperation(false).
                    setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST).
                    setUrlSuffix("json/registerAutoActivate").
                    setPostData(postData).
                    build();
            CcdiRpc.InfraHttpRequestOutput.Builder rspBuilder = CcdiRpc.InfraHttpRequestOutput.newBuilder();
            int errCode = getCcdiRpcClient().InfraHttpRequest(request, rspBuilder);
            // Rewrites -9611 to -9032 when the network is a walled-garden connection, as
            // correctErrorCodeIfNeeded does for all login-style calls.
            errCode = correctErrorCodeIfNeeded(mContext, errCode);
            CcdiRpc.InfraHttpRequestOutput rsp = rspBuilder.build();
            // On success, errCode holds the corrected RPC status, and the HTTP code and body come
            // from the built output.
            response = new CcdiClient.HttpBaseResponse();
            response.errCode = errCode;
            response.httpResponseCode = rsp.getResponseCode();
            response.httpResponse = rsp.getHttpResponse();
        } catch (AppLayerException e) {
            L.e(LOG_TAG, "createAccountAutoActivation", e);
            // For an app-layer failure only errCode is filled in, so httpResponseCode and
            // httpResponse keep their defaults.
            response = new CcdiClient.HttpBaseResponse();
            response.errCode = correctErrorCodeIfNeeded(mContext, e.getAppStatus());
        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, "createAccountAutoActivation", e);
        }
        return response;
    }

    /**
     * Uses the email address both as the username and as the primary address, and the country code
     * both as the country and as the register region. The partner id is used as the namespace.
     */
    private CcdiClient.HttpBaseResponse createAccountByIas(String firstName, String lastName, String email, String password, String countryCode, String language) {
        CcdiClient.HttpBaseResponse response = null;
        try {
            CcdiRpc.CreateUserAndAccountInput pllBuilder = CcdiRpc.CreateUserAndAccountInput.newBuilder().
                    setFirstName(firstName).
                    setLastName(lastName).
                    setUsername(email).
                    setPrimaryEmailAddress(email).
                    setPassword(password).
                    setCountryCode(countryCode).
                    setLanguagelocale(language).
                    setRegisterRegion(countryCode).
                    setNamespace(mPartnerId).
                    build();
            CcdiRpc.CreateUserAndAccountOutput.Builder rspBuilder = CcdiRpc.CreateUserAndAccountOutput.newBuilder();
            int errCode = getCcdiRpcClient().CreateUserAndAccount(pllBuilder, rspBuilder);
            errCode  = correctErrorCodeIfNeeded(mContext, errCode);
            response = new CcdiClient.HttpBaseResponse();
            response.errCode = errCode;
            // The RPC gives no HTTP status, so the corrected error code is copied into
            // httpResponseCode as well. httpResponse carries the service's error message.
            response.httpResponseCode = errCode;
            response.httpResponse = rspBuilder.getErrorMessage();
            L.i(LOG_TAG, "result: " + errCode + ", error message: " + rspBuilder.getErrorMessage());
        } catch (AppLayerException e) {
            L.e(LOG_TAG, e.getMessage());
            response = new CcdiClient.HttpBaseResponse();
            response.errCode = correctErrorCodeIfNeeded(mContext, e.getAppStatus());
        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, e.getMessage());
        }
        return response;
    }
    
    /**
     * Asks the OPS service to resend the confirmation mail. The result is the statusCode field of
     * the JSON reply when present, otherwise the RPC status. It is -1 when the reply cannot be
     * parsed, the app status on an app-layer error, and -100 when the RPC layer fails.
     */
    protected int resendActivationMail(String userEmail) {
		String postData = "userEmail=";
		try {
			// If UTF-8 is unsupported, the raw address is appended instead, so the request is
			// still sent.
			postData += URLEncoder.encode(userEmail, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			postData += userEmail;
		}
		int status = -1; // unknown
		try {
			CcdiRpc.InfraHttpRequestInput request = CcdiRpc.InfraHttpRequestInput
					.newBuilder()
					.setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
					.setSecure(true)
					.setPrivilegedOperation(false)
					.setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
					.setUrlSuffix(
							"json/resendconfirmemail?struts.enableJSONValidation=true")
					.setPostData(postData).build();
			CcdiRpc.InfraHttpRequestOutput.Builder rspBuilder = CcdiRpc.InfraHttpRequestOutput
					.newBuilder();
			status = getCcdiRpcClient().InfraHttpRequest(request, rspBuilder);
			CcdiRpc.InfraHttpRequestOutput rsp = rspBuilder.build();
			String rspString = rsp.getHttpResponse();
			// A null or blank body skips parsing, so the RPC status is returned unchanged.
			if (rspString != null && rspString.trim().length() > 0) {
				try {
					L.i(LOG_TAG, rspString);
					// Keep only the part from the first '{' to the last '}'.
					int begin = rspString.indexOf("{"); // the first position of {
					// For the body 'x{"statusCode":0}y', begin is 1 and leaves
					// '{"statusCode":0}y'. The last '}' is at 15, so substring(0, 16) yields
					// '{"statusCode":0}'. A body without '{' makes begin -1, substring throws, and
					// the catch returns -1.
					rspString = rspString.substring(begin);
					int end = rspString.lastIndexOf("}");
					rspString = rspString.substring(0, end + 1);
					JSONObject obj = new JSONObject(rspString);
					if (obj != null && obj.has("statusCode")) {
						// optInt returns 0 when the value is not a number, so a non-numeric
						// statusCode is reported as 0.
						status = obj.optInt("statusCode");
					}
				} catch (Exception e) {
					L.e(LOG_TAG, "Error parsing http response." + e.getMessage());
					status = -1; // unknown error
				}
			}
		} catch (AppLayerException e) {
			status = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e(LOG_TAG, "resendActivationMail(): ", e);
			status = ERROR_CODE_RPC_LAYER;
		}
		return status;
	}

    /**
     * Builds the link from the configured infra domain. The token is a JSON object holding the
     * partner id, the locale and a username. The username is the email only when it matches
     * Patterns.EMAIL_ADDRESS, otherwise it is an empty string. The token is Base64-encoded with
     * Base64.DEFAULT and appended after the "#/" fragment marker.
     */
    protected String getResetPasswordUrl(String locale, String email) {
    	String url = null;
		String partnerId = PartnerAuthenticator.getPartnerId(mContext);
		String domain = InnerUtils.getInfraDomainFromConfig(mContext);
		
		url = URL_RESET_PASSWORD_PREFIX + domain + URL_RESET_PASSWORD_POSTFIX;
		JSONObject info = new JSONObject();
		try {
			info.put(KEY_PARTNER_ID, partnerId);
			if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				info.put(KEY_USERNAME, email);
			} else {
				info.put(KEY_USERNAME, "");
			}
			info.put(KEY_LOCALE, locale);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		byte[] mTokenData = null;
		try {
			// The JSON text is turned into UTF-8 bytes before Base64 encoding. For example, the
			// object {"partnerId":"p","username":"","locale":"en"} is encoded as a whole.
			mTokenData = info.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String encodedString = Base64.encodeToString(mTokenData,
				Base64.DEFAULT);
		url = url + encodedString;
		return url;
	}

    /**
     * Fetches the ACP credential JSON, then POSTs the new attributes directly to the ACP host on a
     * worker thread and waits up to 40 s. The result is 0 for HTTP 200, otherwise the HTTP status
     * or the body's errCode. It is 408 if the wait runs out, -10007 if the wait is interrupted,
     * and -10008 for the one partner id that is refused.
     */
    protected int updateUserAttributes(String email, String firstName, String lastName, String privilegeBits, String oldPassword, String newPassword) {
        final int[] errCode = new int[1];
        final String domain = InnerUtils.getInfraDomainFromConfig(mContext);
		String ACPCredentialHeader = "";
		String Cluster = "";
		String userAttributes = getAcpCredential();
		getUserId();
		try {
			// A null credential is parsed as "", which throws JSONException. The header and
			// cluster then stay empty strings, and the request still goes out.
			JSONObject obj = new JSONObject(userAttributes != null ? userAttributes : "");
			ACPCredentialHeader = obj.getString("acpCredentialHeader");
			Cluster = obj.getString("clusterId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With cluster "3", domain "d" and user 42, the host is api-c3.d and the path is
		// /cloud/v1/users/42. getUserId is queried again here, so this is another RPC.
		final String url = ACP_HOSTNAME_PREFIX + Cluster + "."
				+ domain + ACP_HOSTNAME_UPDATE_USER_ATTRBUITE_URI + getUserId();

		String partnerId = PartnerAuthenticator.getPartnerId(mContext);
		// This partner id is refused before any HTTP work, and -10008 is returned.
		if ("acer".equals(partnerId)) {
			L.i(LOG_TAG,"update user attributes only works for non-acer partner");
			errCode[0] = -10008;
		} else {
			JSONObject obj = new JSONObject();
			try {
				obj.put(KEY_USER_ATTRIBUTE_EMAIL, email);
				obj.put(KEY_USER_ATTRIBUTE_FIRSTNAME, firstName);
				obj.put(KEY_USER_ATTRIBUTE_LASTNAME, lastName);
				if (privilegeBits != null &&
						(privilegeBits.equals(USER_ATTRIBUTE_PRIVILEGE_ADMIN) || privilegeBits.equals(USER_ATTRIBUTE_PRIVILEGE_RESULAR))){
					obj.put(KEY_USER_ATTRIBUTE_PRIVILEGE, privilegeBits);
				}
				// The password change is nested, so the body looks like {"email":…, "firstname":…,
				// "lastname":…, "password":{"old":"a","new":"b"}}, with privilegeBits added only
				// when it is "0" or "1".
				JSONObject passwordObj = new JSONObject();
				passwordObj.put(KEY_USER_ATTRIBUTE_OLD_PASSWORD, oldPassword);
				passwordObj.put(KEY_USER_ATTRIBUTE_NEW_PASSWORD, newPassword);
				obj.put(KEY_USER_ATTRIBUTE_PASSWORD_FIELD, passwordObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			final String userAttrStr = obj.toString();
			final String acpCredential = ACPCredentialHeader;

            // The HTTP exchange runs on its own thread so that the caller can bound the wait with
            // join. The one-element array lets the thread hand its result back, because captured
            // locals must be final.
            Thread t = new Thread() {
                @Override
                public void run() {
                    HttpsURLConnection conn = null;
                    try {
                        URL mURL = new URL(url);
                        conn = (HttpsURLConnection) mURL.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setUseCaches(false);
                        conn.setRequestProperty(HEADER_CREDENTIAL, acpCredential);
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        // The body is written as UTF-8 bytes. setDoOutput(true) above is what
                        // allows getOutputStream here.
                        byte[] outputInBytes = userAttrStr.getBytes("UTF-8");
                        OutputStream os = conn.getOutputStream();
                        os.write(outputInBytes);
                        os.close();

                        // Read the status first so that error responses are not reported as success.
                        errCode[0] = conn.getResponseCode();
                        // For status 400 and above, HttpURLConnection.getInputStream throws
                        // IOException. The catch then leaves errCode[0] holding the status read
                        // just before, for example 401.
                        InputStream in = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String msg = "";
                        String buf = "";
                        while ((buf = reader.readLine()) != null) {
                            msg += buf;
                        }
                        reader.close();
                        in.close();
                        L.i(LOG_TAG, "Update User Attributes " + errCode[0] + ", msg:" + msg);
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            // A non-null errCode in the body overrides the HTTP status. For
                            // example, HTTP 200 with {"errCode":-5} makes the method return -5,
                            // because the mapping below changes only 200 to 0.
                            if (jsonObject.has(KEY_ERROR_CODE) && !jsonObject.isNull(KEY_ERROR_CODE)) {
                                errCode[0] = jsonObject.getInt(KEY_ERROR_CODE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            };
            t.start();

            try {
                // The wait lasts at most 40 s. If it times out, a timeout status is returned while
                // the thread goes on running.
                t.join(HTTP_REQUEST_TIMEOUT);
                // The thread keeps running after a timeout, and its later write to errCode[0] is
                // never read.
                if (t.isAlive()) {
                    return HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                }

                // Only an exact 200 becomes 0. For example, 201 is returned as 201.
                if (errCode[0] == 200) {    // HttpURLConnection.HTTP_OK
                    errCode[0] = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -10007;
            }
        }
		return errCode[0];
	}

        /**
         * Get credential for APIs those need acpCredential in HTTP header
         * @return acpCredential
         */
        protected String getAcpCredential() {
        // Asks the local HTTP service for /self/v1/userinfo, authenticated with the credential
        // from httpServiceGetCredential. It returns the raw response body, or null if none was
        // written. The status of the GET is not checked. updateUserAttributes parses this body for
        // acpCredentialHeader and clusterId.
        String gotCredential = null;

        String[]  resolvResult = new String[1];
        // The HTTP service takes each header as one "name: value" string, not as a key and a
        // value.
        String[] headers = new String[]{
        "X-aop-credential: "+httpServiceGetCredential()
        };
        // Default: GET method, no body payload
        long httpHandle = httpServiceCreate();
        httpServiceGet(httpHandle, "/self/v1/userinfo", headers, null, resolvResult);
        httpServiceDestroy(httpHandle);
        gotCredential = resolvResult[0];
        return gotCredential;
    }

    //==================================================

    private int activate(boolean singleSignOn) {
        // Posts {"singleSignOn":true|false} to /self/v1/activate through the local HTTP service.
        // An errCode in the reply overrides the status, and 200 becomes 0. For example, status 200
        // with {"errCode":-1} returns -1. InitSdkTask calls this with false after a successful
        // init.
        String uri = "/self/v1/activate" ;
        String[]  resolvResult = new String[1];
        String[]  headers = new String[]{};

        //POST json : payload common
        JSONObject json = new JSONObject();
        try {
            json.putOpt("singleSignOn", singleSignOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStringBody = json.toString() ;
        // Calls the binder directly rather than the wrapper methods further down. The handle is
        // destroyed only after the reply has been read.
        long httpHandle = mClient.httpServiceCreate();
        int statusCode  = mClient.httpServicePost(httpHandle, uri, headers, jsonStringBody.getBytes(), resolvResult);
        String response = resolvResult[0] ;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jResponse = new JSONObject(response);
                if (jResponse.has("errCode")) {
                    statusCode = jResponse.getInt("errCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mClient.httpServiceDestroy(httpHandle);
        L.i("CcdiClientCore", "statusCode = " + statusCode + ", response = " + response);
        if(statusCode == 200) {
            statusCode = 0;
        }
        return statusCode;
    }

    /**
     * Throws when getUserId returns a negative error code, with the code as the message.
     * prepareLogin parses that message back with Integer.valueOf. A user id of 0 means no player
     * is signed in.
     */
    protected boolean isLoggedIn() throws AcerCloudException {
        long userId = getUserId();
        if (userId < 0) {
            throw new AcerCloudException(String.valueOf(userId));
        }

        return userId != 0;
    }

    /**
     * Every call makes a fresh GetSystemState RPC and reads the first player's user id. It returns
     * 0 when there is no player and a negative value for an RPC status, an app status or -100.
     * Callers tell an id from an error by its sign. Methods that pass this value into requests
     * make one extra round trip per call.
     */
    protected long getUserId() {

        long userId;
        try {
            L.i("CcdiClientCore", "getUserId begin : time = " + System.currentTimeMillis());
            CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder().setGetPlayers(true).build();
            CcdiRpc.GetSystemStateOutput.Builder response = CcdiRpc.GetSystemStateOutput.newBuilder();
            int ret = getCcdiRpcClient().GetSystemState(request, response);
            if (ret < 0) {
                L.e("CcdiClientCore", "getUserId() failed");
                userId = ret;
            } else {
                CcdiRpc.GetSystemStateOutput retResponse = response.build();

                // Only index 0 is read. Any additional players in the list are ignored.
                if (retResponse.getPlayers().getPlayersCount() >= 1)
                {
                    L.i("CcdiClientCore", "getUserId end : time = " + System.currentTimeMillis());
                    userId = retResponse.getPlayers().getPlayers(0).getUserId();
                } else {
                    userId = 0;
                }
            }
        } catch (AppLayerException e) {
        	L.e("CcdiClientCore", "AppLayerException", e);
            userId = e.getAppStatus();
        } catch (ProtoRpcException e) {
        	L.e("CcdiClientCore", "ProtoRpcException", e);
            userId = -100;
        }
        return userId;
    }

    /**
     * Same query as getUserId, but returns the first player's account id. It returns null on a
     * negative status, when there is no player, or when the call throws. App-layer failures are
     * dropped without logging.
     */
    protected String getAccountId() {

        String accountId = null;
        try {
            L.i("CcdiClientCore", "getAccountId begin : time = " + System.currentTimeMillis());
            CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder().setGetPlayers(true).build();
            CcdiRpc.GetSystemStateOutput.Builder response = CcdiRpc.GetSystemStateOutput.newBuilder();
            int ret = getCcdiRpcClient().GetSystemState(request, response);
            if (ret < 0) {
                L.e("CcdiClientCore", "getAccountId() failed: " + ret);
            } else {
                CcdiRpc.GetSystemStateOutput retResponse = response.build();
                if (retResponse.getPlayers().getPlayersCount() >= 1)
                {
                    L.i("CcdiClientCore", "getAccountId end : time = " + System.currentTimeMillis());
                    accountId = retResponse.getPlayers().getPlayers(0).getAccountId();
                }
            }
        } catch (AppLayerException e) {
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getAccountId", e);
        }
        
        return accountId;
    }

    /**
     * Link to cloud using this device's specified parameters<br/>
     * <b>Invoke this API may require the CCD to perform authorize action, i.e.,
     * pass-code</b> <br/>
     *
     */
    protected int linkDevice(String deviceName, String deviceClass, boolean hasCameraDevice) {
        // Links this device to the signed-in user. The user id comes from a nested getUserId RPC.
        // The OS version is sent as "Android " plus the release string, for example "Android 9".
        // The result is the RPC status, the app status, or -100.
        int result;
        try {
            L.i("CcdiClientCore", "linkDevice begin");
            long startTime = System.currentTimeMillis();
            CcdiRpc.LinkDeviceInput request = CcdiRpc.LinkDeviceInput.newBuilder().setUserId(getUserId())
                    .setDeviceName(deviceName).setIsAcerDevice(CcdSdkDefines.isAcerDevice())
                    .setOsVersion("Android " + android.os.Build.VERSION.RELEASE)
                    .setDeviceClass(deviceClass).setDeviceHasCamera(hasCameraDevice).build();
            CcdiRpc.NoParamResponse.Builder response = CcdiRpc.NoParamResponse.newBuilder();
            result = getCcdiRpcClient().LinkDevice(request, response);
            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] linkDevice end. Time = " + (endTime - startTime));
        } catch (AppLayerException e) {
            result = (int) e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "linkDevice", e);
            result = -100;
        }
        return result;
    }

    /**
     * Sends only the user id, leaving the device id unset. The overload below also sets an
     * explicit device id.
     */
    protected int unlinkDevice() {
        int result;
        try {
            L.i("CcdiClientCore", "unlinkDevice begin");
            long startTime = System.currentTimeMillis();
            CcdiRpc.UnlinkDeviceInput request = CcdiRpc.UnlinkDeviceInput.newBuilder().
                    setUserId(getUserId()).build();
            CcdiRpc.NoParamResponse.Builder response = CcdiRpc.NoParamResponse.newBuilder();
            result = getCcdiRpcClient().UnlinkDevice(request, response);
            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] unlinkDevice end. Time = " + (endTime - startTime));
        } catch (AppLayerException e) {
            result = (int) e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "unlinkDevice", e);
            result = -100;
        }
        return result;
    }

    /**
     * Unlinks the device with the given id for the signed-in user. Errors are mapped the same way
     * as in the overload without a device id.
     */
    protected int unlinkDevice(long deviceId) {
        int result;
        try {
            L.i("CcdiClientCore", "unlinkDevice by ID begin");
            long startTime = System.currentTimeMillis();
            CcdiRpc.UnlinkDeviceInput request = CcdiRpc.UnlinkDeviceInput.newBuilder().
                    setDeviceId(deviceId).
                    setUserId(getUserId()).
                    build();
            CcdiRpc.NoParamResponse.Builder response = CcdiRpc.NoParamResponse.newBuilder();
            result = getCcdiRpcClient().UnlinkDevice(request, response);
            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] unlinkDevice by ID end. Time = " + (endTime - startTime));
        } catch (AppLayerException e) {
            result = (int) e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "unlinkDevice by ID", e);
            result = -100;
        }
        return result;
    }

    /**
     * On the main looper, prepareLogin runs on a separate thread while this thread waits on a
     * one-count latch. The caller therefore still blocks until the result is ready, but none of
     * the login work runs on the main thread itself. On any other thread it runs directly.
     */
    protected int login(final String userName, final String password, final boolean eulaAgreed, final boolean isRelogin) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Run the blocking login off the main thread and wait for it
            final int[] result = new int[1];
            final CountDownLatch latch = new CountDownLatch(1);
            Thread loginThread = new Thread() {

                @Override
                public void run() {
                    super.run();
                    result[0] = prepareLogin(false, userName, password, eulaAgreed, isRelogin);
                    latch.countDown();
                }
            };
            loginThread.start();
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return result[0];
        } else {
            return prepareLogin(false, userName, password, eulaAgreed, isRelogin);
        }
    }

    /**
     * Unlike login, this variant has no main-looper check, so prepareLogin's blocking calls run on
     * the caller's thread.
     */
    protected int loginWithToken(final String userName, final String token, final boolean eulaAgreed, boolean isRelogin) {
        return prepareLogin(true, userName, token, eulaAgreed, isRelogin);
    }

    /**
     * Does nothing and returns 0 if a user is already signed in. Otherwise it logs in, then links
     * the device. If linking fails it logs out again and returns the link error. After a
     * successful link it reports the foreground app, sends the post-login broadcasts and updates
     * sync settings. A negative login result is returned without linking.
     */
    protected int prepareLogin(boolean useToken, String userName, String passwordOrToken, boolean eulaAgreed,
            boolean isRelogin) {
        int result;
        try {
            if (isLoggedIn()) {
                L.w("CcdiClientCore", "login() still in login state, ignore the requrest");
                return 0;
            }
        } catch (AcerCloudException e1) {
            L.w("CcdiClientCore", "check login error: " + e1.getMessage());
            // Turns the message written by isLoggedIn back into a number, for example "-100" into
            // -100.
            result = Integer.valueOf(e1.getMessage());
            return result;
        }

        boolean usePortal = Utils.isUsePortal(mContext);
        NetworkUtility networkUtil = new NetworkUtility(mContext);

        // The old cloud-data folder is cleaned up only on a fresh login, not a relogin, and only
        // when the rename succeeded. The work is handed to a background task marked with process
        // type 178.
        if (!isRelogin && Utils.renameCloudDataRootFolderForCleanUp(mContext)) {
            Intent clearCloudData = new Intent();
            clearCloudData.putExtra("bundle_process_type", 178);

            Utils.launchBackgroundTask(mContext, usePortal, clearCloudData);
        }
        
        CcdSdkDefines.createAcerCloudRootFolder();

        long startTimeUpdate = System.currentTimeMillis();
        // Reports whether only a mobile (3G) connection is available before the login call. The
        // timestamps around this call and the login feed the profiling log at the end.
        updateMobileNetworkState(networkUtil.is3GConnected());
        long finishTimeUpdate = System.currentTimeMillis();
        
        if (useToken) {
            result = performLoginWithToken(userName, passwordOrToken, eulaAgreed);
        } else {
            result = performLogin(userName, passwordOrToken, eulaAgreed);
        }
        long finishTimeLogin = System.currentTimeMillis();

        if (result < 0)
        {
            L.e("CcdiClientCore", "Failed to log in, result = " + result);
        } else {
            String externalCacheDir = InnerUtils.getExternalStorageDirectory(mContext.getApplicationContext());
            // From KitKat on, the second external cache dir (index 1) is used when more than one
            // exists, and a null entry at that index disables the path. With one or no entries,
            // the raw external storage path from InnerUtils is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] cachePaths = mContext.getExternalCacheDirs();
                if (cachePaths != null && cachePaths.length > 1) {
                    if (cachePaths[1] == null){
                        L.e("CcdiClientCore", "external cache dir list is not empty, but cachePaths[1] is null.");
                        externalCacheDir = null;
                    } else {
                        externalCacheDir = cachePaths[1].getAbsolutePath();
                    }
                }
            } else {
                // Before KitKat the cache path is built by hand. For example, "/mnt/sdcard"
                // becomes "/mnt/sdcard/Android/data/<package>/cache", and "/users" is appended
                // below. concat("") leaves a path that already ends in "/" unchanged.
                if (externalCacheDir != null) {
                    if (externalCacheDir.endsWith("/")){
                        externalCacheDir = externalCacheDir.concat("");
                    } else {
                        externalCacheDir = externalCacheDir.concat("/");
                    }
                    externalCacheDir = String.format("%sAndroid/data/%s/cache", externalCacheDir, 
                            mContext.getApplicationInfo().packageName);
                 }
            }

            if (externalCacheDir != null) {
                externalCacheDir = externalCacheDir + "/users";
            }

            // A null location clears the metadata thumbnail destination (see
            // changeMmSyncLocation). Thumbnail sync is switched on either way.
            changeMmSyncLocation(externalCacheDir, true);
            boolean isWifi = networkUtil.isWifiConnected();
            // The delayed device-state broadcast is sent only on Wi-Fi, not on mobile data.
            if (isWifi) {
                Intent intent = new Intent("com.galdador.ccd.BROADCAST_MESASGE_SEND_DEVICE_STATE_DELAYED");
                mContext.sendBroadcast(intent);
            }

            // The device is named "MANUFACTURER MODEL", for example "Maker X1", and classed as
            // Tablet or Phone. The camera flag is always sent as true.
            String deviceName = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
            String deviceClass = InnerUtils.isTablet(mContext) ? "Tablet" : "Phone";
            boolean hasCameraDevice = true;
            result = linkDevice(deviceName, deviceClass, hasCameraDevice);
            long finishTimeLinkDevice = System.currentTimeMillis();

            // The log text for these two link codes speaks of device limits. Like any other
            // negative link result, each one signs the user out again, so the returned value is
            // the link error, not the logout result.
            switch (result) {
            case -32262: {
                int ret = logout();
                L.e("CcdiClientCore", "doSignIn() too many deivce, invoke doLogout() ret = " + ret);
                break;
            }

            case -32240: {
                int ret = logout();
                L.e("CcdiClientCore", "doSignIn() too many non Acer deivce, invoke doLogout() ret = " + ret);
                break;
            }

            default:
                if (result < 0) {
                    int ret = logout();
                    L.e("CcdiClientCore", "doSignIn() Failed to linkDevice, result = " + result
                            + ", invoke doLogout() ret = " + ret);
                } else {
                    String packageName = null;
                    String titleId = null;
                    // When the portal is used, the portal package and its fixed title id are
                    // reported. Without the portal, only the three listed packages report
                    // themselves. Any other package leaves the package name and title id null.
                    if (Utils.isUsePortal(mContext)) {
                        L.v("CcdiClientCore", "UsePortal is true, set forground mode with MEDIA_ALL.");
                        packageName = "com.galdador.ccd";
                        titleId = "0000000602000001";
                    } else {
                        if ("com.galdador.c5photo".equals(mContext.getPackageName())
                                || "com.galdador.c5music".equals(mContext.getPackageName())
                                || "com.galdador.c5video".equals(mContext.getPackageName())) {
                            L.i("CcdiClientCore", "UsePortal is false, set forground mode with " + packageName);
                            packageName = mContext.getPackageName();
                            titleId = mTitleId;
                        } else {
                            L.w("CcdiClientCore", "The application doesn't need to sync metadata, skip to report foreground.");
                        }
                    }
                    String version = InnerUtils.getPackageVersionName(mContext, packageName);
                    if (version != null) {
                        // The app id is "titleId:version", for example "0000000602000002:1.4".
                        // getAppType derives the CCD app type from the title-id part.
                        updateAppState(titleId + ":" + version, true);
                    } else {
                        L.w("CcdiClientCore", "cannot retrieve application version name");
                    }

                    Intent ccdintent = new Intent(
                            "com.galdador.ccd.action.ACTION_POST_PROCESS_ADD_ACCOUNT");
                    mContext.sendBroadcast(ccdintent);

                    Intent loginBroadcast = new Intent(
                            "com.galdador.ccd.action.ACTION_SIGN_IN_ACERCLOUD");
                    mContext.sendBroadcast(loginBroadcast);

                    // LOGIN_FINISH is delivered only to receivers holding the permission named in
                    // the resource, and it is skipped entirely when that resource is empty.
                    String AOPPermission = mContext.getString(R.string.aop_data_sync_permission);
                    if (!TextUtils.isEmpty(AOPPermission)) {
                        Intent AOPintent = new Intent("com.galdador.ccd.action.LOGIN_FINISH");
                        mContext.sendBroadcast(AOPintent, AOPPermission);
                    }

                    L.i("CcdiClientCore", "Succeed to login, sync data set to updated.");
                    // Flags cached sync data as updated for other readers of the same preference.
                    PreferencesManager.putBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED", true);
                    
                    // Passes a fixed value of 7 to the sync-settings update. That argument is left
                    // unexplained in this class.
                    InnerUtils.updateNetworkAndSyncSettings(mContext, usePortal, 7);
                    L.i("CcdiClientCore", " [PROFILING] updateMobileNetworkState()=" + (finishTimeUpdate - startTimeUpdate) + " login()=" + (finishTimeLogin - finishTimeUpdate) + " linkDevice()=" + (finishTimeLinkDevice - finishTimeLogin));
                }
                break;
            }
        }
        return result;
    }

    /**
     * Sends a password login, with the password set only when it is non-null. An app-layer failure
     * whose error text names one of the two external provider ids from InternalDefines becomes
     * -40142 or -40143. Other failures go through correctErrorCodeIfNeeded, and RPC-layer failures
     * give -100.
     */
    private int performLogin(String userName, String password, boolean eulaAgreed) {
        Log.i("CcdiClientCore", "doLogin begin");
        int result;
        CcdiRpc.LoginOutput.Builder response = null;
        try {
            CcdiRpc.LoginInput.Builder request = CcdiRpc.LoginInput.newBuilder()
                    .setUserName(userName)
                    .setAcEulaAgreed(eulaAgreed);

            long startTime = System.currentTimeMillis();
            if (password != null) {
                request.setPassword(password);
            }

            response = CcdiRpc.LoginOutput.newBuilder();
            result = getCcdiRpcClient().Login(request.build(), response);

            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] doLogin end. Time = " + (endTime - startTime));

            result = correctErrorCodeIfNeeded(mContext, result);
        } catch (AppLayerException e) {
            // The failed call may still have filled the output builder. Its error message is what
            // tells a provider-account conflict apart from other app errors.
            CcdiRpc.LoginOutput res = response.build();
            String errorMsg = res.getErrorMessage();

            if (errorMsg.contains(InternalDefines.GOOGLE_PROVIDER_ID)) {
                result = -40142;
            } else if (errorMsg.contains(InternalDefines.FACEBOOK_PROVIDER_ID)) {
                result = -40143;
            } else {
                result = correctErrorCodeIfNeeded(mContext, (int) e.getAppStatus());
            }
        } catch (ProtoRpcException e) {

            L.e("CcdiClientCore", "login", e);
            result = -100;
        }
        return result;
    }

    /**
     * Same LoginInput as performLogin, but with a pairing token in place of the password, and
     * without the provider-id mapping on failure.
     */
    private int performLoginWithToken(String userName, String pairingToken, boolean eulaAgreed) {
        L.i("CcdiClientCore", "doLoginWithToken begin");
        int result;
        try {
            CcdiRpc.LoginInput.Builder request = CcdiRpc.LoginInput.newBuilder()
                    .setUserName(userName)
                    .setAcEulaAgreed(eulaAgreed);

            long startTime = System.currentTimeMillis();
            if (pairingToken != null) {
                request.setPairingToken(pairingToken);
            }
            CcdiRpc.LoginOutput.Builder response = CcdiRpc.LoginOutput.newBuilder();
            result = getCcdiRpcClient().Login(request.build(), response);
            long endTime = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] doLoginWithToken end. Time = " + (endTime - startTime));
            result = correctErrorCodeIfNeeded(mContext, result);
        } catch (AppLayerException e) {
            result = correctErrorCodeIfNeeded(mContext, (int) e.getAppStatus());
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "loginWithToken", e);
            result = -100;
        }
        return result;
    }

    /**
     * Logs in with an external provider's access token. An empty token returns -10005 without any
     * RPC. Codes -30452 and -30914 are returned inside the response, with -30914 refined by
     * provider id. Other app-layer errors are thrown as AcerCloudIOException carrying the status,
     * and RPC-layer errors as AcerCloudException.
     */
    protected CcdiClient.ExternalLoginResponse externalLogin(String token,
                                                  String country,
                                                  String providerName,
                                                  String hostHwid,
                                                  String namespace) throws AcerCloudException {
        CcdiClient.ExternalLoginResponse loginResponse = new CcdiClient.ExternalLoginResponse();
        L.i("CcdiClientCore", "performExternalLogin begin");

        CcdiRpc.ExternalCredentialAttribute.Builder credentialAttributesBuilder = null;

        if (null != token && token.length() > 0) {
            // The token is passed as a single credential attribute under the key "accessToken".
            credentialAttributesBuilder = CcdiRpc.ExternalCredentialAttribute.newBuilder().setKey("accessToken").setValue(token);
        } else {
            loginResponse.errCode = -10005;
            return loginResponse;
        }

        CcdiRpc.ExternalLoginInput.Builder input = CcdiRpc.ExternalLoginInput.newBuilder()
                .addCredentialAttributes(credentialAttributesBuilder)
                .setCountry(country)
                .setProviderName(providerName);

        // hostHwid and namespace are optional and are set only when non-empty.
        if (null != hostHwid && hostHwid.length() > 0) {
            input.setHostHwid(hostHwid);
        }

        if (null != namespace && namespace.length() > 0) {
            input.setNamespace(namespace);
        }

        CcdiRpc.ExternalLoginOutput.Builder output = CcdiRpc.ExternalLoginOutput.newBuilder();
        try {
            loginResponse.errCode = getCcdiRpcClient().ExternalLogin(input.build(),
                    output);
            L.i("CcdiClientCore", "performExternalLogin result with " + loginResponse.errCode);
        } catch (AppLayerException e) {
            if (e.getAppStatus() == -30452) {
                loginResponse.errCode = -30452;
                return loginResponse;
            } else if (e.getAppStatus() == -30914) {
                CcdiRpc.ExternalLoginOutput response = output.build();
                String errorMsg = response.getErrorMessage();

                // The same refinement as in performLogin: the error text decides between -40142,
                // -40143 and the plain -30914.
                if (errorMsg.contains(InternalDefines.GOOGLE_PROVIDER_ID)) {
                    loginResponse.errCode = -40142;
                    return loginResponse;
                } else if (errorMsg.contains(InternalDefines.FACEBOOK_PROVIDER_ID)) {
                    loginResponse.errCode = -40143;
                    return loginResponse;
                } else {
                    loginResponse.errCode = -30914;
                    return loginResponse;
                }
            } else {
                e.printStackTrace();
                throw new AcerCloudIOException(e.getMessage(), (int) e.getAppStatus());
            }
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "external login", e);
            e.printStackTrace();
            throw new AcerCloudException(e.getMessage());
        }

        // Reached only when the RPC returned normally. errCode then already holds its status, and
        // the username and pairing token are copied from the output.
        CcdiRpc.ExternalLoginOutput response = output.build();
        L.i("CcdiClientCore", "login with user = "  + response.getUserName());

        loginResponse.username = response.getUserName();
        loginResponse.pairingToken = response.getPairingToken();

        return loginResponse;
    }

    protected int logout() {
        return performLogout();
    }

    /**
     * Signs out the player at index 0, the same player that getUserId reads. The result is the RPC
     * status, the app status or -100.
     */
    private int performLogout() {
        int ret = 0;
        try {
            L.i("CcdiClientCore", "performLogout begin : time = " + System.currentTimeMillis());
            CcdiRpc.LogoutInput request = CcdiRpc.LogoutInput.newBuilder().setPlayerIndex(0).build();
            CcdiRpc.NoParamResponse.Builder response = CcdiRpc.NoParamResponse.newBuilder();
            ret = getCcdiRpcClient().Logout(request, response);

            L.i("CcdiClientCore", "performLogout end : time = " + System.currentTimeMillis());
        } catch (AppLayerException e) {
            ret = (int) e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "performLogout", e);
            ret = -100;
        }
        return ret;
    }

	/**
	 * Returns the first player's username, or "" when the state query fails or no player exists.
	 * App-layer errors are dropped without logging.
	 */
	protected String getUserName() {
		String name = "";

		try {
			CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder()
							.setGetPlayers(true)
							.build();

			CcdiRpc.GetSystemStateOutput.Builder responseBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();

			int errCode = getCcdiRpcClient().GetSystemState(request, responseBuilder);

			if (errCode < 0) {
				L.e("CcdiClientCore", "getUserName: " + errCode);
			} else {
				CcdiRpc.GetSystemStateOutput response = responseBuilder.build();

				if ((response.getPlayers().getPlayersCount() >= 1)) {
					name = response.getPlayers().getPlayers(0).getUsername();
				}
			}

		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "getUserName", e);
		}

		return name;
	}

	/**
	 * Posts "userId=<id>" to the OPS getuserprofile endpoint. The RPC status is not checked; only
	 * an HTTP code other than 200 raises AcerCloudIOException with the body as message. JSON
	 * fields are copied only when present. The profile is null if the body is not a JSON object.
	 */
	protected CcdiClient.UserProfile getUserProfile() throws AcerCloudException {
		try {
			String postData = "userId=";
			postData += getUserId();

			CcdiRpc.InfraHttpRequestInput requestBuilder = CcdiRpc.InfraHttpRequestInput
					.newBuilder()
					.setUserId(getUserId())
					.setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
					.setSecure(true) // connect over HTTPS
					.setPrivilegedOperation(false)
					.setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
					.setUrlSuffix("json/getuserprofile")
					.setPostData(postData)
					.build();

			CcdiRpc.InfraHttpRequestOutput.Builder output = CcdiRpc.InfraHttpRequestOutput
					.newBuilder();

			// The status returned by InfraHttpRequest is ignored, so the HTTP response code
			// decides success.
			getCcdiRpcClient().InfraHttpRequest(requestBuilder, output);

			CcdiRpc.InfraHttpRequestOutput response = output.build();

			if (response.getResponseCode() != 200) {
				L.i("CcdiClientCore", "response code!=200 - " + response.getResponseCode());
				throw new AcerCloudIOException(response.getHttpResponse());
			}

			JSONObject obj;
			CcdiClient.UserProfile userProfile = null;

			// A JSONException partway through leaves the fields read so far on the returned
			// profile.
			try {
				obj = new JSONObject(response.getHttpResponse());

				if (obj != null) {
					userProfile = new CcdiClient.UserProfile();
					if (obj.has("firstName")) {
						userProfile.firstName = obj.getString("firstName");
					}
					if (obj.has("lastName")) {
						userProfile.lastName = obj.getString("lastName");
					}
					if (obj.has("countryCode")) {
						userProfile.countryCode = obj.getString("countryCode");
					}
					if (obj.has("language")) {
						userProfile.language = obj.getString("language");
					}
					if (obj.has("userEmail")) {
						userProfile.userEmail = obj.getString("userEmail");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return userProfile;

		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "AppLayerException", e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "ProtoRpcException", e);
			throw new AcerCloudIOException(e.getMessage());
		}
	}

	/**
	 * Reads the linked flag from CCD's cache only. Any failure, including an app-layer error that
	 * is dropped without logging, returns false.
	 */
	protected boolean isDeviceLinked() {
		boolean isDeviceLinked = false;

		try {
			CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder().setOnlyUseCache(true).build();
			CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);

			if (errCode < 0) {
				L.e("CcdiClientCore", "isDeviceLinked");
			} else {
				CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
				isDeviceLinked = response.getIsDeviceLinked();
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "isDeviceLinked", e);
		}

		return isDeviceLinked;
	}

	/**
	 * Cache-only lookup of this device's name. Every failure returns "".
	 */
	protected String getDeviceName() {
		String deviceName = "";

		try {
			CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
							.setGetDeviceName(true)
							.setOnlyUseCache(true)
							.build();

			CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput
							.newBuilder();

			int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);

			if (errCode < 0) {
				L.e("CcdiClientCore", "getDeviceName");
			} else {
				CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
				deviceName = response.getMyDeviceName();
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "getDeviceName", e);
			deviceName = "";
		}

		return deviceName;
	}

	/**
	 * Returns the per-field error for the name change, not the RPC status. A failure that does not
	 * throw is therefore reported through setMyDeviceNameErr.
	 */
	protected int renameDevice(String deviceName) {
		int retCode;

		try {
			CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput
							.newBuilder()
							.setUserId(getUserId())
							.setSetMyDeviceName(deviceName).build();

			CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput
					.newBuilder();

			getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);

			CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
			retCode = response.getSetMyDeviceNameErr();
		} catch (AppLayerException e) {
			retCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "renameDevice", e);
			retCode = -100;
		}

		return retCode;
	}

	/**
	 * Returns 0 on any failure. A real device id is therefore expected to be non-zero.
	 */
	protected long getDeviceId() {
		long deviceId = 0;

		try {
			CcdiRpc.GetSystemStateInput request = CcdiRpc.GetSystemStateInput.newBuilder()
							.setGetDeviceId(true)
							.build();

			CcdiRpc.GetSystemStateOutput.Builder responseBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();

			int errCode = getCcdiRpcClient().GetSystemState(request, responseBuilder);

			if (errCode < 0) {
				L.e("CcdiClientCore", "GetSystemStatus errCode = " + errCode);
			} else {
				CcdiRpc.GetSystemStateOutput response = responseBuilder.build();
				deviceId = response.getDeviceId();
			}
		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "getDeviceId", e);
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "getDeviceId", e);
		}

		return deviceId;
	}

	/*
	 * Returns the connection state number of the given device, or 4 when no
	 * state could be read.
	 */
	protected int getPersonalCloudState(long deviceId) {
		// Unlike the cache-only getters, this one sets onlyUseCache to false. Only the first
		// status entry in the reply is read, since exactly one device id is requested.
		int connectionStatus = 4;

		try {
			CcdiRpc.GetPersonalCloudStateInput request = CcdiRpc.GetPersonalCloudStateInput.newBuilder()
							.setUserId(getUserId())
							.setOnlyUseCache(false)
							.addGetDeviceConnectionStatus(deviceId).build();

			CcdiRpc.GetPersonalCloudStateOutput.Builder responseBuilder = CcdiRpc.GetPersonalCloudStateOutput.newBuilder();

			int errCode = getCcdiRpcClient().GetPersonalCloudState(request, responseBuilder);
			if (errCode < 0) {
				L.e("CcdiClientCore", "getPersonalCloudState");
			} else {
				CcdiRpc.GetPersonalCloudStateOutput response = responseBuilder.build();
				if (response.getDeviceConnectionStatusCount() > 0) {
					connectionStatus = response.getDeviceConnectionStatus(0).getState().getNumber();
				}
			}
		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "getPersonalCloudState", e);
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "getPersonalCloudState", e);
		}

		return connectionStatus;
	}

	/**
	 * Keeps the linked storage devices whose id equals a user-storage cluster id and whose
	 * protocol version is below 2 or whose storage has the media-server feature. Version "1" is
	 * kept, "2" with the feature off is dropped, and "abc" is dropped after NumberFormatException.
	 * The method returns null when nothing is listed or on error, and can return an empty list.
	 */
	protected List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userId, boolean useCache) {
		try {
			List<VsDirectoryServiceTypes.UserStorage> mediaserverList = listUserStorage(userId, useCache);
			L.i("CcdiClientCore", "getMediaServers() after call listUserStorage()");
			if (mediaserverList != null && mediaserverList.size() > 0) {
				// Only storage nodes are requested, and with the same cache choice as the
				// user-storage query.
				List<CcdiRpc.LinkedDeviceInfo> deviceList = getLinkedDevices(userId, true, useCache);
				if (deviceList != null && deviceList.size() > 0) {
					List<CcdiRpc.LinkedDeviceInfo> retList = new ArrayList<CcdiRpc.LinkedDeviceInfo>();
					for (CcdiRpc.LinkedDeviceInfo device : deviceList) {
						for (VsDirectoryServiceTypes.UserStorage storage : mediaserverList) {
							if (device.hasDeviceId() && device.getDeviceId() == storage.getStorageClusterId()) {
								L.i("CcdiClientCore", "getMediaServers() name = " + device.getDeviceName() + ", protocol version = " + device.getProtocolVersion() + ", id = " + device.getDeviceId());
								try {
									if (device.hasProtocolVersion()) {
										final int storage_version = Integer.parseInt(device.getProtocolVersion());
										// This condition reduces to: version below 2, or the
										// media-server feature is enabled.
										if (((storage_version < 2) || (storage_version >= 2 && storage.getFeatureMediaServerEnabled()))) {
											L.i("CcdiClientCore", "getMediaServers() storage's clusterId = "
													+ storage.getStorageClusterId() + ", ms_feature = "
													+ storage.getFeatureMediaServerEnabled());
											retList.add(device);
										}
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
					}
					return retList;
				}
			}
		} catch (AcerCloudIOException e) {
			e.printStackTrace();
			L.e("CcdiClientCore", "getMediaServers() error, errorCode: " + e.getErrorCode() + "error message: " + e.getMessage());
		}

		L.w("CcdiClientCore", "getMediaServers() can't find any MediaServer");
		return null;
	}

	/**
	 * A negative status and both RPC exceptions are all raised as AcerCloudIOException. The app
	 * status is carried when there is one, so callers have no null list to check on error.
	 */
	protected List<CcdiRpc.LinkedDeviceInfo> getLinkedDevices(long userId, boolean storageNodesOnly, boolean useCache)
					throws AcerCloudIOException {
		try {
			CcdiRpc.ListLinkedDevicesInput request = CcdiRpc.ListLinkedDevicesInput.newBuilder()
							.setUserId(userId)
							.setStorageNodesOnly(storageNodesOnly)
							.setOnlyUseCache(useCache)
							.build();

			CcdiRpc.ListLinkedDevicesOutput.Builder responseBuilder = CcdiRpc.ListLinkedDevicesOutput.newBuilder();
			int errCode = getCcdiRpcClient().ListLinkedDevices(request, responseBuilder);
			if (errCode < 0) {
				throw new AcerCloudIOException("getLinkedDevices error", errCode);
			} else {
				CcdiRpc.ListLinkedDevicesOutput response = responseBuilder.build();
				return response.getDevicesList();
			}
		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "getLinkedDevices() AppLayerException, appstatus = " + e.getAppStatus());
			throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());
		} catch (ProtoRpcException e) {
			// log the exception
			L.e("CcdiClientCore", "getLinkedDevices() ProtoRpcException, e = ", e);
			throw new AcerCloudIOException(e.getMessage());
		}
	}

	/**
	 * Get list of UserStorage, which are the MediaServer(s).
	 */
	protected List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean useCache)
					throws AcerCloudIOException {
		// Works like getLinkedDevices: every failure is raised as AcerCloudIOException, and a
		// success returns the service's list.
		try {
			CcdiRpc.ListUserStorageInput request = CcdiRpc.ListUserStorageInput.newBuilder()
							.setUserId(userId)
							.setOnlyUseCache(useCache)
							.build();

			CcdiRpc.ListUserStorageOutput.Builder responseBuilder = CcdiRpc.ListUserStorageOutput.newBuilder();
			int errCode = getCcdiRpcClient().ListUserStorage(request, responseBuilder);
			if (errCode < 0) {
				throw new AcerCloudIOException("listUserStorage error", errCode);
			} else {
				CcdiRpc.ListUserStorageOutput response = responseBuilder.build();
				return response.getUserStorageList();
			}
		} catch (AppLayerException e) {
			L.e("CcdiClientCore", "listUserStorage() AppLayerException, appstatus = " + e.getAppStatus());
			throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());
		} catch (ProtoRpcException e) {
			// log the exception
			L.e("CcdiClientCore", "listUserStorage() ProtoRpcException, e = ", e);
			throw new AcerCloudIOException(e.getMessage());
		}
	}

	/**
	 * The result starts at -100 and is replaced by the RPC status or the app status.
	 */
	protected int remoteWakeup(long userId, long deviceId) {
		int errCode = -100;

		try {
			CcdiRpc.RemoteWakeupInput request = CcdiRpc.RemoteWakeupInput.newBuilder()
							.setUserId(userId)
							.setDeviceToWake(deviceId).build();

			CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();
			errCode = getCcdiRpcClient().RemoteWakeup(request, responseBuilder);
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "remoteWakeup", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * The app type comes from getAppType(appId), so the title id at the front of appId picks the
	 * media type.
	 */
	protected int updateAppState(String appId, boolean isForeground) {
		int errCode = -100;

		CcdiRpc.UpdateAppStateInput request = CcdiRpc.UpdateAppStateInput.newBuilder()
						.setAppId(appId)
						.setAppType(getAppType(appId))
						.setForegroundMode(isForeground).build();

		CcdiRpc.UpdateAppStateOutput.Builder responseBuilder = CcdiRpc.UpdateAppStateOutput.newBuilder();

		try {
			long startTime = System.currentTimeMillis();
			errCode = getCcdiRpcClient().UpdateAppState(request, responseBuilder);
			L.i("CcdiClientCore", "UpdateAppState result = " + errCode + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "updateAppState", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * Matches by substring. "0000000602000002:1.0" maps to PHOTO. The first listed id maps to
	 * ALL_MEDIA only when the portal is used; otherwise it stays DEFAULT. Empty or unmatched ids
	 * give DEFAULT.
	 */
	private CcdiRpc.CcdApp_t getAppType(String titleId) {
		CcdiRpc.CcdApp_t appType = CcdiRpc.CcdApp_t.CCD_APP_DEFAULT;

		if (!TextUtils.isEmpty(titleId)) {
			if (titleId.contains("0000000602000001")) {
				if (Utils.isUsePortal(mContext))
					appType = CcdiRpc.CcdApp_t.CCD_APP_ALL_MEDIA;
			} else if (titleId.contains("0000000602000002")) {
				appType = CcdiRpc.CcdApp_t.CCD_APP_PHOTO;
			} else if (titleId.contains("0000000602000004")) {
				appType = CcdiRpc.CcdApp_t.CCD_APP_MUSIC;
			} else if (titleId.contains("0000000602000003")) {
				appType = CcdiRpc.CcdApp_t.CCD_APP_VIDEO;
			}
		}
		return appType;
	}

	/*
	 * Returns the power mode number, or the non-zero error code of the request.
	 */
	protected int getPowerMode() {
		// Only a status of exactly 0 reads the mode. Any other status, positive or negative, is
		// returned as it is.
		int powerMode = -100;

		CcdiRpc.GetSystemStateInput getSystemStateInput = CcdiRpc.GetSystemStateInput.newBuilder().setGetPowerMode(true).build();
		CcdiRpc.GetSystemStateOutput.Builder getSystemStateOutput = CcdiRpc.GetSystemStateOutput.newBuilder();
		try {
			int errCode = getCcdiRpcClient().GetSystemState(getSystemStateInput, getSystemStateOutput);
			powerMode = errCode;
			if (errCode == 0) {
				CcdiRpc.GetSystemStateOutput output = getSystemStateOutput.build();
				powerMode = output.getPowerModeStatus().getPowerMode().getNumber();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
			powerMode = -100;
		}

		return powerMode;
	}

	/**
	 * Sets the stream power mode through UpdateSystemState. The result is the RPC status, the app
	 * status or -100.
	 */
	protected int updateStreamPowerMode(boolean streamPowerMode) {
		int errCode = -100;

		try {
			long startTime = System.currentTimeMillis();
			CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
							.setStreamPowerMode(streamPowerMode).build();
			CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();
			errCode = getCcdiRpcClient().UpdateSystemState(request, responseBuilder);
			L.i("CcdiClientCore", "updateStreamPowerMode() errCode = " + errCode + ", streamPowerMode = " + streamPowerMode + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "updateSystemState", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * Returns false when the status is not 0 or the call throws, so false cannot be told apart
	 * from a failed read.
	 */
	protected boolean getStreamPowerMode() {
		boolean streamPowerMode = false;

		CcdiRpc.GetSystemStateInput getSystemStateInput = CcdiRpc.GetSystemStateInput.newBuilder()
						.setGetStreamPowerMode(true).build();
		CcdiRpc.GetSystemStateOutput.Builder getSystemStateOutput = CcdiRpc.GetSystemStateOutput.newBuilder();
		try {
			int result = getCcdiRpcClient().GetSystemState(getSystemStateInput, getSystemStateOutput);
			if (result == 0) {
				CcdiRpc.GetSystemStateOutput output = getSystemStateOutput.build();
				streamPowerMode = output.getStreamPowerMode();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
		}

		return streamPowerMode;
	}

	/**
	 * Tells CCD that the network is connected and whether only mobile data is available.
	 * prepareLogin calls this before every login.
	 */
	protected int updateMobileNetworkState(boolean onlyMobileNetworkAvailable) {
		int errCode = -100;

		try {
			long startTime = System.currentTimeMillis();

			CcdiRpc.UpdateSystemStateInput request = CcdiRpc.UpdateSystemStateInput.newBuilder()
							.setReportNetworkConnected(true)
							.setOnlyMobileNetworkAvailable(onlyMobileNetworkAvailable).build();
			CcdiRpc.UpdateSystemStateOutput.Builder responseBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();
			errCode = getCcdiRpcClient().UpdateSystemState(request, responseBuilder);
			L.i("CcdiClientCore", "updateMobileNetworkState() errCode = " + errCode + ", onlyMobileNetworkAvailable = "
							+ onlyMobileNetworkAvailable + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "updateSystemState", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * This setter and the next four each build a request that changes only their own field(s),
	 * tagged with a freshly fetched user id, and share updateSyncSettings for the call.
	 */
	protected int updateBackgroudDataSyncSettings(boolean backgroundData) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setBackgroundData(backgroundData).build();

		return updateSyncSettings(request);
	}

	protected int updateAutoSyncSettings(boolean autoSync) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setAutoSync(autoSync).build();

		return updateSyncSettings(request);
	}

	protected int updateMobileNetworkSyncSettings(boolean mobileNetworkSync) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setMobileNetworkData(mobileNetworkSync).build();

		return updateSyncSettings(request);
	}

	protected int updateCloudFilesSettings(boolean enabled) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setEnableCloudFiles(enabled).build();

		return updateSyncSettings(request);
	}

	protected int updateAllSyncSettings(boolean backgroundData, boolean autoSync, boolean mobileNetworkSync) {
		CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
						.setUserId(getUserId())
						.setBackgroundData(backgroundData)
						.setAutoSync(autoSync)
						.setMobileNetworkData(mobileNetworkSync).build();

		return updateSyncSettings(request);
	}

	/**
	 * Returns the RPC status. Unlike renameDevice and the camera-roll setters, it does not read
	 * any per-field error from the output.
	 */
	private int updateSyncSettings(CcdiRpc.UpdateSyncSettingsInput request) {
		int errCode = -100;

		try {
			long startTime = System.currentTimeMillis();

			CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
			errCode = getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);

			L.i("CcdiClientCore", "updateSyncSettings result = " + errCode + ", time = " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "updateSystemSettings", e);
			errCode = -100;
		}

		return errCode;
	}

	/**
	 * Reads only a local preference (default false). CCD is never asked.
	 */
	public boolean getBackgroundSyncMode() throws AcerCloudException {
		return PreferencesManager.getBoolean(mContext, "com.galdador.aop.pref.BACKGROUND_SYNC_MODE", false);
	}

    /**
     * Returns -10003 only if writing the preference throws; the exception itself is dropped.
     */
    protected int updateBackgroundSyncMode(boolean isEnabled) throws AcerCloudException {
        int errCode = -10003;
        try {
            PreferencesManager.putBoolean(mContext, "com.galdador.aop.pref.BACKGROUND_SYNC_MODE", isEnabled);
            errCode = 0;
        } catch (Exception e) {
        }
        return errCode;
    }

    /**
     * Cache-only. Any failure returns false.
     */
    protected boolean getMobileNetworkSyncSettings() {
        boolean mobileNetworkData = false;
        try {
            CcdiRpc.GetSyncStateInput input =
                    CcdiRpc.GetSyncStateInput.newBuilder().setGetMobileNetworkData(true)
                            .setOnlyUseCache(true).build();
            CcdiRpc.GetSyncStateOutput.Builder output = CcdiRpc.GetSyncStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSyncState(input, output);
            L.i("CcdiClientCore", "errCode: " + errCode);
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

    /**
     * Returns an empty list unless a user is signed in. The cached device list is tried first and
     * the live one only if it is empty. lanStatus is filled only when a LAN state is present.
     * Errors from getLinkedDevices propagate as AcerCloudIOException, and getUserId runs up to
     * three times.
     */
    protected List<com.galdador.aop.serviceclient.CcdiClient.DeviceInfo> getDevices()
            throws AcerCloudException {
        ArrayList<CcdiClient.DeviceInfo> deviceInfoList = new ArrayList<CcdiClient.DeviceInfo>();
        if (getUserId() > 0) {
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

    /**
     * Lists the user's datasets as id and name pairs, skipping CAMERA datasets created by this
     * device. The RPC status is not checked, and any thrown error gives an empty array.
     */
    protected Dataset[] listOwnedDatasets() {
        L.d("CcdiClientCore", "Calling listOwnedDatasets");

        CcdiRpc.ListOwnedDatasetsInput input = CcdiRpc.ListOwnedDatasetsInput.newBuilder().setUserId(getUserId())
                .build();
        CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder = CcdiRpc.ListOwnedDatasetsOutput.newBuilder();

        try {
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
            // getCreatedByThisDevice(i) is a list parallel to the dataset details, so the same
            // index i pairs a flag with its dataset.
            if (response.getCreatedByThisDevice(i) && curr.getContentType().equals("CAMERA")) {
                continue;
            }
            Dataset ds = new Dataset(curr.getDatasetId(), curr.getDatasetName());
            result.add(ds);
        }
        
        Dataset[] toReturn = new Dataset[result.size()];
        return result.toArray(toReturn);
    }

    /**
     * Returns every dataset detail, unfiltered. Every failure is raised as AcerCloudIOException,
     * and the enableCache flag is passed on as onlyUseCache.
     */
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
        for (int i = 0; i < cnt; i++) {
            result.add(response.getDatasetDetails(i));
        }
        return result;
    }

    /**
     * Returns the id of the first dataset named exactly "Media MetaData VCS". It returns -1 when
     * none matches or on an RPC-layer error, and the app status on an app-layer error.
     */
    protected long getMediaMetadataDatasetId(boolean useCache) {
        long datasetId = -1;
        try {
            L.i("CcdiClientCore", "getMediaMetadataDatasetId begin");
            CcdiRpc.ListOwnedDatasetsInput input = CcdiRpc.ListOwnedDatasetsInput.newBuilder()
                    .setOnlyUseCache(useCache).setUserId(getUserId()).build();

            CcdiRpc.ListOwnedDatasetsOutput.Builder output = CcdiRpc.ListOwnedDatasetsOutput.newBuilder();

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
            datasetId = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getMediaMetadataDatasetId", e);
        }
        return datasetId;
    }

    /**
     * Adds a cache-type dataset named "Internet Clipboard". It returns the new id for status 0,
     * otherwise the status itself, the app status, or -1 when the RPC layer fails.
     */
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
            if (ret == 0) {
                datasetId = out.getDatasetId();
            } else {
                datasetId = ret;
            }

        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "AppLayerException: " + e);
            datasetId = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "ProtoRpcException: ", e);
        }
        return datasetId;
    }

    /**
     * The result starts at -1, which is what an RPC-layer failure returns, because that catch does
     * not assign a code.
     */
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
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "ProtoRpcException: ", e);
        }
        return errCode;
    }

    /**
     * Returns the OPS URL prefix over HTTPS, or "" on error. advanceMode adds the signed-in user
     * id to the request. InitSdkTask calls this with false before any login.
     */
    protected String getInfraDomainName(boolean advanceMode) {
        CcdiRpc.GetInfraHttpInfoInput input;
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
        // Fills the caller's info object with the URL prefix, session handle and service ticket of
        // the remote-files endpoint. It returns -1 for a null info, a non-zero status or the app
        // status on failure, and -100 when the RPC layer fails. info is left untouched on failure.
        int errCode = 0;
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
            if (errCode != 0) {
                return errCode;
            }
        } catch (AppLayerException e) {
            return e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "getLocalHttpInfo", e);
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

    /**
     * Registers the screenshot folder, the SendPicStream download folder and the camera folders as
     * upload dirs, creating them first. Camera folders that cannot be created are queued for the
     * content observer and left out of the request. The result is the per-field error for the
     * added dirs.
     */
    protected int addCameraRollUploadDirs() {
        String sceenshotPath = Constants.SCREENSHOT_FOLDER_PATH;
        String sendtoPicStream = CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/";
        // Add camera folder
        List<String> extCameraPath = CcdSdkDefines.getCameraFolder(mContext);

        // Ensure ScreenShot/PicStream exists
        ensurePicStreamUploadPathValid(sceenshotPath);
        // Created when missing. The path is added below even if mkdirs fails.
        ensurePicStreamUploadPathValid(sendtoPicStream);
        ArrayList<String> dirs = new ArrayList<String>();
        dirs.add(sceenshotPath);
        dirs.add(sendtoPicStream);
        dirs.addAll(ensureExtPicStreamUploadPathValid(extCameraPath));
        int errCode = 0;
        try {
            CcdiRpc.UpdateSyncSettingsInput input = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId()).addAllAddCameraRollUploadDirs(dirs).build();

            CcdiRpc.UpdateSyncSettingsOutput.Builder output = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
            getCcdiRpcClient().UpdateSyncSettings(input, output);
            CcdiRpc.UpdateSyncSettingsOutput out = output.build();
            errCode = out.getAddCameraRollUploadDirsErr();
            L.e("CcdiClientCore", "addCameraRollDirs() errCode = " + errCode);
            // A STOP_CONTENT_OBSERVER broadcast follows every call that gets a reply from the RPC
            // layer.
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

    /**
     * Sends the caller's list as-is, with no directory creation and no observer broadcast, unlike
     * the no-argument overload.
     */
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
        // Removes the current upload dirs, adds the photobox dirs when enabling, and switches
        // camera-roll upload only if its current state differs. For example, enabling when no dirs
        // are cached sets the result to 0, then to the add result, then to the switch result if
        // upload was off. The result of the remove step is not kept.
        int errCode = -1;
        // Distinguishes null (lookup failed, logged as a possible network problem) from an empty
        // list (nothing cached, result 0).
        List<String> dirsCurrent = getCameraRollUploadDirs();
        if (dirsCurrent != null) {
            if (dirsCurrent.size() > 0) {
                removeCameraRollUploadDirs(dirsCurrent);
            } else {
                errCode = 0;
                L.w("CcdiClientCore", "There is no any cached PicStream upload directory.");
            }
        } else {
            L.e("CcdiClientCore", "Can't get PicStream upload directories, it might be a network problem.");
        }
        if (isToEnable) {
            errCode = addCameraRollUploadDirs(InnerUtils.getPhotoboxUploadDirs(mContext));
            L.i("CcdiClientCore", "addCameraRollUploadDirs() result = " + errCode);
        }
        if (isToEnable != isCameraRollUploadEnabled()) {
            errCode = setCameraRollUpload(isToEnable);
            L.i("CcdiClientCore", "setCameraRollUpload() result = " + errCode);
        }
        return errCode;
    }

    /**
     * A null argument removes whatever dirs are cached, and a failed lookup sends an empty removal
     * list. The stop broadcast follows as in addCameraRollUploadDirs.
     */
    protected int removeCameraRollUploadDirs(List<String> dirs) {
        int errCode = 0;
        try {
            List<String> removeDirs = (dirs == null) ? getCameraRollUploadDirs() : dirs;
            if (removeDirs == null) {
                removeDirs = new ArrayList<String>();
            }
            CcdiRpc.UpdateSyncSettingsInput input = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
                    .setUserId(getUserId())
                    .addAllRemoveCameraRollUploadDirs(removeDirs)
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

    /**
     * When the path contains the external storage path (ignoring case), CCD is asked to keep 30%
     * and 1024*1024*1024 = 1073741824 bytes (1 GiB) of the disk free. That product fits in an int,
     * so it does not overflow.
     */
    protected int addCameraRollDownloadFullResDir(String path, int count) {
        int errCode = 0;
        try {
            CcdiRpc.CameraRollDownloadDirSpec dirSpec;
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

    /**
     * Drops the "pcs_storage_conservation" global preference before removing the dir. The
     * preference is dropped even if the RPC then fails.
     */
    protected int removeCameraRollDownloadFullResDir(String path) {
        int errCode = 0;
        try {
            if (mContext != null) {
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

    /**
     * A null dir returns -13901 without an RPC. For example, "/Storage/Emulated/0/Pics" matches
     * "/storage/emulated/0" once both are lower-cased, so it gets the free-space reserve.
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
                        .setAddCameraRollLowResDownloadDir(dirSpec)
                        .build();

                CcdiRpc.UpdateSyncSettingsOutput.Builder rsp = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
                getCcdiRpcClient().UpdateSyncSettings(req, rsp);
                CcdiRpc.UpdateSyncSettingsOutput output = rsp.build();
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
     * Clears the same storage-conservation preference as the full-resolution removal, then removes
     * the low-resolution dir.
     */
    protected int removeCameraRollDownloadLowResDir(String dir) {
        int result = -1;

        try {
            if (mContext != null) {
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
     * Same shape as the low-resolution variant, but registers a thumbnail download dir. A null dir
     * returns -13901.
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
     * Clears the storage-conservation preference, then removes the thumbnail dir.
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
     * Cache-only read. Any failure returns false, and enablePhotobox compares its wanted state
     * against this.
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
     * Returns null on failure but the (possibly empty) list on success. enablePhotobox and
     * removeCameraRollUploadDirs rely on that difference.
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
     * This request is the same as in the full-resolution and thumbnail getters; only the list read
     * from the reply differs. Each dir spec is reduced to its path, and null is returned on
     * failure.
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

    /**
     * Same request as the low-resolution getter, but reads the full-resolution list.
     */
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

    /**
     * Same request again, reading the thumbnail list.
     */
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
     * Returns the per-field enable error, the app status, or -100.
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

    /**
     * A null or empty path returns -1 without an RPC.
     */
    protected int sendFileToCameraRoll(String src) {
        int ret = -1;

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
     * Reads the pending-file count from the first feature summary for picstream upload. Every
     * failure, including a thrown exception, returns -1.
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
     * Returns false only for a null path. The callers in this class ignore the return value.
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
     * The queued-path preference is cleared first and rewritten only when some paths are still
     * missing, so it never keeps paths from an earlier call. Paths that exist or can be created
     * are returned for CCD; the rest are queued and the content observer is started, or stopped
     * when the queue is empty.
     */
    private List<String> ensureExtPicStreamUploadPathValid(List<String> monitorPathList) {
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
            // Removes the trailing separator. For example, ["/a","/b"] is saved as "/a:/b".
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
     * A null search or sort field is left unset in the request. The method returns null on any
     * failure.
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

    /**
     * Queries picstream items with the caller's where and sort strings passed through unchanged.
     */
    protected List<CcdiRpc.PicStreamQueryObject> queryPicStreamItem(String whereStatement, String sortField) {
        return queryPicStreamObject(CcdiRpc.PicStream_DBFilterType_t.PICSTREAM_QUERY_ITEM, whereStatement, sortField);
    }

    /**
     * Returns null when the query failed or found nothing, and otherwise the album part of each
     * returned object.
     */
    protected List<CcdiRpc.PicStreamAlbumFields> queryPicStreamAlbum(String whereStatement, String sortField) {
        List<CcdiRpc.PicStreamAlbumFields> albumFieldList = null;
        List<CcdiRpc.PicStreamQueryObject> picStreamQueryObjectList = queryPicStreamObject(CcdiRpc.PicStream_DBFilterType_t.PICSTREAM_QUERY_ALBUM, whereStatement, sortField);

        // Convert PicStreamQueryObject list to PicStreamAlbumFields list
        if (picStreamQueryObjectList != null && picStreamQueryObjectList.size() != 0) {
            albumFieldList = new ArrayList<CcdiRpc.PicStreamAlbumFields>();

            for (CcdiRpc.PicStreamQueryObject queryObject : picStreamQueryObjectList) {
                CcdiRpc.PicStreamAlbumFields albumField = queryObject.getPicStreamAlbum();
                if (albumField != null) {
                    albumFieldList.add(albumField);
                }
            }
        }

        return albumFieldList;
    }

    /**
     * Both picstream edits go straight to the binder without an RPC here.
     */
    protected boolean deletePicStream(String filePath) {
        return mClient.deletePicStream(filePath);
    }

    protected boolean rotatePicStream(String filePath, String orientation) {
        return mClient.rotatePicStream(filePath, orientation);
    }

    /**
     * Asks for the index-syncdown flag for the signed-in user. Every failure returns false.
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
     * Returns a per-field error read from the update output, the app status, or -100.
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
     * Always returns -1 and sends nothing.
     */
    @Deprecated
    protected int updatePicStreamGlobalDeleteState(boolean enable) {
        return -1;
    }

    /**
     * A null destination clears the thumbnail destination instead of setting one. The
     * thumbnail-sync flag is sent in the same request. The result is the migrate error field, and
     * it stays -100 on any exception, including app-layer ones.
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
     * Sends only the thumbnail-sync flag. The result is read from the same migrate error field and
     * stays -100 on failure.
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
     * Defaults to true, so a failed read reports thumbnail sync as enabled.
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
     * Cache-only. Returns null on any failure.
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
     * Queries media metadata and appends one string map per result to the caller's list. The list
     * is never cleared, and no rows are added unless the status is 0. contentType 1 to 8 selects
     * both the filter and the row layout; other values query the music-album filter and add no
     * rows. The result is the status, the app status or -100.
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

            long start = System.currentTimeMillis();
            errCode = getCcdiRpcClient().MCAQueryMetadataObjects(request, responseBuilder);
            long end = System.currentTimeMillis();
            L.i("CcdiClientCore", " [PROFILING] getMetaData() cost = " + (end - start) + ", size: "
                    + responseBuilder.getContentObjectsCount());
            if (0 == errCode) {

                CcdiRpc.MCAQueryMetadataObjectsOutput response = responseBuilder.build();

                @SuppressWarnings("unused")
                int totalCount = response.getContentObjectsCount();
                if (contentType == 1) {
                    // Music tracks. A row is added for every object; when the object has no music
                    // track the row holds only _id and source.
                    for (MediaMetadata.MCAMetadataQueryObject obj : response.getContentObjectsList()) {

                        HashMap<String, String> metadata = new HashMap<String, String>();

                        MediaMetadata.ContentDirectoryObject currObject = obj.getCdo();
                        metadata.put("_id", currObject.getObjectId());

                        metadata.put("source", String.valueOf(currObject.getSource().getNumber()));

                        if (currObject.hasMusicTrack()) {
                            metadata.put("media", "audio");
                            String title = currObject.getMusicTrack().getTitle();
                            metadata.put("_display_name", title);
                            metadata.put("title", title);
                            metadata.put("artist", currObject.getMusicTrack().getArtist());
                            metadata.put("_size",
                                    String.valueOf(currObject.getMusicTrack().getFileSize()));
                            // The extension sets mime_type through MimeTypeMap, which gives null
                            // for unknown extensions. It also turns _display_name into
                            // "title.ext", for example "Song" and "mp3" into "Song.mp3".
                            String extension = currObject.getMusicTrack().getFileFormat();
                            metadata.put("mime_type", MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(extension));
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
                            // Seconds become milliseconds. For example, 215 is stored as "215000".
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

                        // Album rows use the collection id as _id, not the object id.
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

                        // Photo items use the same display-name and mime rules as tracks.
                        // bucket_id is the collection id.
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
                        // Video items store their duration in milliseconds like tracks, and have
                        // no bucket_id.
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

                        // Artist rows come from the music-artist field of the query object, not
                        // from the content directory object.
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

                        // Genre rows hold only the counts and the total size. They carry no _id.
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

                        // Photo albums are read from the content directory object, while video
                        // albums below come from the query object itself.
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

                        // Video-album rows hold the name, the size and the count, and no id.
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
     * Same query as getMetaData, but returns the raw result list, or null when the status is not 0
     * or the call throws.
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

    /**
     * 1 to 8 map to track, album, photo, video, artist, genre, photo album and video album. Any
     * other value falls back to music album.
     */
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
     * One flag drives both the shared-by-me and shared-with-me settings.
     */
    protected int updatePhotoSharingSettings(boolean share) {
        CcdiRpc.UpdateSyncSettingsInput request = CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
                .setEnableSharedByMe(share).setEnableSharedWithMe(share).build();
        return updateSyncSettings(request);
    }

	/**
	 * Returns null for a null path, a non-zero status or any RPC failure. The metadata and preview
	 * path are set only when given.
	 */
	protected SharedFilesStoredObject sharedFilesStoreFile(String filepath, String metadata, String preview) {
		SharedFilesStoredObject result = null;

		if (filepath != null) {
			try {
				CcdiRpc.SharedFilesStoreFileInput.Builder inputBuilder = CcdiRpc.SharedFilesStoreFileInput.newBuilder()
						.setUserId(getUserId()).setAbsFilePath(filepath);

				if (metadata != null) {
					inputBuilder.setOpaqueMetadata(metadata);
				}

				if (preview != null) {
					inputBuilder.setAbsPreviewPath(preview);
				}

				CcdiRpc.SharedFilesStoreFileInput input = inputBuilder.build();

				CcdiRpc.SharedFilesStoreFileOutput.Builder outputBuilder = CcdiRpc.SharedFilesStoreFileOutput.newBuilder();
				int errCode = getCcdiRpcClient().SharedFilesStoreFile(input, outputBuilder);

				if (errCode != 0) {
					L.e("CcdiClientCore", "sharedFilesStoreFile() error, errCode = " + errCode);
				} else {
					final CcdiRpc.SharedFilesStoreFileOutput output = outputBuilder.build();
					result = new SharedFilesStoredObject(output.getCompId(), output.getStoredName());
				}
			} catch (ProtoRpcException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns -10005 without an RPC when compId is negative, storedName is null or recipients is
	 * null. An RPC failure gives -100. The recipient list is cleared before the addresses are
	 * added.
	 */
	protected int sharedFilesShareFile(long compId, String storedName, String[] recipientEmails, boolean isSendMail) {
		int errCode = -10005;

		if (compId >= 0 && storedName != null && recipientEmails != null) {
			try {
				CcdiRpc.SharedFilesShareFileInput.Builder inputBuilder = CcdiRpc.SharedFilesShareFileInput.newBuilder()
						.setUserId(getUserId()).setCompId(compId).setStoredName(storedName)
						.setIsSendSharingMail(isSendMail).clearRecipientEmails();

				if (recipientEmails != null) {
					for (String email : recipientEmails) {
						inputBuilder.addRecipientEmails(email);
					}
				}

				CcdiRpc.SharedFilesShareFileInput input = inputBuilder.build();

				CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();
				errCode = getCcdiRpcClient().SharedFilesShareFile(input, outputBuilder);

				if (errCode != 0) {
					L.e("CcdiClientCore", "sharedFilesShareFile() error, errCode = " + errCode);
				}
			} catch (ProtoRpcException e) {
				e.printStackTrace();
				errCode = -100;
			}
		}

		return errCode;
	}

	/**
	 * A null unshareEmails sends an empty recipient list rather than failing.
	 */
	protected int sharedFilesUnShareFile(long compId, String storedName, String[] unshareEmails) {
		int errCode = -10005;

		if (compId >= 0 && storedName != null) {
			try {
				CcdiRpc.SharedFilesUnshareFileInput.Builder inputBuilder = CcdiRpc.SharedFilesUnshareFileInput.newBuilder()
						.setUserId(getUserId()).setCompId(compId).setStoredName(storedName)
						.clearRecipientEmails();

				if (unshareEmails != null) {
					for (String email : unshareEmails) {
						inputBuilder.addRecipientEmails(email);
					}
				}

				CcdiRpc.SharedFilesUnshareFileInput input = inputBuilder.build();

				CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();
				errCode = getCcdiRpcClient().SharedFilesUnshareFile(input, outputBuilder);

				if (errCode != 0) {
					L.e("CcdiClientCore", "sharedFilesUnShareFile() error, errCode = " + errCode);
				}
			} catch (ProtoRpcException e) {
				e.printStackTrace();
				errCode = -100;
			}
		}

		return errCode;
	}

	/**
	 * Same argument checks as the share call. -10005 is returned without an RPC.
	 */
	protected int sharedFilesDeleteShareFile(long compId, String storedName) {
		int errCode = -10005;

		if (compId >= 0 && storedName != null) {
			try {
				CcdiRpc.SharedFilesDeleteSharedFileInput input = CcdiRpc.SharedFilesDeleteSharedFileInput.newBuilder()
						.setUserId(getUserId()).setCompId(compId).setStoredName(storedName).build();

				CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();
				errCode = getCcdiRpcClient().SharedFilesDeleteSharedFile(input, outputBuilder);

				if (errCode != 0) {
					L.e("CcdiClientCore", "sharedFilesDeleteShareFile() error, errCode = " + errCode);
				}
			} catch (ProtoRpcException e) {
				e.printStackTrace();
				errCode = -100;
			}
		}

		return errCode;
	}

	/**
	 * The search and sort strings are set only when non-null. The method returns null on a
	 * non-zero status or any RPC failure.
	 */
	private List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuery(CcdiRpc.SyncFeature_t syncFeature,
			String searchCondition, String orderCondition) {
		List<CcdiRpc.SharedFilesQueryObject> result = null;

		try {
			CcdiRpc.SharedFilesQueryInput.Builder inputBuilder = CcdiRpc.SharedFilesQueryInput.newBuilder()
					.setUserId(getUserId()).setSyncFeature(syncFeature);

			if (searchCondition != null) {
				inputBuilder.setSearchField(searchCondition);
			}

			if (orderCondition != null) {
				inputBuilder.setSortField(orderCondition);
			}

			CcdiRpc.SharedFilesQueryInput input = inputBuilder.build();

			CcdiRpc.SharedFilesQueryOutput.Builder outputBuilder = CcdiRpc.SharedFilesQueryOutput.newBuilder();
			int errCode = getCcdiRpcClient().SharedFilesQuery(input, outputBuilder);

			if (errCode != 0) {
				L.e("CcdiClientCore", "sharedFilesDeleteShareFile() error, errCode = " + errCode);
			} else {
				final CcdiRpc.SharedFilesQueryOutput output = outputBuilder.build();
				result = output.getQueryObjectsList();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Fixes the sync feature to photos shared by this user.
	 */
	protected List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedByMe(String searchCondition,
			String orderCondition) {
		return sharedFilesQuery(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_BY_ME,
				searchCondition, orderCondition);
	}

	/**
	 * Fixes the sync feature to photos shared with this user.
	 */
	protected List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedWithMe(String searchCondition,
			String orderCondition) {
		return sharedFilesQuery(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_WITH_ME,
				searchCondition, orderCondition);
	}
	/**
	 * Creates event queue for event subscription.
	 * 
	 * @param callback
	 *            a callback for receiving events
	 * @return 0 on success or an error code on failure
	 * @exception RpcLayerException
	 *                RPC layer failure
	 */
	protected int createEventQueue(CcdiClient.OnEventCallbackListener callback) throws RpcLayerException {
		// The field is set even if queue creation then fails or throws.
		mEventCallback = callback;
		return mClient.createEventQueue(callback);
	}

	/**
	 * Destroys event queue.
	 * 
	 * @param callback
	 *            a callback for receiving events
	 * @return 0 on success or an error code on failure
	 * @exception RpcLayerException
	 *                RPC layer failure
	 */
	protected int destroyEventQueue(CcdiClient.OnEventCallbackListener callback) throws RpcLayerException {
		// The field is cleared before the binder call, so activate failures stop being reported
		// even if destroying the queue fails.
		mEventCallback = null;
		return mClient.destroyEventQueue(callback);
	}


	/**
	 * Begins downloading a new update.
	 * 
	 * @param appGuid
	 *            guid of application
	 * @param appVersion
	 *            local application version
	 * @param ccdVersion
	 *            local SDK version
	 * @return on success returns a handle, on failure returns an error
	 *         code &lt; 0
	 */
	protected long swUpdateBeginDownload(String appGuid, String appVersion, String ccdVersion) {
		// The partner password comes from a string resource. The handle is read from the output
		// builder only when the status is not negative.
		long ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateBeginDownloadInput input = CcdiRpc.SWUpdateBeginDownloadInput.newBuilder()
					.setAppGuid(appGuid).setAppVersion(appVersion)
					.setPartnerId(PartnerAuthenticator.getPartnerId(mContext))
					.setPartnerPassword(mContext.getString(R.string.aop_partner_password)).setSdkVersion(ccdVersion)
					.build();

			CcdiRpc.SWUpdateBeginDownloadOutput.Builder outputBuilder = CcdiRpc.SWUpdateBeginDownloadOutput
					.newBuilder();

			// Call RPC method.
			int errCode = getCcdiRpcClient().SWUpdateBeginDownload(input, outputBuilder);

			if (0 > errCode) {
				ret = errCode;
			} else {
				final long retHandle = outputBuilder.getHandle();
				ret = retHandle;
			}
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateBeginDownload", e);
			ret = -100;
		}

		return ret;
	}

	/**
	 * Finishes download.
	 * 
	 * @param handle
	 *            handle from {@link #swUpdateBeginDownload}
	 * @param fileLocation
	 *            where downloaded file locates
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateEndDownload(long handle, String fileLocation) {
		// Returns the status, the app status, or -100 when the RPC layer fails.
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateEndDownloadInput input = CcdiRpc.SWUpdateEndDownloadInput.newBuilder().setHandle(handle)
					.setFileLocation(fileLocation).build();

			CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateEndDownload(input, outputBuilder);
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateSetCcdVersion", e);
			ret = -100;
		}

		return ret;
	}

	/**
	 * Cancels download.
	 * 
	 * @param handle
	 *            handle from {@link #swUpdateBeginDownload}
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateCancelDownload(long handle) {
		// Catches only ProtoRpcException, so every failure, app-layer ones included, returns -100.
		int ret = 0;

		// Build input and output.
		CcdiRpc.SWUpdateCancelDownloadInput input = CcdiRpc.SWUpdateCancelDownloadInput.newBuilder().setHandle(handle)
				.build();

		CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();

		try {
			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateCancelDownload(input, outputBuilder);
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateCancelDownload", e);
			ret = -100;
		}

		return ret;
	}
	
	/**
	 * Checks updates.
	 * 
	 * @param appGuid
	 *            guid of application
	 * @param appVersion
	 *            local application version
	 * @param ccdVersion
	 *            local CCD version
	 * @param updateCache
	 *            if true, sets the update-cache flag of the request
	 * @param retout
	 *            detail information of the update. Specified null to ignore
	 *            them.
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateCheck(String appGuid, String appVersion, String ccdVersion, boolean updateCache,
			JSONObject retout) {
		// Fills in the partner id and the partner password resource, then delegates to the private
		// overload.
		return swUpdateCheck(PartnerAuthenticator.getPartnerId(mContext),
				mContext.getString(R.string.aop_partner_password), appGuid, appVersion, ccdVersion, updateCache, retout);
	}
    /**
	 * Checks updates.
	 * 
	 * @param partnerId
	 *            partner id
	 * @param partnerPassword
	 *            partner password
	 * @param appGuid
	 *            guid of application
	 * @param appVersion
	 *            local application version
	 * @param ccdVersion
	 *            local CCD version
	 * @param updateCache
	 *            if true, sets the update-cache flag of the request
	 * @param retout
	 *            detail information of the update. Specified null to ignore
	 *            them.
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	private int swUpdateCheck(String partnerId, String partnerPassword, String appGuid, String appVersion,
			String ccdVersion, boolean updateCache, JSONObject retout) {
		// The update-cache flag is set only when true and is otherwise left unset. On a status of
		// zero or above, the output fields are written into retout under the keys read later:
		// UpdateMask, LatestAppVersion, LatestCcdVersion, AppSize, ChangeLog, IsQA and
		// IsInfraDownload.
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateCheckInput.Builder inputBuilder = CcdiRpc.SWUpdateCheckInput.newBuilder().setAppGuid(appGuid)
					.setAppVersion(appVersion).setSDKVersion(ccdVersion).setPartnerId(partnerId)
					.setPartnerPassword(partnerPassword);

			if (true == updateCache) {
				inputBuilder.clearUpdateCache().setUpdateCache(true);
			}
			CcdiRpc.SWUpdateCheckInput input = inputBuilder.build();

			CcdiRpc.SWUpdateCheckOutput.Builder outputBuilder = CcdiRpc.SWUpdateCheckOutput.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateCheck(input, outputBuilder);

			if (ret >= 0) {
				if (null == retout) {
					retout = new JSONObject();
				}

				retout.put("UpdateMask", outputBuilder.getUpdateMask());
				retout.put("LatestAppVersion", outputBuilder.getLatestAppVersion());
				retout.put("LatestCcdVersion", outputBuilder.getLatestCcdVersion());
				retout.put("AppSize", outputBuilder.getAppSize());
				retout.put("ChangeLog", outputBuilder.getChangeLog());
				retout.put("IsQA", outputBuilder.getIsQa());
				retout.put("IsInfraDownload", outputBuilder.getIsInfraDownload());
			}
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			L.e("CcdiClientCore", e.getMessage());
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateSetCcdVersion", e);
			ret = -100;
		} catch (JSONException e) {
			e.printStackTrace();
			ret = -100;
		}

		return ret;
	}
	/**
	 * Picks the CCD version string and the SDK version code, runs the update check, and returns
	 * the update mask. The mask is zeroed when the local version is already newer than the
	 * server's. Some error codes are returned in place of a mask, and the others are thrown as
	 * AcerCloudUpdateException.
	 */
	private long swUpdateCheckApp(String partnerId, String partnerPassword, String appGuid, String appVersion,
			boolean updateCache, JSONObject retout) throws AcerCloudUpdateException {
		String ccdVersion = null;
		int sdkVersionCode = 0;
    	boolean isVersionCodeTooSmall = false;
		// With the portal, one fixed app GUID reports the CCD version over RPC and the others
		// report the SDK version name. Without the portal, a fixed version string and its code
		// 31042001 are used.
		if (Utils.isUsePortal(mContext)) {
			if ("c97b8ba1-3639-4353-8804-a0d94d29bdf7".equals(appGuid))
				ccdVersion = getCcdVersion();
			else
				ccdVersion = getSdkVersionName();
			sdkVersionCode = getSdkVersionCode();
		} else {
			if ("c97b8ba1-3639-4353-8804-a0d94d29bdf7".equals(appGuid))
				ccdVersion = getCcdVersion();
			else
				ccdVersion = "3.10.4.2001";
			sdkVersionCode = Integer.parseInt("31042001");
		}
		if (0 == sdkVersionCode || null == ccdVersion) {
			L.w("CcdiClientCore", "get sdk version encoutered unexpected problem.");
			throw new AcerCloudUpdateException("check udpate error", -20001);
		}
		// The log calls 3900000 version 3.9. The fixed code 31042001 is far above it, so only the
		// portal path can reach this branch. It then reports the SDK version under another fixed
		// GUID and later compares CCD versions too.
		if (sdkVersionCode < 3900000) {
			isVersionCodeTooSmall = true;
			L.i("CcdiClientCore", "The version of CCD instance (" + getSdkVersionCode() + ") is older than 3.9, "
				+"set ccd version with APP_SDK's guid");
			ccdVersion = getSdkVersionName();
			int result = swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion);
			if (0 != result) {
				L.e("CcdiClientCore", "set ccd version error!");
				throw new AcerCloudUpdateException("check udpate error", -20001);
			}
		}
		L.i("CcdiClientCore", "appVersion: " + appVersion + ", ccdVersion: " + ccdVersion);
		int updateRet = swUpdateCheck(partnerId, partnerPassword, appGuid, appVersion, ccdVersion, updateCache, retout);
		L.i("CcdiClientCore", "swUpdateCheck result: " + updateRet + ", guid: " + appGuid);

		long updateMask = 0;
		String latestAppVersion = null;
		String latestCcdVersion = null;

		if (0 == updateRet) {
			try {
				updateMask = retout.getLong("UpdateMask");
				latestAppVersion = retout.getString("LatestAppVersion");
				latestCcdVersion = retout.getString("LatestCcdVersion");
				L.i("CcdiClientCore", "updateMask: " + updateMask + ", latestAppVersion: " + latestAppVersion
					+ ", latestCcdVersion: " + latestCcdVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// For example, appVersion "2.1" against a latest "2.0" compares above 0, so the mask
			// becomes 0 and no update is reported.
			if (updateMask != 0) {// if try to update, need to check current app
									// version is larger than server or not
				if (InnerUtils.compareVersionName(appVersion, latestAppVersion) > 0) {// app version is larger than server
					L.i("CcdiClientCore", "app version is larger than server, treat as NO_UPDATE");
					updateMask = 0;// treat as NO_UPDATE
				} else if (isVersionCodeTooSmall) {// need to check CCD version if sdkVersionCode is too small
					if (InnerUtils.compareVersionName(ccdVersion, latestCcdVersion) > 0) {
						L.i("CcdiClientCore", "ccd version is larger than server, treat as NO_UPDATE");
						updateMask = 0;// treat as NO_UPDATE
					}
				}
			}

		} else {
			// -9610 is thrown as is. -9611 is thrown as 4 (the limited-network bit) on a
			// walled-garden connection and as -9611 otherwise. -14325, -31399 and -30013 are
			// returned as the mask. -9096 and -9032 both become -9032. Any other failure is thrown
			// as 3.
			if (-9610 == updateRet) {
				L.i("CcdiClientCore", "UPDATE FAIL FOR VPL_ERR_SSL");
				throw new AcerCloudUpdateException("check udpate error", updateRet);
			} else if (-9611 == updateRet) {
				NetworkUtility network = new NetworkUtility(mContext);
				if(network.isWalledGardenConnection()){
					L.i("CcdiClientCore", "SwUpdateCheckThread() run receive -9611"
							+ " but with unauthronized network present, map error code to "
							+ "SoftwareUpdateEvent.UPDATE_BIT_IS_LIMITED_NETWORK");
					throw new AcerCloudUpdateException("check udpate error", 4); // 4 is UPDATE_BIT_IS_LIMITED_NETWORK
				}else{
					L.i("CcdiClientCore", "SwUpdateCheckThread() run receive -9611"
							+ " with normal network present, broadcast to application layer!");
					throw new AcerCloudUpdateException("check udpate error", -9611);
				}
			} else if (-14325 == updateRet || -31399 == updateRet || -30013 == updateRet) {
				L.i("CcdiClientCore", "swUpdateCheck returns " + updateRet);
				updateMask = updateRet;
			} else if (-9096 == updateRet || -9032 == updateRet) {
				L.i("CcdiClientCore", "swUpdateCheck returns " + updateRet
					+ ", treat as VPL_ERR_UNREACH");
				updateMask = -9032;
			} else {
				L.i("CcdiClientCore", "will throw AcerCloudUpdateException because rv = " + updateRet);
				throw new AcerCloudUpdateException("check udpate error", 3);
			}
		}

		L.i("CcdiClientCore", "appGuid: " + appGuid + ", updateMask: " + updateMask);

		return updateMask;
	}

	/**
	 * Fills in the partner id and password resource, like the public swUpdateCheck.
	 */
	protected long swUpdateCheckApp(String appGuid, String appVersion, boolean updateCache, JSONObject retout)
			throws AcerCloudUpdateException {
		return swUpdateCheckApp(PartnerAuthenticator.getPartnerId(mContext),
				mContext.getString(R.string.aop_partner_password), appGuid, appVersion, updateCache, retout);
	}
 
	/**
	 * Gets download progress.
	 * 
	 * @param handle
	 *            handle from {@link #swUpdateBeginDownload}
	 * @param retout
	 *            current downoad progress. Specifying null to ignore it.
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateGetDownloadProgress(long handle, JSONObject retout) {
		// On a status of zero or above, writes BytesTransferredCnt, TotalTransferSize and the
		// DownloadState number into retout. The download task reads these keys.
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateGetDownloadProgressInput input = CcdiRpc.SWUpdateGetDownloadProgressInput.newBuilder()
					.setHandle(handle).build();

			CcdiRpc.SWUpdateGetDownloadProgressOutput.Builder outputBuilder = CcdiRpc.SWUpdateGetDownloadProgressOutput
					.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateGetDownloadProgress(input, outputBuilder);

			if (ret >= 0) {
				if (null == retout) {
					retout = new JSONObject();
				}

				retout.put("BytesTransferredCnt", outputBuilder.getBytesTransferredCnt());
				retout.put("TotalTransferSize", outputBuilder.getTotalTransferSize());
				retout.put("DownloadState", outputBuilder.getState().getNumber());
			}
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateSetCcdVersion", e);
			ret = -100;
		} catch (JSONException e) {
			e.printStackTrace();
			ret = -100;
		}

		return ret;
	}
	/**
	 * Notifies App Service CCD version information.
	 * 
	 * @param ccdGuid
	 *            guid of ccd
	 * @param ccdVersion
	 *            local version of ccd
	 * @return on success returns 0, on failure returns an error code &lt; 0
	 */
	protected int swUpdateSetCcdVersion(String ccdGuid, String ccdVersion) {
		// Reports a CCD version under a GUID. swUpdateCheckApp uses this for versions below the
		// code threshold.
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.SWUpdateSetCcdVersionInput input = CcdiRpc.SWUpdateSetCcdVersionInput.newBuilder()
					.setCcdGuid(ccdGuid).setCcdVersion(ccdVersion).build();

			CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().SWUpdateSetCcdVersion(input, outputBuilder);
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "swUpdateSetCcdVersion", e);
			ret = -100;
		}

		return ret;
	}

	/**
	 * Asks CCD to send a software-update message to another device of the user. The result is the
	 * status, the app status or -100.
	 */
	protected int remoteSwUpdate(long userId, long deviceId) {
		int ret = 0;

		try {
			// Build input and output.
			CcdiRpc.RemoteSwUpdateMessageInput input = CcdiRpc.RemoteSwUpdateMessageInput.newBuilder()
					.setTargetDeviceId(deviceId).setUserId(userId).build();

			CcdiRpc.NoParamResponse.Builder outputBuilder = CcdiRpc.NoParamResponse.newBuilder();

			// Call RPC method.
			ret = getCcdiRpcClient().RemoteSwUpdateMessage(input, outputBuilder);
			L.i("CcdiClientCore", "remoteSwUpdate() userId = " + userId + ", deviceId = " + deviceId + ", errCode = " + ret);
		} catch (AppLayerException e) {
			// AppLayerException, indicating something error with app logic.
			final int appStatus = e.getAppStatus();
			ret = appStatus;
		} catch (ProtoRpcException e) {
			// ProtoRpcException, indicating something error with the rpc
			// service.
			L.e("CcdiClientCore", "remoteSwUpdate", e);
			ret = -100;
		}

		return ret;
	}

	/**
	 * Only the seven listed title ids may download. Any other id throws before a request id is
	 * taken. The id is returned at once; progress and the final status come through the listener
	 * and checkAppUpdateRequestStatusByRequestId.
	 */
	protected String downloadAppUpdateToDestinationPath(String destPath,
			FileTransfer.OnTransferProgressListener onProgressListener)
			throws AcerCloudException {
		if (!mTitleId.equals("0000000602000001")
				&& !mTitleId.equals("0000000602000004")
				&& !mTitleId.equals("0000000602000002")
				&& !mTitleId.equals("0000000602000003")
				&& !mTitleId.equals("0000000602000005")
				&& !mTitleId.equals("0000000602000008")
				&& !mTitleId.equals("0000000602000009")) {
			throw new AcerCloudIllegalStateException(
					"invalid application Title ID");
		}

		// Pre-increment, so the first call returns "131073" and the next "131074".
		String requestId = String.valueOf(++mDownloadIndex);

		SwUpdateDownloadTask swUpdateDownloadTask = new SwUpdateDownloadTask(
				requestId, destPath, onProgressListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			swUpdateDownloadTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			swUpdateDownloadTask.execute("");
		}
		// The task is started before it is stored, and it is stored under the same id string that
		// is returned.
		mTransferTaskPool.put(requestId, swUpdateDownloadTask);
		return requestId;
	}

    /**
     * Ids without bit 0x20000 return false and nothing happens; for example, "5" & 0x20000 = 0. A
     * known id is cancelled unless it is already cancelled. An unknown id throws with code 404,
     * and a non-numeric id is wrapped into AcerCloudException.
     */
    protected boolean cancelAppUpdateRequestByRequestId(String requestId) throws AcerCloudException {
        boolean ret = false;
        
        try {
            if (null==requestId)
                throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
            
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
    
    /**
     * A null id throws, and an id without the 0x20000 bit or not in the map throws with code 404.
     * The fields are copied from the live task. A FINISHED task is removed after this read, so
     * asking again for the same id throws 404.
     */
    protected FileTransfer.RequestStatus checkAppUpdateRequestStatusByRequestId(String requestId) throws AcerCloudException {
        FileTransfer.RequestStatus ret = null;
        
        if (null==requestId)
            throw new AcerCloudIllegalArgumentException("requestId shouldn't be null.");
        
        long rid = Long.valueOf(requestId);
        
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
        if (task.getStatus()==AsyncTask.Status.FINISHED) {
            mTransferTaskPool.remove(requestId);
        }
        
        return ret;
    }
    
    
   
    /**
     * A silent check returns bgCheckAppUpdate's result. Otherwise it opens SoftwareUpdateActivity
     * and returns 3 without waiting. That path always passes true for the infra-download extra.
     */
    protected int checkAppUpdate(Activity activity, boolean silentCheck, boolean forceDownloadFromInfra) throws AcerCloudException {
        int ret = 3;
        
        if (silentCheck) {
            ret = bgCheckAppUpdate(activity, forceDownloadFromInfra);
        } else {
            Intent intent = new Intent(activity, SoftwareUpdateActivity.class);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", activity.getPackageName());
            intent.putExtra("com.galdador.aop.extra.FORCE_INFRA_DOWNLOAD", true);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", true);
            activity.startActivity(intent);
        }
        
        return ret;
    }
    
    /**
     * Like the overload above, but the silent path uses false for infra download and can fill
     * changeLog[0].
     */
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
    
    /**
     * Stores the activity and flag for a replay, then returns 3 if the activity is finishing or,
     * after deferring to the network receiver, if there is no network. It checks the portal and
     * then the app, combines the two into one result, and hands it to UpdateCheckUtils. An
     * AcerCloudUpdateException becomes the result code.
     */
    private int bgCheckAppUpdate(Activity activity, boolean forceDownloadFromInfra, String[] changeLog) throws AcerCloudException {
        int ret = 3;
        
        String appGuid = null;
        boolean usePortal = false;
        String appVersion = null;
        String ccdVersion = null;
        
        mCheckUpdateAppActivity = activity;
        mForceInfraDownload = forceDownloadFromInfra;
        
        if (mCheckUpdateAppActivity.isFinishing()) {
            return ret;
        }
        
        if (!mNetworkUtility.isNetworkConnected()) {
            L.i("CcdiClientCore", "no network connection, pending app update check");
            mIsNeedToCheckApp = true;
            registerNetworkBroadcastReceiver();
            return ret;
        } else {
            L.i("CcdiClientCore", "start app update check");
        }
        
        appGuid = getAppGuid();
        // A missing app GUID resource is a hard error here, unlike in the download task, which
        // only returns status 8.
        if (null==appGuid)
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        
        usePortal = Utils.isUsePortal(mContext.getApplicationContext());
        appVersion = InnerUtils.getPackageVersionName(mContext, mContext.getPackageName());
        if (usePortal) {
            ccdVersion = InnerUtils.getPackageVersionName(mContext, "com.galdador.ccd");
        } else {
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
                // When this app is the portal itself, its result is the portal result and no
                // second check runs.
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
                
                if (changeLog!=null && changeLog.length>0) {
                    changeLog[0] = jsonOutput.getString("ChangeLog");
                }
                
                L.i("CcdiClientCore", "check app, app version: "+appVersion+", latestAppVersion: "+mLatestAppVersion+", latestCcdVersion: "+mLatestCcdVersion);
                
                // Bit 8 of the app mask turns an optional portal result (2) into a critical one
                // (1). For example, v = 9 gives appBit 2 and portalBit 1, so the combined result
                // is 1.
                if (usePortal && portalBit == 2
                        && 8L==(v&8L)) {
                    portalBit = 1;
                    L.i("CcdiClientCore", "portal is optional and ccd update bit is critical, change portal to critical");
                }
            }
            
            L.i("CcdiClientCore", "check app update: "+appBit);
            
            // 3). handle both check result
            ret = appBit;
            // Without the portal the result is appBit alone. With it, 0 only when both are 0,
            // otherwise any 1 wins over any 2. A JSONException before this point leaves the result
            // at 3.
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
            ret = e.getErrorCode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Created once, with the first activity and flag. Later checks reuse it even when called
        // with a different activity.
        if (mUpdateCheckerUtils == null) {
            mUpdateCheckerUtils = new UpdateCheckUtils(activity, this, mTitleId, forceDownloadFromInfra);
        }
        mUpdateCheckerUtils.handleUpdateResult(ret, mCheckUpdateIsQA, mIsInfraDownload, mLatestAppVersion, mLatestCcdVersion);
        
        return ret;
    }
    
    /**
     * The null guard keeps a second offline check from registering a second receiver.
     */
    private void registerNetworkBroadcastReceiver() {
        if (mNetworkChangeBroadcastReceiver == null) {
            mNetworkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver();
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mNetworkChangeBroadcastReceiver, networkFilter);
        }
    }
    
    /**
     * Safe to call when nothing is registered. Both the receiver and deInitSDK call it.
     */
    private void unregisterNetworkBroadcastReceiver() {
        if (mNetworkChangeBroadcastReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangeBroadcastReceiver);
            mNetworkChangeBroadcastReceiver = null;
        }
    }
    
   
    
    /**
     * Asks CCD to perform its background tasks now. The result is the status, the app status or
     * -100.
     */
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
            errcode = -100;
        }
        return errcode;
    }
    
    
    /**
     * Tells CCD that the device is on a different network. The result is mapped the same way as
     * forceBackgroundTCPPing.
     */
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
    
    
    /**
     * Returns -1 on any failure. keepMediaServerAwake treats -1 as no proxy.
     */
    protected int getProxyAgentPort() {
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
    
    
    /**
     * Sends a GET to the local proxy agent on the loopback address, path /cmd/<id>/keepAwake. The
     * id is formatted as 16 hex digits, for example 255 as "00000000000000ff" and -1 as
     * "ffffffffffffffff". Returns the HTTP status, or 0 when there is no proxy port or an
     * IOException occurs.
     */
    protected long keepMediaServerAwake(long cloudDeviceId) throws AcerCloudException {
        long ret = 0;
        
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
            ret = statusCode;
            long total = System.currentTimeMillis() - start;
            L.i("CcdiClientCore", " [PROFILING] total time: "+ total);
        } catch(IOException e) {  
            e.printStackTrace();  
        }finally {
            if (con != null) {
                con.disconnect();
            }
        }
        
        return ret;
    }
    
    /**
     * Only -9611 is rewritten, and only on a walled-garden connection, to -9032. All other codes
     * pass through unchanged.
     */
    private int correctErrorCodeIfNeeded(Context context, int errCode) {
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

    /**
     * Cache-only. Returns null on failure and an empty list when there are no entries. Each detail
     * copies only the fields that are present, so missing ones keep the defaults of
     * ApplicationUpgradeStatusDetail.
     */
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
    
    /**
     * Rejects a null or empty suffix, post data or method. Sends through the OPS service over
     * HTTPS, and returns the status with the HTTP code and body. Both RPC exception types are
     * raised as AcerCloudIOException.
     */
    protected CcdiClient.HttpBaseResponse sendInfraHttpRequest(String urlSuffix,
            String postData, String method) throws AcerCloudException {
        CcdiClient.HttpBaseResponse httpresp = null;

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
    
    /**
     * Case-insensitive. Any method other than GET, for example "PUT", becomes POST, and only an
     * empty method is logged.
     */
    private CcdiRpc.InfraHttpRequestMethod_t getOpsRequestMethod(String method) {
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
    
    /**
     * Returns 0 when the binder call fails. swUpdateCheckApp treats 0 as an error.
     */
    public int getSdkVersionCode() {
        int result = 0;
        try {
            result = mClient.getSdkVersionCode();
            L.i("CcdiClientCore", "result: " + result);
        } catch (RpcLayerException e) {
            L.i("CcdiClientCore", "e: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gets SDK version name
     *
     * @return SDK version name
     */
    public String getSdkVersionName() {

        // Returns null when the binder call fails. swUpdateCheckApp treats a null version as an
        // error.
        String versionName = null;

        try {
            versionName = mClient.getSdkVersionName();
        } catch (RpcLayerException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // Methods related to IoT devices.

    /**
     * Gets the self-service pairing token of an IoT Device
     *
     * @param hardwareInfo The hardware information of an IoT Device
     * @param password     Optional password, only sent when not empty
     * @return The pairing token
     * @throws AcerCloudIOException if the call fails at the application layer
     */

    protected String getPairingTokenOfIotDevice(String hardwareInfo, String password) throws AcerCloudIOException {
        // Sends the hardware info as UTF-8 bytes, plus the password when it is non-empty. Returns
        // null on a negative status, when no token is present, or on an RPC-layer failure.
        // App-layer failures are thrown with their status.
        String retPairingToken = null;
        try {

            CcdiRpc.CreateAcceptedPairingTokenInput.Builder builder = CcdiRpc.CreateAcceptedPairingTokenInput.newBuilder()
                    .setHardwareInfo(ByteString.copyFromUtf8(hardwareInfo))
                    .setUserId(getUserId());
            if (password != null && password.length() > 0) {
                builder.setPassword(password);
            }

            CcdiRpc.CreateAcceptedPairingTokenInput request = builder.build();

            CcdiRpc.CreateAcceptedPairingTokenOutput.Builder response = CcdiRpc.CreateAcceptedPairingTokenOutput.newBuilder();
            int status = getCcdiRpcClient().CreateAcceptedPairingToken(request, response);

            if (status < 0) {
                L.e("CcdiClientCore", "GetApprovedPairingToken");
            } else {
                CcdiRpc.CreateAcceptedPairingTokenOutput ccdiResponse = response.build();
                if (ccdiResponse.hasPairingToken()) {
                    retPairingToken = ccdiResponse.getPairingToken();
                }
            }
        } catch (AppLayerException e) {
            e.printStackTrace();
            throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());
        } catch (ProtoRpcException e) {
            e.printStackTrace();
        }
        return retPairingToken;
    }

    /**
     * HTTP Service
     */
    protected long httpServiceCreate() {
        // These wrappers pass straight to the binder. Callers here create a handle, make one
        // request with headers written as "name: value" strings, read output[0], and destroy the
        // handle.
        return mClient.httpServiceCreate();
    }

    protected int httpServiceDestroy(long handle) {
        return mClient.httpServiceDestroy(handle);
    }

    protected int httpServiceCancelRequest(long handle) {
        return mClient.httpServiceCancelRequest(handle);
    }

    protected int httpServiceGet(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServiceGet(handle, uri, headers, input, output);
    }

    protected int httpServiceGetStream(long handle, String uri, String[] headers, byte[] input, CcdiClient.OnHttpServiceOperationCallback cb) {
        return mClient.httpServiceGetStream(handle, uri, headers, input, cb);
    }

    protected int httpServiceGetWithHttpHeaderResponse(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServiceGetWithHttpHeaderResponse(handle, uri, headers, input, output);
    }

    protected int httpServiceGetStreamWithHttpHeaderResponse(long handle, String uri, String[] headers, byte[] input, CcdiClient.OnHttpServiceOperationCallback cb) {
        return mClient.httpServiceGetStreamWithHttpHeaderResponse(handle, uri, headers, input, cb);
    }

    protected int httpServicePut(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServicePut(handle, uri, headers, input, output);
    }

    protected int httpServicePutStream(long handle, String uri, String[] headers, CcdiClient.OnHttpServiceOperationCallback cb, String[] output) {
        return mClient.httpServicePutStream(handle, uri, headers, cb, output);
    }

    protected int httpServicePost(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServicePost(handle, uri, headers, input, output);
    }

    protected int httpServicePostStream(long handle, String uri, String[] headers, CcdiClient.OnHttpServiceOperationCallback cb, String[] output) {
        return mClient.httpServicePostStream(handle, uri, headers, cb, output);
    }

    protected int httpServiceDelete(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServiceDelete(handle, uri, headers, input, output);
    }

    /**
     * Asks for the remote-files local HTTP info with the AOP credential flag set. The RPC status
     * is not checked, and null is returned only when the call throws.
     */
    protected String httpServiceGetCredential() {
        String credential = null;

        CcdiRpc.GetLocalHttpInfoInput request = CcdiRpc.GetLocalHttpInfoInput.newBuilder()
                .setUserId(getUserId())
                .setService(CcdiRpc.LocalHttpService_t.LOCAL_HTTP_SERVICE_REMOTE_FILES)
                .setGetAopCredential(true)
                .build();

        CcdiRpc.GetLocalHttpInfoOutput.Builder response = CcdiRpc.GetLocalHttpInfoOutput.newBuilder();

        try {
            getCcdiRpcClient().GetLocalHttpInfo(request, response);
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "httpServiceGetCredential() AppLayerException. e.getAppStatus() = " + e.getAppStatus());
            return credential;
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "httpServiceGetCredential() ", e);
            return credential;
        }

        CcdiRpc.GetLocalHttpInfoOutput ccdiResponse = response.build();
        credential = ccdiResponse.getAopCredential();

        return credential;
    }

    /**
     * Runs the CNS and push-service registrations one after the other on a thread and joins with
     * no timeout. It returns the first non-zero result; for example, CNS 0 and push 404 give 404.
     * If the join is interrupted, the unset slots read 500.
     */
    public int updateRegisterToken(final String token, final String appName) {

        final int[] cnsResult = {500};
        final int[] azureResult = {500};
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                cnsResult[0] = updateRegisterTokenForCNS(token);
                azureResult[0] = updateRegisterTokenForAzure(token, appName, null);
            }
        };
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            L.i("CcdiClientCore", e.getMessage());
        }
        L.i("CcdiClientCore", "cnsResult: " + cnsResult[0] + ", azureResult: " + azureResult[0]);
        return cnsResult[0] != 0 ? cnsResult[0] :
                azureResult[0] != 0 ? azureResult[0] : 0;
    }


    /**
     * Registers only with the push service, adding the given group tags. The same join with no
     * timeout applies.
     */
    public int updateRegisterToken(final String token, final String appName, final String[] group) {
        final int[] azureResult = {500};
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                azureResult[0] = updateRegisterTokenForAzure(token, appName, group);
            }
        };
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            L.i("CcdiClientCore", e.getMessage());
        }
        L.i("CcdiClientCore", "result: " + azureResult[0]);
        return azureResult[0];
    }

    /**
     * this function must call in a new thread
     */
    private int updateRegisterTokenForCNS(String token) {

        // PUTs {"registrationToken": token} to /self/v1/deviceinfo/<deviceId> through the local
        // HTTP service. 200 becomes 0, and an empty token returns -10005 without a request.
        if (TextUtils.isEmpty(token)) {
            L.e("CcdiClientCore", "token shouldn't be empty");
            return -10005;
        }

        String uri = "/self/v1/deviceinfo/" + String.valueOf(getDeviceId());
        String[] cnsRsp = new String[1];

        String credential = httpServiceGetCredential();

        String[] header = {"X-aop-credential:" + credential};

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.putOpt("registrationToken", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = jsonBody.toString();
        L.i("CcdiClientCore", "updateDeviceInfo() uri:" + uri + ", body: " + body);

        long cnsHandle = httpServiceCreate();
        int statusCode = httpServicePut(cnsHandle, uri, header, body.getBytes(), cnsRsp);

        String rspString = cnsRsp[0];

        httpServiceDestroy(cnsHandle);

        /** log */
        L.i("CcdiClientCore", "updateDeviceInfo() statusCode = " + statusCode + ", response = " + rspString);

        return statusCode == HttpURLConnection.HTTP_OK ? 0 : statusCode;
    }

    /**
     * this function must call in a new thread
     */

    private int updateRegisterTokenForAzure(String token, String appName, String[] group) {
        // First deletes any stored registration. It then POSTs {"Handle": token} and requires 200
        // or 201, stores the returned RegistrationId, and PUTs platform, handle and tags to that
        // id. For example, id "r1" is URL-encoded onto the path. The return inside finally
        // discards any exception and returns 0 for 200, otherwise the last status.
        String registrationId;
        CcdiClient.HttpBaseResponse rspResult;
        String rspString;
        int statusCode = 500;


        deleteRegisterToken();

        try {

            // Register
            String api;
            // The production push endpoint is chosen when the configured infra domain contains the
            // production domain string; otherwise the dev endpoint is used.
            if (InnerUtils.getInfraDomainFromConfig(mContext).contains("cloud.vendor.example"))
                api = "https://push-prod.example/notifications/v1/registrations";
            else
                api = "https://push-dev.example/notifications/v1/registrations";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("PartnerId", PartnerAuthenticator.getPartnerId(mContext));
            headers.put("AppName", appName);
            headers.put("Content-Type", "application/json");

            JSONObject json = new JSONObject();
            json.put("Handle", token);
            String body = json.toString();
            rspResult = httpRequest("POST", api, headers, body);
            rspString = rspResult.httpResponse;
            Log.d("CcdiClientCore", "[POST] statusCode: " + rspResult.httpResponseCode);
            if (rspResult.httpResponseCode != HttpURLConnection.HTTP_CREATED &&
                    rspResult.httpResponseCode != HttpURLConnection.HTTP_OK) {
                statusCode = rspResult.httpResponseCode;
                return statusCode;
            }

            JSONObject jsonObj = new JSONObject(rspString);
            registrationId = jsonObj.getString("RegistrationId");
            GlobalPreferencesManager.putString(mContext, "azure_registration_token", registrationId);

            // Update
            api += "/" + URLEncoder.encode(registrationId, "UTF-8");
            json = new JSONObject();
            json.put("Platform", "gcm");
            json.put("Handle", token);
            JSONArray array = new JSONArray();
            // The tags start with the signed-in username, which is a fresh RPC and "" if there is
            // none. The app name follows, then any group names.
            array.put(getUserName());
            array.put(appName);
            if (group != null && group.length > 0) {
                for (String tag : group) {
                    array.put(tag);
                }
            }
            json.put("Tags", array);
            body = json.toString();
            rspResult = httpRequest("PUT", api, headers, body);
            statusCode = rspResult.httpResponseCode;
            rspString = rspResult.httpResponse;
            Log.d("CcdiClientCore", "[PUT] statusCode: " + statusCode + ", response: " + rspString);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return (statusCode == HttpURLConnection.HTTP_OK) ? 0 : statusCode;
        }
    }

    /**
     * Returns 500 without a request when no registration id is stored. The Authorization header is
     * Base64 of "partnerId:titleId" without wrapping; for example, "p:t" becomes "cDp0". The
     * stored id is removed only after a 200. As in httpRequest, the return inside finally drops
     * any exception.
     */
    public int deleteRegisterToken() {
        HttpURLConnection urlConnection = null;
        String rspString;
        int statusCode = 500;

        String registerToken = GlobalPreferencesManager.getString(mContext, "azure_registration_token", null);
        if (registerToken == null) {
            L.i("CcdiClientCore", "No register token.");
            return statusCode;
        }

        try {
            String api = "https://push-prod.example/notifications/v1/registrations/" + URLEncoder.encode(registerToken, "UTF-8");
            String partnerTitlePair = PartnerAuthenticator.getPartnerId(mContext) + ":" + PartnerAuthenticator.getTitleId(mContext);
            String encodedString = android.util.Base64.encodeToString(partnerTitlePair.getBytes(), android.util.Base64.NO_WRAP);

            URL url = new URL(api);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("Authorization", encodedString);
            statusCode = urlConnection.getResponseCode();
            rspString = Utils.getResponseString(urlConnection);
            L.d("CcdiClientCore", "statusCode: " + statusCode);
            L.d("CcdiClientCore", "responseString: " + rspString);
            if (statusCode == HttpURLConnection.HTTP_OK)
                GlobalPreferencesManager.remove(mContext, "azure_registration_token");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return statusCode;
        }
    }

    /**
     * Returns 412 for an empty group without a request. Otherwise it POSTs {"Message": …, "Tags":
     * [...]} on a joined thread, and returns 0 for 200 or 202 and the raw status otherwise.
     */
    public int pushNotification(final String appName, final String[] group, final String message) {
        if (group == null || group.length <= 0) {
            L.w("CcdiClientCore", "group is empty");
            return HttpURLConnection.HTTP_PRECON_FAILED;
        }
        final int[] result = new int[1];
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                CcdiClient.HttpBaseResponse rspResult;
                String rspString;
                int statusCode = 500;
                String api;
                if (InnerUtils.getInfraDomainFromConfig(mContext).contains("cloud.vendor.example"))
                    api = "https://push-prod.example/notifications/v1/messages";
                else
                    api = "https://push-dev.example/notifications/v1/messages";
                try {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("PartnerId", PartnerAuthenticator.getPartnerId(mContext));
                    headers.put("AppName", appName);
                    headers.put("Content-Type", "application/json");

                    JSONObject json = new JSONObject();
                    json.put("Message", message);
                    JSONArray array = new JSONArray();
                    for (String tag : group) {
                        array.put(tag);
                    }
                    json.put("Tags", array);
                    String body = json.toString();
                    rspResult = httpRequest("POST", api, headers, body);
                    statusCode = rspResult.httpResponseCode;
                    rspString = rspResult.httpResponse;
                    Log.d("CcdiClientCore", "statusCode: " + statusCode + ", response: " + rspString);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Written in finally, so a JSON failure still publishes the status, which
                    // stays at its default of 500.
                    result[0] = statusCode;
                }
            }
        };
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return (result[0] == HttpURLConnection.HTTP_OK ||
                result[0] == HttpURLConnection.HTTP_ACCEPTED) ? 0 : result[0];
    }

    /**
     * PUTs {"deviceName": …} to /cloud/v1/deviceinfo/<id> through the local HTTP service. Unlike
     * the CNS token update, the status is returned as it is, with no mapping of 200 to 0. An empty
     * name returns -10005.
     */
    public int updateDeviceName(final long deviceId, final String deviceName) {

        if (TextUtils.isEmpty(deviceName)) {
            L.e("CcdiClientCore", "token shouldn't be empty");
            return -10005;
        }

        String uri = "/cloud/v1/deviceinfo/" + String.valueOf(deviceId);
        String[] cnsRsp = new String[1];

        String credential = httpServiceGetCredential();

        String[] header = {"X-aop-credential:" + credential};

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.putOpt("deviceName", deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = jsonBody.toString();
        L.i("CcdiClientCore", "uri:" + uri + ", body: " + body);

        long cnsHandle = httpServiceCreate();
        int statusCode = httpServicePut(cnsHandle, uri, header, body.getBytes(), cnsRsp);

        String rspString = cnsRsp[0];

        httpServiceDestroy(cnsHandle);

        /** log */
        L.i("CcdiClientCore", "statusCode = " + statusCode + ", response = " + rspString);

        return statusCode;
    }

    protected Fragment getFeedbackFragment() {
        return FeedbackFragment.getFragment();
    }

    protected Fragment getHelpFragment() {
        return HelpFragment.getFragment();
    }

    /**
     * A single direct HTTP exchange. The status starts at 500, so any failure before the response
     * is read reports 500 with a null body. The body is sent as UTF-8 only when non-empty. The
     * return inside finally means no exception escapes.
     */
    private CcdiClient.HttpBaseResponse httpRequest(String method, String url, HashMap<String, String> headers, String body) {
        CcdiClient.HttpBaseResponse httpResult = new CcdiClient.HttpBaseResponse();
        httpResult.httpResponseCode = 500;
        HttpURLConnection urlConnection = null;
        try {
            URL urlInstance = new URL(url);
            urlConnection = (HttpURLConnection) urlInstance.openConnection();

            urlConnection.setRequestMethod(method);

            if (headers != null) {
                for (String key : headers.keySet())
                    urlConnection.setRequestProperty(key, headers.get(key));
            }

            if (!TextUtils.isEmpty(body)) {
                urlConnection.setDoOutput(true);
                byte[] outputInBytes = body.getBytes("UTF-8");
                OutputStream os = urlConnection.getOutputStream();
                os.write(outputInBytes);
                os.close();
            }

            httpResult.httpResponseCode = urlConnection.getResponseCode();
            httpResult.httpResponse = Utils.getResponseString(urlConnection);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return httpResult;
        }
    }

	/**
	 * A single update-download request. status starts at 8 and becomes 4 on success or 16 on
	 * interruption. The public fields are written on the background thread and read by the status
	 * method on the caller's thread. mListener callbacks run on the main thread through AsyncTask.
	 */
	private class SwUpdateDownloadTask extends AsyncTask<String, Long, Integer> {
		
		public String requestId = null;
		public int status = 8;
		public long totalSize = -1;
		public long transferredSize = -1;
		
		private String mFileLocation = null;		
		private FileTransfer.OnTransferProgressListener mListener = null;
		
		public SwUpdateDownloadTask(String requestId, String fileLocation, FileTransfer.OnTransferProgressListener listener) {
			this.requestId = requestId;
			mFileLocation = fileLocation;
			mListener = listener;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// Checks for an update first and downloads the latest app version it reports. Any
			// check, version-read or begin-download failure returns 8. A handle of 0 or below
			// counts as failure, since begin-download returns errors as negatives.
			String appGuid = getAppGuid();
			if (appGuid == null) {
				return 8;
			}			
			
			String appVersion = InnerUtils.getPackageVersionName(mContext, mContext.getPackageName());
			String sdkVersion = Utils.isUsePortal(mContext) ? getSdkVersionName() : "3.10.4.2001";
			JSONObject outputInfo = new JSONObject();
			// before download, a check is needed
			int response = swUpdateCheck(appGuid, appVersion, sdkVersion, false, outputInfo);
			if (response != 0) {
				return 8;
			}
			
			try {
				appVersion = outputInfo.getString("LatestAppVersion");
			} catch (JSONException e) {
				e.printStackTrace();
				return 8;
			}
			
			//start downloading
			long downloadHandle = swUpdateBeginDownload(appGuid, appVersion, sdkVersion);
			if (downloadHandle <= 0) {
				return 8;
			}
			
			int rc = swUpdateGetDownloadProgress(downloadHandle, outputInfo);
			int downloadOutput;
			// download states: 4 = downloaded, 5 = interrupted, 2 = failed
			int downloadState = 8;
			
			if (rc == 0) {
				try {
					totalSize = outputInfo.getLong("TotalTransferSize");
					transferredSize = outputInfo.getLong("BytesTransferredCnt");
					downloadState = outputInfo.getInt("DownloadState");
					if (mListener != null) {
						// The first value 0 marks a start event with the total size. Later updates
						// use 1 with the bytes transferred. onProgressUpdate switches on this
						// marker.
						publishProgress(new Long[] {0l, totalSize});
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Polls every second until the state is 4 (downloaded). State 5 (interrupted)
				// gives status 16 and state 2 (failed) gives 8. A cancel request or a failed
				// progress read cancels the download on CCD's side.
				while (4 != downloadState) {
					if (5 == downloadState) {
						status = 16;
						L.e("CcdiClientCore", "Download Interrupted!");
						break;
					}
					if (2 == downloadState) {
						status = 8;
						L.e("CcdiClientCore", "Download Failed!");
						break;
					}
					
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					//user cancel
					if (isCancelled()) {
						downloadState = 5;
						downloadOutput = swUpdateCancelDownload(downloadHandle);
						L.i("CcdiClientCore", "swUpdateCancelDownload return code = " + downloadOutput);
						
						if (downloadOutput < 0) {
							downloadState = 2;
							status = 8;
							break;
						}
						
						break;
					}
					
					downloadOutput = swUpdateGetDownloadProgress(downloadHandle, outputInfo);
					if (downloadOutput == 0) {
						try {
							totalSize = outputInfo.getLong("TotalTransferSize");
							transferredSize = outputInfo.getLong("BytesTransferredCnt");
							downloadState = outputInfo.getInt("DownloadState");
							if (mListener != null) {
								publishProgress(new Long[] {1l, transferredSize});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// A failed progress read cancels the download. If that cancel succeeds,
						// the state is unchanged and the loop keeps polling.
						downloadOutput = swUpdateCancelDownload(downloadHandle);
						L.i("CcdiClientCore", "swUpdateCancelDownload return code = " + downloadOutput);
						
						if (downloadOutput < 0) {
							downloadState = 2;
							status = 8;
							break;
						}
					}
				}
				
				// With no destination path the task reports success without ending the download on
				// CCD's side. With a path, the parent folder is created and an end-download
				// failure turns the status back to 8.
				if (4 == downloadState) {
					status = 4;

					if (!TextUtils.isEmpty(mFileLocation)) {						
						File outFile = new File(mFileLocation);
						// make sure parent directory is there
						if (!outFile.getParentFile().exists()) {
							outFile.getParentFile().mkdirs();
						}
						
						downloadOutput = swUpdateEndDownload(downloadHandle, mFileLocation);
						if (downloadOutput != 0) {
							status = 8;
						}
					}
				}
			}
			
			return status;
		}
		
		/**
		 * Routes on the marker from publishProgress: 0 goes to onStart with the total size,
		 * anything else to onProgress with the bytes transferred.
		 */
		@Override
	    protected void onProgressUpdate(Long... values) {
			L.i("CcdiClientCore");
			if (mListener != null) {
				if (values[0] == 0) {
					mListener.onStart(requestId, values[1]);
				} else {
					mListener.onProgress(requestId, values[1]);
				}
			}			
		}
		
		/**
		 * Forwards the integer that doInBackground returned, which is 4, 8 or 16.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			L.i("CcdiClientCore");
			if (mListener != null) {
				mListener.onFinish(requestId, result);
			}			
		}
		
		/**
		 * From API 11 AsyncTask calls this overload, whose default would call onCancelled(). This
		 * override skips that call, so the listener is told 16 only once.
		 */
		@Override
		protected void onCancelled(Integer result) {
			L.i("CcdiClientCore");
			if (mListener != null) {
				mListener.onFinish(requestId, 16);
			}			
		}
		
		/**
		 * Called directly by AsyncTask before API 11, where onCancelled(Result) does not exist.
		 */
		@Override
		protected void onCancelled() {
			L.i("CcdiClientCore");
			if (mListener != null) {
				mListener.onFinish(requestId, 16);
			}			
		}
	}

	/**
	 * Checks the storage permissions, polls up to 10 s for the binding, reads the infra domain and
	 * the lifecycle result, and registers the internal callback. Cancellation is checked between
	 * steps. onPostExecute turns the outcome into a result code for the listener.
	 */
	private class InitSdkTask extends AsyncTask<Object, Integer, Boolean> {
		
		/**
		 * Written by doInBackground and read by onPostExecute. AsyncTask makes the writes visible
		 * to onPostExecute.
		 */
		private String mInfraDomain;
		private boolean mPermissionGranted;
		
		@Override
		protected Boolean doInBackground(Object... param) {
			
			// Both read and write external-storage permissions are required. A missing one returns
			// false at once, and onPostExecute reports -8.
			mPermissionGranted = true;
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
					!= PackageManager.PERMISSION_GRANTED 
					|| ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				L.d("CcdiClientCore", "required permissions are missing.");
				mPermissionGranted = false;
				return false;
			}
			long begin = System.currentTimeMillis();
			
			// Sleeps 50 ms per pass and loops while the service is unbound or forceReady is set.
			// The 10_000 ms cap equals INIT_POLLING_TIME; for example, a bind after 1.2 s takes
			// about 24 passes.
			do {
				// A timeout returns false, but onPostExecute still reports 0 unless a lifecycle
				// code says otherwise.
				if (System.currentTimeMillis() - begin >= 10_000) {
					return false;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (isCancelled()) {
					L.d("CcdiClientCore", "init task is cancelled.");
					return false;
				}			
			} while (!isBound() || mClient.forceReady);

			if (isCancelled()) {
				L.d("CcdiClientCore", "init task is cancelled.");
				return false;
			}
			
			mInfraDomain = getInfraDomainName(false);
			
			if (isCancelled()) {
				L.d("CcdiClientCore", "init task is cancelled.");
				return false;
			}

			// The lifecycle result is written to both fields, and onPostExecute maps it to a
			// listener code.
			int result = mClient.checkLifecycleControl();

			if (isCancelled()) {
				L.d("CcdiClientCore", "init task is cancelled.");
				return false;
			}	
			
			L.i("CcdiClientCore", "check result: " + result);
			mAppUpdateResult = result;
			mSdkUpdateResult = result;
			
			// Created only once per callback lifetime. deInitSDK sets the field to null so a new
			// stub is made next time.
			if (null == mInternalCallback) {
				
				mInternalCallback = new IInternalCallback.Stub() {
					
					// Runs on a binder thread when the service pushes a new lifecycle result. It
					// updates both fields and forwards the value to onUpdateResult, not to
					// onResult.
					@Override
					public void onLifeCycleControlResult(final int result) throws RemoteException {
						L.i("CcdiClientCore", "received the new result from Service");
						mSdkUpdateResult = result;
						mAppUpdateResult = result;
						if (mInitListener != null) {
							mInitListener.onUpdateResult((int) mSdkUpdateResult);
						}
					}
				};
			}
			// Registered on every successful run, including when the stub already existed from an
			// earlier run.
			mClient.registerInternalCallback(mInternalCallback);

			return true;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			//[START] If SDK was de-init when init task is still running, then return nothing to Application
			if (mIsDeInit == true) {
				L.w("CcdiClientCore", "SDK was de-initialized, won't return result to application");
			} else {
				int rc = 0;
				if (!mPermissionGranted) {
					rc = -8;
				} else {
					// Checked in order: -14325 gives -2, -30013 gives -7 and -31399 gives -6. Both
					// fields hold the same value, so for example a result of -30013 gives -7.
					if (mSdkUpdateResult == -14325L
							|| mAppUpdateResult == -14325L) {
						rc = -2;
					} else if (mSdkUpdateResult == -30013L
							|| mAppUpdateResult == -30013L) {
						rc = -7;
					} else if (mSdkUpdateResult == -31399L
							|| mAppUpdateResult == -31399L) {
						rc = -6;
					} else {
						if (!result) {
							L.w("CcdiClientCore", "SDK initiation timeout, still return SDK_INIT_OK to application and leave error handling to core");
						}
						
						// When the infra domain contains the listed provider string and the title
						// id is one of the four listed, init reports -2 even though the lifecycle
						// check passed.
						if (mInfraDomain != null) {
							if (mInfraDomain.contains("cloud.provider.example")) {
								if (mTitleId.equals("000000060200000B") || mTitleId.equals("000000060200000F")
									|| mTitleId.equals("0000000602000010") || mTitleId.equals("0000000602000011")) {
									rc = -2;
								}
							}
						}
					}
				}
				// Clearing the task lets the next initSDK start a fresh one.
				mInitListener.onResult(rc);
				mInitSdkTask = null;
				
				//try to do sso in a thread
				if (rc == 0) {
					// Only after a 0 result does a thread call activate(false). A non-zero result
					// is reported through onSsoFailed when an event callback is registered.
					new Thread() {
						
						public void run() {
							super.run();
							int out = activate(false);
							if (mEventCallback != null && out != 0) {
								try {
									//call Sso failed event
									mEventCallback.onSsoFailed(out);
								} catch (RemoteException e) {
									L.w("CcdiClientCore", e.getMessage());
								}
							}
						};
					}.start();
					
				}
			
			}
			//[END] If SDK was de-init when init task is still running, then return nothing to Application
		}
	}
}

package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.internal.TLSSocketFactory;
import com.belvolia.android_services.IInternalCallback;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

class CcdiClientCore {
	
	
	
	/**
	 * Waits for connectivity to return and then runs an app update check that could not run
	 * earlier, using the activity and flag saved at that time.
	 */
	private class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Do not care about disconnect or any behavior other than connection broadcast. 
		    if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
		    	// Get network information.
		        if (mNetworkUtility.isNetworkConnected()) {
		        	// The update check makes blocking calls, so it runs off the main thread on
		        	// which broadcasts are delivered.
		        	new Thread() {
		        		@Override
		        		public void run() {
		        			// Only a check that was postponed while offline is replayed here; if
		        			// no check is pending, a reconnect does nothing except unregister the
		        			// receiver.
		        			if (mIsNeedToCheckApp) {
		        				try {
		        					// Reuse the previously stored values (mCheckUpdateAppActivity and mForceInfraDownload).
		        					bgCheckAppUpdate(mCheckUpdateAppActivity, mForceInfraDownload);
		        				} catch (AcerCloudException e) {
		        					// Ignore.
		        					e.printStackTrace();
		        				}
		        				
		        				// The flag is cleared only after the check has run, so a second
		        				// connectivity broadcast arriving before this thread finishes can
		        				// start another check.
		        				mIsNeedToCheckApp = false;
		        			}
		        		}
		        	}.start();
		        	
		        	// The receiver is dropped on the first connected broadcast, so the pending
		        	// check is attempted at most once per registration even if it fails.
		        	unregisterNetworkBroadcastReceiver();
		        }
		    }
		}
	}
	
    /**
     * Starts the CCDI service and then binds to it. The order matters because the bind is made to
     * the service that was just started.
     */
    private class InitThread extends Thread {
        
        CcdiClientRemoteBinder mThreadBinder = null;
        String mThreadTitleId = null;
        boolean mThreadFgMode = false;
        
        public InitThread(CcdiClientRemoteBinder binder, String titleId, boolean powerMode) {
            mThreadBinder = binder;
            mThreadTitleId = titleId;
            mThreadFgMode = powerMode;
        }
        
        @Override
        public void run() {
            mThreadBinder.startCcdiService();
            
            mThreadBinder.bindService(mThreadTitleId, mThreadFgMode);
        }
    }

    private static final String LOG_TAG = "CcdiClientCore";

    private static final String URL_RESET_PASSWORD_PREFIX = "https://biw.";
    private static final String URL_RESET_PASSWORD_POSTFIX = "/resetPassword/welcome/#/";
    private static final long INIT_POLLING_TIME = 10000L;
    private static final long PROGRESS_INTERVAL = 1000L;
    private static final String ACP_HOSTNAME_PREFIX = "https://api-c";
    private static final String ACP_HOSTNAME_UPDATE_USER_ATTRBUITE_URI = "/cloud/v1/users/";
    private static final String ACT_PROD_DOMAIN = "cloud.example";
    private static final String HEADER_CREDENTIAL = "X-aop-credential";
    private static final int HTTP_REQUEST_TIMEOUT = 40000;
    private static final String URL_ENCODE_TYPE = "UTF8";
    private static final String KEY_USER_ATTRIBUTE_EMAIL = "email";
    private static final String KEY_USER_ATTRIBUTE_FIRSTNAME = "firstname";
    private static final String KEY_USER_ATTRIBUTE_LASTNAME = "lastname";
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
     * Download IDs start at 131072.
     */
    private static final long DOWNLOAD_STARTING_VALUE = 131072L;

    private static final String AZURE_PUSH_NOTIFICATION = "http://push.example/notifications/v1/messages";
    private static final String AZURE_REGISTER_NOTIFICATION = "http://push.example/notifications/v1/registrations";
    private static final String AZURE_PUSH_NOTIFICATION_DEV = "http://push-dev.example/notifications/v1/messages";
    private static final String AZURE_REGISTER_NOTIFICATION_DEV = "http://push-dev.example/notifications/v1/registrations";

    protected static final int ERROR_CODE_RPC_LAYER = -100;

    private final String mTitleId;
    private final String mPartnerId;
    private final Context mContext;
    private final CcdiClientRemoteBinder mClient;
    
    private CcdiClient.OnSDKInitListenerWithUpdateCheck mInitListener = null;
    private HashMap<String, SwUpdateDownloadTask> mTransferTaskPool;
    private NetworkUtility mNetworkUtility = null;
    private UpdateCheckUtils mUpdateCheckerUtils = null;
    private long mDownloadIndex = DOWNLOAD_STARTING_VALUE;
    private boolean mCheckUpdateIsQA = false;
    private boolean mIsInfraDownload = false;
    private String mLatestAppVersion = null;
    private String mLatestCcdVersion = null;
    
    private Activity mCheckUpdateAppActivity = null;
    private boolean mForceInfraDownload = false;
    private boolean mIsNeedToCheckApp = false;
    
    /**
     * -10000 is the starting value for both results, before any update check has set them.
     */
    private long mSdkUpdateResult = -10000L;
    private long mAppUpdateResult = -10000L;
    
    private CcdiClient.OnEventCallbackListener mEventCallback = null;
    private IInternalCallback mInternalCallback = null;
    
    private InitSdkTask mInitSdkTask = null;
    private boolean mIsDeInit = false;
    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver = null;
           
    protected CcdiClientCore(Context c, CcdiClientRemoteBinder client) {
        mContext = c;
        // Title and partner IDs are read once here; getResetPasswordUrl and updateUserAttributes
        // read the partner ID again from the context.
        mTitleId = PartnerAuthenticator.getTitleId(c);
        mPartnerId = PartnerAuthenticator.getPartnerId(c);
        mClient = client;
        mTransferTaskPool = new HashMap<String, SwUpdateDownloadTask>();
        mNetworkUtility = new NetworkUtility(mContext);

    	try {
	        // These defaults apply process-wide to every HttpsURLConnection, including the direct
	        // request in updateUserAttributes. A failure is only logged, and the platform defaults
	        // then stay in place.
	        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	        HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private CcdiRpcClient.CCDIServiceClient getCcdiRpcClient() throws ProtoRpcException {
        return mClient.getCcdiRpcClient();
    }

    /**
     * @return the GUID of the application.  If the build
     *         configuration is missing this value, return null instead.
     */
    private String getAppGuid() {
        String ret = mContext.getString(R.string.aop_app_guid);
        if (TextUtils.isEmpty(ret)) {
            ret = null;
        }
        return ret;
    }
    
    /**
     * Each call starts and binds the service again, but a new InitSdkTask is created only when
     * none is running, so repeated calls share one init task.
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
            // Before Honeycomb, execute() already ran tasks in parallel. From Honeycomb on it runs
            // them one at a time, so the thread pool executor is named explicitly to keep the init
            // task from waiting behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mInitSdkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                mInitSdkTask.execute("");
            }
        }
    }
    
    protected void deInitSDK() {
        // Engage de-initialization behavior.
    	mIsDeInit = true;
    	
		// The callback is unregistered before the reference is cleared, so a later deInitSDK call
		// does not unregister it twice.
		if (mInternalCallback != null) {
			mClient.unregisterInternalCallback(mInternalCallback);
			mInternalCallback = null;
		}
		
		unregisterNetworkBroadcastReceiver();
    	
    	// Cancelling only interrupts the task; mIsDeInit being set first lets code that checks it
    	// stop even when the task was not running.
    	if (mInitSdkTask != null && mInitSdkTask.getStatus() == AsyncTask.Status.RUNNING) {
	    	mInitSdkTask.cancel(true);
    	}
    }
    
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
    	String ret = null;
        try {
            CcdiRpc.GetSystemInfoInput request = CcdiRpc.GetSystemInfoInput.newBuilder().
                    setGetCcdVersion(true).
                    build();
            CcdiRpc.GetSystemInfoOutput.Builder response = CcdiRpc.GetSystemInfoOutput.newBuilder();

            int status = getCcdiRpcClient().GetSystemInfo(request, response);
            // Negative status means failure; zero or more is treated as success.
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
            // An application-level error returns its own status code, while a transport failure is
            // reported as ERROR_CODE_RPC_LAYER (-100) so that the two kinds can be told apart.
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, "err: ", e);
            errCode = ERROR_CODE_RPC_LAYER;
        }
        return errCode;
    }

    protected CcdiClient.HttpBaseResponse createAccount(String firstName, String lastName, String email, String password, String countryCode, String language) {
        // Only the "acer" partner signs up through the OPS form endpoint; every other partner,
        // null included, goes through CreateUserAndAccount.
        return "acer".equals(mPartnerId) ?
                createAccountByOps(firstName, lastName, email, password, countryCode, language) :
                createAccountByIas(firstName, lastName, email, password, countryCode, language);
    }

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

        // countryCode and language are not URL-encoded, so a value containing '&' or '=' would
        // change the form fields.
        String postData = "userFirstName=" + firstNameEnc + "&userLastName=" + lastNameEnc +
                "&userEmail=" + emailEnc + "&userPwd=" + passwordEnc +
                "&countryCode=" + countryCode +
                "&language=" + language + "&regKey=4444";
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
            errCode = correctErrorCodeIfNeeded(mContext, errCode);
            CcdiRpc.InfraHttpRequestOutput rsp = rspBuilder.build();
            response = new CcdiClient.HttpBaseResponse();
            response.errCode = errCode;
            response.httpResponseCode = rsp.getResponseCode();
            response.httpResponse = rsp.getHttpResponse();
        } catch (AppLayerException e) {
            L.e(LOG_TAG, "createAccountAutoActivation", e);
            response = new CcdiClient.HttpBaseResponse();
            response.errCode = correctErrorCodeIfNeeded(mContext, e.getAppStatus());
        } catch (ProtoRpcException e) {
            L.e(LOG_TAG, "createAccountAutoActivation", e);
        }
        return response;
    }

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
            // This path has no HTTP status, so the corrected error code fills both fields.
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
    
    protected int resendActivationMail(String userEmail) {
		String postData = "userEmail=";
		postData += userEmail;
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
			if (rspString != null && rspString.trim().length() > 0) {
				try {
					L.i(LOG_TAG, rspString);
					// Keep only the part from the first '{' to the last '}'.
					int begin = rspString.indexOf("{"); // the first position of {
					// indexOf returns -1 when the response has no '{', and substring(-1) then
					// throws; the catch below turns that into status -1 rather than failing the
					// call.
					rspString = rspString.substring(begin);
					// If there is no '}', end is -1 and the substring is empty, so JSONObject
					// parsing throws and the status again becomes -1.
					int end = rspString.lastIndexOf("}");
					rspString = rspString.substring(0, end + 1);
					JSONObject obj = new JSONObject(rspString);
					if (obj != null && obj.has("statusCode")) {
						// A statusCode field in the JSON body overrides the RPC status; without
						// that field the RPC status from InfraHttpRequest is returned as is.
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

    protected String getResetPasswordUrl(String locale, String email) {
    	String url = null;
		String partnerId = PartnerAuthenticator.getPartnerId(mContext);
		String domain = InnerUtils.getInfraDomainFromConfig(mContext);
		
		url = URL_RESET_PASSWORD_PREFIX + domain + URL_RESET_PASSWORD_POSTFIX;
		JSONObject info = new JSONObject();
		try {
			info.put(KEY_PARTNER_ID, partnerId);
			// A value that is not a valid email address is sent as an empty username rather than
			// being left out of the token.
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
		// If UTF-8 is unavailable, mTokenData stays null and the encodeToString call throws.
		try {
			mTokenData = info.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Base64.DEFAULT wraps lines and ends with a newline, so the fragment appended to the URL
		// contains newline characters.
		String encodedString = Base64.encodeToString(mTokenData,
				Base64.DEFAULT);
		url = url + encodedString;
		return url;
	}

    protected int updateUserAttributes(String email, String firstName, String lastName, String privilegeBits, String oldPassword, String newPassword) {
        // A one-element array lets the worker thread write a result that this thread reads after
        // the join.
        final int[] errCode = new int[1];
        final String domain = InnerUtils.getInfraDomainFromConfig(mContext);
		String ACPCredentialHeader = "";
		String Cluster = "";
		String userAttributes = getAcpCredential();
		// The result of this call is discarded; getUserId is called again when the URL is built.
		getUserId();
		try {
			JSONObject obj = new JSONObject(userAttributes);
			ACPCredentialHeader = obj.getString("acpCredentialHeader");
			Cluster = obj.getString("clusterId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String url = ACP_HOSTNAME_PREFIX + Cluster + "."
				+ domain + ACP_HOSTNAME_UPDATE_USER_ATTRBUITE_URI + getUserId();

		String partnerId = PartnerAuthenticator.getPartnerId(mContext);
		// The "acer" partner is rejected with -10008 before any request is sent.
		if ("acer".equals(partnerId)) {
			L.i(LOG_TAG,"update user attributes only works for non-acer partner");
			errCode[0] = -10008;
		} else {
			JSONObject obj = new JSONObject();
			try {
				obj.put(KEY_USER_ATTRIBUTE_EMAIL, email);
				obj.put(KEY_USER_ATTRIBUTE_FIRSTNAME, firstName);
				obj.put(KEY_USER_ATTRIBUTE_LASTNAME, lastName);
				// privilegeBits is sent only when it is exactly "0" or "1"; any other value leaves
				// it out of the body.
				if (privilegeBits != null &&
						(privilegeBits.equals(USER_ATTRIBUTE_PRIVILEGE_ADMIN) || privilegeBits.equals(USER_ATTRIBUTE_PRIVILEGE_RESULAR))){
					obj.put(KEY_USER_ATTRIBUTE_PRIVILEGE, privilegeBits);
				}
				JSONObject passwordObj = new JSONObject();
				passwordObj.put(KEY_USER_ATTRIBUTE_OLD_PASSWORD, oldPassword);
				passwordObj.put(KEY_USER_ATTRIBUTE_NEW_PASSWORD, newPassword);
				obj.put(KEY_USER_ATTRIBUTE_PASSWORD_FIELD, passwordObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			final String userAttrStr = obj.toString();
			final String acpCredential = ACPCredentialHeader;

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

                        byte[] outputInBytes = userAttrStr.getBytes("UTF-8");
                        OutputStream os = conn.getOutputStream();
                        os.write(outputInBytes);
                        os.close();

                        // Read the status first so that error responses are not reported as success.
                        errCode[0] = conn.getResponseCode();
                        // For HTTP error statuses getInputStream throws IOException, so errCode
                        // keeps the raw HTTP status, for example 401.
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
                            if (jsonObject.has(KEY_ERROR_CODE) && !jsonObject.isNull(KEY_ERROR_CODE)) {
                                // A non-null errCode in the JSON body replaces the HTTP status.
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
                // The wait lasts at most 40 s. If it times out, errCode may still be 0 from the
                // array's initial value, which reads as success, while the thread goes on running.
                t.join(HTTP_REQUEST_TIMEOUT);

                // HTTP 200 without a body errCode is turned into 0; any other value is returned
                // unchanged.
                if (errCode[0] == 200) {    // HttpURLConnection.HTTP_OK
                    errCode[0] = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // -10007 means this thread was interrupted while waiting; the request thread may
                // still finish on its own.
                return -10007;
            }
        }
		return errCode[0];
	}

}

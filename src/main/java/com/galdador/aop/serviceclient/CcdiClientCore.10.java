package com.galdador.aop.serviceclient;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import com.galdador.aop.debug.L;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.util.belvolia.Utils;
import com.belvolia.android_services.IInternalCallback;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;

class CcdiClientCore {

	private final CcdiClientRemoteBinder mClient;
	
	private final Context mContext;
	
	/**
	 * Must be set before InitSdkTask finishes, because onPostExecute calls it without a null
	 * check.
	 */
	private CcdiClient.OnSDKInitListenerWithUpdateCheck mInitListener = null;
	/**
	 * -10000 means no lifecycle result yet and matches none of the codes tested in onPostExecute.
	 */
	private long mSdkUpdateResult = -10000L;
	private long mAppUpdateResult = -10000L;
	
	private final String mTitleId;

	private CcdiClient.OnEventCallbackListener mEventCallback = null;
	
	private IInternalCallback mInternalCallback = null;

	private InitSdkTask mInitSdkTask = null;
	private boolean mIsDeInit = false;
	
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
			String appGuid = getAppGuid();
			if (appGuid == null) {
				return 8;
			}			
			
			String appVersion = InnerUtils.getPackageVersionName(mContext, mContext.getPackageName());
			String sdkVersion = Utils.isUsePortal(mContext) ? getSdkVersionName() : "3.10.4.2001";
			JSONObject outputInfo = new JSONObject();
			// before download, a check is needed
			int response = swUpdateCheck(appGuid, appVersion, sdkVersion, false, outputInfo);
			// Any nonzero check result aborts before a download handle exists, so there is nothing
			// to cancel or end on this path.
			if (response != 0) {
				return 8;
			}
			
			try {
				// The download is requested for the latest version reported by the check, not the
				// installed one; without that key the task returns 8.
				appVersion = outputInfo.getString("LatestAppVersion");
			} catch (JSONException e) {
				e.printStackTrace();
				return 8;
			}
			
			//start downloading
			long downloadHandle = swUpdateBeginDownload(appGuid, appVersion, sdkVersion);
			// Zero and negative handles are both treated as failure, so every later call only ever
			// sees a positive handle.
			if (downloadHandle <= 0) {
				return 8;
			}
			
			// If this first progress query fails, the loop is skipped and the task returns the
			// initial status of 8.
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
						// A leading 0 marks the start event and carries the total size;
						// onProgressUpdate routes any other leading value to onProgress.
						publishProgress(new Long[] {0l, totalSize});
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Polls about once a second until the state reaches 4; states 5 and 2, a user
				// cancel, or a failed cancel are the only other ways out.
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
						downloadOutput = swUpdateCancelDownload(downloadHandle);
						L.i("CcdiClientCore", "swUpdateCancelDownload return code = " + downloadOutput);
						
						if (downloadOutput < 0) {
							downloadState = 2;
							status = 8;
							break;
						}
					}
				}
				
				if (4 == downloadState) {
					status = 4;

					// With no file location the download counts as finished with status 4 and
					// swUpdateEndDownload is never called.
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
		
		@Override
		protected void onPostExecute(Integer result) {
			L.i("CcdiClientCore");
			if (mListener != null) {
				mListener.onFinish(requestId, result);
			}			
		}
		
		@Override
		protected void onCancelled(Integer result) {
			L.i("CcdiClientCore");
			if (mListener != null) {
				mListener.onFinish(requestId, 16);
			}			
		}
		
		@Override
		protected void onCancelled() {
			L.i("CcdiClientCore");
			if (mListener != null) {
				mListener.onFinish(requestId, 16);
			}			
		}
	}

	private class InitThread extends Thread
	{
		CcdiClientRemoteBinder mThreadBinder = null;
		String mThreadTitleId = null;
		boolean mThreadFgMode = false;
		
		public InitThread(CcdiClientRemoteBinder threadBinder, String threadTitleId, boolean threadFgMode) {
			mThreadBinder = threadBinder;
			mThreadTitleId = threadTitleId;
			mThreadFgMode = threadFgMode;
		}
		
		@Override
		public void run() {
			mThreadBinder.startCcdiService();
			mThreadBinder.bindService(mThreadTitleId, mThreadFgMode);		
		}
	}
	
	private class InitSdkTask extends AsyncTask<Object, Integer, Boolean> {
		
		private String mInfraDomain;
		private boolean mPermissionGranted;
		
		@Override
		protected Boolean doInBackground(Object... param) {
			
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
			
			// Sleeps before each check and gives up after 10 seconds; the loop continues while the
			// binder is unbound or forceReady is set.
			do {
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

			// Cancellation is checked after each blocking call so a de-init during init stops
			// further service work.
			if (isCancelled()) {
				L.d("CcdiClientCore", "init task is cancelled.");
				return false;
			}
			
			mInfraDomain = getInfraDomainName(false);
			
			if (isCancelled()) {
				L.d("CcdiClientCore", "init task is cancelled.");
				return false;
			}

			// The same value fills both the SDK and app results; the service callback registered
			// below may overwrite them later.
			int result = mClient.checkLifecycleControl();

			if (isCancelled()) {
				L.d("CcdiClientCore", "init task is cancelled.");
				return false;
			}	
			
			L.i("CcdiClientCore", "check result: " + result);
			mAppUpdateResult = result;
			mSdkUpdateResult = result;
			
			if (null == mInternalCallback) {
				
				mInternalCallback = new IInternalCallback.Stub() {
					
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
			// Registration happens on every run, while the callback object is created only once
			// and reused.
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
					// The checks run in a fixed order, so when several codes are present -14325
					// maps first to -2, then -30013 to -7, then -31399 to -6.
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
						// A timeout still reports 0 here, unless the domain and title rule below
						// changes the code.
						if (!result) {
							L.w("CcdiClientCore", "SDK initiation timeout, still return SDK_INIT_OK to application and leave error handling to core");
						}
						
						if (mInfraDomain != null) {
							if (mInfraDomain.contains("cloud.provider.example")) {
								// These four title ids are refused with -2 only when the infra
								// domain contains this host.
								if (mTitleId.equals("000000060200000B") || mTitleId.equals("000000060200000F")
									|| mTitleId.equals("0000000602000010") || mTitleId.equals("0000000602000011")) {
									rc = -2;
								}
							}
						}
					}
				}
				mInitListener.onResult(rc);
				mInitSdkTask = null;
				
				//try to do sso in a thread
				if (rc == 0) {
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

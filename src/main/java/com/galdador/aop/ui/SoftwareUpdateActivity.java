package com.galdador.aop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.ClearfiAppInfo;
import com.galdador.aop.util.UpdateItem;
import com.galdador.aop.util.belvolia.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selection is single-choice: the first item a thread adds is pre-checked, and a list click
 * unchecks every item before checking the clicked one.
 */
public class SoftwareUpdateActivity extends Activity {
	private static final String LOG_TAG = "SoftwareUpdateActivity";
	
	/**
	 * State read by both button listeners; it starts at CONTENT_VIEW_LIST, and only the EULA
	 * branches of the listeners change it.
	 */
	private static final int CONTENT_VIEW_LIST = 21;
	private static final int CONTENT_VIEW_EULA = 22;
	private static final int CONTENT_VIEW_UPDATE = 23;
	
	/**
	 * onActivityResult closes this screen when SoftwareLicenseActivity returns RESULT_OK for this
	 * code.
	 */
	private static final int REQUEST_CODE_UPDATE = 1;
	
	/**
	 * Codes the worker threads post to AppHandler; removeAllHandleMessages drops queued init,
	 * completed and failed messages in onStop.
	 */
	private static final int MESSAGE_UPDATE_INIT_COMPLETED = 11;
	private static final int MESSAGE_UPDATE_CHECK_COMPLETED = 12;
	private static final int MESSAGE_UPDATE_CHECK_FAILED = 13;
	private static final int MESSAGE_UPDATE_SSL_ERROR = 14;
	/**
	 * Return codes of the client calls; other negative values come from
	 * AcerCloudUpdateException.getErrorCode().
	 */
	private static final int CCDI_SUCCESS = 0;
	private static final int CCDI_FAILURE = -1;
	
	
	
	/**
	 * Overwritten from the IsQA and IsInfraDownload fields of each swUpdateCheckApp response, so
	 * the last package checked decides them. Either one forces the license-screen download path.
	 */
	private boolean mCheckUpdateIsQA = false;
	private boolean mIsInfraDownload = false;

	/**
	 * Replaced in UpdateInitiateThread; when true, the version comes from the installed
	 * com.galdador.ccd package, and UpdateCheckThread also checks that package.
	 */
	private boolean mUsePortal = true;
		
	private AppHandler mHandler = null;
	private Button mLeftButton;
	private ArrayList<ClearfiAppInfo> mAppList;
	
	private ListView mListView;
	
	/**
	 * Taken from the UPDATE_CLEAR_CACHE extra and passed to every swUpdateCheckApp call.
	 */
	private boolean mClearCache = false;
	private PackageManager mPackageManager;
	
	/**
	 * Set only when swUpdateSetCcdVersion returns CCDI_SUCCESS, and never reset. No check or
	 * install thread starts while it is false.
	 */
	private boolean mIsInit = false;
	private ArrayList<UpdateItem> mUpdateItemList;
	
	/**
	 * True when the caller sent the PACKAGENAME_FROM_LIST sentinel; it switches the titles and the
	 * waiting text to the install wording.
	 */
	private boolean mInstallMode = false;
	/**
	 * Count shown in the install button label; it is set to 1 on any selection and to 0 when
	 * onStart empties the list.
	 */
	private int mTotalChecked = 0;
	private int mContentViewState = CONTENT_VIEW_LIST;
	
	private String mAcerCloudVersion = null;
	private String mFromWhichApp;
	private Dialog mCheckDialog;
	private UpdateInitiateThread mInitiateThread;
	private ListAdapter mUpdateListAdapter;
	private UpdateCheckThread mCheckThread;
	private InstallationThread mInstallThread;
	private RelativeLayout mBackButton;
	/**
	 * initSDK is called in onStart and deInitSDK in onStop, so every start performs a fresh init.
	 */
	private CcdiClient mCcdiClient = null;
	
	private View.OnClickListener mLeftOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			switch (mContentViewState) {
			
			case CONTENT_VIEW_LIST: {
				MessageDialog dialog = new MessageDialog(
						SoftwareUpdateActivity.this);
				dialog.setDialogTitle(android.R.string.dialog_alert_title);

				// "mounted" is the value of Environment.MEDIA_MOUNTED; without external storage
				// only warning message 1 is shown.
				if (Environment.getExternalStorageState().equals("mounted")) {
					boolean existGooglePlay = InnerUtil
							.checkPackageExisted(getApplicationContext(),
									"com.android.vending");
					boolean forceInfraDownload = getIntent().getBooleanExtra(
							"com.galdador.aop.extra.FORCE_INFRA_DOWNLOAD", false);
					boolean isInfraDownload = false;
					// Infra download is forced by the intent extra, by either server flag, or by
					// InnerUtil.isDebugMode(0).
					if (forceInfraDownload || mCheckUpdateIsQA
							|| mIsInfraDownload || InnerUtil.isDebugMode(0)) {
						isInfraDownload = true;
					}

					if (!existGooglePlay || isInfraDownload) {
						long size = 0;
						File path = Environment
								.getExternalStorageDirectory();
						StatFs stat = new StatFs(path.getPath());

						long blockSize = stat.getBlockSize();
						long availBlocks = stat.getFreeBlocks();
						// Free bytes on external storage are free blocks times block size, e.g.
						// 1000 blocks of 4096 bytes gives 4,096,000 bytes.
						long randomSize = availBlocks * blockSize;

						// Only checked items count; with single selection this is one item's
						// AppSize.
						for (UpdateItem item : mUpdateItemList) {
							if (item.isChecked()) {
								size += item.getTotalTransferSize();
							}
						}
						Log.i(LOG_TAG, "SD free space = " + randomSize
								+ ", App total size = " + size);

						// The comparison is strict, so free space exactly equal to the download
						// size still shows warning message 2.
						if (randomSize > size) {
							Intent intent = new Intent();
							intent.putExtra(
									"com.galdador.ccd.extra.UPDATE_PACKAGENAME",
									mFromWhichApp);
							// The whole list, checked and unchecked items alike, is converted to
							// an array so it can travel as a Serializable extra.
							intent.putExtra(
									"com.galdador.ccd.extra.UPDATE_LIST",
									(Serializable) mUpdateItemList
											.toArray(new UpdateItem[mUpdateItemList
													.size()]));
							intent.setClass(SoftwareUpdateActivity.this,
									SoftwareLicenseActivity.class);

							startActivityForResult(intent,
									REQUEST_CODE_UPDATE);
						} else {
							dialog.setDialogMessage(R.string.update_warning_msg_2);
							dialog.show();
						}
					} else {
						try {
							// Only the first checked item is opened; the loop breaks right after
							// starting its details page.
							for (int i = 0; i < mUpdateItemList.size(); i++) {
								UpdateItem item = mUpdateItemList.get(i);
								if (item.isChecked() == true) {
									String packageName = item
											.getPackageName();
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ packageName)));
									Log.d(LOG_TAG, " select package:"
											+ packageName);
									break;
								}
							}
						} catch (Exception e) {
							Log.w(LOG_TAG, "Install from google play fail "
									+ e.getMessage());
						}
					}
				} else {
					dialog.setDialogMessage(R.string.update_warning_msg_1);
					dialog.show();
				}
			}
				break;
				
			case CONTENT_VIEW_EULA:
				// Only the state changes here; no view is switched.
				mContentViewState = CONTENT_VIEW_UPDATE;
				break;
				
			default:
				Log.e(LOG_TAG, "Recognize undefined state of content view.");
				break;
			}
		}
	};
	
	/**
	 * Back action: in the list state it closes the screen, and in the EULA state it returns to the
	 * list.
	 */
	private View.OnClickListener mRightOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (mContentViewState) {
			case CONTENT_VIEW_LIST:
				finish();
				break;
			case CONTENT_VIEW_EULA:
				mContentViewState = CONTENT_VIEW_LIST;
				break;
			default:
				Log.e(LOG_TAG, "Recognize undefined state of content view.");
				break;
			}
		}
	};
	
	/**
	 * pos indexes mUpdateItemList directly, because the adapter's getItem returns null.
	 */
	private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			if (mUpdateItemList != null) {
				for(UpdateItem item : mUpdateItemList){
					item.setChecked(false);
				}
				UpdateItem item = mUpdateItemList.get(pos);
				item.setChecked(true);
				mTotalChecked = 1;
				updateInstallButton();
				
				Log.d(LOG_TAG, "select pos " + pos);
				// The rows are redrawn so that getView swaps the radio images for the new
				// selection.
				mListView.invalidateViews();

			}
		}
	};
	
	private void removeAllHandleMessages() {
		if (mHandler != null) {
			mHandler.removeMessages(MESSAGE_UPDATE_INIT_COMPLETED);
			mHandler.removeMessages(MESSAGE_UPDATE_CHECK_COMPLETED);
			mHandler.removeMessages(MESSAGE_UPDATE_CHECK_FAILED);
		}
	}
	
	/**
	 * Enables the button with white text and appends " (n)" to its label when mTotalChecked is
	 * positive; otherwise the button is disabled with dark gray text. The loop can only raise the
	 * count to 1; lowering it is left to callers such as onStart.
	 */
	private void updateInstallButton() {
		boolean buttonEnabled = false;
		int buttonTextColor = Color.DKGRAY;
		String buttonText = getResources().getString(
				R.string.update_button_install);
		if (mUpdateItemList != null) {
			for (UpdateItem item : mUpdateItemList) {

				if (item.isChecked()) {
					mTotalChecked = 1;
					break;
				}
			}

			if (mTotalChecked > 0) {

				buttonEnabled = true;
				buttonTextColor = Color.WHITE;

				buttonText = buttonText + " (" + mTotalChecked + ")";
			}

		}
		mLeftButton.setEnabled(buttonEnabled);

		mLeftButton.setText(buttonText);
		mLeftButton.setTextColor(buttonTextColor);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_CODE_UPDATE == requestCode && RESULT_OK == resultCode) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aop_software_update_activity);
		findViewById(R.id.update_information_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.update_description).setVisibility(View.VISIBLE);
		mHandler = new AppHandler();

		// The calling package name selects which app UpdateCheckThread checks. When it is null, no
		// thread starts and the init handler just dismisses the dialog.
		mFromWhichApp = getIntent().getStringExtra(
				"com.galdador.ccd.extra.UPDATE_PACKAGENAME");
		
		mCcdiClient = new CcdiClient(this);

		mBackButton = (RelativeLayout) findViewById(R.id.back_action);
		mBackButton.setOnClickListener(mRightOnClickListener);
		mBackButton.setVisibility(View.VISIBLE);
		
		Log.d(LOG_TAG, " update call from " + mFromWhichApp);

		TextView noUpdates = (TextView) findViewById(R.id.update_no_updates);
		String acerCloudName = getString(R.string.app_name);
		noUpdates.setText(getString(R.string.update_subtitle_3,
				acerCloudName));
		
		// This sentinel value is not a package name; it means the extras carry a ClearfiAppInfo
		// list to check instead.
		if (mFromWhichApp != null
				&& mFromWhichApp
						.equals("PACKAGENAME_FROM_LIST")) {
			mInstallMode = true;

			TextView title = (TextView) findViewById(R.id.item_caption);
			TextView subTitle = (TextView) findViewById(R.id.update_description);
			title.setText(R.string.install_title_1);
			subTitle.setText(R.string.install_subtitle_1);
			// If the list is null, InstallationThread reports an empty, completed result.
			mAppList = (ArrayList<ClearfiAppInfo>) getIntent()
					.getSerializableExtra(
							"com.galdador.ccd.extra.EXTRA_UPDATE_INSTALLLIST");

			if (mAppList != null) {
				Log.d(LOG_TAG, "enter installation flow, appList.size "
						+ mAppList.size());
			} else {
				Log.w(LOG_TAG,
						"mAppList is null, there is no app list sent from apps.");
			}

		}

		mClearCache = getIntent().getBooleanExtra(
				"com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", false);

		mPackageManager = getPackageManager();

		mLeftButton = (Button) findViewById(R.id.update_left_button);
		mLeftButton.setOnClickListener(mLeftOnClickListener);
		mLeftButton.setVisibility(View.VISIBLE);

		mBackButton = (RelativeLayout) findViewById(R.id.back_action);
		mBackButton.setOnClickListener(mRightOnClickListener);
		mBackButton.setVisibility(View.VISIBLE);
		
		// The adapter reads mUpdateItemList directly and reports 0 rows while the list is null.
		mUpdateListAdapter = new ListAdapter();
		mListView = (ListView) findViewById(R.id.update_item_list);
		mListView.setOnItemClickListener(mListOnItemClickListener);
		mListView.setAdapter(mUpdateListAdapter);

		// mLeftButton has to be assigned before this call, which dereferences it.
		updateInstallButton();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Emptying and refreshing the list leaves the row views and the button consistent. The
		// thread references are then dropped.
		if (mUpdateItemList != null) {
			mUpdateItemList.clear();
			mListView.invalidateViews();
			updateInstallButton();
		}
		mCheckThread = null;
		mInstallThread = null;
		mInitiateThread = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// The list is emptied on every start with no running check, so the check runs again. mTotalChecked becomes 0
			// so the install button is disabled until new items arrive.
			if (mUpdateItemList != null && mCheckThread == null && mInstallThread == null) {
				mUpdateItemList.clear();
				mTotalChecked = mUpdateItemList.size();
				updateInstallButton();
				mUpdateListAdapter.notifyDataSetChanged();
			}

			// The dialog is built once per activity instance and reused across restarts.
			if (mCheckDialog == null) {

				mCheckDialog = new Dialog(SoftwareUpdateActivity.this);
				mCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mCheckDialog.setContentView(R.layout.aop_waiting_dialog);
				mCheckDialog.setCancelable(false);
				// The animation start is posted to the image view rather than called at once, so
				// it runs after the dialog's view is set up.
				mCheckDialog.findViewById(R.id.progressBarLoading).post(
						new Runnable() {
							@Override
							public void run() {
								((AnimationDrawable) ((ImageView) mCheckDialog
										.findViewById(R.id.progressBarLoading))
										.getDrawable()).start();
							}
						});

				if (mInstallMode) {
					TextView waitingText = (TextView) mCheckDialog
							.findViewById(R.id.textViewCheckForUpdates);
					waitingText.setText(R.string.install_subtitle_2);
				}

			}
			mCheckDialog.show();
			
			// The callback starts a new init only if none is alive and no check or install thread
			// is pending. Otherwise it dismisses the waiting dialog, and the running thread's
			// result arrives later.
			mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
				@Override
				public void onResult(int result) {
					L.i(LOG_TAG, "CcdiClient initSDK result is " + result);
					if ((mInitiateThread == null || !mInitiateThread.isAlive())
							&& (mCheckThread == null && mInstallThread == null)) {
						// start check app update method
						mInitiateThread = new UpdateInitiateThread();
						mInitiateThread.start();
						
					} else {

						if (mCheckDialog != null && mCheckDialog.isShowing()) {
							mCheckDialog.dismiss();
						}
					}
					
				}
			}, false);

		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
			finish();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// A failed deInitSDK is only logged; the queued messages are still dropped, but a
			// thread still running can post its result after this.
			mCcdiClient.deInitSDK();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
		removeAllHandleMessages();
	}
	
	/**
	 * Runs on a worker thread. It posts MESSAGE_UPDATE_INIT_COMPLETED both after the version call
	 * and when the ccd package is not installed; in the latter case mIsInit keeps its earlier
	 * value.
	 */
	private class UpdateInitiateThread extends Thread {
		public void run() {

			long a = System.currentTimeMillis();
			super.run();

			try {
				mUsePortal = Utils.isUsePortal(getApplicationContext());
				if (mUsePortal) {
					PackageInfo cloudInfo = mPackageManager
							.getPackageInfo("com.galdador.ccd", PackageManager.GET_ACTIVITIES);

					mAcerCloudVersion = cloudInfo.versionName;
				} else {
					// When the portal is not used, this fixed version string is reported instead
					// of an installed package's version.
					mAcerCloudVersion = "3.10.4.2001";
				}

				// Any value other than CCDI_SUCCESS, including the -2 set on a client exception,
				// leaves mIsInit unchanged and is only logged.
				int rv = CCDI_FAILURE;
				try {
					rv = mCcdiClient.swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", mAcerCloudVersion);
				} catch (AcerCloudException e) {
					e.printStackTrace();
					rv = -2;
				}
				if (rv == CCDI_SUCCESS) {
					mIsInit = true;
				} else {
					Log.e(LOG_TAG, "CCDI FAIL: SWUpdateSetCcdVersion rv = " + rv);
				}			
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_INIT_COMPLETED);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_INIT_COMPLETED);
			}
			long b = System.currentTimeMillis();

			Log.i(LOG_TAG, " [PROFILING] UpdateInitiateThread run time = "
					+ (b - a) + " ms");
		}
	}
	
	private class UpdateCheckThread extends Thread {
		/**
		 * Checks one installed package against the server. It returns CCDI_SUCCESS, the error code
		 * of an AcerCloudUpdateException, or CCDI_FAILURE for a missing package, JSON or other
		 * client errors; an item is added only on success with an update flagged.
		 */
		private int checkPackage(String packageName, String appGuid) {
			int rv = CCDI_FAILURE;
			try {
				PackageInfo info = mPackageManager.getPackageInfo(packageName,
						PackageManager.GET_ACTIVITIES);
				JSONObject jobj = new JSONObject();
				// The response fields are filled into jobj, while the returned bitmask says
				// whether an update exists.
				long bitmask = mCcdiClient.swUpdateCheckApp(appGuid, info.versionName, mClearCache, jobj);
				mCheckUpdateIsQA = jobj.optBoolean("IsQA",false);
				mIsInfraDownload = jobj.optBoolean("IsInfraDownload",false);
				
				boolean needUpdate = false;
				boolean needInstall = false;
				// getString throws if LatestAppVersion is absent, so the method returns
				// CCDI_FAILURE before any item is added.
				String latestAppVersion = jobj.getString("LatestAppVersion");
				
				// bit 2: critical update, bit 1: optional update
				if (2L == (2L & bitmask)) {
					Log.i(LOG_TAG,
						"UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by newer app version on server");
					needUpdate = true;
					needInstall = true;
				} else if (1L == (1L & bitmask)) {
					Log.i(LOG_TAG,
							"UPDATE_BITMASK_OPTIONAL_APP_UPDATE");
					needInstall = true;
				}
				
				L.i(LOG_TAG, "isQA: " +mCheckUpdateIsQA + ", infraDownload: " + mIsInfraDownload
						+ ", latestAppVersion: " + latestAppVersion);

				if (needInstall) {
					UpdateItem item = new UpdateItem();

					item.setCritical(needUpdate);
					item.setGuid(appGuid);
					item.setPackageName(packageName);

					item.setProductName(info.applicationInfo.loadLabel(mPackageManager)
							.toString());
					item.setUid(info.applicationInfo.uid);
					// A missing AppSize also throws JSONException here, so no item is added for
					// this package.
					item.setTotalTransferSize(jobj.getInt("AppSize"));
					item.setVersion(latestAppVersion);
					// Only the first item in the list is pre-checked.
					item.setChecked(mUpdateItemList.size() == 0);
					mUpdateItemList.add(item);
				}
				rv = CCDI_SUCCESS;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (AcerCloudUpdateException e){
				rv = e.getErrorCode();	
			} catch (AcerCloudException e){
				e.printStackTrace();
			}

			return rv;
		}

		/**
		 * Runs on a worker thread. The list is created once and then reused; onStart empties it
		 * between checks.
		 */
		public void run() {
			long a = System.currentTimeMillis();

			super.run();
	
			if (mUpdateItemList == null) {
				mUpdateItemList = new ArrayList<UpdateItem>();
			}
				
			String appGuid = getString(R.string.aop_app_guid);
			int rv = CCDI_FAILURE;

			// mFromWhichApp is non-null here, because the init handler starts this thread only
			// when it is set.
			if (mFromWhichApp.equals("com.galdador.c5music")) {
				rv = checkPackage("com.galdador.c5music",
						"0CA4401A-BAC6-4280-932D-EBDCC89C5BB0");
			} else if (mFromWhichApp.equals("com.galdador.c5photo")) {
				rv = checkPackage("com.galdador.c5photo",
						"765C60BE-95A4-46C7-AB56-38104B4D438A");
			} else if (mFromWhichApp.equals("com.galdador.c5video")) {
				rv = checkPackage("com.galdador.c5video",
						"D81B5307-CCFE-404F-BEA5-2D9C7B3894AA");
			} else if (mFromWhichApp.equals("com.galdador.remotefiles")) {
				rv = checkPackage("com.galdador.remotefiles",
						"88F0D387-5C21-4172-94EC-17A8B8034AE0");
			} else if (mFromWhichApp.equals("com.docSaveNGo")) {
				rv = checkPackage("com.docSaveNGo",
						"74E844FA-2038-48B7-A9A4-61936AF0149D");
			} else if (mFromWhichApp.equals("com.galdador.orbemanager")) {
				rv = checkPackage("com.galdador.orbemanager",
						"2F9D0BA0-81CC-49BE-8644-A193C2C53891");
			} else if (mFromWhichApp.equals("com.galdador.ccd")) {
				// A call from ccd itself skips the app check and goes straight to the ccd check
				// below.
				rv = CCDI_SUCCESS;
			} else {
				// Any other caller checks this app's own package with the GUID from resources.
				rv = checkPackage(getPackageName(), appGuid);
			}
			
			// The com.galdador.ccd entry is checked only after the calling app's check succeeded, and
			// only when the portal is used or ccd itself asked. A failure on the first app skips
			// it.
			if (rv == CCDI_SUCCESS
					&& (mUsePortal || mFromWhichApp.equals("com.galdador.ccd"))) {	
				rv = checkPackage("com.galdador.ccd", "951D885F-BD9F-4F74-A013-E296B194F46B");
			}
			
			// -14325 is handled like success. -9610 and -9611 show the SSL error text, and every
			// other code shows the generic failure text.
			if (rv == CCDI_SUCCESS || -14325 == rv) {
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_COMPLETED);
			} else if (-9610 == rv || -9611 == rv) {
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_SSL_ERROR);
			} else {
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_FAILED);
			}

			long b = System.currentTimeMillis();
			Log.i(LOG_TAG, " [PROFILING] UpdateCheckThread run time = "
					+ (b - a) + " ms");
			// Clearing the field lets onStart and the init handler start a new check later.
			mCheckThread = null;
		}
	}
	
	/**
	 * Checks each ClearfiAppInfo by the GUID and version the caller supplied, not by reading an
	 * installed package. A missing or empty list is reported as completed with no items.
	 */
	private class InstallationThread extends Thread{
		public void run() {
			// With an empty or missing list, an empty result is reported, so the waiting dialog closes.
			// The dialog is not cancelable.
			if (mAppList != null && mAppList.size() != 0) {
				// rv changes only on an AcerCloudUpdateException. A plain AcerCloudException stops
				// the loop but leaves rv at 0, so the items gathered so far are shown as a
				// completed result.
				int rv = 0;
				
				if (mUpdateItemList == null) {
					mUpdateItemList = new ArrayList<UpdateItem>();
				}
				if (mAppList != null) {

					for (ClearfiAppInfo appInfo : mAppList) {
						if (appInfo != null) {

							String appGuid = appInfo.appGuid;
							boolean needUpdate = false;
							boolean needInstall = false;

							String productName = appInfo.appName;
							String version = appInfo.versionName;
							JSONObject jobj = new JSONObject();

							try {

								long bitmask = mCcdiClient.swUpdateCheckApp(appGuid, version, mClearCache, jobj);
								mCheckUpdateIsQA = jobj.optBoolean("IsQA",
										false);
								mIsInfraDownload = jobj.optBoolean(
										"IsInfraDownload", false);

								// A JSON error skips only this app; the loop goes on to the next
								// entry.
								try {
									String latestAppVersion = jobj
											.getString("LatestAppVersion");

									// bit 2: critical update, bit 1: optional update
									if (2L == (2L & bitmask)) {
										Log.i(LOG_TAG,
												"UPDATE_BITMASK_CRITICAL_APP_UPDATE triggered by newer app version on server");
										needUpdate = true;
										needInstall = true;
									} else if (1L == (1L & bitmask)) {
										Log.e(LOG_TAG,
												"UPDATE_BITMASK_OPTIONAL_APP_UPDATE");
										needInstall = true;
									}

									if (true == needInstall) {
										UpdateItem item = new UpdateItem();

										item.setCritical(needUpdate);
										item.setGuid(appGuid);
										// The package name comes from the caller's info, and no
										// uid is set here, unlike in checkPackage.
										item.setPackageName(appInfo.appPackage);

										item.setProductName(productName);
										item.setVersion(latestAppVersion);
										item.setTotalTransferSize(jobj
												.getInt("AppSize"));
										item.setChecked(mUpdateItemList.size() == 0);
										mUpdateItemList.add(item);
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

							} catch (AcerCloudUpdateException e) {
								// The first update error ends the loop, and its code picks the
								// message below.
								rv = e.getErrorCode();
								break;
							} catch (AcerCloudException e) {
								e.printStackTrace();
								break;
							}

						}

					}
				}
				if (rv == 0) {
					mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_COMPLETED);
				} else if (-9610 == rv || -9611 == rv) {
					mHandler.sendEmptyMessage(MESSAGE_UPDATE_SSL_ERROR);
				} else {
					mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_FAILED);
				}
				mInstallThread = null;
			} else {
				Log.w(LOG_TAG, "Install list is empty!");
				if (mUpdateItemList == null) {
					mUpdateItemList = new ArrayList<UpdateItem>();
				}
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_CHECK_COMPLETED);
				mInstallThread = null;
			}
		}
	}
	
	/**
	 * getItem and getItemId return placeholders, because the click listener indexes
	 * mUpdateItemList by position itself.
	 */
	private class ListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) SoftwareUpdateActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			if (mUpdateItemList != null) {
				return mUpdateItemList.size();
			}

			return 0;
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * A fresh row is inflated on every call; arg1 is returned only while the list is null.
		 */
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view = arg1;

			if (mUpdateItemList != null) {
				final int itemPosition = arg0;
				view = mInflater.inflate(R.layout.aop_update_list_item, null);

				UpdateItem item = mUpdateItemList.get(itemPosition);

				TextView productNameText = (TextView) view
						.findViewById(R.id.update_product_name);
				productNameText.setText(item.getProductName());

				TextView productVersionText = (TextView) view
						.findViewById(R.id.update_product_version);
				productVersionText.setText(item.getVersion());

				TextView productSizeText = (TextView) view
						.findViewById(R.id.update_product_size);
				// Bytes are divided by 1024 * 1024, e.g. 5,242,880 bytes gives 5.00, shown as " /
				// 5.00 MB".
				float megaSize = (float) item.getTotalTransferSize()
						/ (1024 * 1024);
				productSizeText.setText(" / "
						+ String.format("%.2f", megaSize) + " MB");

				ImageView checkBoxImage = (ImageView) view
						.findViewById(R.id.update_check_box);

				// The radio image mirrors the item's checked flag, which the click listener
				// changes.
				if (item.isChecked()) {
					checkBoxImage.setImageResource(R.drawable.aop_btn_radio_selected_f);
				} else {
					checkBoxImage.setImageResource(R.drawable.aop_btn_radio_unselected_f);
				}

				checkBoxImage.setVisibility(View.VISIBLE);

			}

			return view;
		}

	}
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
	 */
	private class AppHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_UPDATE_INIT_COMPLETED:

				// After a successful init, the caller decides which thread runs; each thread
				// starts only if its field is null, so repeated messages do not start a second
				// one.
				if (mIsInit) {
					
					if (mFromWhichApp != null  && !isFinishing() ) {
						if (mFromWhichApp
								.equals("PACKAGENAME_FROM_LIST")) {
							if (mInstallThread == null) {
								mInstallThread = new InstallationThread();
								mInstallThread.start();
							}	
								
						} else {

							if (mCheckThread == null) {
								mCheckThread = new UpdateCheckThread();
								mCheckThread.start();
							}
						}

					}    
					// Without a calling package no work is started, so the waiting dialog is
					// closed here.
					if (mFromWhichApp == null && mCheckDialog != null) {
						mCheckDialog.dismiss();
					}
					mInitiateThread = null;
				} else {

					// A failed init closes the dialog but shows no error text; the list keeps its
					// earlier content.
					if (!isFinishing() && mCheckDialog != null) {
						mCheckDialog.dismiss();
					}
				}
				updateInstallButton();
				break;
			case MESSAGE_UPDATE_CHECK_COMPLETED:
				// The result is applied even if the dialog was already dismissed, e.g. by onStart
				// while this check was still running.
				if (mCheckDialog != null
						&& !isFinishing()) {
					mCheckDialog.dismiss();
					
					// The list is non-null here, because both threads create it before posting
					// this message.
					if (mUpdateItemList.size() > 0) {
						findViewById(R.id.update_no_updates).setVisibility(
								View.INVISIBLE);
						findViewById(R.id.update_item_list).setVisibility(
								View.VISIBLE);
						mListView.invalidateViews();
					} else {
						findViewById(R.id.update_item_list).setVisibility(
								View.INVISIBLE);
						findViewById(R.id.update_no_updates).setVisibility(
								View.VISIBLE);
					}

					updateInstallButton();
				}
				break;
			// mCheckDialog is assumed to exist, since onStart creates it before any thread runs.
			// Warning message 4 replaces the no-updates text.
			case MESSAGE_UPDATE_CHECK_FAILED:
				if (!isFinishing()) {

					mCheckDialog.dismiss();
					findViewById(R.id.update_item_list).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.update_no_updates).setVisibility(
							View.VISIBLE);
					TextView noUpdates = (TextView) findViewById(R.id.update_no_updates);
					noUpdates.setText(R.string.update_warning_msg_4);
				}
				break;
			case MESSAGE_UPDATE_SSL_ERROR:
				if (!isFinishing()) {
					mCheckDialog.dismiss();
					findViewById(R.id.update_item_list).setVisibility(
							View.INVISIBLE);
					findViewById(R.id.update_no_updates).setVisibility(
							View.VISIBLE);
					TextView noUpdates = (TextView) findViewById(R.id.update_no_updates);
					// The SSL text replaces the no-updates text, and the list is hidden.
					noUpdates.setText(R.string.CCD_ERROR_SSL);
				}
				break;
			default:
				Log.e(LOG_TAG, "Received unknown handle message.");
				break;
			}

		}
	}
}

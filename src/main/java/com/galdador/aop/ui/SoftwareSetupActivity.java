/*
 * Runs the download-then-install flow for a list of updates passed in the launching intent.
 * onStart keeps the checked UpdateItems, and startSetup either asks an update service to download
 * missing APKs or marks files already on disk as downloaded. mSyncStateReceiver turns download
 * broadcasts into item states, progress-bar values and size text. installNext then hands one
 * downloaded APK at a time to the system installer, and onResume runs again after each installer
 * returns. mPackageInstallReceiver records each install and deletes its APK, all through the
 * shared list, mCurrentInstallIndex, mHasDownloadedCount and the flags that onStart and onStop
 * toggle.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.service.UpdateService;
import com.galdador.aop.util.SoftwareUpdateDefine;
import com.galdador.aop.util.UpdateItem;
import com.galdador.aop.util.belvolia.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SoftwareSetupActivity extends Activity {
	private static final String LOG_TAG = "SoftwareSetupActivity";
	/**
	 * What mHandler finishes the activity on; onStop drops any such message still queued.
	 */
	private static final int MESSAGE_UPDATE_INSTALLATION_COMPLETED = 11;
	/**
	 * Width in dp for the version text on tablets; getView converts it to pixels.
	 */
	private static final int LAYOUT_TEXT_WIDTH_FOR_TABLET = 95;
	private static final int INDEX_INVALID = -1;

	/**
	 * Does not check which package was added: any ADDED broadcast is credited to the item at
	 * mCurrentInstallIndex.
	 */
	private BroadcastReceiver mPackageInstallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Falls back to 0 when the broadcast carries no uid extra.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				// Stays -1 until installNext has launched an installer, so package broadcasts
				// arriving before that are ignored.
				if (mCurrentInstallIndex >= 0) {
					UpdateItem item = mUpdateItemList.get(mCurrentInstallIndex);
					item.setUid(uid);
					item.setDownloadState(6);
					// mHasDownloadedCount counts APKs still waiting to be installed; onResume
					// opens the result screen once it reaches 0.
					mHasDownloadedCount--;

					/*
					 * Delete APK if install successfully.
					 */
					String curr = SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + item.getGuid() + "_"
							+ item.getVersion().replace(".", "") + ".apk";
					// The path uses the same scheme as installNext and existUpdateFile, e.g. guid
					// "abc", version "1.2.3" gives "abc_123.apk" in the update directory.
					File file = new File(curr);
					if (!file.delete()) {
						Log.e(LOG_TAG, "Can't delete file '" + curr + "'");
					}
				}
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				if (mCurrentInstallIndex >= 0) {
					UpdateItem item = mUpdateItemList.get(mCurrentInstallIndex);
					// Promotes to 7 only when the uid matches the one the ADDED broadcast stored
					// and the item is still 6, so ADDED must arrive first.
					if (uid == item.getUid()
							&& 6 == item.getDownloadState()) {
						item.setDownloadState(7);
					}
				}
			}
		}
	};

	private BroadcastReceiver mSyncStateReceiver = new BroadcastReceiver() {
		
		// Returns true as soon as any item is in state 2 (set by broadcast 207) and false for an
		// empty list or when no item failed.
		private boolean noFailed(){
			boolean ret = false;
			for (UpdateItem item : mUpdateItemList) {
				if ( 2 == item.getDownloadState() )  {
					ret = true;
					break;
				}
			}
			return ret;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a guid, or with a guid not in the list, are dropped here,
			// including 204 and 201.
			int action = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", -1);
			String guid = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_GUID");
			int index = INDEX_INVALID;
			if (null != guid) {
				index = findIndexByGuid(guid);
			}

			if (INDEX_INVALID != index) {
				switch (action) {
				case 206: // download started
					Log.e(LOG_TAG, "mSyncStateReceiver ACTION_DOWNLOAD_START");
					long handle = intent.getLongExtra("com.galdador.ccd.extra.UPDATE_HANDLE", -1);
					int totalSize = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_TOTAL_SIZE", 0);
					int transferredSize = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE", 0);

					UpdateItem item = mUpdateItemList.get(index);
					item.setDownloadState(1);
					item.setDownloadHandle(handle);
					item.setTotalTransferSize(totalSize);
					item.setByteTransferred(transferredSize);

					// Bytes to megabytes, e.g. 5,242,880 bytes shows as "5.00".
					float megaSize = (float) totalSize / (1024 * 1024);
					Log.i(LOG_TAG, "mSyncStateReceiver totalSize = " + totalSize + ", megaSize = " + megaSize);
					mTotalSizeText.setText(String.format("%.2f", megaSize));

					megaSize = (float) transferredSize / (1024 * 1024);
					Log.i(LOG_TAG, "mSyncStateReceiver transferredSize = " + transferredSize + ", megaSize = "
							+ megaSize);
					mTransferredSizeText.setText(String.format("%.2f", megaSize));

					// The bar's max is the size of the item that most recently started, and case
					// 205 moves progress against that max.
					mProgressBar.setMax(totalSize);
					mProgressBar.setProgress(transferredSize);

					// refresh the view
					mListView.invalidateViews();
					// The stop button is enabled only while a download runs; cases 202 and 204
					// disable it again.
					Button stopButton = (Button) findViewById(R.id.update_stop_button);
					stopButton.setTextColor(Color.WHITE);
					stopButton.setEnabled(true);
					break;
				case 205: // download in progress
					Log.e(LOG_TAG, "mSyncStateReceiver ACTION_DOWNLOAD_IN_PROGRESS");
					transferredSize = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE", 0);
					megaSize = (float) transferredSize / (1024 * 1024);
					mProgressBar.setProgress(transferredSize);
					mTransferredSizeText.setText(String.format("%.2f", megaSize));
					break;
				case 204: // all downloads finished
					Log.e(LOG_TAG, "mSyncStateReceiver ACTION_DOWNLOAD_FINISHED");
					// Lets onResume start installing if this broadcast arrives while the activity
					// is in the background.
					mIsDownloadCompleted = true;
					// While stopped, installing waits for onResume instead of launching the
					// installer from the background.
					if (false == mFromBackgroundProcess) {
						boolean rv = installNext();
						if (true == rv) {
							Button update_stop_button = (Button) findViewById(R.id.update_stop_button);
							update_stop_button.setTextColor(Color.DKGRAY);
							update_stop_button.setEnabled(false);
						} else {
							MessageDialog dialog = new MessageDialog(SoftwareSetupActivity.this);
							dialog.setDialogTitle(android.R.string.dialog_alert_title);
							dialog.setOkClickListener(mOkOnClickListener);
							// With no item in state 2 the message is update_err_9605, otherwise
							// update_warning_msg_3; OK finishes the activity either way.
							if(false == noFailed()) {
								dialog.setDialogMessage(R.string.update_err_9605);
							}else {
								dialog.setDialogMessage(R.string.update_warning_msg_3);
							}
							dialog.show();
						}
					}
					break;
				case 207: // download failed
					mUpdateItemList.get(index).setDownloadState(2);
					mListView.invalidateViews();
					break;
				case 202: // one download completed
					/*
					 * Increase finish download count
					 */
					Log.e(LOG_TAG, "mSyncStateReceiver ACTION_DOWNLOAD_COMPLETED");
					// Mirrors the increment startSetup makes for APKs already on disk; the package
					// receiver decrements it per install.
					mHasDownloadedCount++;
					mUpdateItemList.get(index).setDownloadState(4);
					mListView.invalidateViews();
					Button update_stop_button = (Button) findViewById(R.id.update_stop_button);
					update_stop_button.setTextColor(Color.DKGRAY);
					update_stop_button.setEnabled(false);
					break;
				case 201: // download stopped
					// A 201 normally follows a confirmed stop, so the waiting dialog that
					// mOkListener opened is closed before finishing.
					if (mCancelDialog != null && mCancelDialog.isShowing() == true) {
						mCancelDialog.dismiss();
						mCancelDialog = null;
					}
					finish();
					break;
				case 203: // error 9605
					MessageDialog dialog = new MessageDialog(SoftwareSetupActivity.this);
					dialog.setDialogTitle(android.R.string.dialog_alert_title);
					dialog.setDialogMessage(R.string.update_err_9605);
					dialog.setOkClickListener(mOkOnClickListener);
					dialog.show();
					break;
				default:
					Log.e(LOG_TAG, "Received unknown broadcast message.");
					break;
				}
			}
		}
	};

	/**
	 * Finishes the activity on MESSAGE_UPDATE_INSTALLATION_COMPLETED, which is sent right after
	 * SoftwareResultActivity is launched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_UPDATE_INSTALLATION_COMPLETED:
				Log.e(LOG_TAG, "MESSAGE_UPDATE_INSTALLATION_COMPLETED");
				finish();
				break;
			default:
				Log.e(LOG_TAG, "Received unknown handle message.");
				break;
			}
		}
	};

	/**
	 * Used by every message dialog here; closing the dialog closes the whole activity.
	 */
	private OnClickListener mOkOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * onKeyDown routes Back here too; while a stop is already pending only a toast is shown
	 * instead of a second confirmation.
	 */
	private OnClickListener mStopOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (true == mIsCanceling) {
				Toast.makeText(SoftwareSetupActivity.this, R.string.update_canceling, Toast.LENGTH_SHORT).show();
			} else {
				QuestionDialog dialog = new QuestionDialog(SoftwareSetupActivity.this);
				dialog.setDialogTitle(R.string.update_title_5);
				dialog.setDialogMessage(R.string.update_confirm_msg);
				dialog.setLeftBtnClickListener(mOkListener);
				dialog.show();
			}
		}
	};

	private OnClickListener mOkListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only asks the download side to stop; the activity stays open until broadcast 201
			// arrives.
			Intent intent = new Intent();
			intent.setAction("com.galdador.ccd.action.ACTION_STOP_DOWNLOAD");
			sendBroadcast(intent);

			// Clearing mIsInstalling keeps onResume from launching the installer during the stop.
			mIsInstalling = false;
			mIsCanceling = true;
			mStopButton.setEnabled(false);
			mCancelDialog = new Dialog(SoftwareSetupActivity.this);
			mCancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mCancelDialog.setCancelable(false);
			mCancelDialog.setContentView(R.layout.aop_waiting_dialog);
			// Posted so the frame animation starts once the dialog's view is attached, not while
			// the dialog is still being built.
			mCancelDialog.findViewById(R.id.progressBarLoading).post(new Runnable() {
				@Override
				public void run() {
					((AnimationDrawable) ((ImageView) mCancelDialog.findViewById(R.id.progressBarLoading)).getDrawable()).start();
				}
			});

			TextView waitingText = (TextView) mCancelDialog.findViewById(R.id.textViewCheckForUpdates);
			waitingText.setText(R.string.update_subtitle_5);
			mCancelDialog.show();
		}
	};

	private String mTitleId;
	/**
	 * Set in onStop; onStart uses it to skip re-reading the intent, and case 204 uses it to defer
	 * installing.
	 */
	private boolean mFromBackgroundProcess = false;
	private boolean mIsDownloadCompleted = false;
	private boolean mIsInstalling = false;
	private boolean mIsCanceling = false;
	/**
	 * List position of the item last handed to the installer, or -1 before any install.
	 */
	private int mCurrentInstallIndex = -1;
	private int mHasDownloadedCount = 0;
	private Dialog mCancelDialog = null;
	private String mFromWhichApp = null;
	private ListView mListView = null;
	private PackageManager mPackageManager = null;
	private ProgressBar mProgressBar = null;
	private TextView mTotalSizeText;
	private TextView mTransferredSizeText;
	private Button mStopButton = null;
	private ArrayList<UpdateItem> mUpdateItemList = null;
	private ListAdapter mUpdateListAdapter = null;

	/**
	 * Scans the whole list without stopping early; returns INDEX_INVALID (-1) when nothing
	 * matches, and every item's guid must be non-null.
	 */
	private int findIndexByGuid(String guid) {
		int ret = INDEX_INVALID;
		Iterator<UpdateItem> iterator = mUpdateItemList.iterator();
		while (iterator.hasNext()) {
			UpdateItem item = iterator.next();
			if (item.getGuid().contentEquals(guid)) {
				ret = mUpdateItemList.indexOf(item);
			}
		}
		return ret;
	}

	/**
	 * Launches the installer for the first item in state 4 whose index differs from
	 * mCurrentInstallIndex. The item at the current index, if still 4, is set to 5. E.g. states
	 * [6,4,4] with current 1: item 1 becomes 5, item 2 is launched, current becomes 2, and it
	 * returns true. It returns false when no other item is in state 4.
	 */
	private synchronized boolean installNext() {
		boolean ret = false;

		// Clear the update notification first.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1009);

		int index = 0;
		Iterator<UpdateItem> iterator = mUpdateItemList.iterator();
		while (iterator.hasNext()) {
			UpdateItem item = iterator.next();
			if (4 == item.getDownloadState()) {
				if (mCurrentInstallIndex != index) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String installFileName=SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + item.getGuid() + "_"
							+ item.getVersion().replace(".", "") + ".apk";
					// A file URI with the APK MIME type makes ACTION_VIEW open the system package
					// installer.
					install.setDataAndType(Uri.parse("file://" + installFileName),
							"application/vnd.android.package-archive");
					startActivity(install);
					// Recorded so the package receiver knows which item the next ADDED broadcast
					// belongs to.
					mCurrentInstallIndex = index;
					mIsInstalling = true;
					ret = true;
					break;
				} else {
					item.setDownloadState(5);
				}
			}
			index++;
		}

		return ret;
	}

	private void removeAllHandleMessages() {
		if (null != mHandler) {
			mHandler.removeMessages(MESSAGE_UPDATE_INSTALLATION_COMPLETED);
		}
	}

	/**
	 * Checks for the APK under the same guid_version name that installNext installs from.
	 */
	private boolean existUpdateFile(String guid, String version) {
		boolean ret = false;
		String curr = SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH + guid + "_" + version.replace(".", "")
				+ ".apk";
		File file = new File(curr);
		if (true == file.exists()) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Requires an exact match with the installed versionName; a package that isn't installed logs
	 * a stack trace and counts as needing the update.
	 */
	private boolean isSameVersion(String packageName, String version) {
		boolean ret = false;
		try {
			PackageInfo pi = mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (true == version.equals(pi.versionName)) {
				ret = true;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * data must be an Object[] or the cast throws; null leaves the list empty, and only checked
	 * UpdateItems are appended to any existing list.
	 */
	private void createUpdateList(Serializable data) {
		Object[] temp = (Object[]) data;
		if (null == mUpdateItemList) {
			mUpdateItemList = new ArrayList<UpdateItem>();
		}

		if (null != temp) {
			for (Object object : temp) {
				if (object instanceof UpdateItem && true == ((UpdateItem) object).isChecked()) {
					mUpdateItemList.add((UpdateItem) object);
				}
			}
		}
	}

	private void startSetup() {
		boolean isNeedtoInstall = false;

		Intent serviceIntent = new Intent();
		// Targets the external update service package when Utils.isUsePortal is true, otherwise
		// this app's own UpdateService.
		if(Utils.isUsePortal(getApplicationContext())) {
			serviceIntent = new Intent("com.galdador.ccd.UpdateService");
			serviceIntent.setPackage("com.galdador.ccd");
		}
		else {
			serviceIntent.setClassName(getPackageName(), UpdateService.class.getName());
		}

		ArrayList<String> guid = new ArrayList<String>();
		ArrayList<String> version = new ArrayList<String>();
		serviceIntent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 102);

		// Items split three ways: version already installed gives state 6, APK already on disk
		// gives state 4 and is counted, anything else not already 4 is requested for download.
		for (UpdateItem item : mUpdateItemList) {
			if (false == isSameVersion(item.getPackageName(), item.getVersion())) {
				if (false == existUpdateFile(item.getGuid(), item.getVersion())) {
					if (4 != item.getDownloadState()) {
						guid.add(item.getGuid());
						version.add(item.getVersion());
					}
				} else {
					mHasDownloadedCount++;
					isNeedtoInstall = true;
					// Fills the item's progress so its row shows a full transfer.
					item.setByteTransferred(item.getTotalTransferSize());
					item.setDownloadState(4);
				}
			} else {
				item.setDownloadState(6);
			}
		}

		// Download if anything is missing; otherwise install existing files; with neither, skip
		// straight to the result screen.
		if (guid.size() > 0) {
			serviceIntent.putExtra("com.galdador.ccd.extra.UPDATE_GUID", guid);
			serviceIntent.putExtra("com.galdador.ccd.extra.UPDATE_VERSION", version);
			startService(serviceIntent);
		} else if (true == isNeedtoInstall) {
			// onResume runs right after onStart, so this flag makes it call installNext at once.
			mIsInstalling = true;
		} else {
			/*
			 * No valid applications are available.
			 */
			Log.e(LOG_TAG, "startSetup() error. no valid application available");
			Intent intent = new Intent();
			intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mFromWhichApp);
			intent.setClass(this, SoftwareResultActivity.class);
			startActivity(intent);
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_INSTALLATION_COMPLETED);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aop_software_download_activity);
		// The result is RESULT_OK however the flow ends.
		setResult(RESULT_OK);

		mPackageManager = getPackageManager();
		mTitleId = PartnerAuthenticator.getTitleId(getApplicationContext());
		mStopButton = (Button) findViewById(R.id.update_stop_button);
		mStopButton.setOnClickListener(mStopOnClickListener);

		mUpdateListAdapter = new ListAdapter();
		mListView = (ListView) findViewById(R.id.listUpdate);
		mListView.setAdapter(mUpdateListAdapter);

		mProgressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
		mTotalSizeText = (TextView) findViewById(R.id.update_total_size);
		mTransferredSizeText = (TextView) findViewById(R.id.update_transferred_size);

		// Registered in onCreate and removed in onDestroy, so broadcasts are still handled while
		// the activity is stopped.
		IntentFilter filterSync = new IntentFilter();
		filterSync.addAction("com.galdador.ccd.ACTION.SW_UPDATE");
		registerReceiver(mSyncStateReceiver, filterSync);

		IntentFilter filterInstall = new IntentFilter();
		filterInstall.addAction(Intent.ACTION_PACKAGE_ADDED);
		filterInstall.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a "package:" data URI, and the filter must name that scheme to
		// match them.
		filterInstall.addDataScheme("package");
		registerReceiver(mPackageInstallReceiver, filterInstall);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling the fields keeps a receiver from being unregistered twice.
		if (mPackageInstallReceiver != null) {
			unregisterReceiver(mPackageInstallReceiver);
			mPackageInstallReceiver = null;
		}

		if (mSyncStateReceiver != null) {
			unregisterReceiver(mSyncStateReceiver);
			mSyncStateReceiver = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back never closes the screen directly; it always goes through the stop confirmation
			// and reports the key as handled.
			mStopOnClickListener.onClick(mStopButton);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reached both on first start after an install-only setup and each time the installer
		// returns.
		if (true == mIsInstalling || true == mIsDownloadCompleted) {
			// Firstly, handle the all successful download case.
			if (0 >= mHasDownloadedCount) {
				Intent intent = new Intent();
				intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mFromWhichApp);
				intent.setClass(this, SoftwareResultActivity.class);
				startActivity(intent);
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_INSTALLATION_COMPLETED);
			} else {
				boolean rv = installNext();
				// No other item in state 4 to install, so the activity closes without the result
				// screen.
				if (false == rv) {
					finish();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The intent list is read only on the first start; later starts from the background just
		// clear mFromBackgroundProcess.
		if (false == mIsInstalling && false == mIsDownloadCompleted) {
			if (false == mFromBackgroundProcess) {
				Intent intent = getIntent();
				mFromWhichApp = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");

				Serializable data = intent.getSerializableExtra("com.galdador.ccd.extra.UPDATE_LIST");
				createUpdateList(data);
				/*
				 * Remove the list extra so it is only handled once.
				 */
				getIntent().removeExtra("com.galdador.ccd.extra.UPDATE_LIST");

				// An empty list starts nothing and leaves the empty screen showing.
				if (null != mUpdateItemList && mUpdateItemList.size() > 0) {
					mListView.invalidateViews();
					startSetup();
				}
			} else {
				mFromBackgroundProcess = false;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A finish message still queued is discarded, so stopping before it runs leaves the
		// activity open.
		removeAllHandleMessages();

		mFromBackgroundProcess = true;
	}

	/**
	 * Adapter showing the update items and their download state.
	 */
	private class ListAdapter extends BaseAdapter {
		/**
		 * Taken from the activity's system service once and reused for every row.
		 */
		private final LayoutInflater mInflater;

		ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			int count = 0;
			if (null != mUpdateItemList) {
				count = mUpdateItemList.size();
			}
			return count;
		}

		@Override
		public Object getItem(final int position) {
			// The list view only needs getCount and getView, so no item object or id is exposed.
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View convert = convertView;
			if (null != mUpdateItemList) {
				UpdateItem item = mUpdateItemList.get(position);
				// A fresh row is inflated on every call and convertView is never reused, so each
				// redraw reflects the current states.
				convert = mInflater.inflate(R.layout.aop_update_list_item, null);

				TextView autoFitTextView = (TextView) convert.findViewById(R.id.update_product_version);
				TextView productName = (TextView) convert.findViewById(R.id.update_product_name);

			    if (true == InnerUtil.isTablet(SoftwareSetupActivity.this)) {
			    	final float scale = getResources().getDisplayMetrics().density;
			    	// Rounds dp to pixels, e.g. 95 dp at density 2.0 gives 190.5, stored as 190
			    	// px.
			    	int px = (int) (LAYOUT_TEXT_WIDTH_FOR_TABLET * scale + 0.5f);
					autoFitTextView.setWidth(px);
			    }
			    
			    productName.setText(item.getProductName());
				autoFitTextView.setText(item.getVersion());

				// Float division, so a 1,572,864-byte item shows "1.50 MB".
				float megaSize = item.getTotalTransferSize() / (1024f * 1024f);
				TextView fileSize = (TextView) convert.findViewById(R.id.update_product_size);
				fileSize.setText(" / " + String.format("%.2f", megaSize) + " MB");

				Log.d(LOG_TAG, position + " item, state is " + item.getDownloadState());
				// States 5, 6 and 7 hit the default branch, which only logs and keeps the row
				// layout's own visibility settings.
				switch (item.getDownloadState()) {
				case 1:
					// the update is in progress, animate the progress ring.
					convert.findViewById(R.id.update_complete_icon).setVisibility(View.INVISIBLE);

					final ImageView progressRing = (ImageView) convert.findViewById(R.id.update_in_progress);
					progressRing.setVisibility(View.VISIBLE);
					progressRing.post(new Runnable() {
						@Override
						public void run() {
							AnimationDrawable d = (AnimationDrawable) progressRing.getDrawable();
							if (!d.isRunning())
								d.start();
						}
					});
					convert.findViewById(R.id.update_check_box).setVisibility(View.INVISIBLE);
					break;
				case 2:
					convert.findViewById(R.id.update_complete_icon).setVisibility(View.INVISIBLE);
					InnerUtil.showProgressbar((ImageView) convert.findViewById(R.id.update_in_progress), View.INVISIBLE);
					ImageView imgCheck = (ImageView) convert.findViewById(R.id.update_check_box);
					imgCheck.setImageResource(R.drawable.aop_emo_im_sad);
					// Fixed 60×50 pixel size for the icon that state 2 shows.
					imgCheck.setLayoutParams(new RelativeLayout.LayoutParams(60, 50));
					imgCheck.setScaleType(ScaleType.FIT_XY);
					imgCheck.setVisibility(View.VISIBLE);
					break;
				case 4:
					convert.findViewById(R.id.update_complete_icon).setVisibility(View.VISIBLE);
					InnerUtil.showProgressbar((ImageView) convert.findViewById(R.id.update_in_progress), View.INVISIBLE);
					convert.findViewById(R.id.update_check_box).setVisibility(View.INVISIBLE);
					break;
				case 8:
					convert.findViewById(R.id.update_complete_icon).setVisibility(View.INVISIBLE);
					InnerUtil.showProgressbar((ImageView) convert.findViewById(R.id.update_in_progress), View.INVISIBLE);
					convert.findViewById(R.id.update_check_box).setVisibility(View.INVISIBLE);
					break;
				default:
					Log.e(LOG_TAG, "Recognize undefined download state.");
					break;
				}
			}

			return convert;
		}
	}
}

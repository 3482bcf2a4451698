/*
 * Runs a device firmware-update flow as a chain of dialogs and toasts driven by mHandler on the UI
 * thread. show() picks a starting state from the FirmwareUpdateInfo it was given. Checking and
 * installing call EasySetupHelper on worker threads, which post their results back to mHandler.
 * From there the handler polls every 3 seconds until downloadStatus is 2, offers an optional
 * install, or runs a once-a-second countdown in a progress dialog. The flags mIsCheckingUpdate and
 * mIsInstallingUpdate are raised before a result is expected and cleared when it is handled, so
 * each result is acted on once.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galdador.airmonitor.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.galdador.aopR2.easysetup.EasySetupHelper.FirmwareUpdateInfo;

public class FirmwareUpdateDialogHandler {

    private final static String TAG = FirmwareUpdateDialogHandler.class.getSimpleName();

    /**
     * Message codes mHandler switches on: a poll request, the two worker-thread results, and the
     * one-second countdown tick.
     */
    private final static int MESSAGE_CHECK_UPDATE = 1;
    private final static int MESSAGE_CHECK_UPDATE_RESULT = 2;
    private final static int MESSAGE_INSTALL_UPDATE_RESULT = 3;
    private final static int MESSAGE_INSTALL_UPDATE_PROGRESS = 4;

    private Activity mActivity = null;
    private ProgressBar mProgressBar = null;
    private AlertDialog.Builder mBuilder = null;
    private AlertDialog mDialog = null;
    private AlertDialog mProgressDialog = null;
    private EasySetupHelper mEasySetupHelper = null;
    /**
     * A result message that arrives while its flag is false is ignored, so each flag must be set
     * before the matching result can be posted.
     */
    private boolean mIsCheckingUpdate = false;
    private boolean mIsInstallingUpdate = false;
    /**
     * mInstallTime is the countdown length in seconds and also the progress bar maximum.
     * mInstallTimeCount counts up once per tick; -1 means no countdown has started.
     */
    private long mInstallTime = -1;
    private int mInstallTimeCount = -1;

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs it, so
     * this object must be created on the UI thread. All dialog and state changes happen in
     * handleMessage; worker threads only post messages.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Once the activity is finishing, every message is dropped, including pending delayed
            // polls and ticks, so nothing is shown on a closing window.
            if (mActivity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_CHECK_UPDATE:
                    checkUpdate();
                    break;

                case MESSAGE_CHECK_UPDATE_RESULT:
                    if (mIsCheckingUpdate) {
                        mIsCheckingUpdate = false;

                        FirmwareUpdateInfo result = (FirmwareUpdateInfo)msg.obj;
                        // The check helper returning null is treated as failure: the checking
                        // dialog is closed and a failure toast is shown.
                        if (result == null) { // error
                            mDialog.dismiss();
                            Log.e(TAG, "check update result error!");
                            Toast.makeText(mActivity, R.string.firmware_update_check_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            // downloadStatus 2 means the check finished. type 0 means no update,
                            // type 1 offers an optional install, any other type goes straight to
                            // the install countdown using waitSeconds.
                            if (result.downloadStatus == 2) {
                                if (result.type == 0) {
                                    showNoUpdate();
                                } else if (result.type == 1) {
                                    showUpdateAvailable();
                                } else {
                                    // The flag is set before sending so the INSTALL_UPDATE_RESULT
                                    // case passes its guard; waitSeconds becomes the countdown
                                    // length.
                                    mIsInstallingUpdate = true;
                                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_INSTALL_UPDATE_RESULT,
                                            Long.valueOf(result.waitSeconds)));
                                }
                            } else {
                                // not ready yet, poll again
                                mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_UPDATE, 3000);
                            }
                        }
                    }
                    break;

                case MESSAGE_INSTALL_UPDATE_RESULT:
                    if (mIsInstallingUpdate) {
                        mIsInstallingUpdate = false;

                        Long result = (Long)msg.obj;
                        // A null or non-positive time counts as an install failure. For example,
                        // waitSeconds 0 closes mDialog and shows the install-fail toast instead of
                        // a countdown.
                        if (result != null && result > 0) {
                            mInstallTime = result;
                            mInstallTimeCount = 0;
                            showInstalling();

                            // The bar's maximum equals the countdown length, so the progress shown
                            // is seconds elapsed out of mInstallTime.
                            mProgressBar.setMax((int)mInstallTime);
                            mProgressBar.setProgress(mInstallTimeCount);
                            sendEmptyMessageDelayed(MESSAGE_INSTALL_UPDATE_PROGRESS, 1000);
                        } else {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            Log.e(TAG, "install time error! time: " + result);
                            Toast.makeText(mActivity, R.string.firmware_update_install_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case MESSAGE_INSTALL_UPDATE_PROGRESS:
                    mInstallTimeCount++;
                    // Example with mInstallTime 3: ticks 1, 2 and 3 advance the bar, and tick 4
                    // (count 4 > 3) closes the dialog and shows the no-update toast. The countdown
                    // therefore lasts about mInstallTime + 1 seconds.
                    if (mInstallTimeCount > mInstallTime) {
                        // mProgressDialog exists here because showInstalling runs before the first
                        // tick is scheduled.
                        mProgressDialog.dismiss();
                        showNoUpdate();
                    } else {
                        mProgressBar.setProgress(mInstallTimeCount);
                        sendEmptyMessageDelayed(MESSAGE_INSTALL_UPDATE_PROGRESS, 1000);
                    }
                    break;
            }
        }
    };
    private FirmwareUpdateInfo mUpdateInfo = null;

    /**
     * The helper is fetched once here and shared by both worker threads.
     */
    public FirmwareUpdateDialogHandler(Activity activity, FirmwareUpdateInfo updateInfo) {
        mActivity = activity;
        mEasySetupHelper = EasySetupHelper.getInstance(activity);
        mUpdateInfo = updateInfo;
    }

    /**
     * Entry point. Type 0 shows the no-update toast. Types 1 and 2 with downloadStatus 1 open the
     * checking dialog and start a background check. Type 1 with status 2 offers the optional
     * install. Type 2 with status 2 starts the countdown directly. Any other combination shows
     * nothing.
     */
    public void show() {
        if (mUpdateInfo == null) {
            Toast.makeText(mActivity, "Error!!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mUpdateInfo.type == 0) {
            showNoUpdate();
        } else if (mUpdateInfo.type == 1) {
            if (mUpdateInfo.downloadStatus == 1) {
                showChecking();
            } else if (mUpdateInfo.downloadStatus == 2) {
                showUpdateAvailable();
            }
        } else if (mUpdateInfo.type == 2) {
            if (mUpdateInfo.downloadStatus == 1) {
                showChecking();
            } else if (mUpdateInfo.downloadStatus == 2) {
                mIsInstallingUpdate = true;
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_INSTALL_UPDATE_RESULT,
                        Long.valueOf(mUpdateInfo.waitSeconds)));
            }
        }
    }

    private void showNoUpdate() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        Toast.makeText(mActivity, R.string.firmware_update_no_update_description, Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog that is already showing stays open until the new one is up, then gets dismissed, so
     * the screen never goes without a dialog; showUpdateAvailable and showInstalling swap dialogs
     * the same way.
     */
    private void showChecking() {
        AlertDialog oldDialog = null;
        if (mDialog != null && mDialog.isShowing()) {
            oldDialog = mDialog;
        }

        View customView = mActivity.getLayoutInflater().inflate(R.layout.ezsetup_dialog_update_checking, null);
        final ProgressBar checkingView = (ProgressBar)customView.findViewById(R.id.progressbar);

        mBuilder = new AlertDialog.Builder(mActivity);
        mBuilder.setView(customView);
        mBuilder.setTitle(R.string.firmware_update_check_title);
        mBuilder.setPositiveButton(R.string.firmware_update_skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Skip removes only the scheduled poll. A CheckUpdateThread that is already
                // running still posts its result, and mIsCheckingUpdate is still true when that
                // result arrives.
                mHandler.removeMessages(MESSAGE_CHECK_UPDATE);
            }
        });
        mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mHandler.removeMessages(MESSAGE_CHECK_UPDATE);
            }
        });
        checkingView.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        mDialog = mBuilder.show();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // Starts the first check at once; any later polls come back through MESSAGE_CHECK_UPDATE.
        checkUpdate();

        if (oldDialog != null) {
            oldDialog.dismiss();
        }
    }

    private void showUpdateAvailable() {
        AlertDialog oldDialog = null;
        if (mDialog != null && mDialog.isShowing()) {
            oldDialog = mDialog;
        }

        mBuilder = new AlertDialog.Builder(mActivity);
        mBuilder.setTitle(R.string.firmware_update_optional_title);
        mBuilder.setMessage(R.string.firmware_update_optional_description);
        mBuilder.setPositiveButton(R.string.firmware_update_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The install starts in the background and the progress dialog opens at once, with
                // the bar at 0 until the install result sets its maximum and starts the ticks.
                installUpdate();
                showInstalling();
            }
        });
        mBuilder.setNegativeButton(R.string.firmware_update_skip, null);

        mDialog = mBuilder.show();
        mDialog.setCanceledOnTouchOutside(false);

        if (oldDialog != null) {
            oldDialog.dismiss();
        }
    }

    private void showInstalling() {
        AlertDialog oldDialog = null;
        if (mDialog != null && mDialog.isShowing()) {
            oldDialog = mDialog;
        }
        // When the install result calls showInstalling a second time, the progress dialog already
        // on screen is reused rather than stacked, and mProgressBar keeps pointing at its bar.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            ;
        } else {
            View customView = mActivity.getLayoutInflater().inflate(R.layout.ezsetup_dialog_update_progress, null);

            mBuilder = new AlertDialog.Builder(mActivity);
            mBuilder.setView(customView);
            mBuilder.setTitle(R.string.firmware_update_install_title);
            mBuilder.setPositiveButton(R.string.firmware_update_hide, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Hide stops the countdown ticks; the dialog itself closes because it was a
                    // button press.
                    mHandler.removeMessages(MESSAGE_INSTALL_UPDATE_PROGRESS);
                }
            });
            mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mHandler.removeMessages(MESSAGE_INSTALL_UPDATE_PROGRESS);
                }
            });

            mProgressBar = (ProgressBar)customView.findViewById(R.id.progress);
            mProgressBar.setProgress(0);

            mProgressDialog = mBuilder.show();
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        if (oldDialog != null) {
            oldDialog.dismiss();
        }
    }

    /**
     * The flag is raised before the thread starts, so the result it posts is not dropped by the
     * handler's guard.
     */
    private void checkUpdate() {
        mIsCheckingUpdate = true;
        new CheckUpdateThread().start();
    }

    private void installUpdate() {
        mIsInstallingUpdate = true;
        new InstallUpdateThread().start();
    }

    private class InstallUpdateThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Blocking call with a 60000 argument, kept off the UI thread; its Long result is the
            // countdown length checked in the INSTALL_UPDATE_RESULT case.
            Long result = mEasySetupHelper.installUpdateOfIotDeviceByKey(60000);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_INSTALL_UPDATE_RESULT, result));
        }
    }

    private class CheckUpdateThread extends Thread {
        @Override
        public void run() {
            super.run();

            // A null result is posted as is and handled as a check failure.
            FirmwareUpdateInfo result = mEasySetupHelper.checkIfNewUpdateOfIotDeviceByKey(60000);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHECK_UPDATE_RESULT, result));
        }
    }
}

/*
 * Handles account sign-in and the device's external storage permissions. login passes AccountApi a
 * welcome screen with one banner. checkAOPPermission only reports whether both storage permissions
 * are held. The two requireAOPPermission overloads also ask for any missing permission, either
 * directly or after a rationale dialog. Both requesters use ACTIVITY_RESULT_AOP_ASK_PERMISSIONS as
 * the request code, so the calling activity must match that code in its permission result
 * callback; a false return means the answer will arrive there later.
 */
package com.beltaria.aop;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.galdador.airmonitor.R;
import com.galdador.aop.accounts.AccountApi;
import com.beltaria.ui.R2Activity;

import java.util.ArrayList;

public class AOP {

    /**
     * Base for this class's request codes. The two codes below resolve to 4001 and 4002, so
     * request codes used elsewhere in the calling activities must differ from them for results to
     * be told apart.
     */
    public static final int ACTIVITY_RESULT_AOP_BASE = 4000;

    public static final int ACTIVITY_RESULT_AOP_LOGIN = ACTIVITY_RESULT_AOP_BASE + 1;

    public static final int ACTIVITY_RESULT_AOP_ASK_PERMISSIONS = ACTIVITY_RESULT_AOP_BASE + 2;

    /**
     * Builds one banner entry of item type 0 that shows the sign-in logo, then opens the welcome
     * screen with it under REQUEST_CODE. It returns true unconditionally once showWelcome returns,
     * so any outcome has to come back through the activity result for REQUEST_CODE.
     */
    public static boolean login(Context context, int REQUEST_CODE) {
        AccountApi aapi = new AccountApi(context);

        ArrayList<AccountApi.BannerItem> bannerItems = new ArrayList<>();

        AccountApi.BannerItem item = new AccountApi.BannerItem();
        item.itemType = 0;
        item.icon_id = R.drawable.img_signin_logo;
        bannerItems.add(item);

        aapi.showWelcome(REQUEST_CODE, true, bannerItems, R.drawable.img_background,false,R.drawable.byoc_login_button);

        return true;
    }

    /**
     * Read-only check that never prompts. It returns true below API 23, where runtime checks do
     * not apply, or when both WRITE and READ external storage are granted. It returns false if
     * either one is missing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkAOPPermission(final Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            final ArrayList<String> listPermission = new ArrayList<>();

            if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // The list only counts missing permissions here; one entry is enough to return false.
            if (listPermission.size() > 0) {
                return false;
            }

        }
        return true;
    }

    /**
     * Requests whichever of the two storage permissions are missing. It returns false when a
     * request or rationale dialog was started and true when nothing is needed. The dialog must
     * already contain a dialog_content TextView and a dialog_button_accept view, which are used
     * without null checks; dialog_button_decline is optional.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requireAOPPermission(final Activity activity, final Dialog dialog) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            final ArrayList<String> listPermission = new ArrayList<>();

            if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (listPermission.size() > 0) {
                // Only missing permissions go into the request. For example, READ granted and
                // WRITE denied gives a one-element array holding WRITE.
                final String[] arrayPermission = listPermission.toArray(new String[0]);

                // Whether to show the rationale is decided from WRITE alone, even when only READ
                // is missing.
                if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    TextView message = (TextView) dialog.findViewById(com.galdador.aop.R.id.dialog_content);
                    message.setText(R.string.dialog_permission_writeread_storage_message);

                    View accept = dialog.findViewById(R.id.dialog_button_accept);
                    accept.setVisibility(View.VISIBLE);
                    accept.setSelected(true);
                    accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The rationale is dismissed before the system prompt is requested.
                            dialog.dismiss();
                            activity.requestPermissions(arrayPermission, ACTIVITY_RESULT_AOP_ASK_PERMISSIONS);
                        }
                    });

                    View decline = dialog.findViewById(R.id.dialog_button_decline);
                    if (decline != null) {
                        decline.setVisibility(View.VISIBLE);
                        decline.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                    // The dialog cannot be cancelled, so only its buttons close it; if it has no
                    // decline view, accept is the only way out.
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    activity.requestPermissions(arrayPermission, ACTIVITY_RESULT_AOP_ASK_PERMISSIONS);
                }

                // False here means the answer is still pending and will arrive in the activity's
                // permission callback with code 4002.
                return false;
            }
        }
        return true;
    }

    /**
     * Same flow as the Dialog overload, but the rationale goes through the activity's own
     * showAlertDialog with a message and two listeners. cancelClose decides whether the second
     * listener also finishes the activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requireAOPPermission(final R2Activity activity, final boolean cancelClose) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheckWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            final ArrayList<String> listPermission = new ArrayList<>();

            if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionCheckRead != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (listPermission.size() > 0) {
                final String[] arrayPermission = listPermission.toArray(new String[0]);



                if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    activity.showAlertDialog(
                            R.string.dialog_permission_writeread_storage_message,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The first listener closes the alert before requesting, the
                                    // same order as in the Dialog overload.
                                    activity.dismissDialog();
                                    activity.requestPermissions(arrayPermission, ACTIVITY_RESULT_AOP_ASK_PERMISSIONS);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.dismissDialog();

                                    // When cancelClose is false the activity stays open, and this
                                    // method's false return is the caller's only sign that storage
                                    // access was not granted.
                                    if (cancelClose==true)
                                        activity.finish();
                                }
                            }
                    );
                } else {
                    activity.requestPermissions(arrayPermission, ACTIVITY_RESULT_AOP_ASK_PERMISSIONS);
                }

                return false;
            }
        }
        return true;
    }

}

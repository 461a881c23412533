/*
 * Builds AlertDialogs in the app's dialog theme. Plain message and error dialogs go through
 * createDialog, while the network and airplane-mode dialogs add Close and Settings buttons for the
 * caller's listener to handle. Every AlertDialog returned here is non-cancelable, so it closes
 * only through one of its buttons. The show methods build and display the dialog in one call.
 */
package com.symeria.athena.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.symeria.athena.R;

public class DialogUtil {

    public static AlertDialog.Builder getDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
    }

    public static AlertDialog getMessageDialog(Context context, @StringRes int stringRes) {
        // The single-resource variant uses an empty title, with the resource text as the message.
        return createDialog(context, "", context.getString(stringRes));
    }

    public static void showMessageDialog(Context context, @StringRes int stringRes) {
        getMessageDialog(context, stringRes).show();
    }

    public static AlertDialog getMessageDialog(Context context, @StringRes int titleRes, @StringRes int messageRes) {
        return createDialog(context, context.getString(titleRes), context.getString(messageRes));
    }

    public static AlertDialog getErrorDialog(Context context, String message) {
        return createDialog(context, "Error", message);
    }

    public static void showErrorDialog(Context context, String message) {
        getErrorDialog(context, message).show();
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument:
     * DialogInterface.BUTTON_NEGATIVE for Close, BUTTON_POSITIVE for Settings.
     */
    public static AlertDialog getNetworkDialog(Context context, DialogInterface.OnClickListener listener) {
        return getDialogBuilder(context)
                .setTitle(R.string.error_net_title)
                .setMessage(R.string.error_net_message)
                .setNegativeButton("Close", listener)
                .setPositiveButton("Settings", listener)
                .setCancelable(false)
                .create();
    }

    public static AlertDialog getAirplaneModeDialog(Context context, DialogInterface.OnClickListener listener) {
        return getDialogBuilder(context)
                .setTitle(R.string.error_net_title_airplane_mode)
                .setMessage(R.string.error_net_message_airplane_mode)
                .setNegativeButton("Close", listener)
                .setPositiveButton("Settings", listener)
                .setCancelable(false)
                .create();
    }

    /**
     * The Done button has no listener, so pressing it just dismisses the dialog; because the
     * dialog is non-cancelable, this is the only way to close it.
     */
    private static AlertDialog createDialog(Context context, String title, String message) {
        return getDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("Done", null)
                .setCancelable(false)
                .create();
    }
}

/*
 * Builds an exit confirmation on top of IFAlertDialog: showExit moves to the UI thread, titles the
 * dialog with the app label and maps the two alert buttons onto IFExitListener.
 */
package com.garlavel.dialog;

import android.app.Activity;

import com.garlavel.alert.IFAlertDialog;
import com.garlavel.alert.IFAlertDialogListener;

/**
 * 退出游戏确认框，基于 IFAlertDialog
 */
public class IFExitDialog {

    private static final String EXIT_MESSAGE = "确定要退出游戏吗？";
    private static final String EXIT_CONFIRM = "退出";
    private static final String EXIT_CANCEL = "取消";

    /**
     * Shows the dialog on the UI thread, titled with the app name. Only its two buttons close it:
     * confirm calls onExit, cancel calls onCancel.
     */
    public static void showExit(final Activity activity, final IFExitListener listener) {
        // Posting through runOnUiThread lets callers, such as engine threads, ask for the dialog
        // from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
                IFAlertDialog.showAlert(activity, title, EXIT_MESSAGE, EXIT_CONFIRM, EXIT_CANCEL, new IFAlertDialogListener() {
                    @Override
                    public void onConfirm() {
                        // A null listener is allowed; the button then only closes the dialog.
                        if (listener != null) {
                            listener.onExit();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
            }
        });
    }
}

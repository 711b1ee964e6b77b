/*
 * Callbacks for the dialog's two buttons, each run just before the dialog dismisses.
 */
package com.garlavel.alert;

public interface IFAlertDialogListener {
    public void onConfirm();
    public void onCancel();
}

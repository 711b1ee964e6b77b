package com.garlavel.dialog;

/**
 * A callback fired when the user confirms an IFMessageDialog.
 */
public interface IFMessageDialogListener {
	public void onConfirm();
}

/*
 * Shows a modal two-button alert. The static showAlert builds the dialog, blocks back-key and
 * outside-touch cancelling, then shows it. The first show runs onCreate, which inflates the
 * layout, fills in the four strings and attaches one shared click handler to both buttons. Each
 * button calls the optional listener before dismissing, so the callback runs while the dialog is
 * still on screen.
 */
package com.garlavel.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garlavel.base.R;

public class IFAlertDialog extends Dialog {

    private String title = "";
    private String message = "";
    private String confirmText = "";
    private String cancelText = "";

    /**
     * May be null; a button click then only dismisses the dialog.
     */
    protected IFAlertDialogListener listener = null;

    public IFAlertDialog(Context context,String title , String message, String confirmText, String cancelText, IFAlertDialogListener listener) {
        super(context, R.style.garlavel_alert_alertdialog_style);

        this.title = title;
        this.message = message;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
        this.listener = listener;

    }

    public static void showAlert(Context context,String title , String message, String confirmText, String cancelText, IFAlertDialogListener listener) {
        IFAlertDialog dialog = new IFAlertDialog(context,title,message,confirmText,cancelText,listener);
        // Clicking a button is then the only way to close a dialog opened through showAlert.
        dialog.setCanotBackPress();

        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on the first show, so the strings must be set through the constructor before
        // show is called; changing the fields later has no effect on a dialog that is already
        // built.
        setContentView(R.layout.garlavel_alert_default);

        TextView titleTv = findViewById(R.id.garlavel_alert_title);
        titleTv.setText(this.title);

        TextView messageTv = findViewById(R.id.garlavel_alert_message);
        messageTv.setText(this.message);

        TextView confirmBtn = findViewById(R.id.garlavel_alert_confirm);
        confirmBtn.setText(this.confirmText);

        TextView cancelBtn = findViewById(R.id.garlavel_alert_cancel);
        cancelBtn.setText(this.cancelText);

        confirmBtn.setOnClickListener(btnListener);
        cancelBtn.setOnClickListener(btnListener);
    }

    /**
     * One handler serves both buttons and picks the branch by view id; a click on any other view
     * does nothing.
     */
    View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.garlavel_alert_confirm) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            } else  if (id == R.id.garlavel_alert_cancel) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        }
    };


    /**
     * Replaces any key listener set earlier. Only the release of the back key is consumed. Its
     * press and every other key return false and get the default handling, and the dialog is not
     * cancelled because the release never reaches that handling.
     */
    public void setCanotBackPress() {
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

}

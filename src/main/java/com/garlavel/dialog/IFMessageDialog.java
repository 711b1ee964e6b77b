/*
 * A modal dialog that shows one message with a confirm button. showMessage builds it, ignores
 * back-key releases and outside touches, and shows it. onCreate then inflates the layout, fills in
 * the text and wires the button. Tapping confirm notifies the listener before the dialog
 * dismisses.
 */
package com.garlavel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garlavel.pay.R;

public class IFMessageDialog extends Dialog{
	protected IFMessageDialogListener listener = null;
	private String contentText = "";
	
	public IFMessageDialog(Context context, String message, IFMessageDialogListener listener) {
		super(context, R.style.garlavel_exit_dialog_style);
		
		this.contentText = message;
		this.listener = listener;
	}
	
	public static void showMessage(final Context context, final String message, final IFMessageDialogListener listener){
		IFMessageDialog dialog = new IFMessageDialog(context, message, listener);
		// With back ignored and outside touches disabled, the confirm button is the user's way
		// out.
		dialog.setCanotBackPress();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.garlavel_messate_dialog);
		
		TextView txt_content = findViewById(R.id.garlavel_text_message);
		txt_content.setText(contentText);

		TextView btn_confirm = findViewById(R.id.garlavel_btn_confirm);
		btn_confirm.setOnClickListener(btnListener);
		
	}

	public void setCanotBackPress() {
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				//屏蔽手机本身的返回键
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// Only the key-up event is consumed, because Dialog acts on the back key when
					// it is released. Key-down still returns false.
					return true;
				}
				return false;
			}
		});
	}

	View.OnClickListener btnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int id = view.getId();
			// The id check keeps this listener a no-op if it is attached to any other view.
			if (id == R.id.garlavel_btn_confirm){
				// A null listener still lets the button close the dialog.
				if(listener!=null){
					listener.onConfirm();
				}
				dismiss();
			}
		}
	};
	
}

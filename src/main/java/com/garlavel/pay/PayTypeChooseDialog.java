/*
 * Shows a modal chooser for one product, with its name and price, offering WeChat, Alipay and
 * Alipay_Pcredit. It reports the picked IFPayType or a cancel to an IPayTypeListener. showDialog
 * keeps at most one dialog open through the static _instance and cancels any request made while
 * one is showing. Tapping a row sets payType and redraws the marks. The pay button reports
 * payType, and the close button and back key report a cancel; each of these paths then calls
 * dismissDialog, which clears _instance so the next request can show.
 */
package com.garlavel.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavel.config.model.IFIapInfo;
import com.garlavel.pay.handler.IPayTypeListener;

public class PayTypeChooseDialog extends Dialog {

    /**
     * The dialog currently open, or null; set in showDialog and reset by dismissDialog.
     */
    public static PayTypeChooseDialog _instance;

    /**
     * Default choice, so pressing pay without tapping a row reports Wechat.
     */
    private IFPayType payType = IFPayType.Wechat;
    private ImageView wechat_checkbox;
    private ImageView alipay_checkbox;
    private ImageView alipay_checkbox_pcredit;
    private Button buyBtn;
    private View wechat;
    private View alipay;
    private View alipay_pcredit;

    protected IPayTypeListener listener = null;

    private IFIapInfo _iapInfo = null;

    public static void showDialog(Context context, IFIapInfo iapInfo, IPayTypeListener payListener) {
        // A second request while one is open is cancelled straight back to its own listener; the
        // open dialog stays as it is.
        if (_instance != null) {
            payListener.onChooseCanceled();
            return;
        }
        _instance = new PayTypeChooseDialog(context, iapInfo, payListener);
        // Back presses go through the custom key listener so the listener hears a cancel; outside
        // touches are ignored entirely.
        _instance.setCanotBackPress();
        _instance.setCanceledOnTouchOutside(false);
        _instance.show();
    }

    public static void dismissDialog() {
        if (_instance == null) {
            return;
        }
        _instance.dismiss();
        // Clearing the reference lets a later showDialog create a new dialog.
        _instance = null;
    }

    public PayTypeChooseDialog(Context context, IFIapInfo iapInfo, IPayTypeListener payListener) {
        super(context, R.style.garlavel_pay_type_choose_dialog_style);
        listener = payListener;
        _iapInfo = iapInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paychannel);
        wechat_checkbox = findViewById(R.id.check_wechat);
        alipay_checkbox = findViewById(R.id.check_alipay);
        alipay_checkbox_pcredit = findViewById(R.id.check_hb);
        buyBtn = findViewById(R.id.pay_btn);
        wechat = findViewById(R.id.wechat);
        alipay = findViewById(R.id.alipay);
        alipay_pcredit = findViewById(R.id.alipay_pcredit);
        Button closeBtn = findViewById(R.id.btn_back);

        buyBtn.setOnClickListener(onClickListener);
        wechat.setOnClickListener(onClickListener);
        alipay.setOnClickListener(onClickListener);
        alipay_pcredit.setOnClickListener(onClickListener);
        closeBtn.setOnClickListener(onClickListener);

        TextView orderPrice = findViewById(R.id.order_price);
        // Price is shown in its plain String.valueOf form, with no currency formatting.
        orderPrice.setText(String.valueOf(_iapInfo.getProductPrice()));
        TextView orderTitle = findViewById(R.id.order_title);
        orderTitle.setText(_iapInfo.getProductName());
        // Paints the marks for the default payType before any tap.
        updateCheckBtn();
    }

    /**
     * Exactly one of the three marks gets a checked drawable; both Alipay options share the
     * alipay_selector pay button background.
     */
    private void updateCheckBtn() {
        switch (payType) {
            case Wechat:
                wechat_checkbox.setBackgroundResource(R.drawable.btn_checked_wechat);
                alipay_checkbox.setBackgroundResource(R.drawable.btn_normal);
                alipay_checkbox_pcredit.setBackgroundResource(R.drawable.btn_normal);
                buyBtn.setBackgroundResource(R.drawable.wechat_selector);
                break;
            case Alipay:
                wechat_checkbox.setBackgroundResource(R.drawable.btn_normal);
                alipay_checkbox.setBackgroundResource(R.drawable.btn_checked_alipay);
                alipay_checkbox_pcredit.setBackgroundResource(R.drawable.btn_normal);
                buyBtn.setBackgroundResource(R.drawable.alipay_selector);
                break;
            case Alipay_Pcredit:
                wechat_checkbox.setBackgroundResource(R.drawable.btn_normal);
                alipay_checkbox.setBackgroundResource(R.drawable.btn_normal);
                alipay_checkbox_pcredit.setBackgroundResource(R.drawable.btn_checked_alipay);
                buyBtn.setBackgroundResource(R.drawable.alipay_selector);
                break;
            default:
                break;
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resource ids are not constant in a library module, so no switch here
            int id = v.getId();
            if (id == R.id.btn_back) {
                if (listener != null) {
                    listener.onChooseCanceled();
                }
                // The listener is notified before dismissing, so _instance is still set during the
                // callback and a showDialog made inside it is refused.
                dismissDialog();
            } else if (id == R.id.alipay) {
                payType = IFPayType.Alipay;
                updateCheckBtn();
            } else if (id == R.id.wechat) {
                payType = IFPayType.Wechat;
                updateCheckBtn();
            } else if (id == R.id.alipay_pcredit) {
                payType = IFPayType.Alipay_Pcredit;
                updateCheckBtn();
            } else if (id == R.id.pay_btn) {
                if (listener != null) {
                    // Reports the type selected at the moment of the tap.
                    listener.onChoosed(payType);
                }
                dismissDialog();
            }
        }
    };

    public void setCanotBackPress() {
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP reports one cancel per press, and returning true keeps
                // the dialog's own back handling from also running.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onChooseCanceled();
                    }
                    dismissDialog();
                    return true;
                }
                return false;
            }
        });
    }
}

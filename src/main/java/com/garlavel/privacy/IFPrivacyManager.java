/*
 * Gates start-up on privacy consent. showLoginPrivacyDialog reads a boolean stored through
 * IFUserDefault and either calls the listener at once or shows a two-button alert, whose answer it
 * stores or acts on. The context kept by getInstance serves both the flag lookup and the dialog.
 * getInstance must therefore be called with the current splash Activity before the dialog is asked
 * for.
 */
package com.garlavel.privacy;

import android.app.Activity;
import android.content.Context;

import com.garlavel.alert.IFAlertDialog;
import com.garlavel.alert.IFAlertDialogListener;
import com.garlavel.config.IFUserDefault;
import com.garlavel.privacy.listener.IFPrivacyListener;

/**
 * 隐私协议弹窗
 * The dialog shows until the user agrees once; the agreement is stored, and later starts go on at
 * once.
 */
public class IFPrivacyManager {

    private static final String KEY_PRIVACY_AGREED = "KEY_PRIVACY_AGREED";
    private static final String PRIVACY_TITLE = "用户协议与隐私政策";
    private static final String PRIVACY_MESSAGE = "欢迎来到本游戏！我们非常重视您的个人信息和隐私保护。"
            + "在您使用本游戏前，请仔细阅读《用户协议》与《隐私政策》。"
            + "点击“同意”即表示您已阅读并同意上述协议的全部内容；点击“不同意”将退出游戏。";
    private static final String PRIVACY_CONFIRM = "同意";
    private static final String PRIVACY_CANCEL = "不同意";

    protected static IFPrivacyManager instance = null;
    protected Context context = null;

    /**
     * Created on the first call; each call keeps the context it is given (the splash Activity).
     */
    public static synchronized IFPrivacyManager getInstance(Context context) {
        if (instance == null) {
            instance = new IFPrivacyManager();
        }
        // Overwritten on every call, so the context passed last is the one the next dialog and
        // flag lookup use.
        instance.context = context;
        return instance;
    }

    private IFPrivacyManager() {
    }

    private boolean isPrivacyAgreed() {
        // Defaults to false, so a first start, or one after app data is cleared, shows the dialog.
        return IFUserDefault.getInstance(context).getBooleanForKey(KEY_PRIVACY_AGREED, false);
    }

    /**
     * Agreeing stores the choice and calls onAcceptPrivacy. Refusing finishes the splash Activity,
     * and the listener is not called.
     */
    public void showLoginPrivacyDialog(final IFPrivacyListener listener) {
        if (isPrivacyAgreed()) {
            listener.onAcceptPrivacy();
            return;
        }

        // Captured so that the answer is stored, and the Activity finished, through this context
        // even if getInstance swaps the field while the dialog is open.
        final Context dialogContext = context;
        IFAlertDialog.showAlert(dialogContext, PRIVACY_TITLE, PRIVACY_MESSAGE, PRIVACY_CONFIRM, PRIVACY_CANCEL, new IFAlertDialogListener() {
            @Override
            public void onConfirm() {
                IFUserDefault.getInstance(dialogContext).setBooleanForKey(KEY_PRIVACY_AGREED, true);
                listener.onAcceptPrivacy();
            }

            @Override
            public void onCancel() {
                // 不同意隐私协议，关闭开屏页
                if (dialogContext instanceof Activity) {
                    ((Activity) dialogContext).finish();
                }
            }
        });
    }
}

/*
 * Shows an alert dialog and a message dialog on a bare activity, presses back on each, and then
 * closes each through its own button. shownAfterBack pumps the main looper around a full back-key
 * press and asserts that the dialog survived it. Each button's listener writes into taps, so the
 * order of the callbacks is checked at the end.
 */
package com.garlavel.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garlavel.AppState;
import com.garlavel.alert.IFAlertDialog;
import com.garlavel.alert.IFAlertDialogListener;
import com.garlavel.base.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

/** The alert and message dialogs close only through their buttons (alert confirm: LocalNotificationTest). */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    private final List<String> taps = new ArrayList<>();

    /** The dialog just shown, after back was pressed on it. */
    private Dialog shownAfterBack() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Runs whatever showing the dialog left queued on the main looper, before any key is
        // dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the down and the up event are sent, so back is blocked whichever of the two the
        // dialog acts on.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A dismissal posted by the back press would run here, before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back blocked", dialog.isShowing());
        return dialog;
    }

    @Test
    public void buttonsAndBlockedBack() throws Exception {
        AppState.reset();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        IFAlertDialog.showAlert(game, "Title", "Message", "OK", "No", new IFAlertDialogListener() {
            public void onConfirm() {
                taps.add("confirm");
            }

            public void onCancel() {
                taps.add("cancel");
            }
        });
        Dialog alert = shownAfterBack();
        // The cancel button both closes the alert and calls onCancel, which gives the "cancel"
        // entry.
        alert.findViewById(R.id.garlavel_alert_cancel).performClick();
        assertFalse(alert.isShowing());

        IFMessageDialog.showMessage(game, "Saved", () -> taps.add("ok"));
        Dialog message = shownAfterBack();
        // The message dialog's button id comes from the pay module's R, not from
        // com.garlavel.base.R.
        TextView confirm = message.findViewById(com.garlavel.pay.R.id.garlavel_btn_confirm);
        // The message dialog shows this default label on its button when only a message and a
        // callback are passed.
        assertEquals("确定", confirm.getText().toString());
        confirm.performClick();
        assertFalse(message.isShowing());
        assertEquals(List.of("cancel", "ok"), taps);
    }
}

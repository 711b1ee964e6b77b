/*
 * Checks IFPrivilegeManager inside UnityPlayerActivity and the minor play-time rule. The first
 * test grants the privilege by delivering a new intent whose fromPackage extra names the game
 * center package. It then reads GotoPrivilegePage's target as each app it can use is added to the
 * package manager. The second test sets IFConfigManager's serverTimeMillis to chosen weekdays and
 * hours and compares IFBaseUtil.isMinorPlayTime.
 */
package com.garlavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.config.IFConfigManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The vivo game center's privilege (start intent, privilege page) and the minor play time rule. */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeTest {
    private IFPrivilegeManager privilege;

    private String page(UnityPlayerActivity activity) {
        // Returns the data of the activity GotoPrivilegePage started, or null when it started
        // none.
        privilege.GotoPrivilegePage();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        return opened == null ? null : opened.getDataString();
    }

    @Test
    public void gameCenterStartAndPrivilegePage() throws Exception {
        AppState.reset();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = game.get();
        privilege = IFPrivilegeManager.getInstance();
        privilege.init(activity);
        assertFalse(privilege.UserHasPrivilege());
        Intent fromCenter = new Intent().putExtra("fromPackage", "com.vivo.game");
        game.newIntent(fromCenter);
        assertTrue(privilege.UserHasPrivilege());

        // Before the channel is written, the build's own channel value applies and no page opens.
        assertNull("the hykb build has none", page(activity));
        IFUtil.getInstance().cachedMetadata.put(IFBaseUtil.UMENG_CHANNEL, "vivo");
        assertEquals("https://game.vivo.com.cn", page(activity));
        assertTrue(privilege.IsReturnFromPrivilegePage(fromCenter));
        // Each package added changes the target: the store app's link first, then the game center
        // app's link, which is chosen once both are installed.
        shadowOf(activity.getPackageManager()).addPackage("com.bbk.appstore");
        assertEquals("vivomarket://details?id=com.vivo.game", page(activity));
        shadowOf(activity.getPackageManager()).addPackage("com.vivo.game");
        String pkg = activity.getPackageName();
        assertEquals("vivogame://game.vivo.com/openjump?j_type=1&pkgName=" + pkg + "&t_from=Privilege_" + pkg, page(activity));
    }

    @Test
    public void minorPlayTime() {
        // The calendar keeps the current week and minutes and only weekday and hour are set: 20 on
        // Friday or Sunday is play time, 21 on Saturday and 20 on Monday are not.
        Calendar at = Calendar.getInstance();
        int[][] cases = {{Calendar.FRIDAY, 20, 1}, {Calendar.SUNDAY, 20, 1}, {Calendar.SATURDAY, 21, 0}, {Calendar.MONDAY, 20, 0}};
        for (int[] c : cases) {
            at.set(Calendar.DAY_OF_WEEK, c[0]);
            at.set(Calendar.HOUR_OF_DAY, c[1]);
            IFConfigManager.getInstance().serverTimeMillis = at.getTimeInMillis();
            // The date string as the message shows which case failed.
            assertEquals(at.getTime().toString(), c[2] == 1, IFBaseUtil.isMinorPlayTime());
        }
    }
}

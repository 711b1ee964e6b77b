/*
 * Drives purchases from the Unity side. InAppBillingManager is set up on a Robolectric-built
 * UnityPlayerActivity whose Unity object name is "IAP". purchaseInApp opens the
 * PayTypeChooseDialog, and its pay button has the game server sign the order before it goes to
 * WeChat or Alipay. Every outcome is read back as the messages UnityPlayer received, through
 * unity(), so the tests count and compare those strings. billing() must run before any purchase.
 * The WeChat tests call installWeChat() first, and the server tests reset the server so order
 * indexes start at 0.
 */
package com.garlavel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.dalronix.food.restaurant.diary.cook.games.fun.wxapi.WXPayEntryActivity;
import com.garlavel.AppState;
import com.garlavel.ads.AdsTest;
import com.garlavel.config.IFConfigManager;
import com.garlavel.libmediation.InAppBillingManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Unity sets up billing and buys; the pay-type dialog, WeChat and Alipay answer. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game = controller.get();
        game.SetU3DGameObjectName("IAP");
    }

    /**
     * Sets up billing with key "key" and idles the main looper, so work posted during setup has
     * run before the instance is used.
     */
    private InAppBillingManager billing() {
        InAppBillingManager.instance().unitySetupBilling(game, "key");
        shadowOf(Looper.getMainLooper()).idle();
        return InAppBillingManager.instance();
    }

    private static List<String> unity() {
        List<String> calls = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getReceivedMessages()) calls.add(m.method + " " + m.message);
        return calls;
    }

    /**
     * Returns the drawable resource id the view's background was created from. The check marks and
     * the buy-button colour are compared this way.
     */
    private static int bg(Dialog dialog, int id) {
        return shadowOf(dialog.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void setupStartsBothPayManagersAndReadsTheSavedNoAdsFlag() throws Exception {
        // Written to the activity's private preferences before setup, so isNoAds can only be true
        // if setup reads it.
        game.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("noads", true).commit();
        installWeChat();
        assertTrue(billing().isNoAds);
        assertNotNull(IFPayManager.getInstance());
        // The app registered with WeChat.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(i.getAction())));
    }

    @Test
    public void unknownProductFailsAtOnce() {
        // An id missing from the product list yields one negative message with type void and opens
        // no dialog.
        billing().purchaseInApp("no_such_product");
        assertEquals("[HandleIABNegative {\"type\":\"void\"}]", unity().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogShowsTheProductSwitchesPayTypeAndCancels() {
        // As after the splash: the products come from the prepared app config.
        IFConfigManager.getInstance().init(game);
        assertTrue(IFConfigManager.getInstance().isConfigPrepared());
        billing().purchaseInApp("coins_small");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayTypeChooseDialog);
        assertEquals("一小袋金币", ((TextView) dialog.findViewById(R.id.order_title)).getText().toString());
        assertEquals("6.0", ((TextView) dialog.findViewById(R.id.order_price)).getText().toString());
        // WeChat first; each pay type checks its own mark only and colours the buy button.
        int[][] expected = {
                {R.id.wechat, R.drawable.btn_checked_wechat, R.drawable.btn_normal, R.drawable.btn_normal, R.drawable.wechat_selector},
                {R.id.alipay, R.drawable.btn_normal, R.drawable.btn_checked_alipay, R.drawable.btn_normal, R.drawable.alipay_selector},
                {R.id.alipay_pcredit, R.drawable.btn_normal, R.drawable.btn_normal, R.drawable.btn_checked_alipay, R.drawable.alipay_selector},
                {R.id.wechat, R.drawable.btn_checked_wechat, R.drawable.btn_normal, R.drawable.btn_normal, R.drawable.wechat_selector}};
        // The first row checks the initial state without a click. Each later row clicks its pay
        // type, expects only its own mark checked, and expects the WeChat or Alipay button
        // selector. The last row returns to WeChat.
        for (int[] row : expected) {
            if (row != expected[0]) dialog.findViewById(row[0]).performClick();
            assertEquals(row[1], bg(dialog, R.id.check_wechat));
            assertEquals(row[2], bg(dialog, R.id.check_alipay));
            assertEquals(row[3], bg(dialog, R.id.check_hb));
            assertEquals(row[4], bg(dialog, R.id.pay_btn));
        }

        // A second purchase while the dialog is open is refused; the dialog stays.
        InAppBillingManager.instance().purchaseInApp("coins_large");
        // The refused purchase sends one negative message and leaves the open dialog alone.
        assertEquals(1, unity().size());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_back).performClick();
        assertFalse(dialog.isShowing());
        // The back key cancels too.
        InAppBillingManager.instance().purchaseInApp("coins_small");
        Dialog second = ShadowDialog.getLatestDialog();
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(second.isShowing());
        // Three negatives so far: the refused purchase, the back button and the back key.
        assertEquals(3, unity().size());
        for (String call : unity()) assertEquals("HandleIABNegative {\"type\":\"void\"}", call);

        // The device has gone offline since the last purchase: the next one says so.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        InAppBillingManager.instance().purchaseInApp("coins_small");
        assertEquals("网络不可用!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingSignsTheOrderAndWeChatOrAlipayAnswerUnpaid() throws Exception {
        GameServer server = GameServer.start();
        server.reset();
        // 4.99 is a little less as a float: WeChat's amount in cents is still 499.
        AdsTest.config("iap_config", JSON.parseArray("[{\"id\":\"coins_small\",\"price\":4.99}]"));
        billing();
        ViewGroup content = game.findViewById(android.R.id.content);
        int[] types = {R.id.wechat, R.id.alipay, R.id.alipay_pcredit};
        for (int i = 0; i < types.length; i++) {
            InAppBillingManager.instance().purchaseInApp("coins_small");
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(types[i]).performClick();
            dialog.findViewById(R.id.pay_btn).performClick();
            // The loading indicator sits in the content view while the sign request runs and is
            // gone once Unity has heard the outcome.
            assertNotNull("loading indicator", content.findViewById(R.id.progressBar));
            final int n = i + 1;
            AppState.waitFor(() -> unity().size() == n);
            assertNull(content.findViewById(R.id.progressBar));
            // Each pay type ends here with a negative message. The order the server signed stays
            // unpaid and is not left in IFProcessingOrderManager.
            assertEquals("HandleIABNegative {\"type\":\"void\"}", unity().get(i));
            GameServer.Order order = server.orders().get(i);
            assertEquals(new String[]{"wechat", "alipay", "alipay_pcredit"}[i], order.params.get("payType"));
            // Only the WeChat order carries integer cents (499). Both Alipay types send the price
            // as written.
            assertEquals(i == 0 ? "499" : "4.99", order.params.get("amount"));
            assertFalse(order.isPaid());
            assertFalse(IFProcessingOrderManager.getInstance().containsOrderId(order.id));
        }
        // A failed sign request fails the purchase.
        server.failNext("/garlavel/paysign", 502, 1);
        // The 502 fails signing before an order exists, so the order count stays 3 while Unity
        // hears a fourth negative.
        InAppBillingManager.instance().purchaseInApp("coins_small");
        ShadowDialog.getLatestDialog().findViewById(R.id.pay_btn).performClick();
        AppState.waitFor(() -> unity().size() == 4);
        assertNull(content.findViewById(R.id.progressBar));
        assertEquals("HandleIABNegative {\"type\":\"void\"}", unity().get(3));
        assertEquals(3, server.orders().size());
    }

    /** A WeChat the opensdk accepts: package com.tencent.mm signed with the certificate the SDK checks. */
    private void installWeChat() throws Exception {
        byte[] sdk = WXAPIFactory.class.getClassLoader()
                .getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes();
        // ISO-8859-1 maps each byte to exactly one char, so hex text inside the class file
        // survives as a searchable string. The first match becomes the installed package's
        // signature.
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(sdk, StandardCharsets.ISO_8859_1));
        assertTrue(cert.find());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.signatures = new Signature[]{new Signature(cert.group())};
        shadowOf(game.getPackageManager()).installPackage(wx);
    }

    /** Buys coins_small with WeChat and waits until the order has gone to WeChat. */
    private GameServer.Order buyWithWeChat(GameServer server) throws Exception {
        int before = server.orders().size();
        InAppBillingManager.instance().purchaseInApp("coins_small");
        ShadowDialog.getLatestDialog().findViewById(R.id.pay_btn).performClick();
        // The indicator disappears when the sign request has returned. orders().get(before) is
        // then the order this purchase made.
        AppState.waitFor(() -> game.findViewById(R.id.progressBar) == null);
        return server.orders().get(before);
    }

    /** WeChat answers the pay request by starting the app's WXPayEntryActivity. */
    private WXPayEntryActivity weChatAnswers(int errCode) {
        // Builds the reply from the opensdk's own classes: errCode goes into a Bundle together
        // with the token key, and the target is the app's WXPayEntryActivity. send() starts that
        // activity, and the started intent is replayed through Robolectric to create it.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void weChatsAnswerReachesUnityThroughThePayEntryActivity() throws Exception {
        GameServer server = GameServer.start();
        server.reset();
        installWeChat();
        billing();
        buyWithWeChat(server);
        // A cancelled payment finishes the entry activity and reaches Unity as one negative
        // message.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL).isFinishing());
        assertEquals("[HandleIABNegative {\"type\":\"void\"}]", unity().toString());

        GameServer.Order order = buyWithWeChat(server);
        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        // ERR_OK becomes a positive message naming the product, and the order leaves the
        // processing list.
        assertEquals("HandleIABPositive {\"type\":\"message\",\"msg\":\"coins_small\",\"freeRestore\":\"no\"}", unity().get(1));
        assertFalse(IFProcessingOrderManager.getInstance().containsOrderId(order.id));
    }

    @Test
    public void returningFromWeChatAsksTheServer() throws Exception {
        GameServer server = GameServer.start();
        server.reset();
        installWeChat();
        billing();
        buyWithWeChat(server);
        // Returning to the game makes the app query the server's ordercl path. The order is unpaid
        // there, so Unity hears a negative.
        controller.pause().resume();
        AppState.waitFor(() -> unity().size() == 1);
        assertEquals("HandleIABNegative {\"type\":\"void\"}", unity().get(0));
        assertTrue(server.requests().get(server.requests().size() - 1).path.endsWith("/ordercl"));

        GameServer.Order order = buyWithWeChat(server);
        // Marking the order paid on the server makes the next resume report success: a positive
        // message and the toast.
        assertTrue(server.markPaid(order.id));
        controller.pause().resume();
        AppState.waitFor(() -> unity().size() == 2);
        assertEquals("HandleIABPositive {\"type\":\"message\",\"msg\":\"coins_small\",\"freeRestore\":\"no\"}", unity().get(1));
        assertEquals("购买成功!", ShadowToast.getTextOfLatestToast());
        // Idling afterwards must not bring a second positive for the same order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, unity().size());
    }
}

/*
 * Plays Unity's account and cloud-save calls against auth and storage agents whose state outlives
 * AppState.reset within the process. setUp signs out, clears the stored coins and starts the game
 * activity. received() pumps the main looper, reduces each Unity message to its method plus the
 * JSON msg field, and clears the log. Each test therefore sees only the messages sent since its
 * last call. The tests cover an auto-created user across restarts, a user bound to a social
 * account with archive 2, the three setStorage choices, bind and logout, deleteAllData in three
 * states, and the debug login.
 */
package com.garlavel.libmediation;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.AppState;
import com.unity3d.player.UnityPlayer;
import com.zenratra.auth.YFAuthAgent;
import com.zenratra.auth.l.AuthUserCallBack;
import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFAutoUser;
import com.zenratra.storage.YFStorageAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Unity's account and cloud save calls on GarlaVelSDK, answered as Handle* messages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Read again on every startGame, so after a reset it holds whatever GarlaVelSDK.instance()
     * returns then.
     */
    private GarlaVelSDK sdk;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // The stand-ins keep their state in the process: a new device, signed out, nothing stored.
        YFAuthAgent.signOut();
        YFStorageAgent.openCloudArchive(false);
        YFStorageAgent.set("coins", null);
        startGame();
    }

    /** The game activity starts as the app starts it; Unity names its receiver and sets up billing. */
    private void startGame() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        activity.SetU3DGameObjectName("GameManager");
        InAppBillingManager.instance().unitySetupBilling(activity, "");
        sdk = GarlaVelSDK.instance();
        // Discards what startup sent, so a test's first received() holds only messages from its
        // own calls.
        received();
    }

    /** What Unity received since the last call, each as "method msg". */
    private static List<String> received() {
        // SDK callbacks posted to the main thread reach UnityPlayer only once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getReceivedMessages()) {
            String msg = m.message;
            try {
                // A JSON message is reduced to its msg field, and a plain string is kept as it is.
                // For example, a login message whose msg is the user id becomes
                // "HandleLoginSuccess <id>". An empty msg leaves the method name alone, as in
                // "HandleStorageSuccess".
                msg = msg.startsWith("{") ? new JSONObject(msg).optString("msg") : msg;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            out.add(msg.isEmpty() ? m.method : m.method + " " + msg);
        }
        UnityPlayer.clearReceivedMessages();
        return out;
    }

    @Test
    public void newDeviceGetsAUserThatLogsInAgainOnTheNextStart() throws Exception {
        // On a fresh device, login creates a user, reports its id and then storage success.
        sdk.login();
        List<String> got = received();
        String id = sdk.getYiFanBid();
        assertEquals(asList("HandleLoginSuccess " + id, "HandleStorageSuccess"), got);
        assertFalse(id.isEmpty());
        // The archive id is the user id with the archive number appended, which is 0 for an
        // unbound user.
        assertEquals(id + "0", sdk.getArchiveId());
        assertFalse(sdk.isSocialAccount());

        AppState.reset();
        // The agent state survived the reset, so the second start logs the same id in again.
        startGame();
        sdk.login();
        assertEquals(asList("HandleLoginSuccess " + id, "HandleStorageSuccess"), received());
    }

    @Test
    public void boundAccountSyncsAndUnityKeepsLocalTakesRemoteOrEmpties() {
        // A user bound to a social account (with archive 2) on an earlier start.
        YFAuthAgent.createUserid(YFAuthAgent.getYFDid(), "cn", new Bind());
        received();

        sdk.login();
        String id = sdk.getYiFanBid();
        // For archive 2, the login message carries the id with "-2", while getArchiveId appends
        // "2" with no dash.
        assertEquals(asList("HandleLoginSuccess " + id + "-2", "HandleStorageSuccess"), received());
        assertTrue(sdk.isSocialAccount());
        assertEquals(id + "2", sdk.getArchiveId());

        sdk.openCloudArchive();
        // The pairs are read together. Choice 0 keeps the local "9", choice 1 takes the remote
        // "5", and choice 100 empties the value.
        String[] kept = {"9", "5", ""};
        int[] picks = {0, 1, 100};
        for (int i = 0; i < picks.length; i++) {
            // Saves "5" to the cloud, then changes the local copy to "9". Because the two copies
            // differ, the next login sends HandleStorageUpdate instead of HandleStorageSuccess.
            sdk.setData("coins", "5");
            sdk.saveData();
            sdk.setData("coins", "9");
            sdk.login();
            assertEquals(asList("HandleSaveSuccess", "HandleLoginSuccess " + id + "-2", "HandleStorageUpdate"), received());
            assertEquals("9", sdk.getData("coins"));
            assertEquals("5", sdk.getRemoteData("coins"));

            // The choice answers the update. Whichever choice is made, the remote copy reads empty
            // afterwards.
            sdk.setStorage(picks[i]);
            assertEquals(asList("HandleStorageSaveSuccess"), received());
            assertEquals(kept[i], sdk.getData("coins"));
            assertEquals("", sdk.getRemoteData("coins"));
        }
    }

    /** Binds "s1" with archive 2 to the user just created. */
    private static class Bind implements AuthUserCallBack {
        @Override
        public void onSuccess(YFAutoUser user) {
            // Binds only a user that has no social account yet. This same object is passed on to
            // registWithSocial, so if it reports back with the bound user, this check makes it do
            // nothing.
            if (user.getSaccount() == null) {
                YFAuthAgent.registWithSocial(YFAuthAgent.getYFDid(), user.getUserid(), 2, null, SType.OTHERS, "s1", "cn", this);
            }
        }

        @Override
        public void onFailed(int code, String msg) {
            // Any failure from the agent fails the test at once.
            throw new AssertionError(msg);
        }
    }

    @Test
    public void bindWithAndWithoutAUserAndLogout() {
        sdk.login();
        received();
        String id = sdk.getYiFanBid();
        // Binding while signed in reports the same id as bound, and no channel user id is set.
        sdk.bindChannelAccount();
        assertEquals(asList("HandleLoginSuccess " + id, "HandleBindingSuccess " + id, "HandleStorageSuccess"), received());
        assertEquals("", sdk.getChannelUserId());

        // Logout clears both the user id and the archive id.
        sdk.logoutChannelAccount();
        assertEquals(asList("HandleLogoutSuccess"), received());
        assertEquals("", sdk.getYiFanBid());
        assertEquals("", sdk.getArchiveId());

        // Binding while signed out first logs in a new user and then binds that user.
        sdk.bindChannelAccount();
        List<String> got = received();
        String other = sdk.getYiFanBid();
        assertNotEquals(id, other);
        assertEquals(asList("HandleLoginSuccess " + other, "HandleBindingSuccess " + other, "HandleStorageSuccess"), got);
    }

    @Test
    public void deleteAllDataWithoutAUserWithOneAndWithNoCloudArchive() {
        IFAccountManager account = IFAccountManager.getInstance();
        // With no user at all, deleteAllData still reports success and empties the local data.
        sdk.setData("coins", "5");
        account.deleteAllData();
        assertEquals(asList("HandleDeleteDataResult success", "HandleStorageSaveSuccess"), received());
        assertEquals("", sdk.getData("coins"));

        // 734: the user has no cloud archive yet; done all the same, and the user stays signed in.
        sdk.login();
        sdk.setData("coins", "5");
        received();
        account.deleteAllData();
        assertEquals(asList("HandleDeleteDataResult success", "HandleStorageSaveSuccess"), received());
        assertEquals("", sdk.getData("coins"));
        sdk.bindChannelAccount();
        assertTrue(received().contains("HandleBindingSuccess " + sdk.getYiFanBid()));

        // The cloud archive is destroyed and the user signed out: nothing acts on that user any more,
        // and a bind makes a new one.
        String deleted = sdk.getYiFanBid();
        sdk.setData("coins", "5");
        // The save creates the user's cloud archive, so this deletion is the case that destroys
        // the archive and signs the user out.
        sdk.saveData();
        received();
        account.deleteAllData();
        assertEquals(asList("HandleDeleteDataResult success", "HandleStorageSaveSuccess"), received());
        assertEquals("", sdk.getData("coins"));
        assertEquals("", sdk.getYiFanBid());
        sdk.bindChannelAccount();
        assertNotEquals(deleted, sdk.getYiFanBid());
        assertTrue(received().contains("HandleBindingSuccess " + sdk.getYiFanBid()));
    }

    @Test
    public void debugLoginAndPullDataFailures() {
        IFAccountManager account = IFAccountManager.getInstance();
        account.pullData();
        // With no user, these two calls together yield a single HandleStorageFailed.
        account.DebugLoginAccount("nobody", 0);
        assertEquals(asList("HandleStorageFailed"), received());

        sdk.login();
        received();
        String id = sdk.getYiFanBid();
        account.pullData();
        // As the signed-in user with archive 3, the same pair yields a save success and then a
        // storage success.
        account.DebugLoginAccount(id, 3);
        assertEquals(asList("HandleSaveSuccess", "HandleStorageSuccess"), received());

        // An open cloud archive saves only for a signed-in user.
        sdk.openCloudArchive();
        sdk.logoutChannelAccount();
        // The failure carries "not signed in" as its msg.
        sdk.commitdata();
        assertEquals(asList("HandleLogoutSuccess", "HandleSaveFailed not signed in"), received());
    }
}

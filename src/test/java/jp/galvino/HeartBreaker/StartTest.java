/*
 * Checks what starting the activity sets up: each bridge's static instance and the account bridge.
 * It also checks how Google account names are joined, that a bridge stops sending to Unity after
 * notUnity, and that Back does not finish the activity.
 */
package jp.galvino.HeartBreaker;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import jp.galvino.billing.BillingUnityInterface;
import jp.galvino.cloud.CloudInterface;
import jp.galvino.game.GameServiceInterface;
import jp.galvino.lib.AccountInterface;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startSetsUpEveryBridgeAndIgnoresBack() {
		// Statics outlive a test: clear them so that only this start can set them.
		BillingUnityInterface.currentInstance = null;
		CloudInterface.currentInstance = null;
		GameServiceInterface.currentInstance = null;
		AccountInterface.init(null);
		HeartBreaker_Activity activity = UnityHost.start().get();
		assertNotNull(BillingUnityInterface.currentInstance);
		assertNotNull(CloudInterface.currentInstance);
		assertNotNull(GameServiceInterface.currentInstance);
		// No accounts are seeded, so the joined list is empty.
		assertEquals("", AccountInterface.getAccount());
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void getAccountJoinsGoogleAccounts() {
		UnityHost.start();
		// Accounts are read at each call, so the ones added after the start still appear below.
		assertEquals("", AccountInterface.getAccount());
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(manager).addAccount(new Account("one@example.com", "com.google"));
		// Other account types are skipped, and the Google names are joined with a comma in the
		// order they were added.
		shadowOf(manager).addAccount(new Account("other@example.com", "com.example"));
		shadowOf(manager).addAccount(new Account("two@example.com", "com.google"));
		assertEquals("one@example.com,two@example.com", AccountInterface.getAccount());
	}

	@Test
	public void messagesReachUnityUntilNotUnity() {
		UnityHost.start();
		CloudInterface.currentInstance.setNameUnity("CloudObject", false, "Unity");
		CloudInterface.currentInstance.save(1, new byte[] { 1 });
		assertEquals("[CloudObject.NativeBillingCallResult onStateLoaded:0,true]", UnityHost.messages().toString());

		BillingUnityInterface billing = BillingUnityInterface.currentInstance;
		billing.setSenderUnityName("BillingObject", false, "Unity");
		billing.notUnity();
		billing.startSetup("NOT_A_PUBLIC_KEY");
		// After notUnity the setup sends nothing, so only the earlier cloud reply is listed.
		assertEquals(1, UnityHost.messages().size());
	}
}

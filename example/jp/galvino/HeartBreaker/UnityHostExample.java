/*
 * Drives the app the way the Unity side would: it seeds two Google accounts and the billing
 * service, starts HeartBreaker_Activity through UnityHost, then calls the billing, cloud and games
 * bridges that the start leaves in their static currentInstance fields. Each bridge is first given
 * the name of its receiving object so that its replies can be sent. Replies collect in UnityHost's
 * message list, which only grows, and print shows just those added since its last call.
 */
package jp.galvino.HeartBreaker;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.galvino.billing.BillingUnityInterface;
import jp.galvino.cloud.CloudInterface;
import jp.galvino.game.GameServiceInterface;
import jp.galvino.lib.AccountInterface;

/**
 * The start: does Unity's part. Unity launches HeartBreaker_Activity, and the game's scripts
 * call the bridges; every message that would reach the game is printed as it comes.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		// The device: two Google accounts, and the Play Store's billing service.
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(new Account("player@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("family@example.com", "com.google"));
		UnityHost.registerBillingService();

		HeartBreaker_Activity activity = UnityHost.start().get();
		System.out.println("getAccount() = " + AccountInterface.getAccount());

		BillingUnityInterface billing = BillingUnityInterface.currentInstance;
		billing.setSenderUnityName("BillingManager", false, "Unity");
		billing.setupResponse("SUPPORT_NOT", "SUPPORT_OK", "FAILED_INVENTORY", "SUCCESS_INVENTORY", "END_INVENTORY",
				"PURCHASE_FAILED", "PURCHASE_SUCCESS", "PURCHASE_USER_CANCELED", "PURCHASE_ALREADY_OWNED",
				"ASYNC_OPERATION_FAILED");
		billing.addItemType("heart_pack", true);
		// The key does not parse, so no purchase can verify against it.
		billing.startSetup("NOT-A-PUBLIC-KEY");
		print();
		billing.purchase("heart_pack");
		// The player backs out of the buy screen.
		activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		print();

		CloudInterface cloud = CloudInterface.currentInstance;
		cloud.setNameUnity("CloudManager", false, "Unity");
		// Prints true only for the first start; a second onStart while connected returns false.
		System.out.println("cloud.onStart() = " + cloud.onStart());
		cloud.save(0, "level=3".getBytes());
		cloud.load(0);
		print();
		System.out.println("cloud.getData() = " + new String(cloud.getData()));

		GameServiceInterface games = GameServiceInterface.currentInstance;
		games.signIn();
		games.submitScore("high_score", 1200);
		games.unlockAchievement("first_heart");
		games.getLeaderboardIntent("high_score");
		print();
		System.out.println("games.isSignedIn() = " + games.isSignedIn()
				+ ", leaderboard screen: " + shadowOf(activity).getNextStartedActivityForResult().intent.getExtras());
	}

	/**
	 * How many messages have been printed so far; the list only grows, so this index marks where
	 * the next print begins.
	 */
	private int _printed;

	private void print() {
		List<String> lines = UnityHost.messages();
		for (; _printed < lines.size(); _printed++)
			System.out.println("UnitySendMessage " + lines.get(_printed));
	}
}

/*
 * Exercises the billing bridge against the billing service that UnityHost can register, checking
 * the exact replies sent to the object named Shop. Each expected reply is an outcome's short name
 * from the @Before mapping, a colon, and the SKU for purchase replies. UnityHost.messages() keeps
 * every reply since the start, which is why assertMessages still lists the setup replies after
 * earlier calls to it.
 */
package jp.galvino.HeartBreaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.galvino.billing.BillingUnityInterface;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	// Not a key that parses, so no signature verifies.
	static final String PUBLIC_KEY = "NOT-A-PUBLIC-KEY";
	static final String SHOP = "Shop.NativeBillingCallResult ";

	HeartBreaker_Activity activity;
	BillingUnityInterface billing;

	@Before
	public void startActivity() {
		activity = UnityHost.start().get();
		billing = BillingUnityInterface.currentInstance;
		billing.setSenderUnityName("Shop", true, "Billing");
		billing.setupResponse("NOT", "OK", "INV_FAILED", "OWNED", "INV_END", "BUY_FAILED", "BOUGHT", "CANCELED",
				"ALREADY", "ASYNC_FAILED");
	}

	void assertMessages(String... expected) {
		String[] lines = new String[expected.length];
		for (int i = 0; i < expected.length; i++)
			lines[i] = SHOP + expected[i];
		assertEquals(Arrays.asList(lines), UnityHost.messages());
	}

	int launchedRequestCode() {
		return shadowOf(activity).getLastIntentSenderRequest().requestCode;
	}

	@Test
	public void setupWithServiceSendsSupportOkThenEndOfInventory() {
		UnityHost.registerBillingService();
		billing.startSetup(PUBLIC_KEY);
		assertMessages("OK:", "INV_END:");
	}

	@Test
	public void setupWithoutServiceSendsNotSupportedAndRefusesPurchases() {
		// No service is registered, so setup reports NOT and the purchase is then refused before
		// any buy screen, with no SKU in its reply.
		billing.startSetup(PUBLIC_KEY);
		UnityHost.messages();
		billing.purchase("gem");
		assertMessages("NOT:", "ASYNC_FAILED:");
	}

	@Test
	public void ownedItemWithoutValidSignatureFailsInventory() {
		UnityHost.registerBillingService().own("gem");
		billing.startSetup(PUBLIC_KEY);
		assertMessages("OK:", "INV_FAILED:");
	}

	@Test
	public void cancelledOrUnverifiedPurchaseIsReported() {
		UnityHost.registerBillingService();
		billing.startSetup(PUBLIC_KEY);
		UnityHost.messages();

		billing.purchase("gem");
		activity.onActivityResult(launchedRequestCode(), Activity.RESULT_CANCELED, null);

		billing.purchase("coin");
		// The result claims success, but its signature cannot verify against PUBLIC_KEY, so the
		// coin purchase is reported as a failed buy.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coin\",\"purchaseToken\":\"token\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		activity.onActivityResult(launchedRequestCode(), Activity.RESULT_OK, result);
		assertMessages("OK:", "INV_END:", "CANCELED:gem", "BUY_FAILED:coin");
	}

	@Test
	public void alreadyOwnedEndsTheFlowButAPendingOneRefusesAnother() {
		InAppBillingService service = UnityHost.registerBillingService();
		billing.startSetup(PUBLIC_KEY);
		UnityHost.messages();
		// Owned only after setup, so the inventory read at setup is still empty and ends normally.
		service.own("gem");

		billing.purchase("gem");
		// This buy screen opens, so the refused gem purchase left no flow pending; the third call,
		// made while coin's flow waits, is refused.
		billing.purchase("coin");
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		billing.purchase("gem");
		assertMessages("OK:", "INV_END:", "ALREADY:gem", "ASYNC_FAILED:");
	}

	@Test
	public void afterDisposeResultsGoToTheSuperclass() {
		UnityHost.registerBillingService();
		billing.startSetup(PUBLIC_KEY);
		UnityHost.messages();
		billing.purchase("gem");
		int requestCode = launchedRequestCode();
		billing.dispose();
		// After dispose the bridge no longer claims the result, and passing it on to the activity
		// adds no reply.
		assertFalse(billing.handleActivityResult(requestCode, Activity.RESULT_CANCELED, null));
		activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		assertMessages("OK:", "INV_END:");
	}
}

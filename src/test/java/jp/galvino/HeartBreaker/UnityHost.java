package jp.galvino.HeartBreaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's and the device's part for the tests: starts HeartBreaker_Activity as Unity does,
 * and reads what reached UnitySendMessage.
 */
public class UnityHost {

	/**
	 * Registers the billing stand-in as the service that IabHelper's bind intent reaches.
	 */
	public static InAppBillingService registerBillingService() {
		InAppBillingService service = new InAppBillingService(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), service);
		return service;
	}

	public static ActivityController<HeartBreaker_Activity> start() {
		return Robolectric.buildActivity(HeartBreaker_Activity.class).setup();
	}

	/**
	 * Runs what is posted to the main thread, then returns every "object.method message" line
	 * that reached UnitySendMessage so far.
	 */
	public static List<String> messages() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			lines.add(item.msg);
		return lines;
	}
}

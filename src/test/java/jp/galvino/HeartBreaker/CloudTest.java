/*
 * Checks the cloud bridge's replies to the object named Cloud: connecting, resolving a failed
 * connection, and saving, loading and handling conflicts by state key. loaded loads a key and
 * returns what getData then hands over. Replies are read from UnityHost's cumulative list.
 */
package jp.galvino.HeartBreaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.galvino.cloud.CloudInterface;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	static final String CLOUD = "Cloud.NativeBillingCallResult ";

	HeartBreaker_Activity activity;
	CloudInterface cloud;

	@Before
	public void startActivity() {
		activity = UnityHost.start().get();
		cloud = CloudInterface.currentInstance;
		cloud.setNameUnity("Cloud", false, "Unity");
	}

	byte[] loaded(int stateKey) {
		cloud.load(stateKey);
		UnityHost.messages();
		return cloud.getData();
	}

	@Test
	public void connectOnceAndReportDisconnection() {
		assertTrue(cloud.onStart());
		UnityHost.messages();
		assertTrue(cloud.isConnected());
		// Returns false while already connected, and sends no second onConnected.
		assertFalse(cloud.onStart());
		assertTrue(cloud.onStop());
		cloud.onDisconnected();
		assertEquals(Arrays.asList(CLOUD + "onConnected:true", CLOUD + "onDisconnected:true"), UnityHost.messages());
	}

	@Test
	public void failedConnectionStartsItsResolution() {
		PendingIntent signIn = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
		cloud.onConnectionFailed(new ConnectionResult(4, signIn));
		assertEquals(cloud.FAILED_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// Cancelling the resolution screen ends the attempt and sends loginCansel.
		activity.onActivityResult(cloud.FAILED_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertFalse(cloud.isConnecting());

		cloud.onConnectionFailed(new ConnectionResult(4, signIn));
		activity.onActivityResult(cloud.FAILED_REQUEST_CODE, Activity.RESULT_OK, null);
		// A failure with no resolution is only reported, as onConnected:false.
		cloud.onConnectionFailed(new ConnectionResult(7, null));
		assertEquals(Arrays.asList(CLOUD + "loginCansel:", CLOUD + "onConnected:true", CLOUD + "onConnected:false"),
				UnityHost.messages());
	}

	@Test
	public void saveThenLoadHandsTheDataOverOnce() {
		cloud.save(1, new byte[] { 1, 2 });
		assertEquals(Arrays.asList(CLOUD + "onStateLoaded:0,true"), UnityHost.messages());
		// Clears whatever the save may have left, so the null check below shows the load's data is
		// handed over only once.
		cloud.getData();
		assertArrayEquals(new byte[] { 1, 2 }, loaded(1));
		assertNull(cloud.getData());
		// Nothing was saved under key 3, so the load gives no data and its reply reports failure.
		assertNull(loaded(3));
		assertEquals(CLOUD + "onStateLoaded:2002,false", UnityHost.messages().get(2));
	}

	@Test
	public void conflictKeepsTheServerCopyInItsOwnKey() {
		cloud.save(0, new byte[] { 0 });
		cloud.save(2, new byte[] { 2 });
		UnityHost.messages();
		// The last array, not the local copy, becomes key 2's data, and key 0 is left as it was.
		cloud.onStateConflict(2, "version", new byte[] { 2 }, new byte[] { 9 });
		assertArrayEquals(new byte[] { 9 }, loaded(2));
		assertArrayEquals(new byte[] { 0 }, loaded(0));
	}
}

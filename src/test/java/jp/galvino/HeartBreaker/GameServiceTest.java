/*
 * Checks the games bridge and GameHelper. The bridge signs in when the activity starts and can
 * sign out and back in, and its screens carry the scores and achievements it was given. GameHelper
 * starts a failed connection's resolution only when the user asks to sign in.
 */
package jp.galvino.HeartBreaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.galvino.game.GameHelper;
import jp.galvino.game.GameServiceInterface;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {

	@Test
	public void signedInOnStartThenOutAndInAgain() {
		UnityHost.start();
		GameServiceInterface games = GameServiceInterface.currentInstance;
		assertTrue(games.isSignedIn());
		games.signOut();
		UnityHost.messages();
		assertFalse(games.isSignedIn());
		games.signIn();
		UnityHost.messages();
		assertTrue(games.isSignedIn());
	}

	@Test
	public void screensShowScoresAndAchievements() {
		ShadowActivity activity = shadowOf(UnityHost.start().get());
		GameServiceInterface games = GameServiceInterface.currentInstance;
		games.submitScore("board", 10);
		// A lower score does not replace the higher one: the leaderboard screens below still show
		// 10.
		games.submitScore("board", 5);
		games.unlockAchievement("first");
		games.getLeaderboardIntent("board");
		games.getAllLeaderboardsIntent();
		games.getAchievementsIntent();
		UnityHost.messages();

		// The screens come back newest first.
		ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
		// Each screen has its own request code: leaderboard 3001, all leaderboards 3002,
		// achievements 3003.
		assertEquals(3003, screen.requestCode);
		assertEquals("[first]", screen.intent.getStringArrayListExtra("unlocked").toString());
		screen = activity.getNextStartedActivityForResult();
		assertEquals(3002, screen.requestCode);
		assertEquals(10, screen.intent.getLongExtra("board", 0));
		screen = activity.getNextStartedActivityForResult();
		assertEquals(3001, screen.requestCode);
		assertEquals(10, screen.intent.getLongExtra("score", 0));
	}

	@Test
	public void userSignInStartsTheResolutionOfAFailedConnection() {
		Activity activity = UnityHost.start().get();
		final List<String> outcomes = new ArrayList<String>();
		GameHelper helper = new GameHelper(activity);
		helper.setup(new GameHelper.GameHelperListener() {
			public void onSignInFailed() { outcomes.add("failed"); }
			public void onSignInSucceeded() { outcomes.add("succeeded"); }
		}, GameHelper.CLIENT_GAMES);
		PendingIntent signIn = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);

		// The failure is only stored and reported; no screen opens until beginUserInitiatedSignIn.
		helper.onConnectionFailed(new ConnectionResult(4, signIn));
		helper.beginUserInitiatedSignIn();
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		// Cancelling clears the stored failure and reports a failed sign-in.
		helper.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		assertFalse(helper.isSignedIn());

		helper.onConnectionFailed(new ConnectionResult(4, signIn));
		helper.beginUserInitiatedSignIn();
		// The first request code is reused because GameHelper tags every resolution with
		// RC_RESOLVE; an OK result connects, and the connection reports success.
		helper.onActivityResult(requestCode, Activity.RESULT_OK, null);
		assertTrue(helper.isSignedIn());
		// Three failures, namely the first stored failure, the cancel and the second stored
		// failure, then the success of the connect.
		assertEquals("[failed, failed, failed, succeeded]", outcomes.toString());
	}
}

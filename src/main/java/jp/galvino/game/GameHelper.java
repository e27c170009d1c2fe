/*
 * Owns one games client made in setup and connected in onStart, with the client's callbacks coming
 * back to this object. A success reports to the listener and drops any stored failure. A failure
 * is stored and reported. onActivityResult handles the outcome of the resolution screen: OK
 * connects again, and anything else reports another failure.
 */
package jp.galvino.game;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;

/**
 * Signs the player in to the games client and tells the listener of each outcome. A failed
 * connection that has a resolution is kept, and the next user-initiated sign-in starts it.
 */
public class GameHelper
		implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	/**
	 * The bit tested in setup; without it no client is made, yet onStart, isSignedIn and the
	 * sign-in calls all need one.
	 */
	public static final int CLIENT_GAMES = 0x01;

	/**
	 * Tags the resolution screen of a failed connection.
	 */
	static final int RC_RESOLVE = 9001;

	private Activity _activity;
	private GameHelperListener _listener;
	private GamesClient _games_client;
	/**
	 * Cleared by a success, by any resolution result, and when its resolution can no longer be
	 * sent.
	 */
	private ConnectionResult _connection_result;

	public GameHelper(Activity activity) {
		_activity = activity;
	}

	public void setup(GameHelperListener listener, int clients) {
		_listener = listener;
		if ((clients & CLIENT_GAMES) != 0)
			_games_client = new GamesClient.Builder(_activity, this, this).create();
	}

	public GamesClient getGamesClient() { return _games_client; }

	public void onStart(Activity activity) {
		_activity = activity;
		_games_client.connect();
	}

	public void onStop() { _games_client.disconnect(); }

	public boolean isSignedIn() { return _games_client.isConnected(); }

	public void beginUserInitiatedSignIn() {
		if (_connection_result != null && _connection_result.hasResolution()) {
			try {
				_connection_result.startResolutionForResult(_activity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				// The resolution is gone; try to connect again.
				_connection_result = null;
			}
		}
		_games_client.connect();
	}

	public void onActivityResult(int request, int response, Intent data) {
		// Only results tagged RC_RESOLVE are handled, so an activity can forward every result
		// here.
		if (request != RC_RESOLVE)
			return;
		// Cleared whatever the result, so the next user sign-in connects directly unless a new
		// failure arrives.
		_connection_result = null;
		if (response == Activity.RESULT_OK)
			_games_client.connect();
		else
			_listener.onSignInFailed();
	}

	public void signOut() {
		_games_client.signOut();
		_games_client.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		_connection_result = null;
		_listener.onSignInSucceeded();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		_connection_result = result;
		_listener.onSignInFailed();
	}
}

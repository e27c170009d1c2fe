/*
 * Stand-in for Google Play services' games client. The games server and its sign-in are not
 * rebuilt: connecting always succeeds, each board's best score and the unlocked achievements are
 * kept in memory, and the screens' intents carry what those screens would show.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GamesClient {

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks _callbacks;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			_callbacks = callbacks;
		}

		public GamesClient create() {
			return new GamesClient(_callbacks);
		}
	}

	private final GooglePlayServicesClient.ConnectionCallbacks _callbacks;
	private final HashMap<String, Long> _bestScores = new HashMap<String, Long>();
	private final ArrayList<String> _unlocked = new ArrayList<String>();
	private boolean _isConnected;

	private GamesClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		_callbacks = callbacks;
	}

	public void connect() {
		_isConnected = true;
		// onConnected runs at once, before connect() returns, where the real client calls back
		// later, asynchronously.
		_callbacks.onConnected(new Bundle());
	}

	public void disconnect() {
		_isConnected = false;
	}

	public boolean isConnected() {
		return _isConnected;
	}

	public void signOut() {
		_isConnected = false;
	}

	public void submitScore(String leaderboardId, long score) {
		Long best = _bestScores.get(leaderboardId);
		// Only a higher score replaces the best, so lower-is-better boards and per-time-span bests
		// are not kept as the real server keeps them.
		if (best == null || score > best) {
			_bestScores.put(leaderboardId, score);
		}
	}

	public void unlockAchievement(String id) {
		if (!_unlocked.contains(id)) {
			_unlocked.add(id);
		}
	}

	public Intent getLeaderboardIntent(String leaderboardId) {
		Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD");
		intent.putExtra("leaderboardId", leaderboardId);
		if (_bestScores.containsKey(leaderboardId)) {
			intent.putExtra("score", _bestScores.get(leaderboardId).longValue());
		}
		return intent;
	}

	public Intent getAllLeaderboardsIntent() {
		Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		for (Map.Entry<String, Long> board : _bestScores.entrySet()) {
			intent.putExtra(board.getKey(), board.getValue().longValue());
		}
		return intent;
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").putStringArrayListExtra("unlocked", _unlocked);
	}
}

/*
 * Stand-in for Google Play services' cloud save client. The cloud save server and its sign-in
 * are not rebuilt: connecting always succeeds, and the states are kept in memory.
 */
package com.google.android.gms.appstate;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class AppStateClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_INTERNAL_ERROR = 1;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_NETWORK_ERROR_STALE_DATA = 3;
	public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
	public static final int STATUS_WRITE_SIZE_EXCEEDED = 2001;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;
	public static final int STATUS_STATE_KEY_LIMIT_EXCEEDED = 2003;

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks _callbacks;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			_callbacks = callbacks;
		}

		/**
		 * The scopes are ignored.
		 */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public AppStateClient create() {
			return new AppStateClient(_callbacks);
		}
	}

	private final GooglePlayServicesClient.ConnectionCallbacks _callbacks;
	private final Map<Integer, byte[]> _states = new HashMap<Integer, byte[]>();

	private AppStateClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		_callbacks = callbacks;
	}

	public void connect() {
		// onConnected runs at once, before connect() returns, where the real client calls back
		// later, asynchronously.
		_callbacks.onConnected(new Bundle());
	}

	public void disconnect() {
	}

	public void loadState(OnStateLoadedListener listener, int stateKey) {
		byte[] data = _states.get(stateKey);
		listener.onStateLoaded(data == null ? STATUS_STATE_KEY_NOT_FOUND : STATUS_OK, stateKey, data);
	}

	public void updateStateImmediate(OnStateLoadedListener listener, int stateKey, byte[] data) {
		_states.put(stateKey, data);
		listener.onStateLoaded(STATUS_OK, stateKey, data);
	}

	public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData) {
		// resolvedVersion is ignored, and nothing here ever calls onStateConflict.
		updateStateImmediate(listener, stateKey, resolvedData);
	}
}

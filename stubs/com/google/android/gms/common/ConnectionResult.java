/*
 * Stand-in for Google Play services' failed connection: an error code and, where the user can
 * mend it, the screen that does so.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	private final int _errorCode;
	private final PendingIntent _resolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		_errorCode = errorCode;
		_resolution = resolution;
	}

	public boolean hasResolution() {
		return _errorCode != 0 && _resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(_resolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}
}

package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' exception, with the one constructor that this project calls.
 */
public class UserRecoverableAuthException extends Exception {

	public UserRecoverableAuthException(String msg, Intent intent) {
		super(msg);
	}
}

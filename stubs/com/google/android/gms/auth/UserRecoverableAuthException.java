/*
 * Stand-in for Google Play services' exception, with the one constructor that this project calls.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {

	public UserRecoverableAuthException(String msg, Intent intent) {
		super(msg);
	}
}

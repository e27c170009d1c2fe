/*
 * An auth exception that passes the message and Intent to its superclass and adds a connection
 * status code, exposed through a getter.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
  private final int connectionStatusCode;

  GooglePlayServicesAvailabilityException(int connectionStatusCode, String msg, Intent intent)
  {
    super(msg, intent);
    this.connectionStatusCode = connectionStatusCode;
  }

  public int getConnectionStatusCode()
  {
    return this.connectionStatusCode;
  }
}

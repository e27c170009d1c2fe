/*
 * A checked exception carrying a public integer error code, set once by its constructor.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception
{
  public final int errorCode;

  public GooglePlayServicesNotAvailableException(int errorCode)
  {
    this.errorCode = errorCode;
  }
}

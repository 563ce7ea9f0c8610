/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of a failed connection of the
 * sign-in stand-in, which never fails.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}

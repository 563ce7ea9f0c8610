/*
 * Stand-in for a Google Play services API handle, as the sign-in stand-in hands it out.
 */
package com.google.android.gms.common.api;

public class Api<O> {
}

/*
 * Stand-in for Google Play services (an ad-id service that no registry here
 * serves): thrown when the services need the user to repair them.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}

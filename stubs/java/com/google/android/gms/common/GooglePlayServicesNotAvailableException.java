/*
 * Stand-in for Google Play services (an ad-id service that no registry here
 * serves): thrown when the services are missing.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}

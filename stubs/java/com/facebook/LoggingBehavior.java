/*
 * Stand-in for the Facebook SDK 3, an ad service that no registry here
 * serves: the kinds of logging it can be asked for.
 */
package com.facebook;

public enum LoggingBehavior {
	APP_EVENTS
}

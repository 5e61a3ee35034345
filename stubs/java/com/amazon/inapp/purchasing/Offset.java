/*
 * Stand-in for Amazon's in-app purchasing SDK (IAP v1), a billing service
 * whose jar no registry here serves: where purchase updates start.
 */
package com.amazon.inapp.purchasing;

public enum Offset {
	BEGINNING
}

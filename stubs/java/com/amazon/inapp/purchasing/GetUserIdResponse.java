/*
 * Stand-in for Amazon's in-app purchasing SDK (IAP v1), a billing service
 * whose jar no registry here serves: the answer to a user id request.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final GetUserIdRequestStatus mStatus;
	private final String mUserId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
		mStatus = status;
		mUserId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return mStatus;
	}

	public String getUserId() {
		return mUserId;
	}
}

// Stand-in for the Facebook SDK's FacebookRequestError: a Graph "error" object or a failed request.
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError(" + errorCode + ", " + errorType + ", " + errorMessage + ")";
	}
}

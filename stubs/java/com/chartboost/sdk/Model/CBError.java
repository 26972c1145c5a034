// Stand-in for the Chartboost SDK's CBError: the impression errors the Chartboost stand-in reports.
package com.chartboost.sdk.Model;

public final class CBError
{
	/**
	 * Only two of the SDK's many impression errors.
	 */
	public enum CBImpressionError { SESSION_NOT_STARTED, NO_AD_FOUND }

	private CBError() {}
}

// Stand-in for the Tapjoy SDK's TapjoyNotifier: answers a points balance request.
package com.tapjoy;

public interface TapjoyNotifier
{
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}

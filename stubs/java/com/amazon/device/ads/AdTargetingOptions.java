// Stand-in for the Amazon Mobile Ads SDK's AdTargetingOptions: an empty set of targeting options.
package com.amazon.device.ads;

public class AdTargetingOptions
{
}

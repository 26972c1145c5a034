// Stand-in for the native engine: receives RSUtilsAmazonAd's native callback and journals it.
package rsengine.standin;

import com.lanmenix.RSUtils.RSUtilsAmazonAd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RSUtilsAmazonAd.class)
public class ShadowRSUtilsAmazonAd {

    @Implementation
    protected static void nativeCallback(String event) {
        EngineJournal.record("RSUtilsAmazonAd.nativeCallback", event);
    }
}

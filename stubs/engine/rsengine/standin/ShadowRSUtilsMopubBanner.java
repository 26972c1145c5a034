// Stand-in for the native engine: receives RSUtilsMopubBanner's native callbacks and journals them.
package rsengine.standin;

import com.lanmenix.RSUtils.RSUtilsMopubBanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RSUtilsMopubBanner.class)
public class ShadowRSUtilsMopubBanner {

    @Implementation
    protected static void nativeCallback(String event) {
        EngineJournal.record("RSUtilsMopubBanner.nativeCallback", event);
    }

    @Implementation
    protected static void nativeBannerOnPresentAd() {
        EngineJournal.record("RSUtilsMopubBanner.nativeBannerOnPresentAd");
    }
}

// Stand-in for the native engine: receives RSUtilsMopubInterstitial's native callback and journals it.
package rsengine.standin;

import com.lanmenix.RSUtils.RSUtilsMopubInterstitial;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RSUtilsMopubInterstitial.class)
public class ShadowRSUtilsMopubInterstitial {

    @Implementation
    protected static void nativeCallback(String event) {
        EngineJournal.record("RSUtilsMopubInterstitial.nativeCallback", event);
    }
}

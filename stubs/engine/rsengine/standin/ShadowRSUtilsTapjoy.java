// Stand-in for the native engine: receives RSUtilsTapjoy's native callback and journals it.
package rsengine.standin;

import com.lanmenix.RSUtils.RSUtilsTapjoy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RSUtilsTapjoy.class)
public class ShadowRSUtilsTapjoy {

    @Implementation
    protected static void nativeCallback(String type, boolean success, int points) {
        EngineJournal.record("RSUtilsTapjoy.nativeCallback", type, success, points);
    }
}

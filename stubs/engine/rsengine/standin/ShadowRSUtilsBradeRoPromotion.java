// Stand-in for the native engine: receives RSUtilsBradeRoPromotion's native callback and journals it.
package rsengine.standin;

import com.lanmenix.RSUtils.RSUtilsBradeRoPromotion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RSUtilsBradeRoPromotion.class)
public class ShadowRSUtilsBradeRoPromotion {

    @Implementation
    protected static void nativeCallback(String event) {
        EngineJournal.record("RSUtilsBradeRoPromotion.nativeCallback", event);
    }
}

// Stand-in for the native engine: receives RSUtilsChartboost's native event callback and journals it.
package rsengine.standin;

import com.lanmenix.RSUtils.RSUtilsChartboost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RSUtilsChartboost.class)
public class ShadowRSUtilsChartboost {

    @Implementation
    public void onChartboostEvent(int eventId, String location, String error, int reward) {
        EngineJournal.record("RSUtilsChartboost.onChartboostEvent", eventId, location, error, reward);
    }
}

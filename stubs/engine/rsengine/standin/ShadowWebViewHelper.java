// Stand-in for the native engine: receives com.pellazo.WebViewHelper's native callbacks and journals them.
package rsengine.standin;

import com.pellazo.WebViewHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewHelper.class)
public class ShadowWebViewHelper {

    @Implementation
    public static void nativeOnCloseClick() {
        EngineJournal.record("WebViewHelper.nativeOnCloseClick");
    }

    @Implementation
    public static void nativeOnUrlLoad(String aUrl) {
        EngineJournal.record("WebViewHelper.nativeOnUrlLoad", aUrl);
    }
}

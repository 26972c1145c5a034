// Stand-in for the native engine: receives NativeInterface's native calls and journals them.
package rsengine.standin;

import android.app.Activity;
import android.content.Context;

import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.RSEngineInAppProductInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method here only appends its name and arguments to EngineJournal and returns, so no engine
 * work such as rendering or resource loading happens behind these calls.
 */
@Implements(NativeInterface.class)
public class ShadowNativeInterface {

    @Implementation
    public static void nativeInAppPurchaseResult(String productId, String purchaseId, String storeTranId, String receipt) {
        EngineJournal.record("nativeInAppPurchaseResult", productId, purchaseId, storeTranId, receipt);
    }

    @Implementation
    public static void nativeAvailableProductsFinished(RSEngineInAppProductInfo[] products, String[] invalidProducts) {
        EngineJournal.record("nativeAvailableProductsFinished", products, invalidProducts);
    }

    @Implementation
    public static void nativeAvailableProductsFailed(String productList, String errorString) {
        EngineJournal.record("nativeAvailableProductsFailed", productList, errorString);
    }

    @Implementation
    public static void nativeHttpRequestHandler(boolean success, String requestId, int responseCode, String headers, byte[] body, String errorMessage) {
        EngineJournal.record("nativeHttpRequestHandler", success, requestId, responseCode, headers, body, errorMessage);
    }

    @Implementation
    public static void nativeGameOnShareDoneResult(String network, String action, boolean posted, boolean cancelled, String postId) {
        EngineJournal.record("nativeGameOnShareDoneResult", network, action, posted, cancelled, postId);
    }

    @Implementation
    public static void nativePause() {
        EngineJournal.record("nativePause");
    }

    @Implementation
    public static void nativeResume() {
        EngineJournal.record("nativeResume");
    }

    @Implementation
    public static void nativeReceivedNotification(String messageId, String payload) {
        EngineJournal.record("nativeReceivedNotification", messageId, payload);
    }

    @Implementation
    public static void nativeDestroy(Activity a) {
        EngineJournal.record("nativeDestroy", a);
    }

    @Implementation
    public static void nativeTouch(int type, int x, int y, int finger, boolean hovering) {
        EngineJournal.record("nativeTouch", type, x, y, finger, hovering);
    }

    @Implementation
    public static void nativeCreate(Activity a, Context c, String pathToDataDir) {
        EngineJournal.record("nativeCreate", a, c, pathToDataDir);
    }

    @Implementation
    public static void nativeStart() {
        EngineJournal.record("nativeStart");
    }

    @Implementation
    public static void nativeStop() {
        EngineJournal.record("nativeStop");
    }

    @Implementation
    public static void nativeSaveInstanceState() {
        EngineJournal.record("nativeSaveInstanceState");
    }

    @Implementation
    public static void nativeKey(int key, boolean down) {
        EngineJournal.record("nativeKey", key, down);
    }

    @Implementation
    public static void nativeCharacter(char character) {
        EngineJournal.record("nativeCharacter", character);
    }

    @Implementation
    public static void nativeComposingText(String composingText) {
        EngineJournal.record("nativeComposingText", composingText);
    }

    @Implementation
    public static void nativeResize(int newX, int newY, int flags) {
        EngineJournal.record("nativeResize", newX, newY, flags);
    }

    @Implementation
    public static void nativeSetWindowVisibleDisplayFrame(int x, int y, int width, int height) {
        EngineJournal.record("nativeSetWindowVisibleDisplayFrame", x, y, width, height);
    }

    @Implementation
    public static void nativeOGLCreated() {
        EngineJournal.record("nativeOGLCreated");
    }

    @Implementation
    public static void nativeRender() {
        EngineJournal.record("nativeRender");
    }

    @Implementation
    public static void nativeAddResourceContainer(int slotId, String path, int slotStart, int slotEnd) {
        EngineJournal.record("nativeAddResourceContainer", slotId, path, slotStart, slotEnd);
    }

    @Implementation
    public static void nativeMessageBoxCallback(int buttonIndex, long callbackPtr) {
        EngineJournal.record("nativeMessageBoxCallback", buttonIndex, callbackPtr);
    }

    @Implementation
    public static void nativeGameCenterAuthCallback(boolean success, String playerId, String alias) {
        EngineJournal.record("nativeGameCenterAuthCallback", success, playerId, alias);
    }

    @Implementation
    public static void nativeGameCenterRankCallback(boolean success, String category, String playerId, long score, int rank) {
        EngineJournal.record("nativeGameCenterRankCallback", success, category, playerId, score, rank);
    }

    @Implementation
    protected static void nativeAccelerometerEvent(long timestamp, float x, float y, float z, boolean isDown) {
        EngineJournal.record("nativeAccelerometerEvent", timestamp, x, y, z, isDown);
    }

    @Implementation
    protected static void nativeSaveImageToMediaStoreResult(boolean result, String imageUrl, String taskId) {
        EngineJournal.record("nativeSaveImageToMediaStoreResult", result, imageUrl, taskId);
    }
}

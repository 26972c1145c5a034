/*
 * Exercises the opt-in prompt flow under Robolectric. It builds native and web prompts from JSON
 * and round-trips them through intents. It persists MutableOptInState to shared preferences, with
 * saves run on a background thread, and checks the state's listener and rejection-history rules.
 * It also checks the native dialog, which reads the pending prompt from the library's shared state
 * and records a refusal there. Within a test, what an earlier step writes to preferences is what a
 * later instance loads.
 */
package com.evsavio.android.optin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.evsavio.android.EvsaVio;
import com.evsavio.android.PCSingleton;
import com.evsavio.android.json.JsonUtils;
import com.evsavio.android.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OptInTest {
    /**
     * Native prompt properties used across the tests. The title holds the <applicationName>
     * placeholder the dialog fills in, and the message holds HTML markup. The message has two
     * background colours and the allow button one; no disallow colours are given, so that extra
     * stays absent.
     */
    private static final String PROPS = "{\"context\":\"spring\",\"title\":\"Join <applicationName>\","
            + "\"messageText\":\"News <b>weekly</b>\",\"messageBgColors\":[-16776961,-1],"
            + "\"allowButtonText\":\"Yes\",\"allowButtonBgColors\":[-16711936],\"disallowButtonText\":\"No\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps the type and the raw properties text into the JSON envelope fromJson reads. The
     * properties text is pasted in unquoted, so passing "null" gives a JSON null properties value.
     */
    private static OptIn optIn(String type, String props) throws Exception {
        return OptIn.fromJson(new JSONObject("{\"type\":\"" + type + "\",\"properties\":" + props + "}"));
    }

    @Test
    public void nativeOptInIsValidatedAndItsIntentCarriesTheDialogExtras() throws Exception {
        // A native prompt without a title is refused at parse time, and the exception message
        // names the missing key.
        JSONException refused = assertThrows(JSONException.class,
                () -> optIn("native", "{\"messageText\":\"m\",\"allowButtonText\":\"y\",\"disallowButtonText\":\"n\"}"));
        assertEquals("Error on key [title]: Required entry does not exist", refused.getMessage());

        OptIn optIn = optIn("native", PROPS);
        Intent intent = optIn.getIntent(app);
        assertEquals(NativeOptInActivity.class.getName(), intent.getComponent().getClassName());
        // Key/value pairs, read two at a time below. The property named context arrives as the
        // serverContext extra, and the title and message keep their placeholder and markup
        // untouched in the intent.
        String[] extras = {"serverContext", "spring", "title", "Join <applicationName>", "messageText", "News <b>weekly</b>",
                "allowButtonText", "Yes", "disallowButtonText", "No"};
        for (int i = 0; i < extras.length; i += 2) assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
        // Colour arrays travel as int-array extras in their given order.
        assertArrayEquals(new int[]{-16776961, -1}, intent.getIntArrayExtra(NativeOptInActivity.EXTRA_MESSAGE_BACKGROUND_COLORS));
        assertFalse(intent.hasExtra(NativeOptInActivity.EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS));

        // Reading the intent back must give a native prompt whose JSON equals the original's, so
        // every property survives the trip.
        OptIn back = OptIn.fromIntent(intent);
        assertTrue(back instanceof NativeOptIn);
        assertTrue(JsonUtils.equals(OptIn.toJson(optIn), OptIn.toJson(back)));
    }

    @Test
    public void webOptInOpensItsUrlAndBadPromptsFail() throws Exception {
        // A web prompt becomes a view intent on its url rather than an activity of the library.
        Intent intent = optIn("web", "{\"url\":\"https://promo.example/optin\"}").getIntent(app);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://promo.example/optin", intent.getDataString());
        assertTrue(OptIn.fromIntent(intent) instanceof WebViewOptIn);

        // A non-string url, a null properties object and an unknown type are each refused; only
        // the first is checked to be a JSONException.
        assertThrows(JSONException.class, () -> optIn("web", "{\"url\":7}"));
        assertThrows(RuntimeException.class, () -> optIn("web", "null"));
        assertThrows(RuntimeException.class, () -> optIn("banner", "{\"url\":\"https://promo.example/\"}"));
    }

    /**
     * Queues a latch count-down behind whatever the state has queued on the background thread,
     * then waits up to five seconds. It relies on that thread running tasks in order, so earlier
     * saves have finished when it returns.
     */
    private static void awaitSaves() throws InterruptedException {
        CountDownLatch saved = new CountDownLatch(1);
        ThreadUtils.runOnBackgroundThread(saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void stateSurvivesAReloadWithoutOverwritingWhatWasSetFirst() throws Exception {
        // The constructor takes the preferences file name and the key holding the state JSON, as
        // the malformed entry written below shows.
        MutableOptInState first = new MutableOptInState(app, "optin", "state");
        first.incrementDisplayCount();
        first.incrementDisplayCount();
        first.setResponse(new OptInResponse(true, "spring"));
        first.setPendingOptInPrompt(optIn("native", PROPS));
        awaitSaves();

        // Saves wait until the load is done (a save of the value set first would race the load).
        CountDownLatch loaded = new CountDownLatch(1);
        // Holds the background thread until after initialize. The save that second's setResponse
        // queues therefore cannot reach preferences before the stored state is read.
        ThreadUtils.runOnBackgroundThread(() -> {
            try {
                loaded.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        MutableOptInState second = new MutableOptInState(app, "optin", "state");
        second.setResponse(new OptInResponse(false, "summer"));
        // Loads what first saved: the display count of 2 and the opt-out flag come from
        // preferences. The response set before loading is kept rather than replaced by the stored
        // spring one.
        second.initialize();
        loaded.countDown();
        assertEquals(2, second.getDisplayCount());
        assertTrue(second.getHasOptedOut());
        assertEquals("summer", second.getResponse().toJson().getString("serverContext"));

        // The pending prompt is cleared only when the given prompt equals it. A different web
        // prompt leaves it in place, while an equal native prompt built afresh clears it.
        second.compareAndResetPendingOptInPrompt(optIn("web", "{\"url\":\"https://promo.example/\"}"));
        assertNotNull(second.getPendingOptInPrompt());
        second.compareAndResetPendingOptInPrompt(optIn("native", PROPS));
        assertNull(second.getPendingOptInPrompt());

        // Writes an unparseable value under a fresh key in the same file; loading it must fail
        // with IOException.
        app.getSharedPreferences("optin", 0).edit().putString("broken", "{").commit();
        assertThrows(IOException.class, () -> new MutableOptInState(app, "optin", "broken").initialize());
    }

    @Test
    public void rejectionHistoryIsFirstInFirstOutAndListenersHearRealChanges() {
        MutableOptInState state = new MutableOptInState(app, "optin", "state");
        List<String> heard = new ArrayList<String>();
        // Records the key and old value. Both first changes have no earlier value, hence the null
        // suffixes.
        MutableOptInState.ChangeListener listener = (key, oldValue, newValue) -> heard.add(key + ":" + oldValue);
        state.registerChangeListener(listener);
        state.incrementDismissalCount();
        state.setResponse(new OptInResponse(false, "a"));
        // Setting an equal response again is no change, so there is no second notification.
        state.setResponse(new OptInResponse(false, "a"));
        state.unregisterChangeListener(listener);
        // Not heard, because the listener is unregistered.
        state.incrementDismissalCount();
        assertEquals(Arrays.asList("dismissalCount:null", "responseJson:null"), heard);

        assertThrows(NullPointerException.class, () -> state.removeRejectionHistoryItemsFromHead(1));
        state.registerChangeListener((key, oldValue, newValue) -> heard.add(key));
        state.pushRejectionHistoryItem(new OptInResponse(false, "first"));
        state.pushRejectionHistoryItem(new OptInResponse(false, "second"));
        // Entries from index 2 on come from the second listener; each push notifies once under the
        // rejectionHistory key.
        assertEquals(Arrays.asList("rejectionHistory", "rejectionHistory"), heard.subList(2, heard.size()));
        // Peek returns the oldest entry, so the history is first in, first out.
        assertEquals("first", state.peekRejectionHistory().toJson().optString("serverContext"));
        state.removeRejectionHistoryItemsFromHead(1);
        assertEquals("second", state.peekRejectionHistory().toJson().optString("serverContext"));
        // Removing more items than are held (two of one) throws, and a count of zero is refused.
        // Removing the last item leaves peek returning null.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> state.removeRejectionHistoryItemsFromHead(2));
        assertThrows(IllegalArgumentException.class, () -> state.removeRejectionHistoryItemsFromHead(0));
        state.removeRejectionHistoryItemsFromHead(1);
        assertNull(state.peekRejectionHistory());
    }

    @Test
    public void nativeDialogShowsThePromptAndRecordsARefusal() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Initializing the library makes PCSingleton's state the one the activity reads, so the
        // prompt set on it is what the dialog shows.
        EvsaVio.initialize(host, "evsavio-app", true);
        MutableOptInState state = PCSingleton.getInstance().getOptInState();
        state.setPendingOptInPrompt(optIn("native", PROPS));

        ActivityController<NativeOptInActivity> controller =
                Robolectric.buildActivity(NativeOptInActivity.class, EvsaVio.getPendingNotificationIntent()).setup();
        Activity activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String label = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
        // The <applicationName> placeholder in the title is replaced by the app's label.
        assertEquals("Join " + label, shadowOf(dialog).getTitle().toString());
        TextView message = (TextView) shadowOf(dialog).getView();
        // The message HTML is rendered, so the tags vanish from the text.
        assertEquals("News weekly", message.getText().toString());
        // Two message colours become a gradient background.
        assertArrayEquals(new int[]{-16776961, -1}, ((GradientDrawable) message.getBackground()).getColors());
        Button allow = dialog.getButton(DialogInterface.BUTTON_POSITIVE), refuse = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Yes/No", allow.getText() + "/" + refuse.getText());
        // A single allow colour becomes a plain colour drawable.
        assertEquals(-16711936, ((ColorDrawable) allow.getBackground()).getColor());
        // Showing the dialog counts one display on the shared state.
        assertEquals(1, state.getDisplayCount());
        // A rotation recreates it from its saved state and does not count the prompt twice.
        controller.recreate();
        assertEquals(1, state.getDisplayCount());

        refuse.performClick();
        // Runs the work the click posted to the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.getHasOptedOut());
        // The stored response records a refusal made in the dialog, with the prompt's server
        // context and the display count at that time.
        assertEquals("{\"optedIn\":false,\"serverContext\":\"spring\",\"source\":\"dialog\",\"displayCount\":1}",
                state.getResponse().toJson().toString());
        // The refusal is also pushed to the rejection history and counted as a dismissal, and the
        // pending prompt is cleared before the activity finishes.
        assertEquals("spring", state.peekRejectionHistory().toJson().getString("serverContext"));
        assertEquals(1, state.getDismissalCount());
        assertNull(state.getPendingOptInPrompt());
        assertTrue(activity.isFinishing());
    }
}

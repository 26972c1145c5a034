/*
 * Holds opt-in prompt state in one JSONObject keyed by the STATE_KEY_ constants and persists it as
 * a string in SharedPreferences. The state covers the user's response, display and dismissal
 * counters, launch counters, a FIFO rejection history and a pending prompt. Every write goes
 * through put, which swaps the value under the instance lock, tells registered ChangeListeners
 * when the value changed, and queues a background save of the whole object. initialize merges in
 * the stored copy, and values written before it win over stored ones. Reads take the same lock and
 * rebuild OptInResponse and OptIn objects from the stored JSON.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evsavio.android.json.JsonUtils;
import com.evsavio.android.util.ArgumentUtils;
import com.evsavio.android.util.ExceptionLoggingRunnable;
import com.evsavio.android.util.ThreadUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MutableOptInState implements OptInState {

    /**
     * Receives the key with its previous and new values after a write that changed the value; the
     * old value is null for a new key, and the new value is null when a mapping is removed.
     */
    public static interface ChangeListener {

        public void onChange(String key, Object oldValue, Object newValue);
    }

    public static final String STATE_KEY_RESPONSE_JSON = "responseJson";
    public static final String STATE_KEY_DISPLAY_COUNT = "displayCount";
    public static final String STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY = "launchesSinceLastDisplay";
    public static final String STATE_KEY_DISMISSAL_COUNT = "dismissalCount";
    public static final String STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL = "launchesSinceLastDismissal";
    public static final String STATE_KEY_REJECTION_HISTORY = "rejectionHistory";
    public static final String STATE_KEY_PENDING_OPT_IN_PROMPT = "pendingOptInPrompt";

    private final Context context;
    private final String preferencesName;
    private final String preferencesKey;

    private final Set<ChangeListener> changeListeners;

    /**
     * Guarded by this: every read and write of it happens inside a synchronized block or method.
     */
    private JSONObject state;

    /**
     * Creates a new instance using the specified name of the preferences file to read/write to and
     * the key under which the state is stored.
     *
     * @param context The context
     * @param preferencesName The name of the preferences file
     * @param preferencesKey The key of the stored state
     */
    public MutableOptInState(Context context, String preferencesName, String preferencesKey) {
        ArgumentUtils.assertNotNull("context", context);
        ArgumentUtils.assertNotEmpty("preferencesName", preferencesName);
        ArgumentUtils.assertNotEmpty("preferencesKey", preferencesKey);

        this.context = context;
        this.preferencesName = preferencesName;
        this.preferencesKey = preferencesKey;

        changeListeners = new HashSet<ChangeListener>();

        // Assigned under the lock so that threads later reading the field under the same lock see
        // the initialized object.
        synchronized (this) {
            state = new JSONObject();
        }
    }

    /**
     * Reads the serialized state from the private preferences file and merges it in. A missing
     * entry leaves the state unchanged, and malformed JSON raises IOException.
     */
    public void initialize() throws IOException {
        SharedPreferences preferences;
        String serializedState;

        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        serializedState = preferences.getString(preferencesKey, null);
        loadState(serializedState);
    }

    void loadState(String serializedState) throws IOException {
        if (serializedState == null) {
            return;
        }

        try {
            JSONObject reference;
            Iterator<String> keys;

            reference = new JSONObject(serializedState);

            keys = reference.keys();

            while (keys.hasNext()) {
                String key;

                /*
                 * Important caveat here: we do NOT overwrite any key that has already been initialized.
                 * Someone may put a value into the state *before* we load it. We'll ignore anything
                 * in the reference map if we already have a value stored.
                 */

                key = keys.next();

                synchronized (this) {
                    if (state.has(key)) {
                        continue;
                    }

                    // Loaded values go through put, so they pass the same change check, listener
                    // notification and save scheduling as any later write.
                    put(key, reference.get(key));
                }
            }
        } catch (JSONException e) {
            throw new IOException("JSONException deserializing state [" + serializedState + "]: " + e.getMessage());
        }
    }

    /**
     * Writes the whole state as one string under preferencesKey and commits synchronously,
     * blocking the calling thread; put calls it from a background thread.
     */
    void saveState() {
        SharedPreferences preferences;
        SharedPreferences.Editor mutator;

        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        mutator = preferences.edit();
        mutator.putString(preferencesKey, serializeState());
        mutator.commit();
    }

    private synchronized String serializeState() {
        return state.toString();
    }

    /**
     * Putting null through org.json removes the key, which setPendingOptInPrompt(null) relies on.
     * Old and new values are compared after the swap, and only a real change notifies listeners
     * and queues a save.
     */
    protected void put(String key, Object value) {
        Object oldValue;

        if (value == JSONObject.NULL) {
            // State object's null representation is to erase the mapping
            throw new IllegalArgumentException("JSONObject.NULL");
        }

        try {
            synchronized (this) {
                oldValue = state.opt(key);
                state.put(key, value);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Invalid JSON: key [" + key + "] value [" + value + "]", e);
        }

        if (!JsonUtils.equals(oldValue, value)) {
            Set<ChangeListener> snapshot;

            synchronized (this) {
                // Listeners are copied under the lock, so the loop runs over a snapshot and a
                // callback can register or unregister listeners without disturbing it.
                snapshot = new HashSet<ChangeListener>(changeListeners);
            }

            for (ChangeListener listener : snapshot) {
                listener.onChange(key, oldValue, value);
            }

            // Each changing write queues its own save of the full state on a background thread
            // through ThreadUtils.
            ThreadUtils.runOnBackgroundThread(new ExceptionLoggingRunnable("MutableOptInState") {
                @Override
                public void runWithErrors() {
                    saveState();
                }
            });
        }
    }

    @Override
    public boolean getHasOptedIn() {
        OptInResponse response;

        response = getResponse();

        // With no stored response, getHasOptedIn and getHasOptedOut both return false; opted out
        // means a stored response whose getOptedIn is false.
        return response != null && response.getOptedIn();
    }

    @Override
    public boolean getHasOptedOut() {
        OptInResponse response;

        response = getResponse();

        return response != null && !response.getOptedIn();
    }

    @Override
    public boolean getHasResponded() {
        return getResponse() != null;
    }

    @Override
    public OptInResponse getResponse() {
        JSONObject json;

        synchronized (this) {
            // optJSONObject gives null when the key is absent or holds something other than an
            // object; each call builds a fresh OptInResponse from the stored JSON.
            json = state.optJSONObject(STATE_KEY_RESPONSE_JSON);
        }

        if (json == null) {
            return null;
        } else {
            return new OptInResponse(json);
        }
    }

    public void setResponse(OptInResponse optInResponse) {
        put(STATE_KEY_RESPONSE_JSON, optInResponse.toJson());
    }

    /**
     * Returns the oldest item, index 0, without removing it, or null when the history is missing
     * or empty. Pushes append at the tail and removal takes from the head.
     */
    @Override
    public OptInResponse peekRejectionHistory() {
        try {
            JSONArray history;
            JSONObject itemJson = null;

            synchronized (this) {
                history = (JSONArray)state.opt(STATE_KEY_REJECTION_HISTORY);

                if (history != null && history.length() != 0) {
                    itemJson = history.getJSONObject(0);
                }
            }

            if (itemJson == null) {
                return null;
            }

            return new OptInResponse(itemJson);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * FIFO operations are a little weird since we have to pop from the head of the list.
     */
    public void pushRejectionHistoryItem(OptInResponse item) {
        JSONObject itemJson;
        JSONArray history;

        if (item == null) {
            throw new NullPointerException("item cannot be null");
        }

        itemJson = item.toJson();

        if (itemJson == JSONObject.NULL) {
            throw new IllegalArgumentException("item's JSON representation cannot be JSONObject.NULL");
        }

        synchronized (this) {
            // Existing items are copied into a new array and the item is appended at the end, so
            // pushing r3 onto history [r1, r2] stores [r1, r2, r3].
            history = (JSONArray)state.opt(STATE_KEY_REJECTION_HISTORY);

            if (history == null) {
                history = new JSONArray();
            }

            // A copy is put, so put() sees the old array as the old value and persists the change.
            JSONArray newHistory = new JSONArray();

            for (int i = 0, len = history.length(); i < len; i++) {
                newHistory.put(history.opt(i));
            }

            newHistory.put(itemJson);

            put(STATE_KEY_REJECTION_HISTORY, newHistory);
        }
    }

    /**
     * Drops the first count items by copying the rest into a new array: for [r1, r2, r3] and count
     * 2 the result is [r3], and a count equal to the length leaves an empty array. Throws when
     * count is below 1, when the history is missing, or when count exceeds its length.
     */
    public void removeRejectionHistoryItemsFromHead(int count) {
        JSONArray history;

        if (count < 1) {
            throw new IllegalArgumentException("Number of items must be positive");
        }

        try {
            synchronized (this) {
                history = (JSONArray)state.opt(STATE_KEY_REJECTION_HISTORY);

                if (history == null) {
                    throw new NullPointerException("The history has not been initialized");
                }

                if (history.length() - count < 0) {
                    throw new ArrayIndexOutOfBoundsException("Number of items [" + count + "] exceeds history length [" + history.length() + "]");
                }

                JSONArray newHistory = new JSONArray();

                for (int i = count, len = history.length(); i < len; i++) {
                    newHistory.put(history.get(i));
                }

                put(STATE_KEY_REJECTION_HISTORY, newHistory);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized int getDisplayCount() {
        return state.optInt(STATE_KEY_DISPLAY_COUNT, 0);
    }

    /**
     * Requires the main thread, as checked by ThreadUtils; an absent count reads as 0, so the
     * first call stores 1.
     */
    public void incrementDisplayCount() {
        ThreadUtils.assertExecutingOnMainThread();
        put(STATE_KEY_DISPLAY_COUNT, getDisplayCount() + 1);
    }

    @Override
    public synchronized int getLaunchesSinceLastDisplay() {
        return state.optInt(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, 0);
    }

    /**
     * Unlike the display counter, this one has no main-thread check and relies on the instance
     * lock alone.
     */
    public synchronized void incrementLaunchesSinceLastDisplay() {
        put(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, getLaunchesSinceLastDisplay() + 1);
    }

    public void resetLaunchesSinceLastDisplay() {
        ThreadUtils.assertExecutingOnMainThread();
        put(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, 0);
    }

    @Override
    public synchronized int getDismissalCount() {
        return state.optInt(STATE_KEY_DISMISSAL_COUNT, 0);
    }

    public void incrementDismissalCount() {
        ThreadUtils.assertExecutingOnMainThread();
        put(STATE_KEY_DISMISSAL_COUNT, getDismissalCount() + 1);
    }

    public synchronized int getLaunchesSinceLastDismissal() {
        return state.optInt(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, 0);
    }

    public synchronized void incrementLaunchesSinceLastDismissal() {
        put(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, getLaunchesSinceLastDismissal() + 1);
    }

    public void resetLaunchesSinceLastDismissal() {
        ThreadUtils.assertExecutingOnMainThread();
        put(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, 0);
    }

    @Override
    public OptIn getPendingOptInPrompt() {
        String optInJsonString;

        synchronized (this) {
            // The prompt is stored as a JSON string rather than an object; the null fallback gives
            // null when the key is absent.
            optInJsonString = state.optString(STATE_KEY_PENDING_OPT_IN_PROMPT, null);
        }

        if (optInJsonString != null) {
            try {
                // A malformed string, or properties that fail the subclass's validation, is logged
                // and reported as no pending prompt.
                return OptIn.fromJson(new JSONObject(optInJsonString));
            } catch (JSONException e) {
                Log.e("MutableOptInState", "Error deserializing opt in from JSON: " + optInJsonString, e);
            }
        }

        return null;
    }

    public void setPendingOptInPrompt(OptIn optIn) {
        JSONObject optInJson;

        try {
            /*
             * Note that we're doing this so that we control the string that gets stored as opposed
             * to relying on Android to just serialize the JSONObject. Don't depend on that.
             */
            optInJson = optIn == null ? null : OptIn.toJson(optIn);
            // A null prompt puts null, which removes the key, so getPendingOptInPrompt then
            // returns null.
            put(STATE_KEY_PENDING_OPT_IN_PROMPT, optInJson == null ? null : optInJson.toString());
        } catch (JSONException e) {
            Log.e("MutableOptInState", "Error serializing opt in to JSON", e);
        }
    }

    /**
     * Resets the pending opt-in prompt if and only if the given opt in matches the latest
     * opt in prompt we've registered.
     */
    public void compareAndResetPendingOptInPrompt(OptIn optIn) throws JSONException {
        JSONObject givenOptIn;
        String storageOptInStr;

        // Compare as JSON objects rather than as raw strings
        givenOptIn = OptIn.toJson(optIn);

        // The check and the clear happen under one lock, so no other write can replace the prompt
        // between them. A missing or different prompt leaves the state untouched, and a stored
        // string that is not valid JSON raises JSONException to the caller.
        synchronized (this) {
            storageOptInStr = state.optString(STATE_KEY_PENDING_OPT_IN_PROMPT, null);

            if (storageOptInStr == null) {
                return;
            }

            if (!JsonUtils.equals(givenOptIn, new JSONObject(storageOptInStr))) {
                return;
            }

            setPendingOptInPrompt(null);
        }
    }

    /**
     * Listeners are held in a HashSet, so registering the same listener twice keeps one entry and
     * the callback order is unspecified.
     */
    public synchronized void registerChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public synchronized void unregisterChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }
}

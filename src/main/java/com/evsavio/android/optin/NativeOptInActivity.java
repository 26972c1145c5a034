/*
 * Shows an opt-in prompt as a non-cancelable AlertDialog built from intent extras, over a
 * translucent activity with a notification background overlay. Title, message and button labels
 * are parsed as HTML, with an applicationName tag replaced by the app's label, and optional color
 * arrays tint the message and buttons. The singleton is told once when the prompt is first
 * displayed. A button press builds an OptInResponse, hands it to the singleton and finishes the
 * activity.
 */
package com.evsavio.android.optin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.app.ActivityUtils;
import com.evsavio.android.util.PeriodicTask;

import org.xml.sax.XMLReader;

public class NativeOptInActivity extends Activity implements DialogInterface.OnClickListener {

    /**
     * The text and color extra names match the keys NativeOptIn.buildIntent writes; EXTRA_THEME is
     * an optional style resource id.
     */
    public static final String EXTRA_SERVER_CONTEXT = "serverContext";
    public static final String EXTRA_THEME = "theme";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE_TEXT = "messageText";
    public static final String EXTRA_MESSAGE_BACKGROUND_COLORS = "messageBgColors";
    public static final String EXTRA_ALLOW_BUTTON_TEXT = "allowButtonText";
    public static final String EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS = "allowButtonBgColors";
    public static final String EXTRA_DISALLOW_BUTTON_TEXT = "disallowButtonText";
    public static final String EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS = "disallowButtonBgColors";
    public static final String EXTRA_BACKGROUND_PATH = "bgPath";

    private PCSingleton evsaVioSingleton;
    /**
     * True once onNotificationDisplayed has been sent; it is saved and restored so that recreation
     * does not report the prompt again.
     */
    private boolean startNotified;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        evsaVioSingleton = PCSingleton.getInstance();

        // When the activity is recreated, the dialog is not rebuilt. The activity only finishes
        // itself if more than two minutes (120000 ms) have passed since the state was saved.
        if (savedInstanceState != null) {
            // The activity is being recreated from a saved state.
            startNotified = savedInstanceState.getBoolean("startNotified");

            long timestamp = savedInstanceState.getLong("timestamp");
            // elapsedRealtime counts from boot and includes deep sleep, so it stays comparable
            // with the timestamp onSaveInstanceState stored.
            long elapsed = SystemClock.elapsedRealtime();

            // If more than two minutes have elapsed since the state was saved, close the activity.
            if (PeriodicTask.timeHasElapsed(elapsed, timestamp, 2 * 60 * 1000)) {
                finish();
            }

            // The return also skips setTheme and the overlay for a recreated activity.
            return;
        }

        intent = getIntent();

        // The theme is set before any view is created; the default is a translucent fullscreen
        // style with no title bar.
        setTheme(intent.getIntExtra(EXTRA_THEME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));

        // Draw the notification background underneath the dialog
        ActivityUtils.addNotificationBackgroundOverlay(this, EXTRA_BACKGROUND_PATH, null, null);

        ApplicationNameTagHandler appNameHandler;
        AlertDialog.Builder alertDialogBuilder;

        appNameHandler = new ApplicationNameTagHandler(this);

        // Each text goes through Html.fromHtml with the tag handler, so markup is rendered and
        // applicationName tags become the app label. setCancelable(false) means the back key
        // cannot close the prompt, so only a button can.
        alertDialogBuilder = new AlertDialog.Builder(this)
               .setIcon(getPackageManager().getApplicationIcon(getApplicationInfo()))
               .setTitle(Html.fromHtml(intent.getStringExtra(EXTRA_TITLE), null, appNameHandler))
               .setPositiveButton(Html.fromHtml(intent.getStringExtra(EXTRA_ALLOW_BUTTON_TEXT), null, appNameHandler), this)
               .setNegativeButton(Html.fromHtml(intent.getStringExtra(EXTRA_DISALLOW_BUTTON_TEXT), null, appNameHandler), this)
               .setCancelable(false);

        TextView messageView;
        AlertDialog alertDialogInstance;

        messageView = new TextView(this);
        // The message gets its own TextView, set as the dialog's view, so that it can take
        // background colors and clickable links.
        messageView.setText(Html.fromHtml(intent.getStringExtra(EXTRA_MESSAGE_TEXT), null, appNameHandler));
        // Allow URL links to be clicked in the opt-in dialog
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        if (intent.hasExtra(EXTRA_MESSAGE_BACKGROUND_COLORS)) {
            applyBackgroundColors(messageView, intent.getIntArrayExtra(EXTRA_MESSAGE_BACKGROUND_COLORS));
        }

        alertDialogInstance = alertDialogBuilder.create();

        alertDialogInstance.setView(messageView);

        alertDialogInstance.show();

        // Don't attempt to set button background colors prior to showing the dialog
        if (intent.hasExtra(EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS)) {
            // getButton returns the button views only once the dialog has been shown; before that
            // it gives null.
            applyBackgroundColors(
                    alertDialogInstance.getButton(DialogInterface.BUTTON_POSITIVE),
                    intent.getIntArrayExtra(EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS));
        }
        if (intent.hasExtra(EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS)) {
            applyBackgroundColors(
                    alertDialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE),
                    intent.getIntArrayExtra(EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Report the prompt as displayed only once
        if (!startNotified) {
            startNotified = true;
            evsaVioSingleton.onNotificationDisplayed(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The save time lets onCreate tell whether a recreated activity is stale.
        outState.putLong("timestamp", SystemClock.elapsedRealtime());
        outState.putBoolean("startNotified", startNotified);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean allow;
        Intent notificationIntent;
        OptInResponse optInResponse;

        // Any button other than the positive one counts as a refusal; the dialog has only positive
        // and negative buttons.
        allow = which == DialogInterface.BUTTON_POSITIVE;

        notificationIntent = getIntent();
        optInResponse = new OptInResponse(allow, notificationIntent.getStringExtra(EXTRA_SERVER_CONTEXT));
        optInResponse.setSource("dialog", evsaVioSingleton.getOptInState());

        // The response is set on the singleton before the two notifications go out, and finish
        // runs last to remove the translucent activity.
        evsaVioSingleton.setOptInResponse(optInResponse);
        evsaVioSingleton.onOptInDialogDismissed(optInResponse);
        evsaVioSingleton.onNotificationClosed(notificationIntent);

        finish();
    }

    /**
     * A single color gives a solid fill, and two or more give a top-to-bottom gradient, so {red,
     * blue} fades from red at the top to blue at the bottom.
     */
    private static void applyBackgroundColors(View v, int[] colors) {
        if (colors.length == 1) {
            v.setBackgroundColor(colors[0]);
        } else {
            v.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
        }
    }

    /**
     * Html.fromHtml calls handleTag for tags it does not know. On the opening applicationName tag,
     * the app label from PackageManager is appended at the current position; closing tags and
     * other unknown tags add nothing.
     */
    private static class ApplicationNameTagHandler implements Html.TagHandler {

        private final Context context;

        private ApplicationNameTagHandler(Context context) {
            if (context == null) {
                throw new NullPointerException("context cannot be null");
            }

            this.context = context;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (opening && tag.equals("applicationName")) {
                CharSequence label;
                PackageManager packageManager;
                ApplicationInfo applicationInfo;

                packageManager = context.getPackageManager();
                applicationInfo = context.getApplicationInfo();
                label = packageManager.getApplicationLabel(applicationInfo);
                output.append(label);
            }
        }
    }
}

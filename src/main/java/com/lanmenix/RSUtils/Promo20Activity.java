package com.lanmenix.RSUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

// Activity we use to show promo pages.
public class Promo20Activity extends FragmentActivity {
    // Constants
    private final int CONTENT_CONTAINER_ID = 105105;

    // Extras
    public static String LANGUAGE_EXTRA = "LANGUAGE_EXTRA"; // User preferred language
    public static String GAME_IDENTIFIER_EXTRA = "GAME_IDENTIFIER_EXTRA"; // Game identifier
    // Determine preferred platform
    public static String PLATFORM_EXTRA = "PLATFORM_EXTRA";

    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // We don't set up permanent content view; instead of this, we put a container
        RelativeLayout v = new RelativeLayout(this);
        // The fixed id lets the fragment transaction target this container.
        v.setId(CONTENT_CONTAINER_ID);
        // The layout is built in code; the fragment supplies the real UI.
        setContentView(v);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstance != null) return;
        // And inject our required fragment
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = new Promo20Fragment();
        FragmentTransaction t = fm.beginTransaction();
        // Added under FRAGMENT_TAG so the fragment can be found by tag later.
        t.add(CONTENT_CONTAINER_ID, f, Promo20Fragment.FRAGMENT_TAG);
        t.commit();
    }
}

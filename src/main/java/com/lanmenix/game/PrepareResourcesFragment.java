/*
 * Points the engine's resource-preparation fragment at this game's layout, its only override.
 */
package com.lanmenix.game;

import com.lanmenix.RSEngine.GooglePlay.GooglePlayPrepareResourcesFragment;
import com.lanmenix.RSEngine.R;

/**
 * The game's resource-preparation screen.
 */
public class PrepareResourcesFragment extends GooglePlayPrepareResourcesFragment {

    @Override
    public int getContentViewId() {
        return R.layout.prepare_resources;
    }
}

package com.cydedex.ui.activity;

import android.os.Bundle;

import com.cydedex.ui.fragment.PlayFragment;

/**
 * <p>Shows one picture, by the "image_id" extra, zoomable in a {@link PlayFragment}.</p>
 */
public class ImageBrowserActivity extends StandardActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        super.initViewsAndEvents(savedInstanceState);
        if (savedInstanceState == null) {
            setFragmentHidden(PlayFragment.newInstance(getIntent().getStringExtra("image_id")), false);
        }
    }
}

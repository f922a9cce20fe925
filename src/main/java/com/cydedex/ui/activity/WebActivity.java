package com.cydedex.ui.activity;

import android.os.Bundle;

import com.cydedex.ui.fragment.BrowserFragment;

/**
 * <p>Shows a web page in a {@link BrowserFragment}, from the "load_url" and "load_title" extras
 * (and the other extras the browser reads, such as "business_type").</p>
 */
public class WebActivity extends StandardActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        if (!getIntent().hasExtra("extra_fragment")) {
            getIntent().putExtra("extra_fragment", BrowserFragment.class);
        }
        super.initViewsAndEvents(savedInstanceState);
    }
}

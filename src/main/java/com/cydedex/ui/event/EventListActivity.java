package com.cydedex.ui.event;

import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

/**
 * The events list (the Events tab's page) on a screen of its own.
 */
public class EventListActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_standard);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_content, new HomeEventsFragment())
                    .commit();
        }
    }
}

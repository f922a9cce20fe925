package com.cydedex.library.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Serializable;

/**
 * <p>Base of the app's activities. onCreate sets up the transition, the status bar and the event
 * bus, then hands over to {@link #initViewsAndEvents(Bundle)}, which sets the content view.</p>
 *
 * <p>A layout may include the common toolbar (R.id.common_toolbar, its title
 * R.id.common_toolbar_title) and a title bar with R.id.text_left / R.id.text_right buttons; they
 * are bound whenever the content view is set.</p>
 */
public abstract class BaseActivity extends AppCompatActivity implements ActivityConfig {

    protected Context mContext;
    protected static final boolean IS_USE_WHITE_THEME = LibraryConfig.IS_USE_WHITE_THEME;
    protected ImmersionBar mImmersionBar;
    protected Toolbar mToolbar;

    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overrideTransition(true);
        super.onCreate(savedInstanceState);
        mContext = this;
        if (isBindEventBusHere()) {
            EventBus.register(this);
        }
        if (isImmersionBarEnabled()) {
            mImmersionBar = ImmersionBar.with(this);
            mImmersionBar.init();
        }
        initViewsAndEvents(savedInstanceState);
    }

    /**
     * Builds the screen: sets the content view and binds its views.
     */
    protected abstract void initViewsAndEvents(Bundle savedInstanceState);

    /**
     * @return the open/close animation, or null for the system default
     */
    protected TransitionMode getOverridePendingTransitionMode() {
        return null;
    }

    protected boolean isBindEventBusHere() {
        return false;
    }

    protected boolean isImmersionBarEnabled() {
        return true;
    }

    /**
     * Receives the bus messages once {@link #isBindEventBusHere()} is true.
     */
    protected void onEventComming(EventMessage eventMessage) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        if (eventMessage != null) {
            onEventComming(eventMessage);
        }
    }

    private void overrideTransition(boolean opening) {
        if (getOverridePendingTransitionMode() == TransitionMode.FADE) {
            overridePendingTransition(opening ? R.anim.anim_fade_in : 0, opening ? 0 : R.anim.anim_fade_out);
        }
    }

    /**
     * Pages carry their menus on their own toolbars: they are made again there too.
     */
    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof BaseFragment) {
                ((BaseFragment) page).showOptionsMenu();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initTitleBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initTitleBar();
    }

    /**
     * Binds the content's toolbar and title bar: the toolbar becomes the action bar with a back
     * arrow, R.id.text_left calls {@link #onExit()} and R.id.text_right
     * {@link #refreshSelection()}.
     */
    protected void initTitleBar() {
        mToolbar = (Toolbar) findViewById(R.id.common_toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle("");
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            TextView titleView = (TextView) mToolbar.findViewById(R.id.common_toolbar_title);
            if (titleView != null) {
                titleView.setText(getTitle());
            }
        }
        View left = findViewById(R.id.text_left);
        if (left != null) {
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExit();
                }
            });
        }
        View right = findViewById(R.id.text_right);
        if (right != null) {
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshSelection();
                }
            });
        }
    }

    /**
     * The title bar's left button.
     */
    protected void onExit() {
        finish();
    }

    /**
     * The title bar's right button.
     */
    protected void refreshSelection() {
    }

    protected void setRightText(int resId) {
        TextView right = (TextView) findViewById(R.id.text_right);
        if (right != null) {
            right.setText(resId);
            right.setVisibility(View.VISIBLE);
        }
    }

    /** Set once the screen names its own title; until then the label stays out of the fragments' bars. */
    private boolean titleSet;

    @Override
    public void setTitle(CharSequence title) {
        titleSet = true;
        super.setTitle(title);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (!titleSet) {
            // the label, re-sent after creation, would overwrite a title a fragment's bar shows
            return;
        }
        TextView titleView = (TextView) findViewById(R.id.common_toolbar_title);
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.text_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overrideTransition(false);
    }

    @Override
    protected void onDestroy() {
        if (isBindEventBusHere()) {
            EventBus.unregister(this);
        }
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
        super.onDestroy();
    }

    protected void readyGo(Class<?> clazz) {
        readyGo(clazz, null);
    }

    protected void readyGo(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    protected void readyGoThenKill(Class<?> clazz) {
        readyGoThenKill(clazz, null);
    }

    protected void readyGoThenKill(Class<?> clazz, Bundle bundle) {
        readyGo(clazz, bundle);
        finish();
    }

    protected void readyGoForResult(Class<?> clazz, int requestCode) {
        readyGoForResult(clazz, requestCode, null);
    }

    protected void readyGoForResult(Class<?> clazz, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Shows a short toast, replacing the one still showing from this screen.
     */
    protected void showToast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }

    protected Serializable getSerializeFromExtra(String key) {
        return getIntent().getSerializableExtra(key);
    }

    protected int getIntFromExtra(String key, int defValue) {
        return getIntent().getIntExtra(key, defValue);
    }

    protected String getStringFromExtra(String key) {
        return getIntent().getStringExtra(key);
    }

    protected <T extends Parcelable> T getParcelableFromExtra(String key) {
        return getIntent().getParcelableExtra(key);
    }
}

package com.cydedex.library.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.activity.StandardActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>Base of the app's fragments.</p>
 *
 * <p>Subclasses name their hooks in several ways; the base declares each and calls them in one
 * fixed order:</p>
 * <ol>
 * <li>content: the first non-null of {@link #createView}, {@link #createContentView},
 * {@link #onCreateView(LayoutInflater, ViewGroup)}, {@link #onCreateContentView},
 * {@link #inflateView}; the common
 * toolbar (R.layout.common_toolbar) is put above it unless the fragment has none;</li>
 * <li>state: {@link #restoreState}, {@link #initArguments};</li>
 * <li>views: {@link #initViews}, {@link #initView}, {@link #bindViews}, {@link #findViews},
 * {@link #setupViews}, {@link #initViewsAndEvents()}, {@link #initViewsAndEvents(Bundle)},
 * {@link #onViewCreated(Bundle)}, {@link #onViewReady}, {@link #onSetupView}, {@link #onInit},
 * {@link #onCreated}, {@link #initViews2}, {@link #initContent}, {@link #afterViewCreated},
 * {@link #onCreateContent}, {@link #initEngine}, {@link #initController}, {@link #initTitle},
 * {@link #initFragmentViews};</li>
 * <li>status bar: {@link #initImmersionBar};</li>
 * <li>data (at once, or on first show when lazy): {@link #initData}, then, unless
 * {@link #shouldLoad} or {@link #isLoadingEnabled} says no, {@link #loadData},
 * {@link #onLoadData}, {@link #loadConnectedDevices}, {@link #applyBusinessType}.</li>
 * </ol>
 * <p>Bus messages, once one of the bus switches returns true, arrive in every message hook.</p>
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected Context mContext;
    protected Activity activity;
    protected Activity hostActivity;
    protected ImmersionBar immersionBar;
    protected Toolbar toolbar;
    protected View rootView;

    private Fragment sourceFragment;
    private int requestCode = -1;
    private boolean dataLoaded;
    private boolean busRegistered;
    private Toast toast;
    private Dialog loadingDialog;
    private View dataView;

    // ---- content hooks -------------------------------------------------------------------

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    // ---- init hooks ----------------------------------------------------------------------

    protected void restoreState(Bundle savedInstanceState) {
    }

    protected void initArguments(Bundle arguments) {
    }

    protected void initImmersionBar(Bundle savedInstanceState) {
    }

    protected void initViews() {
    }

    protected void initView() {
    }

    protected void bindViews() {
    }

    protected void findViews() {
    }

    protected void setupViews() {
    }

    protected void initViewsAndEvents() {
    }

    protected void initViewsAndEvents(Bundle savedInstanceState) {
    }

    protected void onViewCreated(Bundle savedInstanceState) {
    }

    protected void onViewReady(Bundle savedInstanceState) {
    }

    protected void onSetupView(Bundle savedInstanceState) {
    }

    protected void onInit(Bundle savedInstanceState) {
    }

    protected void onCreated(Bundle savedInstanceState) {
    }

    protected void initViews2() {
    }

    protected void initContent() {
    }

    protected void afterViewCreated(Bundle savedInstanceState) {
    }

    protected void onCreateContent(Bundle savedInstanceState) {
    }

    protected void initEngine(Bundle savedInstanceState) {
    }

    protected void initController(Bundle savedInstanceState) {
    }

    protected void initTitle(Bundle savedInstanceState) {
    }

    protected void initFragmentViews(Bundle savedInstanceState) {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    protected void loadData(Bundle savedInstanceState) {
    }

    protected void onLoadData(Bundle savedInstanceState) {
    }

    protected void loadConnectedDevices(Bundle savedInstanceState) {
    }

    protected void applyBusinessType(Bundle savedInstanceState) {
    }

    // ---- switches ------------------------------------------------------------------------

    protected boolean isToolbarDisabled() {
        return false;
    }

    protected boolean showsToolbar() {
        return true;
    }

    public boolean hasToolbar() {
        return true;
    }

    protected boolean hasTitleBar() {
        return true;
    }

    protected boolean isShowTitle() {
        return true;
    }

    protected boolean shouldShowTitle() {
        return true;
    }

    /**
     * Whether the toolbar lies over the content instead of above it.
     */
    protected boolean isToolbarOverlay() {
        return false;
    }

    public boolean isOverlayMode() {
        return false;
    }

    /**
     * Whether the toolbar shows the back arrow (which leaves this page).
     */
    protected boolean showBackButton() {
        return true;
    }

    protected boolean isNeedBack() {
        return true;
    }

    /**
     * Whether the data hooks wait until the fragment is first shown.
     */
    protected boolean isLazyLoadEnabled() {
        return false;
    }

    public boolean isLazyLoad() {
        return false;
    }

    /**
     * Whether the data hooks run again each time the fragment comes back to the front.
     */
    protected boolean isRefreshable() {
        return false;
    }

    /**
     * Whether the data-loading hooks (loadData, onLoadData, ...) run; initData always runs.
     */
    protected boolean shouldLoad() {
        return true;
    }

    protected boolean isLoadingEnabled() {
        return true;
    }

    /**
     * Whether {@link #showLoading()} shows the loading dialog.
     */
    protected boolean isNeedLoadingView() {
        return true;
    }

    /**
     * Whether the page warns, when its data is first loaded, that the device is offline.
     */
    protected boolean isNetworkRequired() {
        return true;
    }

    protected boolean needsNetwork() {
        return true;
    }

    /**
     * Whether the fragment instance is kept across configuration changes.
     */
    protected boolean isRetainable() {
        return false;
    }

    /**
     * Whether the page's root view fits the system windows (status bar).
     */
    public boolean isFitsSystemWindows() {
        return true;
    }

    /**
     * Whether the host window hides the status bar while this page is shown.
     */
    protected boolean isFullScreen() {
        return false;
    }

    /**
     * Whether this page may turn to landscape (play screens turn the screen themselves).
     */
    protected boolean isLandscapeSupported() {
        return false;
    }

    /**
     * Whether the page adds its items to the options menu.
     */
    protected boolean isFeatureEnabled() {
        return false;
    }

    protected boolean useEventBus() {
        return false;
    }

    protected boolean needEventBus() {
        return false;
    }

    protected boolean isEventBusEnabled() {
        return false;
    }

    protected boolean isBindEventBusHere() {
        return false;
    }

    protected boolean needsEventBus() {
        return false;
    }

    protected boolean isEventEnabled() {
        return false;
    }

    protected boolean receiveEvents() {
        return false;
    }

    private boolean wantsEventBus() {
        return useEventBus() || needEventBus() || isEventBusEnabled() || isBindEventBusHere()
                || needsEventBus() || isEventEnabled() || receiveEvents() || handlesEvents();
    }

    /** A page that overrides a message hook wants the messages. */
    private boolean handlesEvents() {
        for (Class<?> c = getClass(); c != BaseFragment.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == EventMessage.class) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean wantsToolbar() {
        return !isToolbarDisabled() && showsToolbar() && hasToolbar() && hasTitleBar() && isShowTitle()
                && shouldShowTitle();
    }

    // ---- message hooks -------------------------------------------------------------------

    protected void onEvent(EventMessage msg) {
    }

    protected void onEventMessage(EventMessage msg) {
    }

    protected void handleEvent(EventMessage msg) {
    }

    protected void onMessage(EventMessage msg) {
    }

    protected void onEventReceived(EventMessage msg) {
    }

    protected void handleMessage(EventMessage msg) {
    }

    protected void onMessageReceived(EventMessage msg) {
    }

    protected void onEventComming(EventMessage msg) {
    }

    protected void onEventComing(EventMessage msg) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage msg) {
        if (msg == null || !isAdded()) {
            return;
        }
        onEvent(msg);
        onEventMessage(msg);
        handleEvent(msg);
        onMessage(msg);
        onEventReceived(msg);
        handleMessage(msg);
        onMessageReceived(msg);
        onEventComming(msg);
        onEventComing(msg);
    }

    // ---- lifecycle -----------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.mContext = context;
        this.activity = getActivity();
        this.hostActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(isRetainable());
        if (isFeatureEnabled()) {
            setHasOptionsMenu(true);
        }
        if (wantsEventBus()) {
            EventBus.register(this);
            busRegistered = true;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = createView(inflater, container);
        if (content == null) {
            content = createContentView(inflater, container);
        }
        if (content == null) {
            content = onCreateView(inflater, container);
        }
        if (content == null) {
            content = onCreateContentView(inflater, container);
        }
        if (content == null) {
            content = inflateView(inflater, container);
        }
        toolbar = content != null ? (Toolbar) content.findViewById(R.id.common_toolbar) : null;
        if (toolbar == null && content != null && wantsToolbar()) {
            ViewGroup holder;
            boolean overlay = isToolbarOverlay() || isOverlayMode();
            if (overlay) {
                holder = new FrameLayout(inflater.getContext());
            } else {
                LinearLayout column = new LinearLayout(inflater.getContext());
                column.setOrientation(LinearLayout.VERTICAL);
                holder = column;
            }
            holder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            holder.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            toolbar = (Toolbar) inflater.inflate(R.layout.common_toolbar, holder, false);
            if (overlay) {
                holder.addView(toolbar);
            } else {
                holder.addView(toolbar, 0);
            }
            content = holder;
        }
        rootView = content;
        if (rootView != null) {
            rootView.setFitsSystemWindows(isFitsSystemWindows());
        }
        if (toolbar != null && showBackButton() && isNeedBack()) {
            View.OnClickListener back = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!onBackPressed()) {
                        goBack();
                    }
                }
            };
            toolbar.setNavigationOnClickListener(back);
            // the toolbar shows no navigation icon: its Back word is the way back
            toolbar.findViewById(R.id.text_left).setOnClickListener(back);
        } else if (toolbar != null) {
            toolbar.setNavigationIcon(null);
            toolbar.findViewById(R.id.text_left).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        initArguments(getArguments() != null ? getArguments() : new Bundle());
        if (getActivity() != null) {
            immersionBar = ImmersionBar.with(this);
        }
        initViews();
        initView();
        bindViews();
        findViews();
        setupViews();
        initViewsAndEvents();
        initViewsAndEvents(savedInstanceState);
        onViewCreated(savedInstanceState);
        onViewReady(savedInstanceState);
        onSetupView(savedInstanceState);
        onInit(savedInstanceState);
        onCreated(savedInstanceState);
        initViews2();
        initContent();
        afterViewCreated(savedInstanceState);
        onCreateContent(savedInstanceState);
        initEngine(savedInstanceState);
        initController(savedInstanceState);
        initTitle(savedInstanceState);
        initFragmentViews(savedInstanceState);
        // after the views: some pages fill their views from here
        initImmersionBar(savedInstanceState);

        if (!isLazyLoadEnabled() && !isLazyLoad()) {
            runDataHooks(savedInstanceState);
        }
    }

    private void runDataHooks(Bundle savedInstanceState) {
        dataLoaded = true;
        if (isNetworkRequired() && needsNetwork() && getContext() != null
                && !AppUtils.isNetworkConnected(getContext())) {
            showToast(ResultUtils.getErrorMessage(-6));
        }
        initData(savedInstanceState);
        if (shouldLoad() && isLoadingEnabled()) {
            loadData(savedInstanceState);
            onLoadData(savedInstanceState);
            loadConnectedDevices(savedInstanceState);
            applyBusinessType(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showOptionsMenu();
        if (isFullScreen() && getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (!dataLoaded) {
            runDataHooks(null);
        } else if (isRefreshable() && shouldLoad() && isLoadingEnabled()) {
            loadData(null);
            onLoadData(null);
        }
    }

    /**
     * Puts the menu this page creates on its own toolbar, which is no action bar: the menu is
     * made and prepared again here (on resume and when the screen's menu is invalidated) and a
     * tap on an item reaches {@link #onOptionsItemSelected}.
     */
    public void showOptionsMenu() {
        if (toolbar == null || !isResumed() || !(getActivity() instanceof AppCompatActivity)
                || ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            return;
        }
        Menu menu = toolbar.getMenu();
        menu.clear();
        if (hasOptionsMenu()) {
            onCreateOptionsMenu(menu, getActivity().getMenuInflater());
            onPrepareOptionsMenu(menu);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFullScreen() && getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows a blocking loading dialog until {@link #hideLoading()}.
     */
    public void showLoading() {
        if (!isNeedLoadingView() || getContext() == null) {
            return;
        }
        hideLoading();
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        hideLoading();
        if (busRegistered) {
            EventBus.unregister(this);
            busRegistered = false;
        }
        if (immersionBar != null) {
            immersionBar.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest.onResult(requestCode, grantResults);
    }

    /**
     * Called when back is pressed on this page.
     *
     * @return true when the fragment handled it
     */
    public boolean onBackPressed() {
        return handleBack() || handlesBackKey();
    }

    public boolean handleBack() {
        return false;
    }

    public boolean handlesBackKey() {
        return false;
    }

    /**
     * Back as the hosts ask it (AddDeviceActivity, the media activities): the same as
     * {@link #onBackPressed()}.
     */
    public boolean handleBackPressed() {
        return onBackPressed();
    }

    // ---- views ---------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return rootView != null ? (T) rootView.findViewById(id) : null;
    }

    public View findViewById(int id) {
        return findView(id);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    public void setTitleRes(int resId) {
        setTitle(resId);
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setActionBarTitle(int resId) {
        setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        TextView titleView = toolbar != null ? (TextView) toolbar.findViewById(R.id.common_toolbar_title) : null;
        if (titleView != null) {
            titleView.setText(title);
        } else if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void showToast(String msg) {
        if (getContext() == null) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public int getColor(int colorRes) {
        return ContextCompat.getColor(requireContext(), colorRes);
    }

    public int getColorById(int colorRes) {
        return getColor(colorRes);
    }

    public int getDimen(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * Whether the fragment is still added to a live activity, so its views and context can be
     * used (e.g. when a request answers late).
     */
    public boolean isActive() {
        return isAdded() && getActivity() != null && !getActivity().isFinishing() && !isDetached();
    }

    // ---- arguments -----------------------------------------------------------------------

    private Bundle args() {
        return getArguments() != null ? getArguments() : new Bundle();
    }

    protected Serializable serializeFromArguments(String key) {
        return args().getSerializable(key);
    }

    protected int intFromArguments(String key) {
        return args().getInt(key);
    }

    protected int intFromArguments(String key, int defValue) {
        return args().getInt(key, defValue);
    }

    protected long longFromArguments(String key) {
        return args().getLong(key);
    }

    protected long longFromArguments(String key, long defValue) {
        return args().getLong(key, defValue);
    }

    protected boolean booleanFromArguments(String key) {
        return args().getBoolean(key);
    }

    protected boolean booleanFromArguments(String key, boolean defValue) {
        return args().getBoolean(key, defValue);
    }

    protected String stringFromArguments(String key) {
        return args().getString(key);
    }

    protected <T extends Parcelable> T parcelableFromArguments(String key) {
        return args().getParcelable(key);
    }

    protected <T extends Parcelable> ArrayList<T> parcelableArrayListFromArguments(String key) {
        return args().getParcelableArrayList(key);
    }

    // ---- navigation ----------------------------------------------------------------------

    public void setSourceFragment(Fragment sourceFragment) {
        this.sourceFragment = sourceFragment;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Opens the fragment as the next page: in this activity when it hosts pages, else in a new
     * {@link StandardActivity}.
     */
    public void startFragment(Fragment fragment) {
        startFragmentForResult(fragment, -1);
    }

    public void startFragment(Fragment fragment, boolean addToBackStack) {
        addFragment(fragment, addToBackStack);
    }

    public void startFragment(Class<? extends Fragment> clazz) {
        startFragment(clazz, null);
    }

    public void startFragment(Class<? extends Fragment> clazz, Bundle args) {
        startFragmentForResult(clazz, args, -1);
    }

    public void startFragmentForResult(Class<? extends Fragment> clazz, int requestCode) {
        startFragmentForResult(clazz, null, requestCode);
    }

    public void startFragmentForResult(Class<? extends Fragment> clazz, Bundle args, int requestCode) {
        FragmentActivity host = getActivity();
        if (host instanceof FragmentRouter) {
            ((FragmentRouter) host).pushFragmentWithArgsForResult(this, clazz, args, requestCode);
        } else if (host != null) {
            Intent intent = new Intent(host, StandardActivity.class);
            if (args != null) {
                intent.putExtras(args);
            }
            intent.putExtra("extra_fragment", clazz);
            if (requestCode >= 0) {
                startActivityForResult(intent, requestCode);
            } else {
                startActivity(intent);
            }
        }
    }

    public void startFragmentForResult(Fragment fragment, int requestCode) {
        FragmentActivity host = getActivity();
        if (host instanceof FragmentRouter) {
            ((FragmentRouter) host).setTargetFragment(this, fragment, requestCode);
        } else {
            startFragmentForResult(fragment.getClass(), fragment.getArguments(), requestCode);
        }
    }

    /**
     * Opens a page by class: an Activity is started, a Fragment is opened as in
     * {@link #startFragment(Class)}.
     */
    @SuppressWarnings("unchecked")
    public void openPage(Class<?> clazz) {
        if (Activity.class.isAssignableFrom(clazz)) {
            startActivity(new Intent(getActivity(), clazz));
        } else {
            startFragment((Class<? extends Fragment>) clazz);
        }
    }

    /**
     * Leaves this page: pops it when pages are stacked in the activity, else closes the activity.
     */
    public void goBack() {
        FragmentActivity host = getActivity();
        if (host == null) {
            return;
        }
        FragmentManager fm = host.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            host.finish();
        }
    }

    /**
     * Closes this page: a page pushed over another one in the same screen goes back to it, any
     * other page closes its screen.
     */
    public void finish() {
        if (getActivity() == null) {
            return;
        }
        if (sourceFragment != null && getParentFragmentManager().getBackStackEntryCount() > 1) {
            getParentFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Hands a result to the page that opened this one for a result, or else to the activity.
     */
    public void setResult(int resultCode, Intent data) {
        if (sourceFragment != null && requestCode >= 0) {
            sourceFragment.onActivityResult(requestCode, resultCode, data);
        } else if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    /**
     * Opens the fragment over this page in the same container, hiding this one.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setSourceFragment(this);
        }
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.add(getId(), fragment, tag);
        transaction.hide(this);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public void replaceFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    /**
     * Puts the fragment in this page's place.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(getId(), fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * Sets the host activity's result; a page pushed for a result also hands it to its opener.
     */
    public void setActivityResult(int resultCode) {
        setActivityResult(resultCode, null);
    }

    public void setActivityResult(int resultCode, Intent data) {
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
        // A page pushed for a result in the same screen hands it to the page that opened it.
        if (sourceFragment != null && requestCode >= 0) {
            sourceFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setSwipeBackEnable(boolean enable) {
        if (getActivity() instanceof BaseActivity2) {
            ((BaseActivity2) getActivity()).setSwipeBackEnable(enable);
        }
    }

    public void setTitleBarVisibility(int visibility) {
        if (toolbar != null) {
            toolbar.setVisibility(visibility);
        }
    }

    /**
     * Shows or hides the host's bottom bar, the row of MainActivity's tabs. Hosts without tabs
     * (StandardActivity, AddDeviceActivity) have none, and nothing changes there.
     */
    public void setBottomBarVisible(boolean visible) {
        View tab = getActivity() != null ? getActivity().findViewById(R.id.riv_home) : null;
        if (tab != null && tab.getParent() instanceof View) {
            View bar = (View) tab.getParent();
            // Only the tab row itself, never a container that also holds the pages.
            if (bar.findViewById(R.id.main_activity_content) == null) {
                bar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Colours the page's own title bar and the status bar above it.
     */
    public void setTitleBarColor(View titleBar, int colorRes) {
        int color = getColor(colorRes);
        if (titleBar != null) {
            titleBar.setBackgroundColor(color);
        }
        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Whether grids inside scrolling settings pages are sized to their rows.
     */
    protected boolean needAdjustHeight() {
        return true;
    }

    // ---- loading and empty state ---------------------------------------------------------

    /**
     * The view holding the page's data: hidden while its state is empty.
     */
    public void bindLoadingView(View dataView) {
        this.dataView = dataView;
    }

    /**
     * Shows the data view, or the page's R.id.no_data view when there is no data.
     */
    public void setEmptyState(boolean empty) {
        if (dataView != null) {
            dataView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        View emptyView = findView(R.id.no_data);
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    public void finishLoading(boolean empty) {
        hideLoading();
        setEmptyState(empty);
    }

    /**
     * Runs the data hooks again.
     */
    public void reloadData() {
        runDataHooks(null);
    }

    /**
     * @param loaded false to have the data hooks run when the page next resumes, if they have not
     *               run yet; they run once per page (play pages call this after their view is made)
     */
    public void setInitFlag(boolean loaded) {
        dataLoaded = loaded || dataLoaded;
    }

    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }
}

/*
 * Shows a two-page pairing guide and starts the connection step when the user taps next. Swiping
 * the ViewPager keeps two indicator images in step with the page. Tapping next shows a loading
 * dialog and requests the device list by physical_id. On success, DeviceConnectFragment is started
 * for a result with request code 1; on failure, an error toast appears. A RESULT_OK coming back
 * for that code switches the screen to its timeout state, and tapping next from there runs the
 * same request again.
 */
package com.cydedex.ui.devadd.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

public class DeviceDescribeFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleText;

    private FrameLayout failureContainer;
    private ImageView failureImage;

    private ImageView firstIndicator;
    private ImageView secondIndicator;

    private ViewPager viewPager;
    /**
     * Holds the two guide pages. The adapter hands out these same View instances and never creates
     * new ones.
     */
    private ArrayList<View> pages;

    private Dialog progressDialog;

    private DeviceItem device;

    private LoadingBtn nextButton;

    @Override
    protected void initView() {
        setTitle(R.string.add_product);
        titleText = (TextView) findView(R.id.tv_con);
        nextButton = (LoadingBtn) findView(R.id.tv_next);
        nextButton.setOnClickListener(this);

        pages = new ArrayList<View>();
        failureImage = (ImageView) findView(R.id.img_faild);
        failureContainer = (FrameLayout) findView(R.id.Fl);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView viewFirstPage = new ImageView(getActivity());
        ImageView viewSecondPage = new ImageView(getActivity());
        viewFirstPage.setLayoutParams(params);
        viewFirstPage.setBackgroundResource(R.drawable.add_device_snap_1);
        viewSecondPage.setLayoutParams(params);
        viewSecondPage.setBackgroundResource(R.drawable.add_device_snap_2);

        pages.add(viewFirstPage);
        pages.add(viewSecondPage);

        firstIndicator = (ImageView) findView(R.id.iv_indicator_0);
        secondIndicator = (ImageView) findView(R.id.iv_indicator_1);
        // Page 0 starts selected, matching the pager's initial page.
        firstIndicator.setSelected(true);
        secondIndicator.setSelected(false);

        viewPager = (ViewPager) findView(R.id.view_pager);
        viewPager.setAdapter(new GuidePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {}
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            public void onPageSelected(int arg0) {
                // Position 0 selects the first indicator and any other position selects the
                // second, which covers both pages of this two-page guide.
                if (arg0 == 0) {
                    firstIndicator.setSelected(true);
                    secondIndicator.setSelected(false);
                } else {
                    firstIndicator.setSelected(false);
                    secondIndicator.setSelected(true);
                }
            }
        });
    }

    /**
     * Nulling the field makes repeat calls do nothing. Only the dialog that connectDevice stored
     * last is dismissed.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void loadData(Bundle bundle) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_device_describe, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled one, leaves the screen unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The connect step timed out
        if (requestCode == 1) {
            // Only texts and visibility change. The click handler still calls connectDevice, so
            // tapping "try again" reruns the whole request.
            nextButton.setText(R.string.try_again);
            titleText.setText(R.string.txt_adddev_type_lan_connect_time_out);
            failureImage.setVisibility(View.VISIBLE);
            failureContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. connectDevice reads physical_id and isNewPlatformDevice from
        // it and passes it on to DeviceConnectFragment.
        device = (DeviceItem) serializeFromArguments("device_item");
        super.onCreate(savedInstanceState);
    }


    private class GuidePagerAdapter extends PagerAdapter {

        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view must be removed here before instantiateItem can add the same instance
            // again, because an Android View can have only one parent.
            container.removeView(pages.get(position));
        }

        public int getCount() {
            return pages.size();
        }

        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            // The page View itself is the key object, so isViewFromObject compares by identity.
            return pages.get(position);
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.tv_next == v.getId()) {
            connectDevice();
        }
    }

    private void connectDevice() {
        // Each tap stores a new dialog, and the callback dismisses it whatever the outcome.
        progressDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), false);
        // Only ecode is checked. The returned items and JSON text are ignored, so this call serves
        // just as a gate before the connect step.
        DeviceRequests.getDeviceList(device.isNewPlatformDevice(), 1, device.physical_id, new ApiCallbacks.ListCallback<JsonItem>() {
            @Override
            public void onResult(int ecode, List<JsonItem> items, String jsonData) {
                dismissProgress();
                if (ResultUtils.isSuccess(ecode)) {
                    // Request code 1 is the value onActivityResult checks for the timeout case.
                    startFragmentForResult(DeviceConnectFragment.newInstance(device), 1);
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }

        });
    }
}

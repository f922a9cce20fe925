/*
 * Page asking the user to reopen cloud service for a device, which CloudLeadOpenActivity shows
 * when the device's cloud record reports status 2 or 7. createView reads the device and binds the
 * description and button, then initViews builds the description with a trailing learn-more link.
 * The button sends an owner to the package page and shows a permission toast to anyone else.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.WebNavigator;

public class CloudReopenFragment extends BaseFragment implements View.OnClickListener {

    public static CloudReopenFragment newInstance(DeviceItem device) {
        CloudReopenFragment fragment = new CloudReopenFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    private DeviceItem deviceItem;
    private TextView descriptionView;
    private LoadingBtn submitButton;


    private String descriptionText ;
    private String learnMoreText ;

    @Override
    protected void initViews() {
        // Texts are chosen by app language, Chinese for "zh" and English otherwise, and variant
        // six then overrides both.
        if(CydedexApp.getLanguage()=="zh") {
            descriptionText = "开通订阅服务,你可以随时查看你的云存储视频.";
            learnMoreText = "了解更多";
        }else{
            descriptionText = "With Fabrikam cloud service, you can get continuous\n cloud recording and access your footage\n from anywhere.";
            learnMoreText = "Learn more";
        }
        // In variant six the learn-more text is appended as plain text, so it cannot be tapped.
        if(AppConfig.isProductVariantSix()){
            descriptionText = "With Contoso Cloud Plan, get continuous\n cloud recording and access your footage from\n anywhere.";
            learnMoreText = "Learn more";
            descriptionView.setText(descriptionText);
            descriptionView.append(learnMoreText);
        }else {
            descriptionView.setText(descriptionText);
            // The span covers the whole learn-more text, from 0 to its length, and its exclusive
            // edges keep any text added later at either end outside the link.
            SpannableString ss = new SpannableString(learnMoreText);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    WebNavigator.openRegionalCloudService(activity);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.color_accent));
                    ds.setUnderlineText(true);
                }
            }, 0, learnMoreText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A transparent highlight stops the tapped link from drawing a coloured background.
            descriptionView.setHighlightColor(0);
            descriptionView.append(ss);
            // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // A non-owner sees a greyed button that still responds to taps by showing the permission
        // toast.
        if (!deviceItem.isOwned()) {
            submitButton.setBackgroundResource(R.drawable.adddev_btn_disable);
            submitButton.setTextColor(getResources().getColor(R.color.text_color_gray));
        }
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (deviceItem.isOwned()) {
            WebNavigator.openPackageUrl(activity, deviceItem.physical_id);
        }else {
            Toast.makeText(getContext(),R.string.txt_cloud_lead_open_permission,Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = null;
        deviceItem = (DeviceItem) serializeFromArguments("device_item");

        view = inflater.inflate(R.layout.fragment_reopen_cloud, null);

        descriptionView = (TextView)view.findViewById(R.id.mTv_http);
        submitButton = (LoadingBtn) view.findViewById(R.id.mBt_submit);

        return view;
    }

    @Override
    protected void initData(Bundle args) {

    }
}

/*
 * Shows a two-page swipeable power-up guide and, once the phone is on Wi-Fi, moves the user on to
 * the next setup step. initViews connects a ViewPager to the inner adapter and adds a page
 * listener. That listener shows the next button only on the second page and moves the selected
 * state between the two indicator images. onClick checks for a Wi-Fi connection and then starts
 * either the device-count step or the Wi-Fi config step, depending on a boolean resource; without
 * Wi-Fi it shows a message dialog. The adapter reuses the page views it removes, keeping their
 * child views in a holder stored as a view tag.
 */
package com.cydedex.ui.devadd.p;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.LinkedList;

/**
 * ZsLink 准备开始绑定进度流程
 */
public class EzlinkPowerUpFragment extends AddDevBaseFragment implements View.OnClickListener {
	private ViewPager viewPager;
	private TextView nextButton;
	private ImageView indicator1, indicator2;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_ezlink_fragment_power_up, null);
	}

	@Override
	protected void initViews() {
		setTitle(R.string.title_ezlink);
		viewPager = (ViewPager)findView(R.id.view_pager);
		nextButton = (TextView)findView(R.id.tv_next);
		indicator1 = (ImageView)findView(R.id.indicator_1);
		indicator2 = (ImageView)findView(R.id.indicator_2);
		// ViewPager does not call onPageSelected for the page it starts on, so the state for page
		// 0 is set here by hand.
		indicator1.setSelected(true);
		indicator2.setSelected(false);

		nextButton = (TextView)findView(R.id.tv_next);
		nextButton.setOnClickListener(this);
		viewPager.setAdapter(new PowerUpPagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if(position == 0) {
					nextButton.setVisibility(View.GONE);
					indicator1.setSelected(true);
					indicator2.setSelected(false);
				}else if(position == 1) {
					nextButton.setVisibility(View.VISIBLE);
					indicator1.setSelected(false);
					indicator2.setSelected(true);
				}
			}
		});
		setTitle(R.string.title_ezlink);
	}

	@Override
	protected void onViewReady(Bundle savedInstanceState) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_next:
			if(AppUtils.isConnectedToWifi(context)) {
				AddDevState addState = new AddDevState(3);
				// When the QR code is to carry the user id, the user first picks a device count;
				// otherwise the flow goes straight to Wi-Fi config with a count of 1.
				if(AppUtil.getBoolRes(R.bool.qr_code_contains_userid)) {
					startFragment(IpcCountFragment.newInstance(addState), true);
				}else {
					startFragment(WifiConfigFragment.newInstance(addState, 1), true);
				}
			}else {
				DialogUtils.showResMessage(context, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
			}
			break;
		default:
			break;
		}
	}


	private class PowerUpPagerAdapter extends PagerAdapter {
		/**
		 * Pages removed by destroyItem wait here, and instantiateItem takes from the front, so a
		 * new page is inflated only when this list is empty.
		 */
		private final LinkedList<View> recycledViews = new LinkedList<View>();

		@Override
		public int getCount() {
			// Exactly two pages; positions 0 and 1 are the only ones instantiateItem fills in.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object, so an identity check
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View)object;
			// The holder tag stays on the view, so the view can be rebound later without new
			// findViewById calls.
			recycledViews.add(view);
			container.removeView(view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PowerUpItemHolder itemHolder;
			View view;
			// Every view that enters recycledViews was made in this branch, so the cast of the
			// view_tag_item tag on the reuse path always finds a holder.
			if(recycledViews.size() == 0) {
				itemHolder = new PowerUpItemHolder();
				view = View.inflate(context, R.layout.item_zslink_power_up, null);
				itemHolder.icon = (ImageView)view.findViewById(R.id.iv);
				itemHolder.blinkIcon = (ImageView)view.findViewById(R.id.iv_blink);
				itemHolder.tipsText = (TextView)view.findViewById(R.id.tv_tips);
				view.setTag(R.id.view_tag_item, itemHolder);
			}else {
				view = recycledViews.removeFirst();
				itemHolder = (PowerUpItemHolder)view.getTag(R.id.view_tag_item);
			}
			// A reused view may still show the other page, so each branch sets the icon, the text
			// and the blink visibility again.
			if(position == 0) {
				itemHolder.icon.setImageResource(R.drawable.icon_ezlink_power_up_1);
				itemHolder.tipsText.setText(R.string.tips_ezlink_power_up_1);
				itemHolder.blinkIcon.setVisibility(View.GONE);
			}else if(position == 1) {
				itemHolder.icon.setImageResource(R.drawable.icon_ezlink_power_up_2);
				itemHolder.tipsText.setText(R.string.tips_ezlink_power_up_2);
				// The blink image's drawable must be an AnimationDrawable for the cast on the next
				// line to succeed; it is started each time page 1 is bound.
				itemHolder.blinkIcon.setVisibility(View.VISIBLE);
				((AnimationDrawable)itemHolder.blinkIcon.getDrawable()).start();
			}
			container.addView(view);
			return view;
		}

		/**
		 * Caches the three child views of a page so that rebinding a recycled page needs no
		 * lookups.
		 */
		private class PowerUpItemHolder {
			public ImageView icon;
			public ImageView blinkIcon;
			public TextView tipsText;
		}
	}
}

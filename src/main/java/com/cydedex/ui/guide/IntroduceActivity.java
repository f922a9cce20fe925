/*
 * Shows a swipeable set of introduction pages, one indicator dot per page and a start button on
 * the last page. The three resource arrays are read by page position, so page p shows
 * PAGE_IMAGES[p], PAGE_TITLES[p] and PAGE_TEXTS[p]. The image array's length sets the page count,
 * the dot count and which page is last. Skip and start both go through onClick.
 */
package com.cydedex.ui.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.smartz.SmartzHomeActivity;

/**
 * The introduction pages shown once per app version. Skipping or finishing them records the
 * version, so AppConfig.shouldShowAppGuide() is false until the next update, and opens the home.
 */
public class IntroduceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * All three arrays must have the same length, since the adapter indexes each of them with the
     * same position.
     */
    private static final int[] PAGE_IMAGES = {R.drawable.introduce_page_1, R.drawable.introduce_page_2, R.drawable.introduce_page_3};
    private static final int[] PAGE_TITLES = {R.string.txt_introduce_title_1, R.string.txt_introduce_title_2, R.string.txt_introduce_title_3};
    private static final int[] PAGE_TEXTS = {R.string.txt_introduce_desc_1, R.string.txt_introduce_desc_2, R.string.txt_introduce_desc_3};

    private ViewPager pager;
    private LinearLayout dotsLayout;
    private View startButton;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_introduce);
        pager = (ViewPager) findViewById(R.id.vp_introduce);
        dotsLayout = (LinearLayout) findViewById(R.id.ll_dots);
        startButton = findViewById(R.id.btn_start);
        startButton.setOnClickListener(this);
        findViewById(R.id.tv_skip).setOnClickListener(this);
        // Dots are added in page order, so child i of dotsLayout is the dot of page i, which
        // showPage relies on.
        for (int i = 0; i < PAGE_IMAGES.length; i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(R.drawable.introduce_dot);
            dotsLayout.addView(dot);
        }
        pager.setAdapter(new IntroduceAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // Applied directly for the first page, so the first dot is selected and the start button
        // hidden before any swipe.
        showPage(0);
    }

    private void showPage(int position) {
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            dotsLayout.getChildAt(i).setSelected(i == position);
        }
        // With three pages the button shows only at position 2; INVISIBLE rather than GONE keeps
        // its space in the layout.
        startButton.setVisibility(position == PAGE_IMAGES.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Runs the same for skip and start, so either one stores the current version code before
        // leaving.
        AppSettings.putInt("key_show_app_guide_by_version_code", CydedexApp.getVersionCode());
        Class<?> home = AppConfig.isSmartzBrand() ? SmartzHomeActivity.class : MainActivity.class;
        startActivity(new Intent(this, home));
        finish();
    }

    private class IntroduceAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGE_IMAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key and the view are the same
            // object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.item_introduce_page, container, false);
            ((ImageView) page.findViewById(R.id.iv_page)).setImageResource(PAGE_IMAGES[position]);
            ((TextView) page.findViewById(R.id.tv_page_title)).setText(PAGE_TITLES[position]);
            ((TextView) page.findViewById(R.id.tv_page_desc)).setText(PAGE_TEXTS[position]);
            // The page is inflated without being attached, so it has to be added to the pager here
            // and removed again in destroyItem.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

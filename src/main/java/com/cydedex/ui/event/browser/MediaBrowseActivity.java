/*
 * Opens a full-screen black pager over a list of MediaItems passed as a serializable extra,
 * starting on a chosen index. A FragmentStatePagerAdapter builds pages on demand: videos go to
 * VideoBrowseFragment and everything else to PictureFragment, which decodes the picture file
 * straight into an ImageView.
 */
package com.cydedex.ui.event.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.data.MediaItem;
import com.cydedex.library.base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through saved media ("extra_media_list") from "extra_select_index": pictures are shown,
 * videos play in a VideoBrowseFragment.
 */
public class MediaBrowseActivity extends BaseActivity {

    public static void start(Context context, List<MediaItem> items, int index) {
        Intent intent = new Intent(context, MediaBrowseActivity.class);
        // Copied into an ArrayList so the extra is Serializable whatever List type the caller
        // passed; the items themselves must be serializable too.
        intent.putExtra("extra_media_list", new ArrayList<>(items));
        intent.putExtra("extra_select_index", index);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        final List<MediaItem> items = (List<MediaItem>) getIntent().getSerializableExtra("extra_media_list");
        ViewPager pager = new ViewPager(this);
        // FragmentStatePagerAdapter attaches its fragments by the container's id, so the pager
        // needs one.
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(0xFF000000);
        // The pager is shown before the null check, so a missing list leaves an empty black
        // screen.
        setContentView(pager);
        if (items == null) {
            return;
        }
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                MediaItem item = items.get(position);
                return item.isVideo() ? VideoBrowseFragment.newInstance(item) : PictureFragment.newInstance(item);
            }

            @Override
            public int getCount() {
                return items.size();
            }
        });
        // An out-of-range index is clamped by ViewPager to the first or last page.
        pager.setCurrentItem(getIntent().getIntExtra("extra_select_index", 0), false);
    }

    /** One saved picture, fitted to the screen. */
    public static class PictureFragment extends Fragment {
        static PictureFragment newInstance(MediaItem item) {
            PictureFragment fragment = new PictureFragment();
            Bundle args = new Bundle();
            args.putSerializable("media_item", (Serializable) item);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView image = new ImageView(inflater.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            MediaItem item = (MediaItem) getArguments().getSerializable("media_item");
            if (item != null && item.mPicture != null) {
                // decodeFile returns null for a file it cannot read, which leaves the view empty.
                image.setImageBitmap(BitmapFactory.decodeFile(item.mPicture));
            }
            return image;
        }
    }
}

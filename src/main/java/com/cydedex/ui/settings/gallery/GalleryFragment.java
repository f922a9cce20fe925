/*
 * Shows the gallery as a read-only sectioned grid backed by a GalleryAdapter that is not in edit
 * mode. Each onResume reloads media from MediaSaver, updates the empty state and invalidates the
 * options menu, so onPrepareOptionsMenu hides the edit item, id 2, when the list is empty. Tapping
 * an item opens a clip player for type 3 items and the media browser for all others. The edit item
 * opens GalleryEditActivity, and an event message 327 removes one item from the grid.
 */
package com.cydedex.ui.settings.gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.helper.MediaSaveCallbacks;
import com.cydedex.helper.MediaSaver;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.ClipPlayFragment;

import java.util.List;

/**
 * 相册
 *
 */
@SuppressLint("ValidFragment")
public class GalleryFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    // GridView视图
    private GridView gridView;

    // 适配器
    private GalleryAdapter adapter;

    // 根视图
    private View rootView;

    private boolean isAdapterEmpty() {
        // With no adapter yet, the gallery counts as not empty.
        return (null != adapter) ? adapter.isEmpty() : false;
    }

    private void updateEmptyState() {
        setEmptyState(isAdapterEmpty());

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Invalidating the menu makes onPrepareOptionsMenu run again, so the edit item's
            // visibility follows the new contents.
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initViews() {
        setTitle(R.string.txt_gallery);

        gridView = (GridView)rootView.findViewById(R.id.lv_gallery_list);
        bindLoadingView(gridView);
        adapter = new GalleryAdapter(getActivity(), false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        MenuItem item;
        // Id 2 is the value that onOptionsItemSelected and onPrepareOptionsMenu look for.
        item = menu.add(Menu.NONE, 2,  Menu.NONE, getString(R.string.edit));
        item.setIcon(R.drawable.menu_icon_delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean isRefreshable()
    {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(R.layout.fragment_events_gallery, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is not in edit mode, so toggleSelection returns at once.
        adapter.toggleSelection(parent, view, position, id);
        // Type 3 items play in ClipPlayFragment; every other item opens the browser with the whole
        // list and the tapped position.
        if (adapter.getItems().get(position).mType == 3) {
            Logger.info("position = " + position);
            startFragment(ClipPlayFragment.newInstance(adapter.getItems().get(position)));
        } else {
            MediaBrowseActivity.start(getActivity(), adapter.getItems(), position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final List<MediaItem> items = adapter.getItems();
        switch (item.getItemId()) {
            case 2:
                // The edit screen opens only when there are items; otherwise the click passes on
                // to the superclass.
                if (items != null && items.size() > 0) {
                    Intent intent = new Intent(getActivity(), GalleryEditActivity.class);
                    startActivity(intent);
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(2).setVisible(!isAdapterEmpty());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        MediaSaver mediaSaver = MediaSaver.getInstance();
        if (mediaSaver != null) {
            mediaSaver.queryMedia(new MediaSaveCallbacks.ListCallback<MediaItem>() {
                @Override
                public void onResult(List<MediaItem> data) {
                    if (data != null) {
                        adapter.setItems(data);
                        adapter.notifyDataSetChanged();
                    }
                    // Runs even when data is null, so the empty state and the menu still refresh.
                    updateEmptyState();
                }
            });
        }
    }

    @Override
    protected void onMessage(EventMessage msg) {
        super.onMessage(msg);

        // event 327 carries a media item to remove from the list
        if (msg.what == 327) {
            MediaItem item = (MediaItem) msg.obj;
            adapter.removeItem(item);
        }
    }
}

/*
 * Runs the gallery edit screen, a grid backed by a GalleryAdapter in edit mode. Taps select items,
 * and a DeleteNumView shows the selected count and starts deletion. Each onResume reloads all
 * media from MediaSaver, which also clears the selection. Tapping the delete view asks for
 * confirmation; MediaSaver then deletes the selection, and its callback removes the deleted items,
 * refreshes the count and closes the screen once nothing is left.
 */
package com.cydedex.ui.settings.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.helper.MediaSaveCallbacks;
import com.cydedex.helper.MediaSaver;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.DeleteNumView;

import java.util.List;

/**
 * 相册编辑
 *
 */
public class GalleryEditActivity extends BaseActivity implements View.OnClickListener
{
    //adapter
    private GalleryAdapter adapter;
    //grid view
    private GridView gridView;
    //delete number
    private DeleteNumView deleteNumView;

    private void loadSelectedItems(){
        MediaSaver mediaSaver = MediaSaver.getInstance();
        if (mediaSaver != null) {
            mediaSaver.queryMedia(new MediaSaveCallbacks.ListCallback<MediaItem>() {
                @Override
                public void onResult(List<MediaItem> data) {
                    // A null result leaves the current grid as it is.
                    if (data == null) {
                        return;
                    }
                    adapter.setItems(data);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * 初始化GridView数据
     */
    private void initGridView() {
        gridView = (GridView) findViewById(R.id.lv_gallery_edit_list);
        deleteNumView = (DeleteNumView) findViewById(R.id.events_del_viewgroup);

        adapter = new GalleryAdapter(this, true);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles first and then reads the selection size, so the count matches the mark
                // just shown.
                adapter.toggleSelection(parent, view, position, id);
                deleteNumView.setDeleNum(adapter.getSelectedItems().size());
            }
        });
        deleteNumView.setOnClickListener(this);
    }

    /**
     * 删除所选项目
     */
    protected void deleteSelectedItems() {
        List<MediaItem> mediaItems = adapter.getSelectedItems();
        MediaSaver mediaSaver = MediaSaver.getInstance();
        // Passes the adapter's own selection list. Only the items the callback returns as deleted
        // are removed, and nothing changes when it returns none.
        mediaSaver.deleteMedia(mediaItems, new MediaSaveCallbacks.DeleteCallback<MediaItem>() {
            @Override
            public void onResult(boolean complete, List<MediaItem> data) {
                if (AppUtils.isListEmpty(data))
                    return;

                adapter.removeItems(data);
                deleteNumView.setDeleNum(adapter.getSelectedItems().size());
                adapter.notifyDataSetChanged();
                if (adapter.isEmpty()) {
                    // With no items left there is nothing to edit, so the screen closes.
                    finish();
                }
            }
        });
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_galleryedit_grid);
        setTitle(R.string.title_events_edit_select_picture);
        setRightText(R.string.txt_alert_btn_select);

        initGridView();

        initTitleBar();
    }

    @Override
    protected void onExit() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.events_del_viewgroup:
                DialogUtils.showResDialogNoTitle(this, R.string.txt_events_delete_item, R.string.cancel, R.string.delete,
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only the positive button deletes.
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    deleteSelectedItems();
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadSelectedItems();
    }

    @Override
    protected void refreshSelection() {
        // Switches between all items and no items selected, then updates the count and redraws the
        // grid.
        adapter.syncSelectionWithItems();

        deleteNumView.setDeleNum(adapter.getSelectedItems().size());
        adapter.notifyDataSetChanged();
    }
}

/*
 * Shows a three-column grid of media files grouped under date headers. initViewsAndEvents creates
 * the PhotoAdapter and a GridLayoutManager, then adds a span lookup that asks the adapter for each
 * position's view type. It attaches the adapter and finally calls loadPhotos. loadPhotos builds a
 * fixed list in which each header item is followed by its files, and hands that list to the
 * adapter. The list order alone decides the grouping, because the adapter shows items exactly in
 * list order.
 */
package com.cydedex.babymonitor;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

import java.util.ArrayList;

public class PhotoListActivity extends BaseActivity {
    private RecyclerView photoList;
    /**
     * Created before the span lookup, because the lookup reads view types from it.
     */
    private PhotoAdapter photoAdapter;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_babymonitor_photo_list);
        setTitle("Wonderful moment");
        photoList = findViewById(R.id.recyclerView);
        photoAdapter = new PhotoAdapter(this.mContext);
        // Three columns give each file one cell and each header three cells.
        final GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        photoList.setLayoutManager(layoutManager);
        // Because a header fills a whole row, the files before it can leave a row short. Two files
        // after the first header fill two cells, and the next header then starts a fresh row with
        // the third cell left empty.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(photoAdapter.getItemViewType(position) == 0){// date header takes the whole row
                    return layoutManager.getSpanCount();
                }
                // Every non-header row takes a single cell.
                return 1;
            }
        });
        // The layout manager and span lookup are set first, so the first layout already uses the
        // three-column grouping.
        photoList.setAdapter(photoAdapter);
        // Runs last because it calls setPhotos on the adapter created above.
        loadPhotos();
    }

    protected void loadPhotos(){
        // Each type 0 item begins a group that holds every type 1 item up to the next type 0.
        ArrayList<PhotoItem> photos = new ArrayList<>();
        // Header times are in seconds, because DateFormatUtil appends three zeros before building
        // the Date.
        photos.add(new PhotoItem(0 , 1684211750L));
        photos.add(new PhotoItem(1 , "/storage/emulated/0/Pictures/douyin/share_bcb3e825a123441aaec903ed7e3dde08.png"));
        photos.add(new PhotoItem(1 , "/storage/emulated/0/DCIM/Camera/IMG_20230516_074245.jpg"));
        photos.add(new PhotoItem(0,  1684165444L));
        photos.add(new PhotoItem(1, "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230515_234404_com.ss.android.ugc.aweme.jpg"));
        // An .mp4 path is still type 1, so it takes the photo row and is loaded by Glide like the
        // images.
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/share_e1d68faedec4129979dc7791ced6c8b4.mp4"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230515_232057_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230515_232047_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230515_230048_com.tencent.mtt.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230515_193122_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230515_193109_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230515_190401_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230515_185400_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(0,  1684079908L));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/tb_image_share_1684076366482.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/tb_image_share_1684074712697.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230514_175246_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/IMG_20230514_165145.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/IMG_20230514_165110.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/IMG_20230514_155338.jpg"));
        photos.add(new PhotoItem(0,  1683991260L));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/IMG_20230513_232100.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/IMG_20230513_232050.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/IMG_20230513_232036.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/IMG_20230513_232013.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/DCIM/Camera/IMG_20230513_232011.jpg"));
        photos.add(new PhotoItem(0,  1683905007L));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230512_232327_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230512_232320_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230512_232316_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230512_192549_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230512_192312_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230512_192020_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230512_191953_com.ss.android.ugc.aweme.jpg"));
        photos.add(new PhotoItem(1,  "/storage/emulated/0/Pictures/Screenshots/Screenshot_20230512_185811_com.ss.android.ugc.aweme.jpg"));
        // The adapter keeps this list and calls notifyDataSetChanged, which fills the grid.
        photoAdapter.setPhotos(photos);
    }
}

/*
 * The grid adapter shows stickerIcons, and a tap stores the index in selected and shows that image
 * on the stage. dragListener moves the sticker with the finger. refreshSelection, run by the title
 * bar's right button, measures the sticker on screen and returns the result.
 */
package com.cydedex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;

/**
 * Picks a sticker for a video and where it goes: a tap in the grid puts the sticker on the stage,
 * where it can be dragged. Done returns its index ("external_sticker_pos") and its centre in
 * screen pixels ("external_sticker_w", "external_sticker_h") to VideoEditActivity.
 */
public class AddStickerActivity extends BaseActivity {

    /** Sticker images; VideoEditActivity.stickerNames follows the same order. */
    public static int[] stickerIcons = new int[]{
            R.drawable.stickers_1, R.drawable.stickers_2, R.drawable.stickers_3, R.drawable.stickers_4,
            R.drawable.stickers_5, R.drawable.stickers_6, R.drawable.stickers_7, R.drawable.stickers_8,
            R.drawable.stickers_9, R.drawable.stickers_10, R.drawable.stickers_11, R.drawable.stickers_12};

    private View stage;
    private ImageView stickerView;
    /** Index of the sticker on the stage, -1 before one is picked. */
    private int selected = -1;
    private float touchDx;
    private float touchDy;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_sticker);
        setRightText(R.string.done);
        stage = findViewById(R.id.fl_sticker_stage);
        // The sticker view stays hidden until a pick and is moved only through dragListener.
        stickerView = (ImageView) findViewById(R.id.iv_sticker);
        stickerView.setVisibility(View.GONE);
        stickerView.setOnTouchListener(dragListener);
        GridView grid = (GridView) findViewById(R.id.gv_stickers);
        grid.setAdapter(new StickerAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking again swaps the image but keeps the sticker where it was dragged.
                selected = position;
                stickerView.setImageResource(stickerIcons[position]);
                stickerView.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Moves the sticker with the finger, kept inside the stage. */
    private final View.OnTouchListener dragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // This is the offset between the view's position and the finger in raw screen
                    // coordinates, so the sticker keeps its grip point instead of jumping its
                    // corner under the finger.
                    touchDx = v.getX() - event.getRawX();
                    touchDy = v.getY() - event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // x is clamped to 0..stage width - sticker width; a 1080 px stage and a 200 px
                    // sticker allow 0..880. y is clamped the same way.
                    float x = Math.max(0, Math.min(event.getRawX() + touchDx, stage.getWidth() - v.getWidth()));
                    float y = Math.max(0, Math.min(event.getRawY() + touchDy, stage.getHeight() - v.getHeight()));
                    v.setX(x);
                    v.setY(y);
                    return true;
            }
            return false;
        }
    };

    /** The title bar's right button: Done. Without a sticker nothing is returned. */
    @Override
    protected void refreshSelection() {
        if (selected >= 0) {
            int[] location = new int[2];
            // The reported point is the screen top-left plus half the size. For example, a 200 px
            // sticker at (100, 400) gives (200, 500).
            stickerView.getLocationOnScreen(location);
            Intent data = new Intent();
            data.putExtra("external_sticker_pos", selected);
            data.putExtra("external_sticker_w", location[0] + stickerView.getWidth() / 2);
            data.putExtra("external_sticker_h", location[1] + stickerView.getHeight() / 2);
            setResult(Activity.RESULT_OK, data);
        }
        // Without a pick, no result is set, so the caller gets the default RESULT_CANCELED.
        finish();
    }

    private class StickerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return stickerIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return stickerIcons[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, and only the image is set again.
                convertView = View.inflate(AddStickerActivity.this, R.layout.item_sticker, null);
            }
            ((ImageView) convertView.findViewById(R.id.iv_sticker_icon)).setImageResource(stickerIcons[position]);
            return convertView;
        }
    }
}

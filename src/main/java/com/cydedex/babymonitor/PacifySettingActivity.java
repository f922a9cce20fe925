/*
 * Shows a fixed list of song names together with five tabs and three switches. initViewsAndEvents
 * finds the views, fills songNames and attaches SongAdapter, then registers this activity as the
 * click handler for the tabs. onClick turns each tab id into an index from 1 to 5, and selectTab
 * recolours all five tabs from that index. The switches only log when toggled, and no tab is
 * highlighted until one is clicked.
 */
package com.cydedex.babymonitor;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;

public class PacifySettingActivity extends BaseActivity implements View.OnClickListener {
    private ListView songList;
    private TextView tab1,tab2,tab3,tab4,tab5;
    private LoadingSwitch switch0,switch1,switch2;
    /**
     * Holds the hard-coded song names that SongAdapter shows by position.
     */
    private ArrayList<String> songNames = new ArrayList<>();
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_babymonitor_pacify_setting);
        songList = findViewById(R.id.mLv);
        tab1 = findViewById(R.id.mTv_1);tab2 = findViewById(R.id.mTv_2);tab3 = findViewById(R.id.mTv_3);
        tab4 = findViewById(R.id.mTv_4);tab5 = findViewById(R.id.mTv_5);
        // All three switches must be found here, because bindClickListeners dereferences them.
        switch0 = findViewById(R.id.switch_0);switch1 = findViewById(R.id.switch_1);switch2 = findViewById(R.id.switch_2);
        initSongList();
        bindClickListeners();
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with other ids fall through without effect.
        switch (v.getId()){
            case R.id.mTv_1:
                selectTab(1);
                break;
            case R.id.mTv_2:
                selectTab(2);
                break;
            case R.id.mTv_3:
                selectTab(3);
                break;
            case R.id.mTv_4:
                selectTab(4);
                break;
            case R.id.mTv_5:
                selectTab(5);
                break;
        }
    }

    protected void initSongList(){

     songNames.add("Dandelion");
        songNames.add("Little Swan");
        songNames.add("Dream in Dark Blue");
        songNames.add("Clair De Lune");
        songNames.add("Canterburybells");
        songNames.add("Little Andel");
        songNames.add("Lyalkele");
        songNames.add("Happy Baby");
        songNames.add("Let Me Hug You");
        songNames.add("Candle in Dreams");
        songNames.add("Original sound soothing");
        // The adapter is set after all eleven names are added, so the first layout already shows
        // the full list.
        songList.setAdapter(new SongAdapter());
    }

    public void bindClickListeners(){
        // The tabs are looked up again by id; these lookups return the same views stored in tab1
        // to tab5.
        findViewById(R.id.mTv_1).setOnClickListener(this);
        findViewById(R.id.mTv_2).setOnClickListener(this);
        findViewById(R.id.mTv_3).setOnClickListener(this);
        findViewById(R.id.mTv_4).setOnClickListener(this);
        findViewById(R.id.mTv_5).setOnClickListener(this);
        switch0.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int checked) {
                // Each switch only writes a distinct log line; its checked value is ignored.
                Log.e("aaa","=================000");
            }
        });
        switch1.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int checked) {
                Log.e("aaa","=================001");
            }
        });
        switch2.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int checked) {
                Log.e("aaa","=================002");
            }
        });
    }

    /**
     * The tab whose number equals i gets the accent colour and the other four turn gray, so
     * selectTab(3) highlights only tab3. Any i outside 1 to 5 turns all five gray.
     */
    public void selectTab(int i){
        tab1.setBackgroundColor(i == 1 ? getResources().getColor(R.color.color_accent) : getResources().getColor(R.color.gray));
        tab2.setBackgroundColor(i == 2 ? getResources().getColor(R.color.color_accent) : getResources().getColor(R.color.gray));
        tab3.setBackgroundColor(i == 3 ? getResources().getColor(R.color.color_accent) : getResources().getColor(R.color.gray));
        tab4.setBackgroundColor(i == 4 ? getResources().getColor(R.color.color_accent) : getResources().getColor(R.color.gray));
        tab5.setBackgroundColor(i == 5 ? getResources().getColor(R.color.color_accent) : getResources().getColor(R.color.gray));
    }

    /**
     * getItem returns null and getItemId returns 0, so rows are identified only by position.
     */
    class SongAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return songNames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call instead of reusing convertView, so no check
            // state carries over between rows.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_pacify_music , null);
            TextView mTv = view.findViewById(R.id.mTv);
            CheckBox mCb = view.findViewById(R.id.mCb);
            mTv.setText(songNames.get(position));
            // Only position 5 is checked, which is the sixth name, "Little Andel". A box the user
            // toggles returns to this rule whenever its row is inflated again.
            mCb.setChecked(position == 5);
            return view;
        }
    }
}

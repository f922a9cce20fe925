/*
 * Shows a list of song names fetched for one device, and sends volume changes to that device.
 * initViewsAndEvents reads the DeviceItem from the intent extras. loadMusicList then fills
 * musicNames from the capabilities response and attaches PacifyMusicAdapter, and bindListeners
 * wires the seek bar and the switch. The shared volume field is written by the seek bar callbacks
 * and read by both setVolumeLevel and applyVolume.
 */
package com.cydedex.babymonitor;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PacifyMusicActivity extends BaseActivity {
    private SeekBar volumeSeekBar;
    private ListView musicList;
    /**
     * Filled only inside the capabilities callback and read by PacifyMusicAdapter, so it stays
     * empty until that response arrives.
     */
    private ArrayList<String> musicNames = new ArrayList<>();
    private DeviceItem device;
    private LoadingSwitch volumeSwitch;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_babymonitor_pacify_music);
        musicList = findViewById(R.id.mLv);
        volumeSeekBar = findViewById(R.id.mSeekBar);
        // loadMusicList dereferences device.physical_id, so a missing "device_item" extra ends in
        // a NullPointerException.
        device = (DeviceItem) getSerializeFromExtra("device_item");
        volumeSwitch = findViewById(R.id.mSwitch);

        setTitle("Pecify Music");
        // Both requests start here, before the listeners exist, and their callbacks arrive later.
        loadMusicList();
        bindListeners();
    }

    /**
     * Only name is read after construction; type and flag are always passed as 0.
     */
    class SongItem {
        private String id;
        private int type;
        private int flag;
        private String name;

        public SongItem(String id, int type, int flag, String name) {
            this.id = id;
            this.type = type;
            this.flag = flag;
            this.name = name;
        }
    }


    protected void loadMusicList(){
        // The status list response is received but not used.
        DeviceRequests.getDeviceStatusList(this.device.physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int index, JSONObject result) {
            }
        });

        DeviceRequests.getDeviceCapabilities(this.device.physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int index, JSONObject result) {
                try {
                    // Expects "data" to be an array of objects, each with "id" and "name"; a
                    // missing key throws and lands in the catch below.
                    JSONArray songsListArray = result.getJSONArray("data");
                    for (int i = 0; i < songsListArray.length(); i++) {
                        JSONObject songJson = (JSONObject) songsListArray.get(i);
                        SongItem songItem = new SongItem(songJson.getString("id") , 0 , 0 , songJson.getString("name"));
                        // Names are appended without clearing the list first, so each response
                        // adds to what is already there.
                        musicNames.add(songItem.name);
                    }
                    // The adapter is attached once, after the whole loop, so the list shows
                    // nothing until every entry has parsed.
                    musicList.setAdapter(new PacifyMusicAdapter());
                } catch (Exception e) {
                    // Any failure is only logged. Names added before the failing entry stay in
                    // musicNames, but no adapter is set.
                    Log.e("aaa",e.toString());
                }
            }
        });

    }


    public void bindListeners(){
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the seek bar stores its current position in volume without sending
                // anything.
                volume = volumeSeekBar.getProgress();
                Log.e("aaa","progress start: " + volume);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                volume = volumeSeekBar.getProgress();
                Log.e("aaa","progress stop: " + volume);
                // Only the position at release is sent, so dragging from 20 to 80 makes a single
                // request with 80.
                setVolumeLevel(volume);
            }
        });
        volumeSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int checked) {
                // The checked value is ignored; the last stored volume is sent through
                // setDeviceTypeInfo, which is 0 if the seek bar was never touched.
                applyVolume();
            }
        });
    }

    public void applyVolume(){
        // Reads the volume field rather than taking a parameter, so its value depends on earlier
        // seek bar events.
        DeviceRequests.setDeviceTypeInfo(device, volume, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int index, JSONObject result) {
                Log.e("aaa","setVolume  " + result.toString());
            }
        });
    }

    public void setVolumeLevel(int volume){
        // Uses the parameter, not the field, and only logs the response.
        DeviceRequests.setDeviceVolume(this.device, volume, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int index, JSONObject result) {
                Log.e("aaa","setVolume  " + result.toString());
            }
        });
    }

    /**
     * Written by the seek bar callbacks and read by applyVolume; it starts at 0.
     */
    int volume;


    /**
     * getItem returns null and getItemId returns 0 for every row, so rows are found only by
     * position in musicNames.
     */
    class PacifyMusicAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return musicNames.size();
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
            // A new row is inflated on every call and convertView is not reused.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_pacify_music_list , null);
            TextView mTv = view.findViewById(R.id.mTv);
            ImageView mIv = view.findViewById(R.id.mIv);
            mTv.setText(musicNames.get(position));
            return view;
        }
    }
}

/*
 * Lets the user pick the home screen background and view or change the location used for the home
 * screen. A horizontal list of five tiles reflects the stored selection. Tapping one of the first
 * four stores that index and posts it on the event bus, while the fifth opens a sheet to pick from
 * the gallery or take a photo, and a returned picture is saved and stored as index 5. The location
 * row goes through GPS, map availability and permission checks before opening a map screen. Its
 * text comes from saved preferences or from event 417.
 */
package com.cydedex.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.EventBus;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.PictureHelper;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class HomeSettingActivity extends BaseActivity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private TextTextItemView locationItem;
    private RecyclerView picRecyclerView;
    private PicAdapter picAdapter;
    /**
     * Tile position drawn as selected. It is -1 while the photo sheet is open and 5 after a custom
     * picture, and neither value matches any tile.
     */
    private int selectedIndex = 0;
    /**
     * Pixel width of each tile, computed in initView and read by every PicViewHolder constructor.
     */
    private int picWidth;
    private Uri photoUri;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home_setting);
        // The stored index is loaded before the adapter exists, so the first bind already
        // highlights the right tile.
        loadSelectedIndex();
        initView();
        initListeners();
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    /**
     * 初始化界面，设置标题， 获取屏幕宽度计算显示的图片宽度， 找到view，设置适配器
     */
    public void initView() {
        setTitle(R.string.txt_homesetting_title);
        //获取图片显示的宽度
        picWidth = (ScreenUtil.getScreenWidth(this) - AppUtil.dpToPx(this, 16.0f) - AppUtil.dpToPx(this, 24.0f)) / 3;

        locationItem = (TextTextItemView) findViewById(R.id.item_location);


        picRecyclerView = (RecyclerView) findViewById(R.id.mRc_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        picRecyclerView.setLayoutManager(layoutManager);
        // Keeps up to four off-screen tile views bound, so scrolling back to them does not rebind.
        picRecyclerView.setItemViewCacheSize(4);
        // Created after picWidth is set, since each holder reads picWidth when it is built.
        picAdapter = new PicAdapter();
        picRecyclerView.setAdapter(picAdapter);

        refreshLocation();
    }

    public void loadSelectedIndex() {
        selectedIndex = PictureHelper.getSelectedIndex();
    }


    public void initListeners() {
        locationItem.setOnClickListener(this);
        locationItem.setTopLineVisibility(false);

        picAdapter.setListener(new OnPicSelectListener() {
            @Override
            public void onPicSelected(int i) {
                // Position 4 clears the highlight with -1 and asks for a custom picture instead of
                // storing an index. Positions 0 to 3 are persisted and posted as event 416 with
                // the index as payload.
                selectedIndex = i == 4 ? -1 : i;
                // A full rebind redraws the accent background and check mark on every tile.
                picAdapter.notifyDataSetChanged();
                if (i == 4) {
                    showPhotoDialog();
                } else {
                    PictureHelper.setSelectedIndex(i);
                    EventBus.post(new EventMessage(416, i));
                }
            }
        });
    }


    @Override
    protected void onEventComming(EventMessage eventCenter) {
        switch (eventCenter.what) {
            case 417:
                // Event 417 carries the address name as its object.
                String addressName = (String) eventCenter.obj;
                locationItem.setValueText(addressName);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: // IMAGE PICK REQUEST CODE
                // A cancelled pick leaves the stored selection untouched.
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                try {
                    // Any failure while loading or saving, including missing data, shows a failure
                    // toast and the previous selection stays. Index 5 is stored once the picture is
                    // saved.
                    Bitmap bitmap = PictureHelper.loadBitmap(this, data.getData());
                    Logger.errorTagged("picture", "返回图片的宽高     " + bitmap.getWidth() + "    " + bitmap.getHeight());
                    PictureHelper.saveBitmap(bitmap);
                    PictureHelper.setSelectedIndex(5);
                } catch (Exception e) {
                    AppUtil.showShortToastRes(R.string.txt_homesetting_failed);
                }
                break;
            case 2: // PHOTO TAKE REQUEST CODE
                // 取消拍照时没有返回数据
                if (data == null) {
                    return;
                }
                // The bitmap is read from the data extra. When it is absent a failure toast shows
                // and the stored selection is kept.
                Bitmap bitmap = data.getParcelableExtra("data");
                if (bitmap == null) {
                    AppUtil.showShortToastRes(R.string.txt_homesetting_failed);
                } else {
                    PictureHelper.saveBitmap(bitmap);
                    PictureHelper.setSelectedIndex(5);
                }
                break;
            case 3:
                // Returning from the system location settings re-reads GPS state and the saved
                // address.
                refreshLocation();
                break;
            case 4:
                // Result from the map screen. Both a null result and a normal one end without
                // changing the row here.
                if(data == null){
                    return;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the location row is registered with this listener, so every click here is a tap on
        // it. The checks run in order: GPS off shows the settings dialog, no map support shows a
        // toast, and a missing permission triggers a request. The map screen opens with request
        // code 4 only when all three pass.
        if (!isGpsEnabled()) {
            showGpsDialog();
            return;
        }
        //判断地图是否可用
        if (!CydedexApp.getInstance().isMapAvailable()) {
            Toast.makeText(this, R.string.txt_homesetting_map_invalide, Toast.LENGTH_SHORT).show();
            return;
        }
        //判断是否有定位权限
        if (!hasLocationPermission()) {
            requestLocationPermission();
            return;
        } else {
            startActivityForResult(new Intent(mContext, GoogleMapLocationActivity.class),4);
        }
    }

    /**
     * 刷新位置
     */
    public void refreshLocation() {
        // GPS off takes priority over a missing permission, which takes priority over the saved
        // address; an empty saved address falls back to the unknown text.
        if (!isGpsEnabled()) {
            locationItem.setValueText(R.string.txt_homesetting_location_disable);
            return;
        }

        //判断是否有定位权限
        if (!hasLocationPermission()) {
            locationItem.setValueText(R.string.txt_homesetting_location_unknow);
            return;
        }

        // Only the city detail drives the row text; the weather value is read but not shown.
        String addressName = PreferenceHelper2.getInstance().getString("key_google_map_city_detail", "");
        String weatherInfo = PreferenceHelper2.getInstance().getString("key_google_map_weather", "");

        if (!TextUtils.isEmpty(addressName)) {
            locationItem.setValueText(addressName);
        } else {
            locationItem.setValueText(R.string.txt_homesetting_location_unknow);
        }
        TextUtils.isEmpty(weatherInfo);
    }

    /**
     * 显示访问相册选图片弹窗
     */
    public void showPhotoDialog() {
        ActionListSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(AppUtil.getStringRes(R.string.txt_homesetting_cancel))
                .setOtherButtonTitles(AppUtil.getStringRes(R.string.txt_homesetting_select_photo), AppUtil.getStringRes(R.string.txt_homesetting_take_photo))
                .setCancelableOnTouchOutside(true).setListener(new ActionListSheet.ActionSheetListener() {
            @Override
            public void onDismiss(boolean isCancel) {

            }

            @Override
            public void onOtherButtonClick(int index) {
                // Index 0 is the select-photo button and 1 the take-photo button, matching the
                // order passed to setOtherButtonTitles.
                switch (index) {
                    case 0:
                        pickFromGallery();
                        break;
                    case 1:
                        takePhoto();
                        break;
                }
            }
        }).show();
    }


    /**
     * 从相册中选取照片
     */
    public void pickFromGallery() {
        // Create an Intent with action as ACTION_PICK
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 routes the chosen image to the gallery branch of onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * 相机拍照
     */
    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Request code 2 routes the camera result to the photo branch of onActivityResult.
        startActivityForResult(takePictureIntent, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code and grant results are not inspected. The permission is checked again,
        // and the row is refreshed only if it is now held.
        if (PermissionUtil.hasPermission(this, 192)) {
            refreshLocation();
        }
    }

    /**
     * 判断是否有定位权限
     *
     * @return
     */
    public boolean hasLocationPermission() {
        return PermissionUtil.hasPermission(this, 64);
    }

    /**
     * 判断GPS是否开启
     *
     * @return true: 已经打开 false: 未打开
     */
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider; network-based location being on does not count as enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 申请定位权限
     */
    public void requestLocationPermission() {
        String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION };
        // Nothing is requested below API 23 or when coarse location is already granted; the
        // request uses code 1.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
        }
    }

    /**
     * 引导开启GPS
     */
    public void showGpsDialog() {
        DialogUtils.showConfirmTextDialog(mContext, String.format(getString(R.string.get_weather_location_permission)), String.format(getString(R.string.cancel)), String.format(getString(R.string.txt_confirm)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 is DialogInterface.BUTTON_POSITIVE, so only the confirm button opens the
                // location source settings, with request code 3 so the row is refreshed on return.
                if(which == -1){
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivityForResult(intent, 3);
                }
            }
        });

    }

    class PicAdapter extends RecyclerView.Adapter<PicViewHolder> {
        private OnPicSelectListener listener;

        private void setListener(OnPicSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PicViewHolder(View.inflate(HomeSettingActivity.this, R.layout.item_home_setting_pic, null));
        }

        @Override
        public void onBindViewHolder(final PicViewHolder holder, final int position) {
            // Each position shows a fixed built-in drawable.
            switch (position) {
                case 0:
                    holder.picView.setImageResource(R.drawable.bg_home_device);
                    break;
                case 1:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_1);
                    break;
                case 2:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_2);
                    break;
                case 3:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_3);
                    break;
                case 4:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_4);
                    break;
                case 5:
                    holder.picView.setImageResource(R.drawable.bg_home_setting_5);
                    break;
            }
            // The tile matching selectedIndex gets the accent background and a visible check mark;
            // every other tile is transparent with the mark hidden.
            holder.picView.setBackgroundColor(AppUtil.getColorValue(position == selectedIndex ? R.color.color_accent : R.color.transparent));
            holder.selectView.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
            // The listener captures the bound position and forwards it to onPicSelected when a
            // listener is set.
            holder.picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPicSelected(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Five tiles. The last one, position 4, opens the photo sheet instead of being stored
            // as a selection.
            return 5;
        }
    }

    class PicViewHolder extends RecyclerView.ViewHolder {
        private ImageView picView;
        private ImageView selectView;

        public PicViewHolder(View itemView) {
            super(itemView);
            picView = (ImageView) (itemView.findViewById(R.id.mPic_scence));
            selectView = (ImageView) itemView.findViewById(R.id.mIv_select);

            // Only the width from the layout is overridden, so three tiles fit across the screen
            // width minus the margins.
            ViewGroup.LayoutParams params = picView.getLayoutParams();
            params.width = picWidth;
            picView.setLayoutParams(params);
        }
    }

    interface OnPicSelectListener {
        /**
         * Receives the tapped tile position, 0 to 4.
         */
        void onPicSelected(int position);
    }
}

/*
 * Lets the user pick an image for one irrigation hole and saves it to the server. On creation it
 * reads the device, access and hole items from its arguments. initViews fetches the image list
 * into imageUrls and shows it in a grid whose first cell opens the camera flow once permissions
 * are granted. A grid pick stores imageUrl, which the title bar's right button submits; a captured
 * file arriving as event 24 is uploaded first and then submitted straight away. updateHoleImage
 * sends the hole identifiers with imageUrl, writes the URL into holeItem, broadcasts it as event
 * 402 and closes the fragment.
 */
package com.cydedex.ui.sensor.irrigation;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.api.FileUploader;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ImageListResponse;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.permission.PermissionCallback;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImagePicker;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.adapter.ImageAdapter;
import com.cydedex.ui.settings.userinfos.UserInfoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IrrigationImageFragment extends TitleBarFragment
{
    private AccessItem              accessItem;
    private HoleItem                holeItem;
    private GridView                imageGrid;
    private ImageAdapter            imageAdapter;
    private DeviceItem              deviceItem;

    /**
     * URL of the chosen image; it stays empty until a grid cell is picked or an upload succeeds,
     * and while it is empty the right button does nothing.
     */
    private String                  imageUrl;
    /**
     * Position handed to the adapter as its selected cell; both the initial state and the camera
     * cell use 100 instead of a real grid position.
     */
    private int	                    selectedIndex	= 100;
    /**
     * Server image URLs, shifted by one against the grid because cell 0 is the camera cell: cell n
     * shows imageUrls[n-1]. The adapter is built over this list and loadImageList appends to it.
     */
    private List<String>            imageUrls       = new ArrayList<>();
    /**
     * Created in initViews; the show() calls elsewhere have no null check, so initViews must run
     * before any request or upload.
     */
    private Dialog                  loadingDialog   = null;

    @Override
    protected boolean useEventBus() {return true;}

    @Override
    protected void onLeftClick() {goBack();}

    /**
     * 开始请求权限
     */
    private void requestCameraPermissions() {
        // The picker is opened only from onGranted; a denial is just logged and the user stays on
        // the grid.
        PermissionRequest.with(this).requestCode(100)
                .permissions(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION)
                .callback(new PermissionCallback() {
                    @Override
                    public void onDenied(int requestCode) {
                        Log.d("MainActivity", "失败100");
                    }
                    @Override
                    public void onGranted(int requestCode) {
                        Log.d("MainActivity", "成功100");
                        ImagePicker.start(IrrigationImageFragment.this, 1, true);
                    }
                })
                .request();
    }

    @Override
    protected void onRightClick()
    {
        // An empty imageUrl means nothing has been chosen yet, so the tap is ignored rather than
        // sending an empty image_url.
        if(!TextUtils.isEmpty(imageUrl)){
            updateHoleImage();
        }
    }

    @Override
    protected void initViews() {
        setTitle(R.string.select_image);
        imageGrid  = (GridView) findView(R.id.Image_Grid);
        // imageUrls is still empty at this point and is filled later by loadImageList's callback.
        imageAdapter	= new ImageAdapter(getActivity(),imageUrls);

        //GridView 监听事件
        imageGrid.setOnItemClickListener(new GridItemClickListener());
        imageGrid.setAdapter(imageAdapter);
        // Must exist before loadImageList, which shows it at once.
        loadingDialog           = DialogUtils.showDefaultLoadingDialog(getContext());
        loadImageList();
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.irrigation_fragment_image, null);
    }

    protected void onPrepare(Bundle savedInstanceState){}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before the request code is even checked.
        if(Activity.RESULT_OK != resultCode) return;
        if (requestCode == 8888)
        {
            // The "result" extra is read as a serializable list of paths, and only its first entry
            // is used.
            if (data != null && data.hasExtra("result"))
            {
                List<String> list = (List<String>) data.getSerializableExtra("result");
                String file = list.get(0);
                startFragment(UserInfoUtil.newInstance(file));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match those written by newInstance; holeItem is later changed and posted by
        // updateHoleImage.
        deviceItem              = (DeviceItem) serializeFromArguments("device_item");
        accessItem              = (AccessItem) serializeFromArguments("access_item");
        holeItem                = (HoleItem) serializeFromArguments("extra_hole_item");
    }

    /**
     * Gridview的监听类
     */
    private class GridItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            // Cell 0 has no URL. Tapping it resets the selection to 100 but keeps any earlier
            // imageUrl, so the right button could still submit that earlier pick.
            if(position==0)
            {
                selectedIndex = 100;
                requestCameraPermissions();
            }
            else
            {
                selectedIndex = position;
                // Offset by one for the camera cell: position 3 reads imageUrls[2].
                imageUrl = imageUrls.get(position-1);
                Logger.info(imageUrls.get(position-1));
            }
            // Runs in both branches so the grid highlight follows every tap.
            imageAdapter.setSelectedPosition(selectedIndex);
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onEvent(EventMessage message) {
        // Event 24 carries a local file path in obj; a missing or zero-length file is ignored with
        // no feedback.
        if(message.what == 24){
            File file = new File((String) message.obj);
            if(file.exists() && file.length() != 0){
                loadingDialog.show();
                FileUploader.upload(file.getAbsolutePath(), new FileUploader.UploadCallback() {
                    public void onResult(int errCode, String url){
                        // Dismissed before branching so the dialog closes on success and failure
                        // alike.
                        if(null != loadingDialog)loadingDialog.dismiss();
                        if(ResultUtils.isSuccess(errCode))
                        {
                            imageUrl    = url;
                            // A successful upload is submitted immediately, without waiting for
                            // the right button.
                            updateHoleImage();
                        }
                        else
                        {
                            AppUtil.showShortToastRes( R.string.tip_upload_failed);
                        }
                    }
                });
            }
        }
    }

    /**
     * The bundle keys here must stay in step with those read in onCreate.
     */
    public static IrrigationImageFragment newInstance(DeviceItem devItem, AccessItem access, HoleItem holeItem){
        IrrigationImageFragment fragment = new IrrigationImageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", devItem);
        bundle.putSerializable("access_item", access);
        bundle.putSerializable("extra_hole_item", holeItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void loadImageList(){
        loadingDialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", 1);
        DeviceRequests.sendRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR,ApiEndpoints.imageList, params, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int errCode, JSONObject result) {
                if(null != loadingDialog)loadingDialog.dismiss();
                if(ResultUtils.isSuccess(errCode)) {
                    Logger.info(result.toString());
                    // The JSON result is turned back into a string and parsed by Gson into
                    // ImageListResponse, whose getData gives the URL list.
                    ImageListResponse imageListResponse = new com.google.gson.Gson().fromJson(result.toString(),ImageListResponse.class);
                    List<String> imagelist	= imageListResponse.getData();
                    // A null list leaves imageUrls unchanged, but the grid is still refreshed.
                    if(imagelist!=null) {
                        // Adds to any existing entries rather than replacing them.
                        imageUrls.addAll(imagelist);
                    }
                    imageAdapter.notifyDataSetChanged();
                }
                else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(errCode));
                }
            }
        });
    }

    private void updateHoleImage(){
        loadingDialog.show();
        HashMap<String, Object> params	= new HashMap<>();
        // hub_id comes from the device item and physical_id from the access item, so all three
        // items must have been supplied as arguments.
        params.put("hub_id", deviceItem.physical_id);
        params.put("physical_id", accessItem.physical_id);
        params.put("hole_id", holeItem.hole_id);
        params.put("image_url",imageUrl);
        DeviceRequests.sendRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR,ApiEndpoints.waterHoleSet, params, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int errCode, JSONObject result) {
                if(null != loadingDialog)loadingDialog.dismiss();
                if(ResultUtils.isSuccess(errCode))
                {
                    // The local hole is updated only after the server accepts the change, so a
                    // failed request leaves holeItem as it was.
                    holeItem.image_url=imageUrl;
                    // Event 402 hands the updated hole to subscribers before the fragment closes.
                    EventBus.post(new EventMessage(402, holeItem));
                    goBack();
                }
                else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(errCode));
                }
            }
        });
    }
}

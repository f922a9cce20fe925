/*
 * Registers a face under either a newly typed name or a person picked from a grid of already
 * registered faces. The face comes from a FaceUnregisterData argument. The complete button is
 * enabled while a non-blank name or a grid selection exists, and a selection takes precedence over
 * the name when submitting. Flag 0 sends the request and waits for an EventBus message 330
 * carrying the server's JSON result, with a 10-second handler message as the fallback. Other flags
 * finish through chained API callbacks and go back directly.
 */
package com.cydedex.ui.face;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.FaceApi;
import com.cydedex.data.FaceListResponse;
import com.cydedex.data.face.RegisteredFaceItem;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.face.registered.RegisteredFaceAdapter;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸注册
 */
public class FaceRegisterNameFragment extends BaseFragment implements View.OnClickListener, RegisteredFaceAdapter.OnSelectListener {

    private InputEditTextView nameInput;
    private GridView faceGrid;
    private View completeButton;
    private List<RegisteredFaceItem> faceList;
    private RegisteredFaceAdapter faceAdapter;
    /**
     * Read once in onCreate. onClick dereferences it, so the fragment must be started with the
     * argument key used by FaceRegisterLocalActivity.
     */
    private FaceUnregisterData  faceData = null;
    /**
     * Index into faceList of the checked grid item, or -1 when none is checked.
     */
    private int selectedIndex = -1;
    private Dialog progressDialog;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_face_register_name, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        faceData= (FaceUnregisterData) serializeFromArguments("extra_argument_face_un_register_data");
    }

    @Override
    protected boolean isRetainable() {
        return true;
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        loadFaceList();
    }

    @Override
    protected void onMessageReceived(EventMessage message) {
        switch (message.what) {
            case 330:
                // Assumes onClick already created progressDialog; this event is only expected
                // after a flag-0 submission.
                progressDialog.dismiss();
                JSONObject ret = (JSONObject) message.obj;
                try {
                    if (ResultUtils.isOk(ret.getString("result"))) {
                        // Removes the pending timeout so its error toast does not also appear. On
                        // success it posts event 331 and leaves the screen.
                        handler.removeMessages(1);
                        EventBus.post(new EventMessage(331));
                        goBack();
                    } else {
                        handler.removeMessages(1);
                        AppUtil.showShortToast(AppUtil.getStringRes(R.string.errcode_default_tip));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //请求超时延时10s
                    // Fires only when no 330 event removed it within the 10000 ms scheduled after
                    // a flag-0 request was accepted.
                    progressDialog.dismiss();
                    AppUtil.showShortToast(AppUtil.getStringRes(R.string.errcode_default_tip));
                    break;
                default:
                    break;
            }
        }
    };

    private void loadFaceList() {
        FaceApi.getFaceList(2, new FaceApi.FaceListCallback() {

            @Override
            public void onResult(int result, FaceListResponse response) {
                // A null response or an empty list leaves the grid without an adapter, so
                // selectedIndex stays -1 and only the typed-name path can be used.
                faceList = response != null ? response.getData() : null;
                if (AppUtils.isListEmpty(faceList))
                    return;

                faceAdapter = new RegisteredFaceAdapter(mContext, faceList, false);
                faceGrid.setAdapter(faceAdapter);
                faceAdapter.setOnSelectListener(FaceRegisterNameFragment.this);
            }
        });
    }

    private boolean hasNameText(EditText editText){
        String text = editText.getText().toString().trim();
        return !TextUtils.isEmpty(text);
    }

    @Override
    public void onSelectChanged(int index, boolean checked) {
        // Unchecking any item resets the selection to -1, even if a different index had been
        // recorded.
        selectedIndex = checked ? index : -1;
        refreshSubmitState();
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshSubmitState();
        }
    };

    public boolean refreshSubmitState() {
        // Example: a name of only spaces with no selection trims to empty, so the button is
        // disabled; any visible character or any checked face enables it.
        if (!hasNameText(nameInput.getEditText()) && selectedIndex == -1) {
            completeButton.setEnabled(false);
            return false;
        } else {
            completeButton.setEnabled(true);
            return true;
        }
    }

    @Override
    protected void initView() {
        setTitle(R.string.txt_face_recognition_register);
        nameInput = (InputEditTextView) findView(R.id.face_register_name);
        nameInput.addTextChangedListener(textWatcher);
        faceGrid = (GridView) findView(R.id.gv_face_name);
        completeButton = findView(R.id.tv_face_register_select_complete);
        completeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_face_register_select_complete:
                progressDialog = DialogUtils.showDefaultLoadingDialog(mContext);
                // Flag 0 is what FaceRegisterLocalActivity sends for a locally picked photo. Any
                // other value takes the default branch, which works with a server-side face_id.
                switch (faceData.flag) {
                    case 0:
                        if (selectedIndex != -1) {
                            FaceApi.addFaceToPeople(faceList.get(selectedIndex).people_id, faceData.img_url, new ApiCallbacks.ResultCallback() {

                                @Override
                                public void onResult(int result) {
                                    if (ResultUtils.isSuccess(result)) {
                                        // Success here only means the request was accepted. The
                                        // final outcome arrives later as event 330, and this
                                        // delayed message is the fallback if it never does.
                                        handler.sendEmptyMessageDelayed(1, 10000);
                                    } else {
                                        progressDialog.dismiss();
                                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                                    }
                                }
                            });
                        } else {
                            // The untrimmed input text is sent, while the enable check trimmed it,
                            // so surrounding spaces are passed on as typed.
                            FaceApi.addPeople(faceData.flag, nameInput.getText().toString(), faceData.img_url, new ApiCallbacks.ResultCallback() {

                                @Override
                                public void onResult(int result) {
                                    if (ResultUtils.isSuccess(result)) {
                                        // -1 is the value of Activity.RESULT_OK, which
                                        // FaceRegisterLocalActivity checks on request 5 before
                                        // finishing.
                                        setResult(-1);
                                        handler.sendEmptyMessageDelayed(1, 10000);
                                    } else {
                                        progressDialog.dismiss();
                                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        if (selectedIndex != -1) {
                            final RegisteredFaceItem selectedItem = faceList.get(selectedIndex);
                            // The image is downloaded to one fixed "temp" file in the face
                            // directory, uploaded for the selected person, and then the original
                            // face_id is marked with state 1.
                            final String tempPath = CacheFileUtil.getDirPath("/shoai/face/") + "temp";
                            ImageLoader.loadImage(UrlUtil.buildImageUrl(faceData.img_url), tempPath, new OnSaveListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (!success) {
                                        progressDialog.dismiss();
                                        AppUtil.showShortToast(AppUtil.getStringRes(R.string.errcode_default_tip));
                                        return;
                                    }
                                    FaceApi.uploadPeopleFace(selectedItem.people_id, tempPath, new ApiCallbacks.ResultCallback() {
                                        @Override
                                        public void onResult(int result) {
                                            if (ResultUtils.isSuccess(result)) {
                                                // Whatever setFaceState reports, the dialog is
                                                // dismissed and the screen goes back.
                                                FaceApi.setFaceState(1, faceData.face_id, new ApiCallbacks.ResultCallback() {
                                                    @Override
                                                    public void onResult(int result) {
                                                        progressDialog.dismiss();
                                                        goBack();
                                                    }
                                                });
                                            } else {
                                                progressDialog.dismiss();
                                                AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                                            }
                                            // Runs after either upload outcome, so the temp copy
                                            // is removed whether the upload succeeded or failed.
                                            CacheFileUtil.deleteFile(tempPath);
                                        }
                                    });
                                }
                            });
                        } else {
                            // With no person selected, the face is registered by flag, face id,
                            // image URL and the typed name in one request.
                            FaceApi.registerFace(faceData.flag, faceData.face_id, faceData.img_url, nameInput.getText().toString(), new ApiCallbacks.ResultCallback() {
                                @Override
                                public void onResult(int result) {
                                    if (ResultUtils.isSuccess(result)) {
                                        progressDialog.dismiss();
                                        goBack();
                                    } else {
                                        progressDialog.dismiss();
                                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                                    }
                                }
                            });
                        }
                        break;
                }
                break;
            default:
                break;
        }

    }

   /**
    * Serializable so it can ride in intent extras and fragment arguments. For a local photo,
    * face_id is null, img_url holds a file path and flag is 0; other flags use img_url as input to
    * UrlUtil.buildImageUrl.
    */
   public static class FaceUnregisterData implements Serializable{
       public FaceUnregisterData(String faceId,String imgUrl,int flag){
           this.face_id=faceId;
           this.img_url=imgUrl;
           this.flag=flag;
       }
       public String face_id = null;
       public String img_url = null;
       public int flag = 0;
   }
}

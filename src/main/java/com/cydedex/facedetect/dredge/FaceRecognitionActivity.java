/*
 * Shows the registered faces in a grid that is fed by one shared list. initViewsAndEvents builds
 * the views and the adapter, then loadFaces fetches the faces from FaceApi, refills that list and
 * updates the adapter and the empty view. Because the event bus is bound, a 331 event starts
 * another load. Both the add button and a tap on the cell just past the last face open
 * FaceRegisterLocalActivity.
 */
package com.cydedex.facedetect.dredge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.FaceListResponse;
import com.cydedex.data.face.RegisteredFaceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.face.FaceRegisterLocalActivity;
import com.cydedex.ui.face.registered.RegisteredFaceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The people registered for face recognition. The trailing cell of the grid (or the button when
 * nobody is registered yet) registers another face; the list reloads once one was added (331).
 */
public class FaceRecognitionActivity extends BaseActivity implements View.OnClickListener, RegisteredFaceAdapter.OnSelectListener {

    private RegisteredFaceAdapter adapter;
    /**
     * loadFaces clears and refills this one list in place and then hands it to the adapter again
     * through updateItems.
     */
    private final List<RegisteredFaceItem> faces = new ArrayList<>();
    private View emptyView;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_face_recognition);
        setContentView(R.layout.activity_face_recognition);
        GridView grid = (GridView) findViewById(R.id.gv_faces);
        emptyView = findViewById(R.id.ll_empty_faces);
        findViewById(R.id.btn_add_face).setOnClickListener(this);
        adapter = new RegisteredFaceAdapter(this, faces, true);
        adapter.setOnSelectListener(this);
        grid.setAdapter(adapter);
        loadFaces();
    }

    private void loadFaces() {
        FaceApi.getFaceList(2, new FaceApi.FaceListCallback() {
            @Override
            public void onResult(int result, FaceListResponse response) {
                // The reply can arrive after the screen has begun closing, so it returns before
                // touching any view or the list.
                if (isFinishing()) {
                    return;
                }
                // On a failed result, or a success without a body, the grid keeps what it showed
                // and only a toast with the error message appears.
                if (!ResultUtils.isSuccess(result) || response == null) {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    return;
                }
                faces.clear();
                // Null data counts as no faces, so the grid empties and the empty view shows.
                if (response.getData() != null) {
                    faces.addAll(response.getData());
                }
                adapter.updateItems(faces);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(faces.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage msg) {
        if (msg.what == 331) {
            loadFaces();
        }
    }

    @Override
    public void onSelectChanged(int position, boolean selected) {
        // With 3 faces, positions 0 to 2 are faces and 3 is the trailing add cell; a tap on an
        // existing face does nothing here.
        if (position == faces.size()) {
            addFace();
        }
    }

    @Override
    public void onClick(View v) {
        addFace();
    }

    private void addFace() {
        startActivity(new Intent(this, FaceRegisterLocalActivity.class));
    }
}

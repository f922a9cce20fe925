/*
 * Shows one image full-screen in a zoomable Fresco view. newInstance stores the image reference
 * under the 'imageId' argument, onCreate reads it back, and onStart passes it through
 * UrlUtil.buildImageUrl into a new controller. createView must run before onStart because it looks
 * up both views that onStart configures. A single tap on the image finishes the host activity.
 */
package com.cydedex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.samples.zoomable.DoubleTapGestureListener;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.UrlUtil;

/**
 * 显示图片内容的页面
 *
 */
public class PlayFragment extends BaseFragment {

    private ZoomableDraweeView zoomableImage;
    private ProgressBar mLoadingBar;

    private String imageUrl;

    /**
     * The key 'imageId' must match the key read in onCreate; the value is treated as an image
     * reference for UrlUtil.buildImageUrl.
     */
    public static PlayFragment newInstance(String param1) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putString("imageId", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // imageUrl stays null when no arguments were supplied, and that null is still passed
            // to UrlUtil.buildImageUrl in onStart.
            imageUrl = getArguments().getString("imageId");
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // The loading bar is hidden before the load starts and is not shown again by this
        // fragment.
        mLoadingBar.setVisibility(View.GONE);
        zoomableImage.setAllowTouchInterceptionWhileZoomed(true);
        zoomableImage.setIsLongpressEnabled(false);
        // DoubleTapGestureListener handles double-tap zoom on the view; long press is turned off
        // just above.
        zoomableImage.setTapListener(new DoubleTapGestureListener(zoomableImage));
        // A new controller is built on every onStart, so returning to the screen reloads the image
        // from the same URL.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(UrlUtil.buildImageUrl(imageUrl))
                .build();
        zoomableImage.setController(controller);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_image_content, container, false);
        zoomableImage =  view.findViewById(R.id.iv_content);
        mLoadingBar = view.findViewById(R.id.pbar_loading);
        zoomableImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }


}

/*
 * Shows a bottom sheet with a horizontal strip of filter thumbnails and reports the chosen filter
 * by its index. The adapter reads the parallel name and icon arrays. Tapping a thumbnail stores
 * its position in the fragment's selectedIndex and rebinds every row, so only that icon is drawn
 * selected. The close icon dismisses without a callback. The done icon passes selectedIndex to the
 * listener given through setListener, but only once a thumbnail has been tapped, and then
 * dismisses.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cydedex.R;

public class FilterDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    private RecyclerView filterList;
    private ImageView closeButton, doneButton;
    private OnFilterSelectedListener listener;
    /**
     * Held on the class rather than in the fragment's arguments, so each newInstance call replaces
     * the value seen by every instance.
     */
    private static String title;

    // 用于记录当前选中的滤镜索引
    private int selectedIndex = -1;

    // 定义滤镜名字和图标数组
    private int[]         filterNames = {R.string.ve_filter_orignal, R.string.ve_filter_gray, R.string.ve_filter_sharp, R.string.ve_filter_bright, R.string.ve_filter_blur};
    /**
     * Index i of filterIcons pairs with index i of filterNames. The item count comes from
     * filterNames, so both arrays must keep the same length or binding throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[]         filterIcons = {R.drawable.ve_orignal, R.drawable.ve_gray, R.drawable.ve_sharp, R.drawable.ve_brightness, R.drawable.ve_blur};

    // DialogFragment 工厂方法，用于创建 FilterDialogFragment 实例
    public static FilterDialogFragment newInstance(String title) {
        FilterDialogFragment fragment = new FilterDialogFragment();
        FilterDialogFragment.title = title;
        return fragment;
    }

    // 设置滤镜选择监听器
    public void setListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // 关闭按钮点击事件
                dismiss();
                break;
            case R.id.iv_done:
                // 完成按钮点击事件
                if (selectedIndex > -1) {
                    // -1 means nothing has been tapped, so done then only dismisses. Once a
                    // thumbnail is chosen, listener is used without a check, so setListener must
                    // have been called before this.
                    listener.onFilterSelected(selectedIndex);
                }
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View view = inflater.inflate(R.layout.fragment_add_filter, container, false);
        filterList = view.findViewById(R.id.rvFilter);
        closeButton = view.findViewById(R.id.iv_close);
        doneButton = view.findViewById(R.id.iv_done);
        doneButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // 0 is LinearLayoutManager.HORIZONTAL, so the thumbnails scroll sideways.
        linearLayoutManager.setOrientation(0);
        filterList.setLayoutManager(linearLayoutManager);
        // 设置适配器
        filterList.setAdapter(new FilterAdapter(getContext()));
        return view;
    }

    // 滤镜列表的适配器
    public class FilterAdapter extends RecyclerView.Adapter {
        private Context context;

        public FilterAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return filterNames.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // 绑定数据到滤镜项视图
            FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
            filterViewHolder.icon.setImageResource(filterIcons[position]);
            filterViewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handler captures the bound position. Rebinding the whole list
                    // afterwards clears the selected flag on the previously chosen icon and sets
                    // it on this one.
                    selectedIndex = position;
                    notifyDataSetChanged(); // 通知数据改变，重新绑定视图
                }
            });

            // 根据选中状态设置视图的样式
            if (selectedIndex == position) {
                filterViewHolder.icon.setSelected(true);
            } else {
                filterViewHolder.icon.setSelected(false);
            }
            // getString resolves through the enclosing fragment, so binding needs the fragment to
            // be attached.
            filterViewHolder.nameView.setText(getString(filterNames[position]));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 创建滤镜项视图
            View view = View.inflate(context, R.layout.item_filters, null);
            return new FilterViewHolder(view);
        }

        // 滤镜项的ViewHolder
        public class FilterViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView  nameView;

            public FilterViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iv_item_stickers);
                nameView = (TextView) itemView.findViewById(R.id.tv_filter_name);
            }
        }
    }

    // 定义滤镜选择监听器接口
    public interface OnFilterSelectedListener {
        void onFilterSelected(int position);
    }
}

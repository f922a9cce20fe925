/*
 * Shows a bottom-anchored list of four thermostat-mode rows, each with an icon and a label from
 * string resources. A tapped row's position is reported as the mode to a mode-select listener.
 * Positions 0 to 3 index both modeIcons and the label switch in getView, so the array, the switch
 * cases and getCount must stay in the same order and size. The cancel view only closes the dialog.
 */
package com.cydedex.ui.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtil;

public class ModeSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView    modeList;
    private TextView    cancelView;

    // 模式图标
    private Integer[] modeIcons = {R.drawable.icon_thermostat_mode_button_gray,
            R.drawable.icon_thermostat_mode_auto_gray,
            R.drawable.icon_thermostat_mode_cool_gray,
            R.drawable.icon_thermostat_mode_hot_gray};

    public interface ModeSelectListener {
        public void onModeSelect(int mode);
    }

    /**
     * While this is null, tapping a row does nothing, not even dismiss (see onItemClick).
     */
    ModeSelectListener modeSelectListener;

    public ModeSelectDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    public void setModeSelectListener(ModeSelectListener listener) {
        this.modeSelectListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Only the cancel view is registered with this handler, so it closes without checking the
        // id.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_mode_select);
        cancelView = findViewById(R.id.mTv_cancle);
        modeList = findViewById(R.id.mLv);

        ModeAdapter adapter = new ModeAdapter();
        modeList.setAdapter(adapter);
        modeList.setOnItemClickListener(this);
        cancelView.setOnClickListener(this);

        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        Display display = win.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = win.getAttributes();
        // The height wraps the list content instead of taking a fixed fraction of the display, and
        // the width matches the display.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = display.getWidth();
        win.setAttributes(lp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is the mode code, so tapping the third row calls onModeSelect(2).
        // Dismiss sits inside the null check, so with no listener the dialog stays open.
        if (null != modeSelectListener) {
            modeSelectListener.onModeSelect(position);
            dismiss();
        }
    }

    private class ModeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at 4 to match the length of modeIcons and the four switch cases.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and getItemId returns 0 for every row. onItemClick therefore
            // works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call with no parent and filled by position. For
            // example, position 3 gets modeIcons[3] and the fourth label string.
            View rootView = View.inflate(getContext(), R.layout.item_thermostat_mode_setting, null);
            ImageView imageView = rootView.findViewById(R.id.mIv);
            TextView infoView = rootView.findViewById(R.id.mTv);
            imageView.setImageResource(modeIcons[position]);
            switch (position) {
                case 0:
                    infoView.setText(AppUtil.getStringRes(R.string.txt_thermostat_mode_off));
                    break;
                case 1:
                    infoView.setText(AppUtil.getStringRes(R.string.txt_thermostat_mode_auto));
                    break;
                case 2:
                    infoView.setText(AppUtil.getStringRes(R.string.txt_thermostat_mode_cool));
                    break;
                case 3:
                    infoView.setText(AppUtil.getStringRes(R.string.txt_thermostat_mode_heat));
                    break;
            }
            return rootView;
        }
    }
}

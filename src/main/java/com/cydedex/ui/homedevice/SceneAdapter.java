/*
 * Keeps its own copy of the modes, leaving out type 1001, and binds each one as a selectable item
 * with an icon chosen by mode type. A tap goes through only when both public flags are true, the
 * mode isn't already selected and no switch is pending. switchMode then sends the new mode through
 * LoginManager2. On success it marks only the tapped mode as selected.
 */
package com.cydedex.ui.homedevice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ModeInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The scene-mode strip of the home page. Tapping a mode that is not on switches the account to
 * it; the stored current mode then changes and the home page reloads its modes. Taps are ignored
 * while the strip scrolls (touchEnabled) or the page is being pulled (refreshEnabled).
 */
public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.ModeHolder> {

    /**
     * Both flags are public and set by the hosting page; the adapter reads them only when a tap
     * arrives.
     */
    public boolean touchEnabled = true;
    public boolean refreshEnabled = true;

    private final Context context;
    private final List<ModeInfo> modes = new ArrayList<>();
    /**
     * True from the moment a switch is sent until its result arrives, so a second tap can't start
     * another switch meanwhile.
     */
    private boolean switching;

    public SceneAdapter(Context context, List<ModeInfo> modes) {
        this.context = context;
        updateData(modes);
    }

    /**
     * A null list leaves the strip empty; otherwise the entries are copied into modes, so later
     * changes to the caller's list don't show until updateData runs again.
     */
    public void updateData(List<ModeInfo> list) {
        modes.clear();
        if (list != null) {
            for (ModeInfo info : list) {
                // The settings entry of the mode popup is not a mode.
                if (info.mode_type != 1001) {
                    modes.add(info);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ModeHolder(LayoutInflater.from(context).inflate(R.layout.item_home_scene_mode, parent, false));
    }

    @Override
    public void onBindViewHolder(ModeHolder holder, int position) {
        final ModeInfo info = modes.get(position);
        holder.nameText.setText(info.mode_name);
        holder.itemView.setSelected(info.isSelect);
        // Type 0 and type 1 each have their own icon; every other type shares the custom icon.
        if (info.mode_type == 0) {
            holder.icon.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
        } else if (info.mode_type == 1) {
            holder.icon.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
        } else {
            holder.icon.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchEnabled && refreshEnabled && !info.isSelect && !switching) {
                    switchMode(info);
                }
            }
        });
    }

    private void switchMode(final ModeInfo info) {
        switching = true;
        boolean sent = LoginManager2.updateModeAndSchedule(info.mode_type, -1, new LoginManager2.ResultCallback() {
            @Override
            public void onResult(int result) {
                // Cleared before the result is checked, so after a failed switch the user can tap
                // again.
                switching = false;
                if (ResultUtils.isSuccess(result)) {
                    for (ModeInfo mode : modes) {
                        // Compared by identity, so exactly the tapped mode ends up selected and
                        // every other one is cleared.
                        mode.isSelect = mode == info;
                    }
                    notifyDataSetChanged();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
        // When the request isn't sent, the flag is cleared here so the strip doesn't stay locked.
        if (!sent) {
            switching = false;
        }
    }

    @Override
    public int getItemCount() {
        return modes.size();
    }

    static class ModeHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final ImageView icon;

        ModeHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_mode_name);
            icon = (ImageView) itemView.findViewById(R.id.iv_mode_icon);
        }
    }
}

package com.cydedex.ui.media.view;

import android.view.View;
import android.widget.ImageView;

import com.cydedex.R;

/**
 * The control bar of the flash-back players, over views of the screen's layout: play, save,
 * share and full-screen items in the bar, plus a separate button that leaves full screen.
 */
public class PlayControlView {
    private final View panel;
    private final View landPanel;
    private final View exitFullscreenButton;
    private final ImageView playItem;
    private final View fullscreenItem;
    private final View saveItem;
    private final View shareItem;

    /**
     * @param panel                the portrait bar
     * @param landPanel            a landscape bar, or null when the portrait bar serves both
     * @param exitFullscreenButton the button shown in full screen to leave it
     */
    public PlayControlView(View panel, View landPanel, View exitFullscreenButton) {
        this.panel = panel;
        this.landPanel = landPanel;
        this.exitFullscreenButton = exitFullscreenButton;
        playItem = (ImageView) panel.findViewById(R.id.item_play);
        fullscreenItem = panel.findViewById(R.id.item_fullscreen);
        saveItem = panel.findViewById(R.id.item_save);
        shareItem = panel.findViewById(R.id.item_share);
    }

    public void setPlayIcon(int resId) {
        if (playItem != null) {
            playItem.setImageResource(resId);
        }
    }

    /** Play, save and share only work once the video is ready. */
    public void setControlsEnabled(boolean enabled) {
        for (View item : new View[]{playItem, saveItem, shareItem}) {
            if (item != null) {
                item.setEnabled(enabled);
            }
        }
    }

    /** In full screen the bar's full-screen item gives way to the exit button. */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreenItem != null) {
            fullscreenItem.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }
        if (exitFullscreenButton != null) {
            exitFullscreenButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        }
        if (landPanel != null) {
            landPanel.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
            panel.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }
    }

    public void setControlVisibility(int visibility) {
        panel.setVisibility(visibility);
        if (landPanel != null) {
            landPanel.setVisibility(visibility);
        }
    }

    public void setOnPlayClickListener(View.OnClickListener l) {
        setListener(playItem, l);
    }

    public void setOnFullscreenListener(View.OnClickListener l) {
        setListener(fullscreenItem, l);
        setListener(exitFullscreenButton, l);
    }

    public void setOnShareListener(View.OnClickListener l) {
        setListener(shareItem, l);
    }

    public void setOnSaveListener(View.OnClickListener l) {
        setListener(saveItem, l);
    }

    private static void setListener(View view, View.OnClickListener l) {
        if (view != null) {
            view.setOnClickListener(l);
        }
    }
}

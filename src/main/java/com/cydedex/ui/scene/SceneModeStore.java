package com.cydedex.ui.scene;

import android.text.TextUtils;

import com.cydedex.storage.prefs.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The order the user gave the scene modes, kept in the settings under KEY_MODE_ORDER as the
 * mode types joined with "," in display order (for example "3,0,1").
 */
public class SceneModeStore {

    static final String KEY_MODE_ORDER = "key_scene_mode_order";

    /** Position (0 to size-1) to mode type; empty when no order was saved. */
    public static Map<Integer, Integer> getModeOrder() {
        Map<Integer, Integer> order = new HashMap<>();
        String saved = AppSettings.getString(KEY_MODE_ORDER, "");
        if (TextUtils.isEmpty(saved)) {
            return order;
        }
        for (String type : saved.split(",")) {
            try {
                order.put(order.size(), Integer.parseInt(type.trim()));
            } catch (NumberFormatException e) {
                // a damaged entry is skipped
            }
        }
        return order;
    }
}

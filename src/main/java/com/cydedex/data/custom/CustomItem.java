/*
 * Holds a brand's flags for which main tabs and "me" entries to show. Each flag defaults to 1, so
 * a flag the configuration omits stays visible.
 */
package com.cydedex.data.custom;

import android.view.View;

import java.io.Serializable;

/**
 * Which main tabs and "me" entries a brand shows (1 shown, 0 hidden); all are shown unless the
 * brand's configuration says otherwise.
 */
public class CustomItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public MainTabPage main_tab_page = new MainTabPage();
    public HomeAction home_action = new HomeAction();

    /**
     * Only exactly 1 shows the view. Any other value gives GONE, so the hidden item takes no
     * space.
     */
    public static int getVisibility(int shown) {
        return shown == 1 ? View.VISIBLE : View.GONE;
    }

    public static class MainTabPage implements Serializable {
        private static final long serialVersionUID = 1L;

        public int home = 1;
        public int event = 1;
        public int discovery = 1;
        public int me = 1;
    }

    public static class HomeAction implements Serializable {
        private static final long serialVersionUID = 1L;

        public int assistent = 1;
        public int contacts = 1;
        public int gallery = 1;
        public int system_setting = 1;
        public int help_feedback = 1;
        public int share = 1;
    }
}

package com.cydedex.storage.prefs;

import com.cydedex.CydedexApp;

/**
 * <p>The settings of {@link AppSettings}, under the name part of the code reads them by.</p>
 */
public class PreferenceHelper2 extends AppSettings {

    private PreferenceHelper2() {
        super(CydedexApp.getContext());
    }
}

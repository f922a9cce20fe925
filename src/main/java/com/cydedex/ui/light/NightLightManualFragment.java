package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cydedex.R;

/**
 * Panel of the manual night light mode (mode 0). The mode itself is set by NightLightSetFragment;
 * this panel only tells that the light is switched by hand.
 */
public class NightLightManualFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_night_light_set_manual, container, false);
    }
}

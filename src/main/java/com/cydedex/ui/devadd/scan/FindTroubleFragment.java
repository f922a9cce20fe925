/*
 * Shows the add-device troubleshooting list, from which the user can go back to barcode scanning.
 * newInstance stores the flow state under "status_info" in the arguments. Clicking the scan item
 * builds a BarcodeScanFragment from the current addState and pushes it with startFragment, so the
 * scanner continues the same add-device session.
 */
package com.cydedex.ui.devadd.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDevBaseFragment.AddDevState;

public class FindTroubleFragment extends AddDevBaseFragment implements View.OnClickListener {

    private View scanButton;

    /**
     * The state goes through the arguments bundle rather than a field, so it is kept when Android
     * recreates the fragment.
     */
    public static FindTroubleFragment newInstance(AddDevState info) {
        FindTroubleFragment fragment = new FindTroubleFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    private void navigateToScanner() {
        BarcodeScanFragment fragment = BarcodeScanFragment.newInstance(addState);
        startFragment(fragment, true);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        scanButton = findView(R.id.item_scan_bar_code);
        scanButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {}

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_find_trouble_list, null);
    }

    @Override
    public void onClick(View v) {
        // Only the scan item has this listener attached, so any other id is ignored.
        int id = v.getId();
        if (id == R.id.item_scan_bar_code) {
            navigateToScanner();
        }
    }
}

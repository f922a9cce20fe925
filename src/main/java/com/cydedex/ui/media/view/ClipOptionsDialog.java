/*
 * createOptionsDialog puts the orientation, start time and sound state in the fragment's
 * arguments. onCreateDialog reads them back to build a dialog with a single-choice list of lengths
 * and a sound check box. The choice field tracks the selected row. OK sends the matching length in
 * minutes and the box's state at that moment to the listener.
 */
package com.cydedex.ui.media.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.cydedex.support.util.DateUtil;

/**
 * Asks how long a cloud clip starting at the selected time should be (1, 3 or 5 minutes) and
 * whether its sound is on, then hands the choice to the listener.
 */
public class ClipOptionsDialog extends DialogFragment {
    /**
     * Row order of the dialog; choice indexes into this array.
     */
    private static final int[] LENGTHS = {1, 3, 5};

    public interface PlayRequestListener {
        void onPlayRequest(int minutes, boolean isOsdState);
    }

    private PlayRequestListener listener;
    /**
     * Defaults to 0, so the first length (1 minute) is preselected.
     */
    private int choice = 0;

    /**
     * The values travel in the arguments bundle rather than in fields, so they come back if the
     * fragment is recreated.
     */
    public static ClipOptionsDialog createOptionsDialog(boolean portrait, long startMillis, boolean osdState) {
        ClipOptionsDialog dialog = new ClipOptionsDialog();
        Bundle args = new Bundle();
        args.putBoolean("portrait", portrait);
        args.putLong("start_time", startMillis);
        args.putBoolean("osd_state", osdState);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Returns the dialog so the call can be chained after createOptionsDialog.
     */
    public ClipOptionsDialog setOptionsListener(PlayRequestListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String[] labels = new String[LENGTHS.length];
        for (int i = 0; i < LENGTHS.length; i++) {
            // For example, 1 becomes "1 minute" and 5 becomes "5 minutes".
            labels[i] = LENGTHS[i] + (LENGTHS[i] == 1 ? " minute" : " minutes");
        }
        final CheckBox sound = new CheckBox(getActivity());
        sound.setText("Sound");
        // Only the starting state; whatever the box shows when OK is pressed is what gets
        // reported.
        sound.setChecked(args.getBoolean("osd_state"));
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(DateUtil.formatMillisGmt("yyyy-MM-dd HH:mm:ss", args.getLong("start_time")))
                .setSingleChoiceItems(labels, choice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index, matching the positions in LENGTHS.
                        choice = which;
                    }
                })
                .setView(sound)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, OK just closes the dialog.
                        if (listener != null) {
                            listener.onPlayRequest(LENGTHS[choice], sound.isChecked());
                        }
                    }
                })
                .create();
        // Portrait dialogs sit at the bottom of the screen; the window can be null, so it is
        // checked first.
        if (args.getBoolean("portrait") && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        return dialog;
    }
}

/*
 * Queries the media store for audio marked as music, sorted by title, into two lists that share
 * their indexes. Titles fill the dialog and paths stay behind it, so picking row i sends path i to
 * the listener. With no music, the dialog shows only a message and Cancel.
 */
package com.cydedex.ui.media.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the music on the phone; the chosen track's file path goes to the listener, which mixes it
 * into the video.
 */
public class MusicDialogFragment extends DialogFragment {

    public interface OnMusicSelectedListener {
        void onMusicSelected(String uri);
    }

    /**
     * Null until setListener; a pick made without it only closes the dialog.
     */
    private OnMusicSelectedListener listener;

    public static MusicDialogFragment newInstance(String videoPath) {
        MusicDialogFragment fragment = new MusicDialogFragment();
        Bundle args = new Bundle();
        args.putString("video_path", videoPath);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnMusicSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // titles and paths are filled together, so the same index refers to the same track in
        // both.
        final List<String> titles = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        // The projection fixes the columns: 0 is the title and 1 is the DATA file path. The query
        // can return null, and then both lists stay empty.
        Cursor cursor = requireContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    titles.add(cursor.getString(0));
                    paths.add(cursor.getString(1));
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNegativeButton(android.R.string.cancel, null);
        if (titles.isEmpty()) {
            builder.setMessage("No music found on this phone.");
        } else {
            builder.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // Sends the track's DATA path, not a content URI.
                        listener.onMusicSelected(paths.get(which));
                    }
                }
            });
        }
        return builder.create();
    }
}

/*
 * Shows a one-line text prompt and, on OK with non-blank text, renders that text in white with a
 * black shadow into an ARGB bitmap. The bitmap is saved as a PNG in the video's folder, or in the
 * cache folder when there is none. The listener, if set, receives the file's absolute path and the
 * bitmap's pixel size. Nothing is written or reported when the text is blank or the file can't be
 * opened.
 */
package com.cydedex.ui.media.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Asks for a caption and draws it as a transparent PNG next to the video, which the editor then
 * lays over the video. The listener gets the image path and size.
 */
public class TextDialogFragment extends DialogFragment {

    public interface OnTextSelectedListener {
        void onTextAdded(String filePath, int width, int height);
    }

    private OnTextSelectedListener listener;

    public static TextDialogFragment newInstance(String videoPath) {
        TextDialogFragment fragment = new TextDialogFragment();
        Bundle args = new Bundle();
        args.putString("video_path", videoPath);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnTextSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        // Blank or whitespace-only text closes the dialog without creating an
                        // image.
                        if (!TextUtils.isEmpty(text)) {
                            renderText(text);
                        }
                    }
                })
                .create();
    }

    private void renderText(String text) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(24 * getResources().getDisplayMetrics().scaledDensity);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Adds 4 px of padding on each side. For example, text measuring 100.3 px gives a width of
        // 101 + 8 = 109.
        int width = (int) Math.ceil(paint.measureText(text)) + 8;
        int height = (int) Math.ceil(fm.bottom - fm.top) + 8;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // fm.top is negative, so a baseline at 4 - fm.top puts the top of the tallest glyph 4 px
        // below the edge.
        new Canvas(bitmap).drawText(text, 4, 4 - fm.top, paint);

        String videoPath = getArguments().getString("video_path");
        // Uses the directory holding the video, or the app cache when there is no video path or it
        // has no parent.
        File dir = videoPath != null && new File(videoPath).getParentFile() != null
                ? new File(videoPath).getParentFile() : requireContext().getCacheDir();
        // A millisecond timestamp gives each caption its own file name.
        File file = new File(dir, "text_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // If the file can't be opened, the listener is never called. The finally block still
            // recycles the bitmap.
            return;
        } finally {
            // After this point the image exists only as the file on disk.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (listener != null) {
            listener.onTextAdded(file.getAbsolutePath(), width, height);
        }
    }
}

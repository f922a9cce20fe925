package com.facebook.fresco.helper.listener;

/** Stand-in for fresco-helper's OnSaveListener: told whether an image was saved to a file. */
public interface OnSaveListener {
    void onResult(boolean success);
}

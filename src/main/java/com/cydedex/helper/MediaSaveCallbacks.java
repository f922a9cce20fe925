package com.cydedex.helper;

import java.util.List;

/** Answers of MediaSaver. */
public class MediaSaveCallbacks {

    public interface MediaSaveListener<T> {
        void onSaveResult(int result, T item);
    }

    public interface ListCallback<T> {
        void onResult(List<T> items);
    }

    public interface DeleteCallback<T> {
        /** complete: every item was deleted; deleted: the items that were. */
        void onResult(boolean complete, List<T> deleted);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }
}

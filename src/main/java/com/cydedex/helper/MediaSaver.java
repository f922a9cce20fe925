/*
 * Keeps a gallery of saved media items as a list in memory, loaded lazily from a JSON file in the
 * app's files directory and rewritten in full after each change. save writes the JPEG and adds the
 * item on the caller's thread. queryMedia, deleteMedia and updateMedia run as tasks on the single
 * worker thread and post their answers through a main-looper Handler. Each path that touches the
 * list holds the MediaSaver lock. An item is identified by its picture and video paths together,
 * and reset drops the cached list so the next use reads the file again.
 */
package com.cydedex.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.data.MediaItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's gallery of snapshots and recordings: saves a picture (or a recording's thumbnail) to
 * the item's picture path and keeps an index of the saved items in the app's files. Saving is
 * done at once; the other work runs on one background thread and answers on the main thread.
 */
public class MediaSaver {

    /**
     * File name of the index, resolved under the app's files directory by indexFile().
     */
    private static final String INDEX_FILE = "media_index.json";

    private static MediaSaver instance;

    /**
     * A single-thread executor runs queued tasks one at a time in submission order, so a query
     * queued after a delete sees the delete's result.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached index, newest first; null until the first index() call and again after reset(). It is
     * read and changed only while holding this object's lock.
     */
    private List<MediaItem> items;

    /**
     * Lazily created singleton; the method is synchronized so that concurrent first calls still
     * share one instance.
     */
    public static synchronized MediaSaver getInstance() {
        if (instance == null) {
            instance = new MediaSaver();
        }
        return instance;
    }

    private File indexFile() {
        return new File(CydedexApp.getInstance().getFilesDir(), INDEX_FILE);
    }

    /**
     * Loads the list on first use. A missing file or a null Gson result (an empty file) gives an
     * empty list. An IOException or a RuntimeException from Gson on malformed JSON is logged and
     * also leaves the list empty, so the next writeIndex replaces the file with only the items
     * added after that.
     */
    private List<MediaItem> index() {
        if (items == null) {
            items = new ArrayList<MediaItem>();
            File file = indexFile();
            if (file.exists()) {
                try (Reader reader = new FileReader(file)) {
                    List<MediaItem> stored = new Gson().fromJson(reader, new TypeToken<List<MediaItem>>() {}.getType());
                    if (stored != null) {
                        items.addAll(stored);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

    /**
     * Serialises the whole cached list over the file. It returns false on an IOException, leaving
     * memory ahead of disk. It reads the field directly, so callers call index() first.
     */
    private boolean writeIndex() {
        try (Writer writer = new FileWriter(indexFile())) {
            new Gson().toJson(items, writer);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal. For example, picture "a.jpg" with no video
     * matches another "a.jpg" with no video, but not one whose video is "a.mp4".
     */
    private static boolean samePaths(MediaItem a, MediaItem b) {
        return TextUtils.equals(a.mPicture, b.mPicture) && TextUtils.equals(a.mVideo, b.mVideo);
    }

    /**
     * Writes the bitmap (if any) as JPEG to item.mPicture and adds the item to the gallery.
     * Returns false, without calling back, when the item has no picture path. Done at once: the
     * listener hears before this returns, as the callers drop their pending record right after.
     */
    public boolean save(final MediaItem item, final Bitmap bitmap, final MediaSaveCallbacks.MediaSaveListener<MediaItem> listener) {
        if (item == null || TextUtils.isEmpty(item.mPicture)) {
            return false;
        }
        new Runnable() {
            @Override
            public void run() {
                // 0 means success and 1 means failure; the value is what the listener receives.
                int result = 0;
                // With a null bitmap nothing is written and the item is still indexed under its
                // existing paths.
                if (bitmap != null) {
                    File file = new File(item.mPicture);
                    if (file.getParentFile() != null) {
                        // Missing folders are created first; the result of mkdirs is not checked,
                        // and a failure surfaces as an IOException from the stream.
                        file.getParentFile().mkdirs();
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // JPEG at quality 90. If compress returns false the result becomes 1 and
                        // the item is not indexed.
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                            result = 1;
                        }
                    } catch (IOException e) {
                        result = 1;
                    }
                }
                if (result == 0) {
                    synchronized (MediaSaver.this) {
                        // Inserting at position 0 keeps the list newest first, the order
                        // queryMedia returns.
                        index().add(0, item);
                        // If the write fails, the item stays in the list in memory and the
                        // listener still gets 1.
                        if (!writeIndex()) {
                            result = 1;
                        }
                    }
                }
                if (listener != null) {
                    listener.onSaveResult(result, item);
                }
            }
        }.run();
        // True means the item was accepted and the listener has already been called.
        return true;
    }

    /** The saved items whose files still exist, newest first. */
    public void queryMedia(final MediaSaveCallbacks.ListCallback<MediaItem> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh list is built, so the callback gets a snapshot taken under the lock
                // rather than the live index.
                final List<MediaItem> result = new ArrayList<MediaItem>();
                synchronized (MediaSaver.this) {
                    for (MediaItem item : index()) {
                        // A non-empty video path takes precedence, so a recording is listed while
                        // its video exists, whatever happened to its thumbnail. An item with
                        // neither path gives null and is skipped.
                        String path = !TextUtils.isEmpty(item.mVideo) ? item.mVideo : item.mPicture;
                        if (path != null && new File(path).exists()) {
                            result.add(item);
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /** Deletes the items' files and drops them from the gallery. */
    public void deleteMedia(final List<MediaItem> toDelete, final MediaSaveCallbacks.DeleteCallback<MediaItem> callback) {
        // The input is copied before queuing, so later changes to the caller's list do not reach
        // the task.
        final List<MediaItem> targets = new ArrayList<MediaItem>(toDelete);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final List<MediaItem> deleted = new ArrayList<MediaItem>();
                boolean written;
                synchronized (MediaSaver.this) {
                    for (MediaItem item : targets) {
                        // The flag starts true, so an item with no paths counts as removed. A file
                        // counts as gone when delete succeeds or it no longer exists, and both
                        // files must be gone: a video that stays keeps the flag false even if the
                        // picture was deleted.
                        boolean removed = true;
                        if (!TextUtils.isEmpty(item.mVideo)) {
                            File video = new File(item.mVideo);
                            removed = video.delete() || !video.exists();
                        }
                        if (!TextUtils.isEmpty(item.mPicture)) {
                            File picture = new File(item.mPicture);
                            removed = (picture.delete() || !picture.exists()) && removed;
                        }
                        // An item whose files remain stays in the index and is left out of the
                        // reported list.
                        if (!removed) {
                            continue;
                        }
                        // Only the first entry with the same paths is removed.
                        for (int i = 0; i < index().size(); i++) {
                            if (samePaths(index().get(i), item)) {
                                index().remove(i);
                                break;
                            }
                        }
                        deleted.add(item);
                    }
                    // The index is written once after the loop, even when nothing was removed.
                    written = writeIndex();
                }
                final boolean indexWritten = written;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success requires every target deleted and the index written. For
                        // example, with 3 targets of which 2 were deleted, the callback gets false
                        // and a list of 2.
                        callback.onResult(indexWritten && deleted.size() == targets.size(), deleted);
                    }
                });
            }
        });
    }

    /** Replaces the stored copy of an item (same paths) with this one. */
    public void updateMedia(final MediaItem item, final MediaSaveCallbacks.ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                synchronized (MediaSaver.this) {
                    for (int i = 0; i < index().size(); i++) {
                        if (samePaths(index().get(i), item)) {
                            // The entry is replaced in place, so it keeps its position in the
                            // newest-first order.
                            index().set(i, item);
                            found = true;
                            break;
                        }
                    }
                    // With no match the file is not written and the result is false; with a match,
                    // the result is the write's outcome.
                    found = found && writeIndex();
                }
                final boolean ok = found;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ok);
                    }
                });
            }
        });
    }

    /** Forgets the loaded index, so the next use reads it again (after an account change). */
    public synchronized void reset() {
        // The file is untouched; the next index() call reloads it.
        items = null;
    }
}

package com.facebook.fresco.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.fresco.helper.listener.ImageLoadingListener;
import com.facebook.fresco.helper.listener.OnSaveListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for fresco-helper's ImageLoader (a helper over Fresco that no registry serves): shows
 * an address in a Fresco view, loads an image as a Bitmap, and saves an image to a file. Loading
 * and saving run off the main thread; the listeners are called on the main thread.
 */
public class ImageLoader {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static void setViewImage(String url, SimpleDraweeView view) {
        if (view != null) {
            view.setImageURI(url == null ? null : Uri.parse(url));
        }
    }

    /** Shows the address decoded at about the given size, which keeps small icons cheap. */
    public static void setViewImage(String url, SimpleDraweeView view, int width, int height) {
        if (view == null) {
            return;
        }
        if (url == null) {
            view.setImageURI((Uri) null);
            return;
        }
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request)
                .build());
    }

    public static void loadImage(final String url, final ImageLoadingListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String failure = null;
                try {
                    // The bytes come straight from a file or URL stream and are decoded with
                    // BitmapFactory, with no Fresco cache in this stub, while fresco-helper loads
                    // images through Fresco's image pipeline.
                    byte[] data = fetch(url);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        failure = "not an image: " + url;
                    }
                } catch (IOException | RuntimeException e) {
                    failure = String.valueOf(e.getMessage());
                }
                final Bitmap result = bitmap;
                final String reason = failure;
                if (listener != null) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                listener.onSuccess(result);
                            } else {
                                listener.onFailure(reason);
                            }
                        }
                    });
                }
            }
        });
    }

    public static void loadImage(final String url, final String savePath, final OnSaveListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean saved;
                try {
                    byte[] data = fetch(url);
                    File file = new File(savePath);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    }
                    saved = true;
                } catch (IOException | RuntimeException e) {
                    saved = false;
                }
                final boolean result = saved;
                if (listener != null) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(result);
                        }
                    });
                }
            }
        });
    }

    private static byte[] fetch(String url) throws IOException {
        if (url == null) {
            throw new IOException("no address");
        }
        Uri uri = Uri.parse(url);
        InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

/*
 * Fetches one image over HTTP and decodes it into a Bitmap in a single static call.
 */
package com.cydedex.support.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader {

    /** Downloads and decodes an image; null on any failure. Call off the main thread. */
    public static Bitmap load(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 10 seconds; a timeout ends in the catch
            // and yields null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // decodeStream itself returns null when the bytes are not a decodable image.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, the early returns included, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

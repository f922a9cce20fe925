package com.cydedex.helper;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.CacheFileUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * Shows a device's picture in place of its video: the newest snapshot taken of that device and
 * channel (CacheFileUtil.getSnapshotFilePath names them "id-channel-yyyyMMdd-HHmmss-SSS.jpg", so
 * the greatest name is the newest), otherwise, in a Fresco view, the device's cloud image.
 */
public class ImageDisplayManager {

    private static ImageDisplayManager instance;

    public static synchronized ImageDisplayManager getInstance() {
        if (instance == null) {
            instance = new ImageDisplayManager();
        }
        return instance;
    }

    public void displayImage(ImageView view, DeviceItem device, int channel) {
        File snapshot = findSnapshot(device.physical_id, channel);
        if (snapshot != null) {
            view.setImageURI(Uri.fromFile(snapshot));
        } else if (view instanceof SimpleDraweeView) {
            String url = device.getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                ((SimpleDraweeView) view).setImageURI(Uri.parse(url));
            }
        }
    }

    private File findSnapshot(String physicalId, int channel) {
        File[] files = new File(CacheFileUtil.getDirPath("/shoai/snapshot/")).listFiles();
        String prefix = physicalId + "-" + channel + "-";
        File newest = null;
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (name.startsWith(prefix) && name.endsWith(".jpg") && files[i].length() > 0
                    && (newest == null || name.compareTo(newest.getName()) > 0)) {
                newest = files[i];
            }
        }
        return newest;
    }
}

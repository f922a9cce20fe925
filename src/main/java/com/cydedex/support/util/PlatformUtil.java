package com.cydedex.support.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class PlatformUtil {

    /** True when the phone has no H.264 hardware-capable decoder, so the SDK's own must be used. */
    public static boolean useDefaultDecode() {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) {
                        return false;
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return true;
    }
}

package io.microshow.rxffmpeg;

import java.util.ArrayList;

/** Stand-in for RxFFmpeg's RxFFmpegCommandList (not served by a registry): an ffmpeg argument list. */
public class RxFFmpegCommandList extends ArrayList<String> {

    public RxFFmpegCommandList() {
        add("ffmpeg");
    }

    public RxFFmpegCommandList append(String arg) {
        add(arg);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}

package com.cydedex.common;

import com.cydedex.R;

/** Frame lists for AnimateImage. */
public class CommonIcons {

    /** Searching for / connecting a device. */
    public static final int[] LOADING_FRAMES = {
            R.drawable.anim_searching_1, R.drawable.anim_searching_2,
            R.drawable.anim_searching_3, R.drawable.anim_searching_4
    };

    /** The talk button while the microphone is sending. */
    public static final int[] TALKING_FRAMES = {
            R.drawable.anim_talking_1, R.drawable.anim_talking_2, R.drawable.anim_talking_3
    };
}

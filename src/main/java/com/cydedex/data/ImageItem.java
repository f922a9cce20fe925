package com.cydedex.data;

import com.cydedex.data.base.JsonBean;

/**
 * An entry of the picture refresh reply; the callers only look at the result code.
 */
public class ImageItem extends JsonBean {
    private static final long serialVersionUID = 1L;
}

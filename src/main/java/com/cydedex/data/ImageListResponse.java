package com.cydedex.data;

import java.io.Serializable;
import java.util.List;

/**
 * Picture urls of an image list reply, under "data".
 */
public class ImageListResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> data;

    public List<String> getData() {
        return data;
    }
}

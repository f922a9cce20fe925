package com.cydedex.data;

import com.cydedex.data.face.RegisteredFaceItem;

import java.io.Serializable;
import java.util.List;

/**
 * The people registered for face recognition (face info reply), under "data".
 */
public class FaceListResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<RegisteredFaceItem> data;

    public List<RegisteredFaceItem> getData() {
        return data;
    }
}

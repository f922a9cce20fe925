package com.cydedex.data.face;

import java.io.Serializable;

/**
 * A person registered for face recognition: id, name and a photo of the face.
 */
public class RegisteredFaceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String people_id;
    public String face_name;
    public String photo_url;
}

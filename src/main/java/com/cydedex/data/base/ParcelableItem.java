package com.cydedex.data.base;

import android.os.Parcelable;

/**
 * A JsonBean that can also travel in an Intent or Bundle as a Parcelable.
 */
public abstract class ParcelableItem extends JsonBean implements Parcelable {
    private static final long serialVersionUID = 1L;
}

/*
 * A single-method listener that receives only an integer message type.
 */
package com.cydedex.ui.media.callback;

public interface SimpleListener {

    void onEvent(int messageType);

}

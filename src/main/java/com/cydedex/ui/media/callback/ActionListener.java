package com.cydedex.ui.media.callback;

import android.os.Message;

public interface ActionListener {

    /**
     * msg selects the action; implementations here read the payload from message.what, not from
     * message.obj.
     */
    void onMessage(int msg, Message message);
    /**
     * Will be called when toolbar button clicked.
     *
     * @param bit button flag of item.
     */
    void onItemClick(int bit);

}

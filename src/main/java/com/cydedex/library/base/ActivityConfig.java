package com.cydedex.library.base;

/**
 * <p>Settings an activity of this library chooses for itself.</p>
 */
public interface ActivityConfig {

    /**
     * The animation used when the activity opens and closes.
     */
    enum TransitionMode {
        FADE
    }
}

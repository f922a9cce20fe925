package com.cydedex.ui.media;

/**
 * A playback screen that plays as soon as it is shown: after a channel switch it re-runs
 * initPlayback(true) (see PlaybackFragment.ScreenModeCallback) before the shared status reset.
 */
public abstract class PlayFragment extends PlaybackFragment {
}

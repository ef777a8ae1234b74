/*
 * Callback a looped player uses to report that playback ended.
 */
package com.mibera.whitenoise;

interface LoopedOGGPlayerListener {
    void onPlaybackEnded();
}

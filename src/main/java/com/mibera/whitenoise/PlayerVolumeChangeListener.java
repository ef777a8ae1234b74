/*
 * Callback that receives the id of a player whose volume changed.
 */
package com.mibera.whitenoise;

interface PlayerVolumeChangeListener {
    void onPlayerVolumeChangeListener(int id);
}

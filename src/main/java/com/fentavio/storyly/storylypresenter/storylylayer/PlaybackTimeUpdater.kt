/*
 * Every 200 ms it reports the player position and duration (both null without a player) and adds a
 * fixed 200 to session time while playing. It then reposts itself, so it keeps running until the
 * handler drops it.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

internal class PlaybackTimeUpdater(
    private val owner: PlaybackController
) : Runnable {
    override fun run() {
        owner.onTimeUpdated(
            owner.player?.currentPosition,
            owner.player?.duration
        )
        owner.player?.let {
            if (it.isPlaying) {
                // Update session time every 200 ms.
                owner.sessionTime += 200
                owner.onSessionTimeUpdated(owner.sessionTime)
            }
        }
        owner.updateHandler.postDelayed(this, 200)
    }
}

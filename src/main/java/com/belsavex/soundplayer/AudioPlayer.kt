/*
 * Plays one audio file at a time through a single MediaPlayer, loaded synchronously by setFileName
 * before play, pause and seeking in milliseconds.
 */
package com.belsavex.soundplayer

import android.media.AudioManager
import android.media.MediaPlayer

class AudioPlayer {
    private val mMedia = MediaPlayer()

    fun setFileName(path: String) {
        try {
            // Reset lets a new path replace the last one; any failure is only printed, leaving the
            // player unprepared.
            mMedia.reset()
            mMedia.setDataSource(path)
            mMedia.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mMedia.prepare()
            mMedia.isLooping = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun play() {
        mMedia.start()
    }

    fun pause() {
        mMedia.pause()
    }

    val duration: Int
        get() = mMedia.duration

    fun getPos(): Int {
        return mMedia.currentPosition
    }

    fun setPos(pos: Int) {
        mMedia.seekTo(pos)
    }

}

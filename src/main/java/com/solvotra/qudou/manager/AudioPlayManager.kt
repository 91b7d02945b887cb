/*
 * Plays one audio URL at a time through a single shared MediaPlayer and reports progress to one
 * listener. play() either creates and prepares a new player or toggles pause on the existing one.
 * Once prepared, a background thread polls the position each second and posts it to the main
 * thread. Error, completion or stop() releases the player, which also ends that thread.
 */
package com.solvotra.qudou.manager

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils

object AudioPlayManager {
    /**
     * Volatile so the position thread sees stop() clearing it and leaves its loop.
     */
    @Volatile
    var mMediaPlayer: MediaPlayer? = null
    /**
     * Bound to the main looper, so callbacks posted through it reach the listener on the main
     * thread.
     */
    var handle = Handler(Looper.getMainLooper())
    /**
     * Duration in milliseconds of the last prepared track; -1 before any prepare or when
     * MediaPlayer reports none.
     */
    var total = -1
    var listener: PlayListener? = null

    interface PlayListener {
        fun onStart(total: Int)
        fun onSeek(seek: Int)
        fun onFinish(success: Boolean)
    }

    @Synchronized
    fun stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer?.stop()
            mMediaPlayer?.release()
            // Setting null (or another player) also ends the position thread's loop.
            mMediaPlayer = null
        }
    }

    fun start() {
        mMediaPlayer?.start()
    }

    fun pause() {
        mMediaPlayer?.pause()
    }

    /**
     * Position in milliseconds, as MediaPlayer.seekTo expects; ignored when no player exists.
     */
    fun seek(value:Int){
        mMediaPlayer?.seekTo(value)
    }

    fun play(url: String) {
        // An existing player toggles between pause and resume
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) {
                mMediaPlayer?.pause()
                // Pausing is reported as a finish with success true, the same as completion.
                listener?.onFinish(true)
            } else {
                mMediaPlayer?.start()
            }
            return
        }

        mMediaPlayer = MediaPlayer();
        mMediaPlayer?.setDataSource(url)
        mMediaPlayer?.prepareAsync()

        mMediaPlayer?.setOnErrorListener { mp, what, extra ->
            handle.post { listener?.onFinish(true) }
            stop()
            false
        }
        mMediaPlayer?.setOnCompletionListener { mp ->
            handle.post { listener?.onFinish(true) }
            stop()
        }
        mMediaPlayer?.setOnPreparedListener {
            total = mMediaPlayer?.duration ?: -1
            // Called directly, not posted through handle, unlike the finish callbacks.
            listener?.onStart(total)
            mMediaPlayer?.start()
            // Report the playback position once a second until this player is released; the lock
            // keeps stop() from releasing it between the check and the read.
            val player = mMediaPlayer
            Thread(Runnable {
                var position = 0
                while (mMediaPlayer === player) {
                    synchronized(this) {
                        if (mMediaPlayer === player && player!!.isPlaying) {
                            position = player.currentPosition
                            handle.post {
                                listener?.onSeek(position)
                            }
                        }
                    }
                    try {
                        Thread.sleep(DateUtils.SECOND_IN_MILLIS)

                    } catch (e: Exception) {
                    }
                }
            }).start()

        }
    }
}

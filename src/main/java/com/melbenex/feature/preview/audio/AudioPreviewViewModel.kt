/*
 * Wraps one lazily created MediaPlayer so a screen can preview a single audio file and get
 * playback events through an AudioCallback. prepareAudio sets the source and prepares it
 * asynchronously. Play, pause, seek and position queries do nothing, or return -1, until the
 * prepared listener has fired. While audio plays, a coroutine reports the position every 50 ms.
 * Pausing, completion or release cancels that coroutine.
 */
package com.melbenex.feature.preview.audio

import android.media.MediaPlayer
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.melbenex.R
import com.melbenex.base.viewmodel.BaseViewModel
import com.melbenex.util.ToastUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioPreviewViewModel : BaseViewModel(), LifecycleEventObserver {

    private val mMediaPlayer: MediaPlayer by lazy { MediaPlayer() }
    private var mCallback: AudioCallback? = null
    private var mIsAudioPrepared = false
    private var mIsInPaused = false
    private var mIsSourceSet = false
    private var mProgressJob: Job? = null

    override fun release() {
        stopUpdatePlayProgress()
        // stop() is invalid before preparation, so the prepared flag guards the stop call.
        if (mIsAudioPrepared) mMediaPlayer.stop()
        mMediaPlayer.reset()
        mMediaPlayer.release()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                // Saves whether audio was playing before the pause, so ON_RESUME restarts only a
                // preview that was left running.
                mIsInPaused = mMediaPlayer.isPlaying
                pauseAudio()
            }

            Lifecycle.Event.ON_RESUME -> {
                if (mIsInPaused) playAudio()
            }

            else -> {}
        }
    }

    fun prepareAudio(filePath: String, callback: AudioCallback) {
        mCallback = callback
        // A later call with a new callback gets onPrepared at once if preparation has already
        // finished. mIsSourceSet then stops the source from being set a second time.
        if (mIsAudioPrepared) callback.onPrepared(mMediaPlayer)
        if (mIsSourceSet) return
        mMediaPlayer.runCatching {
            setDataSource(filePath)
            mIsSourceSet = true
            setOnPreparedListener {
                mIsAudioPrepared = true
                mCallback?.onPrepared(it)
            }
            setOnCompletionListener {
                stopUpdatePlayProgress()
                mCallback?.onComplete(it.duration)
            }
            setOnErrorListener { _, what, extra ->
                Log.e("AudioPreviewViewModel", "prepareAudio: $what $extra")
                ToastUtils.showToast(R.string.error_file)
                mCallback?.onError()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for it.
                true
            }
            prepareAsync()
        }.onFailure {
            ToastUtils.showToast(R.string.error_file)
        }
    }

    fun playAudio() {
        if (!mIsAudioPrepared) return
        mIsInPaused = false
        mMediaPlayer.start()
        startUpdatePlayProgress()
        mCallback?.onResume()
    }

    fun pauseAudio() {
        if (!mIsAudioPrepared) return
        if (mMediaPlayer.isPlaying) {
            mMediaPlayer.pause()
            stopUpdatePlayProgress()
            mCallback?.onPause()
        }
    }

    fun seekPlayProgress(progress: Int) {
        if (!mIsAudioPrepared) return
        mMediaPlayer.seekTo(progress)
    }

    fun resetAudio() {
        seekPlayProgress(0)
    }

    fun getCurrentAudioProgress(): Int {
        // -1 stands for "no position yet", because the player has no usable position before
        // preparation.
        if (!mIsAudioPrepared) return -1
        return mMediaPlayer.currentPosition
    }

    private fun startUpdatePlayProgress() {
        // Cancelling any earlier job first keeps at most one polling loop running when playAudio
        // is called several times in a row.
        stopUpdatePlayProgress()
        mProgressJob = viewModelScope.launch {
            repeat(Int.MAX_VALUE) {
                if (!mIsAudioPrepared) {
                    cancel()
                    return@repeat
                }
                // At 50 ms per pass, the callback gets about 20 position updates per second until
                // the job is cancelled.
                delay(50)
                mCallback?.onUpdateProgress(mMediaPlayer.currentPosition)
            }
        }
    }

    private fun stopUpdatePlayProgress() {
        mProgressJob?.cancel()
    }

    /**
     * Positions and durations passed to these methods are in milliseconds, as MediaPlayer reports
     * them.
     */
    interface AudioCallback {
        fun onPrepared(mediaPlayer: MediaPlayer)
        fun onUpdateProgress(progress: Int)
        fun onComplete(duration: Int)
        fun onPause()
        fun onResume()
        fun onError()
    }
}

/*
 * Hosts a VideoView inside a full-size FrameLayout and keeps controls, loop and muted in fields,
 * so they survive a change of source. Each setter stores its value and applies it to the live
 * MediaPlayer when one exists. The prepared listener reapplies looping and volume, starts playback
 * and briefly shows the controller. setSource clears the player reference, so saved settings reach
 * the next player only through that listener.
 */
package expo.modules.photostashuploader

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.VideoView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * Video player view: wraps a VideoView, with the system MediaController
 * for its controls.
 */
@SuppressLint("ViewConstructor")
class PhotostashVideoView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true
  private val frame = FrameLayout(context)
  private val video = VideoView(context)
  private var controller: MediaController? = null
  /**
   * Set only in the prepared listener and cleared on each source change. While it is null, loop
   * and volume changes wait for preparation to take effect.
   */
  private var player: MediaPlayer? = null
  internal var source: String? = null
  internal var controls = true
  internal var loop = false
  internal var muted = false

  init {
    gravity = Gravity.CENTER
    addView(frame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    frame.addView(video, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
      Gravity.CENTER
    ))
    video.setOnPreparedListener { mediaPlayer ->
      player = mediaPlayer
      mediaPlayer.isLooping = loop
      applyVolume()
      video.start()
      // Shows the controls for 3000 ms after playback starts, but only when controls are enabled.
      if (controls) controller?.show(3000)
    }
    video.setOnErrorListener { _, what, extra ->
      NativeLog.warn("the video player couldn't play it ($what/$extra)")
      // Returning false marks the error as not handled by this listener.
      false
    }
  }

  /** Plays the given uri; null stops playback. */
  fun setSource(uri: String?) {
    // An unchanged uri, including null to null, is a no-op, so repeated prop updates don't restart
    // playback.
    if (uri == source) return
    source = uri
    player = null
    if (uri == null) {
      video.stopPlayback()
      return
    }
    // The controller is attached before loading, so it is ready when the prepared listener shows
    // it.
    applyControls()
    video.setVideoURI(Uri.parse(uri))
  }

  fun getControls() = controls

  /** Turns the system media controls on or off. */
  fun setControls(controls: Boolean) {
    this.controls = controls
    applyControls()
  }

  private fun applyControls() {
    if (controls) {
      val mc = controller ?: MediaController(context).also { controller = it }
      mc.setAnchorView(this)
      video.setMediaController(mc)
    } else {
      controller?.hide()
      video.setMediaController(null)
    }
  }

  fun getLoop() = loop

  fun setLoop(loop: Boolean) {
    this.loop = loop
    runCatching { player?.isLooping = loop }
  }

  fun getMuted() = muted

  fun setMuted(muted: Boolean) {
    this.muted = muted
    applyVolume()
  }

  private fun applyVolume() {
    val volume = if (muted) 0f else 1f
    runCatching { player?.setVolume(volume, volume) }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Stop playback once the view leaves the window.
    controller?.hide()
    video.stopPlayback()
  }
}

/*
 * Drives the device's audio for a voice call. start marks a call as active and, unless the call is
 * managed elsewhere, takeOver takes transient focus, switches to communication mode and registers
 * a device callback; routes, currentRoute and setRoute do nothing until then. Routing uses the
 * communication-device API on API 31 and later, and the speakerphone and SCO flags before that.
 * Each route change is reported through onRoutesChanged on the main thread. stop undoes takeOver
 * in reverse order and always drops the proximity lock, while ringtone, vibration, ringback and
 * busy tone run independently of the active and routing flags.
 */
package im.qchat.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Owns audio routing for a call: manager mode (MODE_IN_COMMUNICATION), the
 * live output-route set, proximity wake lock, and ringtone + ringback.
 */
class CallAudio(context: Context) {
  private val ctx = context.applicationContext
  private val am = ctx.getSystemService(AudioManager::class.java)
  private val power = ctx.getSystemService(PowerManager::class.java)
  private val main = Handler(Looper.getMainLooper())

  /**
   * routing is true only between takeOver and stop, and it gates every route method: they return
   * empty, return null or do nothing otherwise. active is set by start and cleared by stop, and
   * takeOver refuses to run without it.
   */
  private var routing = false
  private var active = false
  private var focus: AudioFocusRequest? = null
  private var deviceCallback: AudioDeviceCallback? = null
  private var proximity: PowerManager.WakeLock? = null
  private var ringtone: Ringtone? = null
  private var ringback: ToneGenerator? = null
  private var vibrating = false

  /** Invoked on the main thread when the route set or current route changes. */
  var onRoutesChanged: (() -> Unit)? = null

  /** Marks audio as active; takes over routing unless [managed]. */
  fun start(managed: Boolean, speaker: Boolean) {
    // A repeated start is ignored, so the speaker preference passed with a second call is not
    // applied.
    if (active) return
    active = true
    if (!managed) takeOver(speaker)
  }

  /** Takes audio focus, communication mode and device-change tracking, then applies the speaker preference. */
  fun takeOver(speaker: Boolean) {
    // Requires a prior start. A second takeOver while routing would register another device
    // callback and request focus again, so it returns early.
    if (!active || routing) return
    routing = true

    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      .build()
    am.requestAudioFocus(request)
    focus = request

    // MODE_IN_COMMUNICATION is what routes audio like a call.
    am.mode = AudioManager.MODE_IN_COMMUNICATION

    // Callbacks already run on the main handler given at registration; posting again queues the
    // listener until after the framework callback returns.
    val callback = object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
        main.post { onRoutesChanged?.invoke() }
      }
      override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
        main.post { onRoutesChanged?.invoke() }
      }
    }
    am.registerAudioDeviceCallback(callback, main)
    deviceCallback = callback

    setSpeaker(speaker)
  }

  /** The live output-route set — wired/BT come and go mid-call. */
  fun routes(): List<AudioRoute> {
    if (!routing) return emptyList()
    // On API 31+ the list comes from the communication devices, each keyed by its device id, which
    // is what setRoute matches on.
    if (Build.VERSION.SDK_INT >= 31) {
      return sortRoutes(
        am.availableCommunicationDevices
          .mapNotNull { it.toRoute() },
      )
    }
    // Older releases build the list from output devices: speaker always, earpiece only if the
    // hardware has one, and at most one wired and one SCO entry. For example, a phone with a wired
    // headset yields earpiece, speaker and wired before sorting.
    val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    val routes = buildList {
      if (outs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) add(EARPIECE)
      add(SPEAKER)
      outs.firstOrNull { it.type in WIRED }?.let {
        add(AudioRoute("wired", RouteKind.Wired, ""))
      }
      outs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }?.let {
        add(AudioRoute("bt", RouteKind.Bluetooth, it.productName?.toString().orEmpty()))
      }
    }
    return sortRoutes(routes)
  }

  fun currentRoute(): AudioRoute? {
    if (!routing) return null
    if (Build.VERSION.SDK_INT >= 31) {
      return am.communicationDevice?.toRoute()
    }
    // Before API 31 there is no current device to read, so the route is inferred from the flags:
    // speakerphone wins, then SCO, then wired over earpiece.
    val routes = routes()
    return when {
      am.isSpeakerphoneOn -> routes.firstOrNull { it.kind == RouteKind.Speaker }
      am.isBluetoothScoOn -> routes.firstOrNull { it.kind == RouteKind.Bluetooth }
      else -> routes.firstOrNull { it.kind == RouteKind.Wired }
        ?: routes.firstOrNull { it.kind == RouteKind.Earpiece }
    }
  }

  fun setRoute(r: AudioRoute) {
    if (!routing) return
    if (Build.VERSION.SDK_INT >= 31) {
      // A route whose id is no longer among the available devices, such as a headset unplugged
      // after the list was read, is ignored and no listener is notified. A failing
      // setCommunicationDevice is swallowed.
      val device = am.availableCommunicationDevices
        .firstOrNull { it.id.toString() == r.id } ?: return
      runCatching { am.setCommunicationDevice(device) }
    } else {
      // Leaving Bluetooth also stops the SCO link.
      val targetIsBluetooth = r.kind == RouteKind.Bluetooth
      // SCO is stopped before the speaker flag changes, and for a Bluetooth target it is started
      // only after the speaker flag has been cleared.
      if (!targetIsBluetooth && am.isBluetoothScoOn) {
        am.stopBluetoothSco()
        am.setBluetoothScoOn(false)
      }
      am.isSpeakerphoneOn = r.kind == RouteKind.Speaker
      if (targetIsBluetooth) {
        am.startBluetoothSco()
        am.setBluetoothScoOn(true)
      }
    }
    // Posted rather than invoked, so listeners run on the main thread after setRoute returns,
    // whatever thread called it.
    main.post { onRoutesChanged?.invoke() }
  }

  private fun setSpeaker(on: Boolean) {
    val routes = routes()
    // The speaker preference is passed as the video flag with no current route. If defaultRoute
    // yields nothing, the first non-speaker route is used, and if there is none the route is left
    // as it is.
    defaultRoute(routes, current = null, video = on)
      ?.let(::setRoute)
      // No default route: fall back to the first non-speaker route.
      ?: routes.firstOrNull { it.kind != RouteKind.Speaker }?.let(::setRoute)
  }

  fun setProximity(on: Boolean) {
    if (on) {
      if (proximity != null) return
      // Devices without a proximity sensor simply get no lock.
      if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
      val lock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "qchat:call-proximity")
      // The timeout is 4 * 60 * 60 * 1000 = 14,400,000 ms, four hours, so the lock lapses even if
      // stop is never called.
      lock.acquire(4 * 60 * 60 * 1000L)
      proximity = lock
    } else {
      proximity?.takeIf { it.isHeld }?.release()
      proximity = null
    }
  }

  fun stop() {
    // Runs before the active check, so the lock is released even when start was never called.
    setProximity(false)
    if (!active) return
    active = false

    if (routing) {
      routing = false
      deviceCallback?.let { am.unregisterAudioDeviceCallback(it) }
      deviceCallback = null

      if (Build.VERSION.SDK_INT >= 31) {
        // Normal mode is restored and focus abandoned after this, the reverse of the order in
        // takeOver.
        runCatching { am.clearCommunicationDevice() }
      } else {
        am.isSpeakerphoneOn = false
        if (am.isBluetoothScoOn) {
          am.stopBluetoothSco()
          am.setBluetoothScoOn(false)
        }
      }
      am.mode = AudioManager.MODE_NORMAL
      focus?.let { am.abandonAudioFocusRequest(it) }
      focus = null
    }
  }

  /** Incoming: ringtone + vibration gated on the ringer mode. */
  fun startRinging() {
    // Any earlier ringtone or vibration is stopped first, so repeated calls never stack.
    stopRinging()
    val mode = am.ringerMode
    // Normal mode rings and vibrates, vibrate mode only vibrates, and silent does neither.
    if (mode == AudioManager.RINGER_MODE_NORMAL) {
      val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      // A missing or unreadable ringtone leaves the phone vibrating only.
      runCatching { RingtoneManager.getRingtone(ctx, uri) }.getOrNull()?.apply {
        audioAttributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
        // Before API 28 looping cannot be set, so the ringtone plays once.
        if (Build.VERSION.SDK_INT >= 28) isLooping = true
        play()
        ringtone = this
      }
    }
    if (mode != AudioManager.RINGER_MODE_SILENT) {
      vibrator()?.let {
        vibrating = true
        // The pattern is a 0 ms delay, 800 ms on and 800 ms off; repeat index 1 loops from the 800
        // ms on step, so it pulses until cancelled.
        it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 1))
      }
    }
  }

  fun stopRinging() {
    ringtone?.stop()
    ringtone = null
    // The vibrating flag limits cancel to vibration this class started.
    if (vibrating) vibrator()?.cancel()
    vibrating = false
  }

  private fun vibrator(): Vibrator? = if (Build.VERSION.SDK_INT >= 31) {
    ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
  } else {
    @Suppress("DEPRECATION")
    ctx.getSystemService(Vibrator::class.java)
  }

  /** Caller-side ringback. */
  fun startRingback() {
    // Guards against a second generator. If construction fails, ringback stays null and a later
    // call retries.
    if (ringback != null) return
    ringback = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70) }.getOrNull()
      ?.apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) } // loops until stopped
  }

  fun stopRingback() {
    ringback?.let {
      it.stopTone()
      it.release()
    }
    ringback = null
  }

  fun busyTone() {
    // The generator is not stored, so stopRingback does not affect it.
    val tone = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70) }.getOrNull() ?: return
    tone.startTone(ToneGenerator.TONE_SUP_BUSY, 2000)
    // Released 500 ms after the 2000 ms tone ends, giving the tone time to finish.
    main.postDelayed({ tone.release() }, 2500)
  }

  private companion object {
    val EARPIECE = AudioRoute("earpiece", RouteKind.Earpiece, "")
    val SPEAKER = AudioRoute("speaker", RouteKind.Speaker, "")
    val WIRED = setOf(
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_USB_HEADSET,
    )

    /**
     * Device types outside the listed ones become null and are dropped by the mapNotNull in
     * routes().
     */
    fun AudioDeviceInfo.toRoute(): AudioRoute? {
      val kind = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> RouteKind.Earpiece
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> RouteKind.Speaker
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> RouteKind.Bluetooth
        in WIRED -> RouteKind.Wired
        else -> return null
      }
      return AudioRoute(this.id.toString(), kind, productName?.toString().orEmpty())
    }
  }
}

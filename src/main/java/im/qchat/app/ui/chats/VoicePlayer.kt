/*
 * Plays locally stored voice-note attachments through one ExoPlayer and exposes its state (current
 * id, playing, position, duration, speed) as Compose state for the UI to read. Requests go through
 * toggle, seek or play(Attachment), which all reach play(id, path, …) to reset state and start the
 * player. The player's listener feeds back the playing flag and duration, and on natural end calls
 * finished, which can chain to the next unheard incoming note in messages. Every playing change
 * re-runs updateProximity, which starts or stops the proximity sensor and screen-off wake lock;
 * sensor readings then switch the earpiece route. rememberVoicePlayer keeps one instance per
 * composition, syncs the list and setting, stops playback during calls, ticks position every 50 ms
 * while playing, and releases the player on dispose.
 */
package im.qchat.app.ui.chats

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import im.qchat.core.Attachment
import im.qchat.core.AttachmentState
import im.qchat.core.Message
import im.qchat.core.QClient
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import im.qchat.app.call.CallPhase
import im.qchat.app.ui.core
import kotlinx.coroutines.delay

/**
 * ExoPlayer-backed voice note player. Plays with media attributes and, while
 * the proximity sensor reports the phone near the ear and no headset is
 * connected, switches to communication usage on the built-in earpiece.
 */
class VoicePlayer(
    context: Context,
    private val client: QClient?,
    private val scope: CoroutineScope,
) {
    private val ctx = context.applicationContext
    /**
     * The non-null assertion makes construction throw if the audio service is absent.
     */
    private val am = ctx.getSystemService(AudioManager::class.java)!!
    private val sensors = ctx.getSystemService(SensorManager::class.java)
    /**
     * Null when there is no sensor service or no proximity sensor; updateProximity then never
     * starts listening.
     */
    private val proximitySensor: Sensor? = sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val power = ctx.getSystemService(PowerManager::class.java)
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards against registering the sensor listener twice.
     */
    private var listening = false
    /**
     * Mirrors the active route so setEarpiece ignores repeated requests for the same state.
     */
    private var earpiece = false
    private var currentIncoming = false
    /**
     * The player handles audio focus itself and pauses when output becomes noisy, such as a
     * headset being unplugged.
     */
    private val exo = ExoPlayer.Builder(ctx)
        .setAudioAttributes(MEDIA, /* handleAudioFocus= */ true)
        .setHandleAudioBecomingNoisy(true)
        .build()

    /**
     * Attachment id of the loaded item, or null; toggle and seek compare against it to decide
     * whether to restart.
     */
    var current by mutableStateOf<Long?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var positionMs by mutableLongStateOf(0L)
        private set
    var durationMs by mutableLongStateOf(0L)
        private set
    /**
     * Kept across items because each play reapplies it.
     */
    var speed by mutableFloatStateOf(1f)
        private set
    /** Called with the attachment id when the current item reaches its natural end. */
    var onFinished: ((Long) -> Unit)? = null
    /** Ordered chat timeline, used for continuous playback. */
    var messages: List<Message> = emptyList()
    /** Controls whether natural completion of an incoming note auto-advances to the next unheard voice note. */
    var autoNext = true

    init {
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    // Replaces the known duration only when the player reports a real one.
                    exo.duration.takeIf { it != C.TIME_UNSET }?.let { durationMs = it }
                }
                if (state == Player.STATE_ENDED) finished()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                // Re-checks proximity on each change so the sensor and wake lock are active only
                // while audio is actually playing.
                updateProximity()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Any playback error unloads the item and clears current.
                stop()
            }
        })
    }

    /**
     * A different attachment starts fresh, the same one pauses if playing, and otherwise resumes,
     * rewinding first if it had ended.
     */
    fun toggle(a: Attachment, outgoing: Boolean) {
        if (current != a.id) {
            play(a, outgoing)
        } else if (exo.isPlaying) {
            exo.pause()
        } else {
            if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0)
            exo.play()
        }
    }

    fun play(a: Attachment, outgoing: Boolean, fraction: Float? = null) {
        // Returns silently when the attachment has no local file.
        val path = a.localPath ?: return
        if (!File(path).exists()) return
        play(a.id, path, a.durationMs.toLong(), fraction)
        // Must come after the inner play, which resets currentIncoming to false.
        currentIncoming = !outgoing
        if (!outgoing && a.playedAt == null && client != null) {
            // Marking as played is only for unplayed incoming notes; failures are swallowed and
            // never affect playback.
            scope.launch { runCatching { client.markVoicePlayed(a.id) } }
        }
    }

    fun play(id: Long, path: String, knownDurationMs: Long, fraction: Float? = null) {
        // Halts the previous item before current and the state fields are overwritten.
        exo.stop()
        current = id
        durationMs = knownDurationMs
        positionMs = 0L
        currentIncoming = false
        // Every new item starts on the normal media route.
        setEarpiece(false)
        exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
        exo.setPlaybackSpeed(speed)
        exo.prepare()
        // With known duration 30000 ms and fraction 0.5, playback starts at 15000 ms; a fraction
        // of 1.3 is clamped to 30000. A zero duration ignores the fraction.
        if (fraction != null && knownDurationMs > 0) {
            val to = (knownDurationMs * fraction.coerceIn(0f, 1f)).toLong()
            exo.seekTo(to)
            positionMs = to
        }
        exo.play()
    }

    fun seek(a: Attachment, outgoing: Boolean, fraction: Float) {
        if (current != a.id) {
            play(a, outgoing, fraction)
            return
        }
        // Prefers the player's duration and falls back to the attachment's; with 20000 ms and
        // fraction 0.25 the seek goes to 5000 ms.
        val total = durationMs.takeIf { it > 0 } ?: a.durationMs.toLong()
        val to = (total * fraction.coerceIn(0f, 1f)).toLong()
        exo.seekTo(to)
        positionMs = to
        if (!exo.isPlaying) exo.play()
    }

    fun seekFraction(fraction: Float) {
        // Does nothing until a duration is known, and unlike seek it never starts playback.
        val total = durationMs.takeIf { it > 0 } ?: return
        val to = (total * fraction.coerceIn(0f, 1f)).toLong()
        exo.seekTo(to)
        positionMs = to
    }

    fun pause() = exo.pause()
    fun resume() = exo.play()

    fun cycleSpeed() {
        // Cycles 1 → 1.5 → 2 → 1; any other value resets to 1.
        speed = when (speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        exo.setPlaybackSpeed(speed)
    }

    fun stop() {
        exo.stop()
        exo.clearMediaItems()
        current = null
        playing = false
        positionMs = 0L
        // With playing now false this always stops proximity handling and restores the speaker
        // route.
        updateProximity()
    }

    /** Mirrors exo's position while an item is loaded. */
    fun tick() {
        // Clamped so a negative player position is shown as zero.
        if (current != null) positionMs = exo.currentPosition.coerceAtLeast(0L)
    }

    fun release() {
        // Stopping first releases the sensor and wake lock before the player itself is released;
        // the instance is unusable afterwards.
        stop()
        stopProximity()
        setEarpiece(false)
        exo.release()
    }

    /** A track reached its natural end: clear, notify, then continue. */
    private fun finished() {
        // Captured before stop, which clears current.
        val id = current ?: return
        val finishedIncoming = currentIncoming
        stop()
        onFinished?.invoke(id)
        // Only incoming notes that ended naturally advance, and only when autoNext is on.
        if (!autoNext || !finishedIncoming) return
        val index = messages.indexOfFirst { m -> m.attachments.any { it.id == id } }
        if (index < 0) return
        // Searches later messages only, skipping outgoing, deleted and view-once ones, for the
        // first unplayed voice attachment that is downloaded with a local path; playing it also
        // marks it played.
        val next = messages.drop(index + 1).firstNotNullOfOrNull { m ->
            if (m.outgoing || m.deleted || m.viewOnce) return@firstNotNullOfOrNull null
            m.attachments.firstOrNull { a ->
                a.voice && a.playedAt == null && a.state == AttachmentState.LOCAL && a.localPath != null
            }
        } ?: return
        play(next, false)
    }

    // --- Proximity rerouting ---

    private fun updateProximity() {
        // Earpiece switching is only set up while playing, with a sensor present and no headset
        // connected.
        if (playing && proximitySensor != null && !headsetConnected()) {
            startProximity()
        } else {
            stopProximity()
        }
    }

    private fun startProximity() {
        if (!listening) {
            listening = true
            sensors?.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
        if (wakeLock == null) {
            // Taken only when the device supports this level; not reference-counted so one release
            // frees it, with a 16-minute (960000 ms) timeout.
            power?.takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
                ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "qchat:voice-proximity")
                ?.apply {
                    setReferenceCounted(false)
                    acquire(16 * 60 * 1000L)
                    wakeLock = this
                }
        }
    }

    private fun stopProximity() {
        if (listening) {
            listening = false
            sensors?.unregisterListener(proximityListener)
        }
        // The release flag keeps the screen off until the object moves away from the sensor.
        wakeLock?.takeIf { it.isHeld }?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        wakeLock = null
        // Leaving proximity mode always returns audio to the media route.
        if (earpiece) setEarpiece(false)
    }

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val sensor = proximitySensor ?: return
            // Near means the first reading is below the smaller of the sensor's range and 5; with
            // range 8, a reading of 3 is near and 5 is far. An empty reading counts as far.
            val near = event.values.firstOrNull()?.let { it < min(sensor.maximumRange, 5f) } == true
            if (near != earpiece && !headsetConnected()) {
                setEarpiece(near)
                // Replays the last second when moving to the earpiece; 4200 ms becomes 3200 ms,
                // and 600 ms becomes 0.
                if (near) exo.seekTo((exo.currentPosition - 1_000L).coerceAtLeast(0L))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    private fun setEarpiece(on: Boolean) {
        if (on == earpiece) return
        earpiece = on
        // Track attributes and the audio route are switched together.
        exo.setAudioAttributes(if (on) VOICE_CALL else MEDIA, true)
        // Routing failures are swallowed, so earpiece stays set even if the audio manager rejected
        // the change.
        runCatching {
            if (on) {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                // API 31 and later select the built-in earpiece as communication device; older
                // versions only turn speakerphone off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                        ?.let(am::setCommunicationDevice)
                } else {
                    @Suppress("DEPRECATION")
                    am.isSpeakerphoneOn = false
                }
            } else {
                // The communication device is cleared before mode returns to normal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
                am.mode = AudioManager.MODE_NORMAL
            }
        }
    }

    private fun headsetConnected(): Boolean = runCatching {
        // A failed device query is treated as no headset connected.
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADSETS }
    }.getOrDefault(false)

    private companion object {
        val MEDIA: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()

        val VOICE_CALL: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_VOICE_COMMUNICATION)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()

        // The BLE types are added only on API 31 and later.
        val HEADSETS = buildSet {
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            add(AudioDeviceInfo.TYPE_USB_HEADSET)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(AudioDeviceInfo.TYPE_BLE_HEADSET)
                add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
            }
        }
    }
}

/** The voice player provided to the UI, or null when none is provided. */
val LocalVoicePlayer = staticCompositionLocalOf<VoicePlayer?> { null }

/** One player for a whole thread; ticks playback progress while something plays. */
@Composable
fun rememberVoicePlayer(
    messages: List<Message>,
    autoNext: Boolean = true,
): VoicePlayer {
    val context = LocalContext.current
    val core = core()
    val scope = rememberCoroutineScope()
    val player = remember { VoicePlayer(context, core.client, scope) }
    // Keep the player's snapshot in sync with the live list + setting.
    SideEffect {
        // Runs after each successful composition, so finished always sees the latest list and
        // setting.
        player.messages = messages
        player.autoNext = autoNext
    }
    // Releases the player when it leaves the composition.
    DisposableEffect(player) { onDispose { player.release() } }
    // Stop voice playback while a call is active.
    LaunchedEffect(player) {
        // Any call that exists and has not ended stops voice playback.
        core.calls.state.collect { call ->
            if (call != null && call.phase != CallPhase.Ended) player.stop()
        }
    }
    // Drive the progress/position clock off the playing flag.
    val playing = player.playing
    // Restarted whenever playing changes; polls about 20 times a second while playing, then one
    // last tick settles the position.
    LaunchedEffect(playing) {
        while (player.playing) {
            player.tick()
            delay(50)
        }
        player.tick() // settle the final position on pause/end
    }
    return player
}

package com.melrarix.app.core.calls

import android.content.Context
import android.view.Surface
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.RealtimeSocketService
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.whisper.WhisperSignalV2Session
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * Owns the lifecycle of a single call: signalling, key readiness, voice encode and decode, video
 * assembly and billing sponsorship.
 */
class KSMPVoiceCallRuntime(
    private val appContext: Context,
    private val coordinator: KSMPCallCoordinator,
    private val realtimeSocket: RealtimeSocketService,
    private val anonSocket: AnonSocketService,
    private val callSettingsStore: WhisperCallSettingsStore,
    private val billingStore: CallHeartsBillingStore,
) {
    companion object {
        private const val HELLO_RESEND_INTERVAL_MS = 200L
        private const val LOG_TAG = "WhisperCallAndroid"
        /**
         * 24576 bytes is 24 KiB per binary video chunk.
         */
        private const val MAX_BINARY_VIDEO_CHUNK_BYTES = 24576
        private const val READY_RESEND_INTERVAL_MS = 450L
        private const val SIGNAL_CHANNEL = "relay"
        private const val VIDEO_KEY_READY_INTERVAL_MS = 700L
        private const val VOICE_KEY_READY_INTERVAL_MS = 700L

        // Matches "video:<width>x<height>" with an optional codec segment before the size.
        private val VIDEO_KIND_REGEX = Regex("video:(?:([a-z0-9]+):)?(\\d+)x(\\d+)", RegexOption.IGNORE_CASE)
    }

    /**
     * SupervisorJob keeps one failing collector from cancelling the others. Collectors launched
     * without an explicit dispatcher run on the main thread, starting immediately when already on
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val secureRandom = SecureRandom()
    private val codecLock = Any()
    private val decodeCodecUseLock = Any()
    private var voiceCodec: WhisperOpusCodec? = null
    private var voiceDecodeCodec: WhisperOpusCodec? = null
    private var voiceDecodeCodecKind: String? = null
    private var voiceStream: WhisperVoiceStream? = null
    private var voiceStreamSampleRate: Int? = null
    private var voiceStreamFrameDurationMs: Int? = null
    /**
     * With DROP_OLDEST, emitting never suspends. If sending falls behind, the oldest captured
     * frames beyond 8 buffered are discarded, so outgoing audio stays close to live.
     */
    private val outgoingVoiceFrames = MutableSharedFlow<PendingOutgoingVoiceFrame>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * The incoming buffer is much deeper (96 frames) so that bursts of network frames survive a
     * slow decode. Once it is full, the oldest frames are dropped.
     */
    private val incomingVoiceFrames = MutableSharedFlow<PendingIncomingVoiceFrame>(
        extraBufferCapacity = 96,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private var outgoingVoiceJob: Job? = null
    private var incomingVoiceJob: Job? = null
    private var relayEventsJob: Job? = null
    private var callEventsJob: Job? = null
    private var callVideoEventsJob: Job? = null

    private val _state = MutableStateFlow(KSMPVoiceRuntimeState())
    val state: StateFlow<KSMPVoiceRuntimeState> = _state.asStateFlow()

    private var currentUserId: Int? = null
    private var currentSession: KSMPCallSession? = null
    private var room: KSMPCallRoom? = null
    private var rootKey: ByteArray? = null
    private var localSendKey: ByteArray? = null
    private var peerSendKey: ByteArray? = null
    private var peerReady: Boolean = false
    private var peerInvited: Boolean = false
    private var peerAccepted: Boolean = false
    private var sendCounter: Long = 0L
    private var didSendHello: Boolean = false
    private var didReceiveHello: Boolean = false
    private var didSendReady: Boolean = false
    private var voiceKeyReadyLocal: Boolean = false
    private var voiceKeyReadyRemote: Boolean = false
    private var offeredTransport: KSMPVoiceTransport? = null
    private var pendingIncomingAccept: Boolean = false
    private var pendingActivate: Boolean = false
    private var pendingAutoAnswerCallId: String? = null
    private var helloRetryJob: Job? = null
    private var readyRetryJob: Job? = null
    private var inviteRetryJob: Job? = null
    private var acceptRetryJob: Job? = null
    private var selectedPcmMode: WhisperCallSettingsStore.PcmLosslessMode? = null
    private var selectedTransport: KSMPVoiceTransport = KSMPVoiceTransport.RELAY
    private var selectedCryptoMode: WhisperCallSettingsStore.CallCryptoMode =
        WhisperCallSettingsStore.CallCryptoMode.SESSION
    private var currentBillingMode: KSMPCallBillingMode = KSMPCallBillingMode.PAYER
    private var sponsorGraceEndsAtMs: Long? = null
    private var sponsorGraceJob: Job? = null
    private var billingTickJob: Job? = null
    private var lastHelloSentAtMs: Long = 0L
    private var lastReadySentAtMs: Long = 0L
    private var lastVoiceKeyReadySentAtMs: Long = 0L
    private var lastVideoKeyReadySentAtMs: Long = 0L
    private var signalV2Session: WhisperSignalV2Session? = null
    private var callEpoch: Int = 0
    private var voiceKeyReadyRetryJob: Job? = null

    private val pendingIncomingWhisperOffers = mutableMapOf<String, PendingIncomingWhisperOffer>()
    private val wsBinaryPcmBundleSupported = 2

    /**
     * Each runtime instance starts with a random session identifier.
     */
    private var sessionId: String = UUID.randomUUID().toString()
    /**
     * Each runtime instance starts with freshly generated X25519 keys drawn from secureRandom.
     */
    private var localRatchetKey: X25519PrivateKeyParameters = X25519PrivateKeyParameters(secureRandom)
    private var localReceiverKey: X25519PrivateKeyParameters = X25519PrivateKeyParameters(secureRandom)
    private var selectedProfile: VoiceCodecProfile =
        VoiceCodecProfiles.forQuality(WhisperCallSettingsStore.VoiceQuality.BASIC)
    private val videoAssemblies = mutableMapOf<String, VideoAssembly>()
    private var videoDecoder: WhisperH264SurfaceDecoder? = null
    private var remoteVideoSurface: Surface? = null
    private var videoProfile: WhisperVideoProfile = WhisperVideoProfiles.p540
    private var videoKeyReadyLocal: Boolean = false
    private var videoKeyReadyRemote: Boolean = false
    private var didSendAccept: Boolean = false
    private var videoSendCounter: Long = 0L
    private var videoFrameCounter: Long = 0L

    /**
     * All collectors start as soon as the runtime is constructed. Relay and billing events are
     * handled on the main thread, while control, video and voice frame processing run on
     * Dispatchers.Default.
     */
    init {
        relayEventsJob = scope.launch {
            anonSocket.relayEvents.collect(::handleRelayMessage)
        }
        callEventsJob = scope.launch(Dispatchers.Default) {
            anonSocket.callEvents.collect(::handleControlEvent)
        }
        callVideoEventsJob = scope.launch(Dispatchers.Default) {
            anonSocket.callVideoEvents.collect(::handleVideoEvent)
        }
        scope.launch {
            realtimeSocket.callBillingSponsorRequestEvents.collect { payload ->
                handleBillingSponsorRequest(payload)
            }
        }
        scope.launch {
            realtimeSocket.callBillingSponsorResponseEvents.collect { payload ->
                handleBillingSponsorResponse(payload)
            }
        }
        // Frames are decoded and played one at a time in arrival order, so a slow decode delays
        // every later frame.
        incomingVoiceJob = scope.launch(Dispatchers.Default) {
            incomingVoiceFrames.collect { frame ->
                decodeAndPlayVoiceFrame(frame.data, frame.kind, frame.frameCounter)
            }
        }
        // Frames are sent one at a time, so a slow send holds up the queue until DROP_OLDEST
        // discards older frames.
        outgoingVoiceJob = scope.launch(Dispatchers.Default) {
            outgoingVoiceFrames.collect { frame ->
                sendVoiceFrame(frame.pcm16Mono, frame.codec)
            }
        }
    }
}

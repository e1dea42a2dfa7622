package com.melrarix.app.core.calls

/**
 * Every field has a default, so KSMPVoiceRuntimeState() is the idle state with no call.
 * Verification fields default to empty values rather than null, so check them for emptiness.
 * Some paths of the runtime set transportRaw/transportText, activatedAtMs, voiceKeyReady/videoKeyReady,
 * errorText/errorReason and remoteVideoReady where others set transport, connectedAtMs, the *Remote
 * flags, errorMessage and remoteVideoAvailable, so a reader looks at both.
 */
data class KSMPVoiceRuntimeState(
    val callId: String? = null,
    val phase: KSMPVoiceRuntimePhase = KSMPVoiceRuntimePhase.IDLE,
    val transport: String? = null,
    val billingMode: KSMPCallBillingMode = KSMPCallBillingMode.PAYER,
    val incomingSponsorRequested: Boolean = false,
    val sponsorGraceEndsAtMs: Long? = null,
    val peerReady: Boolean = false,
    val voiceKeyReadyRemote: Boolean = false,
    val videoKeyReadyRemote: Boolean = false,
    val connectedAtMs: Long? = null,
    val remoteVideoAvailable: Boolean = false,
    val remoteVideoWidth: Int? = null,
    val remoteVideoHeight: Int? = null,
    val isMicMuted: Boolean = false,
    val isSpeakerEnabled: Boolean = false,
    val verificationCode: String = "",
    val verificationDisplayCode: String = "",
    val verificationEmoji: List<String> = emptyList(),
    val runtimeCallId: String? = null,
    val remoteVideoErrorMessage: String? = null,
    val relaySessionKey: String? = null,
    val isVideoSurfaceReady: Boolean = false,
    val billingError: String? = null,
    val remoteVideoFirstFrameRendered: Boolean = false,
    val decoderBackend: String? = null,
    val decoderInitialized: Boolean? = null,
    val transportRaw: String? = null,
    val transportText: String? = null,
    val activatedAtMs: Long? = null,
    val voiceKeyReady: Boolean = false,
    val videoKeyReady: Boolean = false,
    val remoteVideoReady: Boolean = false,
    val selectedCodec: String? = null,
    val errorText: String? = null,
    val errorReason: String? = null,
    val errorMessage: String? = null
)

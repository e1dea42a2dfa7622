package com.melrarix.app.core.calls

/**
 * Every field has a default, so KSMPVoiceRuntimeState() is the idle state with no call.
 * Verification fields default to empty values rather than null, so check them for emptiness.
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
    val errorMessage: String? = null
)

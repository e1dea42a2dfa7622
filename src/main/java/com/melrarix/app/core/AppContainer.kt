/*
 * Builds one instance of each app-wide store, network service, call component, cache and database,
 * and wires them to each other through their constructors. Properties initialize from top to
 * bottom, so every service is declared below the ones it receives. For example, sessionStore comes
 * before the tunnel manager, which comes before the API, sockets and call runtime that share both.
 * The companion's from() is the only way to get an instance. MainActivity and any other caller
 * therefore work with the same objects and the same database.
 */
package com.melrarix.app.core

import android.content.Context
import androidx.room.Room
import com.melrarix.app.core.cache.AppDatabase
import com.melrarix.app.core.cache.ChatCacheMigrations
import com.melrarix.app.core.cache.ChatCacheStore
import com.melrarix.app.core.calls.CallHeartsBillingStore
import com.melrarix.app.core.calls.KSMPCallCoordinator
import com.melrarix.app.core.calls.KSMPVoiceCallRuntime
import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.core.media.ChatAttachmentUploader
import com.melrarix.app.core.media.MediaCacheStore
import com.melrarix.app.core.network.AnonSocketService
import com.melrarix.app.core.network.MelrarixApiService
import com.melrarix.app.core.network.NetworkModule
import com.melrarix.app.core.network.RealtimeSocketService
import com.melrarix.app.core.network.ReserveTunnelSessionManager
import com.melrarix.app.core.session.ContactInviteDeepLinkStore
import com.melrarix.app.core.session.InviteLinkDeepLinkStore
import com.melrarix.app.core.session.PublicChannelLinkDeepLinkStore
import com.melrarix.app.core.session.SessionStore
import com.melrarix.app.core.settings.AppSettingsStore
import com.melrarix.app.core.settings.SafeKidSettingsStore
import com.melrarix.app.core.settings.WhisperCallSettingsStore
import com.melrarix.app.core.wallet.WalletPurchaseStore
import com.melrarix.app.core.whisper.RemoteWhisperBootstrapManager
import com.melrarix.app.core.whisper.TokenE2EInviteCrypto
import com.melrarix.app.core.whisper.WhisperBufferedTransport
import com.melrarix.app.core.whisper.WhisperMessageStore
import com.melrarix.app.core.whisper.WhisperRoomStore
import com.melrarix.app.core.whisper.WhisperVerificationStore

/**
 * The constructor is private, so the only way to build an instance is through from(), which keeps
 * a single graph.
 */
class AppContainer private constructor(context: Context) {
    /**
     * The application context lives as long as the process, so the container does not keep a
     * reference to the activity that created it.
     */
    val appContext: Context = context.applicationContext
    val sessionStore: SessionStore = SessionStore(context)
    val inviteLinkDeepLinkStore: InviteLinkDeepLinkStore = InviteLinkDeepLinkStore(context)
    val contactInviteDeepLinkStore: ContactInviteDeepLinkStore = ContactInviteDeepLinkStore(context)
    val publicChannelLinkDeepLinkStore: PublicChannelLinkDeepLinkStore = PublicChannelLinkDeepLinkStore(context)
    val appSettingsStore: AppSettingsStore = AppSettingsStore(context)
    val safeKidSettingsStore: SafeKidSettingsStore = SafeKidSettingsStore(context)
    val whisperCallSettingsStore: WhisperCallSettingsStore = WhisperCallSettingsStore(context)
    /**
     * This one manager is passed to the API and to both sockets, so all three use the same tunnel
     * session state.
     */
    val reserveTunnelSessionManager: ReserveTunnelSessionManager = ReserveTunnelSessionManager(sessionStore)
    /**
     * Must stay below sessionStore and reserveTunnelSessionManager: initializers run in
     * declaration order, and those two must be set before this line reads them.
     */
    val api: MelrarixApiService = NetworkModule.createApi(context, sessionStore, reserveTunnelSessionManager)
    val callHeartsBillingStore: CallHeartsBillingStore = CallHeartsBillingStore(api, whisperCallSettingsStore)
    val realtimeSocket: RealtimeSocketService = RealtimeSocketService(sessionStore, reserveTunnelSessionManager)
    val ksmpCallCoordinator: KSMPCallCoordinator = KSMPCallCoordinator(api, realtimeSocket)
    val anonSocket: AnonSocketService = AnonSocketService(sessionStore, reserveTunnelSessionManager)
    /**
     * The voice runtime gets the coordinator and both sockets built above, so call signalling goes
     * through the same connections as the rest of the app.
     */
    val ksmpVoiceCallRuntime: KSMPVoiceCallRuntime = KSMPVoiceCallRuntime(
        appContext = appContext,
        coordinator = ksmpCallCoordinator,
        realtimeSocket = realtimeSocket,
        anonSocket = anonSocket,
        whisperCallSettingsStore = whisperCallSettingsStore,
        callHeartsBillingStore = callHeartsBillingStore
    )
    val tokenE2EInviteCrypto: TokenE2EInviteCrypto = TokenE2EInviteCrypto(context)
    val whisperRoomStore: WhisperRoomStore = WhisperRoomStore(context)
    val whisperVerificationStore: WhisperVerificationStore = WhisperVerificationStore(context)
    val remoteWhisperBootstrapManager: RemoteWhisperBootstrapManager = RemoteWhisperBootstrapManager(
        api = api,
        tokenE2EInviteCrypto = tokenE2EInviteCrypto,
        whisperRoomStore = whisperRoomStore
    )
    val whisperMessageStore: WhisperMessageStore = WhisperMessageStore(context)
    val whisperBufferedTransport: WhisperBufferedTransport = WhisperBufferedTransport(context, api)
    /**
     * This is a getter with no backing field, so every access calls MediaCacheStore.from again
     * instead of reading a stored instance.
     */
    val mediaCacheStore: MediaCacheStore get() = MediaCacheStore.from(appContext)
    /**
     * Every migration in ChatCacheMigrations.ALL is registered, so Room can upgrade an existing
     * file. Changing the file name would open a new, empty database.
     */
    private val database: AppDatabase = Room.databaseBuilder(
        context.applicationContext,
        AppDatabase::class.java,
        "melrarix-android.db"
    ).addMigrations(*ChatCacheMigrations.ALL).build()
    /**
     * Both DAOs come from the same database object, so chat summaries and messages are stored in
     * one file.
     */
    val chatCacheStore: ChatCacheStore = ChatCacheStore(database.chatSummaryDao(), database.chatMessageDao())
    val chatAttachmentDownloadStore: ChatAttachmentDownloadStore = ChatAttachmentDownloadStore(context, sessionStore, appSettingsStore)
    val chatAttachmentUploader: ChatAttachmentUploader = ChatAttachmentUploader(context, api)
    val walletPurchaseStore: WalletPurchaseStore = WalletPurchaseStore(context, api)

    companion object {
        // Volatile makes a finished assignment to instance visible to other threads that read it
        // outside the lock.
        @Volatile
        private var instance: AppContainer? = null

        // Double-checked lazy singleton bound to the application context.
        fun from(context: Context): AppContainer =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops a thread that was waiting for the
                // lock from building a second container after another thread has already set one.
                instance ?: AppContainer(context.applicationContext).also { instance = it }
            }
    }
}

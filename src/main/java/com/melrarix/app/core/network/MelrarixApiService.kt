/*
 * Declares the Retrofit contract for the app's REST backend, where each suspend method stands for
 * one HTTP call whose verb and relative path come from its annotation and whose @Path, @Query,
 * @Header, @Body and @Part parameters fill in the request. Retrofit builds the implementation at
 * runtime, and the base URL and JSON converter come from whatever Retrofit instance creates it.
 * Paths carry no leading slash, so they resolve against the base URL's own path. A successful call
 * returns the converted body, while a non-2xx status or a network failure throws, so every caller
 * must catch. Several resources share one path under different verbs (follow, block, like, repost,
 * favorite, handshake code, account), and there the verb alone picks read, create or remove.
 */
package com.melrarix.app.core.network

import com.melrarix.app.core.model.AcceptKSMPCallE2ERequest
import com.melrarix.app.core.model.AcceptPhoneContactRequest
import com.melrarix.app.core.model.AnonMessageAckRequest
import com.melrarix.app.core.model.AnonMessagePresignGetRequest
import com.melrarix.app.core.model.AnonMessagePresignGetResponse
import com.melrarix.app.core.model.AnonMessagePresignRequest
import com.melrarix.app.core.model.AnonMessagePresignResponse
import com.melrarix.app.core.model.AnonMessagesResponse
import com.melrarix.app.core.model.AnonSendMessageRequest
import com.melrarix.app.core.model.AnonSendMessageResponse
import com.melrarix.app.core.model.ApproveChannelMemberRequestDto
import com.melrarix.app.core.model.AuthResponse
import com.melrarix.app.core.model.CallBillingResponseDto
import com.melrarix.app.core.model.CallBillingSponsorRequest
import com.melrarix.app.core.model.CallBillingSponsorResponseDto
import com.melrarix.app.core.model.CallBillingStartRequest
import com.melrarix.app.core.model.CallOkResponseDto
import com.melrarix.app.core.model.ChannelGiftListResponseDto
import com.melrarix.app.core.model.ChannelGiftSendRequestDto
import com.melrarix.app.core.model.ChannelGiftSendResponseDto
import com.melrarix.app.core.model.ChannelJoinRequestsResponseDto
import com.melrarix.app.core.model.ChannelPlansResponseDto
import com.melrarix.app.core.model.ChannelPlansUpdateRequestDto
import com.melrarix.app.core.model.ChannelPlansUpdateResponseDto
import com.melrarix.app.core.model.ChannelSubscribersResponseDto
import com.melrarix.app.core.model.ChatMessagesResponse
import com.melrarix.app.core.model.CommentsPageResponse
import com.melrarix.app.core.model.ConfirmEmailChangeRequest
import com.melrarix.app.core.model.ContactInviteLinkCreateRequestDto
import com.melrarix.app.core.model.ContactInviteLinkResponseDto
import com.melrarix.app.core.model.ContactInviteLinksResponseDto
import com.melrarix.app.core.model.ContactInvitePreviewResponseDto
import com.melrarix.app.core.model.ContactInviteRedeemResponseDto
import com.melrarix.app.core.model.CreateDirectChatMessageRequest
import com.melrarix.app.core.model.CreateDirectChatMessageResponse
import com.melrarix.app.core.model.CreateDiscussionRequestDto
import com.melrarix.app.core.model.CreateGroupInviteRequestDto
import com.melrarix.app.core.model.CreateGroupInviteResponseDto
import com.melrarix.app.core.model.CreateGroupRequest
import com.melrarix.app.core.model.CreateGroupResponse
import com.melrarix.app.core.model.CreateMediaCommentRequest
import com.melrarix.app.core.model.CreateMediaCommentResponse
import com.melrarix.app.core.model.CreateMediaUploadResponseDto
import com.melrarix.app.core.model.CreatePhoneContactRequest
import com.melrarix.app.core.model.CreatePhoneContactResponse
import com.melrarix.app.core.model.CreateUltraAnonRoomRequest
import com.melrarix.app.core.model.CreateUltraAnonRoomResponse
import com.melrarix.app.core.model.DeleteMessageResponse
import com.melrarix.app.core.model.DeviceConfirmRequest
import com.melrarix.app.core.model.DeviceSessionsResponse
import com.melrarix.app.core.model.DiscussionResponseDto
import com.melrarix.app.core.model.EmailResendRequest
import com.melrarix.app.core.model.EmailVerifyRequest
import com.melrarix.app.core.model.EmptyResponse
import com.melrarix.app.core.model.EndKSMPCallRequest
import com.melrarix.app.core.model.FavoriteSoundsResponseDto
import com.melrarix.app.core.model.FeedConsentResponseDto
import com.melrarix.app.core.model.FeedResponseDto
import com.melrarix.app.core.model.FollowActionResponse
import com.melrarix.app.core.model.FollowUsersResponse
import com.melrarix.app.core.model.GroupAdminPermissionsDto
import com.melrarix.app.core.model.GroupBlacklistResponseDto
import com.melrarix.app.core.model.GroupInviteActionResponseDto
import com.melrarix.app.core.model.GroupInviteRequestsResponse
import com.melrarix.app.core.model.GroupMembersResponseDto
import com.melrarix.app.core.model.GroupPermissionsDto
import com.melrarix.app.core.model.GroupProfileDto
import com.melrarix.app.core.model.GroupsResponse
import com.melrarix.app.core.model.HandshakeCodeResponse
import com.melrarix.app.core.model.InviteJoinResponseDto
import com.melrarix.app.core.model.InviteLinkResponseDto
import com.melrarix.app.core.model.InviteLinkUpsertRequestDto
import com.melrarix.app.core.model.InviteLinksResponseDto
import com.melrarix.app.core.model.InvitePreviewResponseDto
import com.melrarix.app.core.model.JoinChannelRequestDto
import com.melrarix.app.core.model.JoinChannelResponseDto
import com.melrarix.app.core.model.KSMPCallE2EStatusResponseDto
import com.melrarix.app.core.model.KSMPCallPayloadDto
import com.melrarix.app.core.model.LoginRequest
import com.melrarix.app.core.model.MarkMessagesReadRequest
import com.melrarix.app.core.model.MarkMessagesReadResponse
import com.melrarix.app.core.model.MeResponse
import com.melrarix.app.core.model.MediaCommentDetailResponse
import com.melrarix.app.core.model.MessageResponse
import com.melrarix.app.core.model.NotificationsResponseDto
import com.melrarix.app.core.model.OAuthGoogleRequest
import com.melrarix.app.core.model.OpenDirectChatRequest
import com.melrarix.app.core.model.OpenDirectChatResponse
import com.melrarix.app.core.model.PasswordChangeConfirmRequest
import com.melrarix.app.core.model.PasswordChangeRequestResponse
import com.melrarix.app.core.model.PasswordResetConfirmRequest
import com.melrarix.app.core.model.PasswordResetRequest
import com.melrarix.app.core.model.PhoneContactRequestsResponse
import com.melrarix.app.core.model.PhoneRequestActionResponse
import com.melrarix.app.core.model.PresignUploadRequest
import com.melrarix.app.core.model.PresignUploadResponse
import com.melrarix.app.core.model.ProfileMediaResponse
import com.melrarix.app.core.model.PromoteGroupAdminsRequestDto
import com.melrarix.app.core.model.PromoteGroupAdminsResponseDto
import com.melrarix.app.core.model.PublicDmPolicy
import com.melrarix.app.core.model.PublicDmPolicyUpdateRequestDto
import com.melrarix.app.core.model.PublicGroupDto
import com.melrarix.app.core.model.PublicProfileResponse
import com.melrarix.app.core.model.PublishMediaRequestDto
import com.melrarix.app.core.model.PublishMediaResponseDto
import com.melrarix.app.core.model.PublishSettingsResponseDto
import com.melrarix.app.core.model.PublishWhisperBootstrapKeyRequest
import com.melrarix.app.core.model.ReferralApplyCodeRequestDto
import com.melrarix.app.core.model.ReferralApplyCodeResponseDto
import com.melrarix.app.core.model.ReferralCustomCodeActiveRequestDto
import com.melrarix.app.core.model.ReferralCustomCodeActiveResponseDto
import com.melrarix.app.core.model.ReferralCustomCodeCheckRequestDto
import com.melrarix.app.core.model.ReferralCustomCodeCheckResponseDto
import com.melrarix.app.core.model.ReferralCustomCodePurchaseRequestDto
import com.melrarix.app.core.model.ReferralCustomCodePurchaseResponseDto
import com.melrarix.app.core.model.ReferralStandardCodeRequestDto
import com.melrarix.app.core.model.ReferralStandardCodeResponseDto
import com.melrarix.app.core.model.ReferralSummaryDto
import com.melrarix.app.core.model.RegisterRequest
import com.melrarix.app.core.model.RegisterResponse
import com.melrarix.app.core.model.ReportMediaRequest
import com.melrarix.app.core.model.ReportUserRequest
import com.melrarix.app.core.model.RequestEmailChangeResponse
import com.melrarix.app.core.model.ResolvePhoneContactTargetRequest
import com.melrarix.app.core.model.ResolvePhoneContactTargetResponse
import com.melrarix.app.core.model.SafeKidSettingsPayloadDto
import com.melrarix.app.core.model.SafeKidSettingsWriteDto
import com.melrarix.app.core.model.SendGroupMessageRequest
import com.melrarix.app.core.model.SendGroupMessageResponse
import com.melrarix.app.core.model.SetupProfileRequest
import com.melrarix.app.core.model.SingleMediaResponseDto
import com.melrarix.app.core.model.SoundDetailResponseDto
import com.melrarix.app.core.model.SoundMediaResponseDto
import com.melrarix.app.core.model.StartKSMPCallRequest
import com.melrarix.app.core.model.SubscribeChannelRequest
import com.melrarix.app.core.model.SubscribeChannelResponseDto
import com.melrarix.app.core.model.ToggleGroupMuteRequest
import com.melrarix.app.core.model.ToggleGroupMuteResponse
import com.melrarix.app.core.model.ToggleGroupPinRequest
import com.melrarix.app.core.model.ToggleGroupPinResponse
import com.melrarix.app.core.model.ToggleMediaLikeResponse
import com.melrarix.app.core.model.ToggleMediaRepostResponse
import com.melrarix.app.core.model.ToggleMessageReactionRequest
import com.melrarix.app.core.model.ToggleMessageReactionResponse
import com.melrarix.app.core.model.TwoFactorCodeRequest
import com.melrarix.app.core.model.TwoFactorLoginRequest
import com.melrarix.app.core.model.TwoFactorSetupResponse
import com.melrarix.app.core.model.TwoFactorStatusResponse
import com.melrarix.app.core.model.UnlinkDiscussionResponseDto
import com.melrarix.app.core.model.UpdateDmTrustStateRequest
import com.melrarix.app.core.model.UpdateDmTrustStateResponse
import com.melrarix.app.core.model.UpdateEmailRequest
import com.melrarix.app.core.model.UpdateEmailResponse
import com.melrarix.app.core.model.UpdateFeedConsentRequestDto
import com.melrarix.app.core.model.UpdateGroupContentProtectionRequest
import com.melrarix.app.core.model.UpdateGroupContentProtectionResponse
import com.melrarix.app.core.model.UpdateGroupRequest
import com.melrarix.app.core.model.UpdateGroupResponseDto
import com.melrarix.app.core.model.UpdateHandshakeAutoAcceptRequest
import com.melrarix.app.core.model.UpdateHandshakeAutoAcceptResponse
import com.melrarix.app.core.model.UpdateIronCircleRequest
import com.melrarix.app.core.model.UpdateIronCircleResponse
import com.melrarix.app.core.model.UpdateMediaSettingsRequestDto
import com.melrarix.app.core.model.UpdateMessageRequest
import com.melrarix.app.core.model.UpdateMessageResponse
import com.melrarix.app.core.model.UpdateProfileRequest
import com.melrarix.app.core.model.UpdateProfileResponse
import com.melrarix.app.core.model.UpdatePublishSettingsRequest
import com.melrarix.app.core.model.UpdateWebSessionPolicyRequestDto
import com.melrarix.app.core.model.UserBlockResponse
import com.melrarix.app.core.model.UserBlockStatusResponse
import com.melrarix.app.core.model.UserPresenceDto
import com.melrarix.app.core.model.UserSearchResponse
import com.melrarix.app.core.model.UserStatsResponse
import com.melrarix.app.core.model.UsernameAvailabilityResponse
import com.melrarix.app.core.model.VideoModerationPrecheckResponseDto
import com.melrarix.app.core.model.WalletEarlyBonusClaimResponseDto
import com.melrarix.app.core.model.WalletEarlyBonusStatusDto
import com.melrarix.app.core.model.WalletIapProductsResponseDto
import com.melrarix.app.core.model.WalletIapVerifyRequestDto
import com.melrarix.app.core.model.WalletIapVerifyResponseDto
import com.melrarix.app.core.model.WalletSubscriptionAutoRenewRequestDto
import com.melrarix.app.core.model.WalletSubscriptionItemDto
import com.melrarix.app.core.model.WalletSubscriptionListResponseDto
import com.melrarix.app.core.model.WalletSummaryDto
import com.melrarix.app.core.model.WalletTransactionsResponseDto
import com.melrarix.app.core.model.WalletTransferRequestDto
import com.melrarix.app.core.model.WalletTransferResponseDto
import com.melrarix.app.core.model.WebSessionApproveRequestDto
import com.melrarix.app.core.model.WebSessionPolicyResponseDto
import com.melrarix.app.core.model.WebSessionsResponseDto
import com.melrarix.app.core.model.WhisperBootstrapKeyResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every member is a suspend function, so it must be called from a coroutine; Retrofit enqueues the
 * request on OkHttp and resumes the caller with the parsed body. There is no shared state between
 * calls.
 */
interface MelrarixApiService {
    /**
     * Plain GET with no parameters, so the server decides which subscriptions belong to the
     * caller.
     */
    @GET("api/wallet/subscriptions")
    suspend fun fetchWalletSubscriptions(): WalletSubscriptionListResponseDto

    /**
     * The Int id is turned into text and URL-encoded into the path segment, so id 42 requests
     * api/wallet/subscriptions/42.
     */
    @GET("api/wallet/subscriptions/{id}")
    suspend fun fetchWalletSubscription(@Path("id") subscriptionId: Int): WalletSubscriptionItemDto

    /**
     * PATCH on the subscription's own sub-path; the reply is the full updated item, so a caller
     * can replace its cached copy instead of refetching the list.
     */
    @PATCH("api/wallet/subscriptions/{id}/auto-renew")
    suspend fun updateWalletSubscriptionAutoRenew(
        @Path("id") subscriptionId: Int,
        @Body body: WalletSubscriptionAutoRenewRequestDto
    ): WalletSubscriptionItemDto

    /**
     * Kotlin fills in defaults before Retrofit sees the call, so limit=20 is sent whenever the
     * caller omits it. A null cursor or filter drops that query parameter entirely instead of
     * sending an empty value, so a first page is just "?limit=20".
     */
    @GET("api/wallet/transactions")
    suspend fun fetchWalletTransactions(
        @Query("limit") limit: Int = 20,
        @Query("cursor") cursor: Int? = null,
        @Query("filter") filter: String? = null
    ): WalletTransactionsResponseDto

    /**
     * The channel is addressed through the groups path, under the path key "id". limit defaults to
     * 30 and is always sent.
     */
    @GET("api/groups/{id}/gifts")
    suspend fun fetchChannelGifts(
        @Path("id") channelId: Int,
        @Query("limit") limit: Int = 30
    ): ChannelGiftListResponseDto

    /**
     * The username is URL-encoded as one path segment, so a "/" in it becomes %2F instead of a new
     * segment. A null claimCode leaves the query string out.
     */
    @GET("api/auth/username/{username}")
    suspend fun checkUsernameAvailability(
        @Path("username") username: String,
        @Query("claimCode") claimCode: String? = null
    ): UsernameAvailabilityResponse

    /**
     * includeSelf and exactUsername are Int flags, not Booleans, so the server receives whatever
     * digit the caller passes. Each nullable parameter is omitted when null. query is always sent,
     * even when it is an empty string ("query=").
     */
    @GET("api/users/search")
    suspend fun searchUsers(
        @Query("query") query: String,
        @Query("limit") limit: Int? = null,
        @Query("includeSelf") includeSelf: Int? = null,
        @Query("exactUsername") exactUsername: Int? = null,
        @Query("context") context: String? = null
    ): UserSearchResponse

    /**
     * Multipart POST. The file part carries its own form name and filename, while each named
     * RequestBody becomes a field of that name. Retrofit skips null parts, so optional fields such
     * as width or caption simply do not appear in the body.
     */
    @Multipart
    @POST("api/media")
    suspend fun createMediaUpload(
        @Part file: MultipartBody.Part,
        @Part("type") type: RequestBody,
        @Part("width") width: RequestBody? = null,
        @Part("height") height: RequestBody? = null,
        @Part("durationMs") durationMs: RequestBody? = null,
        @Part("encodingTier") encodingTier: RequestBody? = null,
        @Part("caption") caption: RequestBody? = null
    ): CreateMediaUploadResponseDto

    /**
     * The default body is a new PublishMediaRequestDto() for each call, so a caller that passes
     * only mediaId publishes with whatever defaults that DTO serialises.
     */
    @POST("api/media/{mediaId}/publish")
    suspend fun publishMedia(
        @Path("mediaId") mediaId: Int,
        @Body body: PublishMediaRequestDto = PublishMediaRequestDto()
    ): PublishMediaResponseDto

    /**
     * Paging uses a pair of cursors, an id and a creation timestamp string, sent as given. Both
     * null requests the start of the feed. personalized is an Int flag and is dropped when null.
     */
    @GET("api/media/feed")
    suspend fun feed(
        @Query("cursorId") cursorId: Int? = null,
        @Query("cursorCreatedAt") cursorCreatedAt: String? = null,
        @Query("personalized") personalized: Int? = null
    ): FeedResponseDto

    /**
     * Takes the same cursor pair as feed plus an optional limit. All three are omitted when null,
     * so a bare call sends no query string.
     */
    @GET("api/media/explore")
    suspend fun explore(
        @Query("cursorId") cursorId: Int? = null,
        @Query("cursorCreatedAt") cursorCreatedAt: String? = null,
        @Query("limit") limit: Int? = null
    ): FeedResponseDto

    /**
     * query is required and the cursor pair and limit are optional. The response type matches feed
     * and explore, so results can share one parser and list.
     */
    @GET("api/media/search")
    suspend fun searchMedia(
        @Query("query") query: String,
        @Query("cursorId") cursorId: Int? = null,
        @Query("cursorCreatedAt") cursorCreatedAt: String? = null,
        @Query("limit") limit: Int? = null
    ): FeedResponseDto

    /**
     * The cursor pair pages through the comments of one media item. parentId is only added to the
     * URL when non-null.
     */
    @GET("api/media/{mediaId}/comments")
    suspend fun mediaComments(
        @Path("mediaId") mediaId: Int,
        @Query("cursorId") cursorId: Int? = null,
        @Query("cursorCreatedAt") cursorCreatedAt: String? = null,
        @Query("parentId") parentId: Int? = null
    ): CommentsPageResponse

    /**
     * scope defaults to "all" and limit to 200, and both are sent by default. Because limit is
     * Int?, a caller that explicitly passes null removes the limit parameter instead of sending
     * 200.
     */
    @GET("api/groups/my")
    suspend fun myGroups(
        @Query("scope") scope: String = "all",
        @Query("limit") limit: Int? = 200
    ): GroupsResponse

    /**
     * POST under the group's own path with a default-constructed body. unlinkDiscussion is the
     * matching removal on the /unlink sub-path.
     */
    @POST("api/groups/{groupId}/discussion")
    suspend fun createDiscussion(
        @Path("groupId") groupId: Int,
        @Body body: CreateDiscussionRequestDto = CreateDiscussionRequestDto()
    ): DiscussionResponseDto

    /**
     * The body defaults to an empty CreateGroupInviteRequestDto, so callers that pass no options
     * still send a JSON body rather than none.
     */
    @POST("api/groups/{groupId}/invite")
    suspend fun createGroupInvite(
        @Path("groupId") groupId: Int,
        @Body body: CreateGroupInviteRequestDto = CreateGroupInviteRequestDto()
    ): CreateGroupInviteResponseDto

    /**
     * Creates a link for the group. It shares its request type with updateInviteLink, which sends
     * the same DTO by PATCH to the link's id.
     */
    @POST("api/groups/{groupId}/invite-links")
    suspend fun createInviteLink(
        @Path("groupId") groupId: Int,
        @Body body: InviteLinkUpsertRequestDto = InviteLinkUpsertRequestDto()
    ): InviteLinkResponseDto

    /**
     * Both path ids are required. A default body still serialises whatever field defaults
     * InviteLinkUpsertRequestDto has, so callers that omit it send those values too.
     */
    @PATCH("api/groups/{groupId}/invite-links/{inviteId}")
    suspend fun updateInviteLink(
        @Path("groupId") groupId: Int,
        @Path("inviteId") inviteId: Int,
        @Body body: InviteLinkUpsertRequestDto = InviteLinkUpsertRequestDto()
    ): InviteLinkResponseDto

    /**
     * The path key is groupId but the parameter is named channelId, because channels live under
     * the groups path. limit 50 is always sent, while beforeId and afterId are only sent when
     * non-null, and both can be sent together.
     */
    @GET("api/groups/{groupId}/posts/{postId}/comments")
    suspend fun channelComments(
        @Path("groupId") channelId: Int,
        @Path("postId") postId: Int,
        @Query("limit") limit: Int = 50,
        @Query("beforeId") beforeId: Int? = null,
        @Query("afterId") afterId: Int? = null
    ): ChatMessagesResponse

    /**
     * The channel id fills the groupId path key. The default body lets callers join without
     * building a request.
     */
    @POST("api/groups/{groupId}/join")
    suspend fun joinChannel(
        @Path("groupId") channelId: Int,
        @Body body: JoinChannelRequestDto = JoinChannelRequestDto()
    ): JoinChannelResponseDto

    /**
     * Paging works the same as channelComments (limit 50, optional beforeId/afterId), and both
     * return ChatMessagesResponse, so the same message handling serves group chats and post
     * comments.
     */
    @GET("api/groups/{groupId}/messages")
    suspend fun groupMessages(
        @Path("groupId") groupId: Int,
        @Query("limit") limit: Int = 50,
        @Query("beforeId") beforeId: Int? = null,
        @Query("afterId") afterId: Int? = null
    ): ChatMessagesResponse

    /**
     * Anonymous rooms use a String id and require the room secret in the x-room-secret header on
     * every call. Nothing in this interface adds that header automatically, so each anon method
     * takes it as a parameter.
     */
    @GET("api/anon/rooms/{roomId}/messages")
    suspend fun anonMessages(
        @Path("roomId") roomId: String,
        @Header("x-room-secret") roomSecret: String,
        @Query("limit") limit: Int = 50,
        @Query("beforeId") beforeId: Int? = null,
        @Query("afterId") afterId: Int? = null
    ): AnonMessagesResponse

    /**
     * Needs the same room secret header as the other anon calls. The body defaults to a fresh
     * AnonMessagePresignRequest().
     */
    @POST("api/anon/rooms/{roomId}/messages/presign")
    suspend fun anonMessagePresign(
        @Path("roomId") roomId: String,
        @Header("x-room-secret") roomSecret: String,
        @Body body: AnonMessagePresignRequest = AnonMessagePresignRequest()
    ): AnonMessagePresignResponse

    /**
     * DELETE with an optional discussionAction query, which is omitted when null.
     */
    @DELETE("api/groups/{groupId}")
    suspend fun deleteGroup(
        @Path("groupId") groupId: Int,
        @Query("discussionAction") discussionAction: String? = null,
    ): EmptyResponse

    /**
     * Multipart upload through the server, where folder is required and the other fields are
     * skipped when null. It returns the same PresignUploadResponse as presignUpload, so callers
     * can treat both upload routes alike.
     */
    @Multipart
    @POST("api/uploads/relay")
    suspend fun relayUpload(
        @Part file: MultipartBody.Part,
        @Part("folder") folder: RequestBody,
        @Part("sourceHash") sourceHash: RequestBody? = null,
        @Part("encodeProfile") encodeProfile: RequestBody? = null,
        @Part("fileSize") fileSize: RequestBody? = null,
    ): PresignUploadResponse

    /**
     * The invite is addressed by its Int id here, while invitePreview and joinByInvite use a
     * String token.
     */
    @POST("api/groups/invites/{inviteId}/accept")
    suspend fun acceptGroupInvite(
        @Path("inviteId") inviteId: Int,
    ): GroupInviteActionResponseDto

    /**
     * Only a body is sent, so the call is identified inside AcceptKSMPCallE2ERequest instead of in
     * the path.
     */
    @POST("api/calls/e2e/accept")
    suspend fun acceptKSMPCallE2E(@Body body: AcceptKSMPCallE2ERequest): CallOkResponseDto

    /**
     * The path key is requestId but the Kotlin parameter is id. The accept body is required,
     * whereas declinePhoneContactRequest sends none.
     */
    @POST("api/phone-requests/{requestId}/accept")
    suspend fun acceptPhoneContactRequest(
        @Path("requestId") id: Int,
        @Body body: AcceptPhoneContactRequest
    ): PhoneRequestActionResponse

    /**
     * Posts the comment under the media path. The comment list is read back through mediaComments.
     */
    @POST("api/media/{mediaId}/comments")
    suspend fun addMediaComment(
        @Path("mediaId") mediaId: Int,
        @Body body: CreateMediaCommentRequest
    ): CreateMediaCommentResponse

    /**
     * POST adds the favorite and removeSoundFromFavorites sends DELETE to the same path.
     */
    @POST("api/sounds/{soundId}/favorite")
    suspend fun addSoundToFavorites(@Path("soundId") soundId: Int): EmptyResponse

    /**
     * Needs the room secret header. The body lists what is being acknowledged.
     */
    @POST("api/anon/rooms/{roomId}/messages/ack")
    suspend fun anonMessageAck(
        @Path("roomId") roomId: String,
        @Header("x-room-secret") roomSecret: String,
        @Body body: AnonMessageAckRequest
    ): EmptyResponse

    /**
     * Uses POST with a body and the room secret header, even though it returns access details
     * rather than changing anything.
     */
    @POST("api/anon/rooms/{roomId}/messages/presign-get")
    suspend fun anonMessagePresignGet(
        @Path("roomId") roomId: String,
        @Header("x-room-secret") roomSecret: String,
        @Body body: AnonMessagePresignGetRequest
    ): AnonMessagePresignGetResponse

    /**
     * POST with the code in the body, not the path, so any characters in it need no URL encoding.
     */
    @POST("api/referrals/apply")
    suspend fun applyReferralCode(
        @Body body: ReferralApplyCodeRequestDto,
    ): ReferralApplyCodeResponseDto

    /**
     * Approval posts a body of type ApproveChannelMemberRequestDto, the same type unbanGroupMember
     * sends to /unban.
     */
    @POST("api/groups/{groupId}/approve")
    suspend fun approveChannelMember(
        @Path("groupId") groupId: Int,
        @Body body: ApproveChannelMemberRequestDto
    ): JoinChannelResponseDto

    /**
     * The approval details travel in the body, and the reply has no content to read.
     */
    @POST("api/auth/web/approve")
    suspend fun approveWebLogin(@Body body: WebSessionApproveRequestDto): EmptyResponse

    /**
     * Lists device sessions. revokeDevice takes one of them by String deviceId.
     */
    @GET("api/auth/devices")
    suspend fun authDevices(): DeviceSessionsResponse

    /**
     * POST blocks the user, GET on the same path reads the block status, and DELETE unblocks.
     */
    @POST("api/users/{id}/block")
    suspend fun blockUser(@Path("id") id: Int): UserBlockResponse

    /**
     * Channel join requests live under the groups path, keyed by the channel id.
     */
    @GET("api/groups/{groupId}/requests")
    suspend fun channelJoinRequests(@Path("groupId") channelId: Int): ChannelJoinRequestsResponseDto

    /**
     * Read side of the channel's plans. updateChannelPlans writes them with PUT on the same path.
     */
    @GET("api/groups/{groupId}/plans")
    suspend fun channelPlans(@Path("groupId") channelId: Int): ChannelPlansResponseDto

    /**
     * The channel id fills the groupId path key.
     */
    @GET("api/groups/{groupId}/subscribers")
    suspend fun channelSubscribers(@Path("groupId") channelId: Int): ChannelSubscribersResponseDto

    /**
     * Uses POST with a body for a check, so the code stays out of the URL.
     */
    @POST("api/referrals/custom-code/check")
    suspend fun checkReferralCustomCode(
        @Body body: ReferralCustomCodeCheckRequestDto,
    ): ReferralCustomCodeCheckResponseDto

    @POST("api/wallet/early-bonus/claim")
    suspend fun claimWalletEarlyBonus(): WalletEarlyBonusClaimResponseDto

    /**
     * Returns AuthResponse, the same type as login, so a device confirmation can finish sign-in
     * with the same handling.
     */
    @POST("api/auth/device/confirm")
    suspend fun confirmDevice(@Body body: DeviceConfirmRequest): AuthResponse

    /**
     * Also returns AuthResponse, so confirming the email can end in the same signed-in state as a
     * login.
     */
    @POST("api/auth/email/confirm")
    suspend fun confirmEmail(@Body body: EmailVerifyRequest): AuthResponse

    /**
     * Same verb and path as requestEmailChange; only the body type and response type differ.
     */
    @PUT("api/auth/email")
    suspend fun confirmEmailChange(@Body body: ConfirmEmailChangeRequest): UpdateEmailResponse

    /**
     * Second step after requestPasswordChange, which takes no body.
     */
    @POST("api/auth/password/change/confirm")
    suspend fun confirmPasswordChange(@Body body: PasswordChangeConfirmRequest): MessageResponse

    /**
     * Completion step for requestPasswordReset. Both return MessageResponse.
     */
    @POST("api/auth/password/reset/confirm")
    suspend fun confirmPasswordReset(@Body body: PasswordResetConfirmRequest): MessageResponse

    /**
     * Second login step. It returns AuthResponse like login, oauthGoogle, confirmDevice and
     * confirmEmail.
     */
    @POST("api/auth/2fa/login")
    suspend fun confirmTwoFactor(@Body body: TwoFactorLoginRequest): AuthResponse

    /**
     * confirmTwoFactorSetup and disableTwoFactor both send a TwoFactorCodeRequest and return
     * TwoFactorStatusResponse.
     */
    @POST("api/auth/2fa/confirm")
    suspend fun confirmTwoFactorSetup(@Body body: TwoFactorCodeRequest): TwoFactorStatusResponse

    /**
     * Lists the caller's contact invite links. Revocation addresses one by its Int id.
     */
    @GET("api/contact-invites")
    suspend fun contactInviteLinks(): ContactInviteLinksResponseDto

    /**
     * The invite code is a String path segment and is URL-encoded.
     */
    @GET("api/contact-invites/{code}/preview")
    suspend fun contactInvitePreview(@Path("code") code: String): ContactInvitePreviewResponseDto

    /**
     * Creates a link from the body. The reply has the same type as revokeContactInviteLink's.
     */
    @POST("api/contact-invites")
    suspend fun createContactInviteLink(
        @Body body: ContactInviteLinkCreateRequestDto,
    ): ContactInviteLinkResponseDto

    /**
     * Sends the first message of a direct chat to a dedicated sub-path, separate from
     * openDirectChat and sendGroupMessage.
     */
    @POST("api/chats/dm/first-message")
    suspend fun createDirectChatMessage(
        @Body body: CreateDirectChatMessageRequest
    ): CreateDirectChatMessageResponse

    /**
     * The group is described entirely in the body; there is no path id yet.
     */
    @POST("api/groups/create")
    suspend fun createGroup(@Body body: CreateGroupRequest): CreateGroupResponse

    /**
     * POST creates a handshake code, while handshakeCode sends GET to the same path and returns
     * the same type.
     */
    @POST("api/auth/handshake-code")
    suspend fun createHandshakeCode(): HandshakeCodeResponse

    /**
     * Creates a phone contact request. resolvePhoneContactTarget, phoneContactRequests, accept and
     * decline work on the same resource.
     */
    @POST("api/phone-requests")
    suspend fun createPhoneContactRequest(@Body body: CreatePhoneContactRequest): CreatePhoneContactResponse

    /**
     * Unlike the room calls, this takes no x-room-secret header.
     */
    @POST("api/anon/ultra-room")
    suspend fun createUltraAnonRoom(@Body body: CreateUltraAnonRoomRequest): CreateUltraAnonRoomResponse

    /**
     * The counterpart of acceptGroupInvite, with the same Int id and response type.
     */
    @POST("api/groups/invites/{inviteId}/decline")
    suspend fun declineGroupInvite(
        @Path("inviteId") inviteId: Int,
    ): GroupInviteActionResponseDto

    /**
     * Decline sends no body, unlike accept.
     */
    @POST("api/phone-requests/{requestId}/decline")
    suspend fun declinePhoneContactRequest(@Path("requestId") requestId: Int): PhoneRequestActionResponse

    /**
     * DELETE on api/auth/me, the same path that me() reads with GET.
     */
    @DELETE("api/auth/me")
    suspend fun deleteAccount(): EmptyResponse

    /**
     * Sits under the chats/dm path but is keyed by a group id.
     */
    @DELETE("api/chats/dm/{groupId}")
    suspend fun deleteDirectChat(@Path("groupId") groupId: Int): EmptyResponse

    /**
     * Both ids are required. hideGroupMessage is the separate POST /hide route on the same
     * message.
     */
    @DELETE("api/groups/{groupId}/messages/{messageId}")
    suspend fun deleteGroupMessage(
        @Path("groupId") groupId: Int,
        @Path("messageId") messageId: Int,
    ): DeleteMessageResponse

    /**
     * Removes the media item and returns no content to read.
     */
    @DELETE("api/media/{mediaId}")
    suspend fun deleteMedia(@Path("mediaId") mediaId: Int): EmptyResponse

    /**
     * Needs a TwoFactorCodeRequest just as confirming setup does.
     */
    @POST("api/auth/2fa/disable")
    suspend fun disableTwoFactor(@Body body: TwoFactorCodeRequest): TwoFactorStatusResponse

    /**
     * The billing routes start, tick, pause, end and sponsor all take a String callId, and start,
     * tick, pause and end share CallBillingResponseDto.
     */
    @POST("api/calls/{callId}/billing/end")
    suspend fun endCallBilling(@Path("callId") callId: String): CallBillingResponseDto

    /**
     * Ending the call itself is a separate route from endCallBilling and needs an
     * EndKSMPCallRequest body.
     */
    @POST("api/calls/{callId}/end")
    suspend fun endKSMPCall(
        @Path("callId") callId: String,
        @Body body: EndKSMPCallRequest,
    ): CallOkResponseDto

    /**
     * Lists the sounds added through addSoundToFavorites.
     */
    @GET("api/sounds/favorites")
    suspend fun favoriteSounds(): FavoriteSoundsResponseDto

    /**
     * GET reads consent, and updateFeedConsent writes it with PUT to the same path, returning the
     * same type.
     */
    @GET("api/profile/feed-consent")
    suspend fun fetchFeedConsent(): FeedConsentResponseDto

    /**
     * The call id is a String, URL-encoded into the path.
     */
    @GET("api/calls/{callId}/e2e/status")
    suspend fun fetchKSMPCallE2EStatus(@Path("callId") callId: String): KSMPCallE2EStatusResponseDto

    /**
     * updatePublicDmPolicy PATCHes the same path and returns the same PublicDmPolicy type.
     */
    @GET("api/users/public-dm-policy")
    suspend fun fetchPublicDmPolicy(): PublicDmPolicy

    /**
     * updatePublishSettings PUTs to the same path and returns the same type.
     */
    @GET("api/media/publish-settings")
    suspend fun fetchPublishSettings(): PublishSettingsResponseDto

    /**
     * Read-only summary. The referral writes are the POST routes under api/referrals.
     */
    @GET("api/referrals/me")
    suspend fun fetchReferralSummary(): ReferralSummaryDto

    /**
     * Reads return SafeKidSettingsPayloadDto, while writes send a different
     * SafeKidSettingsWriteDto to the same path.
     */
    @GET("api/safekid/settings")
    suspend fun fetchSafeKidSettings(): SafeKidSettingsPayloadDto

    /**
     * Status read. claimWalletEarlyBonus is the POST action.
     */
    @GET("api/wallet/early-bonus")
    suspend fun fetchWalletEarlyBonusStatus(): WalletEarlyBonusStatusDto

    /**
     * Product list. Purchases are confirmed separately through verifyWalletIap.
     */
    @GET("api/wallet/iap/products")
    suspend fun fetchWalletIapProducts(): WalletIapProductsResponseDto

    /**
     * The wallet root path returns the summary.
     */
    @GET("api/wallet")
    suspend fun fetchWalletSummary(): WalletSummaryDto

    /**
     * Lists web sessions. revokeWebSession takes one of them by String deviceId.
     */
    @GET("api/auth/web/sessions")
    suspend fun fetchWebSessions(): WebSessionsResponseDto

    /**
     * Fetching names the user in the path, whereas publishWhisperBootstrapKey uses the path with
     * no user id.
     */
    @GET("api/whisper/bootstrap-key/{userId}")
    suspend fun fetchWhisperBootstrapKey(@Path("userId") userId: Int): WhisperBootstrapKeyResponse

    /**
     * POST follows and unfollowUser sends DELETE to the same path. Both return
     * FollowActionResponse.
     */
    @POST("api/users/{userId}/follow")
    suspend fun followUser(@Path("userId") userId: Int): FollowActionResponse

    /**
     * GET on the same path that blockUser POSTs to and unblockUser DELETEs.
     */
    @GET("api/users/{id}/block")
    suspend fun getUserBlockStatus(@Path("id") id: Int): UserBlockStatusResponse

    /**
     * updateGroupAdminPermissions PUTs the same DTO type back and receives it again.
     */
    @GET("api/groups/{groupId}/admin-permissions")
    suspend fun groupAdminPermissions(@Path("groupId") groupId: Int): GroupAdminPermissionsDto

    /**
     * Banned members are listed here and lifted through unbanGroupMember.
     */
    @GET("api/groups/{groupId}/blacklist")
    suspend fun groupBlacklist(@Path("groupId") groupId: Int): GroupBlacklistResponseDto

    /**
     * Full member list for the group, with no paging parameters.
     */
    @GET("api/groups/{groupId}/members")
    suspend fun groupMembers(@Path("groupId") groupId: Int): GroupMembersResponseDto

    /**
     * updateGroupPermissions round-trips the same GroupPermissionsDto.
     */
    @GET("api/groups/{groupId}/permissions")
    suspend fun groupPermissions(@Path("groupId") groupId: Int): GroupPermissionsDto

    /**
     * Group profile read. updateGroup and uploadGroupAvatar change it.
     */
    @GET("api/groups/{groupId}/profile")
    suspend fun groupProfile(@Path("groupId") groupId: Int): GroupProfileDto

    /**
     * GET reads the current code on the path that createHandshakeCode POSTs to.
     */
    @GET("api/auth/handshake-code")
    suspend fun handshakeCode(): HandshakeCodeResponse

    /**
     * POST to /hide on one message; it returns MessageResponse instead of the
     * DeleteMessageResponse of deletion.
     */
    @POST("api/groups/{groupId}/messages/{messageId}/hide")
    suspend fun hideGroupMessage(
        @Path("groupId") groupId: Int,
        @Path("messageId") messageId: Int,
    ): MessageResponse

    /** Hides the chat with the system account from the list; it has no one to leave. */
    @POST("api/groups/{groupId}/hide")
    suspend fun hideSystemContact(@Path("groupId") groupId: Int): EmptyResponse

    /**
     * Acts on a user id, not on a media id.
     */
    @POST("api/users/{userId}/hide-content")
    suspend fun hideUserContent(@Path("userId") userId: Int): EmptyResponse

    /**
     * Incoming invites only, with no parameters.
     */
    @GET("api/groups/invites/incoming")
    suspend fun incomingGroupInvites(): GroupInviteRequestsResponse

    /**
     * Lists the links that createInviteLink, updateInviteLink and revokeInviteLink manage.
     */
    @GET("api/groups/{groupId}/invite-links")
    suspend fun inviteLinks(@Path("groupId") groupId: Int): InviteLinksResponseDto

    /**
     * Preview by String token, URL-encoded into the path.
     */
    @GET("api/groups/invites/{token}/preview")
    suspend fun invitePreview(@Path("token") token: String): InvitePreviewResponseDto

    /**
     * Joins with the same token used by invitePreview.
     */
    @POST("api/groups/invites/{token}/join")
    suspend fun joinByInvite(@Path("token") token: String): InviteJoinResponseDto

    /**
     * Leaving a channel, leaving a group and leaving a login-request chat are three separate POST
     * routes.
     */
    @POST("api/groups/{groupId}/leave-channel")
    suspend fun leaveChannel(@Path("groupId") groupId: Int): EmptyResponse

    /**
     * Plain group leave. promoteGroupMember exists so an owner can hand the group over before
     * this.
     */
    @POST("api/groups/{groupId}/leave")
    suspend fun leaveGroup(@Path("groupId") groupId: Int): EmptyResponse

    /**
     * Separate leave route under login-request.
     */
    @POST("api/groups/{groupId}/login-request/leave")
    suspend fun leaveLoginRequestChat(@Path("groupId") groupId: Int): EmptyResponse

    /**
     * POST likes and unlikeMedia DELETEs the same path. Both return ToggleMediaLikeResponse.
     */
    @POST("api/media/{mediaId}/like")
    suspend fun likeMedia(@Path("mediaId") mediaId: Int): ToggleMediaLikeResponse

    /**
     * Comment likes return EmptyResponse and use DELETE on the same path to undo.
     */
    @POST("api/media/comments/{commentId}/like")
    suspend fun likeMediaComment(@Path("commentId") commentId: Int): EmptyResponse

    /**
     * Lists liked media with no paging parameters.
     */
    @GET("api/media/liked")
    suspend fun likedMedia(): ProfileMediaResponse

    /**
     * POST with no body, so an empty request body is sent.
     */
    @POST("api/media/{mediaId}/impression")
    suspend fun logMediaImpression(@Path("mediaId") mediaId: Int): LogMediaImpressionResponseDto

    /**
     * Unlike the impression call, a view needs a LogMediaViewRequestDto body.
     */
    @POST("api/media/{mediaId}/view")
    suspend fun logMediaView(
        @Path("mediaId") mediaId: Int,
        @Body body: LogMediaViewRequestDto
    ): EmptyResponse

    /**
     * Password login. Other steps such as confirmTwoFactor and confirmDevice return the same
     * AuthResponse type.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    /**
     * The body says which messages to mark. The reply has its own response type.
     */
    @POST("api/groups/{groupId}/messages/read")
    suspend fun markGroupMessagesRead(
        @Path("groupId") groupId: Int,
        @Body body: MarkMessagesReadRequest
    ): MarkMessagesReadResponse

    /**
     * Marks one notification by Int id.
     */
    @POST("api/notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: Int): EmptyResponse

    /**
     * GET on api/auth/me; DELETE on the same path is deleteAccount.
     */
    @GET("api/auth/me")
    suspend fun me(): MeResponse

    /**
     * Fetches one media item by id.
     */
    @GET("api/media/{id}")
    suspend fun mediaById(@Path("id") id: Int): SingleMediaResponseDto

    /**
     * Fetches one comment by id under the comments path, without a media id.
     */
    @GET("api/media/comments/{commentId}")
    suspend fun mediaComment(@Path("commentId") commentId: Int): MediaCommentDetailResponse

    /**
     * Google sign-in sends its request in the body and returns AuthResponse like login.
     */
    @POST("api/auth/oauth/google")
    suspend fun oauthGoogle(@Body body: OAuthGoogleRequest): AuthResponse

    /**
     * Opens a direct chat from the body. createDirectChatMessage is the separate first-message
     * route.
     */
    @POST("api/chats/dm")
    suspend fun openDirectChat(@Body body: OpenDirectChatRequest): OpenDirectChatResponse

    /**
     * Pauses billing for the String callId.
     */
    @POST("api/calls/{callId}/billing/pause")
    suspend fun pauseCallBilling(@Path("callId") callId: String): CallBillingResponseDto

    /**
     * Lists phone contact requests.
     */
    @GET("api/phone-requests")
    suspend fun phoneContactRequests(): PhoneContactRequestsResponse

    /**
     * Each list element becomes its own multipart part. An empty list leaves the body with no
     * parts, which OkHttp refuses to build, so callers need at least one frame.
     */
    @Multipart
    @POST("api/media/precheck-video-frames")
    suspend fun precheckVideoFrames(@Part frames: List<MultipartBody.Part>): VideoModerationPrecheckResponseDto

    /**
     * JSON request for upload details. It returns the same type as relayUpload.
     */
    @POST("api/uploads/presign")
    suspend fun presignUpload(@Body body: PresignUploadRequest): PresignUploadResponse

    /**
     * Batch promotion from the body. promoteGroupMember is the query-based route for one member.
     */
    @POST("api/groups/{groupId}/admins")
    suspend fun promoteGroupAdmins(
        @Path("groupId") groupId: Int,
        @Body body: PromoteGroupAdminsRequestDto
    ): PromoteGroupAdminsResponseDto

    /**
     * Hands the group to one member so its owner can leave; with excludeMe the caller is never
     * the one chosen.
     */
    @POST("api/groups/{groupId}/promote")
    suspend fun promoteGroupMember(
        @Path("groupId") groupId: Int,
        @Query("profileId") profileId: String,
        @Query("excludeMe") excludeMe: Boolean = false,
    ): EmptyResponse

    /**
     * One String path segment takes either form of identifier; the server resolves it.
     */
    @GET("api/groups/public/{usernameOrPublicId}")
    suspend fun publicGroup(@Path("usernameOrPublicId") usernameOrPublicId: String): PublicGroupDto

    /**
     * Same pattern as publicGroup: a single URL-encoded segment.
     */
    @GET("api/profile/public/{usernameOrId}")
    suspend fun publicProfile(@Path("usernameOrId") usernameOrId: String): PublicProfileResponse

    /**
     * PUT with no user id in the path. The reply type matches fetchWhisperBootstrapKey.
     */
    @PUT("api/whisper/bootstrap-key")
    suspend fun publishWhisperBootstrapKey(@Body body: PublishWhisperBootstrapKeyRequest): WhisperBootstrapKeyResponse

    /**
     * Purchase step after checkReferralCustomCode; the code travels in the body.
     */
    @POST("api/referrals/custom-code/purchase")
    suspend fun purchaseReferralCustomCode(
        @Body body: ReferralCustomCodePurchaseRequestDto,
    ): ReferralCustomCodePurchaseResponseDto

    /**
     * Redeems by String code with no body, so an empty POST body is sent.
     */
    @POST("api/contact-invites/{code}/redeem")
    suspend fun redeemContactInvite(@Path("code") code: String): ContactInviteRedeemResponseDto

    /**
     * Returns RegisterResponse, not the AuthResponse of login.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): RegisterResponse

    /**
     * DELETE on the path addSoundToFavorites POSTs to.
     */
    @DELETE("api/sounds/{soundId}/favorite")
    suspend fun removeSoundFromFavorites(@Path("soundId") soundId: Int): EmptyResponse

    /**
     * Both the id and a ReportMediaRequest body are required.
     */
    @POST("api/media/{mediaId}/report")
    suspend fun reportMedia(@Path("mediaId") mediaId: Int, @Body body: ReportMediaRequest): EmptyResponse

    /**
     * Same shape as reportMedia, for users.
     */
    @POST("api/users/{id}/report")
    suspend fun reportUser(@Path("id") id: Int, @Body body: ReportUserRequest): EmptyResponse

    /**
     * POST reposts and unrepostMedia DELETEs the same path.
     */
    @POST("api/media/{mediaId}/repost")
    suspend fun repostMedia(@Path("mediaId") mediaId: Int): ToggleMediaRepostResponse

    /**
     * POST with no body for the String callId.
     */
    @POST("api/calls/{callId}/billing/sponsor/request")
    suspend fun requestCallBillingSponsor(@Path("callId") callId: String): CallBillingSponsorResponseDto

    /**
     * Shares PUT api/auth/email with confirmEmailChange; only the body type tells the two requests
     * apart.
     */
    @PUT("api/auth/email")
    suspend fun requestEmailChange(@Body body: UpdateEmailRequest): RequestEmailChangeResponse

    /**
     * Sends an empty POST body. confirmPasswordChange completes the change.
     */
    @POST("api/auth/password/change/request")
    suspend fun requestPasswordChange(): PasswordChangeRequestResponse

    /**
     * Starts a reset from the body. confirmPasswordReset completes it.
     */
    @POST("api/auth/password/reset/request")
    suspend fun requestPasswordReset(@Body body: PasswordResetRequest): MessageResponse

    /**
     * Resends the email given in the body and returns no content.
     */
    @POST("api/auth/email/resend")
    suspend fun resendEmail(@Body body: EmailResendRequest): EmptyResponse

    /**
     * Resolution goes in a POST body, so the lookup value stays out of the URL.
     */
    @POST("api/phone-requests/resolve")
    suspend fun resolvePhoneContactTarget(@Body body: ResolvePhoneContactTargetRequest): ResolvePhoneContactTargetResponse

    /**
     * Reply to a sponsor request for the same String callId.
     */
    @POST("api/calls/{callId}/billing/sponsor/respond")
    suspend fun respondCallBillingSponsor(
        @Path("callId") callId: String,
        @Body body: CallBillingSponsorRequest,
    ): CallBillingSponsorResponseDto

    /**
     * Revokes by Int id, while preview and redeem use the String code.
     */
    @POST("api/contact-invites/{inviteId}/revoke")
    suspend fun revokeContactInviteLink(@Path("inviteId") inviteId: Int): ContactInviteLinkResponseDto

    /**
     * The device id is a String path segment.
     */
    @POST("api/auth/devices/{deviceId}/revoke")
    suspend fun revokeDevice(@Path("deviceId") deviceId: String): EmptyResponse

    /**
     * Both ids are needed, and the reply is the updated link.
     */
    @POST("api/groups/{groupId}/invite-links/{inviteId}/revoke")
    suspend fun revokeInviteLink(
        @Path("groupId") groupId: Int,
        @Path("inviteId") inviteId: Int,
    ): InviteLinkResponseDto

    /**
     * Web sessions are revoked by String id on their own path, separate from revokeDevice.
     */
    @POST("api/auth/web/sessions/{deviceId}/revoke")
    suspend fun revokeWebSession(@Path("deviceId") deviceId: String): EmptyResponse

    /**
     * Needs the x-room-secret header like every room call here.
     */
    @POST("api/anon/rooms/{roomId}/messages")
    suspend fun sendAnonMessage(
        @Path("roomId") roomId: String,
        @Header("x-room-secret") roomSecret: String,
        @Body body: AnonSendMessageRequest
    ): AnonSendMessageResponse

    /**
     * Comments are sent with the same SendGroupMessageRequest and response types as
     * sendGroupMessage, at the post's comment path.
     */
    @POST("api/groups/{groupId}/posts/{postId}/comments")
    suspend fun sendChannelComment(
        @Path("groupId") channelId: Int,
        @Path("postId") postId: Int,
        @Body body: SendGroupMessageRequest
    ): SendGroupMessageResponse

    /**
     * The path key is "id", like fetchChannelGifts; POST sends a gift and GET lists them.
     */
    @POST("api/groups/{id}/gifts")
    suspend fun sendChannelGift(
        @Path("id") channelId: Int,
        @Body body: ChannelGiftSendRequestDto
    ): ChannelGiftSendResponseDto

    /**
     * Sends to the group, in the same shape as sendChannelComment.
     */
    @POST("api/groups/{groupId}/messages")
    suspend fun sendGroupMessage(
        @Path("groupId") groupId: Int,
        @Body body: SendGroupMessageRequest
    ): SendGroupMessageResponse

    /**
     * Toggles the custom code from the body.
     */
    @POST("api/referrals/custom-code/active")
    suspend fun setReferralCustomCodeActive(
        @Body body: ReferralCustomCodeActiveRequestDto,
    ): ReferralCustomCodeActiveResponseDto

    /**
     * Sends a ReferralStandardCodeRequestDto to the /standard sub-path.
     */
    @POST("api/referrals/custom-code/standard")
    suspend fun setReferralStandardCodeDisabled(
        @Body body: ReferralStandardCodeRequestDto,
    ): ReferralStandardCodeResponseDto

    /**
     * Returns UpdateProfileResponse, the same type as updateProfile and uploadProfileAvatar.
     */
    @POST("api/auth/profile/setup")
    suspend fun setupProfile(@Body body: SetupProfileRequest): UpdateProfileResponse

    /**
     * Reads one sound. soundMedia lists the media that uses it.
     */
    @GET("api/sounds/{soundId}")
    suspend fun sound(@Path("soundId") soundId: Int): SoundDetailResponseDto

    /**
     * Media list for one sound.
     */
    @GET("api/sounds/{soundId}/media")
    suspend fun soundMedia(@Path("soundId") soundId: Int): SoundMediaResponseDto

    /**
     * Start needs a CallBillingStartRequest body, while tick, pause and end send none.
     */
    @POST("api/calls/{callId}/billing/start")
    suspend fun startCallBilling(
        @Path("callId") callId: String,
        @Body body: CallBillingStartRequest,
    ): CallBillingResponseDto

    /**
     * Creates a call from the body and returns its payload.
     */
    @POST("api/calls")
    suspend fun startKSMPCall(@Body body: StartKSMPCallRequest): KSMPCallPayloadDto

    /**
     * POST with no body; confirmTwoFactorSetup finishes setup with a code.
     */
    @POST("api/auth/2fa/setup")
    suspend fun startTwoFactorSetup(): TwoFactorSetupResponse

    /**
     * The channel id fills the groupId path key, and the body is required.
     */
    @POST("api/groups/{groupId}/subscribe")
    suspend fun subscribeChannel(
        @Path("groupId") channelId: Int,
        @Body body: SubscribeChannelRequest
    ): SubscribeChannelResponseDto

    /**
     * Sends an empty POST body for the String callId.
     */
    @POST("api/calls/{callId}/billing/tick")
    suspend fun tickCallBilling(@Path("callId") callId: String): CallBillingResponseDto

    /**
     * Unlike media likes, there is no DELETE route for reactions here; a POST with the request
     * body is the only way to change them.
     */
    @POST("api/groups/{groupId}/messages/{messageId}/reaction")
    suspend fun toggleGroupMessageReaction(
        @Path("groupId") groupId: Int,
        @Path("messageId") messageId: Int,
        @Body body: ToggleMessageReactionRequest
    ): ToggleMessageReactionResponse

    /**
     * Transfer details go in the body.
     */
    @POST("api/wallet/transfer")
    suspend fun transferWalletHearts(@Body body: WalletTransferRequestDto): WalletTransferResponseDto

    /**
     * Reuses ApproveChannelMemberRequestDto and returns no content.
     */
    @POST("api/groups/{groupId}/unban")
    suspend fun unbanGroupMember(
        @Path("groupId") groupId: Int,
        @Body body: ApproveChannelMemberRequestDto
    ): EmptyResponse

    /**
     * DELETE on the block path; it returns the same type as blockUser.
     */
    @DELETE("api/users/{id}/block")
    suspend fun unblockUser(@Path("id") id: Int): UserBlockResponse

    /**
     * DELETE on the follow path.
     */
    @DELETE("api/users/{userId}/follow")
    suspend fun unfollowUser(@Path("userId") userId: Int): FollowActionResponse

    /**
     * DELETE on the like path.
     */
    @DELETE("api/media/{mediaId}/like")
    suspend fun unlikeMedia(@Path("mediaId") mediaId: Int): ToggleMediaLikeResponse

    /**
     * DELETE on the comment like path.
     */
    @DELETE("api/media/comments/{commentId}/like")
    suspend fun unlikeMediaComment(@Path("commentId") commentId: Int): EmptyResponse

    /**
     * POST to /unlink rather than DELETE on the discussion path.
     */
    @POST("api/groups/{groupId}/discussion/unlink")
    suspend fun unlinkDiscussion(@Path("groupId") groupId: Int): UnlinkDiscussionResponseDto

    /**
     * DELETE on the repost path.
     */
    @DELETE("api/media/{mediaId}/repost")
    suspend fun unrepostMedia(@Path("mediaId") mediaId: Int): ToggleMediaRepostResponse

    /**
     * PUT replaces the plans for the channel id.
     */
    @PUT("api/groups/{groupId}/plans")
    suspend fun updateChannelPlans(
        @Path("groupId") channelId: Int,
        @Body body: ChannelPlansUpdateRequestDto
    ): ChannelPlansUpdateResponseDto

    /**
     * Sends the trust state for a group id in the body.
     */
    @POST("api/groups/{groupId}/dm-trust")
    suspend fun updateDmTrustState(
        @Path("groupId") groupId: Int,
        @Body body: UpdateDmTrustStateRequest
    ): UpdateDmTrustStateResponse

    /**
     * PUT on the consent path, returning the same type as fetchFeedConsent.
     */
    @PUT("api/profile/feed-consent")
    suspend fun updateFeedConsent(@Body body: UpdateFeedConsentRequestDto): FeedConsentResponseDto

    /**
     * PUT to an /update sub-path, not to the group path itself.
     */
    @PUT("api/groups/{groupId}/update")
    suspend fun updateGroup(
        @Path("groupId") groupId: Int,
        @Body body: UpdateGroupRequest
    ): UpdateGroupResponseDto

    /**
     * Sends and receives GroupAdminPermissionsDto.
     */
    @PUT("api/groups/{groupId}/admin-permissions")
    suspend fun updateGroupAdminPermissions(
        @Path("groupId") groupId: Int,
        @Body body: GroupAdminPermissionsDto,
    ): GroupAdminPermissionsDto

    /**
     * Uses POST, not PUT, for this setting.
     */
    @POST("api/groups/{groupId}/content-protection")
    suspend fun updateGroupContentProtection(
        @Path("groupId") groupId: Int,
        @Body body: UpdateGroupContentProtectionRequest,
    ): UpdateGroupContentProtectionResponse

    /**
     * Mute and pin are separate POST routes, each with its own request body.
     */
    @POST("api/groups/{groupId}/mute")
    suspend fun updateGroupMute(
        @Path("groupId") groupId: Int,
        @Body body: ToggleGroupMuteRequest
    ): ToggleGroupMuteResponse

    /**
     * Round-trips GroupPermissionsDto.
     */
    @PUT("api/groups/{groupId}/permissions")
    suspend fun updateGroupPermissions(
        @Path("groupId") groupId: Int,
        @Body body: GroupPermissionsDto
    ): GroupPermissionsDto

    /**
     * Same pattern as updateGroupMute.
     */
    @POST("api/groups/{groupId}/pin")
    suspend fun updateGroupPin(
        @Path("groupId") groupId: Int,
        @Body body: ToggleGroupPinRequest
    ): ToggleGroupPinResponse

    /**
     * PUT with the flag in the body.
     */
    @PUT("api/auth/handshake-auto-accept")
    suspend fun updateHandshakeAutoAccept(@Body body: UpdateHandshakeAutoAcceptRequest): UpdateHandshakeAutoAcceptResponse

    /**
     * PUT with the setting in the body.
     */
    @PUT("api/auth/iron-circle")
    suspend fun updateIronCircleEnabled(@Body body: UpdateIronCircleRequest): UpdateIronCircleResponse

    /**
     * PATCH returns PublishMediaResponseDto, the same type as publishMedia.
     */
    @PATCH("api/media/{mediaId}/settings")
    suspend fun updateMediaSettings(
        @Path("mediaId") mediaId: Int,
        @Body body: UpdateMediaSettingsRequestDto
    ): PublishMediaResponseDto

    /**
     * Edits are addressed by message id alone, while delete and hide also need the group id.
     */
    @PUT("api/messages/{messageId}")
    suspend fun updateMessage(
        @Path("messageId") messageId: Int,
        @Body body: UpdateMessageRequest
    ): UpdateMessageResponse

    /**
     * PUT with the profile fields in the body.
     */
    @PUT("api/auth/profile")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): UpdateProfileResponse

    /**
     * PATCH returns the full updated policy.
     */
    @PATCH("api/users/public-dm-policy")
    suspend fun updatePublicDmPolicy(@Body body: PublicDmPolicyUpdateRequestDto): PublicDmPolicy

    /**
     * PUT returns the saved settings.
     */
    @PUT("api/media/publish-settings")
    suspend fun updatePublishSettings(@Body body: UpdatePublishSettingsRequest): PublishSettingsResponseDto

    /**
     * The write DTO differs from the payload type returned.
     */
    @PUT("api/safekid/settings")
    suspend fun updateSafeKidSettings(@Body body: SafeKidSettingsWriteDto): SafeKidSettingsPayloadDto

    /**
     * Writes the policy for web sessions.
     */
    @PUT("api/auth/web/sessions/policy")
    suspend fun updateWebSessionPolicy(@Body body: UpdateWebSessionPolicyRequestDto): WebSessionPolicyResponseDto

    /**
     * Multipart with a single part. It returns the same type as updateGroup.
     */
    @Multipart
    @POST("api/groups/{groupId}/avatar")
    suspend fun uploadGroupAvatar(
        @Path("groupId") groupId: Int,
        @Part avatar: MultipartBody.Part
    ): UpdateGroupResponseDto

    /**
     * Multipart with a single part. It returns the same type as updateProfile.
     */
    @Multipart
    @POST("api/auth/avatar")
    suspend fun uploadProfileAvatar(@Part avatar: MultipartBody.Part): UpdateProfileResponse

    /**
     * Lists a user's media by Int id.
     */
    @GET("api/media/user/{userId}")
    suspend fun userMedia(@Path("userId") userId: Int): ProfileMediaResponse

    /**
     * Presence is read from the /status path.
     */
    @GET("api/users/{userId}/status")
    suspend fun userPresence(@Path("userId") userId: Int): UserPresenceDto

    /**
     * Counts for one user.
     */
    @GET("api/users/{userId}/stats")
    suspend fun userStats(@Path("userId") userId: Int): UserStatsResponse

    /**
     * An optional q filter is omitted when null.
     */
    @GET("api/users/{userId}/followers")
    suspend fun followers(
        @Path("userId") userId: Int,
        @Query("q") query: String? = null
    ): FollowUsersResponse

    /**
     * Same filter behaviour as followers.
     */
    @GET("api/users/{userId}/following")
    suspend fun following(
        @Path("userId") userId: Int,
        @Query("q") query: String? = null
    ): FollowUsersResponse

    /**
     * Sends the purchase for checking and returns the result.
     */
    @POST("api/wallet/iap/verify")
    suspend fun verifyWalletIap(@Body body: WalletIapVerifyRequestDto): WalletIapVerifyResponseDto

    /**
     * Both filters are dropped when null, and there is no cursor parameter, so this returns a
     * single page.
     */
    @GET("api/notifications")
    suspend fun notifications(
        @Query("category") category: String? = null,
        @Query("limit") limit: Int? = null,
    ): NotificationsResponseDto
}

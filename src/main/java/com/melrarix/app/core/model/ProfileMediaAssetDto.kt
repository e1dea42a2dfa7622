package com.melrarix.app.core.model

// ─── DTOs ─────────────────────────────────────────────────────────────────────

data class ProfileMediaAssetDto(
    val resolutions: List<ProfileMediaResolutionDto> = emptyList(),
    val thumbnails: List<ProfileMediaThumbnailDto>   = emptyList(),
)

/*
 * Shows a sound's page as one three-column lazy grid whose leading rows span the full width: a
 * header, a spacer, then a loading row, an empty row or the video tiles, and finally a tail
 * spacer. All screen state is held in remember blocks keyed by soundId, so switching to another
 * sound starts from empty state and reloads. The sound's URL decides the audio player, and the
 * loaded items and originalMediaId feed the tiles. A tile's pick goes through selectedMediaItem to
 * onOpenMedia.
 */
package com.melrarix.app.ui.feed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.ProfileMediaSoundDto
import com.melrarix.app.core.model.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A sound's page: its title and author, a preview that plays and pauses, favourites, and the
 * grid of videos that use it, the original one marked. A tile opens its video.
 */
@Composable
internal fun FeedSoundScreen(
    container: AppContainer,
    currentUser: UserDto,
    soundId: Int,
    onBack: () -> Unit,
    onOpenMedia: (ProfileMediaItemDto) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val sound = remember(soundId) { mutableStateOf<ProfileMediaSoundDto?>(null) }
    val items = remember(soundId) { mutableStateOf<List<ProfileMediaItemDto>>(emptyList()) }
    val originalMediaId = remember(soundId) { mutableStateOf<Int?>(null) }
    val selectedMediaItem = remember(soundId) { mutableStateOf<ProfileMediaItemDto?>(null) }
    val isLoading = remember(soundId) { mutableStateOf(true) }
    val isFavorite = remember(soundId) { mutableStateOf(false) }
    val isPlaying = remember(soundId) { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    // The two requests run one after the other. If one fails, its state stays as it was, and
    // isLoading is cleared after both have finished, whatever they returned.
    LaunchedEffect(soundId) {
        runCatching { container.api.sound(soundId).sound }.onSuccess {
            sound.value = it
            // A null isFavorite from the server counts as not favourite.
            isFavorite.value = it.isFavorite == true
        }
        runCatching { container.api.soundMedia(soundId) }.onSuccess {
            items.value = it.items
            originalMediaId.value = it.originalMediaId
        }
        isLoading.value = false
    }
    // Opening a video goes through this state: when a tile sets selectedMediaItem, the effect
    // restarts with the new value and passes it on. A null value does nothing.
    LaunchedEffect(selectedMediaItem.value) { selectedMediaItem.value?.let(onOpenMedia) }
    val url = sound.value?.url
    // The player is rebuilt only when the sound URL changes. With no URL, or when createPlayer
    // throws, it stays null and the play button is not shown.
    val audioPlayer = remember(url) { url?.let { runCatching { container.mediaCacheStore.createPlayer(context.applicationContext, it) }.getOrNull() } }
    // The listener is given isPlaying and is attached before prepare. The returned disposable runs
    // when audioPlayer changes or the screen leaves composition.
    DisposableEffect(audioPlayer) {
        val listener = SoundPlayerListener(isPlaying, audioPlayer)
        audioPlayer?.addListener(listener)
        audioPlayer?.prepare()
        SoundPlayerDisposable(audioPlayer, listener)
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().background(Color.Black).testTag("feed_sound_screen"),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("feed_sound_close"), content = ComposableSingletonsFeedSoundScreen.closeIcon)
                val current = sound.value
                Text(current?.title ?: FeedL10n.soundTitle(), color = Color.White, style = MaterialTheme.typography.titleLarge)
                val owner = current?.owner
                Text(
                    when {
                        // The owner check comes first, so the current user's own sound gets the
                        // "mine" label even when a username exists. With no owner or no username,
                        // the fallback label shows.
                        owner?.id == currentUser.id -> FeedL10n.soundOwnerMineLabel()
                        owner?.username != null -> "@${owner.username}"
                        else -> FeedL10n.soundOwnerFallback()
                    },
                    color = Color.White.copy(alpha = 0.8f),
                )
                // The server's postsCount is used when present. Before it arrives, or when it is
                // null, the number of loaded tiles is shown instead, for example 0 while loading.
                Text(
                    FeedL10n.soundPosts(current?.postsCount ?: items.value.size),
                    color = Color.White.copy(alpha = 0.8f),
                    modifier = Modifier.testTag("feed_sound_posts"),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (audioPlayer != null) {
                        IconButton(onClick = ToggleSoundAction(audioPlayer, isPlaying), modifier = Modifier.testTag("feed_sound_play")) {
                            Icon(if (isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null, tint = Color.White)
                        }
                    }
                    // The favourite toggle runs in the screen's coroutine scope on the main
                    // dispatcher, so it is cancelled if the screen leaves composition.
                    TextButton(
                        onClick = { scope.launch { toggleSoundFavorite(isFavorite, container, soundId) } },
                        modifier = Modifier.testTag("feed_sound_favorite"),
                    ) {
                        Text(if (isFavorite.value) FeedL10n.soundInFavorites() else FeedL10n.soundAddToFavorites(), color = Color.White)
                    }
                }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsFeedSoundScreen.gridHeadSpacer)
        // Loading is checked before emptiness, so the no-videos row appears only after both
        // requests have finished with no items.
        when {
            isLoading.value -> item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsFeedSoundScreen.loadingItem)
            items.value.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsFeedSoundScreen.noVideosItem)
            else -> {
                // Tile keys are the item ids, so ids must be unique within the list, as lazy grid
                // keys require. The content reads originalMediaId and writes selectedMediaItem.
                val content = FeedSoundItemContent(items.value, originalMediaId, selectedMediaItem)
                items(items.value.size, key = { items.value[it].id }) { index -> content.invoke(this, index) }
            }
        }
        item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsFeedSoundScreen.gridTailSpacer)
    }
}

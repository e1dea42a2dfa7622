/*
 * Holds fixed composable lambdas for the sound feed screen: grid item bodies for spacing, loading
 * and empty states, plus slot content for a close icon, a use-sound button and a badge. Each is a
 * val created once when the object is first used, so every caller that passes it gets the same
 * instance. The grid lambdas take LazyGridItemScope as receiver without using it.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the feed sound screen.
 */
internal object ComposableSingletonsFeedSoundScreen {
  /**
   * Passes 14 dp to SpacerLine, while the tail spacer passes 18 dp, so the grid's two ends get
   * different gaps.
   */
  internal val gridHeadSpacer: @Composable LazyGridItemScope.() -> Unit =
    {
      SpacerLine(Dp(value = 14.0f))
    }

  internal val gridTailSpacer: @Composable LazyGridItemScope.() -> Unit =
    {
      SpacerLine(Dp(value = 18.0f))
    }

  /**
   * Full width plus 40 dp above and below makes the centred spinner's block at least 80 dp tall.
   */
  internal val loadingItem: @Composable LazyGridItemScope.() -> Unit =
    {
      Box(Modifier.fillMaxWidth().padding(vertical = Dp(value = 40.0f)), Alignment.Center) {
        CircularProgressIndicator(color = Color.White)
      }
    }

  /**
   * Uses the same full-width, 40 dp framing as the loading item.
   */
  internal val noVideosItem: @Composable LazyGridItemScope.() -> Unit =
    {
      Box(Modifier.fillMaxWidth().padding(vertical = Dp(value = 40.0f)), Alignment.Center) {
        // Alpha 0.74 makes this text dimmer than the pure white used elsewhere in this object.
        Text(
          text = FeedL10n.soundNoVideos(),
          color = Color.White.copy(alpha = 0.74f),
          style = MaterialTheme.typography.bodyLarge,
        )
      }
    }

  /**
   * The 10 dp padding makes the icon's laid-out size 20 dp larger on each axis than the glyph.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = FeedL10n.close(),
      modifier = Modifier.padding(10.dp),
      tint = Color.White,
    )
  }

  internal val useSoundButtonContent: @Composable () -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = Dp(value = 22.0f), vertical =
          Dp(value = 16.0f)),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The description is null because the label beside it already names the action.
      Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null, modifier =
          Modifier.size(Dp(value = 20.0f)), tint = Color.White)
      // The 10 dp start padding keeps the label apart from the 20 dp icon.
      Text(
        text = FeedL10n.soundUse(),
        modifier = Modifier.padding(start = Dp(value = 10.0f)),
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
      )
    }
  }

  internal val originalSoundBadge: @Composable () -> Unit = {
    Text(
      text = FeedL10n.soundOriginalBadge(),
      modifier = Modifier.padding(horizontal = Dp(value = 8.0f), vertical = Dp(value = 4.0f)),
      color = Color.White,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelLarge,
    )
  }
}

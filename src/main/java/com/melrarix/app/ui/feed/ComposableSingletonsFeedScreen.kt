/*
 * Holds fixed composable lambdas for the feed screen's dialogs, info sheets, buttons and overlay
 * icons, each stored as a field of one object so the same instance is returned on every read.
 * Lambdas typed RowScope.() -> Unit fit slots that supply a row receiver, such as button content,
 * while the plain ones fill title, message, icon and sheet-body slots. Text comes from FeedL10n
 * calls made when a lambda is composed, not when the object is initialized, so each showing uses
 * whatever FeedL10n returns at that moment. Icons have no content description except the last
 * three close icons, which label themselves with FeedL10n.close().
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFeedScreen {
  /**
   * The null content description keeps this icon out of accessibility announcements, and the tint
   * is read from the active MaterialTheme color scheme at composition.
   */
  internal val lambda510387599: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = null,
      modifier = Modifier.padding(8.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  /**
   * Draws exactly what lambda510387599 draws, but as a separate instance, so a visual change has
   * to be made in both.
   */
  internal val lambda505266787: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = null,
      modifier = Modifier.padding(8.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
  /**
   * The label is a fixed literal rather than a FeedL10n lookup, so it stays the same whatever
   * FeedL10n would return.
   */
  internal val okButtonText: @Composable RowScope.() -> Unit =
      @Composable {
    Text("Ок")
  }
  /**
   * Shows the same text as lambdaNeg2089116003; the hide-author title, keep and hide labels below
   * likewise match lambda1254019454, lambdaNeg300209053 and lambda2091094565.
   */
  internal val hideAuthorMessageText: @Composable () -> Unit = @Composable {
    Text(FeedL10n.reportHideAuthorMessage())
  }
  internal val hideAuthorTitleText: @Composable () -> Unit = @Composable {
    Text(FeedL10n.reportHideAuthorTitle())
  }
  internal val keepAuthorButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(FeedL10n.reportKeepAction())
  }
  internal val hideAuthorButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(FeedL10n.reportHideAuthorAction())
  }
  /**
   * Shows the same note as lambda2138508124.
   */
  internal val lambdaNeg721007777: @Composable () -> Unit = @Composable {
    FeedInfoNote(FeedL10n.analyticsMessage())
  }
  /**
   * Emits an intro followed by a note into the caller's layout, which decides how they stack;
   * lambdaNeg1763460227 emits the same pair.
   */
  internal val lambdaNeg1647762530: @Composable () -> Unit = @Composable {
    FeedInfoIntro(FeedL10n.melrarixFeedIntro())
    FeedInfoNote(FeedL10n.melrarixFeedNote())
  }
  /**
   * Emits one intro, then three reason cards, each pairing its own icon and accent color with a
   * title and body string. lambdaNeg1370461282 emits the same sequence, so adding or changing a
   * reason means editing both.
   */
  internal val lambda1720450013: @Composable () -> Unit = @Composable {
    FeedInfoIntro(FeedL10n.whyThisIntro())
    FeedInfoReasonCard(
      icon = Icons.Rounded.Info,
      accent = Color(0xFF3B82F6),
      title = FeedL10n.whyThisReasonSimilarTitle(),
      body = FeedL10n.whyThisReasonSimilarBody(),
    )
    FeedInfoReasonCard(
      icon = Icons.Rounded.Tune,
      accent = Color(0xFFF59E0B),
      title = FeedL10n.whyThisReasonFreshTitle(),
      body = FeedL10n.whyThisReasonFreshBody(),
    )
    FeedInfoReasonCard(
      icon = Icons.Rounded.Visibility,
      accent = Color(0xFF14B8A6),
      title = FeedL10n.whyThisReasonLocaleTitle(),
      body = FeedL10n.whyThisReasonLocaleBody(),
    )
  }
  /**
   * The 18dp padding enlarges the drawn area by 36dp in each direction around the glyph, and the
   * tint is fixed white instead of coming from the theme.
   */
  internal val playIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.PlayArrow,
      contentDescription = null,
      modifier = Modifier.padding(18.dp),
      tint = Color.White,
    )
  }
  /**
   * The padding sits on the Text itself, so the clickable area spans the label width plus 36dp by
   * its height plus 22dp. The color is onPrimary, which suits a primary-colored container.
   */
  internal val retryButtonText: @Composable () -> Unit = @Composable {
    Text(
      text = FeedL10n.retry(),
      modifier = Modifier.padding(horizontal = 18.dp, vertical = 11.dp),
      color = MaterialTheme.colorScheme.onPrimary,
      style = MaterialTheme.typography.labelLarge,
    )
  }
  /**
   * Fixed white tint with 8dp padding, matching searchIcon below.
   */
  internal val addIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = null,
      modifier = Modifier.padding(8.dp),
      tint = Color.White,
    )
  }
  internal val searchIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Search,
      contentDescription = null,
      modifier = Modifier.padding(8.dp),
      tint = Color.White,
    )
  }
  internal val lambda1254019454: @Composable () -> Unit = @Composable {
    Text(FeedL10n.reportHideAuthorTitle())
  }
  internal val lambdaNeg2089116003: @Composable () -> Unit = @Composable {
    Text(FeedL10n.reportHideAuthorMessage())
  }
  internal val lambda2091094565: @Composable RowScope.() -> Unit = @Composable {
    Text(FeedL10n.reportHideAuthorAction())
  }
  internal val lambdaNeg300209053: @Composable RowScope.() -> Unit = @Composable {
    Text(FeedL10n.reportKeepAction())
  }
  internal val lambdaNeg1370461282: @Composable () -> Unit = @Composable {
    FeedInfoIntro(FeedL10n.whyThisIntro())
    FeedInfoReasonCard(
      icon = Icons.Rounded.Info,
      accent = Color(0xFF3B82F6),
      title = FeedL10n.whyThisReasonSimilarTitle(),
      body = FeedL10n.whyThisReasonSimilarBody(),
    )
    FeedInfoReasonCard(
      icon = Icons.Rounded.Tune,
      accent = Color(0xFFF59E0B),
      title = FeedL10n.whyThisReasonFreshTitle(),
      body = FeedL10n.whyThisReasonFreshBody(),
    )
    FeedInfoReasonCard(
      icon = Icons.Rounded.Visibility,
      accent = Color(0xFF14B8A6),
      title = FeedL10n.whyThisReasonLocaleTitle(),
      body = FeedL10n.whyThisReasonLocaleBody(),
    )
  }
  internal val lambdaNeg1763460227: @Composable () -> Unit = @Composable {
    FeedInfoIntro(FeedL10n.melrarixFeedIntro())
    FeedInfoNote(FeedL10n.melrarixFeedNote())
  }
  internal val lambda2138508124: @Composable () -> Unit = @Composable {
    FeedInfoNote(FeedL10n.analyticsMessage())
  }
  /**
   * Has a RowScope receiver, like the other button labels, so it can be passed as button content.
   */
  internal val closeButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(FeedL10n.close())
  }
  /**
   * The delete-video title, message and this confirm label are separate fields, so a dialog can
   * combine them with either dismiss label.
   */
  internal val deleteVideoButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(FeedL10n.deleteVideo())
  }
  internal val deleteVideoTitleText: @Composable () -> Unit = @Composable {
    Text(FeedL10n.deleteVideoTitle())
  }
  internal val deleteVideoMessageText: @Composable () -> Unit = @Composable {
    Text(FeedL10n.deleteVideoMessage())
  }
  /**
   * The Box wraps the 9dp icon and centers it when its parent constrains it to a larger size.
   */
  internal val musicNoteIcon: @Composable () -> Unit = @Composable {
    Box(
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = Icons.Rounded.MusicNote,
        contentDescription = null,
        modifier = Modifier.size(9.dp),
        tint = Color.White,
      )
    }
  }
  /**
   * Unlike the earlier close icons, this one gets an announced label from FeedL10n.close().
   * lambda1499002385 and lambda2080565703 draw the same icon, so a change must be repeated in all
   * three.
   */
  internal val lambdaNeg899662768: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = FeedL10n.close(),
      modifier = Modifier.padding(10.dp),
      tint = Color.White,
    )
  }
  internal val lambda1499002385: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = FeedL10n.close(),
      modifier = Modifier.padding(10.dp),
      tint = Color.White,
    )
  }
  internal val lambda2080565703: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = FeedL10n.close(),
      modifier = Modifier.padding(10.dp),
      tint = Color.White,
    )
  }
}

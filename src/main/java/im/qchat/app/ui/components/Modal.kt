/*
 * Shows a centred card inside a full-screen dialog over a dimmed backdrop, and renders nothing
 * while `open` is false. On opening, the dialog window's own dim is switched off and a local flag
 * flips after the first composition, which drives a scrim fade and a card pop-in animation. A
 * system dismiss request, a tap on the scrim and the header's close button all call `onClose`,
 * while the card absorbs its own taps. The caller owns the open state, so `onClose` must set
 * `open` to false for the modal to disappear.
 */
package im.qchat.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont

/**
 * Modal primitive. Full-screen dimmed scrim dialog; clicking outside the card closes it.
 */
@Composable
fun QModal(
    open: Boolean,
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning early removes the Dialog from composition, so closing has no exit animation. Each
    // new opening starts again with `shown` false and replays the entrance.
    if (!open) return

    // `usePlatformDefaultWidth = false` lets the content span the whole window instead of the
    // platform's default dialog width. `decorFitsSystemWindows = false` leaves the insets to the
    // `systemBarsPadding` and `imePadding` below.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FullScreenDialogWindow()

        // Disable the dialog window's own dim layer; the scrim Box below does the dimming.
        val view = LocalView.current
        // SideEffect runs after every successful composition, so the dim amount is set again on
        // each recomposition. If the view's parent is not a DialogWindowProvider, the safe cast
        // yields null and nothing happens.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
        }

        // `shown` starts false, so the first frame composes with both animation targets at 0. The
        // LaunchedEffect keyed on Unit flips it once, which starts both animations towards 1.
        var shown by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { shown = true }

        // The scrim fades in over 150 ms while the card takes 200 ms, so the backdrop settles
        // first.
        val bgAlpha by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = tween(150, easing = FastOutSlowInEasing),
            label = "modalFade",
        )
        val cardPopT by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = tween(200, easing = FastOutSlowInEasing),
            label = "modalPop",
        )
        val cardShape = RoundedCornerShape(16.dp)
        val scrimInteraction = remember { MutableInteractionSource() }
        // The clickable comes before the paddings, so the whole screen, including the system-bar
        // and keyboard areas, dismisses the dialog. The paddings only inset where the card may
        // sit. The graphicsLayer alpha multiplies the black at 0.7, so the backdrop peaks at 70%
        // black.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = bgAlpha }
                .background(Color.Black.copy(alpha = 0.7f))
                // scrim click to close
                .clickable(interactionSource = scrimInteraction, indication = null) { onClose() }
                .systemBarsPadding()
                .imePadding()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The caller's modifier is applied first. The card is then capped at 384dp and fills
            // narrower screens, minus the 16dp margin on each side.
            Column(
                modifier = modifier
                    .widthIn(max = 384.dp)
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = cardPopT
                        // When `cardPopT` is 0, the card is transparent, at 95% scale and 8dp
                        // lower. At 0.5 the scale is 0.975 and the offset is 4dp. At 1 it sits at
                        // full size in place.
                        val s = 0.95f + 0.05f * cardPopT
                        scaleX = s
                        scaleY = s
                        translationY = (1f - cardPopT) * 8.dp.toPx()
                    }
                    .qGlow(cardShape, Brand.glowSoft, blur = 40.dp)
                    .clip(cardShape)
                    .background(Brand.card.copy(alpha = 0.9f))
                    .border(1.dp, Brand.line, cardShape)
                    // stop propagation on card
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                    ) { /* blocks scrim-dismiss */ }
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title group takes weight 1, so a long title gets the leftover width instead
                // of pushing the 28dp close button off the card.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Snowflake(size = 12.dp, color = Brand.soft)
                        // The title is uppercased only for display. Heading semantics lets
                        // screen-reader users jump to it.
                        Text(
                            text = title.uppercase(),
                            style = qFont(
                                TextStyle(
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                    letterSpacing = 0.3.em,
                                    lineHeight = 16.sp,
                                ),
                            ),
                            color = Brand.soft,
                            modifier = Modifier.semantics { heading() },
                        )
                    }
                    val closeInteraction = remember { MutableInteractionSource() }
                    // With `indication = null` there is no ripple, so this pressed state drives
                    // both the faint highlight background and the brighter icon tint instead.
                    val closePressed by closeInteraction.collectIsPressedAsState()
                    // The `Button` role and the content description give this icon-only target an
                    // accessible name and role.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(
                                if (closePressed) Brand.highlight.copy(alpha = 0.10f) else Color.Transparent,
                            )
                            .clickable(
                                interactionSource = closeInteraction,
                                indication = null,
                                role = Role.Button,
                                onClick = onClose,
                            )
                            .semantics { contentDescription = "Close" },
                        contentAlignment = Alignment.Center,
                    ) {
                        QIcon(
                            icon = QIcons.close,
                            size = 12.dp,
                            tint = if (closePressed) Brand.text else Brand.dim,
                        )
                    }
                }
                // Caller content inherits this text colour and 14sp style unless it overrides
                // them. It runs in the card's ColumnScope, so it stacks below the header row.
                CompositionLocalProvider(
                    LocalContentColor provides Brand.text,
                    LocalTextStyle provides qFont(
                        TextStyle(color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp),
                    ),
                ) { content() }
            }
        }
    }
}

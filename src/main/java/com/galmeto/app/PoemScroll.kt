/*
 * Keeps the highlighted line of a poem scrolled into view, sitting just above the bottom of the
 * viewport, and pauses that following while the user drags. poemScrollPlan turns a measured line
 * box into a target offset and decides whether to snap or animate. PoemBody records each line's
 * box and the viewport height, then several effects react to highlight changes, the end of a drag
 * hold, and follow or active being toggled; all of them go through align, which keeps one
 * cancellable scroll job in the shared FollowRuntime. trackPoemUserDrag sets the hold, and
 * isPlaybackRestart decides when a jump back snaps at once and clears the hold.
 */
package com.galmeto.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

const val PoemScrollAnimMs = 180
/**
 * A move longer than this many viewport heights snaps instead of animating.
 */
const val PoemScrollJumpScreens = 1.5f
const val PoemScrollManualHoldMs = 3_000L

val PoemScrollBottomMargin = 2.dp
val PoemScrollLineVerticalPadding = 6.dp

/**
 * The target puts the line's bottom plus the margin at the viewport's bottom edge. For example,
 * lineTop 900, lineHeight 60, margin 5 and viewport 800 give 165; from scroll 0 the distance 165
 * is not above 1200, so it animates. Returns null while unmeasured or when already in place.
 */
fun poemScrollPlan(
    currentScroll: Int,
    lineTop: Int,
    lineHeight: Int,
    viewportHeight: Int,
    bottomMargin: Int,
    maxScroll: Int,
    jumpScreens: Float = PoemScrollJumpScreens
): ScrollPlan? {
    if (viewportHeight <= 0 || lineHeight <= 0) return null
    val target = (lineTop + lineHeight + bottomMargin - viewportHeight)
        .coerceIn(0, maxScroll.coerceAtLeast(0))
    if (target == currentScroll) return null
    val jump = abs(target - currentScroll) > viewportHeight * jumpScreens
    return ScrollPlan(target, jump = jump)
}

@Composable
fun PoemBody(
    poemId: Int,
    sessionKey: Int,
    lines: List<String>,
    pinyin: PinyinData?,
    showPinyin: Boolean,
    fontBold: Boolean,
    highlight: Int,
    follow: Boolean,
    active: Boolean,
    modifier: Modifier = Modifier
) {
    // Keyed on poemId and sessionKey, so a new poem or session starts with fresh scroll, boxes,
    // follow state and viewport.
    val scroll = remember(poemId, sessionKey) { ScrollState(0) }
    val boxes = remember(poemId, sessionKey) { HashMap<Int, LineBox>() }
    val runtime = remember(poemId, sessionKey) { FollowRuntime() }
    var viewport by remember(poemId, sessionKey) { mutableIntStateOf(0) }
    var holdResumeTick by remember(poemId, sessionKey) { mutableIntStateOf(0) }

    val density = LocalDensity.current
    val bottomPx = with(density) { PoemScrollBottomMargin.roundToPx() }
    val scope = rememberCoroutineScope()
    val family = LocalAppFontFamily.current

    // Coroutines that wait read these after the delay, so they see the current values without
    // restarting.
    val latestHighlight = rememberUpdatedState(highlight)
    val latestFollow = rememberUpdatedState(follow)
    val latestActive = rememberUpdatedState(active)

    // Waits up to 60 frames for the viewport and the line's box to be measured.
    suspend fun awaitMeasure(index: Int) {
        var tries = 0
        // Gives up after 60 frames; align then returns early if the box is still missing.
        while ((viewport <= 0 || boxes[index] == null) && tries < 60) {
            withFrameNanos { }
            tries++
        }
    }

    suspend fun align(index: Int, instant: Boolean) {
        val box = boxes[index] ?: return
        val plan = poemScrollPlan(
            currentScroll = scroll.value,
            lineTop = box.top,
            lineHeight = box.height,
            viewportHeight = viewport,
            bottomMargin = bottomPx,
            maxScroll = scroll.maxValue
        ) ?: return
        // Only one scroll runs at a time, and a newer request replaces the older one.
        runtime.scrollJob?.cancel()
        runtime.scrollJob = scope.launch {
            // A hold blocks animated follows, but an instant align still goes through.
            if (!instant && runtime.holding) return@launch
            if (instant || plan.jump) scroll.scrollTo(plan.offset)
            else scroll.animateScrollTo(
                plan.offset,
                tween(PoemScrollAnimMs, easing = LinearEasing)
            )
        }
    }

    LaunchedEffect(poemId, sessionKey, highlight, follow, active) {
        // A negative highlight is still recorded, so a following 0 after -1 counts as a restart.
        if (highlight < 0) {
            runtime.lastLine = highlight
            return@LaunchedEffect
        }
        // lastLine keeps updating while not following, so restart detection stays correct when
        // following resumes.
        if (!active || !follow) {
            runtime.lastLine = highlight
            return@LaunchedEffect
        }
        val restarted = isPlaybackRestart(runtime.lastLine, highlight)
        runtime.lastLine = highlight
        // A restart overrides the user's drag hold so the view snaps back to the new line.
        if (restarted) runtime.holding = false
        if (runtime.holding && !restarted) return@LaunchedEffect
        awaitMeasure(highlight)
        // Checked again because a drag or a follow toggle may have happened while waiting for
        // layout.
        if (runtime.holding || !latestFollow.value) return@LaunchedEffect
        align(highlight, instant = restarted)
    }

    // After a manual drag ends, resume following once the hold period has passed.
    LaunchedEffect(poemId, sessionKey, holdResumeTick, follow, active) {
        // A tick of 0 means no drag has ended yet in this session.
        if (holdResumeTick == 0 || !follow || !active) return@LaunchedEffect
        // Each drag end bumps the tick and restarts this effect, so the wait counts from the
        // latest release.
        delay(PoemScrollManualHoldMs)
        runtime.holding = false
        val index = latestHighlight.value
        if (index < 0 || !latestFollow.value || !latestActive.value) return@LaunchedEffect
        awaitMeasure(index)
        if (!runtime.holding) align(index, instant = false)
    }

    // Runs when following turns on or a new poem or session starts, and snaps straight to the
    // current line.
    LaunchedEffect(poemId, sessionKey, follow, active) {
        if (!follow || !active) return@LaunchedEffect
        runtime.holding = false
        val index = latestHighlight.value
        if (index < 0) return@LaunchedEffect
        awaitMeasure(index)
        align(index, instant = true)
    }

    // Not keyed on poem, so it only clears state when follow or active turns off.
    LaunchedEffect(follow, active) {
        if (!follow || !active) {
            runtime.holding = false
            runtime.scrollJob?.cancel()
        }
    }

    // Stops a pending scroll when the runtime is replaced or PoemBody leaves composition.
    DisposableEffect(runtime) {
        onDispose { runtime.scrollJob?.cancel() }
    }

    Column(
        modifier = modifier
            .padding(horizontal = Size.screenPadding)
            .onGloballyPositioned { viewport = it.size.height }
            .verticalScroll(scroll)
            .trackPoemUserDrag(
                onDragStart = {
                    runtime.holding = true
                    runtime.scrollJob?.cancel()
                },
                onDragEnd = {
                    runtime.holding = true
                    holdResumeTick++
                }
            )
    ) {
        lines.forEachIndexed { index, line ->
            val pin = pinyin?.lines?.getOrNull(index)
            if (showPinyin && !pin.isNullOrBlank()) {
                Text(
                    pin,
                    color = Muted,
                    fontSize = 11.sp,
                    fontFamily = family,
                    modifier = Modifier.padding(top = Space.xs)
                )
            }
            val isCurrent = index == highlight
            Text(
                line,
                fontSize = Type.body,
                lineHeight = Type.bodyLineHeight,
                fontFamily = family,
                color = if (isCurrent) Accent else Ink,
                fontWeight = when {
                    // The current line's SemiBold wins over the fontBold setting.
                    isCurrent -> FontWeight.SemiBold
                    fontBold -> FontWeight.Bold
                    else -> FontWeight.Normal
                },
                modifier = Modifier
                    .onGloballyPositioned {
                        // The position is relative to the scrolled content, so top does not change
                        // with the scroll offset; the height includes the vertical padding applied
                        // after this modifier.
                        boxes[index] = LineBox(
                            top = it.positionInParent().y.toInt(),
                            height = it.size.height
                        )
                    }
                    .padding(vertical = PoemScrollLineVerticalPadding)
            )
        }
        // Extra room below the last line raises maxScroll, so the last line can reach its full
        // target.
        Spacer(Modifier.height(Space.xl))
    }
}

@Composable
fun Modifier.trackPoemUserDrag(
    onDragStart: () -> Unit,
    onDragEnd: () -> Unit
): Modifier {
    val onStart = rememberUpdatedState(onDragStart)
    val onEnd = rememberUpdatedState(onDragEnd)
    // The Unit key never restarts the detector; the callbacks come through rememberUpdatedState,
    // so the latest lambdas run.
    return pointerInput(Unit) {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed false sees touches before verticalScroll
            // handles them, and nothing here consumes events, so scrolling still works.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var dragStarted = false
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    if (!dragStarted) {
                        val moved = (change.position - down.position).getDistance()
                        // Movement within the touch slop counts as a tap and never starts a hold.
                        if (moved > viewConfiguration.touchSlop) {
                            dragStarted = true
                            onStart.value.invoke()
                        }
                    }
                }
            } finally {
                // In finally, so a drag that started always gets its end call, even if the gesture
                // is cancelled.
                if (dragStarted) onEnd.value.invoke()
            }
        }
    }
}

// A restart is a jump back to an earlier line, or the first line when nothing was highlighted yet.
fun isPlaybackRestart(previousLine: Int, line: Int): Boolean {
    if (line < 0) return false
    if (previousLine == -1) return line == 0
    return line < previousLine
}

/*
 * Provides the shared look of the app's Compose screens: four preset palettes, composition locals
 * for palette, font family and bold text, color getters that read from Theme, and a set of styled
 * controls. The buttons, link and chip each wrap a Material 3 component and switch off its ripple
 * through LocalRippleConfiguration. They take their colors from Theme, their font from
 * LocalAppFontFamily and their weight from LocalAppBold, so a provider set higher in the tree
 * restyles all of them at once. ConfirmDialog builds on AppOutlineButton, and ActionBar builds on
 * RowDivider. Two plain functions, titleFontSize and metaLine, size and format text for callers.
 */
package com.galmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

// ── Palette presets ────────────────────────────────────────────────────────────

private val PaletteDefault = Palette(   // 经典黑白（默认）
    surface = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFE3E3E8),
    text = Color(0xFF111111),
    accent = Color(0xFF111111),
)

/**
 * Each preset sets surface, surfaceDim, text and accent; in this one surfaceDim, text and accent
 * hold the same color, so only surface stands apart.
 */
private val PaletteVermilion = Palette(   // 朱墨 (Vermilion)
    surface = Color(0xFFFBF8F3),
    surfaceDim = Color(0xFFB3352B),
    text = Color(0xFFB3352B),
    accent = Color(0xFFB3352B),
)

/**
 * Shares surface, surfaceDim and text with PaletteGreen below; the two presets differ in accent
 * alone.
 */
private val PaletteWhitespace = Palette(  // 留白·红 (Whitespace Red)
    surface = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFEAEAEA),
    text = Color(0xFF1A1A1A),
    accent = Color(0xFFB3352B),
)

private val PaletteGreen = Palette(       // 留白·青 (Whitespace Green)
    surface = Color(0xFFFFFFFF),
    surfaceDim = Color(0xFFEAEAEA),
    text = Color(0xFF1A1A1A),
    accent = Color(0xFF2F6B4F),
)

/**
 * Ordered pairs of display label and palette. The list is public while the palettes are private,
 * so callers reach a preset only through it. The first entry is PaletteDefault, the same value
 * LocalPalette falls back to.
 */
val PalettePresets: List<Pair<String, Palette>> = listOf(
    "经典黑白" to PaletteDefault,
    "朱墨" to PaletteVermilion,
    "留白·红" to PaletteWhitespace,
    "留白·青" to PaletteGreen,
)

/**
 * With no CompositionLocalProvider above, reads of this local return PaletteDefault. Because it is
 * created with compositionLocalOf, providing a new value recomposes only the composables that read
 * .current.
 */
val LocalPalette = compositionLocalOf { PaletteDefault }
/**
 * Font family read by the buttons, link, chip, back link and dialog below; it is SansSerif when
 * nothing is provided.
 */
val LocalAppFontFamily = compositionLocalOf<FontFamily> { FontFamily.SansSerif }
/**
 * When true, button, link, chip and back-link text switch to Bold instead of their usual Medium or
 * Normal weight; it is false by default.
 */
val LocalAppBold = compositionLocalOf { false }

// ── Palette-derived colors ─────────────────────────────────────────────────────

val Paper: Color @Composable get() = Theme.surface
val Ink: Color @Composable get() = Theme.text
val Muted: Color @Composable get() = Theme.textMuted
val Accent: Color @Composable get() = Theme.accent
/** 选中填充色 */
val ChipBg: Color @Composable get() = Theme.selectedFill
/**
 * BarBg and ButtonFill return the same Theme.surface as Paper. Changing one of these lines changes
 * only the widgets that use that name.
 */
val BarBg: Color @Composable get() = Theme.surface
val DividerColor: Color @Composable get() = Theme.line
val ButtonFill: Color @Composable get() = Theme.surface
val BorderColor: Color @Composable get() = Theme.border

/** 默认/主按钮：启用时 accent 描边，禁用时普通描边 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = Size.buttonHeight,
    fontSize: TextUnit = Type.button,
    // 文字前的前置 icon（可空）
    icon: ImageVector? = null,
) {
    // 关掉点击涟漪
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        // Unlike AppOutlineButton, the border follows enabled: it is accent when enabled and
        // Theme.border when disabled. Only disabledContentColor is overridden among the disabled
        // colors, so the others keep the outlinedButtonColors defaults.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(height),
            enabled = enabled,
            shape = RoundedCornerShape(Size.radius),
            border = BorderStroke(1.dp, if (enabled) Theme.accent else Theme.border),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Theme.surface,
                contentColor = Theme.text,
                disabledContentColor = Theme.textDisabled,
            ),
        ) {
            // When icon is null nothing is emitted and the text stands alone. Otherwise a Spacer
            // with 3.dp horizontal padding on each side follows the icon, leaving a 6.dp gap.
            icon?.let {
                Icon(imageVector = it, contentDescription = null, modifier = Modifier.size(IconSize.lg))
                Spacer(Modifier.padding(horizontal = 3.dp))
            }
            // The weight is Medium unless LocalAppBold is true, while AppOutlineButton uses
            // Normal, so this button reads heavier than the outline one.
            Text(
                text,
                fontSize = fontSize,
                fontWeight = if (LocalAppBold.current) FontWeight.Bold else FontWeight.Medium,
                fontFamily = LocalAppFontFamily.current,
                // 不折行、超出显示省略号
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * 描边按钮：普通描边 · surface 底。
 */
@Composable
fun AppOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = Size.buttonHeight,
    fontSize: TextUnit = Type.button,
    // 文字前的前置 icon（可空）
    icon: ImageVector? = null,
    // 内边距默认用 Compose 默认
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    // 关掉点击涟漪
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        // The border is always Theme.border whatever enabled is. contentPadding is passed through,
        // which AppButton does not allow.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(height),
            enabled = enabled,
            shape = RoundedCornerShape(Size.radius),
            border = BorderStroke(1.dp, Theme.border),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Theme.surface,
                contentColor = Theme.text,
                disabledContentColor = Theme.textDisabled,
            ),
            contentPadding = contentPadding,
        ) {
            // Same 6.dp icon gap as AppButton.
            icon?.let {
                Icon(imageVector = it, contentDescription = null, modifier = Modifier.size(IconSize.lg))
                Spacer(Modifier.padding(horizontal = 3.dp))
            }
            Text(
                text = text,
                fontSize = fontSize,
                fontWeight = if (LocalAppBold.current) FontWeight.Bold else FontWeight.Normal,
                fontFamily = LocalAppFontFamily.current,
                // 不折行、超出显示省略号
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * 文字链按钮：无涟漪，禁用时文字与图标变灰。
 */
@Composable
fun AppTextLink(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    // 默认副标题字号
    fontSize: TextUnit = Type.subtitle,
    // 文字前的前置 icon（可空）
    icon: ImageVector? = null,
) {
    // 关掉点击涟漪
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        // There is no modifier parameter, so the link keeps TextButton's own sizing and padding.
        // The Text below sets an explicit color, which overrides the content color TextButton
        // would dim when disabled. That is why both tint and color choose textDisabled from
        // enabled themselves.
        TextButton(
            onClick = onClick,
            enabled = enabled,
        ) {
            // 图标与文字同色
            icon?.let {
                // Uses the smaller IconSize.md, not the buttons' IconSize.lg.
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.size(IconSize.md),
                    tint = if (enabled) Theme.text else Theme.textDisabled,
                )
                // 2.dp of padding on each side gives a 4.dp gap.
                Spacer(Modifier.padding(horizontal = 2.dp))
            }
            Text(
                text,
                color = if (enabled) Theme.text else Theme.textDisabled,
                fontSize = fontSize,
                fontWeight = if (LocalAppBold.current) FontWeight.Bold else FontWeight.Normal,
                fontFamily = LocalAppFontFamily.current,
            )
        }
    }
}

/** 返回文字链 */
@Composable
fun BackLink(onClick: () -> Unit, text: String = "返回") {
    // 无点击涟漪
    val interactionSource = remember { MutableInteractionSource() }
    // This is a plain Row rather than a Material button, so the ripple is removed with indication
    // = null on clickable. Because the padding comes after clickable, the 8.dp above and below is
    // part of the tap area.
    Row(
        modifier = Modifier
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(vertical = Space.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses a fixed 18.sp rather than a Type size.
        Text(text, color = Theme.text, fontSize = 18.sp, fontWeight = if (LocalAppBold.current) FontWeight.Bold else FontWeight.Medium, fontFamily = LocalAppFontFamily.current)
    }
}

/**
 * 页头（标题 + 副标题）：都用强调色，副标题半透明。
 */
@Composable
fun ScreenHeader(title: String, subtitle: String) {
    // Reads the Accent getter with a fixed SemiBold weight; neither LocalAppBold nor
    // LocalAppFontFamily is read in this header.
    Text(
        title,
        color = Accent,
        fontSize = Type.screenTitle,
        fontWeight = FontWeight.SemiBold,
    )
    // The subtitle is the accent at 62% alpha with 6.dp above it. Both Texts go straight into the
    // caller's layout, so the caller's Column or Row decides how they stack.
    Text(
        text = subtitle,
        color = Accent.copy(alpha = 0.62f),
        fontSize = Type.subtitle,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** 分区小标题 */
@Composable
fun SectionLabel(text: String) {
    Text(text, color = Muted, fontSize = Type.section)
}

/** 筛选 chip：无涟漪，选中时填充底色 */
@Composable
fun AppChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    enabled: Boolean = true,
    fontSize: TextUnit = Type.section,
) {
    // When selected, the chip gets the selectedFill container and a Theme.textOutline border. When
    // not selected, it has a Theme.border outline. Both borders are 1.dp, so selecting the chip
    // changes color but not size. filterChipBorder is given enabled and selected so it can pick
    // among these.
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        val colors = FilterChipDefaults.filterChipColors(
            containerColor = Theme.surface,
            labelColor = Theme.text,
            disabledContainerColor = Theme.surface,
            disabledLabelColor = Theme.textDisabled,
            selectedContainerColor = Theme.selectedFill,
            selectedLabelColor = Theme.text,
        )
        val border = FilterChipDefaults.filterChipBorder(
            enabled = enabled,
            selected = selected,
            borderColor = Theme.border,
            selectedBorderColor = Theme.textOutline,
            borderWidth = 1.dp,
            selectedBorderWidth = 1.dp,
        )
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = {
                Text(
                    label,
                    fontSize = fontSize,
                    fontWeight = if (LocalAppBold.current) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = LocalAppFontFamily.current,
                )
            },
            enabled = enabled,
            colors = colors,
            border = border,
        )
    }
}

/** 调色盘配色的开关 */
@Composable
fun AppSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // When checked, a surface thumb sits on a text-colored track. When unchecked, a textMuted
    // thumb sits on a transparent track outlined in Theme.border, so whatever lies behind shows
    // through. Disabled colors are not set and keep the SwitchDefaults values.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Theme.surface,
            checkedTrackColor = Theme.text,
            checkedBorderColor = Theme.text,
            uncheckedThumbColor = Theme.textMuted,
            uncheckedTrackColor = Color.Transparent,
            uncheckedBorderColor = Theme.border,
        ),
    )
}

/** 空状态提示文字 */
@Composable
fun EmptyState(text: String, topPadding: Dp = 40.dp) {
    // The Spacer and Text are emitted into the caller's layout, so topPadding acts as a top margin
    // only when the caller stacks its children vertically.
    Spacer(Modifier.height(topPadding))
    Text(text, color = Muted, fontSize = Type.subtitle)
}

/** 底部操作栏：顶部分隔线 + 带内边距的内容列 */
@Composable
fun ActionBar(content: @Composable ColumnScope.() -> Unit) {
    // The outer Column keeps the divider at full width. The inner Column adds screen padding
    // horizontally and Space.md vertically around content, which is laid out in ColumnScope.
    Column(modifier = Modifier.fillMaxWidth()) {
        RowDivider()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Size.screenPadding, vertical = Space.md),
            content = content,
        )
    }
}

/** 列表行：标题 + 可选的说明行（为空白时不显示） */
@Composable
fun PoemRow(title: String, meta: String, onClick: () -> Unit) {
    // remember keeps one interaction source across recompositions, and indication = null shows no
    // press effect. The vertical Space.md padding comes after clickable, so it counts as part of
    // the tap area.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(vertical = Space.md),
    ) {
        Text(title, color = Ink, fontSize = Type.rowTitle, fontWeight = FontWeight.Medium)
        // isNotBlank drops both the caption and its 3.dp spacer when meta is empty or whitespace.
        // For example, metaLine with two blank strings filters out both items and joins nothing
        // into "", so no second line is drawn.
        if (meta.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            Text(meta, color = Muted, fontSize = Type.caption)
        }
    }
}

/** 确认弹窗：左侧取消、右侧确认 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    cancelText: String = "取消",
) {
    // focusable = true lets the popup take focus, so a back press or an outside tap goes to
    // onDismissRequest and calls onDismiss.
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // fillMaxWidth(0.88f) takes 88% of the popup's width limit. background and border use the
        // same RoundedCornerShape(Size.radius), so the fill and the outline have matching corners.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .background(Theme.surface, RoundedCornerShape(Size.radius))
                .border(1.dp, Theme.line, RoundedCornerShape(Size.radius))
                .padding(horizontal = 20.dp, vertical = 20.dp),
        ) {
            Text(
                title,
                color = Ink,
                fontSize = Type.rowTitle,
                fontWeight = FontWeight.SemiBold,
                fontFamily = LocalAppFontFamily.current,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                message,
                color = Muted,
                fontSize = Type.subtitle,
                fontFamily = LocalAppFontFamily.current,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(20.dp))
            // Both buttons have weight 1f, so they split the row width left after the Space.md gap
            // evenly, with cancel first. Pressing confirm calls only onConfirm, so the caller must
            // remove the dialog from composition to close it.
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                AppOutlineButton(cancelText, onDismiss, Modifier.weight(1f), fontSize = Type.button)
                AppOutlineButton(confirmText, onConfirm, Modifier.weight(1f), fontSize = Type.button)
            }
        }
    }
}

/** 1dp 分隔线 */
@Composable
fun RowDivider() {
    // The color comes from DividerColor, which reads Theme.line each time the divider composes.
    HorizontalDivider(thickness = 1.dp, color = DividerColor)
}

/** 标题越长字号越小 */
fun titleFontSize(length: Int): TextUnit = when {
    // Each threshold is an inclusive upper bound, checked in order. A 16-character title gets
    // 22.sp, 17 characters get 19.sp, and anything over 34 gets 14.sp. Zero or negative lengths
    // fall into the first branch and get 26.sp.
    length <= 10 -> 26.sp
    length <= 16 -> 22.sp
    length <= 24 -> 19.sp
    length <= 34 -> 16.sp
    else -> 14.sp
}

/** 朝代 · 作者，跳过空白项 */
fun metaLine(dynasty: String, author: String): String =
    listOf(dynasty, author).filter { it.isNotBlank() }.joinToString(" · ")

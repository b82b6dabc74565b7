/*
 * Draws a retro media-player skin in Compose: embossed edges, framed windows and a display box, a
 * seven-segment readout, scrolling text, a 20-bar spectrum, push and toggle buttons, and sliders.
 * Everything is painted with Canvas or draw modifiers in colours from a shared palette object, not
 * with images. The edge from wulst is reused by windows, displays, buttons and switches, and it
 * flips whenever an interaction source reports a press. The spectrum registers with Spektrum while
 * it is on screen and copies its band heights once per frame. Sliders only report fractions from 0
 * to 1 through callbacks, so the caller must store the value and pass it back as wert.
 */
package de.mireria.musik

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

// ----------------------------------------------------------------------
// Grundbausteine
// ----------------------------------------------------------------------

/** Geprägte Kante: helle Leiste oben/links, dunkle unten/rechts. [gedrueckt] kippt sie. */
fun Modifier.wulst(
    gedrueckt: Boolean = false,
    breite: Dp = 1.dp,
    hell: Color = Winamp.kante,
    dunkel: Color = Winamp.schatten,
): Modifier = drawWithContent {
    // The content is drawn first so that the edge strips lie on top of it. Top and left are
    // painted before bottom and right, so the top-right and bottom-left corner squares end up in
    // the bottom colour.
    drawContent()
    val w = breite.toPx()
    val oben = if (gedrueckt) dunkel else hell
    val unten = if (gedrueckt) hell else dunkel
    drawRect(oben, Offset.Zero, Size(size.width, w))
    drawRect(oben, Offset.Zero, Size(w, size.height))
    drawRect(unten, Offset(0f, size.height - w), Size(size.width, w))
    drawRect(unten, Offset(size.width - w, 0f), Size(w, size.height))
}

/** Ein "Fenster" im Winamp-Look: geprägtes Gehäuse mit Titelleiste. */
@Composable
fun WinampFenster(
    titel: String,
    modifier: Modifier = Modifier,
    rechts: (@Composable () -> Unit)? = null,
    inhalt: @Composable ColumnScope.() -> Unit,
) {
    // The vertical gradient runs from light through middle to dark casing colour. The embossed
    // edge is applied after the background, so it is drawn over it.
    Column(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    listOf(Winamp.gehaeuseHell, Winamp.gehaeuse, Winamp.gehaeuseDunkel),
                ),
            )
            .wulst(),
    ) {
        // The title bar is not padded, so it spans the full window width. Only the content below
        // it gets the 8/6 dp inset.
        Titelleiste(titel, rechts)
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            inhalt()
        }
    }
}

/**
 * Draws a 22 dp bar with thin horizontal lines behind the centred title. The optional rechts slot
 * sits at the right edge, on top of the lines.
 */
@Composable
fun Titelleiste(titel: String, rechts: (@Composable () -> Unit)? = null) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(22.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The lines are inset 6 dp on each side, so they stop short of the bar's edges.
        Canvas(Modifier.matchParentSize().padding(horizontal = 6.dp, vertical = 6.dp)) {
            // Waagerechte Linien im Abstand von 3 dp als Zierleiste.
            var y = 0f
            // The lines are 1 dp thick with a 3 dp pitch. On the 10 dp high inner area that leaves
            // lines at 0, 3, 6 and 9 dp.
            while (y < size.height) {
                drawRect(
                    Winamp.titelleiste.copy(alpha = 0.55f),
                    Offset(0f, y),
                    Size(size.width, 1.dp.toPx()),
                )
                y += 3.dp.toPx()
            }
        }
        // The casing-coloured background behind the text covers the lines, so the title reads as a
        // plate over the stripes.
        Text(
            text = titel.uppercase(),
            modifier = Modifier
                .background(Winamp.gehaeuse)
                .padding(horizontal = 8.dp),
            color = Winamp.titelleiste,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        // With no rechts slot, nothing is added and the title stays centred alone.
        if (rechts != null) {
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 2.dp)) { rechts() }
        }
    }
}

/** Die Anzeige mit dem eingedrückten, geprägten Rahmen drumherum. */
@Composable
fun Lcd(modifier: Modifier = Modifier, inhalt: @Composable BoxScope.() -> Unit) {
    // The pressed (inverted) edge makes the display look sunk into the casing.
    Box(
        modifier
            .background(Winamp.lcd)
            .wulst(gedrueckt = true),
    ) { inhalt() }
}

// ----------------------------------------------------------------------
// 7-Segment-Anzeige
// ----------------------------------------------------------------------

// Welche Segmente pro Ziffer leuchten: a oben, b rechts oben, c rechts unten,
// d unten, e links unten, f links oben, g Mitte.
private val SEGMENTE = mapOf(
    '0' to "abcdef", '1' to "bc", '2' to "abged", '3' to "abgcd", '4' to "fgbc",
    '5' to "afgcd", '6' to "afgedc", '7' to "abc", '8' to "abcdefg", '9' to "abcdfg",
    '-' to "g", ' ' to "",
)

/**
 * Lays out one cell per character and draws it from segment rectangles. A colon gets a narrow
 * 0.25·hoehe cell. Every other character gets a 0.55·hoehe digit plus a 0.12·hoehe gap.
 */
@Composable
fun SiebenSegment(
    text: String,
    hoehe: Dp,
    modifier: Modifier = Modifier,
    farbe: Color = Winamp.gruen,
) {
    val ziffernBreite = hoehe * 0.55f
    // For example, "12:34" at 40 dp gives four cells of 22 + 4.8 dp plus a 10 dp colon, so 117.2
    // dp in total. The Canvas is sized to exactly this width.
    val breite = text.fold(0.dp) { acc, c ->
        acc + if (c == ':') hoehe * 0.25f else ziffernBreite + hoehe * 0.12f
    }
    // The raw text becomes the accessibility description, so screen readers hear the digits rather
    // than shapes.
    Canvas(modifier.size(breite, hoehe).semantics { contentDescription = text }) {
        var x = 0f
        val h = size.height
        val w = ziffernBreite.toPx()
        // The stroke thickness scales with the height: 40 px tall gives 4.4 px strokes.
        val d = h * 0.11f // Strichdicke
        text.forEach { c ->
            if (c == ':') {
                // The two colon dots are squares of 0.9 stroke, placed at 28 % and 65 % of the
                // height.
                val p = d * 0.9f
                drawRect(farbe, Offset(x + d * 0.4f, h * 0.28f), Size(p, p))
                drawRect(farbe, Offset(x + d * 0.4f, h * 0.65f), Size(p, p))
                x += (hoehe * 0.25f).toPx()
            } else {
                ziffer(c, x, w, h, d, farbe)
                // x must advance by the same amounts used for breite, or the last digit would be
                // clipped or leave a gap.
                x += w + (hoehe * 0.12f).toPx()
            }
        }
    }
}

/**
 * All seven segments are always drawn. Unlit ones use the dark green, so the whole digit stays
 * faintly visible as on a real display.
 */
private fun DrawScope.ziffer(c: Char, x: Float, w: Float, h: Float, d: Float, farbe: Color) {
    val aus = Winamp.gruenDunkel
    // Characters missing from SEGMENTE, such as letters, yield an empty set and are drawn fully
    // unlit.
    val segmente = SEGMENTE[c].orEmpty()
    val m = h / 2f // Mitte
    fun segment(name: Char, o: Offset, s: Size) = drawRoundRect(
        if (name in segmente) farbe else aus, o, s, CornerRadius(d / 3),
    )
    // Horizontal bars are inset by one stroke on each side, so they sit between the vertical bars.
    segment('a', Offset(x + d, 0f), Size(w - 2f * d, d))
    segment('g', Offset(x + d, m - d / 2f), Size(w - 2f * d, d))
    segment('d', Offset(x + d, h - d), Size(w - 2f * d, d))
    // The upper verticals run from 0.6·d to m − 0.5·d, which is exactly the top edge of the middle
    // bar g. With h = 40 and d = 4.4 that is 2.64 to 17.8.
    segment('f', Offset(x, d * 0.6f), Size(d, m - d * 1.1f))
    segment('b', Offset(x + w - d, d * 0.6f), Size(d, m - d * 1.1f))
    // The lower verticals start at the bottom edge of g and end at h − 0.6·d. That overlaps the
    // bottom bar, which starts at h − d, by 0.4·d.
    segment('e', Offset(x, m + d / 2f), Size(d, m - d * 1.1f))
    segment('c', Offset(x + w - d, m + d / 2f), Size(d, m - d * 1.1f))
}

// ----------------------------------------------------------------------
// Laufschrift
// ----------------------------------------------------------------------

/**
 * Laufschrift, die nur läuft, wenn der Text breiter ist als die Anzeige.
 * Sonst steht er still.
 */
@Composable
fun Laufschrift(
    text: String,
    modifier: Modifier = Modifier,
    farbe: Color = Winamp.gruen,
    groesse: Int = 13,
) {
    // Both the single copy and the copy with a separator are measured once per text and style and
    // kept across recompositions.
    val messer = rememberTextMeasurer()
    val stil = TextStyle(
        color = farbe, fontSize = groesse.sp, fontWeight = FontWeight.Bold,
        fontFamily = Winamp.lcdschrift,
    )
    val einmal = remember(text, stil) { messer.measure(text, stil) }
    // The trailing separator becomes the gap between the end of one pass and the start of the
    // next.
    val mitLuecke = remember(text, stil) { messer.measure("$text  ***  ", stil) }

    val lauf = rememberInfiniteTransition(label = "laufschrift")
    // anteil climbs linearly from 0 to 1 and then jumps back to 0, for one pass per cycle.
    val anteil by lauf.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = (mitLuecke.size.width * 14).coerceAtLeast(3000),
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "laufschrift",
    )

    // The height comes from the measured text. clipToBounds keeps the scrolling copies from
    // drawing outside the box.
    Canvas(
        modifier
            .clipToBounds()
            .height(with(LocalDensity.current) { einmal.size.height.toDp() })
            .semantics { contentDescription = text },
    ) {
        val y = (size.height - einmal.size.height) / 2
        // If the text fits, it is drawn once and left unmoved, even though the transition keeps
        // ticking.
        if (einmal.size.width <= size.width) {
            drawText(einmal, topLeft = Offset(0f, y))
        } else {
            // The strip moves left by up to one full padded width.
            val versatz = -anteil * mitLuecke.size.width
            drawText(mitLuecke, topLeft = Offset(versatz, y))
            // A second copy follows directly behind the first. At anteil = 1 it sits exactly where
            // the first copy started, so the restart at 0 shows no jump.
            drawText(mitLuecke, topLeft = Offset(versatz + mitLuecke.size.width, y))
        }
    }
}

// ----------------------------------------------------------------------
// Das Spektrum
// ----------------------------------------------------------------------

/** Die 20 Balken des Spektrums, auf Wunsch mit fallenden Spitzen oben drauf. */
@Composable
fun SpektrumAnzeige(laeuft: Boolean, modifier: Modifier = Modifier, spitzen: Boolean = true) {
    // Registers with Spektrum while this composable is in the composition. The function returned
    // by zuschauen is called when it leaves.
    DisposableEffect(Unit) {
        val abmelden = Spektrum.zuschauen()
        onDispose { abmelden() }
    }
    // The frame loop below starts only once, so it reads the current laeuft through this holder
    // instead of a captured value.
    val aktuell = rememberUpdatedState(laeuft)
    // New arrays are assigned on every frame rather than changing these in place. Only the
    // reassignment marks the state as changed and redraws the Canvas.
    var hoehen by remember { mutableStateOf(FloatArray(20)) }
    var gipfel by remember { mutableStateOf(FloatArray(20)) }

    // Mit dem Bildtakt lesen wir die Bänder und lassen die Spitzen fallen.
    LaunchedEffect(Unit) {
        while (true) {
            // This suspends until the next frame, so one update runs per displayed frame.
            withFrameNanos { }
            // copyOf takes a snapshot, so later changes to Spektrum.hoehen cannot alter the arrays
            // this view is drawing.
            val neu = if (aktuell.value) Spektrum.hoehen.copyOf()
            else FloatArray(20) { hoehen[it] * 0.85f } // läuft nichts, sinken die Balken weich ab
            // While stopped, each bar keeps 85 % per frame: a full bar is at about 0.2 after 10
            // frames.
            hoehen = neu
            // A peak holds the larger of the new bar and its old height minus 0.012. A peak at 1.0
            // therefore needs about 84 frames to fall to zero unless a bar pushes it up again.
            gipfel = FloatArray(20) { i ->
                max(neu[i], gipfel[i] - 0.012f) // die Spitze fällt langsamer als der Balken
            }
        }
    }

    Canvas(modifier.semantics { contentDescription = "Spektrum" }) {
        val n = 20
        // The gap is 1.2 % of the width, and the 20 bars share what is left. On 300 px each bar is
        // (300 − 19·3.6) / 20 ≈ 11.6 px wide.
        val spalt = size.width * 0.012f
        val b = (size.width - spalt * (n - 1)) / n
        // The gradient spans the full height, so a bar shows more of the upper colours the taller
        // it is.
        val verlauf = Brush.verticalGradient(Winamp.spektrum.reversed(), 0f, size.height)
        (0 until n).forEach { i ->
            val x = i * (b + spalt)
            val h = hoehen[i] * size.height
            // Bars under half a pixel are skipped, so there are no specks at rest.
            if (h > 0.5f) drawRect(verlauf, Offset(x, size.height - h), Size(b, h))
            // Peaks under 2 % are hidden, so fallen peaks do not stay as a line at the bottom.
            if (spitzen && gipfel[i] > 0.02f) {
                val y = size.height - gipfel[i] * size.height
                // The 1 dp peak line sits just above the peak height.
                drawRect(Color(0xFFB0B0B0), Offset(x, y - 1.dp.toPx()), Size(b, 1.dp.toPx()))
            }
        }
    }
}

// ----------------------------------------------------------------------
// Knöpfe
// ----------------------------------------------------------------------

@Composable
fun MetallKnopf(
    symbol: ImageVector,
    beschreibung: String,
    modifier: Modifier = Modifier,
    breite: Dp = 44.dp,
    hoehe: Dp = 36.dp,
    onClick: () -> Unit,
) {
    // Pressing is read from this interaction source. Ripple indication is turned off, so the only
    // press feedback is the flipped gradient and edge.
    val quelle = remember { MutableInteractionSource() }
    val gedrueckt by quelle.collectIsPressedAsState()
    Box(
        modifier
            .size(breite, hoehe)
            .background(
                Brush.verticalGradient(
                    if (gedrueckt) listOf(Winamp.knopfDunkel, Winamp.knopf)
                    else listOf(Winamp.knopf, Winamp.knopfDunkel),
                ),
            )
            .wulst(gedrueckt, hell = Color(0xFFE6E6F0), dunkel = Color(0xFF3A3A48))
            .clickable(quelle, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = beschreibung },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the surrounding Box already carries
        // beschreibung.
        Icon(
            symbol, null, Modifier.size(hoehe * 0.62f), Color(0xFF15151C),
        )
    }
}

/** Einrastender Knopf mit grüner Leuchte. */
@Composable
fun SchaltKnopf(
    symbol: ImageVector,
    an: Boolean,
    beschreibung: String,
    modifier: Modifier = Modifier,
    breite: Dp = 44.dp,
    hoehe: Dp = 36.dp,
    onClick: () -> Unit,
) {
    // Same press handling as MetallKnopf. The lasting on/off state comes only from an, which the
    // caller must change in onClick.
    val quelle = remember { MutableInteractionSource() }
    val gedrueckt by quelle.collectIsPressedAsState()
    Box(
        modifier
            .size(breite, hoehe)
            .background(
                Brush.verticalGradient(
                    if (gedrueckt) listOf(Winamp.knopfDunkel, Winamp.knopf)
                    else listOf(Winamp.knopf, Winamp.knopfDunkel),
                ),
            )
            .wulst(gedrueckt, hell = Color(0xFFE6E6F0), dunkel = Color(0xFF3A3A48))
            .clickable(quelle, indication = null, role = Role.Switch, onClick = onClick)
            .semantics { contentDescription = beschreibung + if (an) ", an" else ", aus" },
        contentAlignment = Alignment.Center,
    ) {
        // A greyed tint marks the off state on the icon itself.
        Icon(symbol, null, Modifier.size(hoehe * 0.58f),
            tint = if (an) Color(0xFF15151C) else Color(0xFF6A6A78))
        // Die Leuchte in der Ecke
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(3.dp)
                .size(5.dp)
                .clip(CircleShape)
                .background(if (an) Winamp.gruen else Winamp.gruenDunkel)
                .then(
                    if (an) Modifier.drawBehind {
                        // The radius equals the dot's full size, and the dot is clipped to a
                        // circle, so this translucent fill lightens the whole lit dot.
                        drawCircle(Winamp.gruen.copy(alpha = 0.35f), size.minDimension)
                    } else Modifier,
                ),
        )
    }
}

/** Schalter mit Beschriftung und grüner Leuchte. */
@Composable
fun LedSchalter(
    text: String,
    an: Boolean,
    beschreibung: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The row is a toggle with a lamp and a label. The edge flips on press, and an decides the
    // lamp and the text colour.
    val quelle = remember { MutableInteractionSource() }
    val gedrueckt by quelle.collectIsPressedAsState()
    // Padding comes after clickable, so the horizontal inset is part of the touch target too.
    Row(
        modifier
            .height(26.dp)
            .background(Brush.verticalGradient(listOf(Winamp.gehaeuseHell, Winamp.gehaeuseDunkel)))
            .wulst(gedrueckt)
            .clickable(quelle, indication = null, role = Role.Switch, onClick = onClick)
            .semantics { contentDescription = beschreibung + if (an) ", an" else ", aus" }
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(if (an) Winamp.gruen else Winamp.gruenDunkel)
                .then(
                    if (an) Modifier.drawBehind {
                        drawCircle(Winamp.gruen.copy(alpha = 0.35f), size.minDimension)
                    } else Modifier,
                ),
        )
        Spacer(Modifier.width(5.dp))
        // The label is brighter when on and greyed when off. The accessibility text still comes
        // from beschreibung with ", an" or ", aus".
        Text(
            text, color = if (an) Color(0xFFE8E8F0) else Color(0xFF9A9AB0),
            fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
        )
    }
}

// ----------------------------------------------------------------------
// Schieber
// ----------------------------------------------------------------------

/**
 * Ein waagerechter oder senkrechter Schieber mit Rille und Griff; [wert] liegt
 * zwischen 0 und 1. Tippen und Ziehen melden den neuen Anteil über [onZiehen].
 */
@Composable
fun Schieber(
    wert: Float,
    senkrecht: Boolean,
    beschreibung: String,
    modifier: Modifier = Modifier,
    aktiv: Boolean = true,
    /** Optionale Füllung, die über die Rille gemalt wird. */
    rilleFarbe: Brush? = null,
    onZiehen: (Float) -> Unit,
    onLoslassen: () -> Unit = {},
) {
    // pointerInput restarts only when senkrecht changes, so the gesture blocks call the latest
    // callbacks through these holders.
    val ziehen by rememberUpdatedState(onZiehen)
    val los by rememberUpdatedState(onLoslassen)
    Canvas(
        modifier
            .semantics { contentDescription = beschreibung }
            .then(if (!aktiv) Modifier else Modifier
            .pointerInput(senkrecht) {
            // A tap reports one position and then the end of the interaction right away, the same
            // as a very short drag.
            detectTapGestures { offset ->
                ziehen(schieberAnteil(senkrecht, offset, size))
                los()
            }
        }
        .pointerInput(senkrecht) {
            // Release and cancel both call onLoslassen, so the caller is told about the end either
            // way.
            detectDragGestures(
                onDragEnd = { los() },
                onDragCancel = { los() },
                onDrag = { change, _ -> ziehen(schieberAnteil(senkrecht, change.position, size)) },
            )
        }),
    ) {
        // The groove is a 4 dp strip across the full length, centred on the other axis.
        val r = if (senkrecht) Size(4.dp.toPx(), size.height) else Size(size.width, 4.dp.toPx())
        val ro = if (senkrecht) Offset((size.width - r.width) / 2, 0f)
        else Offset(0f, (size.height - r.height) / 2)
        drawRect(Winamp.schatten, ro, r)
        rilleFarbe?.let { drawRect(it, ro, r) }

        // A disabled slider shows only the groove: no grip, and no pointer handlers are attached.
        if (!aktiv) return@Canvas
        val g = if (senkrecht) Size(size.width * 0.8f, 10.dp.toPx())
        else Size(18.dp.toPx(), size.height * 0.75f)
        // The grip travels over the length minus its own size, with wert 1 at the top when
        // vertical. For example, a 200 px track, 30 px grip and wert 0.25 put it at y = 0.75·170 =
        // 127.5.
        val go = if (senkrecht) Offset((size.width - g.width) / 2, (1f - wert) * (size.height - g.height))
        else Offset((size.width - g.width) * wert, (size.height - g.height) / 2)
        // Light and dark 1 dp lines give the grip the same raised look as the buttons.
        drawRect(Brush.verticalGradient(listOf(Winamp.knopf, Winamp.knopfDunkel), go.y, go.y + g.height), go, g)
        drawRect(Color(0xFFE6E6F0), go, Size(g.width, 1.dp.toPx()))
        drawRect(Color(0xFF3A3A48), Offset(go.x, go.y + g.height - 1.dp.toPx()), Size(g.width, 1.dp.toPx()))
    }
}

/**
 * Maps a pointer position to a fraction and clamps it, so drags past either end report 0 or 1.
 * Vertical is inverted: y = 50 on a 200 px track gives 1 − 0.25 = 0.75.
 */
private fun schieberAnteil(senkrecht: Boolean, o: Offset, s: IntSize): Float =
    if (senkrecht) 1f - (o.y / s.height).coerceIn(0f, 1f)
    else (o.x / s.width).coerceIn(0f, 1f)

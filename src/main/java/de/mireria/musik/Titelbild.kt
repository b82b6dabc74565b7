/*
 * Draws square cover images as bitmaps of side S and caches them as JPEG files in the app cache,
 * returning content Uris built from the file names. Stück covers are named by piece id plus a hash
 * of every shown value, so titel draws only when no such file exists and titelDa merely probes.
 * Übergang covers are drawn anew on every call as two stages, named by sitzung, counter and stage,
 * and only the newest twelve are kept. Both painters start on grund's shared background, draw
 * their bars through balken and their labels through text, and hand the bitmap to speichere, which
 * writes it via a .part file and a rename.
 */
package de.mireria.musik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/**
 * Generative, quadratische Cover-Bilder (als Bitmap gezeichnet):
 * - Stück-Cover: Amplitudenhülle im Neon-Verlauf, Übergangszonen hervorgehoben, Choreografie-Text.
 * - Übergangs-Cover: die Hüllen zweier Stücke übereinander, A blendet aus, B blendet ein,
 *   mit jeweils zugehöriger Stückbezeichnung.
 * Alle Titelbilder tragen den Schriftzug "LOGE MUSIC".
 *
 * Stück-Cover heißen nach Stück-Id und einem Schlüssel aus allen darzustellenden Werten,
 * Übergangs-Cover nach Sitzung, Zähler und Stufe.
 */
object Titelbild {

    /**
     * Side length in pixels; the fixed layout coordinates below assume 600, for example the
     * gradient centre at 300, 228 and the bar midline at 300.
     */
    private const val S = 600
    private const val ORDNER = "cover"

    /**
     * Hex of the time this object was first used, shared by all transition files of this process;
     * aufraeumen uses the prefix to tell the current session's files from older ones.
     */
    private val sitzung = java.lang.Long.toHexString(System.currentTimeMillis())
    /**
     * Incremented once per uebergang call, so calls in the same session get distinct names even
     * when running concurrently.
     */
    private val nummer = AtomicLong()

    private val CYAN = Color.rgb(40, 220, 255)
    private val VIOLETT = Color.rgb(150, 90, 255)
    private val MAGENTA = Color.rgb(255, 60, 220)

    /** Ablageordner der Cover im Cache. */
    fun ordner(context: Context): File = File(context.cacheDir, ORDNER).apply { mkdirs() }

    /**
     * Builds the Uri from the name alone, without checking that the file exists.
     */
    fun uri(name: String): Uri =
        Uri.parse("content://de.mireria.musik.cover/$name")

    /** Logo-Cover aus den Ressourcen. */
    fun loge(): Uri = Uri.parse("android.resource://de.mireria.musik/drawable/cover_loge")

    /**
     * Entfernt Übergangsbilder früherer Sitzungen und liegengebliebene .part-Dateien.
     */
    fun aufraeumen(context: Context) {
        // listFiles yields null when the folder cannot be listed, and then nothing is deleted.
        ordner(context).listFiles()?.forEach { f ->
            val n = f.name
            // Transition files of the current session are kept; those with any other session
            // prefix are removed.
            if (n.startsWith("u_") && !n.startsWith("u_${sitzung}_")) f.delete()
            if (n.endsWith(".part")) f.delete()
        }
    }

    private fun schrift(fett: Boolean): Typeface =
        Typeface.create("sans-serif-condensed", if (fett) Typeface.BOLD else Typeface.NORMAL)

    // ---- Cover für ein Stück mit Choreografie ----

    class TitelAngaben(
        val dauerS: Double,
        val mixIn: Pair<Double, Double>?,
        val vorher: String?,
        val mixOut: Pair<Double, Double>?,
        val nachher: String?,
        val bpm: Double?,
        val platz: Int?,
        val vonGesamt: Int,
        val mixName: String?
    ) {
        // Combines the envelope's content hash with the value-based hash of all shown fields as 31
        // * h + rest, so any change to a value gives a different file name. Equal inputs give
        // equal keys, because Pair and Double hash by value. The result is a 32-bit value in hex,
        // for example -1 becomes "ffffffff".
        fun schluessel(huelle: FloatArray): String {
            var h = huelle.contentHashCode()
            h = 31 * h + listOf(dauerS, mixIn, vorher, mixOut, nachher, bpm, platz, vonGesamt, mixName).hashCode()
            return Integer.toHexString(h)
        }
    }

    @Throws(IOException::class)
    fun titel(context: Context, stueckId: Long, huelle: FloatArray, angaben: TitelAngaben): Uri {
        // Same name formula as in titelDa; the two must stay identical, or titelDa never finds
        // what titel wrote.
        val name = "t_${stueckId}_${angaben.schluessel(huelle)}.jpg"
        val ziel = File(ordner(context), name)
        // An existing file of this name is reused without redrawing, since its name already
        // encodes every drawn value.
        if (!ziel.isFile) speichere(ziel, maleTitel(huelle, angaben))
        return uri(name)
    }

    /** Uri des Stück-Covers, falls es schon vorliegt, sonst null. */
    fun titelDa(context: Context, stueckId: Long, huelle: FloatArray, angaben: TitelAngaben): Uri? {
        val name = "t_${stueckId}_${angaben.schluessel(huelle)}.jpg"
        return if (File(ordner(context), name).isFile) uri(name) else null
    }

    // ---- Übergangs-Cover: zwei Bilder (Stufe 1 und 2) für den Übergang zweier Stücke ----

    @Throws(IOException::class)
    fun uebergang(
        context: Context,
        huelleA: FloatArray,
        huelleB: FloatArray,
        nameA: String,
        nameB: String,
        bpmA: Double?,
        bpmB: Double?
    ): Pair<Uri, Uri> {
        // Hex counter text, for example 26 becomes "1a".
        val n = java.lang.Long.toHexString(nummer.incrementAndGet())
        // Both stages get the same inputs and differ only in which half of the timeline is bright.
        val bilder = (1..2).map { i ->
            val name = "u_${sitzung}_${n}_$i.jpg"
            speichere(File(ordner(context), name), maleUebergang(huelleA, huelleB, nameA, nameB, bpmA, bpmB, i))
            uri(name)
        }
        // Nur die zwölf neuesten Übergangsbilder behalten.
        ordner(context).listFiles { f -> f.name.startsWith("u_") }
            ?.sortedByDescending { it.lastModified() }?.drop(12)?.forEach { it.delete() }
        // After pruning, each call's two images are among the newest, so at most six transitions
        // remain on disk.
        return bilder[0] to bilder[1]
    }

    @Throws(IOException::class)
    private fun speichere(ziel: File, b: Bitmap) {
        // Writing under a .part name first means the final name only appears once the JPEG is
        // complete, so titel's isFile check never reuses a half-written file.
        val tmp = File("${ziel.path}.part")
        FileOutputStream(tmp).use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The bitmap is recycled here, so callers must not touch it after speichere.
        b.recycle()
        // If the rename fails, the temporary file is removed and the caller gets an IOException
        // instead of a missing cover.
        if (!tmp.renameTo(ziel)) {
            tmp.delete()
            throw IOException("Cover nicht gespeichert: ${ziel.name}")
        }
    }

    // ---- Zeichen-Helfer ----

    private fun farbe(p: Float): Int {
        // Maps a position to a cyan, violet, magenta ramp; for example p = 0.25 gives mische(CYAN,
        // VIOLETT, 0.5) = rgb(95, 155, 255).
        val q = p.coerceIn(0f, 1f)
        return when {
            q < 0.5f -> mische(CYAN, VIOLETT, q / 0.5f)
            else -> mische(VIOLETT, MAGENTA, (q - 0.5f) / 0.5f)
        }
    }

    /**
     * Linear blend per channel, truncated by toInt; the result is always opaque.
     */
    private fun mische(a: Int, b: Int, p: Float): Int {
        val q = p.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(a) * (1 - q) + Color.red(b) * q).toInt(),
            (Color.green(a) * (1 - q) + Color.green(b) * q).toInt(),
            (Color.blue(a) * (1 - q) + Color.blue(b) * q).toInt()
        )
    }

    /**
     * Scales every channel by f; MAGENTA at 0.30 gives rgb(76, 18, 66).
     */
    private fun gedimmt(c: Int, f: Float) =
        Color.rgb((Color.red(c) * f).toInt(), (Color.green(c) * f).toInt(), (Color.blue(c) * f).toInt())

    /**
     * Returns a new bitmap and its canvas; the caller owns the bitmap and passes it on to
     * speichere.
     */
    private fun grund(): Pair<Bitmap, Canvas> {
        val b = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = RadialGradient(
            300f, 228f, 510f,
            Color.rgb(46, 22, 86), Color.rgb(8, 8, 22), Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, S.toFloat(), S.toFloat(), p)
        p.shader = null
        // Fixed seed, so the 160 stars sit in the same places on every cover.
        val z = Random(4)
        repeat(160) {
            val i = 60 + z.nextInt(140)
            p.color = Color.rgb(i, i, (i + 20).coerceAtMost(255))
            c.drawCircle(z.nextFloat() * S, z.nextFloat() * S, 0.7f + z.nextFloat() * 0.6f, p)
        }
        // Frame inset 13 px from every edge.
        val r = RectF(13f, 13f, S - 13f, S - 13f)
        val verlauf = LinearGradient(
            0f, 0f, S.toFloat(), 0f, intArrayOf(CYAN, VIOLETT, MAGENTA), null, Shader.TileMode.CLAMP
        )
        // The blurred, semi-transparent stroke is drawn first so that the sharp line drawn next
        // sits on top of its glow.
        val glanz = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 10f
            shader = verlauf
            alpha = 170
            maskFilter = BlurMaskFilter(12f, BlurMaskFilter.Blur.NORMAL)
        }
        c.drawRoundRect(r, 54f, 54f, glanz)
        val linie = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4.5f
            shader = verlauf
        }
        c.drawRoundRect(r, 54f, 54f, linie)
        return b to c
    }

    /** Text, der nicht über den Rand läuft, mit Auslassungszeichen gekürzt. */
    private fun text(c: Canvas, t: String, x: Float, y: Float, groesse: Float, farbe: Int,
                     fett: Boolean, ausrichtung: Paint.Align = Paint.Align.CENTER) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = schrift(fett); textSize = groesse; color = farbe
            textAlign = ausrichtung
        }
        var s = t
        // Allowed width is 460 px whatever the anchor x is. Each round drops two characters and
        // adds one ellipsis, a net loss of one, and shortening stops at three characters even if
        // the text is still too wide.
        val max = S - 140f
        while (s.length > 3 && p.measureText(s) > max) s = s.dropLast(2) + "…"
        c.drawText(s, x, y, p)
    }

    /** Zeichnet Balken mit weichem Schein: (Rechteck, Farbe). */
    private fun balken(c: Canvas, rechtecke: List<Pair<RectF, Int>>) {
        // All glows are drawn before any sharp bar, so no glow covers a neighbouring bar. Alpha is
        // set after the colour because setting the colour also replaces the alpha.
        val weich = Paint(Paint.ANTI_ALIAS_FLAG).apply { maskFilter = BlurMaskFilter(7f, BlurMaskFilter.Blur.NORMAL) }
        rechtecke.forEach { (r, f) -> weich.color = f; weich.alpha = 150; c.drawRoundRect(r, 1.5f, 1.5f, weich) }
        val scharf = Paint(Paint.ANTI_ALIAS_FLAG)
        rechtecke.forEach { (r, f) -> scharf.color = f; c.drawRoundRect(r, 1.5f, 1.5f, scharf) }
    }

    // ---- Stück-Cover ----

    private fun maleTitel(h: FloatArray, angaben: TitelAngaben): Bitmap {
        val (b, c) = grund()
        val x0 = 48f; val x1 = S - 48f
        val ym = 300f; val hoehe = 105f
        // An empty envelope makes the loop run zero times, so no bars are drawn.
        val n = h.size
        val bw = (x1 - x0) / n
        val rechtecke = ArrayList<Pair<RectF, Int>>(n)
        for (k in 0 until n) {
            // Time at the bar's centre; with n = 100 and dauerS = 200, bar 0 stands for 1 s.
            val t = (k + 0.5) / n * angaben.dauerS
            var f = farbe(k.toFloat() / n)
            // Mischzonen in ihrer Farbe tönen, Teile vor dem Mix-in und nach dem Mix-out
            // stark verdunkeln.
            angaben.mixIn?.let { (a, e) -> if (t in a..e) f = mische(f, CYAN, 0.6f) }
            angaben.mixOut?.let { (a, e) -> if (t in a..e) f = mische(f, MAGENTA, 0.6f) }
            // Bars before the mix-in starts or after the mix-out ends are dimmed to 30 % of their
            // colour.
            val ausserhalbDerZonen = (angaben.mixIn != null && t < angaben.mixIn.first) ||
                    (angaben.mixOut != null && t > angaben.mixOut.second)
            if (ausserhalbDerZonen) f = gedimmt(f, 0.30f)
            // Half-height at least 2 px; an envelope value of 1 reaches 105 px above and below the
            // midline.
            val hh = maxOf(2f, h[k] * hoehe)
            // The 0.5 px offset and the 1.2 px shorter width leave a small gap between
            // neighbouring bars.
            val xa = x0 + k * bw + 0.5f
            rechtecke += RectF(xa, ym - hh, xa + bw - 1.2f, ym + hh) to f
        }
        balken(c, rechtecke)

        // Choreografie: Mix-in cyan mit Beschriftung unten, Mix-out magenta mit Beschriftung oben.
        fun t2x(t: Double) = (x0 + (x1 - x0) * (t / angaben.dauerS)).toFloat()
        // Zone frames reach 19 px beyond the tallest possible bar and 4 px past the zone's ends.
        val rahmen = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
        angaben.mixIn?.let { (a, e) ->
            val xa = t2x(a); val xe = t2x(e)
            rahmen.color = CYAN
            c.drawRoundRect(RectF(xa - 4f, ym - hoehe - 19f, xe + 4f, ym + hoehe + 19f), 11f, 11f, rahmen)
            text(c, "MIX IN", xa - 2f, ym + hoehe + 52f, 30f, CYAN, true, Paint.Align.LEFT)
            angaben.vorher?.let { text(c, "← $it", xa - 2f, ym + hoehe + 84f, 24f, Color.rgb(170, 220, 240), false, Paint.Align.LEFT) }
        }
        angaben.mixOut?.let { (a, e) ->
            val xa = t2x(a); val xe = t2x(e)
            rahmen.color = MAGENTA
            c.drawRoundRect(RectF(xa - 4f, ym - hoehe - 19f, xe + 4f, ym + hoehe + 19f), 11f, 11f, rahmen)
            text(c, "MIX OUT", xe + 2f, ym - hoehe - 32f, 30f, Color.rgb(255, 90, 225), true, Paint.Align.RIGHT)
            angaben.nachher?.let { text(c, "$it →", xe + 2f, ym - hoehe - 66f, 24f, Color.rgb(245, 190, 235), false, Paint.Align.RIGHT) }
        }

        text(c, "LOGE  MUSIC", S / 2f, 70f, 32f, Color.rgb(235, 240, 255), true)
        text(c, "AUTOMIX", S / 2f, 100f, 22f, Color.rgb(150, 160, 255), false)
        // With bpm 127.6 and platz 3 of 12 this gives "128 BPM   ·   3 / 12"; when both are null
        // the line is skipped.
        val teile = listOfNotNull(
            angaben.bpm?.let { "${Math.round(it)} BPM" },
            angaben.platz?.let { "$it / ${angaben.vonGesamt}" }
        )
        if (teile.isNotEmpty())
            text(c, teile.joinToString("   ·   "), S / 2f, S - 74f, 35f, Color.rgb(230, 235, 255), true)
        angaben.mixName?.let { name ->
            text(c, name, S / 2f, S - 40f, 22f, Color.rgb(150, 160, 210), false)
        }
        return b
    }

    // ---- Übergangs-Cover: A oben (magenta) blendet aus, B unten (cyan) blendet ein ----

    private fun maleUebergang(ha: FloatArray, hb: FloatArray, nameA: String, nameB: String,
                              bpmA: Double?, bpmB: Double?, stufe: Int): Bitmap {
        val (b, c) = grund()
        val x0 = 48f; val x1 = S - 48f
        // Using the shorter length keeps indexing into both arrays in range; extra values of the
        // longer one are not drawn.
        val n = minOf(ha.size, hb.size)
        val bw = (x1 - x0) / n
        // Smoothstep: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with flat ends.
        fun glatt(t: Float) = t * t * (3 - 2 * t)
        val rechtecke = ArrayList<Pair<RectF, Int>>(n * 2)
        for (k in 0 until n) {
            val p = (k + 0.5f) / n                             // 0..1 entlang der Zeit
            // B rises over the first half only; at p = 0.25 fadeIn is glatt(0.5) = 0.5.
            val fadeIn = glatt((2 * p).coerceAtMost(1f))       // B (cyan) blendet ein
            // A stays full in the first half and falls in the second; at p = 0.75 fadeOut is 1 -
            // glatt(0.5) = 0.5.
            val fadeOut = if (p < 0.5f) 1f else 1f - glatt(2 * p - 1) // A (magenta) blendet aus
            val heiss = if (stufe == 1) p < 0.5f else p >= 0.5f // inaktive Hälfte gedimmt
            for ((h, ym, g, f) in listOf(
                Quad(ha, 230f, fadeOut, MAGENTA),
                Quad(hb, 375f, fadeIn, CYAN)
            )) {
                // Height is scaled between 25 % and 100 % by the fade, so a faded curve stays
                // visible.
                val hh = maxOf(2f, h[k] * 62f * (0.75f * g + 0.25f))
                val xa = x0 + k * bw + 0.5f
                rechtecke += RectF(xa, ym - hh, xa + bw - 1.2f, ym + hh) to
                        (if (heiss) f else gedimmt(f, 0.40f))
            }
        }
        balken(c, rechtecke)

        // Beschriftung der beiden Kurven.
        text(c, nameA, x0, 158f, 27f, Color.rgb(255, 140, 230), true, Paint.Align.LEFT)
        text(c, nameB, x0, 462f, 27f, Color.rgb(120, 230, 255), true, Paint.Align.LEFT)

        text(c, "LOGE  MUSIC", S / 2f, 70f, 32f, Color.rgb(235, 240, 255), true)
        text(c, "ÜBERGANG", S / 2f, 102f, 26f, Color.rgb(190, 170, 255), true)
        // The tempo line appears only when both tempos are known.
        if (bpmA != null && bpmB != null)
            text(c, "${Math.round(bpmA)} → ${Math.round(bpmB)} BPM", S / 2f, S - 74f, 35f, Color.rgb(230, 235, 255), true)
        text(c, "Beat auf Beat", S / 2f, S - 40f, 22f, Color.rgb(150, 160, 210), false)
        return b
    }

    /**
     * Component order matches the destructuring (h, ym, g, f) in maleUebergang's inner loop.
     */
    private data class Quad(val h: FloatArray, val ym: Float, val g: Float, val f: Int)
}

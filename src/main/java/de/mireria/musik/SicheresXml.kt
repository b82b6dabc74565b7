/*
 * Parses XML bytes with SAX only after rejecting any input that holds the bytes `<!ENTITY`. It
 * also switches off the external-entity features and answers every external lookup with an empty
 * source. parse runs the check, then wraps the caller's handler so a callback fires every 1000
 * start tags. It then skips a leading UTF-8 BOM and whitespace, and picks the reader's charset
 * from the BOM, the declared encoding and a strict UTF-8 test. enthaelt serves the entity check,
 * and wert reads attributes by name, ignoring case.
 */
package de.mireria.musik

import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import kotlin.math.min
import org.xml.sax.Attributes
import org.xml.sax.ContentHandler
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Sicheres Lesen von XML — ohne eigene Entities und ohne externe Zugriffe.
 * Ein Dokument mit einer `<!ENTITY`-Deklaration wird schon vor dem Parsen abgelehnt,
 * was sowohl "Billion Laughs" (eigene Deklaration) als auch eventuelle externe
 * Referenzen im Keim erstickt.
 */
object SicheresXml {

    /** Wirft [IllegalArgumentException], wenn das Dokument eigene Entities trägt. */
    fun pruefe(bytes: ByteArray) {
        // The hit is searched in both the single-byte/UTF-8 layout and the UTF-16LE layout, and it
        // throws before any parser exists.
        require(!enthaelt(bytes, "<!ENTITY")) { "XML mit eigenen Entity-Definitionen wird nicht gelesen" }
    }

    /**
     * Feuert [handler] beim Parsen; [pruefe] wird dabei alle 1000 Elemente aufgerufen.
     */
    fun parse(bytes: ByteArray, handler: DefaultHandler, pruefe: () -> Unit = {}) {
        // `this.` is required because the parameter pruefe shadows the member function.
        this.pruefe(bytes)
        val f = SAXParserFactory.newInstance().apply { isNamespaceAware = false; isValidating = false }
        for (merkmal in listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        )) {
            // Nicht jeder Parser kennt jedes Merkmal; fehlende werden übergangen.
            runCatching { f.setFeature(merkmal, false) }
        }
        val leser = f.newSAXParser().xmlReader
        // Keine externe DTD/Entity wird aufgelöst — weder lokal noch im Netz.
        leser.entityResolver = EntityResolver { _, _ -> InputSource(StringReader("")) }
        // Every ContentHandler call goes straight to handler except startElement. The counter
        // lives in this wrapper, so it restarts with each parse. At the 1000th, 2000th and later
        // elements, pruefe runs before the handler sees that element, and any exception from
        // pruefe aborts the parse.
        leser.contentHandler = object : ContentHandler by handler {
            private var elemente = 0
            override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
                elemente++
                if (elemente % 1000 == 0) pruefe()
                handler.startElement(uri, localName, qName, atts)
            }
        }
        // Führende Leerzeichen/Zeilenumbrüche vor `<` werden übersprungen, ein BOM ebenso.
        var ab = 0
        // Checks for the UTF-8 BOM EF BB BF.
        val utf8Kennung = bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        if (utf8Kennung) ab = 3
        // A negative byte converts to a non-ASCII char, so only the four listed whitespace bytes
        // are skipped.
        while (ab < bytes.size && " \t\r\n".contains(bytes[ab].toInt().toChar())) ab++
        if (ab >= bytes.size || bytes[ab] != '<'.code.toByte()) ab = 0
        val ein = ByteArrayInputStream(bytes, ab, bytes.size - ab)
        // Der Zeichensatz muss zur Kodierung der Bytes passen, sonst verfälscht der
        // Transcoder des Parsers Sonderzeichen. Ist eine Kodierung erklärt, der Inhalt
        // aber gültiges UTF‑8, wird UTF‑8 genommen; ohne Erklärung wird nichts vorgegeben —
        // der Parser liest die Kodierung dann selbst.
        val zeichensatz = when {
            utf8Kennung -> Charsets.UTF_8
            else -> erklaerterZeichensatz(bytes, ab)?.let { if (istUtf8(bytes, ab)) Charsets.UTF_8 else it }
        }
        // A character-stream source makes the parser use these chars as given. A byte-stream
        // source lets it detect the encoding itself.
        val quelle = if (zeichensatz != null)
            InputSource(InputStreamReader(ein, zeichensatz)) else InputSource(ein)
        leser.parse(quelle)
    }

    /** Sind die Bytes ab [ab] gültiges UTF‑8? */
    private fun istUtf8(bytes: ByteArray, ab: Int): Boolean {
        // REPORT turns every bad sequence into an error result instead of a replacement character.
        val d = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val ein = ByteBuffer.wrap(bytes, ab, bytes.size - ab)
        // The buffer is scratch only. It is cleared on overflow, so any length decodes in
        // 8192-char rounds.
        val aus = CharBuffer.allocate(8192)
        while (true) {
            val r = d.decode(ein, aus, true)
            if (r.isError) return false
            // Underflow with endOfInput set means every byte was consumed. An empty range
            // therefore counts as UTF-8.
            if (r.isUnderflow) return !d.flush(aus).isError
            aus.clear()
        }
    }

    /**
     * Der im `<?xml encoding="…"?>` erklärte Zeichensatz, sofern er gelesen werden kann.
     * Unbekannt, UTF‑8/UTF‑16 oder keiner → null (dann entscheidet der Parser allein).
     * Latin‑1/US‑ASCII werden als Windows‑1252 gelesen.
     */
    private fun erklaerterZeichensatz(bytes: ByteArray, ab: Int): Charset? {
        // Latin-1 maps each byte to one char. A UTF-16 declaration therefore never matches and
        // yields null.
        val kopf = String(bytes, ab, min(200, bytes.size - ab), Charsets.ISO_8859_1)
        // The anchor requires the declaration to start at ab, and `[^>]*` keeps the match inside
        // that tag.
        val muster = Regex("""^<\?xml[^>]*encoding\s*=\s*["']([A-Za-z0-9._-]+)["']""")
        val name = muster.find(kopf)?.groupValues?.get(1) ?: return null
        // Examples: "utf-8" becomes UTF8 and "UTF-16LE" becomes UTF16LE, and both return null.
        val k = name.uppercase(Locale.ROOT).replace("-", "")
        if (k == "UTF8" || k.startsWith("UTF16")) return null
        // An unknown or illegal name throws inside forName and becomes null.
        val cs = runCatching { Charset.forName(name) }.getOrNull() ?: return null
        if (cs == Charsets.ISO_8859_1 || cs == Charsets.US_ASCII) {
            // Falls back to cs if the runtime lacks windows-1252.
            return runCatching { Charset.forName("windows-1252") }.getOrDefault(cs)
        }
        return cs
    }

    /** Prüft, ob [ascii] ab einem `<` als Latin‑1/UTF‑8- oder UTF‑16LE-Bytes (BOM-los) vorkommt. */
    fun enthaelt(bytes: ByteArray, ascii: String): Boolean {
        // For "<!ENTITY", Latin-1 gives 8 bytes and UTF-16LE gives 16 bytes with a zero after
        // each. Both patterns start with 0x3C, so the `<` filter admits both.
        fun muster(charset: java.nio.charset.Charset) = ascii.toByteArray(charset)
        for (m in listOf(muster(Charsets.ISO_8859_1), muster(Charsets.UTF_16LE))) {
            outer@ for (i in bytes.indices) {
                if (bytes[i] != '<'.code.toByte()) continue
                if (i + m.size > bytes.size) continue
                // On the first mismatch, the search moves on to the next start position.
                for (k in m.indices) if (bytes[i + k] != m[k]) continue@outer
                return true
            }
        }
        return false
    }

    /**
     * The first qName that matches, ignoring case, decides the result. A blank or missing value
     * gives null even if a later attribute also matches.
     */
    fun wert(attrs: Attributes, name: String): String? {
        for (i in 0 until attrs.length) {
            if (attrs.getQName(i).equals(name, ignoreCase = true)) return attrs.getValue(i)?.takeIf { it.isNotBlank() }
        }
        return null
    }
}

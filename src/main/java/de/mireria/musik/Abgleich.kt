/*
 * Matches an imported playlist entry against a known set of tracks, trying the given path first,
 * then the title and artist tags, then a parsed file name. The constructor indexes all tracks
 * once, by normalized title and by title core. `finde` consults these maps through `nachTags`,
 * which hands each candidate list to `beste` for artist and duration checks. Path lookups go
 * through the supplied `zuPfad` function. The companion's helpers `norm`, `kern` and `interpreten`
 * decide what counts as equal at every stage.
 */
package de.mireria.musik

import kotlin.math.abs

/**
 * Koppelt einen importierten Eintrag an ein vorhandenes Stück.
 *
 * **Grundsatz**: ein Eintrag gilt nur dann als ein Stück, wenn er belegbar auf ein **aussagekräftiges Merkmal** trifft.
 * Fehlen solche Merkmale (kein Interpret, kein zuverlässiger Name), wird lieber nichts zugeordnet.
 *
 * Reihenfolge der Belege:
 * 1. **Pfad** (exakt → **glaubwürdig**): liegt ein Stück unter dem genannten Pfad, zählt er nur, wenn der Pfad-Schlüssel
 *    gleich ist oder das Stück zur genannten Musik passt. Sonst → **kein Pfad-Treffer**, und dann **entscheiden die Tags**.
 * 2. **Tags** (Interpret + Titel, robust normalisiert; Titel-Fallback ohne Interpret nur bei *eindeutigen* Namen).
 * 3. **Dateiname** als letzter Ausweg, nur wenn glaubwürdig eingeordnet (mit „Interpret - Titel", sonst aussagekräftiger Name).
 */
class Abgleich(alle: List<Stueck>, private val zuPfad: (String) -> Stueck?) {

    /**
     * Titles that normalize to an empty string are dropped, so such tracks can only be reached
     * through their path.
     */
    private val nachTitel = alle.groupBy { norm(it.titel) }.filterKeys { it.isNotEmpty() }
    /**
     * Second index keyed by title core, so "Song (Live)" and "Song - 2011 Remaster" land under the
     * same key as plain "Song".
     */
    private val nachKern = alle.groupBy { kern(it.titel) }.filterKeys { it.isNotEmpty() }

    /** Findet das passende Stück für [e] – oder `null`, wenn es nichts (eindeutig) Passendes gibt. */
    fun finde(e: ImportEintrag): Stueck? {
        if (e.istStream) return null // Streams werden nicht zugeordnet

        // 1) Pfad – nur, wenn das Musikstück an diesem Pfad glaubwürdig ist.
        e.pfad?.let { p ->
            zuPfad(p)?.takeIf { s ->
                e.titel == null || Pfade.schluessel(s.pfad) == Pfade.schluessel(p) ||
                    glaubhaft(s, e.titel, e.interpret, e.dauerS) ||
                    (e.interpret != null && glaubhaft(s, e.interpret, e.titel, e.dauerS))
            }?.let { return it }
        }
        // 2) Tags
        if (e.titel != null) {
            // bevorzugt Interpret als Interpret; falls Interpret und Titel vertauscht sind, umgekehrt versuchen
            nachTags(e.interpret, e.titel, e.dauerS)?.let { return it }
            // Retries with artist and title swapped, and only runs when the normal order found
            // nothing.
            if (e.interpret != null) nachTags(e.titel, e.interpret, e.dauerS)?.let { return it }
            // Once the entry carries a title, the file name is never consulted, even when the tags
            // fail.
            return null // Titel da, aber nichts passt eindeutig
        }
        // 3) Dateiname – nur wenn er belegbare Musik ist (sonst würde Generisches wie track01.mp3 zugeordnet)
        val (di, dt) = ausDateiname(e.pfad)
        // A stem without a split-off artist must pass `aussagekraeftig`, so a bare "track01" is
        // rejected, while "Artist - Title" goes straight to `nachTags`.
        if (dt != null && (di != null || aussagekraeftig(dt))) nachTags(di, dt, e.dauerS)?.let { return it }
        return null
    }

    /** Passt [s] plausibel zu [titel]/[interpret]/[dauerS]? (Interpret und Dauer zählen nur, wenn beide Seiten sie kennen.) */
    private fun glaubhaft(s: Stueck, titel: String, interpret: String?, dauerS: Int?): Boolean =
        titelPasst(s.titel, titel) &&
            (interpret.isNullOrBlank() || s.kuenstler.isBlank() || kuenstlerPasst(s.kuenstler, interpret)) &&
            (dauerS == null || s.dauerMs <= 0 || abs(s.dauerMs / 1000 - dauerS) <= 30)

    /**
     * The exact-key group is tried before the core group, so a suffixed title first prefers tracks
     * with the same suffix. The core index only helps when the exact group yields nothing
     * acceptable.
     */
    private fun nachTags(interpret: String?, titel: String, dauerS: Int?): Stueck? {
        // a) robuster Gleichheits-Treffer auf dem Titel-Schlüssel (echten Interpreten gegen passende Tags prüfen)
        nachTitel[norm(titel)]?.let { kand -> beste(kand, interpret, dauerS)?.let { return it } }
        // b) Fallback über den Titel-Kern (ohne Klammer-, Versions- und feat.-Zusätze)
        val k = kern(titel)
        if (k.isNotEmpty()) nachKern[k]?.let { kand -> beste(kand, interpret, dauerS)?.let { return it } }
        return null
    }

    /**
     * Tolerance is 6 s, tighter than the 30 s in `glaubhaft`; an unknown duration on either side
     * always passes. Example: 245000 ms against 250 s gives 245 vs 250, a difference of 5, so it
     * passes.
     */
    private fun passtDauer(dauerS: Int?, s: Stueck) =
        dauerS == null || s.dauerMs <= 0 || abs(s.dauerMs / 1000 - dauerS) <= 6

    private fun beste(kandidaten: List<Stueck>, interpret: String?, dauerS: Int?): Stueck? {
        val hatInterpret = !interpret.isNullOrBlank()
        if (!hatInterpret) {
            // ohne echten Interpreten nur, wenn alles ohnehin dasselbe Stück ist (z. B. Doppelfunde)
            val passend = kandidaten.filter { passtDauer(dauerS, it) }
            val ersterKand = passend.firstOrNull() ?: return null
            // All candidates with a fitting duration must share the first one's normalized artist
            // and lie within 3000 ms of it. Two copies at 240000 and 241500 ms return the first,
            // but one extra track by another artist makes the result null.
            return passend.takeIf { gruppe ->
                gruppe.all { norm(it.kuenstler) == norm(ersterKand.kuenstler) && abs(it.dauerMs - ersterKand.dauerMs) <= 3000 }
            }?.firstOrNull()
        }
        val mitPassendemInterpret = kandidaten.filter { kuenstlerPasst(it.kuenstler, interpret) }
        // ohne passenden Interpreten nur bei genau einem unbeschrifteten Kandidaten mit passender Dauer
        val pool = mitPassendemInterpret.ifEmpty {
            // `ifEmpty` is inline, so this `return null` leaves `beste` itself. The fallback needs
            // exactly one untagged candidate and a known duration.
            kandidaten.filter { it.kuenstler.isBlank() && dauerS != null && passtDauer(dauerS, it) }.takeIf { it.size == 1 } ?: return null
        }
        // Takes the first track in list order whose duration is within 6 s.
        pool.firstOrNull { passtDauer(dauerS, it) }?.let { return it } // plausible Dauer vorhanden → dieses nehmen
        // sonst das zeitlich nächste, wenn es das einzige ist oder höchstens 30 s abweicht
        val best = pool.minBy { abs(it.dauerMs / 1000 - (dauerS ?: 0)) }
        // Example: a pool of 280 s and 300 s against 260 s picks 280, and the difference of 20 is
        // within 30, so it is returned.
        return best.takeIf { pool.size == 1 || abs(best.dauerMs / 1000 - (dauerS ?: 0)) <= 30 }
    }

    companion object {
        /** Robuste Variante eines Tag-Namens fürs Abgleichen. */
        fun norm(s: String): String =
            Natuerlich.schluessel(s.take(300)).replace(KEIN_ZEICHEN, " ").trim()

        /** **Kern** des Titels: ohne (…)/[…]-Zusätze, Versions-Zusätze hinter „-" und „feat." – damit
         * Versionen desselben Titels denselben Kern haben. */
        fun kern(s: String): String {
            // Limiting the input to 300 characters bounds the regex work. Brackets are removed
            // first, then version suffixes, then everything from "feat." onward.
            var t = s.take(300).replace(ZUSATZ_KLAMMER, " ")
            t = t.replace(VERSIONS_MARKE, " ")
            t = t.replace(FEAT_MARKE, " ")
            return norm(t)
        }

        /**
         * Zerlegt einen Interpreten in seine **Künstler-Schlüssel**. Trenner: Komma, Semikolon, „&“,
         * Slash, „+“, ein einzelnes „x“ (Kollaboration), sowie „feat./ft./featuring“ und „und/and“.
         */
        fun interpreten(s: String): Set<String> =
            s.take(300).split(TRENNER)
                .map { norm(it) }.filter { it.isNotEmpty() }.toSet()

        /** Passt ein Tag-Interpret [da] zum gesuchten [gesucht]? Ein Künstler beider Seiten gleicht oder enthält den anderen. */
        fun kuenstlerPasst(da: String, gesucht: String): Boolean {
            // Example: "A & B" matches "B feat. C" through the shared key for B. Containment also
            // matches one key inside another, such as a short name within a longer one.
            val qs = interpreten(gesucht)
            return interpreten(da).any { tk -> qs.any { q -> tk == q || tk.contains(q) || q.contains(tk) } }
        }

        /**
         * Passt ein Tag-Titel [daTitel] zum gesuchten [gesucht]? Vergleich der **Kerne** (Klammer/Versions-Zusätze
         * weg); führende Spur-Ordinal (optional zweiteilig „1-01.“) weg. Sonst genügt, dass ein Kern
         * (ab 4 Zeichen) den anderen enthält.
         */
        fun titelPasst(daTitel: String, gesucht: String): Boolean {
            if (norm(gesucht).isEmpty()) return true // ohne Titel entscheidet allein der Interpret
            val a = kern(daTitel).ifEmpty { norm(daTitel) }
            val q = kern(gesucht).ifEmpty { norm(gesucht) }
            if (a.isEmpty()) return false
            if (a == q) return true
            // Strips a leading track or disc ordinal from the stored title, so "1-01. Intro" is
            // compared as "Intro" against the query core.
            val roh = SPURNUMMER.replace(daTitel, "")
            if (roh != daTitel && kern(roh).ifEmpty { norm(roh) } == q) return true
            // Containment only counts when the shorter core has at least four characters, which
            // keeps very short titles from matching everything.
            return minOf(a.length, q.length) >= 4 && (a.contains(q) || q.contains(a))
        }

        // ——— Dateiname-Rückschlüsse ———

        /**
         * Ist ein Dateiname (als bare Stamm) so aussagekräftig, dass er eigenständig ein Stück
         * bedeuten darf? Braucht mindestens zwei Buchstaben und darf nicht bloß generischer Name sein
         * (track01, audio…, „Neue Aufnahme 3“).
         */
        fun aussagekraeftig(titel: String): Boolean {
            val n = norm(titel)
            // Needs at least two letters after normalization, so purely numeric names always fail.
            return n.count { it.isLetter() } >= 2 && !n.matches(NICHTSSAGEND)
        }

        /**
         * Zieht aus dem Dateinamen (ohne Ordner, Endung und führende Spurnummer) `(Interpret, Titel)`
         * per [ListenImport.trenne]; ohne Pfad sind beide `null`.
         */
        fun ausDateiname(pfad: String?): Pair<String?, String?> {
            // Backslashes become slashes so Windows-style paths split the same way. A name without
            // a dot keeps its whole stem.
            val stamm = pfad?.replace('\\', '/')?.substringAfterLast('/')?.substringBeforeLast('.')
                ?: return null to null
            return ListenImport.trenne(stamm.replace(VOR_NUMMER, ""))
        }

        private val KEIN_ZEICHEN = Regex("[^\\p{L}\\p{N}\\p{M}]+")
        private val ZUSATZ_KLAMMER = Regex("\\s*[(\\[][^)\\]]*[)\\]]")
        /**
         * Needs a spaced dash followed later by a keyword; everything from the dash to the end is
         * cut.
         */
        private val VERSIONS_MARKE = Regex("""\s+[-–—]\s+.*(remaster|version|edit|mix|live|mono|stereo|bonus).*$""", RegexOption.IGNORE_CASE)
        private val FEAT_MARKE = Regex("""\s+(feat\.?|ft\.?|featuring)\s+.*$""", RegexOption.IGNORE_CASE)
        /**
         * `\bx\b` only splits on a standalone "x", so names that merely contain the letter stay
         * whole.
         */
        private val TRENNER = Regex("""\s*(,|;|&|/|\+|\bx\b|\bfeat\.?|\bft\.?|\bfeaturing|\bund\b|\band\b)\s*""", RegexOption.IGNORE_CASE)
        /**
         * Accepts an optional disc prefix such as "1-", which `VOR_NUMMER` below does not. Both
         * require whitespace after the number, so "01Song" stays untouched.
         */
        private val SPURNUMMER = Regex("""^(\d{1,2}-)?\d{1,3}\s*[.\-_)]?\s+""")
        private val VOR_NUMMER = Regex("""^\d{1,3}\s*[.\-_)]?\s+""")
        // generische Namen ohne Aussage (Platzhalter, Rekorder-Vorgaben), höchstens mit Nummer
        private val NICHTSSAGEND = Regex("""^(track|titel|title|song|audio|unbekannt|unknown|aufnahme|recording|neue aufnahme|sprachmemo)?\s*\d*$""")
    }
}

/*
 * Builds context strings of the form kind, colon, key, turns them back into track lists from the
 * library and playlists, and decides what plays after a history entry. weiter dispatches on the
 * kind. Radio and podcast entries go to their own services. Other entries go through fortsetzbar,
 * which uses stueckZu and enthaelt, and then through naechsterTitel, which reads the sorted list
 * from stuecke. stuecke keeps sorted lists in one shared map of at most eight entries, guarded by
 * synchronized. A cached list is reused only while the library hands back the very same list
 * object.
 */
package de.mireria.musik

import java.util.Objects

/**
 * Ein Zusammenhang ist ein gemeinsamer Weg zu einer Stückliste — ein Album zum Beispiel, oder ein
 * Ordner.
 *
 * Ihn entlang wird weitergespielt: "nächstes Stück" und Fortsetzen geben Stücke desselben
 * Zusammenhangs, nicht eines jeden beliebigen.
 *
 * Die Verbindung geht über den Schlüssel. Das Album, das die Bibliothek kennt, und das Album,
 * dessen Zusammenhang aus dem Verlauf kommt, sind nicht dieselben Kopien — derselbe Schlüssel aber
 * sagt: es ist dasselbe.
 */
object Zusammenhang {

    /**
     * The kind is the text before the first colon; ALLE is used on its own and needs no key.
     */
    const val ALBUM = "album"
    const val INTERPRET = "interpret"
    const val ORDNER = "ordner"
    const val ALLE = "alle"
    const val LISTE = "liste"
    const val SUCHE = "suche"
    const val RADIO = "radio"
    const val PODCAST = "podcast"

    /**
     * Keys may contain colons themselves, because rest keeps everything after the first one, so
     * "ordner:/a:b" yields "/a:b".
     */
    fun album(schluessel: String) = "$ALBUM:$schluessel"
    fun interpret(schluessel: String) = "$INTERPRET:$schluessel"
    fun ordner(pfad: String) = "$ORDNER:$pfad"

    /** Steht für den Zusammenhang einer Wiedergabeliste. */
    fun liste(schluessel: String) = "$LISTE:$schluessel"

    /** Steht für eine Suche: die Trefferliste genau zu dieser Anfrage. */
    fun suche(anfrage: String) = "$SUCHE:$anfrage"

    /**
     * Same format as the builders above, only written with concatenation.
     */
    fun radio(gruppe: String) = RADIO + ":" + gruppe
    fun podcast(id: String) = PODCAST + ":" + id

    /** Die Art des Zusammenhangs, ohne seinen Schlüssel. */
    fun art(z: String) = if (z == ALLE) ALLE else z.substringBefore(':')

    /**
     * With no colon, substringAfter returns the whole string, so rest("alle") is "alle".
     */
    private fun rest(z: String) = z.substringAfter(':')

    /**
     * Die Stückliste, so wie Bibliothek und Wiedergabelisten sie liefern, noch unsortiert — oder
     * null, wenn es den Zusammenhang nicht mehr gibt.
     */
    private fun roh(z: String, bibliothek: Bibliothek, listen: Wiedergabelisten): List<Stueck>? =
        when (art(z)) {
            ALLE -> bibliothek.alle()
            // Albums, artists and folders are matched by key, not by object, so a context taken
            // from the history still finds the library's current copy.
            ALBUM -> bibliothek.alben().firstOrNull {
                it.schluessel == rest(
                    z,
                )
            }?.stuecke
            INTERPRET -> bibliothek.interpreten().firstOrNull {
                it.schluessel == rest(
                    z,
                )
            }?.stuecke
            ORDNER -> bibliothek.ordner().firstOrNull {
                it.schluessel == rest(
                    z,
                )
            }?.stuecke
            // A playlist that zu no longer finds gives null, which callers treat as a context that
            // is gone; radio and podcast kinds also fall through to null here.
            LISTE -> listen.zu(rest(z))?.let { listen.stuecke(it) }
            SUCHE -> bibliothek.suche(rest(z))
            else -> null
        }

    /** Womit es nach einem Eintrag des Verlaufs weitergeht. */
    sealed interface Weiter {
        /**
         * Every variant carries the entry it continues from; for a following track, naechsterTitel
         * passes a copy already pointing at that track.
         */
        val eintrag: Verlauf.Eintrag

        /** Der Titel, mit dem es weitergeht. */
        data class Titel(override val eintrag: Verlauf.Eintrag, val stueck: Stueck) : Weiter

        /** Die Folge, mit der es weitergeht. */
        data class Episode(
            override val eintrag: Verlauf.Eintrag,
            val podcast: Podcast,
            val folge: Folge,
        ) : Weiter

        /** Ein Sender spielt weiter, bis wir ihn wechseln. Es gibt keinen nächsten und kein Ende. */
        data class Station(override val eintrag: Verlauf.Eintrag, val sender: Sender) : Weiter
    }

    /** Die sortierten Stücklisten der zuletzt benutzten Zusammenhänge, höchstens acht. */
    private val sortiert = object : LinkedHashMap<AbzugSchluessel, List<Stueck>>(16, 0.75f, true) {
        // The third constructor argument makes iteration follow access order, so a get moves an
        // entry to the end, and the ninth insert drops the least recently used one; the map itself
        // is unsynchronized, which is why every access locks it.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<AbzugSchluessel, List<Stueck>>?) = size > 8
    }

    // Gilt nur, solange die Bibliothek dieselbe Liste liefert und Sortierung und Listenstand gleich bleiben.
    private class AbzugSchluessel(
        val z: String,
        val sortierung: Sortierung?,
        val alle: List<Stueck>,
        val listen: Int,
    ) {
        /**
         * sortierung and alle are compared by identity, so a new but equal list from the library
         * misses the cache; hashCode uses identityHashCode for alle to stay consistent with this.
         */
        override fun equals(other: Any?) = other is AbzugSchluessel &&
                other.z == z && other.sortierung === sortierung && other.alle === alle && other.listen == listen
        override fun hashCode() = Objects.hash(z, sortierung, System.identityHashCode(alle), listen)
    }

    /** Die Stückliste eines Zusammenhangs, in der Sortierung, die für seine Art gewählt ist. */
    fun stuecke(z: String, bibliothek: Bibliothek, listen: Wiedergabelisten, sortierungen: Sortierungen): List<Stueck> {
        // The sorting is looked up per kind, so all albums, for example, share one sorting.
        val sortierung = sortierungen.fuer(art(z))
        // The playlists' current stand value is part of the key, so any change to it misses every
        // older entry.
        val schluessel =
            AbzugSchluessel(z, sortierung, bibliothek.alle(), listen.stand.value)
        // The lock is not held while sorting, so two callers may both compute the same key; the
        // later store replaces the earlier.
        synchronized(sortiert) { sortiert[schluessel] }?.let { return it }

        // A context that no longer exists yields an empty list and is not cached.
        val roh = roh(z, bibliothek, listen) ?: return emptyList()
        // Die Trefferliste einer Suche kommt nach Ordner und Datei, gleich welche Sortierung
        // gewählt ist.
        val ergebnis = when {
            // nachOrdnerUndDatei computes the natural keys once per track, then orders by folder
            // key, then file key, with the path breaking ties.
            art(z) == SUCHE -> nachOrdnerUndDatei(roh)
            // Without a chosen sorting the list keeps the order roh delivered.
            sortierung == null -> roh
            else -> Sortierung.sortiere(roh, sortierung)
        }
        synchronized(sortiert) { sortiert[schluessel] = ergebnis }
        return ergebnis
    }

    /** Ein Titel über zehn Sekunden gilt in seinen letzten fünf Sekunden als zu Ende gehört. */
    fun titelZuEnde(positionMs: Long, dauerMs: Long): Boolean =
        dauerMs > 10_000 && positionMs > dauerMs - 5_000

    /**
     * Example for titelZuEnde: at 200000 ms duration, any position above 195000 counts as
     * finished; a track of 10000 ms or less never does. A track the library cannot find counts as
     * not finished.
     */
    fun zuEnde(e: Verlauf.Eintrag, bibliothek: Bibliothek, podcasts: Podcasts): Boolean = when {
        // Ein Sender endet nie.
        art(e.zusammenhang) == RADIO -> false
        // Ob eine Folge zu Ende ist, weiß ihr Podcast.
        art(e.zusammenhang) == PODCAST -> podcasts.zuEnde(e.pfad)
        else -> stueckZu(e, bibliothek)?.let { titelZuEnde(e.positionMs, it.dauerMs) } == true
    }

    /** Die Reihenfolge eines Ordners: Ordner, dann Datei, natürlich geordnet, zuletzt nach Pfad. */
    private fun nachOrdnerUndDatei(stuecke: List<Stueck>) = stuecke
        .map { Triple(it, Natuerlich.schluessel(it.ordner), Natuerlich.schluessel(it.dateiname)) }
        .sortedWith(compareBy<Triple<Stueck, String, String>, String>(Natuerlich) { it.second }
            .thenBy(Natuerlich) { it.third }
            .thenBy { it.first.pfad })
        .map { it.first }

    /** Gibt es den Zusammenhang noch und enthält er das Stück? */
    fun enthaelt(z: String, stueckId: Long, bibliothek: Bibliothek, listen: Wiedergabelisten): Boolean =
        roh(z, bibliothek, listen)?.any { it.id == stueckId } == true

    /**
     * Das Stück eines Eintrags, wie die Bibliothek es heute sieht.
     *
     * Weist die Stück-Kennung auf ein anderes Stück als der Pfad, entscheidet der Pfad. Führt nur
     * der Pfad zu einem Stück, genügt er allein.
     */
    fun stueckZu(e: Verlauf.Eintrag, bibliothek: Bibliothek): Stueck? {
        // The id lookup is kept only if the entry has no path or both paths give the same Pfade
        // key; otherwise the exact path is tried, and an empty path with an unknown id gives null.
        bibliothek.stueck(e.stueckId)?.let { gemerkt ->
            if (e.pfad.isEmpty() || Pfade.schluessel(gemerkt.pfad) == Pfade.schluessel(e.pfad)) {
                return gemerkt
            }
        }
        return e.pfad.takeIf { it.isNotEmpty() }?.let { bibliothek.genau(it) }
    }

    /** Das Stück des Eintrags, wenn sein Zusammenhang es noch enthält — sonst keines. */
    fun fortsetzbar(e: Verlauf.Eintrag, bibliothek: Bibliothek, listen: Wiedergabelisten): Stueck? {
        val stueck = stueckZu(e, bibliothek) ?: return null
        // enthaelt checks the unsorted list from roh and bypasses the cache, so the sorting plays
        // no part here.
        if (!enthaelt(e.zusammenhang, stueck.id, bibliothek, listen)) return null
        return stueck
    }

    /** Womit es nach diesem Eintrag weitergeht, oder nichts. */
    fun weiter(
        e: Verlauf.Eintrag,
        bibliothek: Bibliothek,
        listen: Wiedergabelisten,
        radio: Radio,
        podcasts: Podcasts,
        sortierungen: Sortierungen,
        wiederholung: Int = 0,
    ): Weiter? {
        // Der Sender spielt weiter, solange es ihn gibt.
        if (art(e.zusammenhang) == RADIO) {
            // A station that radio no longer knows ends playback with null.
            return radio.sender(e.pfad)?.let { Weiter.Station(e, it) }
        }

        // Die Folge geht in ihrem Podcast weiter.
        if (art(e.zusammenhang) == PODCAST) {
            val id = podcastVon(e.zusammenhang)
            val podcast = podcasts.podcast(id)
            val folgen = podcasts.folgen(id)
            // indexOfFirst gives -1 when the stored episode id is no longer among the episodes.
            val folge = folgen.indexOfFirst { it.id == e.pfad }
            return when {
                // This case is checked first, so folgen.first() below never runs on an empty list.
                podcast == null || folgen.isEmpty() -> null
                // Ist die Folge nicht mehr da, geht es mit der ersten noch nicht gehörten weiter,
                // sonst mit der ersten.
                folge < 0 -> Weiter.Episode(
                    e, podcast,
                    folgen.firstOrNull { podcasts.fortschritt(it.id)?.gehoert != true }
                        ?: folgen.first(),
                )
                // Eine zu Ende gehörte Folge führt zur nächsten, außer sie wird wiederholt oder
                // ist die letzte.
                else -> Weiter.Episode(
                    e, podcast,
                    if (podcasts.zuEnde(e.pfad) && wiederholung != 1 && folge < folgen.lastIndex) {
                        // Example: a finished episode at index 2 of 5 moves to index 3, but at
                        // index 4 it stays; podcasts never wrap to the start, and wiederholung 1
                        // always keeps the current episode.
                        folgen[folge + 1]
                    } else {
                        folgen[folge]
                    },
                )
            }
        }

        // Every other kind needs a track that still exists and still belongs to its context.
        val stueck = fortsetzbar(e, bibliothek, listen) ?: return null

        // Ist der Titel zu Ende gehört, geht es mit dem nächsten im Zusammenhang weiter.
        if (titelZuEnde(e.positionMs, stueck.dauerMs) && wiederholung != 1) {
            // If there is no next track, because the list ended without wiederholung 2 or the
            // track is missing from the sorted list, the current track is offered again.
            return naechsterTitel(e, stueck, bibliothek, listen, sortierungen, wiederholung)
                ?: Weiter.Titel(e, stueck)
        }
        return Weiter.Titel(e, stueck)
    }

    /**
     * Das Stück, das auf diesen Eintrag folgt: sein nächster Platz in der Liste des
     * Zusammenhangs — vom Anfang, wenn er ihr Ende ist und sie wiederholt wird. Wiederholt sie
     * sich nicht, gibt es keins.
     */
    private fun naechsterTitel(
        e: Verlauf.Eintrag,
        s: Stueck,
        bibliothek: Bibliothek,
        listen: Wiedergabelisten,
        sortierungen: Sortierungen,
        wiederholung: Int,
    ): Weiter.Titel? {
        // The next track is taken from the sorted list, so it follows the sorting chosen for this
        // kind.
        val liste = stuecke(e.zusammenhang, bibliothek, listen, sortierungen)
        // Die gemerkte Stelle gilt nur, wenn dort noch dasselbe Stück steht; sonst wird es
        // in der Liste gesucht.
        val offen = e.stelle?.let { liste.getOrNull(it) }?.id == s.id
        // For a track listed twice, a matching stored position picks the right occurrence;
        // otherwise the first occurrence is used.
        val k = if (offen) e.stelle else liste.indexOfFirst { it.id == s.id }
        if (k < 0) return null
        val stelle = when {
            // Example: in a list of 3 with k = 2, wiederholung 2 gives position 0; any other value
            // gives null.
            k + 1 < liste.size -> k + 1
            wiederholung == 2 -> 0
            else -> return null
        }
        val naechster = liste[stelle]
        // The copy stores the new position and restarts at 0 ms, so a later call continues from
        // this place.
        return Weiter.Titel(
            e.copy(stueckId = naechster.id, pfad = naechster.pfad, stelle = stelle, positionMs = 0),
            naechster,
        )
    }

    /** Die Gruppe eines Radiozusammenhangs. */
    fun gruppeVonRadio(z: String): String = rest(z)

    /** Die Kennung eines Podcast-Zusammenhangs. */
    fun podcastVon(z: String): String = rest(z)

    /** Eine knappe, lesbare Beschreibung für die Bedienoberfläche. */
    fun beschreibe(z: String, bibliothek: Bibliothek, listen: Wiedergabelisten): String = when (art(z)) {
        // Album and playlist names come from the current library and playlists; a missing one
        // shows "gelöscht". For a folder, "ordner:/musik/jazz/" is shown as "jazz".
        ALBUM -> "Album · " + (bibliothek.alben().firstOrNull { it.schluessel == rest(z) }?.name ?: "gelöscht")
        // Vom Ordnerpfad wird nur der letzte Teil gezeigt.
        ORDNER -> "Ordner · " + rest(z).trimEnd('/').substringAfterLast('/')
        LISTE -> "Liste · " + (listen.zu(rest(z))?.name ?: "gelöscht")
        RADIO -> Radio.beschreibeGruppe(rest(z))
        PODCAST -> "Podcast"
        // The artist's raw key is shown, not looked up in the library.
        INTERPRET -> "Interpret · " + rest(z)
        SUCHE -> "Suche · „" + rest(z) + "“"
        // "alle" and any kind that is not matched fall through to else, which returns the context
        // string unchanged.
        ALLE -> "Alle Titel"
        else -> z
    }
}

/*
 * Records timestamped log lines and PCM captures between start and stopp. start clears both lists
 * and resets the time base. zeile and mitschneiden append only while on, and stopp turns it off
 * and returns copies. The methods that change the lists synchronize on the instance.
 */
package de.mireria.musik

import java.util.Locale

/**
 * Sammelt Protokollzeilen mit Zeit und Faden sowie PCM-Mitschnitte, solange es an ist.
 */
class Messbuch {

    val mitschnitte = ArrayList<Mitschnitt>()
    private val zeilen = ArrayList<String>()
    /**
     * This is the time base for the microsecond offsets in each line.
     */
    private var t0 = System.nanoTime()

    @Volatile var an = false
        private set

    /** Zählt die `configure()`-Aufrufe seit [start]. */
    @Volatile var formatNr = 0
    @Volatile var kanaele = 2
    @Volatile var pcm16 = true
    /** Wird in jeder `configure()`-Zeile mitgeschrieben. */
    @Volatile var eqFlushes = 0
    @Volatile var dekoder: String? = null

    /**
     * kanaele, pcm16, eqFlushes and dekoder keep their values across start.
     */
    @Synchronized
    fun start() {
        zeilen.clear()
        mitschnitte.clear()
        formatNr = 0
        t0 = System.nanoTime()
        an = true
    }

    @Synchronized
    fun stopp(): Pair<List<String>, List<Mitschnitt>> {
        an = false
        // The copies keep the returned lists intact when a later start clears the originals.
        return Pair(ArrayList(zeilen), ArrayList(mitschnitte))
    }

    @Synchronized
    fun zeile(text: String) {
        if (!an) return
        // Example: 1.5 ms after start gives 1500, printed right-aligned in nine columns.
        val us = (System.nanoTime() - t0) / 1000
        val faden = Thread.currentThread().name.take(12)
        // Locale.ROOT, damit das Format nicht von der Gerätesprache abhängt.
        zeilen += "%9d us [%s] %s".format(Locale.ROOT, us, faden, text)
    }

    @Synchronized
    fun mitschneiden(m: Mitschnitt) {
        if (an) mitschnitte += m
    }

    class Mitschnitt(val nr: Int, val formatNr: Int, val pts: Long, val pcm: ShortArray, val kanaele: Int)
}

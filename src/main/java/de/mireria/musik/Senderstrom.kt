/*
 * Wraps another DataSource and passes every call through to it, while watching radio streams that
 * should never end. open decides whether the stream is watched: its key must be a station, its
 * length unknown, and an imported station must also send icy headers. read counts bytes. When a
 * watched stream reports end of input after more than ECHTER_STROM bytes, read reports the station
 * through beimEnde and throws instead of ending normally. Fabrik wraps each source that the inner
 * factory creates.
 */
package de.mireria.musik

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Erkennt, wenn ein Sender seinen endlosen Strom beendet: meldet dann dessen
 * Kennung an [beimEnde] und bricht das Lesen mit einem Fehler ab.
 */
class Senderstrom(
    private val innen: DataSource,
    /** Erhält die Kennung des Senders, dessen Strom geendet hat. */
    private val beimEnde: (toteAdresse: String) -> Unit,
) : DataSource {

    override fun addTransferListener(transferListener: TransferListener) = innen.addTransferListener(transferListener)

    /** Seit dem letzten Öffnen gelesene Bytes. */
    private var gelesen = 0L

    /** Kennung des überwachten Senders, sonst null. */
    private var sender: String? = null

    override fun open(dataSpec: DataSpec): Long {
        // Reset before opening, so a watch or a byte count from an earlier open does not carry
        // over, even if innen.open throws.
        sender = null
        gelesen = 0
        val länge = innen.open(dataSpec)
        // The station is identified by the DataSpec key, not the URI. A null key is never watched.
        val adresse = dataSpec.key
        // Überwacht wird nur ein Strom ohne bekannte Länge; ein importierter Sender
        // nur dann, wenn er icy-Header schickt.
        if (adresse != null && RadioKennung.istSender(adresse) &&
            länge == C.LENGTH_UNSET.toLong() &&
            (!RadioKennung.istImport(adresse) || sendetWieEinSender())
        ) sender = adresse
        return länge
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val gelesenJetzt = innen.read(buffer, offset, length)
        // Only positive counts are added, so C.RESULT_END_OF_INPUT never reduces the total.
        if (gelesenJetzt > 0) gelesen += gelesenJetzt
        // Endet ein überwachter Strom, nachdem er schon genug geliefert hat, gilt der Sender als abgebrochen.
        val tot = sender
        // ECHTER_STROM is 262144 bytes. A watched stream that ends after 100000 bytes ends
        // normally. One that ends after 300000 bytes is treated as a dropped station.
        if (gelesenJetzt != C.RESULT_END_OF_INPUT || tot == null || gelesen <= ECHTER_STROM) return gelesenJetzt

        beimEnde(tot)
        // The network-connection error code lets the player handle this like a lost connection
        // rather than a finished item.
        throw DataSourceException("Der Sender hat den Stream beendet", PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
    }

    /** Ob die Antwort icy-Header enthält, wie sie Internetradios senden. */
    private fun sendetWieEinSender(): Boolean =
        innen.responseHeaders.keys.any { it?.startsWith("icy-", ignoreCase = true) == true }

    override fun getUri(): Uri? = innen.uri

    override fun getResponseHeaders(): Map<String, List<String>> = innen.responseHeaders

    override fun close() {
        // Clears the watch so that no later read on this instance can report the station.
        sender = null
        innen.close()
    }

    class Fabrik(
        private val innen: DataSource.Factory,
        private val beimEnde: (toteAdresse: String) -> Unit,
    ) : DataSource.Factory {
        /**
         * Each new source wraps a fresh inner source and keeps its own byte count and watched
         * station.
         */
        override fun createDataSource(): DataSource = Senderstrom(innen.createDataSource(), beimEnde)
    }

    companion object {
        /**
         * So viele Bytes muss ein Strom geliefert haben, bevor sein Ende als
         * Abbruch des Senders gilt.
         */
        const val ECHTER_STROM = 256L * 1024
    }
}

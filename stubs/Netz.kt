/*
 * Stand-in for the servers the app talks to, on this machine: one HTTPS server on 127.0.0.1:443
 * whose host names point here through stubs/hosts (-Djdk.net.hosts.file). Its certificate is made
 * at run time with keytool and trusted through javax.net.ssl.trustStore. It answers
 *  - the station directory's search (radio-browser), searching its own small station list by name;
 *  - radio streams (sender.radio.example): an endless loop of a sample MP3, or, for ende.mp3, a
 *    stream that ends after about 300 KB;
 *  - the podcast searches of iTunes and fyyd over its own small catalogue, and the catalogue's RSS
 *    feeds and episodes (feeds.podcast.example);
 *  - the update server (iptv.update-server.example): the version it offers as plain text and an APK
 *    of that version, made with aapt from a bare manifest (or, on request, one that breaks off).
 */
package de.mireria.musik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Netz {
    private const val KENNWORT = "stubs-netz"

    /** Das Senderverzeichnis des Stellvertreters: Name, Pfad auf sender.radio.example, Codec, Land. */
    private val VERZEICHNIS = listOf(
        listOf("Jazz Lounge", "jazzlounge.mp3", "MP3", "DE"),
        listOf("Smooth Jazz Berlin", "smoothjazz.mp3", "MP3", "DE"),
        listOf("Klassik am Morgen", "klassik.mp3", "MP3", "AT"),
        listOf("Kurzwelle Ende", "ende.mp3", "MP3", "DE"),
    )

    /** Die Podcasts des Stellvertreters: Titel, Autor, Name des Feeds; je zwei Folgen. */
    private val PODCASTS = listOf(
        listOf("Die Plattenkiste", "Radio Beispiel", "plattenkiste"),
        listOf("Klassik für alle", "Konzerthaus", "klassik"),
        listOf("Jazz am Abend", "Hörfunk Süd", "jazzabend"),
    )

    private const val NAMEN = "all.api.radio-browser.info,de1.api.radio-browser.info,sender.radio.example," +
        "itunes.apple.com,api.fyyd.de,feeds.podcast.example,iptv.update-server.example"

    /** Die Fassung, die der Update-Server anbietet (null: keine), und ob seine APK beschädigt ankommt. */
    @Volatile var updateFassung: String? = "0.13.0"
    @Volatile var updateKaputt = false

    /** Die Musik der Sender und Folgen: die eigene Probe des Stellvertreters, gleich welcher Musikordner. */
    private val probe: File = File("src/test/resources/musik/Einzeln/Abend.mp3")

    private var server: HttpsServer? = null

    @Synchronized
    fun starte() {
        if (server != null) return
        val ordner = File("target/netz").apply { mkdirs() }
        val schluessel = File(ordner, "server.p12")
        val vertrauen = File(ordner, "vertrauen.p12")
        val namen = File(ordner, "namen.txt")
        if (!schluessel.exists() || !vertrauen.exists() || !namen.exists() || namen.readText() != NAMEN) {
            schluessel.delete(); vertrauen.delete()
            val cert = File(ordner, "server.cer")
            keytool("-genkeypair", "-alias", "netz", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stubs", "-ext", "SAN=" + NAMEN.split(',').joinToString(",") { "dns:$it" },
                "-keystore", schluessel.path, "-storetype", "PKCS12", "-storepass", KENNWORT, "-keypass", KENNWORT)
            keytool("-exportcert", "-alias", "netz", "-keystore", schluessel.path, "-storepass", KENNWORT, "-file", cert.path)
            keytool("-importcert", "-noprompt", "-alias", "netz", "-file", cert.path, "-keystore", vertrauen.path,
                "-storetype", "PKCS12", "-storepass", KENNWORT)
            namen.writeText(NAMEN)
        }
        System.setProperty("javax.net.ssl.trustStore", vertrauen.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", KENNWORT)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val ks = KeyStore.getInstance("PKCS12").apply { schluessel.inputStream().use { load(it, KENNWORT.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, KENNWORT.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { austausch ->
                // Ein Abriss schließt die Verbindung (der Server tut das bei einer Ausnahme des Handlers).
                if (runCatching { beantworte(austausch) }.exceptionOrNull() is Abriss) throw Abriss()
                austausch.close()
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "netz").apply { isDaemon = true } }
            start()
        }
    }

    private class Abriss : IOException("abgerissen")

    private fun keytool(vararg args: String) {
        val java = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(java, *args).redirectErrorStream(true).start()
        val ausgabe = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "keytool: $ausgabe" }
    }

    private fun beantworte(a: HttpExchange) {
        val wirt = a.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val pfad = a.requestURI.path
        when {
            wirt.endsWith("radio-browser.info") && pfad == "/json/stations/search" -> senderSuche(a)
            wirt == "sender.radio.example" -> strom(a, pfad.removePrefix("/"))
            wirt == "itunes.apple.com" && pfad == "/search" -> podcastSuche(a, parameter(a)["term"], itunes = true)
            wirt == "api.fyyd.de" && pfad == "/0.2/search/podcast" -> podcastSuche(a, parameter(a)["title"], itunes = false)
            wirt == "feeds.podcast.example" && pfad.endsWith(".xml") -> feed(a, pfad.removePrefix("/").removeSuffix(".xml"))
            wirt == "feeds.podcast.example" && pfad.startsWith("/folgen/") -> sende(a, "audio/mpeg", ohneId3(probe.readBytes()).let { it + it })
            wirt == "iptv.update-server.example" && pfad == "/apk/musik/fassung" ->
                updateFassung?.let { sende(a, "text/plain", it.toByteArray()) } ?: a.sendResponseHeaders(404, -1)
            wirt == "iptv.update-server.example" && pfad == "/apk/musik/musik.apk" ->
                apk(updateFassung ?: "0").let { datei ->
                    if (!updateKaputt) sende(a, "application/vnd.android.package-archive", datei)
                    else {
                        // Abgerissen: angekündigt ist die ganze Datei, es kommt nur die Hälfte.
                        a.sendResponseHeaders(200, datei.size.toLong())
                        a.responseBody.write(datei, 0, datei.size / 2)
                        a.responseBody.flush()
                        throw Abriss()
                    }
                }
            else -> a.sendResponseHeaders(404, -1)
        }
    }

    /** Eine APK der App in [version]: nur ihr Manifest, von aapt gepackt. */
    @Synchronized
    private fun apk(version: String): ByteArray {
        val ordner = File("target/netz")
        val datei = File(ordner, "musik-$version.apk")
        if (!datei.exists()) {
            val manifest = File(ordner, "apk-$version/AndroidManifest.xml").apply { parentFile!!.mkdirs() }
            manifest.writeText(
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"de.mireria.musik\" " +
                    "android:versionCode=\"${version.filter(Char::isDigit).ifEmpty { "0" }}\" android:versionName=\"$version\"><application/></manifest>",
            )
            val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", datei.path)
                .redirectErrorStream(true).start()
            val ausgabe = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "aapt: $ausgabe" }
        }
        return datei.readBytes()
    }

    private fun parameter(a: HttpExchange): Map<String, String> =
        a.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** Sucht im eigenen Verzeichnis nach dem Namen, ohne Rücksicht auf Groß- und Kleinschreibung. */
    private fun senderSuche(a: HttpExchange) {
        val name = parameter(a)["name"].orEmpty().lowercase()
        val treffer = JSONArray()
        VERZEICHNIS.filter { name in it[0].lowercase() }.forEach { (n, datei, codec, land) ->
            treffer.put(JSONObject().apply {
                put("stationuuid", "stub-" + datei.substringBefore('.'))
                put("name", n)
                put("url", "https://sender.radio.example/$datei")
                put("url_resolved", "https://sender.radio.example/$datei")
                put("codec", codec)
                put("bitrate", 64)
                put("countrycode", land)
                put("favicon", "")
            })
        }
        val bytes = treffer.toString().toByteArray()
        a.responseHeaders.add("Content-Type", "application/json")
        a.sendResponseHeaders(200, bytes.size.toLong())
        a.responseBody.use { it.write(bytes) }
    }

    private fun sende(a: HttpExchange, typ: String, bytes: ByteArray) {
        a.responseHeaders.add("Content-Type", typ)
        a.sendResponseHeaders(200, bytes.size.toLong())
        a.responseBody.use { it.write(bytes) }
    }

    /** iTunes (results/collectionName/feedUrl) oder fyyd (data/title/xmlURL): sucht im Titel. */
    private fun podcastSuche(a: HttpExchange, begriff: String?, itunes: Boolean) {
        val b = begriff.orEmpty().lowercase()
        val treffer = JSONArray()
        PODCASTS.filter { b.isNotEmpty() && b in it[0].lowercase() }.forEach { (titel, autor, name) ->
            val feed = "https://feeds.podcast.example/$name.xml"
            treffer.put(JSONObject().apply {
                if (itunes) { put("collectionName", titel); put("artistName", autor); put("feedUrl", feed) }
                else { put("title", titel); put("author", autor); put("xmlURL", feed); put("status", 200) }
            })
        }
        val antwort = JSONObject().put(if (itunes) "results" else "data", treffer)
        sende(a, "application/json", antwort.toString().toByteArray())
    }

    /** Der RSS-Feed eines Podcasts mit zwei Folgen; die neuere steht oben. */
    private fun feed(a: HttpExchange, name: String) {
        val (titel, autor) = PODCASTS.firstOrNull { it[2] == name } ?: return a.sendResponseHeaders(404, -1)
        val folgen = (2 downTo 1).joinToString("") { n ->
            "<item><title>Folge $n</title><guid>$name-$n</guid><pubDate>0$n Dec 2026 08:00:00 +0000</pubDate>" +
                "<itunes:duration>0:16</itunes:duration>" +
                "<enclosure url=\"https://feeds.podcast.example/folgen/$name-$n.mp3\" type=\"audio/mpeg\"/></item>"
        }
        val rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" " +
            "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>$titel</title>" +
            "<itunes:author>$autor</itunes:author>$folgen</channel></rss>"
        sende(a, "application/rss+xml", rss.toByteArray())
    }

    /** Ein Sender: die Probe ohne Ende im Kreis, ende.mp3 hört nach gut 300 KB auf. */
    private fun strom(a: HttpExchange, datei: String) {
        val mp3 = ohneId3(probe.readBytes())
        a.responseHeaders.add("Content-Type", "audio/mpeg")
        a.responseHeaders.add("icy-name", datei)
        a.sendResponseHeaders(200, 0)
        val grenze = if (datei == "ende.mp3") 300L * 1024 else Long.MAX_VALUE
        var geschrieben = 0L
        try {
            a.responseBody.use { aus ->
                while (geschrieben < grenze) {
                    val n = minOf(mp3.size.toLong(), grenze - geschrieben).toInt()
                    aus.write(mp3, 0, n)
                    geschrieben += n
                }
            }
        } catch (_: IOException) {
            // Der Hörer hat aufgelegt.
        }
    }

    /**
     * Schneidet einen ID3v2-Kopf ab (seine Größe steht „synchsafe“ in Byte 6 bis 9) und den
     * Info/Xing-Rahmen dahinter: mit ihm hielte der Spieler den Strom für eine Datei fester Länge.
     */
    private fun ohneId3(b: ByteArray): ByteArray {
        var von = 0
        if (b.size >= 10 && String(b, 0, 3, Charsets.ISO_8859_1) == "ID3") {
            von = 10 + (6..9).fold(0) { acc, i -> (acc shl 7) or (b[i].toInt() and 0x7f) }
        }
        val laenge = rahmenlaenge(b, von)
        val erster = String(b, von, minOf(laenge, b.size - von), Charsets.ISO_8859_1)
        if (laenge > 0 && ("Info" in erster || "Xing" in erster)) von += laenge
        return b.copyOfRange(von, b.size)
    }

    /** Länge eines MPEG-1-Layer-III-Rahmens aus seinem Kopf, 0 wenn keiner dasteht. */
    private fun rahmenlaenge(b: ByteArray, p: Int): Int {
        if (p + 4 > b.size || b[p].toInt() and 0xff != 0xff || b[p + 1].toInt() and 0xe0 != 0xe0) return 0
        val rate = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)[(b[p + 2].toInt() shr 4) and 0xf]
        val abtast = intArrayOf(44100, 48000, 32000, 0)[(b[p + 2].toInt() shr 2) and 0x3]
        if (rate == 0 || abtast == 0) return 0
        return 144_000 * rate / abtast + ((b[p + 2].toInt() shr 1) and 1)
    }
}

/*
 * Helpers shared by the automix and the device measurement run: cutting a media item to the
 * planned points and storing a recording as a WAV file.
 */
package de.mireria.musik

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AutomixMessung {

    /** Schneidet [item] auf [startUs]..[endUs]; [C.TIME_END_OF_SOURCE] als Ende heißt: bis zum Schluss. */
    fun mitClip(item: MediaItem, startUs: Long, endUs: Long): MediaItem {
        if (startUs == 0L && endUs == C.TIME_END_OF_SOURCE) return item
        return item.buildUpon()
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionUs(startUs)
                    .setEndPositionUs(endUs)
                    .build(),
            )
            .build()
    }

    /** Legt 16-Bit-PCM als WAV-Datei ab und gibt ihren Pfad zurück. */
    fun speichereWav(context: Context, pcm: ShortArray, sr: Int, kanaele: Int): String {
        val ordner = File(context.getExternalFilesDir(null) ?: context.filesDir, "messung").apply { mkdirs() }
        val datei = File(ordner, "messung_${System.currentTimeMillis()}.wav")
        val daten = pcm.size * 2
        val b = ByteBuffer.allocate(44 + daten).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + daten).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(kanaele.toShort())
            .putInt(sr).putInt(sr * kanaele * 2).putShort((kanaele * 2).toShort()).putShort(16)
        b.put("data".toByteArray()).putInt(daten)
        pcm.forEach { b.putShort(it) }
        datei.writeBytes(b.array())
        return datei.absolutePath
    }
}

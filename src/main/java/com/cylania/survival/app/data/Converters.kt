/*
 * Room type converters: timestamps become ISO text, and float arrays become little-endian blobs of
 * four bytes per float.
 */
package com.cylania.survival.app.data

import androidx.room.TypeConverter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime

class Converters {
    /**
     * ISO-8601 text, so ORDER BY on the column is chronological.
     */
    @TypeConverter
    fun fromDateTime(value: LocalDateTime): String = value.toString()

    @TypeConverter
    fun toDateTime(value: String): LocalDateTime = LocalDateTime.parse(value)

    @TypeConverter
    fun fromFloatArray(value: FloatArray): ByteArray {
        // The byte order must match the one in toFloatArray, or stored embeddings read back as
        // different values.
        val buffer = ByteBuffer.allocate(value.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        value.forEach { buffer.putFloat(it) }
        return buffer.array()
    }

    @TypeConverter
    fun toFloatArray(value: ByteArray): FloatArray {
        // remaining() counts whole floats, so an 8-byte blob gives back 2 floats.
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(buffer.remaining()).also { buffer.get(it) }
    }
}

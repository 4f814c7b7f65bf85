/*
 * Declares conversions between longs, strings and bytes. The string defaults use UTF-8, and
 * implementers choose the long byte layout.
 */
package quarivia.core.encryption

interface ByteArrayConverter {
    fun longToByteArray(data: Long): ByteArray
    fun byteArrayToLong(data: ByteArray): Long
    fun stringToByteArray(data: String): ByteArray = data.encodeToByteArray()
    fun byteArrayToString(data: ByteArray): String = data.decodeToString()
}

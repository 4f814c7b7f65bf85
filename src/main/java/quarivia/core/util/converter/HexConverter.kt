/*
 * Contract for two-way conversion between byte arrays and hex text.
 */
package quarivia.core.util.converter

interface HexConverter
{
	fun decodeHexString(input : String) : ByteArray
	fun encodeToHexString(input : ByteArray) : String
}

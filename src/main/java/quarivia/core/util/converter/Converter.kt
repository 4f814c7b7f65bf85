/*
 * Extension shortcuts that hand hex encoding and decoding to DefaultHexConverter.
 */
package quarivia.core.util.converter

fun ByteArray.encodeToHex() : String
{
	return DefaultHexConverter.encodeToHexString(this)
}

fun String.decodeHex() : ByteArray
{
	return DefaultHexConverter.decodeHexString(this)
}

package quarivia.core.util.converter

object DefaultHexConverter : HexConverter
{
	private const val hexCode = "0123456789abcdef"

	override fun decodeHexString (input: String): ByteArray
	{
		return input.length.let { len ->
			require(len % 2 == 0) { "HexBinary string must be even length" }
			var i = 0
			ByteArray(len / 2).also { bytes ->
				while (i < len) {
					// Each pair of hex characters becomes one byte: the first
					// character gives the high four bits, the second the low four bits.

					hexToInt(input[i]).let { h ->
						hexToInt(input[i + 1]).let { l ->
							require(h != -1 && l != -1) { "Invalid hex chars: ${input[i]}${input[i + 1]}" }
							// Example: "ff" gives (15 shl 4) + 15 = 255, stored as byte -1.
							bytes[i / 2] = ((h shl 4) + l).toByte()
						}
					}
					i += 2
				}
			}
		}
	}

	override fun encodeToHexString (input : ByteArray) : String
	{
		return StringBuilder(input.size * 2).run {
			// toInt() sign-extends negative bytes, so both nibbles are masked with 0xF.
			input.fold(this) { r, it ->
				// Each byte becomes two hex characters, high four bits first.
				r.append(hexCode[(it.toInt() shr 4) and 0xF]).append(hexCode[it.toInt() and 0xF])
			}
			toString()
		}
	}

	// Accepts either case, but encoding always writes lowercase; -1 marks a rejected character.
	private fun hexToInt(ch: Char) = when (ch) {
		in '0'..'9' -> ch - '0'
		in 'A'..'F' -> ch - 'A' + 10
		in 'a'..'f' -> ch - 'a' + 10
		else -> -1
	}
}

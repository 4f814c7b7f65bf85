/*
 * Hashing contract: string input is hashed through its UTF-8 bytes, and the reported algorithm
 * defaults to SHA3-256.
 */
package quarivia.core.hash

interface HashGenerator {
    fun createSalt(size: Int = 256): String

    fun computeHash(input: String): String {
        return computeHash(input.encodeToByteArray())
    }
    fun computeHash(input: ByteArray): String

    fun getAlgorithm() : String {
        return "SHA3-256"
    }
}

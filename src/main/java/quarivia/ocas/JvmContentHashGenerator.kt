/*
 * Hashes a file with SHA3-256, feeding the salt bytes in first and then streaming the file through
 * the same digest in 4 KiB reads, and returns the result as hex.
 */
package quarivia.ocas

import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import quarivia.core.util.converter.encodeToHex
import kotlin.text.encodeToByteArray

object JvmContentHashGenerator {

  private val algorithm = "SHA3-256"

  fun computeFileHash(path: Path, salt: String): String {
    val sha = sha()
    // Because the salt goes in before the file bytes, the same file gives a different hash for
    // each salt.
    sha.update(salt.encodeToByteArray())
    DigestInputStream(Files.newInputStream(path), sha).use { stream ->
      val buffer = ByteArray(4 * 1024)
      while (stream.read(buffer) != -1) {
        // reading alone feeds the digest
      }
    }
    val hash = sha.digest()
    check(hash.size == 32) { "file hash size ${hash.size}" }
    return hash.encodeToHex()
  }

  /**
   * Each call gets its own digest instance, so concurrent calls don't share digest state.
   */
  private fun sha(): MessageDigest = MessageDigest.getInstance(algorithm)
}

/*
 * Hashes a salt joined directly to a date or name, with no separator between them.
 */
package quarivia.core.space.model

import quarivia.hashGenerator

object MetadataUtil {
  fun computeDateHash(salt: String, date: Long): String = hashGenerator.computeHash("$salt$date")

  fun computeNameHash(salt: String, name: String): String = hashGenerator.computeHash("$salt$name")
}

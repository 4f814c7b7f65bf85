/*
 * Holds a file's salted hashes, size, flags, key id, ancestor and commit id, plus its raw date and
 * name in a payload that may be encrypted. Identity rests on a canonical string of the non-payload
 * fields, hashed once at construction. The secondary constructor builds an unencrypted instance
 * from a plaintext date and name.
 */
package quarivia.core.space.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.byteArrayConverter
import quarivia.hashGenerator

@Serializable
data class FileMetadata(
  val contentHash: String,

  val dateHash: String,

  // If true, this file is executable.
  val executable: Boolean? = null,

  val keyId: Int? = null,

  val nameHash: String,

  // The size of the file in bytes.
  val size: Long,

  val writable: Boolean? = null,

  val ancestor: String? = null,

  val commitId: Int,

  val payload: SensitivePayload,
) {
  // Hash of the canonical form of this metadata.
  val hash: String = hashGenerator.computeHash(getCanonicalForm())

  // The date of this file; only readable while the payload isn't encrypted.
  val date: Long
    get() {
      // The date can be read only from a plaintext payload; otherwise the getter throws
      // DATE_ENCRYPTED instead of returning the payload bytes.
      if (!payload.encrypted) {
        return byteArrayConverter.byteArrayToLong(payload.date)
      }

      throw Exception("DATE_ENCRYPTED")
    }

  // The name of this file; only readable while the payload isn't encrypted.
  val name: String
    get() {
      if (!payload.encrypted) {
        return payload.name.decodeToString()
      }

      throw Exception("NAME_ENCRYPTED")
    }

  /**
   * Builds the text hashed into hash, with one key=value line per field in alphabetical key order,
   * each line ending in a newline. The payload is left out, so encrypting it leaves the hash
   * unchanged.
   */
  fun getCanonicalForm(): String {
    val buffer = StringBuilder()

    // A null ancestor, executable or writable is omitted entirely. keyId is always written and
    // prints keyId=null when absent.
    if (ancestor != null) buffer.append("ancestor=$ancestor").append('\n')

    buffer.append("commitId=${commitId.toLong()}").append('\n')
    buffer.append("contentHash=$contentHash").append('\n')
    buffer.append("dateHash=$dateHash").append('\n')

    if (executable != null) buffer.append("executable=$executable").append('\n')

    buffer.append("keyId=$keyId").append('\n')
    buffer.append("nameHash=$nameHash").append('\n')
    buffer.append("size=$size").append('\n')

    if (writable != null) buffer.append("writable=$writable").append('\n')

    return buffer.toString()
  }

  /**
   * Derives dateHash and nameHash from the salt plus the plaintext value, and stores the date and
   * name as bytes in an unencrypted payload.
   */
  constructor(
    salt: String,
    contentHash: String,
    date: Long,
    executable: Boolean? = null,
    keyId: Int? = null,
    name: String,
    size: Long,
    writable: Boolean? = null,
    ancestor: String? = null,
    commitId: Int
  ) : this(
        contentHash = contentHash,
        dateHash = MetadataUtil.computeDateHash(salt, date),
        executable = executable,
        keyId = keyId,
        nameHash = MetadataUtil.computeNameHash(salt, name),
        size = size,
        writable = writable,
        ancestor = ancestor,
        commitId = commitId,
        payload =
          SensitivePayload(
            encrypted = false,
            date = byteArrayConverter.longToByteArray(date),
            name = byteArrayConverter.stringToByteArray(name)
          )
      )

  /**
   * Equality and hashCode depend only on the canonical form, so instances that differ only in
   * payload are equal.
   */
  override fun equals(other: Any?): Boolean = other is FileMetadata && hash == other.hash

  override fun hashCode(): Int = getCanonicalForm().hashCode()

  override fun toString(): String {
    val hashStr = hash.substring(0, 8)
    // Checks encryption first because the name getter throws on an encrypted payload.
    val nameStr = if (!payload.encrypted) name else "***"
    return "hash:$hashStr…, name:$nameStr"
  }

  fun toJson(): String = Json.encodeToString(serializer(), this)

  companion object {
    fun fromJson(json: String): FileMetadata = Json.decodeFromString(serializer(), json)
  }
}

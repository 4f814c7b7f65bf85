/*
 * Models a directory's metadata record: the name and date appear only as salted hashes, the child
 * lists are kept, and a payload holds the name and date, possibly encrypted. The plaintext
 * constructor derives the hashes and payload. `canonicalForm` feeds `hash`, which decides
 * equality. `date` and `name` read the payload only when it is unencrypted, and JSON round-trips
 * the record.
 */
package quarivia.core.space.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.byteArrayConverter
import quarivia.hashGenerator

@Serializable
data class DirectoryMetadata(
    val dateHash: String,
    val directories: List<String>,
    val files: List<String>,
    val keyId: Int? = null,
    val nameHash: String,
    val owner: Int? = null,
    val ancestor: String? = null,

    val spaceConfig: SpaceConfig? = null,
    val commitId: Int,

    val payload: SensitivePayload,
    ) {

    /**
     * Sorts both child lists so the canonical form, and with it the hash, does not depend on input
     * order. Owner is always null here.
     */
    constructor(
        salt: String,
        date: Long,
        directories: List<String>,
        files: List<String>,
        keyId: Int?,
        name: String,
        ancestor: String?,
        spaceConfig: SpaceConfig? = null,
        commitId: Int
    ) : this(
        MetadataUtil.computeDateHash(salt, date),
        directories.sorted(),
        files.sorted(),
        keyId,
        MetadataUtil.computeNameHash(salt, name),
        null,
        ancestor,
        spaceConfig,
        commitId,
        SensitivePayload.fromPlaintext(date, name),
    )

    // Hash over the canonical form; used for equality
    val hash = hashGenerator.computeHash(this.canonicalForm)

    /**
     * Writes one key=value line per field in a fixed order and omits null ancestor and owner. A
     * null keyId still prints "keyId=null". With no ancestor and commitId 3, the first line is
     * "commitId=3".
     */
    val canonicalForm: String get() {
        val str = StringBuilder()
        if (ancestor != null) {
            str.appendLine("ancestor=$ancestor")
        }
        str.appendLine("commitId=$commitId")
        str.appendLine("dateHash=$dateHash")
        str.appendLine("directories=${directories.joinToString(separator = ",")}")
        str.appendLine("files=${files.joinToString(separator = ",")}")
        str.appendLine("keyId=$keyId")
        str.appendLine("nameHash=$nameHash")
        if (owner != null) {
            str.appendLine("owner=$owner")
        }
        spaceConfig?.getCanonicalForm()?.lines()?.filter { it.isNotEmpty() }?.forEach {
            str.appendLine("spaceConfig.$it")
        }
        return str.toString()
    }

    /**
     * The payload is not part of the canonical form, so records that differ only in payload
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is DirectoryMetadata && this.hash == other.hash
    }

    override fun hashCode(): Int {
        return canonicalForm.hashCode()
    }

    /**
     * Throws while the payload is encrypted, so callers should check `payload.encrypted` first, as
     * `toString` does.
     */
    val date: Long get() = when (payload.encrypted) {
        true -> throw Exception("DATE_ENCRYPTED")
        false -> byteArrayConverter.byteArrayToLong(payload.date)
    }

    val name: String get() = when (payload.encrypted) {
        true -> throw Exception("NAME_ENCRYPTED")
        false -> payload.name.decodeToString()
    }

    override fun toString(): String {
        val hash = this.hash.substring(0, 8)
        val name = if (payload.encrypted) {"***"} else {this.name}
        return "hash:$hash…, name:$name"
    }

    fun toJson(): String = Json.encodeToString(this)

    companion object {
        fun fromJson(json: String): DirectoryMetadata = Json.decodeFromString(json)
    }
}

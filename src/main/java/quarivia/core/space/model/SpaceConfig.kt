package quarivia.core.space.model

import kotlinx.serialization.Serializable

@Serializable
data class SpaceConfig(
    val name: String? = null,
    val versioned: Boolean,
    val encrypted: Boolean,
    val salt: String,
) {
    /**
     * The canonical form lists the configuration's encrypted flag, its name (when set)
     * and its versioned flag, one `key=value` entry per line.
     */
    fun getCanonicalForm(): String {
        // Keys are written in alphabetical order, and salt is left out. Every entry, including the
        // last, ends with a newline.
        val str = StringBuilder()
        str.appendLine("encrypted=$encrypted")
        if (name != null) {
            str.appendLine("name=$name")
        }
        str.appendLine("versioned=$versioned")
        return str.toString()
    }

    override fun toString(): String {
        return "name=$name, versioned=$versioned, encrypted=$encrypted"
    }
}

package quarivia.core.util

object Base64 {

    fun encodeToBase64(data: ByteArray): String = java.util.Base64.getEncoder().encodeToString(data)

    /** Decodes standard Base64 and also base64url (as used by JWTs), with or without padding. */
    fun decodeFromBase64(data: String): ByteArray =
        java.util.Base64.getDecoder().decode(data.replace('-', '+').replace('_', '/'))

    /**
     * Both extensions have the same JVM signature as the members above, so they need other JVM
     * names.
     */
    @JvmName("encodeToBase64Ext")
    fun ByteArray.encodeToBase64(): String = encodeToBase64(this)

    @JvmName("decodeFromBase64Ext")
    fun String.decodeFromBase64(): ByteArray = decodeFromBase64(this)
}

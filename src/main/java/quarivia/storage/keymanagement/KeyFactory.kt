/*
 * Produces RSA-OAEP key pairs whose key types each platform chooses.
 */
package quarivia.storage.keymanagement

interface KeyFactory<PUBLIC_KEY, PRIVATE_KEY> {
    suspend fun createRsaOaepKeyPair(): KeyPair<PUBLIC_KEY, PRIVATE_KEY>
}

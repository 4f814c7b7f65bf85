/*
 * Holds a public key and private key together, of any types.
 */
package quarivia.storage.keymanagement

class KeyPair<PUBLIC_KEY, PRIVATE_KEY>(
    val publicKey: PUBLIC_KEY,
    val privateKey: PRIVATE_KEY
)
